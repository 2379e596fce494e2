package cn.seldanix.dyload_base.AutoUpdateProcessor;

import android.content.Context;

import cn.seldanix.dyload_base.multiplets.DyLoadConstantsDup;
import cn.seldanix.dyload_booter.BaseInfo.DyLoadBaseInfo;

public class AutoUpdateBaseInfo {

    // The auto-update cache dir that DyLoadBaseInfo.prepare() makes.
    public static String getAutoUpdateCacheDir() {
        return DyLoadBaseInfo.getInstance().getAutoUpdateCacheDir();
    }

    // The launcher's DiffUpdateDebugType meta-data, or null when it has none.
    public static String getDiffUpdateDebugType(Context context) {
        return DyLoadConstantsDup.getAppMetaData(context).getString("DiffUpdateDebugType");
    }
}
