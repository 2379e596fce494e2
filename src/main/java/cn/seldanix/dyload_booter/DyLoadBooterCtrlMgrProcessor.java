/*
 * Answers control-manager queries about the booter. Each recognised query code reads one value
 * from the DyLoadBooter singleton's package finder or base info and stores it under "retval" in
 * the caller's result object. The method returns 0 on success, or -1 when a lookup fails. Codes it
 * does not know, and every command and message, are passed to the inherited unprocessed method. A
 * single JSON object carries both the input and the output of a query.
 */
package cn.seldanix.dyload_booter;

import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.control_manager.ControlManagerProcessor;

import org.json.JSONException;
import org.json.JSONObject;

public class DyLoadBooterCtrlMgrProcessor extends ControlManagerProcessor {
    private static final String TAG = "DyLoadBooterCtrlMgrProcessor";

    @Override
    public int onQuery(int querycode, JSONObject result) throws JSONException {
        Log.d(TAG, "DyLoadBooterCtrlMgrProcessor.onQuery(" + querycode + ", " + ((result != null) ? result.toString() : "null") + ")");

        int ret = 0;
        DyLoadBooter dyload_booter = DyLoadBooter.getDyLoadBooter();
        switch (querycode) {
            case 1501:
                result.put("retval", DyLoadConstantsDup.getLaunchTimeStamp());
                break;
            case 1502:
            {
                String inter_path = dyload_booter.getDyLoadPackageFinder().getDyLoadInternalPath();
                result.put("retval", inter_path);
                break;
            }
            case 1503:
            {
                String opti_path = dyload_booter.getDyLoadPackageFinder().getDyLoadOptimizedPath();
                result.put("retval", opti_path);
                break;
            }
            case 1504:
            {
                String branch_name = dyload_booter.getDyLoadBaseInfo().getBranchName();
                result.put("retval", branch_name);
                break;
            }
            case 1505:
            {
                String cache_dir = dyload_booter.getDyLoadBaseInfo().getAutoUpdateCacheDir();

                result.put("retval", cache_dir);
                break;
            }
            case 1506:
            {
                // Code 1506 is the only one that reads input. The package name comes from "name"
                // in the same object that later receives "retval".
                String pkgname = result.optString("name", null);
                if (null == pkgname) {
                    Log.e(TAG, "DyLoadBooterCtrlMgrProcessor.onQuery(" + querycode + ") failed. Invalid input");
                    ret = -1;
                    break;
                }

                String absname = null;
                // A lookup exception is printed and treated like a null path, so both cases return
                // -1 and write no retval.
                try {
                    absname = dyload_booter.getDyLoadPackageFinder().getPkgAbsPath(pkgname);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (null == absname) {
                    ret = -1;
                    break;
                } else {
                    result.put("retval", absname);
                }
                break;
            }
            case 1507:
            {
                String pkgtype = dyload_booter.getDyLoadBaseInfo().getPackageType();

                result.put("retval", pkgtype);
                break;
            }
            case 1508:
            {
                int marketcode = dyload_booter.getDyLoadBaseInfo().getMarketCode();
                result.put("retval", marketcode);
                break;
            }
            default:
                // Unknown codes return whatever value unprocessed gives.
                ret = this.unprocessed("DyLoadBooterCtrlMgrProcessor.onQuery", querycode, result);
                break;
        }
        Log.d(TAG, "DyLoadBooterCtrlMgrProcessor.onQuery() ret: " + ret + ", result:" + ((result != null) ? result.toString() : "null"));
        return ret;
    }

    @Override
    public int onCommand(int cmdcode, JSONObject command) throws JSONException {
        Log.d(TAG, "DyLoadBooterCtrlMgrProcessor.onCommand(" + cmdcode + ", " + ((command != null) ? command.toString() : "null") + ")");
        int ret = this.unprocessed("DyLoadBooterCtrlMgrProcessor.onCommand", cmdcode, command);
        Log.d(TAG, "DyLoadBooterCtrlMgrProcessor.onQuery() result:" + ((command != null) ? command.toString() : "null"));
        return ret;
    }

    @Override
    public void onMessage(int msgcode, JSONObject message) throws JSONException {
        Log.d(TAG, "DyLoadBooterCtrlMgrProcessor.onMessage(" + msgcode + ", " + ((message != null) ? message.toString() : "null") + ")");
        this.unprocessed("DyLoadBooterCtrlMgrProcessor.onMessage", msgcode, message);
        Log.d(TAG, "DyLoadBooterCtrlMgrProcessor.onQuery() result:" + ((message != null) ? message.toString() : "null"));
    }
}
