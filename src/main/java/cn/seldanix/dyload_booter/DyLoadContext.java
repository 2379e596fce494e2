/*
 * Wraps a loader context so that asset, resource and package-name lookups answer for a separately
 * loaded package. Every other call goes to the wrapped context.
 */
package cn.seldanix.dyload_booter;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

public class DyLoadContext extends ContextWrapper {

    private static final String TAG = "SeldaNixSDKExtension";

    private AssetManager mAssetManager;
    private Resources mResources;
    private PackageInfo mPackageInfo;

    /**
     * pkg_info must be non-null before getPackageName is called, since that method reads it
     * without a check. ConsoleDumpUploader reads the same object back through getPackageInfo.
     */
    public DyLoadContext(Context loader_context, AssetManager asset_mgr, Resources res, PackageInfo pkg_info)
    {
        super(loader_context);
        Log.d(TAG, "DyLoadContext()" + " LoaderContext:" + loader_context + "AssetManager:" + asset_mgr + " Resources:" + res + " PackageInfo:" + pkg_info);
        mAssetManager = asset_mgr;
        mResources = res;
        mPackageInfo = pkg_info;
    }

    @Override
    public AssetManager getAssets() {
        return mAssetManager;
    }

    @Override
    public Resources getResources() {
        return mResources;
    }

    @Override
    public String getPackageName() {
        return mPackageInfo.packageName;
    }

    public PackageInfo getPackageInfo() { return mPackageInfo; }
}
