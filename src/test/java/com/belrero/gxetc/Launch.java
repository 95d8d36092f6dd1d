package com.belrero.gxetc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * The start, as Android does it: the stand-in server, then the app under Robolectric
 * (CurrApplication, then the launcher activity of the manifest, and each screen that one starts).
 * It prints each screen that settles with its text (an empty field by its [hint]), the shown tab's
 * screen under a TabActivity, a showing dialog and the latest new toast; -Dtaps=a,b names what a
 * person does, in turn: a label to tap (the tap goes to the nearest clickable view at or above it,
 * in the dialog first), hint=text to type text into the field with that hint, @name to tap the
 * view whose id is R.id.name.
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
        /** The toasts shown up to the last print. */
        private int toasts;

        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
            settle(app);
            print();
            String taps = System.getProperty("taps", "");
            for (String entry : taps.isEmpty() ? new String[0] : taps.split(",")) {
                int eq = entry.indexOf('=');
                if (eq > 0) {
                    String hint = entry.substring(0, eq);
                    View field = find(v -> v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint())));
                    System.out.println("Typing " + entry.substring(eq + 1) + " into " + hint);
                    if (field == null) {
                        throw new AssertionError("no field \"" + hint + "\" on the screen");
                    }
                    ((EditText) field).setText(entry.substring(eq + 1));
                    shadowOf(Looper.getMainLooper()).idle();
                    continue;
                }
                int id = entry.startsWith("@") ? R.id.class.getField(entry.substring(1)).getInt(null) : View.NO_ID;
                View button = find(v -> id != View.NO_ID ? v.getId() == id
                        : v instanceof TextView && entry.contentEquals(((TextView) v).getText()));
                System.out.println("Tapping " + entry);
                if (button == null) {
                    throw new AssertionError("no \"" + entry + "\" on the screen");
                }
                while (!button.isClickable() && button.getParent() instanceof View) {
                    button = (View) button.getParent();
                }
                button.performClick();
                settle(app);
                print();
            }
        }

        /** The first visible view that matches, in the showing dialog, then the screen, then its shown tab. */
        private View find(Predicate<View> match) {
            List<View> roots = new ArrayList<>();
            if (dialog() != null) {
                roots.add(dialog().getWindow().getDecorView());
            }
            roots.add(screens.peek().get().getWindow().getDecorView());
            if (tabs.containsKey(tab) && screens.peek().get() instanceof TabActivity) {
                roots.add(tabs.get(tab).get().getWindow().getDecorView());
            }
            for (View root : roots) {
                View found = find(root, match);
                if (found != null) {
                    return found;
                }
            }
            return null;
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
            if (dialog() != null) {
                System.out.println("Dialog:");
                print(dialog().getWindow().getDecorView());
            }
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        }

        /** The dialog shown last, while it shows. */
        private static Dialog dialog() {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() ? dialog : null;
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            } else if (view instanceof EditText && ((EditText) view).getHint() != null) {
                System.out.println("  [" + ((EditText) view).getHint() + "]");
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    print(((ViewGroup) view).getChildAt(i));
                }
            }
        }

        private static View find(View view, Predicate<View> match) {
            if (view.getVisibility() != View.VISIBLE) {
                return null;
            }
            if (match.test(view)) {
                return view;
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    View found = find(((ViewGroup) view).getChildAt(i), match);
                    if (found != null) {
                        return found;
                    }
                }
            }
            return null;
        }
    }
}
