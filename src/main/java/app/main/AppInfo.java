/*
 * Caches the app's identity and its preference stores in static fields that init fills from the
 * Application, so init must run before setLastOpenedTab or getLastOpenedTab, which otherwise
 * dereference a null tabPreferences. If either package lookup fails, the exception is logged and
 * init carries on, leaving versionCode at 0 or versionName and appLabel at null.
 */
package app.main;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import gesture.Preconditions;

import logging.Logger;

public abstract class AppInfo {

    private static Application application;
    private static SharedPreferences defaultPreferences;
    private static SharedPreferences tabPreferences;

    public static String packageName;

    public static int versionCode;

    public static String versionName;

    public static String appLabel;

    public static void init(Application app) {
        application = Preconditions.requireNonNull(app);
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(app);
        // Tab state lives in its own private preferences file named after the package, apart from
        // the default preferences used for settings.
        tabPreferences = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);

        packageName = app.getPackageName();
        final PackageManager pm = app.getPackageManager();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
        }

        try {
            // Any lookup failure here leaves appLabel null but keeps the version fields already
            // read.
            final ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            appLabel = pm.getApplicationLabel(applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(e);
        }
    }


    public static void setLastOpenedTab(int tab) {
        // Only indexes 0 through 4 are stored; for example 5 throws before anything is written.
        if (tab != 0 && tab != 1 && tab != 2 && tab != 3 && tab != 4) {
            throw new IllegalArgumentException("Invalid Tab value: " + tab);
        }
        // apply() updates memory at once and writes to disk in the background, so a later get in
        // the same process already sees the new index.
        tabPreferences.edit().putInt("last_opened_tab_index", tab).apply();
    }


    public static int getLastOpenedTab() {
        // Returns 0 when no tab has ever been saved.
        return tabPreferences.getInt("last_opened_tab_index", 0);
    }


}
