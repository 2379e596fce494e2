// Stand-in for the DL plug-in framework's DLIntent (not served): an Intent that names the plug-in
// package whose activity is to be started.
package com.ryg.dynamicload.internal;

import android.content.Intent;

public class DLIntent extends Intent {
    private String mPluginPackage;

    public DLIntent(String pluginPackage) {
        mPluginPackage = pluginPackage;
    }

    public String getPluginPackage() {
        return mPluginPackage;
    }
}
