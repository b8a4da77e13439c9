/*
 * Static helpers for Bluetooth checks: whether the adapter is on, and whether the address saved in
 * AppState belongs to a bonded device. A further readiness step requires GPS on newer Android
 * versions before asking for location permission. The bond check reads the global
 * AppState.deviceAddress and MyApplication.context, so it needs no context from the caller;
 * ensureBluetoothReady reports its outcome only through the callback.
 */
package com.example.kingnew.user.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.example.kingnew.MyApplication;
import com.example.kingnew.PermissionHelper;
import com.example.kingnew.util.AppState;
import com.example.kingnew.util.ToastUtil;
import com.example.kingnew.util.permission.PermissionCallback;

import java.util.List;
import java.util.Set;

public class BluetoothUtils {
    private Context context = null;

    public static String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    public static boolean isBluetoothEnabled() {
        @SuppressLint("MissingPermission")
        boolean isEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();

        return isEnabled;
    }
    /*
     * 识别设备
     * */
    public static boolean isSavedDeviceBonded() {
        return isDeviceBonded(AppState.deviceAddress);
    }
    /*
     * 确认绑定
     * */
    public static boolean isDeviceBonded(String macAddress) {
        // Returns false, not an error, when BLUETOOTH_CONNECT is missing, the adapter is off or
        // the address is empty. Callers cannot tell these cases apart from an unbonded device.
        if (ContextCompat.checkSelfPermission(MyApplication.context,
                Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (!isBluetoothEnabled() || TextUtils.isEmpty(macAddress)) {
            return false;
        }
        Set<BluetoothDevice> bondedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        // Linear scan using exact, case-sensitive String.equals on the address.
        for (BluetoothDevice device : bondedDevices) {
            if (device.getAddress().equals(macAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * onSuccess means location permission was granted. onFinished(true) means GPS is off, and
     * onFinished(false) means permission was denied.
     */
    public interface BluetoothCallback {
        /*
         * 定位权限已授予
         * */
        void onSuccess();

        /*
         * gps未开启或权限被拒绝
         * */
        void onFinished(boolean gpsDisabled);
    }

    public static void ensureBluetoothReady(final BluetoothCallback callback,Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // SDK above P means API 29 or later. There, a disabled GPS provider stops the flow before
        // any permission request, while API 28 and lower skip the GPS check entirely.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                &&!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            // The toast and the callback are tied together, so with a null callback the method
            // returns silently.
            if (callback != null) {
                ToastUtil.showMessage("请您先开启gps,否则蓝牙不可用");
                callback.onFinished(true);
            }
            return;
        } else {
            // Location permission is requested whenever the GPS check passes or is skipped, and
            // the result is forwarded to the callback only if one was given.
            PermissionHelper.requestPermissions(LOCATION_PERMISSIONS,new PermissionCallback(){
                @Override
                public void onGranted() {
                    if (callback!=null){
                    callback.onSuccess();}
                }

                @Override
                public void onDenied(List<String> permissions) {
                    if (callback!=null){
                    ToastUtil.showMessage("蓝牙已关闭");
                    callback.onFinished(false);}
                }
            });
        }

    }
}
