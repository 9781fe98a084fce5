/*
 * Application class. On start it sets up crash reporting, xUtils in debug mode, a static handle to
 * the CameraDB database and an event bus registered on the application itself.
 */
package com.landano.app;

import android.app.Application;
import android.content.Context;

import com.xsj.crasheye.Crasheye;

import java.io.File;

import org.xutils.DbManager;
import org.xutils.x;

public class EvnotorApp extends Application {
    public static DbManager dbManager;
    public AndroidBus mBus;
    /**
     * Database version 2 with an empty upgrade listener, so upgrading from version 1 leaves the
     * tables as they were.
     */
    static DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
            .setDbName("CameraDB")
            .setDbDir(new File("/data/data/com.landano.app/"))
            .setDbVersion(2)
            .setDbUpgradeListener(new DbManager.DbUpgradeListener() {
                @Override
                public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                }
            });

    @Override
    public void onCreate() {
        super.onCreate();
        // 异常捕获
        try {
            Crasheye.init(this, "YOUR_CRASHEYE_APP_KEY");
            x.Ext.init(this);
            x.Ext.setDebug(true);
            dbManager = x.getDb(daoConfig);
            mBus = new AndroidBus();
            mBus.register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Goes through getApplicationContext, so any Context works, including an Activity.
     */
    public static EvnotorApp get(Context context) {
        return (EvnotorApp) context.getApplicationContext();
    }
}
