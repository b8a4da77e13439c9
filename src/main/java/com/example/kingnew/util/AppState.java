package com.example.kingnew.util;

/**
 * The connected device, saved by the Bluetooth screen and read back by MyApplication at start.
 */
public class AppState {
    public static String deviceAddress = null;
    public static String deviceName = null;
}
