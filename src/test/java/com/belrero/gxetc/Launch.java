package com.belrero.gxetc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The start, as Android does it: the stand-in server, then the app under Robolectric
 * (CurrApplication, then the launcher activity of the manifest, and each screen that one starts).
 * It prints each screen that settles with its text, and the shown tab's screen under a TabActivity;
 * -Dtaps=a,b names labels that a person taps, one after each screen (the tap goes to the nearest
 * clickable view at or above the label).
 */
public class Launch {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Host.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(AppTestRunner.class)
    public static class Host {
        /** The screens open, the top one first; the activities of a TabActivity's tabs, and the tab shown. */
        private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
        private final Map<Integer, ActivityController<? extends Activity>> tabs = new HashMap<>();
        private int tab = -1;

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            settle(app);
            String taps = System.getProperty("taps", "");
            for (String label : taps.isEmpty() ? new String[0] : taps.split(",")) {
                print();
                View button = find(screens.peek().get().getWindow().getDecorView(), label);
                if (button == null && tabs.containsKey(tab) && screens.peek().get() instanceof TabActivity) {
                    button = find(tabs.get(tab).get().getWindow().getDecorView(), label);
                }
                System.out.println("Tapping " + label);
                if (button == null) {
                    throw new AssertionError("no \"" + label + "\" on the screen");
                }
                while (!button.isClickable() && button.getParent() instanceof View) {
                    button = (View) button.getParent();
                }
                button.performClick();
                settle(app);
            }
            print();
        }

        /**
         * Lets the app run five seconds, starting each screen it asks for and closing each that
         * finishes; a TabActivity's shown tab runs its activity, as LocalActivityManager does.
         */
        private void settle(Application app) throws Exception {
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
                Intent next = shadowOf(app).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    launch(next);
                }
                for (Iterator<ActivityController<? extends Activity>> it = screens.iterator(); it.hasNext(); ) {
                    ActivityController<? extends Activity> screen = it.next();
                    if (screen.get().isFinishing()) {
                        System.out.println("Closed " + screen.get().getClass().getName());
                        boolean top = screen == screens.peek();
                        if (top) {
                            pause(screen);
                        }
                        screen.stop().destroy();
                        it.remove();
                        if (top && !screens.isEmpty()) {
                            resume(screens.peek());
                        }
                    }
                }
                if (!screens.isEmpty() && screens.peek().get() instanceof TabActivity
                        && ((TabActivity) screens.peek().get()).getTabHost().getCurrentTab() != tab) {
                    showTab(((TabActivity) screens.peek().get()).getTabHost());
                }
            }
        }

        private void launch(Intent intent) throws ClassNotFoundException {
            if (!screens.isEmpty()) {
                pause(screens.peek());
            }
            System.out.println("Starting " + intent.getComponent().getClassName());
            screens.push(build(intent));
        }

        private static ActivityController<? extends Activity> build(Intent intent) throws ClassNotFoundException {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup();
        }

        /** The tab left pauses; a tab whose intent clears the top gets a fresh activity, the others resume theirs. */
        private void showTab(TabHost host) throws ClassNotFoundException {
            if (tabs.containsKey(tab)) {
                tabs.get(tab).pause();
            }
            tab = host.getCurrentTab();
            Intent intent = shadowOf(shadowOf(host).getCurrentTabSpec()).getContentAsIntent();
            ActivityController<? extends Activity> kept = tabs.get(tab);
            if (kept != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
                kept.resume();
                return;
            }
            if (kept != null) {
                kept.stop().destroy();
            }
            System.out.println("Starting tab " + intent.getComponent().getClassName());
            tabs.put(tab, build(intent));
        }

        /** A screen and, for a TabActivity, its shown tab. */
        private void pause(ActivityController<? extends Activity> screen) {
            screen.pause();
            if (screen.get() instanceof TabActivity && tabs.containsKey(tab)) {
                tabs.get(tab).pause();
            }
        }

        private void resume(ActivityController<? extends Activity> screen) {
            screen.resume();
            if (screen.get() instanceof TabActivity && tabs.containsKey(tab)) {
                tabs.get(tab).resume();
            }
        }

        private void print() {
            if (screens.isEmpty()) {
                System.out.println("No screen open");
                return;
            }
            Activity screen = screens.peek().get();
            System.out.println("Screen: " + screen.getClass().getName());
            print(screen.getWindow().getDecorView());
            if (screen instanceof TabActivity && tabs.containsKey(tab)) {
                System.out.println("Tab: " + tabs.get(tab).get().getClass().getName());
                print(tabs.get(tab).get().getWindow().getDecorView());
            }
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
