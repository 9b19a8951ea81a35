// Stand-in for the phone runtime (DoJa profile); not the phone's own code.
package com.nttdocomo.ui;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Does the runtime's part: java com.nttdocomo.ui.Launcher APPCLASS SOURCEURL PARAMETERS...
 * starts the application, then reads lines from standard input: a key name (0-9, LEFT, UP,
 * RIGHT, DOWN, SELECT, SOFT1, SOFT2) is pressed on the current frame, "shot FILE" writes the
 * screen as a PNG, "quit" or the end of input ends the program.
 */
public final class Launcher {
    /** Key and timer events are delivered one at a time under this lock. */
    public static final Object EVENTS = new Object();
    /** The keys from code 16 on; 0-9 are their own codes. */
    private static final List<String> KEYS = Arrays.asList("LEFT", "UP", "RIGHT", "DOWN", "SELECT", "SOFT1", "SOFT2");

    private Launcher() {
    }

    public static void main(String[] args) throws Exception {
        launch(args[0], args[1], Arrays.copyOfRange(args, 2, args.length));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            line = line.trim();
            if (line.startsWith("shot ")) {
                shot(new File(line.substring(5).trim()));
            } else if (!line.isEmpty()) {
                press(line);
            }
        }
        System.exit(0);
    }

    /** Creates the application, hands it the URL and parameters and calls start(). */
    public static IApplication launch(String appClass, String sourceURL, String... parameters) throws Exception {
        IApplication app = (IApplication) Class.forName(appClass).getDeclaredConstructor().newInstance();
        app.sourceURL = sourceURL;
        app.args = parameters;
        synchronized (EVENTS) {
            app.start();
        }
        return app;
    }

    public static void press(String key) {
        int code = key.matches("[0-9]") ? key.charAt(0) - '0' : 16 + KEYS.indexOf(key);
        if (code == 15) {
            System.out.println("Launcher: no key " + key);
            return;
        }
        synchronized (EVENTS) {
            Display.current.keyPressed(code);
        }
    }

    public static void shot(File file) throws Exception {
        synchronized (EVENTS) {
            if (Display.current instanceof Panel) {
                Display.current.draw(new Graphics(Display.screen));
            }
            ImageIO.write(Display.screen, "png", file);
        }
    }
}
