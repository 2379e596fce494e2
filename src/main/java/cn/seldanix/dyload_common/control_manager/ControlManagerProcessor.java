package cn.seldanix.dyload_common.control_manager;

import android.util.Log;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the queries, commands and messages of one control manager. Each returns 0 when it is
 * handled; codes that the processor doesn't know go to unprocessed().
 */
public abstract class ControlManagerProcessor {
    private static final String TAG = "ControlManagerProcessor";

    public abstract int onQuery(int querycode, JSONObject result) throws JSONException;

    public abstract int onCommand(int cmdcode, JSONObject command) throws JSONException;

    public abstract void onMessage(int msgcode, JSONObject message) throws JSONException;

    /**
     * Hands the command to onCommand() and returns its result; a JSONException gives -1.
     */
    public int postCommand(int cmdcode, JSONObject command) {
        try {
            return onCommand(cmdcode, command);
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }
    }

    protected int unprocessed(String where, int code, JSONObject content) {
        Log.e(TAG, where + "(" + code + ", " + ((content != null) ? content.toString() : "null") + ") unprocessed.");
        return -1;
    }

    public static JSONArray convArrayToJSONArray(Object[] array) {
        return new JSONArray(Arrays.asList(array));
    }
}
