/*
 * Stand-in for com.excelliance.open.LBApplication, a class of an outside SDK that cannot be had
 * here. It only lets the example app build and run through the plugin: a plain Application whose
 * onCreate calls super.onCreate(), which the lbtrans transform redirects to the app's own class.
 */
package com.excelliance.open;

import android.app.Application;

public class LBApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
