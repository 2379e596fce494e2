package cn.seldanix.dyload_booter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_booter.BaseInfo.DyLoadBaseInfo;
import cn.seldanix.dyload_booter.BaseInfo.DyLoadPackageFinder;
import cn.seldanix.dyload_booter.Breakpad.CrashDumpUploader;
import cn.seldanix.dyload_booter.UserLog.DyLoadUserLog;
import cn.seldanix.dyload_booter.multiplets.BreakpadDup;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;
import cn.seldanix.dyload_common.control_manager.SeldaNixDyLoadBooterCtrlMgr;
import cn.seldanix.dyload_common.control_manager.SeldaNixLauncherCtrlMgr;

import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.utils.DLUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class DyLoadBooter {
    private static final String TAG = "dyload.booter";
    private static DyLoadBooter mDyLoadBooter = null;

    private Activity mActivity = null;
    private DyLoadContext mContext = null;
    private DyLoadBaseInfo mBaseInfo = null;
    private DyLoadPackageFinder mPackageFinder = null;

    /**
     * Registers this instance as the one returned by getDyLoadBooter(). The context must be a
     * DyLoadContext, or the cast throws ClassCastException.
     */
    public DyLoadBooter(final Activity activity, final Context context) {
        mDyLoadBooter = this;
        mActivity = activity;
        mContext = (DyLoadContext)context;
        mBaseInfo = DyLoadBaseInfo.getInstance();
        mPackageFinder = new DyLoadPackageFinder(mContext);

        //Test for diff update
        PackageInfo pkginfo = mContext.getPackageInfo();
        Log.d(TAG, "DyLoadBooter real vername = " + pkginfo.versionName);
        Log.e(TAG, "DyLoadBooter(): diff-update token4 ==================================================");
    }

    /**
     * Runs the boot steps in a fixed order: crash reporting and pending uploads, base info, the
     * lite package, the splash screen, the packages, then the core activity. Crash reporting comes
     * first so that failures in later steps are captured. The first non-zero step ends the boot,
     * and its code is reported through makeAndSendUserLog. Returns 0 on success, or when the lite
     * app has taken over.
     */
    public Integer bootSeldaNixCore() {
        Log.d(TAG, "bootSeldaNixCore()");
        boolean marketcode_fortest = false;
        int marketcode = DyLoadConstantsDup.getMarketCode(mContext);
        if(marketcode == 1 || marketcode == 1212) {
            marketcode_fortest = true;
        }
        //BreakPad Upload
        enableBreakpad(mContext, marketcode_fortest);
        ConsoleDumpUploader.doUploadIfNeededAsync(mContext, marketcode_fortest, false);
        //Control Manager
        SeldaNixDyLoadBooterCtrlMgr.setProcessor(new DyLoadBooterCtrlMgrProcessor());
        int ret = 0;
        String message;
        ret = mBaseInfo.prepare(mContext);
        if(ret != 0) {
            Log.e(TAG, "DyLoadBooter.prepareBaseInfo() failed.");
            ret = DyLoadConstantsDup.getBooterError(-26);
            makeAndSendUserLog(mContext, ret, "DyLoadBooter.prepareBaseInfo");
            return ret;
        }
        //Process lite package
        message = "DyLoadBooter.startOrDownloadLitePkgIfNeeded";
        try {
            ret = startOrDownloadLitePkgIfNeeded(mContext, mBaseInfo);
            // -80 means the lite app was started before any download. The booter posts 4001 if a
            // launcher control manager is registered, then returns 0 without the splash screen or
            // the package steps.
            if (ret == LiteAppLoader.LITE_STEP_DONE) {
                Log.e(TAG, "DyLoadBooter.startOrDownloadLitePkgIfNeeded() success to start lite app, exit itself.");
                ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
                if (ctrlmgr_processor != null) {
                    ctrlmgr_processor.postCommand(4001, null);
                }
                return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            ret = DyLoadConstantsDup.getBooterError(-34);
            // The stack trace replaces the step name in message, so the user log carries the trace
            // instead.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            message = sw.toString();
        }

        if(ret != 0) {
            Log.e(TAG, "DyLoadBooter.startOrDownloadLitePkgIfNeeded() failed.");
            makeAndSendUserLog(mContext, ret, message);
            return ret;
        }

        ret = showSplashScreen(mContext, false);
        if(ret != 0) {
            Log.e(TAG, "DyLoadBooter.showSplashScreen() failed.");
            makeAndSendUserLog(mContext, ret, "DyLoadBooter.showSplashScreen");
            return ret;
        }

        message = "DyLoadBooter.prepareDyloadPackages";
        try {
            ret = prepareDyloadPackages(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            ret  = DyLoadConstantsDup.getBooterError(-35);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            message = sw.toString();
        }

        if(ret != 0) {
            Log.e(TAG, "DyLoadBooter.prepareDyloadPackages() failed.");
            makeAndSendUserLog(mContext, ret, message);
            return ret;
        }

        message = "DyLoadBooter.startSeldaNixCoreActivity";
        try {
            ret = startSeldaNixCoreActivity(mActivity);
        } catch (Exception e) {
            e.printStackTrace();
            ret  = DyLoadConstantsDup.getBooterError(-27);
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            message = sw.toString();
        }

        if(ret != 0) {
            Log.e(TAG, "DyLoadBooter.prepareBaseInfo() failed.");
            makeAndSendUserLog(mContext, ret, message);
            return ret;
        }
        return 0;
    }

    public static DyLoadBooter getDyLoadBooter() { return mDyLoadBooter; }
    public DyLoadBaseInfo getDyLoadBaseInfo() { return mBaseInfo; }
    public DyLoadPackageFinder getDyLoadPackageFinder() { return mPackageFinder; }

    /**
     * A failure to enable the reporter only logs a warning; boot goes on. Pending dumps are
     * uploaded either way.
     */
    private void enableBreakpad(final Context context, boolean marketcode_fortest) {
        boolean bret = BreakpadDup.enableCrashReporter(context);
        if(!bret) {
            Log.w(TAG, "Enable breakpad is failed.");
        }
        CrashDumpUploader.doUploadIfNeededAsync(context, marketcode_fortest, false);
    }

    /**
     * Here -80 marks a successful lite step, not an error. This method returns -80 only if the
     * lite app started on the first try. It returns 0 if the lite path is skipped, or if the app
     * started after download and install, so the caller goes on with the normal boot. Any other
     * value is an error from the loader.
     */
    private int startOrDownloadLitePkgIfNeeded(final Context context, final DyLoadBaseInfo baseinfo) throws Exception  {
        final int crlevel = DyLoadConstantsDup.getChromiumLevel(mContext);
        int normal_buildsdk = DyLoadConstantsDup.getMinNormalBuildSDK(mContext);
        Log.i(TAG, "startOrDownloadLitePkgIfNeeded() crlevel:" + crlevel + " | normsdk:" + normal_buildsdk + " | devsdk:" + Build.VERSION.SDK_INT);
        // The lite path is taken only when crlevel is above 39 and the device SDK is below the
        // minimum normal build SDK.
        if (crlevel > 39 && Build.VERSION.SDK_INT < normal_buildsdk){
            LiteAppLoader liteapp_loader = new LiteAppLoader(context, baseinfo);
            int lite_ret = liteapp_loader.startAppSync();
            if(lite_ret == LiteAppLoader.LITE_STEP_DONE) {
                return lite_ret;
            }
            liteapp_loader.showProgressDialog();
            lite_ret = liteapp_loader.downloadPackage();
            if(lite_ret != LiteAppLoader.LITE_STEP_DONE) {
                liteapp_loader.hideProgressDialog();
                return lite_ret;
            }

            lite_ret = liteapp_loader.installApkSync();
            liteapp_loader.hideProgressDialog();
            if(lite_ret != LiteAppLoader.LITE_STEP_DONE) {
                liteapp_loader.hideProgressDialog();
                return lite_ret;
            }

            lite_ret = liteapp_loader.startAppSync();
            if(lite_ret == LiteAppLoader.LITE_STEP_DONE) {
                return 0;
            }
            return lite_ret;
        }
        return 0;
    }

    /**
     * Returns 0 when no launcher control manager is registered, so the splash screen is optional.
     * With force_show, 4006 is posted before 4002.
     */
    private int showSplashScreen(final Context context, boolean force_show) {
        ControlManagerProcessor ctrlmgr_processor = SeldaNixLauncherCtrlMgr.getProcessor();
        if(ctrlmgr_processor != null) {
            if(force_show) {
                if(ctrlmgr_processor.postCommand(4006, null) != 0) {
                    return DyLoadConstantsDup.getBooterError(-30);
                }
            }

            if(ctrlmgr_processor.postCommand(4002, null) != 0) {
                return DyLoadConstantsDup.getBooterError(-28);
            }

            // Starting at -1 means a JSONException while building the status returns -29 rather
            // than success.
            int ret = -1;
            JSONObject splashscreen_status = new JSONObject();
            String[] stringArray = context.getResources().getStringArray(R.array.splashscreen_status_loading_qcastcore);
            try {
                splashscreen_status.put("prompt_list", ControlManagerProcessor.convArrayToJSONArray(stringArray));
                splashscreen_status.put("estimated_time", 10.0);
                splashscreen_status.put("spare_msec_range", ControlManagerProcessor.convArrayToJSONArray(new Integer[]{5000, 10000}));
                ret = ctrlmgr_processor.postCommand(4004, splashscreen_status);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(ret != 0) {
                return DyLoadConstantsDup.getBooterError(-29);
            }
            return 0;
        }
        return 0;
    }

    /**
     * Rebuilds every package when base info reports an interruption, when a core package is
     * missing internally, or for market code 1212. It then applies diff upgrades and requires all
     * packages to be present.
     */
    private int prepareDyloadPackages(final Context context) throws Exception {
        boolean be_interrupted = mBaseInfo.beInterrupted();
        String[] qcastcore_list = mBaseInfo.getSeldaNixCorePkgList();
        //Check internal
        boolean pkgready = true;
        if(!mPackageFinder.checkAllPackagesFromInternal(qcastcore_list)) {
            pkgready = false;
        }
        if(be_interrupted || !pkgready || mBaseInfo.getMarketCode() == 1212) {
            Log.w(TAG, "Libraries is first run, update failed or for debug. reset to origin point");
            Log.i("StartUpTimeStamp", "prepareSavedInfo()->clearDyLoadLibraries() timestamp(msec): " + SystemClock.elapsedRealtime());
            // Packages are rewritten from scratch while the flushing flag is set
            mBaseInfo.triggerFlushingFlag(true);
            mBaseInfo.resetBaseInfo();
            mPackageFinder.clearAllPackages();
            String[] allpkg_list = mBaseInfo.getAllDyLoadPkgList();
            // Extraction covers the full package list, not just the core list checked above.
            pkgready = mPackageFinder.extractPackagesInternal(allpkg_list);
            if(!pkgready) {
                Log.w(TAG, "Libraries is exists internal, try to download from internet.");
                if(!mPackageFinder.downloadPackagesFromInternet(allpkg_list)) {
                    return DyLoadConstantsDup.getBooterError(-25);
                }
            }
            Log.i("StartUpTimeStamp", "prepareSavedInfo()->resetBranchInfo() timestamp(msec): " + SystemClock.elapsedRealtime());
            // Cleared only after extraction or download succeeds. On the -25 return the flag stays
            // set.
            mBaseInfo.triggerFlushingFlag(false);
        }
        // for diff upgrade
        mPackageFinder.checkAndReplaceDiffUpgradedPackages();
        String[] allpkg_list = mBaseInfo.getAllDyLoadPkgList();
        // This check covers every package and runs after the diff replacement, so whatever the
        // reset or diff step left behind must be complete.
        if(!mPackageFinder.checkAllPackagesFromInternal(allpkg_list)) {
            return DyLoadConstantsDup.getBooterError(-24);
        }
        return 0;
    }

    private int startSeldaNixCoreActivity(final Activity activity) throws Exception {
        final String seldanix_apkpath = mPackageFinder.getApkPathToStart();
        final String seldanix_librarypath = mPackageFinder.getContentLibPath();
        Log.i(TAG, "start qcastcore activity from " + seldanix_apkpath + " with " + seldanix_librarypath);
        final PackageInfo newPkgInfo = DLUtils.getPackageInfo(activity, seldanix_apkpath);
        // The package name comes from the APK being started. The extras pass its dex path and
        // native library path to the loaded activity.
        DLIntent intent = new DLIntent(newPkgInfo.packageName);
        intent.putExtra("extra.dex.path", seldanix_apkpath);
        intent.putExtra("extra.content.solib.path", seldanix_librarypath);
        DyLoadConstantsDup.startDyloadActivityNoAnima(activity, intent);
        return 0;
    }

    /**
     * Records a failure as a user log and as a reported exception, then starts an upload. A
     * JSONException still sends whatever fields were set. Reporting errors are caught so this
     * never throws into the boot sequence.
     */
    private void makeAndSendUserLog(final Context context, int retcode, String message) {
        JSONObject user_log = new JSONObject();
        try {
            user_log.put("retcode", retcode);
            user_log.put("details", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DyLoadUserLog.packUserLogMessage(context, user_log.toString());
        Exception ex = new Exception("SeldaNix launch failed. errcode:" + retcode);
        try {
            BreakpadDup.processException(Thread.currentThread(), ex);
            CrashDumpUploader.doUploadIfNeededAsync(context, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
