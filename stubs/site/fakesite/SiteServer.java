/*
 * Stand-in for the site's mobile pages that the notification check reads: the notifications page
 * and the messages list, with the images they name, on the JDK's HTTP server on this machine.
 * Start: java stubs/site/fakesite/SiteServer.java PORT DATA_FOLDER
 * Each user has a folder DATA_FOLDER/<user id> with, a line each, oldest first, fields split by tabs:
 *   notifications.tsv  id, text, link, icon, read (true or false)
 *   messages.tsv       title, preview, link, picture, read
 * Icons and pictures are files of DATA_FOLDER/images. The files are read on each request.
 */
package fakesite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {

    private static final Pattern USER = Pattern.compile("(?:^|;\\s*)c_user=([^;\\s]+)");

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("site stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Port 0 takes a free port. */
    public static HttpServer start(int port, File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, data);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, File data) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String site = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher user = USER.matcher(cookie == null ? "" : cookie);
        File folder = new File(data, user.find() ? new File(user.group(1)).getName() : "-");
        if (path.startsWith("/images/")) {
            File image = new File(data, "images/" + new File(path).getName());
            send(exchange, image.isFile() ? Files.readAllBytes(image.toPath()) : null, "image/png");
        } else if (path.equals("/notifications")) {
            send(exchange, page(notifications(rows(folder, "notifications.tsv"), site)), "text/html; charset=utf-8");
        } else if (path.equals("/mobile/messages/jewel/content/")) {
            send(exchange, page(messages(rows(folder, "messages.tsv"), site)), "text/html; charset=utf-8");
        } else {
            send(exchange, null, "text/plain");
        }
    }

    /** The user's rows, newest first; none for an unknown user. */
    private static List<String[]> rows(File folder, String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        File file = new File(folder, name);
        if (file.isFile()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                if (!line.isEmpty()) rows.add(line.split("\t"));
            }
        }
        Collections.reverse(rows);
        return rows;
    }

    private static String notifications(List<String[]> rows, String site) {
        StringBuilder html = new StringBuilder("<div id=\"notifications_list\">");
        for (String[] row : rows) {
            html.append("<div class=\"").append(Boolean.parseBoolean(row[4]) ? "" : "aclb").append("\">")
                    .append("<div class=\"touchable-notification\">")
                    .append("<a href=\"").append(row[2]).append("\" data-store='{\"notif_id\":\"").append(row[0]).append("\"}'>")
                    .append("<div class=\"ib\"><i style='background-image:url(\"").append(site).append("/images/").append(row[3]).append("\")'></i>")
                    .append("<div class=\"c\">").append(row[1]).append("</div></div></a></div></div>");
        }
        return html.append("</div>").toString();
    }

    /** The list as the site's script payload: a 9-character guard, then JSON holding the HTML. */
    private static String messages(List<String[]> rows, String site) {
        if (rows.isEmpty()) return "";
        StringBuilder html = new StringBuilder("<ol class=\"_7k7 inner\">");
        for (String[] row : rows) {
            html.append("<li class=\"item").append(Boolean.parseBoolean(row[4]) ? "" : " aclb").append("\">")
                    .append("<a class=\"touchable primary\" href=\"").append(row[2]).append("\">")
                    .append("<i style='background-image:url(\"").append(site).append("/images/").append(row[3]).append("\")'></i>")
                    .append("<div class=\"content\"><div class=\"lr\"><div class=\"title\">").append(row[0]).append("</div></div>")
                    .append("<div class=\"oneLine preview\">").append(row[1]).append("</div></div></a></li>");
        }
        html.append("</ol>");
        String json = html.toString().replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\u003C");
        return "for (;;);{\"payload\":{\"actions\":[{\"html\":\"" + json + "\"},{\"cmd\":\"done\"}]}}";
    }

    private static byte[] page(String body) {
        return ("<html><head><title>m</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, byte[] body, String type) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
