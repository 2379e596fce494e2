// Stand-in for the DL plug-in framework's DLUtils (not served): reads a plug-in APK's package info.
package com.ryg.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class DLUtils {
    public static PackageInfo getPackageInfo(Context context, String apkPath) {
        return context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
    }
}
