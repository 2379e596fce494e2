package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;
import android.util.Log;

import cn.seldanix.dyload_base.base_utils.HttpCommunication;
import cn.seldanix.dyload_booter.BaseInfo.DyLoadBaseInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the release info (update.json): {"latest": "346", "versions": {"345": {"full": [...]},
 * "346": {"full": [...], "patches": {"345": [...]}}}}, each entry {"package", "url"}, with urls
 * relative to the folder of update.json. The methods returning int give 0 on success.
 */
public class DUReleaseInfoParser {
    private static final String TAG = "DUReleaseInfoParser";

    private Context mContext;
    private String mCacheDir;
    private JSONObject mReleaseInfo = new JSONObject();
    private String mBaseUrl;
    private String mCurrVersion;
    private JSONArray mDetailInfos;
    private boolean mPatchDetails = false;
    private boolean mSilentUpdate = false;
    private boolean mStraightUpdate = false;

    public DUReleaseInfoParser(Context context, String cache_dir) {
        mContext = context;
        mCacheDir = cache_dir;
    }

    public int parseRelatedInfo(String info_url) {
        if (info_url == null) {
            return -1;
        }
        try {
            mReleaseInfo = new JSONObject(HttpCommunication.getFileStringFromServer(info_url));
        } catch (Exception e) {
            Log.e(TAG, "can't read release info from " + info_url + ": " + e);
            return -1;
        }
        mBaseUrl = info_url.substring(0, info_url.lastIndexOf('/') + 1);
        mCurrVersion = DyLoadBaseInfo.getInstance().getVersionNo();
        return (getLatestVersion() != null) ? 0 : -1;
    }

    public void setSilentUpdate(boolean silent) {
        mSilentUpdate = silent;
    }

    public void setStraightUpdate(boolean straight) {
        mStraightUpdate = straight;
    }

    public boolean isLatestVersion() {
        return getLatestVersion().equals(mCurrVersion);
    }

    // The current version's full packages.
    public int parseCurrDetailInfo() {
        mPatchDetails = false;
        mDetailInfos = getVersionInfo(mCurrVersion).optJSONArray("full");
        return (mDetailInfos != null) ? 0 : -1;
    }

    // The latest version's full packages when bfull, else its patches from the current version.
    public int parsePatchDetailInfos(boolean bfull) {
        JSONObject latest_info = getVersionInfo(getLatestVersion());
        mPatchDetails = !bfull;
        if (bfull) {
            mDetailInfos = latest_info.optJSONArray("full");
        } else {
            JSONObject patches = latest_info.optJSONObject("patches");
            mDetailInfos = (patches != null && mCurrVersion != null) ? patches.optJSONArray(mCurrVersion) : null;
        }
        return (mDetailInfos != null) ? 0 : -1;
    }

    public String getLatestVersion() {
        return mReleaseInfo.optString("latest", null);
    }

    public JSONArray getDetailInfos() {
        return mDetailInfos;
    }

    public boolean isPatchDetails() {
        return mPatchDetails;
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    private JSONObject getVersionInfo(String version) {
        JSONObject versions = mReleaseInfo.optJSONObject("versions");
        JSONObject version_info = (versions != null && version != null) ? versions.optJSONObject(version) : null;
        return (version_info != null) ? version_info : new JSONObject();
    }
}
