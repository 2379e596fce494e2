package cn.seldanix.dyload_booter.BaseInfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;

import java.lang.reflect.Array;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DyLoadBaseInfo {
	// constants
	private static final String TAG = "DyLoadBaseInfo";
	// Json map data. 
	private static final String mDyLoadPkgInfo = "{" + 
			"  'receiver': {" + 
			"    'apkname' : 'cast-receiver.apk'," + 
			"    'solibs': [" + 
			"      'libcontent_shell_content_view.so'" + 
			"    ]," + 
			"    'others': [" + 
			"      'dyload-booter.apk'" + 
			"    ]" + 
			"  }," + 
			"  'sender': {" + 
			"    'apkname' : 'cast-sender.apk'," + 
			"    'solibs': [" + 
			"      'libcontent_shell_content_view.so'" + 
			"    ]," + 
			"    'others': [" + 
			"      'dyload-booter.apk'" + 
			"    ]" + 
			"  }" + 
			"}";

	// static variables/objects
	private static DyLoadBaseInfo mBaseInfo = null;
	
	// member objects/variables
	private JSONObject mDyLoadMap = null;
	private Context mContext = null;
	private SharedPreferences mPrefs = null;
	private boolean mBeInterrupted = true;
	
	private String mPackageType;
	private int mMarketCode;
	private String mVersionNo;
	private String mNewDiffVersionNo;
	private String mCacheAbsPath = null;

	// methods
	private DyLoadBaseInfo(){}
	
	public static DyLoadBaseInfo getInstance(){
		if(mBaseInfo == null){
			synchronized(DyLoadBaseInfo.class){
				if(mBaseInfo == null){
					mBaseInfo = new DyLoadBaseInfo();
				}
			}
		}
		return mBaseInfo;
	}
	
	/**
	 * Must run before the other methods, which read mDyLoadMap and mPrefs. Returns 0 on success,
	 * otherwise a booter error code.
	 */
	public int prepare(Context context){
		int ret = 0;
		// init mDyLoadMap
		try {
			// org.json accepts the single-quoted strings used in the map text. A parse failure
			// aborts prepare with booter error -22.
			mDyLoadMap = new JSONObject(mDyLoadPkgInfo);
		} catch (JSONException e) {
			e.printStackTrace();
			return DyLoadConstantsDup.getBooterError(-22);
		}
		
		// user prefs
		mContext = context.getApplicationContext();
		mPrefs = DyLoadConstantsDup.getDyLoadInfoPrefs(mContext);
		
		// init the current state
		mBeInterrupted = mPrefs.getBoolean( "qcastcore_flashing_flag", true );
		
		// init auto-update cache dir
		mCacheAbsPath = mContext.getCacheDir().getAbsolutePath() + "/auto_update/";
		// Runs after mCacheAbsPath is set, since it creates that path.
		createAutoUpdateCacheDir();
		
		// load base info
		try {
			// Fails when the package type is absent or not in the map, the market code is missing,
			// or the package info lookup throws. Any of these ends in booter error -23.
			loadBaseInfo(mContext);
		} catch (Exception e) {
			// so, reset failed and we got runtime exception(internal, package or market_code missed)
			return DyLoadConstantsDup.getBooterError(-23);
		}
		
		return ret;
	}
	
	public boolean beInterrupted(){
		return mBeInterrupted;
	}
	
	public String getPackageType(){
		return mPackageType;
	}

	public int getMarketCode(){
		return mMarketCode;
	}
	
	public String getVersionNo(){
		return mVersionNo;
	}
	
	public void setVersionNo(String ver){
		mVersionNo = ver;
	}

	public String getNewDiffVersionNo(){
		// if no new diff version, return null
		return (mNewDiffVersionNo == null || mNewDiffVersionNo.isEmpty()) ? null : mNewDiffVersionNo;
	}
	
	public void setNewDiffVersionNo(String ver){
		mNewDiffVersionNo = ver;
	}
	
	public String getBranchName(){
		// For example, type "sender" with market code 12 gives "sender-12".
		return mPackageType + "-" + mMarketCode;
	}
	
	public String getApkToLoad(){
		// get json map. TODO: error handling?
		String apkname = null;
		try {
			JSONObject det_map = mDyLoadMap.getJSONObject(mPackageType);
			// get json args. TODO: error handling?
			apkname = det_map.getString("apkname");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return apkname;
	}
	
	public String[] getSoLibsToLoad(){
		String[] libs_list = null;
		// get json map. TODO: error handling?
		try {
			JSONObject det_map = mDyLoadMap.getJSONObject(mPackageType);
			// get json args. TODO: error handling?
			JSONArray solibs = det_map.getJSONArray("solibs");
			libs_list = convJSONArrayToList(solibs);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return libs_list;
	}
	
	public String[] getOtherPackages(){
		String[] libs_list = null;
		// get json map. TODO: error handling?
		try {
			JSONObject det_map = mDyLoadMap.getJSONObject(mPackageType);
			// get json args. TODO: error handling?
			JSONArray others = det_map.getJSONArray("others");
			libs_list = convJSONArrayToList(others);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return libs_list;
	}
	
	public String[] getSeldaNixCorePkgList(){
		String apk = getApkToLoad();
		String[] solibs = getSoLibsToLoad();
		// The main apk comes first, then the .so files. For "receiver" this gives
		// cast-receiver.apk and libcontent_shell_content_view.so.
		String[] pkg_list = new String[1 + solibs.length];
		
		// Firstly we should check the main apk
		pkg_list[0] = apk;
		// Then we should check .so files
		for(int idx = 0; idx < solibs.length; idx++)
			pkg_list[idx + 1] = solibs[idx];
			
		return pkg_list;
	}

	public String[] getAllDyLoadPkgList(){
		String[] qcastcore_libs = getSeldaNixCorePkgList();
		String[] other_libs = getOtherPackages();
		// Core packages come first and the "others" entries last. For either type this is three
		// names, ending with dyload-booter.apk.
		String[] pkg_list = new String[qcastcore_libs.length + other_libs.length];

		for(int idx = 0; idx < qcastcore_libs.length; idx++)
			pkg_list[idx] = qcastcore_libs[idx];
		for(int idx = 0; idx < other_libs.length; idx++)
			pkg_list[qcastcore_libs.length + idx] = other_libs[idx];
			
		return pkg_list;
	}
	
	public String getAutoUpdateCacheDir(){
		return mCacheAbsPath;
	}
	
	public int createAutoUpdateCacheDir(){
		int ret = 0;
		
		// create it in local storage
		Log.d(TAG, "check and create cache folder: " + mCacheAbsPath);
		try {
			boolean bret = DiskIOUtils.createDir( mCacheAbsPath );
			// if fail to create or to chmod, just return error
			if(bret == false){
				Log.e(TAG, "can't make dir " + mCacheAbsPath);
				ret = DyLoadConstantsDup.getBooterError(-2);
			}
			else
				DiskIOUtils.chmod(mCacheAbsPath, 0x1ed);	// rwxr-xr-x
		} catch (Exception e) {
			Log.e(TAG, "can't make dir " + mCacheAbsPath);
			ret = DyLoadConstantsDup.getBooterError(-3);
		}

		return ret;
	}

	public int removeAutoUpdateCacheDir(){
		int ret = 0;
		
		// remove it from local storage
		Log.d(TAG, "check and create cache folder: " + mCacheAbsPath);
		DiskIOUtils.deleteFileOrDir( mCacheAbsPath );

		// Success means the path no longer exists, whatever deleteFileOrDir did.
		if(DiskIOUtils.isFileExist(mCacheAbsPath)){
			Log.e(TAG, "can't remove dir " + mCacheAbsPath);
			ret = DyLoadConstantsDup.getBooterError(-4);
		}

		return ret;
	}
	
	// get variables from shared prefs(persistent)
	private void loadBaseInfo(Context context) throws Exception{
		mPackageType = mPrefs.getString( "qcastcore_packagetype", null );
		// -99999 marks a missing market code. resetBaseInfo rejects the same value from the system
		// stub.
		mMarketCode = mPrefs.getInt( "qcastcore_marketcode", -99999 );
		mVersionNo = mPrefs.getString( "qcastcore_version", null );
		mNewDiffVersionNo = mPrefs.getString( "qcastcore_new_diff_version", null );

		// if error, reset all data
		if(mPackageType == null || mMarketCode == -99999 || mVersionNo == null){
			// One missing key re-derives all four values from the package and system, clears the
			// pending diff version, and writes them back.
			resetBaseInfo();
		}
	}

	// get variables from packages and system stub
	public void resetBaseInfo() throws Exception{
		// Firstly we should check whether PackageType is valid.
		mPackageType = DyLoadConstantsDup.getPackageType(mContext);
		if(mPackageType == null)
			throw new Exception("DiffUpdate can not get valid PackageType.");
		// The packageType should be included in all packages supported in mDyLoadMap
		if(mDyLoadMap.optJSONObject(mPackageType) == null)
			throw new Exception("DiffUpdate is not support for PackageType: " + mPackageType);
		
		// Secondly we should check whether Market Code is valid.
		mMarketCode = DyLoadConstantsDup.getMarketCode(mContext);
		if(mMarketCode == -99999)
			throw new Exception("DiffUpdate can not get valid MarketCode.");
		
		// Besides, we should get versionNo.
		PackageInfo pkg_info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
		// Keeps only the text after the last dot, so versionName "1.2.345" gives "345". A name
		// with no dot is kept whole, because lastIndexOf returns -1.
		mVersionNo = pkg_info.versionName.substring(pkg_info.versionName.lastIndexOf(".") + 1);
		mNewDiffVersionNo = null;

		// Collect basic info and save it into mPrefs
		saveBaseInfo();
	}
	
	// save all variables into shared prefs(persistent)
	public void saveBaseInfo(){
		// save data in local prefs
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putString( "qcastcore_packagetype", mPackageType );
		editor.putInt( "qcastcore_marketcode", mMarketCode );
		editor.putString( "qcastcore_version", mVersionNo );
		editor.putString( "qcastcore_new_diff_version", mNewDiffVersionNo );
		editor.apply();
	}

	public void triggerFlushingFlag(boolean flushing){
		// save data in local prefs
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean( "qcastcore_flashing_flag", flushing );
		editor.apply();
		// The field is set straight away because apply() writes to disk in the background.
		mBeInterrupted = flushing;
	}
	
	private <T> T[] convJSONArrayToList(JSONArray json_array) throws JSONException{
		T[] array = null;
		
		if(json_array != null){
			// Get the Class
			Class<?> array_class = json_array.get(0).getClass();
	
			// Instantiate the Array dynamically
			@SuppressWarnings("unchecked")
			T[] tmp = (T[])Array.newInstance(array_class, json_array.length());				
			array = tmp;
	
			// Fill it with data
			for (int idx = 0; idx < json_array.length(); idx++) {
				array[idx] = (T) json_array.get(idx);
			}
		}
		
		return array;
	}
}
