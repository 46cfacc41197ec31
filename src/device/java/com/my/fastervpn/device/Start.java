/*
 * Runs the single test method run() through JUnitCore, so that the runner named on the class hosts
 * the app, and drives the app from standard input. A daemon thread copies input lines into a queue
 * and adds "quit" when input ends. The test loop polls that queue every 10 ms. While idle it steps
 * the device, and it prints a changed screen once that screen has held still for half a second.
 * After each command it prints the pending events and the screen. It keeps the printed screen's
 * signature so that an unchanged screen is not printed again while idle. The app log goes to a
 * file, so standard output carries only screens and events.
 */
package com.my.fastervpn.device;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.NoSuchElementException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The start: boots the Device (the admin panel server, then the app from its launcher activity)
 * and reads commands from standard input, one a line; after each it prints the screen in front.
 * The app's log goes to target/device.log (or the file -Ddevice.log names).
 */
@RunWith(DeviceRunner.class)
@Config(sdk = 35)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {
    /**
     * The same text answers an unknown command and, through arg, a command that lacks an argument.
     */
    private static final String HELP = "commands: tap <view id> [n-th], type <view id> <text>, back, wait <seconds>, shot <file.png>, quit";

    /**
     * The exit status is 0 only when the test passed; each failure's stack trace goes to standard
     * error first.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The unbounded queue keeps the blocking readLine off the loop's thread, so the loop can
        // keep stepping the device while no input comes.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // input closed
            }
            // At end of input, or on a read error, the added "quit" makes the loop return, so a
            // piped script ends the run by itself.
            lines.add("quit");
        }, "stdin");
        // As a daemon, a reader still blocked in readLine does not keep the JVM alive after the
        // test returns.
        reader.setDaemon(true);
        reader.start();

        File log = new File(System.getProperty("device.log", "target/device.log"));
        // Autoflush is on, so each log line reaches the file as it is written.
        ShadowLog.stream = new PrintStream(new FileOutputStream(log), true);
        PrintStream out = System.out;
        out.println("Starting the app; " + HELP);
        Device d = Device.start();
        out.println("admin panel server: " + Device.server() + ", app log: " + log);
        // printed is the signature of the last screen printed; changed and since record the last
        // signature seen while idle and the nanoTime at which it appeared.
        String printed = show(d, out);
        String changed = printed;
        long since = 0;
        while (true) {
            // A null after the 10 ms timeout means no command came, and the idle branch runs.
            String line = lines.poll(10, TimeUnit.MILLISECONDS);
            if (line == null) {
                // While no command comes the device runs on; a new screen is printed once it settles.
                d.step();
                events(d, out);
                String now = signature(d);
                if (!now.equals(changed)) {
                    changed = now;
                    since = System.nanoTime();
                } else if (!now.equals(printed) && System.nanoTime() - since > 500_000_000L) {
                    printed = show(d, out);
                    changed = printed;
                }
                continue;
            }
            line = line.trim();
            // Blank lines and lines starting with # are skipped without an echo, so a script can
            // carry comments.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            // The limit of 3 keeps everything after the id in one piece, so "type et_name John
            // Smith" types "John Smith".
            String[] word = line.split("\\s+", 3);
            try {
                switch (word[0]) {
                    case "tap":
                        // The optional third word picks the n-th match and defaults to 1. A
                        // non-number there raises NumberFormatException, which is caught below.
                        d.tap(arg(word, 1), word.length > 2 ? Integer.parseInt(word[2]) : 1);
                        break;
                    case "type":
                        // With no text given, the empty string is typed.
                        d.type(arg(word, 1), word.length > 2 ? word[2] : "");
                        break;
                    case "back":
                        d.back();
                        break;
                    case "wait":
                        d.waitFor(Double.parseDouble(arg(word, 1)));
                        break;
                    case "shot":
                        d.shot(new File(arg(word, 1)));
                        out.println("   saved " + arg(word, 1));
                        break;
                    case "quit":
                        // Returning ends the test; main then exits with status 0.
                        return;
                    default:
                        out.println("   " + HELP);
                        // An unknown command skips the wait and the redraw below.
                        continue;
                }
            } catch (NoSuchElementException | NumberFormatException e) {
                out.println("   " + e.getMessage());
            }
            events(d, out);
            // Every command is followed by the same waitFor(0.3) that "wait 0.3" performs, and
            // only then is the screen printed.
            d.waitFor(0.3);
            printed = show(d, out);
            changed = printed;
        }
    }

    /**
     * Throws NoSuchElementException with HELP as its message when the word at i is missing; for
     * example, "shot" alone prints the help text.
     */
    private static String arg(String[] word, int i) {
        if (word.length <= i) {
            throw new NoSuchElementException(HELP);
        }
        return word[i];
    }

    private static void events(Device d, PrintStream out) {
        for (String e : d.events()) {
            out.println("   -- " + e);
        }
    }

    /**
     * Returns the signature of what it printed, so the caller can tell later whether the screen
     * moved on.
     */
    private static String show(Device d, PrintStream out) {
        events(d, out);
        out.print(d.screen());
        out.flush();
        return signature(d);
    }

    /** What makes a new screen: the front activity, its dialog, new toasts and intents to other apps. */
    private static String signature(Device d) {
        // identityHashCode separates object instances, not their contents, and is 0 for null. So
        // only a different front activity or dialog object, or a higher count of toasts or outside
        // intents, makes a new signature; changed text on the same activity does not.
        return System.identityHashCode(d.front()) + "/" + System.identityHashCode(d.dialog()) + "/"
                + d.toasts().size() + "/" + d.sentOutside().size();
    }
}
