/*
 * Runs as a plain Java program: main passes the optional URL through a system property, runs the
 * single test with JUnitCore, and exits with 0 on success or 1 on failure. The test builds the
 * start intent from that property, creates MainActivity, drains the main looper, then draws the
 * decor view into a bitmap using native graphics.
 */
package com.evrevia.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.evrevia.facebooklite.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as the phone does: LiteApplication, then MainActivity from the
 * launcher, or from a notification's INTENT_NOTIFIRE intent when a URL is given. Prints the URL
 * that the WebView opened and renders the window to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        // JUnitCore offers no way to hand arguments to a test, so the URL travels in the
        // launch.url property.
        System.setProperty("launch.url", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Printing every failure's trace before exiting makes the cause visible when the exit code
        // is 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        String url = System.getProperty("launch.url", "");
        ComponentName main = new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class);
        // With a URL, the INTENT_NOTIFIRE action and data take MainActivity.loadIntent's branch
        // that loads that URL; otherwise the site address from settings is loaded.
        Intent intent = url.isEmpty() ? Intent.makeMainActivity(main)
                : new Intent("INTENT_NOTIFIRE", Uri.parse(url)).setComponent(main);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs whatever is still queued on the main looper before the URL is read and the window
        // drawn.
        shadowOf(getMainLooper()).idle();
        System.out.println("WebView opened " + shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());

        View window = activity.getWindow().getDecorView();
        // The decor view has a size only once setup has laid it out; a zero width or height would
        // make createBitmap throw.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        // The target folder must already exist, because FileOutputStream doesn't create folders.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window rendered to target/screen.png");
    }
}
