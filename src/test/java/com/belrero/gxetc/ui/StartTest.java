/*
 * Checks the two routes the splash takes. On the first run it waits, then opens the privacy page;
 * agreeing there records consent in the IS_FIRST_ENTER_APP preferences and opens the main tabs.
 * Once consent is stored, the splash checks the server's release and either opens the main tabs or
 * shows an update dialog first. The dialog is found through the static DialogHelper.comfirmDialog,
 * which is cleared before each test.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

/** The start: the privacy page on the first run, the update check on later runs. */
public class StartTest extends AppTest {

    @Before
    public void noDialogYet() {
        DialogHelper.comfirmDialog = null;
    }

    /** Runs the main looper with its clock going on, until the splash has started a screen. */
    private static Intent next(SplashActivity splash) throws Exception {
        // Moves the clock on 200 ms per attempt so the splash's delayed posts can run, stopping
        // once it has started a screen.
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return started(splash) != null;
        });
        return shadowOf(splash).getNextStartedActivity();
    }

    private static ComfirmDialog updateDialog() throws Exception {
        await(() -> DialogHelper.comfirmDialog != null && DialogHelper.comfirmDialog.isShowing());
        ComfirmDialog dialog = DialogHelper.comfirmDialog;
        assertEquals("检查到新版本，是否下载？", ((TextView) dialog.findViewById(R.id.tv_comfirm_msg)).getText().toString());
        return dialog;
    }

    private static void press(ComfirmDialog dialog, int button) {
        dialog.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean firstEnter() {
        // Stays true until consent is stored, because a missing key defaults to true.
        return prefs("IS_FIRST_ENTER_APP").getBoolean("IS_FIRST_ENTER_APP", true);
    }

    @Test
    public void theFirstRunAsksForConsentOnceThenOpensTheMainTabs() throws Exception {
        SplashActivity splash = start(SplashActivity.class);
        // After 900 ms nothing has been started, so the splash holds for longer than that before
        // moving on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(started(splash));
        assertEquals(PrivacyActivity.class.getName(), next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());

        PrivacyActivity privacy = start(PrivacyActivity.class);
        click(privacy, R.id.btn_agree);
        assertEquals(MainTabActivity.class.getName(), shadowOf(privacy).getNextStartedActivity().getComponent().getClassName());
        assertTrue(privacy.isFinishing());
        assertFalse(firstEnter());

        SplashActivity later = start(SplashActivity.class);
        // With consent stored, the splash goes straight to the main tabs.
        assertEquals(MainTabActivity.class.getName(), next(later).getComponent().getClassName());
        assertTrue(later.isFinishing());
    }

    @Test
    public void thePrivacyPageShowsItsTextsAndDisagreeingLeaves() throws Exception {
        PrivacyActivity privacy = start(PrivacyActivity.class);
        click(privacy, R.id.tv_agreement);
        Intent agreement = shadowOf(privacy).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals(privacy.getString(R.string.login_url), agreement.getStringExtra("url"));
        click(privacy, R.id.tv_privacy);
        assertEquals(privacy.getString(R.string.privacy_url), shadowOf(privacy).getNextStartedActivity().getStringExtra("url"));

        click(privacy, R.id.btn_disagree);
        // Disagreeing closes the page, starts nothing and leaves the first-run flag unset, so the
        // next start asks again.
        assertTrue(privacy.isFinishing());
        assertNull(started(privacy));
        assertTrue(firstEnter());
    }

    @Test
    public void thePrivacyPolicyLinkOpensThePageThatTheServerServes() throws Exception {
        PrivacyActivity privacy = start(PrivacyActivity.class);
        click(privacy, R.id.tv_privacy);
        // Building the page from the started intent and running setup() loads its url; the test
        // then fetches that url from the server and looks for the page title.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, shadowOf(privacy).getNextStartedActivity()).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.wv_webview)).getLastLoadedUrl();
        assertTrue(url.startsWith(server().url()));
        assertTrue(fetch(url).contains("<title>隐私政策</title>"));
    }

    @Test
    public void aNewerReleaseOffersTheDownloadOptionalOrRequired() throws Exception {
        // Marks consent as given, so each splash below goes to the release check.
        prefs("IS_FIRST_ENTER_APP").edit().putBoolean("IS_FIRST_ENTER_APP", false).commit();
        server().state().release.versionName = "3.5.0";
        server().state().release.url = "app/gxetc-3.5.0.apk";

        SplashActivity optional = start(SplashActivity.class);
        ComfirmDialog offer = updateDialog();
        // For an optional update the second button reads 暂不下载, and pressing it still leads to the
        // main tabs.
        assertEquals("暂不下载", ((TextView) offer.findViewById(R.id.btn_comfirm_second)).getText().toString());
        press(offer, R.id.btn_comfirm_first);
        // The first button starts both the main tabs and the download view, and each intent is
        // taken off the list in turn.
        assertEquals(MainTabActivity.class.getName(), shadowOf(optional).getNextStartedActivity().getComponent().getClassName());
        Intent download = shadowOf(optional).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertTrue(download.getDataString().endsWith("/app/gxetc-3.5.0.apk"));

        // Cleared so the wait finds the next splash's dialog, not the previous one.
        DialogHelper.comfirmDialog = null;
        SplashActivity skipped = start(SplashActivity.class);
        press(updateDialog(), R.id.btn_comfirm_second);
        assertEquals(MainTabActivity.class.getName(), shadowOf(skipped).getNextStartedActivity().getComponent().getClassName());

        // Setting minVersion to 3.5.0 makes the update required, and the second button becomes
        // 不更新，关闭应用.
        server().state().release.minVersion = "3.5.0";
        DialogHelper.comfirmDialog = null;
        SplashActivity required = start(SplashActivity.class);
        ComfirmDialog must = updateDialog();
        assertEquals("不更新，关闭应用", ((TextView) must.findViewById(R.id.btn_comfirm_second)).getText().toString());
        press(must, R.id.btn_comfirm_first);
        assertEquals(Intent.ACTION_VIEW, shadowOf(required).getNextStartedActivity().getAction());
        // After the download starts, nothing else is started and the splash stays open.
        assertNull(started(required));
        assertFalse(required.isFinishing());

        DialogHelper.comfirmDialog = null;
        SplashActivity refused = start(SplashActivity.class);
        press(updateDialog(), R.id.btn_comfirm_second);
        // Refusing a required update closes the splash without starting any screen.
        assertNull(started(refused));
        assertTrue(refused.isFinishing());
    }
}
