/*
 * Exercises the settings screen and the screens it opens. Each action is checked by its toast or
 * confirm dialog, by the intent it starts, and by what changed in the static session, the
 * preferences, the cache folder or the server state. Confirm dialogs are reached through the
 * static DialogHelper.comfirmDialog, which is cleared before each test and again after each read.
 * That way each wait sees only the next dialog shown.
 */
package com.belrero.gxetc.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gstbaselib.widget.ComfirmDialog;
import com.belrero.gxetc.AppTest;
import com.belrero.gxetc.R;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Settings: log out, update check, cache, About and its pages, feedback. */
public class SettingTest extends AppTest {

    @Before
    public void noDialogYet() {
        DialogHelper.comfirmDialog = null;
    }

    /**
     * Fails unless the dialog's tv_comfirm_msg text equals msg exactly.
     */
    private static ComfirmDialog dialogSaying(String msg) throws Exception {
        await(() -> DialogHelper.comfirmDialog != null && DialogHelper.comfirmDialog.isShowing());
        ComfirmDialog dialog = DialogHelper.comfirmDialog;
        DialogHelper.comfirmDialog = null;
        assertEquals(msg, ((TextView) dialog.findViewById(R.id.tv_comfirm_msg)).getText().toString());
        return dialog;
    }

    private static void confirm(String msg) throws Exception {
        dialogSaying(msg).findViewById(R.id.btn_comfirm_first).performClick();
        // Runs the main looper so that work posted by the first button is done before the test
        // goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view and returns the intent it started (taking it off the list). */
    private static Intent opens(Activity screen, int id) {
        click(screen, id);
        return shadowOf(screen).getNextStartedActivity();
    }

    /** The feedback the server holds (a list of maps, read without the server's JSON types). */
    private static List<?> feedback() throws Exception {
        // getField finds only public fields, so this read works only while the state exposes
        // feedback as a public field.
        Object state = server().state();
        return (List<?>) state.getClass().getField("feedback").get(state);
    }

    @Test
    public void logoutEndsTheSessionAndForgetsTheUser() throws Exception {
        loginAs("13800138001");
        SettingActivity screen = start(SettingActivity.class);
        assertTrue(shown(screen, R.id.rl_loginout));
        click(screen, R.id.rl_loginout);
        confirm("是否退出登录？");
        await(() -> screen.isFinishing());
        assertEquals("已退出登录", toast());
        assertNull(CurrApplication.user);
        assertNull(CurrApplication.userList);
        // Logging out empties the whole login preferences file, and the server drops the user's
        // token as well.
        assertTrue(prefs(GlobalData.File_Login_Name).getAll().isEmpty());
        assertNull(server().state().userByMobile("13800138001").token);

        // A fresh settings screen hides the logout row once no one is signed in.
        assertFalse(shown(start(SettingActivity.class), R.id.rl_loginout));
    }

    @Test
    public void updateCheckSaysNewestOrOffersTheNewerRelease() throws Exception {
        SettingActivity screen = start(SettingActivity.class);
        click(screen, R.id.rl_update);
        await(() -> "已是最新版本".equals(toast()));
        // No dialog is shown when the release is not newer.
        assertNull(DialogHelper.comfirmDialog);

        // 3.5.0 is above the V3.4.0 shown in About, so the next check offers the download.
        server().state().release.versionName = "3.5.0";
        server().state().release.url = "app/gxetc-3.5.0.apk";
        click(screen, R.id.rl_update);
        confirm("检查到新版本，是否下载？");
        Intent download = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The release url is relative and is appended to the server's base url.
        assertEquals(server().url() + "app/gxetc-3.5.0.apk", download.getDataString());
    }

    @Test
    public void clearingTheCacheEmptiesTheImageCache() throws Exception {
        File image = new File(CurrApplication.path, "cached.jpg");
        image.getParentFile().mkdirs();
        Files.write(image.toPath(), new byte[4096]);
        SettingActivity screen = start(SettingActivity.class);
        // 4096 bytes show as 4.00KB, that is 4096 / 1024 with two decimals; an empty cache shows
        // 0KB.
        assertEquals("4.00KB", text(screen, R.id.tv_cache));
        click(screen, R.id.rl_del);
        confirm("确定清除缓存？");
        // The clear completes after a delay, so the looper clock is moved on 500 ms before the
        // file and the label are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(image.exists());
        assertEquals("0KB", text(screen, R.id.tv_cache));
        assertEquals("清理成功！", toast());
    }

    @Test
    public void aboutShowsTheVersionAndOpensItsPages() {
        SettingActivity settings = start(SettingActivity.class);
        assertEquals(AboutUsActivity.class.getName(), opens(settings, R.id.rl_aboutus).getComponent().getClassName());
        Intent privacy = opens(settings, R.id.rl_privacy);
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals(settings.getString(R.string.privacy_url), privacy.getStringExtra("url"));

        AboutUsActivity about = start(AboutUsActivity.class);
        assertEquals("V3.4.0", text(about, R.id.versionName));
        Intent use = opens(about, R.id.tvuseage);
        assertEquals(WebViewActivity.class.getName(), use.getComponent().getClassName());
        assertEquals(about.getString(R.string.mobile_use_url), use.getStringExtra("url"));
        // The grade link opens the store page for the app's own package.
        assertEquals("market://details?id=com.belrero.gxetc", opens(about, R.id.tv_grade).getDataString());
    }

    @Test
    public void feedbackIsSentAndStoredByTheServer() throws Exception {
        loginAs("13800138001");
        assertEquals(FeedBackActivity.class.getName(),
                opens(start(SettingActivity.class), R.id.rl_fb).getComponent().getClassName());
        FeedBackActivity screen = start(FeedBackActivity.class);
        // When a user is signed in, the phone field starts with that user's number; without a user
        // it starts empty, as the next test shows.
        assertEquals("13800138001", text(screen, R.id.etPhone));
        type(screen, R.id.etFeedback, "希望增加发票下载");
        click(screen, R.id.btnCommit);
        await(() -> screen.isFinishing());
        assertEquals("感谢您的反馈", toast());
        // Exactly one entry is stored: a map holding the mobile number and the content that was
        // sent.
        assertEquals(1, feedback().size());
        Map<?, ?> stored = (Map<?, ?>) feedback().get(0);
        assertEquals("13800138001", stored.get("mobile"));
        assertEquals("希望增加发票下载", stored.get("content"));
    }

    @Test
    public void feedbackNeedsTextAndAPhone() {
        FeedBackActivity screen = start(FeedBackActivity.class);
        assertEquals("", text(screen, R.id.etPhone));
        click(screen, R.id.btnCommit);
        assertEquals("请输入您的意见或建议", toast());
        type(screen, R.id.etFeedback, "建议");
        // A phone made only of spaces counts as no phone.
        type(screen, R.id.etPhone, "  ");
        click(screen, R.id.btnCommit);
        assertEquals("请输入手机号码", toast());
    }
}
