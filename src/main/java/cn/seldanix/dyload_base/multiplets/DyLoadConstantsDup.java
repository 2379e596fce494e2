package cn.seldanix.dyload_base.multiplets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;

/**
 * Settings and paths of the booter. The launcher's settings are <meta-data> of its application;
 * the booter's own state is kept in the booter info prefs.
 */
public class DyLoadConstantsDup {
    // Booter error codes are the step's code moved below this base, so they are never 0.
    private static final int BOOTER_ERROR_BASE = -1000;
    private static final long mLaunchTimeStamp = SystemClock.elapsedRealtime();

    public static int getBooterError(int errcode) {
        return BOOTER_ERROR_BASE + errcode;
    }

    public static long getLaunchTimeStamp() {
        return mLaunchTimeStamp;
    }

    /**
     * The meta-data of the launcher's application (the application context, whatever package a
     * DyLoadContext reports), or an empty bundle.
     */
    public static Bundle getAppMetaData(Context context) {
        Context appctx = context.getApplicationContext();
        Bundle meta_data = null;
        try {
            meta_data = appctx.getPackageManager().getApplicationInfo(appctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return (meta_data != null) ? meta_data : new Bundle();
    }

    public static String getPackageType(Context context) {
        return getAppMetaData(context).getString("PackageType");
    }

    public static int getMarketCode(Context context) {
        return getAppMetaData(context).getInt("MarketCode", -99999);
    }

    public static int getChromiumLevel(Context context) {
        return getAppMetaData(context).getInt("ChromiumLevel", 0);
    }

    public static int getMinNormalBuildSDK(Context context) {
        return getAppMetaData(context).getInt("MinNormalBuildSDK", 0);
    }

    public static String getLitePackageName(Context context) {
        return getAppMetaData(context).getString("LitePackageName");
    }

    public static SharedPreferences getDyLoadInfoPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("dyload_booter_info", Context.MODE_PRIVATE);
    }

    public static String getExternalSeldaNixCoreApkPath(Context context) {
        return getDyLoadInfoPrefs(context).getString("qcastcore_external_apk_path", null);
    }

    public static void setExternalSeldaNixCoreApkPath(Context context, String path) {
        getDyLoadInfoPrefs(context).edit().putString("qcastcore_external_apk_path", path).apply();
    }

    public static String getExternalSeldaNixCoreSoLibPath(Context context) {
        return getDyLoadInfoPrefs(context).getString("qcastcore_external_solib_path", null);
    }

    public static void setExternalSeldaNixCoreSoLibPath(Context context, String path) {
        getDyLoadInfoPrefs(context).edit().putString("qcastcore_external_solib_path", path).apply();
    }

    // The same key that DyLoadBaseInfo loads and saves.
    public static String getSeldaNixCoreNewDiffVersion(Context context) {
        String version = getDyLoadInfoPrefs(context).getString("qcastcore_new_diff_version", null);
        return (version == null || version.isEmpty()) ? null : version;
    }

    public static void setSeldaNixCoreNewDiffVersion(Context context, String version) {
        getDyLoadInfoPrefs(context).edit().putString("qcastcore_new_diff_version", version).apply();
    }

    // The core's version that DyLoadBaseInfo saved, or null before the first boot.
    public static String getSeldaNixCoreVerName(Context context) {
        return getDyLoadInfoPrefs(context).getString("qcastcore_version", null);
    }

    public static String getBreakpadCrashDumpsDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/crash_dumps";
    }

    public static String getConsoleDumpsDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/console_dumps";
    }

    public static String getConsoleBackupDir(Context context) {
        return context.getFilesDir().getAbsolutePath() + "/console_backup";
    }

    public static void startDyloadActivityNoAnima(Activity activity, Intent intent) {
        activity.startActivity(intent);
        activity.overridePendingTransition(0, 0);
    }
}
