package com.zenvaria.testing;

import android.view.KeyEvent;

import com.zenvaria.dal.utils.LocaleManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The start command (not a test: its name does not end in Test, so the normal run skips it):
 * <pre>mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dscript=FILE] [-Dlocale=US]</pre>
 * Runs the app from the manifest's launcher with the backend stand-in as its custom server, doing the host's
 * part and no more (it passes no licence check). Then each line of the optional script:
 * {@code key DPAD_UP|DPAD_DOWN|DPAD_LEFT|DPAD_RIGHT|DPAD_CENTER|BACK|MENU|0..9}, {@code text ...},
 * {@code wait SECONDS}, {@code shot NAME} (target/screens/NAME.png); blank lines and lines starting with # are
 * skipped. After each step it prints the foreground Activity or dialog and the texts on screen. A fresh start shows
 * Traditional Chinese (the app's default locale, TW); {@code -Dlocale=US} (or CN, TW) stores the locale first, as the
 * Language dialog saves it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = BackendApplication.class)
public class StartApp {

    /** After a step, the app runs until nothing on screen changes for this long (at most SETTLE_MAX_MS). */
    private static final long QUIET_MS = 2000;
    private static final long SETTLE_MAX_MS = 30000;

    @Test
    public void start() throws Exception {
        String script = System.getProperty("script", "");
        List<String> lines = script.isEmpty() ? Collections.emptyList()
                : Files.readAllLines(new File(script).toPath(), StandardCharsets.UTF_8);
        System.out.println("== backend stand-in: " + TestBackend.get().baseUrl());
        String locale = System.getProperty("locale", "");
        if (!locale.isEmpty()) LocaleManager.saveUserLocale(RuntimeEnvironment.getApplication(), new Locale("", locale));
        AppHost host = AppHost.launchLauncher();
        settle(host);
        print("start", host);
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] w = line.split("\\s+", 2);
            String arg = w.length > 1 ? w[1] : "";
            switch (w[0]) {
                case "key":
                    host.key(keyCode(arg));
                    settle(host);
                    break;
                case "text":
                    host.text(arg);
                    settle(host);
                    break;
                case "wait":
                    host.runFor((long) (Double.parseDouble(arg) * 1000));
                    break;
                case "shot":
                    File png = new File("target/screens/" + arg + ".png");
                    host.shot(png);
                    System.out.println("== wrote " + png.getPath());
                    break;
                default:
                    throw new IllegalArgumentException("unknown script line: " + line);
            }
            print(line, host);
        }
    }

    private static int keyCode(String name) {
        if (name.matches("[0-9]")) return KeyEvent.KEYCODE_0 + (name.charAt(0) - '0');
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + name);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key: " + name);
        return code;
    }

    /** Runs until the screen stays the same for QUIET_MS. */
    private static void settle(AppHost host) {
        long end = System.currentTimeMillis() + SETTLE_MAX_MS;
        String last = screen(host);
        long since = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - since < QUIET_MS) {
            host.runFor(100);
            String now = screen(host);
            if (!now.equals(last)) {
                last = now;
                since = System.currentTimeMillis();
            }
        }
    }

    private static String screen(AppHost host) {
        return host.foreground() + " " + host.dialogs() + " " + host.visibleTexts();
    }

    private static void print(String step, AppHost host) {
        System.out.println("== " + step + ": " + host.describe());
    }
}
