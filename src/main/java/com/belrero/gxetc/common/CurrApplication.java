/*
 * Sets up process-wide helpers and static state when the app process starts, for other code to
 * read through static fields. onCreate runs these steps in order: it stores the instance,
 * initializes the utility and Bluetooth libraries, sets log levels from the debug flag, gets the
 * location and image-loader helpers, and works out a disk cache path for the image loader. Last,
 * it creates the database, named after the package. Activities can register here so that
 * finishActivities and exit can close all of them together.
 */
package com.belrero.gxetc.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.blankj.utilcode.util.Utils;
import com.inuker.bluetooth.library.BluetoothContext;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.util.OtherUtils;
import com.belrero.gxetc.model.UserList;
import com.belrero.gxetc.model.UserMDL;
import com.belrero.gxetc.webservice.BaseWS;
import com.belrero.lib.data.Constant;
import com.belrero.lib.db.DBHelper;
import com.belrero.lib.image.ImageLoaderHelper;
import com.belrero.locmap.LocationHelper;
import com.belrero.locmap.model.LocationMDL;

import java.util.LinkedList;
import java.util.List;

public class CurrApplication extends Application {

    /**
     * Keeps registration order. add does not check for duplicates, and remove drops only the first
     * match, so an activity that never unregisters stays referenced here.
     */
    private List<Activity> activitys = new LinkedList<Activity>();
    public static UserMDL user;
    public static List<UserList> userList;
    public static LocationMDL mlocation;
    public static boolean postRegisterId;
    public static String registrationId;
    public static DBHelper dbHelper;
    public static LocationHelper locHelper;
    public static ImageLoaderHelper imgHelper;
    private static CurrApplication instance;

    public static CurrApplication getInstance(){
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance=this;
        Utils.init(this);
        BluetoothContext.set(this);
        logMag(Constant.isDebug);
        locHelper = LocationHelper.getInstance(this.getApplicationContext());
        imgHelper = ImageLoaderHelper.getInstance();
        LogUtils.i("CurrApplication now url is:" + BaseWS.url);
        LogUtils.i("CurrApplication now https_url is"+BaseWS.https_url);
        // path must be assigned before imgHelper.init, which receives it.
        path = OtherUtils.getDiskCacheDir(instance, getPackageName());
        imgHelper.init(this, path);
        initDataBase();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs in attachBaseContext, which comes before onCreate, so classes in
        // secondary dex files can load once onCreate starts.
        MultiDex.install(this);
    }

    /**
     * One flag turns all six LogUtils levels on or off together.
     */
    private void logMag(boolean isDebug) {
        LogUtils.allowD = isDebug;
        LogUtils.allowE = isDebug;
        LogUtils.allowI = isDebug;
        LogUtils.allowV = isDebug;
        LogUtils.allowW = isDebug;
        LogUtils.allowWtf = isDebug;
    }


    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.e("BaseApplication", "onLowMemory!!!!!!!");
    }

    public void registerActivity(Activity activity) {
        activitys.add(activity);
    }

    public void unRegisterActivity(Activity activity) {
        activitys.remove(activity);
    }

    /**
     * The list is not cleared. Entries already finishing are skipped, and finished activities stay
     * listed until they call unRegisterActivity.
     */
    public void finishActivities() {
        for (Activity a : activitys) {
            if (a != null && !a.isFinishing()) {
                a.finish();
            }
        }
    }

    /**
     * Removes the activity from the list before finishing it, so a later finishActivities call
     * will not touch it again.
     */
    public void finishActivity(Activity activity) {
        if (activity != null) {
            activitys.remove(activity);
            activity.finish();
        }
    }

    /**
     * Finish requests go out to every listed activity before the process is killed.
     */
    public void exit() {
        finishActivities();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static int DATABASE_VERSION = 1;// 数据库版本号
    /**
     * Empty until initDataBase replaces it with the package name during onCreate.
     */
    public static String DATABASE_NAME = "";// 数据库名称
    public static String XunFeiKey = "";//科大讯飞key
    public static String path = "";

    // 创建数据库
    private void initDataBase() {
        DATABASE_NAME = getPackageName();
        dbHelper = DBHelper.getInstance(this);
        dbHelper.createDB(DATABASE_NAME, DATABASE_VERSION);
    }
}
