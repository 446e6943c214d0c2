/*
 * Application subclass whose onCreate only writes an info-level log entry tagged App.
 */
package com.zalvelor.example;

import android.app.Application;
import android.util.Log;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("App", "onCreate");
    }
}
