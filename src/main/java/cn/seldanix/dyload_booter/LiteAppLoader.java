package cn.seldanix.dyload_booter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.DiscoveryUtils;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_booter.BaseInfo.DyLoadBaseInfo;
import cn.seldanix.dyload_booter.BaseInfo.DyLoadPackageFinder;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the lite app (the launcher's LitePackageName meta-data), or downloads and installs it
 * first. Each step returns -80 when it succeeded, otherwise a booter error code.
 */
public class LiteAppLoader {
    private static final String TAG = "LiteAppLoader";
    public static final int LITE_STEP_DONE = -80;

    private Context mContext;
    private DyLoadBaseInfo mBaseInfo;
    private String mLitePkgName;
    private String mApkPath = null;
    private ProgressDialog mProgressDialog = null;

    public LiteAppLoader(Context context, DyLoadBaseInfo baseinfo) {
        mContext = context;
        mBaseInfo = baseinfo;
        mLitePkgName = DyLoadConstantsDup.getLitePackageName(context);
    }

    public int startAppSync() {
        Intent intent = getLaunchIntent();
        if (intent == null) {
            Log.w(TAG, "lite app " + mLitePkgName + " is not installed.");
            return DyLoadConstantsDup.getBooterError(-81);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        return LITE_STEP_DONE;
    }

    // The lite APK's url comes from discovery (category lite-app, subtype the branch name).
    public int downloadPackage() throws Exception {
        String url = DiscoveryUtils.getUrlFromDiscovery("YOUR_DISCOVERY_KEY", "YOUR_DISCOVERY_TOKEN", "lite-app", mBaseInfo.getBranchName());
        if (url == null) {
            Log.e(TAG, "no lite app for " + mBaseInfo.getBranchName());
            return DyLoadConstantsDup.getBooterError(-82);
        }
        JSONArray info_list = new JSONArray().put(new JSONObject().put("url", url));
        if (DyLoadPackageFinder.bulkDownloadSync(info_list, "", mBaseInfo.getAutoUpdateCacheDir(), null) != 0) {
            return DyLoadConstantsDup.getBooterError(-82);
        }
        mApkPath = mBaseInfo.getAutoUpdateCacheDir() + info_list.getJSONObject(0).getString("name");
        return LITE_STEP_DONE;
    }

    // Hands the APK to the system installer and waits up to 2 minutes for the lite app to appear.
    public int installApkSync() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(mApkPath)), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
        for (int tries = 0; tries < 240; tries++) {
            if (getLaunchIntent() != null) {
                return LITE_STEP_DONE;
            }
            Thread.sleep(500);
        }
        Log.e(TAG, "lite app " + mLitePkgName + " was not installed.");
        return DyLoadConstantsDup.getBooterError(-83);
    }

    public void showProgressDialog() {
        mProgressDialog = ProgressDialog.show(mContext, null, "Loading…", true, false);
    }

    public void hideProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private Intent getLaunchIntent() {
        return (mLitePkgName != null) ? mContext.getPackageManager().getLaunchIntentForPackage(mLitePkgName) : null;
    }
}
