/*
 * Starts the tab host, switches tabs with the radio buttons and checks which screen each one
 * shows. shownTab builds the current tab's screen from the tab spec's intent so that its views can
 * be read. Back shows an exit dialog: its second button only closes it, while its first finishes
 * the home screen and kills the process. The setup clears the shared static dialog and the record
 * of killed processes, so a value left by an earlier test can't satisfy these asserts.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.widget.TextView;

import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProcess;

/** The main tabs: each radio button shows its screen; back asks before leaving the app. */
public class MainTabTest extends AppTest {

    /**
     * Static fields outlive a single test in the same JVM, so both are reset before each one.
     */
    @Before
    public void noDialogYet() {
        DialogHelper.comfirmDialog = null;
        ShadowProcess.clearKilledProcesses();
    }

    /** The screen of the tab now shown, started from its intent as the tab host does. */
    private static Activity shownTab(MainTabActivity tabs) throws Exception {
        // Reads the current tab's content intent through the shadows. The class is loaded by name,
        // and asSubclass fails at once if it is not an Activity.
        Intent content = shadowOf(shadowOf(tabs.getTabHost()).getCurrentTabSpec()).getContentAsIntent();
        return Robolectric.buildActivity(Class.forName(content.getComponent().getClassName()).asSubclass(Activity.class), content).setup().get();
    }

    @Test
    public void eachRadioButtonShowsItsTab() throws Exception {
        MainTabActivity tabs = start(MainTabActivity.class);
        assertEquals(0, tabs.getTabHost().getCurrentTab());
        assertTrue(shownTab(tabs) instanceof MainActivityV3);

        click(tabs, R.id.rbtab1);
        Activity service = shownTab(tabs);
        assertTrue(service instanceof ServiceActivity);
        assertEquals("网上营业厅", text(service, R.id.tvBaseTitle));
        // The service tab shows its title but no back button.
        assertFalse(shown(service, R.id.btnBaseLeft));

        click(tabs, R.id.rbtab2);
        assertTrue(shownTab(tabs) instanceof NewsActivity);
        click(tabs, R.id.rbtab3);
        assertTrue(shownTab(tabs) instanceof UserCenterActivity);
        // Going back to the first button returns the host to tab 0.
        click(tabs, R.id.rbtab0);
        assertEquals(0, tabs.getTabHost().getCurrentTab());
    }

    @Test
    public void backAsksBeforeLeavingTheApp() throws Exception {
        MainTabActivity tabs = start(MainTabActivity.class);
        Activity home = shownTab(tabs);
        // The first back press only opens the dialog. Its second button closes it, and then
        // nothing finishes and no process is killed.
        tabs.onBackPressed();
        ComfirmDialog dialog = DialogHelper.comfirmDialog;
        assertTrue(dialog.isShowing());
        assertEquals("确定退出八桂行？", ((TextView) dialog.findViewById(R.id.tv_comfirm_msg)).getText().toString());
        dialog.findViewById(R.id.btn_comfirm_second).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        tabs.onBackPressed();
        // A new dialog is shown for the second back press; its first button carries the confirm
        // label.
        assertEquals("确定", ((TextView) DialogHelper.comfirmDialog.findViewById(R.id.btn_comfirm_first)).getText().toString());
        DialogHelper.comfirmDialog.findViewById(R.id.btn_comfirm_first).performClick();
        // Idling the main looper runs the work posted by the confirm button before the home screen
        // and the process are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
