package com.belrero.gxetc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belrero.gstbaselib.util.DialogHelper;
import com.belrero.gxetc.common.CurrApplication;
import com.belrero.gxetc.common.GlobalData;
import com.belrero.gxetc.fastChargeActivity.FastChargeBaseActivity;
import com.belrero.gxetc.model.UserMDL;
import com.belrero.gxetc.quancun.TopUpBluetoothLeService;
import com.belrero.gxetc.utils.ClientManager;
import com.belrero.locmap.LocationHelper;
import com.belrero.locmap.NaviHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.device.EtcCard;
import standin.server.StandInServer;
import standin.server.State;

/**
 * Each case starts from the server's seed and an app with nobody logged in; screens are started
 * the way Android starts them and talk to the stand-in server.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetState() {
        server().reset();
        CurrApplication.user = null;
        CurrApplication.userList = null;
        CurrApplication.mlocation = null;
        GlobalData.fillPWD = false;
        GlobalData.closeActivity = false;
        GlobalData.hasNewCard = false;
        GlobalData.imgUrls.clear();
        DialogHelper.comfirmDialog = null;
        // process singletons: bind them to this case's application, as a fresh start does
        ReflectionHelpers.setStaticField(LocationHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(NaviHelper.class, "naviHelper", null);
        ReflectionHelpers.setStaticField(ClientManager.class, "mClient", null);
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        FastChargeBaseActivity.isCardAccountQuancun = false;
        CurrApplication.locHelper = LocationHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Lets the case's own background work end inside the case: the threads the app started (the
     * home screen's delayed message count) and the requests still on the way, whose replies then
     * reach this case's screens and not the next case's.
     */
    @After
    public void settleBackgroundWork() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("Thread-") && !threadsBefore.contains(t)) {
                t.join(3000);
            }
        }
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("xutils-http") && t.getState() == Thread.State.RUNNABLE));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private final Set<Thread> threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());

    protected static StandInServer server() {
        return AppTestRunner.server;
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        Await.until(condition);
    }

    /** Logs the seeded user of this mobile in, leaving the app as its login screen does. */
    protected static UserMDL loginAs(String mobile) {
        State.User u = server().state().userByMobile(mobile);
        UserMDL user = new UserMDL();
        user.setKey(u.userId);
        user.setUserId(u.userId);
        user.setMobile(u.mobile);
        user.setScreenName(u.screenName);
        user.setBindType(u.bindType);
        user.setBindId(u.bindId);
        user.setQqId(u.qqId);
        user.setWxUnionId(u.wxUnionId);
        user.setToken(server().state().newSession(u));
        CurrApplication.user = user;
        RuntimeEnvironment.getApplication().getSharedPreferences(GlobalData.File_Login_Name, Activity.MODE_PRIVATE).edit()
                .putString(GlobalData.Login_Key, user.getKey()).putString(GlobalData.Login_Token, user.getToken()).commit();
        return user;
    }

    /** The stand-in card of this seeded card: its number, plate, balance, counter and keys. */
    protected static EtcCard seededCard(String cardNo) {
        State.Card c = server().state().cards.get(cardNo);
        return new EtcCard(c.cardNo, c.carLicense, c.chipBalance, c.counter, c.loadKey, c.tacKey);
    }

    /** A phone with BLE and location granted, whose BLE service binds as Android binds it. */
    protected static void bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        TopUpBluetoothLeService service = Robolectric.buildService(TopUpBluetoothLeService.class).create().get();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TopUpBluetoothLeService.class), service.onBind(null));
    }

    protected static <T extends Activity> T start(Class<T> screen) {
        return start(screen, null);
    }

    protected static <T extends Activity> T start(Class<T> screen, Bundle extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
        if (extras != null) {
            intent.putExtras(extras);
        }
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    protected static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The screen that this one started last, or null. */
    protected static String started(Activity screen) {
        Intent next = shadowOf(screen).peekNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    /** The confirm dialog showing this message, or null. */
    protected static Dialog dialog(String msg) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.tv_comfirm_msg) != null
                && msg.equals(((TextView) d.findViewById(R.id.tv_comfirm_msg)).getText().toString()) ? d : null;
    }

    protected static void awaitToast(String text) throws Exception {
        await(() -> text.equals(toast()));
        ShadowToast.reset();
    }

    /** The screen that from started last, started as Android would with its extras. */
    protected static <T extends Activity> T follow(Activity from, Class<T> to) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(to.getName(), next.getComponent().getClassName());
        return start(to, next.getExtras());
    }

    /** The page at url, which must answer 200. */
    protected static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static SharedPreferences prefs(String file) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(file, Activity.MODE_PRIVATE);
    }

    /** The text of the tip dialog showing, or null. */
    protected static String tip() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.tv_tip_text) != null ? ((TextView) d.findViewById(R.id.tv_tip_text)).getText().toString() : null;
    }

    /** Lets the phone's clock run until the condition holds. */
    protected static void pass(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached in 15 s");
            Thread.sleep(10);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }
}
