/*
 * Locates the dynamically loaded packages the booter starts from, and keeps a private dyload
 * directory under the app's data directory filled with them. The directory is filled from the
 * app's native library directory or its assets, or the packages are found in another installed app
 * with the same signature, or in a debug folder. It also downloads and applies differential
 * updates. The external path pair is shared state: findPackagesPathFromExternal sets and persists
 * it, getPkgAbsPath reads it to pick a search base, and clearAllPackages resets it. Updates take
 * two steps: downloadPackagesFromInternet only records the new version, and
 * checkAndReplaceDiffUpgradedPackages later relinks the files that carry that version as a suffix.
 */
package cn.seldanix.dyload_booter.BaseInfo;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import cn.seldanix.dyload_base.AutoUpdateProcessor.AutoUpdateBaseInfo;
import cn.seldanix.dyload_base.AutoUpdateProcessor.DUPatcher;
import cn.seldanix.dyload_base.AutoUpdateProcessor.DUReleaseInfoParser;
import cn.seldanix.dyload_base.base_utils.BulkDownload;
import cn.seldanix.dyload_base.base_utils.DiscoveryUtils;
import cn.seldanix.dyload_base.base_utils.DiskIOUtilsEx;
import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_common.base_utils.DiskIOUtils;
import cn.seldanix.dyload_common.base_utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DyLoadPackageFinder {
    /**
     * Used both as the log tag and as the prefix of the IOException message in clearAllPackages.
     */
    private final String TAG = "DiffUpdate";
	
	// 外部路径
	private String mLibrariesExternalPath;
	/**
	 * Always set and persisted together with mLibrariesExternalPath; while that path is null,
	 * lookups fall back to the internal data and native library directories.
	 */
	private String mLibrariesExternalSoLibPath;
	// 内部路径
	private String mAppDataPath;
	// 内部SO库路径
	private String mAppSoLibPath;
	// 动态加载目录
	private String mDyLoadDirName;
	// debug文件路径
	private String mDebugPath;
	/**
	 * Holds the application context, because the constructor stores
	 * context.getApplicationContext() rather than the context passed in.
	 */
	private Context mContext;

	/**
	 * The external paths start from the persisted values, so a base found by an earlier run is
	 * tried first by findPackagesPathFromExternal and getPkgAbsPath.
	 */
	public DyLoadPackageFinder(Context context) {
		mContext = context.getApplicationContext();
		mLibrariesExternalPath = DyLoadConstantsDup.getExternalSeldaNixCoreApkPath(context);
		mLibrariesExternalSoLibPath = DyLoadConstantsDup.getExternalSeldaNixCoreSoLibPath(context);
        mAppDataPath = mContext.getApplicationInfo().dataDir + "/";
        mAppSoLibPath = mContext.getApplicationInfo().nativeLibraryDir + "/";
        // getDir creates the directory if it is missing, but only its name is kept; every dyload
        // path is rebuilt from this name under a base directory.
        mDyLoadDirName = mContext.getDir("dyload", Context.MODE_PRIVATE).getName();
		mDebugPath = "/data/local/tmp/";

		// Failures here are only printed, so construction always succeeds even when the directory
		// could not be prepared.
		try {
			DiskIOUtils.createDir(getDyLoadInternalPath());
			DiskIOUtils.chmod(getDyLoadInternalPath(), 0x1ed);	// rwxr-xr-x
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Each non-.so name is linked from lib<name>.so in the native library directory when that file
	 * exists, so "core.apk" looks for libcore.apk.so; otherwise the asset of the same name is
	 * copied in. It returns false at the first failure and leaves earlier entries in place.
	 */
	public boolean extractPackagesInternal(String[] libnames) throws Exception {
		for (String libname : libnames) {
			if (libname.endsWith(".so")) continue;
			String libabsname = getDyLoadInternalPath() + libname;

			String oriabsname = mAppSoLibPath + "lib" + libname + ".so";
			if (DiskIOUtils.isFileExist(oriabsname)) {
                // The old entry is removed first so that the new symlink takes its place.
                DiskIOUtils.deleteFileOrDir(libabsname);
                int ret = DiskIOUtils.createSymlink(oriabsname, libabsname);
                if (ret != 0) {
                    return false;
                }
                DiskIOUtils.chmod(libabsname, 0x1a4);	// rw-r--r--
            } else {
                try {
                    Log.d(TAG, "extractDyLoadLibraries() name:" + libabsname);
                    DiskIOUtils.deleteFileOrDir(libabsname);
                    FileUtils.extractFromAssets(mContext, libname, libabsname);
                    DiskIOUtils.chmod(libabsname, 0x1a4);	// rw-r--r--
                } catch (Exception exception) {
                    Log.e(TAG, "Extract " + libname + " failed from Assets.");
                    return false;
                }
            }
		}

		return true;
	}

	/**
	 * Tries the current external base, then signature-matching apps whose PackageType meta-data
	 * equals this app's type, then the debug folder. It returns true only when a single base holds
	 * every name in libnames.
	 */
	public boolean findPackagesPathFromExternal(String[] libnames) throws PackageManager.NameNotFoundException {
		if (mLibrariesExternalPath != null) {
			if (checkAllPackageBasePath(mContext, mLibrariesExternalPath, mLibrariesExternalSoLibPath, libnames)) {
				return true;
			} else {
				// Cleared so that getPkgAbsPath stops using a base that no longer holds every
				// package.
				mLibrariesExternalPath = null;
			}
		}
		boolean result = false;
		String pkgtype = DyLoadBaseInfo.getInstance().getPackageType();
		// GET_META_DATA is needed, because without it metaData is null and no app would match.
		List<ApplicationInfo> installed_app_infos = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo extern_appinfo : installed_app_infos) {
			Bundle extern_bundle = extern_appinfo.metaData;
			if (extern_bundle != null ) {
				String extern_pkgtype = extern_bundle.getString("PackageType");
                if (extern_pkgtype != null && extern_pkgtype.equals(pkgtype)
						&& mContext.getPackageManager().checkSignatures(mContext.getPackageName(), extern_appinfo.packageName) == PackageManager.SIGNATURE_MATCH) {
					String extern_path = extern_appinfo.dataDir;
					String extern_solibpath = extern_appinfo.nativeLibraryDir;
					if (checkAllPackageBasePath(mContext, extern_path, extern_solibpath, libnames)) {
						mLibrariesExternalPath = extern_path;
						mLibrariesExternalSoLibPath = extern_solibpath;

						// Persisted so that the next constructor starts from this base without
						// scanning again.
						DyLoadConstantsDup.setExternalSeldaNixCoreApkPath(mContext, mLibrariesExternalPath);
						DyLoadConstantsDup.setExternalSeldaNixCoreSoLibPath(mContext, mLibrariesExternalSoLibPath);

						result = true;
						break;
					}
				}
			}
		}


		// In the debug folder, the same directory serves as both the package base and the native
		// library base.
		if (!result && isDebuggable()) { // 尝试去找debug目录的文件
			String debug_path = "/data/local/tmp";	
			if (checkAllPackageBasePath(mContext, debug_path, debug_path, libnames)) {
				mLibrariesExternalPath = debug_path;
				mLibrariesExternalSoLibPath = debug_path;
				
				DyLoadConstantsDup.setExternalSeldaNixCoreApkPath(mContext, mLibrariesExternalPath);
				DyLoadConstantsDup.setExternalSeldaNixCoreSoLibPath(mContext, mLibrariesExternalSoLibPath);
				
				result = true;
			}
		}


		return result;
	}

	/**
	 * 从网络下载差分升级包并打补丁
	 */
	public boolean downloadPackagesFromInternet(String[] libnames) throws Exception { 
		//获取缓存目录
		String cache_dir = AutoUpdateBaseInfo.getAutoUpdateCacheDir() + "/diff_update/";
		// The diff_update cache directory must exist before the parser and patcher write into it;
		// if it can't be made, the method returns false at once.
		try {
			boolean bret = DiskIOUtils.createDir(cache_dir);
			if (!bret) {
				Log.e(TAG, "can't make dir " + cache_dir);
				return false;
			}
			DiskIOUtils.chmod(cache_dir, 0x1ed);	// rwxr-xr-x
		} catch (Exception ex) {
			Log.e(TAG, "can't make dir or chmod" + cache_dir);
			return false;
		}

		DUReleaseInfoParser rel_info_parser = new DUReleaseInfoParser(mContext, cache_dir);

		//解析update.json信息
		String key = "YOUR_DISCOVERY_KEY";
		String token = "YOUR_DISCOVERY_TOKEN";
		String category = "diff-upgrade";
		// A configured debug type picks another release channel; without one, the "release"
		// channel is used.
		String subtype = AutoUpdateBaseInfo.getDiffUpdateDebugType(mContext);
		if (subtype == null) {
			subtype = "release";
		}
		
		String info_url = DiscoveryUtils.getUrlFromDiscovery(key, token, category, subtype);
		// Any nonzero status from the parser ends the update, and nothing is downloaded.
		int ret = rel_info_parser.parseRelatedInfo(info_url);
		if (ret != 0) {
			Log.e(TAG, "failed to parse related info: " + info_url);
			return false;
		}

		// When already at the latest version only the current details are parsed; otherwise
		// incremental patch details are parsed, with bfull set to false.
		rel_info_parser.setSilentUpdate(false);
		rel_info_parser.setStraightUpdate(true);
		//解析具体版本信息
		if (rel_info_parser.isLatestVersion()) {
			ret = rel_info_parser.parseCurrDetailInfo();
		} else {
			boolean bfull = false;
			ret = rel_info_parser.parsePatchDetailInfos(bfull);
		}

		if (ret != 0) {
			Log.e(TAG, "failed to parse details info.");
			return false;
		}

		// Downloading, patching and postprocessing run in this order, and a nonzero status from
		// either of the first two stops the update before the version is saved.
		DUPatcher patcher = new DUPatcher(cache_dir, rel_info_parser);
		//下载升级包
		if (patcher.downloadAllPatchFiles() != 0) {
			Log.e(TAG, "failed to download patch files.");
			return false;
		}
		//应用所有补丁
		if (patcher.patchAll() != 0) {
			Log.e(TAG, "failed to do patch.");
			return false;
		}

		//善后工作
		patcher.postprocessing();
		
		Log.d(TAG, "saving latest info.");
		// 记录更新到的新版本
		String latest_ver = rel_info_parser.getLatestVersion();
		// Only the version string is saved here; checkAndReplaceDiffUpgradedPackages later links
		// in the files with this suffix.
		DyLoadConstantsDup.setSeldaNixCoreNewDiffVersion(mContext, latest_ver);
        return true;
        }

	/**
	 * 检查内部路径下是否包含所有lib包
	 */
	public boolean checkAllPackagesFromInternal(String[] libnames) {
		// With the data directory as base, each name is looked up in dataDir/dyload, then in
		// nativeLibraryDir, then in dataDir itself.
		return checkAllPackageBasePath(mContext, mAppDataPath, mAppSoLibPath, libnames);
	}

    public String getApkPathToStart() throws Exception {
	    String apkname = DyLoadBaseInfo.getInstance().getApkToLoad();
	    return getPkgAbsPath(apkname);
	}

	/**
	 * 取得Content Package的绝对路径
	 */
	public String getContentLibPath() throws Exception {
		// Resolves only the first entry of the .so list, in the same search order as
		// getPkgAbsPath.
		return getPkgAbsPath(DyLoadBaseInfo.getInstance().getSoLibsToLoad()[0]);
	}

	/**
	 * Removes every known package entry from the dyload directory, deleting the target of a
	 * symlink before the link itself. It throws when an entry is still there afterwards, so
	 * callers can tell that the cleanup did not finish.
	 */
	public void clearAllPackages() throws Exception {
        if (mLibrariesExternalPath != null) { // 如果开启过可能需要更新的包的流程，那么在这里清空一下设置
            mLibrariesExternalPath = null;
            DyLoadConstantsDup.setExternalSeldaNixCoreApkPath(mContext, null);
            DyLoadConstantsDup.setExternalSeldaNixCoreSoLibPath(mContext, null);
        }

		String[] libs_list = DyLoadBaseInfo.getInstance().getAllDyLoadPkgList();
		for (String libname : libs_list) {
			String lib_abspath = findFromDyloadDirNoFollow(libname);
			if (lib_abspath != null) {
				if (DiskIOUtilsEx.isSymlink(lib_abspath)) {
					String realpath = new File(lib_abspath).getCanonicalPath();
					DiskIOUtils.deleteFileOrDir(realpath);
				}
				DiskIOUtils.deleteFileOrDir(lib_abspath);
				if (DiskIOUtils.isFileExist(lib_abspath)) {
					throw new IOException(TAG + " " + lib_abspath + " can't be removed.");
				}
			}
		}
	}

	/**
	 * Returns the path even when it is a dangling symlink, because isSymlink checks the link
	 * itself and not its target; it returns null only when nothing is there.
	 */
	public String findFromDyloadDirNoFollow(String libname) {
		String libpath = getDyLoadInternalPath() + libname;
		if (!DiskIOUtilsEx.isSymlink(libpath) && !DiskIOUtils.isFileExist(libpath)) {
			libpath = null;
		}
		return libpath;
	}

	/**
	 * Fills in a missing "name" from each entry's url, changing the caller's JSONArray, and then
	 * returns the status from syncDownload.
	 */
	public static int bulkDownloadSync(JSONArray info_list, String base_url, String cache_path, BulkDownload.Listener listener) throws JSONException, InterruptedException {
		BulkDownload bulk_download = new BulkDownload();
		for (int idx = 0; idx < info_list.length(); idx++) {
			JSONObject info = info_list.getJSONObject(idx);
			if (!info.has("name")) {
				String name = BulkDownload.convertPathToLocalName(info.getString("url"));
				info.put("name", name);
			}
		}

		return bulk_download.syncDownload(base_url, cache_path, info_list, listener);
	}

    public String getDyLoadInternalPath() {
		return mAppDataPath + mDyLoadDirName + "/";
	}

	public String getDyLoadOptimizedPath() {
		return getDyLoadInternalPath() + "optimized";
	}

	/**
	 * With an external base set, only that base is searched. Otherwise the internal bases are
	 * searched, and for a debuggable app the debug folder is tried last; null means the package
	 * was not found.
	 */
	public String getPkgAbsPath(String libname) throws Exception {
        String libabsname;

		if (mLibrariesExternalPath != null) {
			libabsname = findLibraryFromBasePath(mContext, mLibrariesExternalPath, mLibrariesExternalSoLibPath, libname);
		} else {
			libabsname = findLibraryFromBasePath(mContext, mAppDataPath, mAppSoLibPath, libname);
			if (libabsname == null && isDebuggable()) { // try debug path
				libabsname = mDebugPath + libname;
				libabsname = DiskIOUtils.isFileExist(libabsname) ? libabsname : null;
			}
		}

		return libabsname;
	}

    /**
     * For version "12" and package "core.apk": if dyload/core.apk.12 exists and dyload/core.apk
     * does not already resolve to it, the old file is removed when it lies inside dyload, core.apk
     * becomes a symlink to core.apk.12, and optimized/core.dex.12 is renamed to
     * optimized/core.dex. The version number is saved afterwards.
     */
    public void checkAndReplaceDiffUpgradedPackages() throws IOException {
		String newdiff_version = DyLoadConstantsDup.getSeldaNixCoreNewDiffVersion(mContext);
		if (newdiff_version != null) { // 检查需要更新的包文件是否都存在

			// Marks the base info as flushing while files and version data change; the flag is
			// reset at the end of the block.
			DyLoadBaseInfo.getInstance().triggerFlushingFlag(true);

            String[] libs_list = DyLoadBaseInfo.getInstance().getAllDyLoadPkgList();
            for (int idx = 0; idx < libs_list.length; idx++) {
				String pkgname = libs_list[idx];
				String lib_fullname = getDyLoadInternalPath() + pkgname;
				String lib_newname = lib_fullname + "." + newdiff_version;
				if (DiskIOUtils.isFileExist(lib_newname)) { // 检查新包文件是否存在，如果存在说明程序退出之前没有替换过
					String lib_realpath =  new File(lib_fullname).getCanonicalPath();
					// Skips packages whose entry already points at the new file, so running this
					// again for the same version changes nothing.
					if (!lib_realpath.equals(lib_newname)) {
						Log.i(TAG, "has new package " + lib_fullname + ", replace it");

						// 找到老package所对应的路径，如果老的package是内部路径，那么先删除老的package
						if (lib_realpath.startsWith(getDyLoadInternalPath())) {
							Log.i(TAG, "remove old package " + lib_realpath);
							DiskIOUtils.deleteFileOrDir(lib_realpath);
						} 

						// 删除lib_fullname
						DiskIOUtils.deleteFileOrDir(lib_fullname);
						Log.i(TAG, "create symbol link to " + lib_newname);
						DiskIOUtils.createSymlink(lib_newname, lib_fullname);

							// Drops the last extension to build the optimized dex name, so every
							// package name here must contain a dot.
							String base_name = pkgname.substring(0, pkgname.lastIndexOf('.'));
							String opt_absname = getDyLoadOptimizedPath() + "/" + base_name + ".dex";
							String opt_newdexname = opt_absname + "." + newdiff_version;
						if (DiskIOUtils.isFileExist(opt_newdexname)) {
								DiskIOUtils.renameFile(opt_newdexname, opt_absname);
						}
					}
				}
			}

            // The new diff version is cleared and becomes the current version, so this replacement
            // runs only once per update.
            DyLoadBaseInfo.getInstance().setNewDiffVersionNo(null);
            DyLoadBaseInfo.getInstance().setVersionNo(newdiff_version);
            DyLoadBaseInfo.getInstance().saveBaseInfo();

			DyLoadBaseInfo.getInstance().triggerFlushingFlag(false);
		}
	}

	// The shared debug folder is only looked at in a debuggable launcher.
	private boolean isDebuggable() {
		return (mContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Stops at the first name that is not found; an empty libnames gives true.
	 */
	private boolean checkAllPackageBasePath(Context context, String extern_path, String solib_abspath, String[] libnames) {
		boolean result = true;

		for (String libname : libnames) {
			String libabsname = findLibraryFromBasePath(mContext, extern_path, solib_abspath, libname);
			if (libabsname == null) {
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * The readability test uses the canonical target of base/dyload/name, which follows symlinks,
	 * but the path returned is the unresolved one. The fallbacks solib/name and then base/name are
	 * tested and returned as they stand.
	 */
	private String findLibraryFromBasePath(Context context, String extern_path, String solib_abspath, String libname) {
        String libabsname = extern_path + "/" + mDyLoadDirName + "/" + libname;
        String realpath = null;
        try {
            realpath = (new File(libabsname)).getCanonicalPath();
        } catch (IOException e) {
            // Ignore it.
        }

        if (!DiskIOUtilsEx.isFileReadable(realpath)) {
			libabsname = solib_abspath + "/" + libname;
            if (!DiskIOUtilsEx.isFileReadable(libabsname)) {
				libabsname = extern_path + "/" + libname;
                libabsname = DiskIOUtilsEx.isFileReadable(libabsname) ? libabsname : null;
			}
		}

		return libabsname;
	}
}
