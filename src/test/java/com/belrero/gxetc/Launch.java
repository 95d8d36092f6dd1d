package com.belrero.gxetc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * The start, as Android does it: the stand-in server, then the app under Robolectric
 * (CurrApplication, then the launcher activity of the manifest, and each screen that one starts).
 * It prints each screen that settles with its text; -Dtaps=a,b names labels that a person taps,
 * one after each screen.
 */
public class Launch {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(AppTestRunner.class)
    public static class Host {
        private Activity screen;

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            settle(app);
            String taps = System.getProperty("taps", "");
            for (String label : taps.isEmpty() ? new String[0] : taps.split(",")) {
                print();
                View button = find(screen.getWindow().getDecorView(), label);
                System.out.println("Tapping " + label);
                if (button == null) {
                    throw new AssertionError("no \"" + label + "\" on the screen");
                }
                button.performClick();
                settle(app);
            }
            print();
        }

        /** Lets the app run five seconds, starting each screen it asks for. */
        private void settle(Application app) throws Exception {
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    launch(next);
                }
            }
        }

        private void launch(Intent intent) throws ClassNotFoundException {
            System.out.println("Starting " + intent.getComponent().getClassName());
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, intent).setup().get();
        }

        private void print() {
            System.out.println("Screen: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView());
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        private static View find(View view, String label) {
            if (view.getVisibility() == View.VISIBLE && view instanceof TextView
                    && label.contentEquals(((TextView) view).getText())) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = find(((ViewGroup) view).getChildAt(i), label);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
