/*
 * Runs when the application starts: keeps the application context for code that has none, and
 * loads the saved device address and name into AppState, where each stays null until the Bluetooth
 * screen has saved one.
 */
package com.example.kingnew;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.example.kingnew.model.Constants;
import com.example.kingnew.util.AppState;

/**
 * Keeps the application context and reads the connected device saved by the Bluetooth screen.
 */
public class MyApplication extends Application {
    public static Context context = null;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        SharedPreferences preferences = getSharedPreferences(Constants.DEVICEADDRESSPREFERENCES, MODE_PRIVATE);
        AppState.deviceAddress = preferences.getString("deviceAddress", null);
        AppState.deviceName = preferences.getString("deviceName", null);
    }
}
