package com.evrevia.model;

/**
 * A saved account: its user id, display name, the cookies that sign it in, and the no-script
 * cookie used in forced mobile mode.
 */
public class UserAccount {

    private final String id;
    private final String name;
    private final String cookie;
    private final String username;
    private final String cover;
    private final String cookieNoScript;

    /**
     * All fields are final, so a changed account is a new instance. A login saved by MainActivity
     * leaves username, cover and cookieNoScript null.
     */
    public UserAccount(String id, String name, String cookie, String username, String cover, String cookieNoScript) {
        this.id = id;
        this.name = name;
        this.cookie = cookie;
        this.username = username;
        this.cover = cover;
        this.cookieNoScript = cookieNoScript;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCookie() {
        return cookie;
    }

    public String getUsername() {
        return username;
    }

    public String getCover() {
        return cover;
    }

    public String getCookieNoScript() {
        return cookieNoScript;
    }
}
