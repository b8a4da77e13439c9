/*
 * Names the preferences file that MyApplication reads the saved device from.
 */
package com.example.kingnew.model;

public class Constants {
    /*
     * 已连接设备的SharedPreferences名
     * */
    public static final String DEVICEADDRESSPREFERENCES = "deviceAddressPreferences";
}
