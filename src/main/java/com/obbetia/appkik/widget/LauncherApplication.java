/*
 * Application subclass that adds no behaviour; onCreate only calls the platform method.
 */
package com.obbetia.appkik.widget;

import android.app.Application;

public class LauncherApplication extends Application {

    public LauncherApplication() {
        super();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
