/*
 * Drives the app by hand through the same Device the tests use. run starts the device; if the
 * start throws, even with an Error, it prints the throw and returns. Otherwise it reads standard
 * input line by line, splits each line into a command word and arguments, and calls the matching
 * Device method. After each handled command, show prints three things: the screen's name, every
 * toast not yet printed (counted by toastsSeen), and the visible text of any shown dialog. Blank
 * and unknown lines skip that print. End of input or quit ends the test as passed, and a throw
 * from any command is printed and also ends it.
 */
package com.torderen.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.torderen.Screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The launcher's session: starts GActivity on the device, then reads one command a line from
 * standard input and prints what the app shows after each: the screen, new toasts, the dialog.
 *
 * tap X Y | drag X1 Y1 X2 Y2 | back | press TEXT | wait MS | shot FILE.png | quit
 *
 * Only wait moves the main looper's clock; the other commands run what is due. When the app
 * throws on its main thread, the session prints the throw and ends.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherSession {
    /**
     * How many toasts have already been printed. show moves it up to ShadowToast's total, so each
     * toast is printed exactly once over the whole session.
     */
    private int toastsSeen;

    @Test
    public void run() throws Exception {
        final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        Device device;
        try {
            // A throw during the start is reported and ends run normally, so the launcher still
            // exits with status 0.
            device = Device.start(0);
        } catch (Throwable thrown) {
            report(thrown);
            return;
        }
        System.out.println("started");
        show(device);
        String line;
        while ((line = in.readLine()) != null) {
            // The limit of 2 keeps the rest of the trimmed line whole in words[1], which press
            // uses as its text: "press Play now" gives words[1] = "Play now" while args is
            // ["Play", "now"].
            final String[] words = line.trim().split("\\s+", 2);
            // With nothing after the command word, args is empty, so a tap, drag, wait or shot
            // without its values throws inside the try below and ends the session through report.
            final String[] args = words.length > 1 ? words[1].split("\\s+") : new String[0];
            try {
                switch (words[0]) {
                    case "tap":
                        device.tap(Float.parseFloat(args[0]), Float.parseFloat(args[1]));
                        break;
                    case "drag":
                        device.drag(Float.parseFloat(args[0]), Float.parseFloat(args[1]),
                                Float.parseFloat(args[2]), Float.parseFloat(args[3]));
                        break;
                    case "back":
                        device.back();
                        break;
                    case "press":
                        // press returns false when no shown text matches; the session then only
                        // says so and keeps reading.
                        if (!device.press(words[1])) {
                            System.out.println("nothing shown reads \"" + words[1] + "\"");
                        }
                        break;
                    case "wait":
                        device.advance(Long.parseLong(args[0]));
                        break;
                    case "shot":
                        device.screenshot(args[0]);
                        System.out.println("saved " + args[0]);
                        break;
                    case "quit":
                        // Returning here ends the test as passed, so the launcher exits with 0.
                        return;
                    case "":
                        // continue skips show, so a blank line (trimmed to "") prints nothing.
                        continue;
                    default:
                        System.out.println("commands: tap X Y | drag X1 Y1 X2 Y2 | back | press TEXT | wait MS | shot FILE.png | quit");
                        continue;
                }
            } catch (Throwable thrown) {
                // Any throwable from a command lands here, including a number that does not parse;
                // the session prints it and reads no further lines.
                report(thrown);
                return;
            }
            show(device);
        }
    }

    private static void report(Throwable thrown) {
        System.out.println("the app threw on its main thread:");
        thrown.printStackTrace(System.out);
    }

    private void show(Device device) {
        final Screen screen = device.getActivity().getCurrentScreen();
        // The finishing check comes before the null check, so a finishing activity is reported as
        // finished even while it still holds a screen.
        System.out.println("screen: " + (device.getActivity().isFinishing() ? "(activity finished)"
                : screen == null ? "(none yet)" : screen.getScreenName()));
        // Prints toasts by index from toastsSeen up to the shown count, reading each toast's text
        // off its shadow by reflection. With 1 seen and 3 shown, toasts 1 and 2 are printed and
        // toastsSeen ends at 3.
        for (; toastsSeen < ShadowToast.shownToastCount(); toastsSeen++) {
            final Toast toast = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().get(toastsSeen);
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
        final Dialog dialog = device.getShownDialog();
        if (dialog != null) {
            final StringBuilder text = new StringBuilder("dialog:");
            // Starting at the decor view walks the dialog's whole window, so the title, the
            // message and the button labels all come out in tree order.
            collectText(dialog.getWindow().getDecorView(), text);
            System.out.println(text);
        }
        System.out.flush();
    }

    /**
     * Depth-first walk that appends each non-empty TextView as " [text]". A view that is not
     * VISIBLE is skipped together with its whole subtree. Buttons are TextViews, so their labels
     * are included.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
