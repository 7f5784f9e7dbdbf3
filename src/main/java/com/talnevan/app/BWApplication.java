/*
 * Application subclass that initialises the utility library with this context at startup.
 */
package com.talnevan.app;

import android.app.Application;

import com.blankj.utilcode.util.Utils;

public class BWApplication extends Application {
    private void initUtils() {
        Utils.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initUtils();
    }
}
