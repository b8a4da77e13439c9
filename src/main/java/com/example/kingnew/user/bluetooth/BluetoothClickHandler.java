/*
 * Routes taps from a Bluetooth screen. The search button checks that the adapter is on, asks for
 * the runtime permissions the running Android version needs, and starts discovery once they are
 * granted. Any other view wired to this listener toggles the adapter on or off. The constructor
 * builds the BluetoothDeviceManager that owns the device list, the broadcast receiver and the
 * dialogs, and every Bluetooth action here is delegated to it.
 */
package com.example.kingnew.user.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.RequiresPermission;

import com.example.kingnew.PermissionHelper;
import com.example.kingnew.R;
import com.example.kingnew.util.ToastUtil;
import com.example.kingnew.util.permission.PermissionCallback;

import java.util.List;

import zn.view.RecyclerViewWithMaxHeight;

public class BluetoothClickHandler implements View.OnClickListener {
    private Button searchButton = null;
    private Activity activity = null;
    private RecyclerViewWithMaxHeight deviceList = null;
    private TextView deviceNameView = null;
    private Context context = null;
    /**
     * Public, so code holding the handler can call the manager directly.
     */
    public BluetoothDeviceManager bluetoothManager = null;

    @RequiresPermission(value = Manifest.permission.BLUETOOTH_CONNECT)
    public BluetoothClickHandler(Context context, RecyclerViewWithMaxHeight deviceList
            , TextView deviceNameView, Button searchButton, Activity activity) {
        this.context = context;
        this.deviceList = deviceList;
        this.deviceNameView = deviceNameView;
        this.searchButton = searchButton;
        this.activity = activity;
        // Creating the manager here also registers its broadcast receiver and binds the device
        // list, so each new handler does both.
        bluetoothManager = new BluetoothDeviceManager(context, deviceList, deviceNameView, searchButton);
    }

    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
    @Override
    public void onClick(View v) {
        // The search button never turns Bluetooth on itself: with the adapter off it only shows a
        // toast and stops before asking for permissions.
        if (v.getId()== R.id.searchDevices) {
            if (!bluetoothManager.isAdapterEnabled()) {
                ToastUtil.showToast(activity, "蓝牙未开启");
                return;
            }
            requestScanPermissions();
        } else {
            //打开关闭蓝牙
            if (!bluetoothManager.isAdapterEnabled()) {
                // Any other clicked view acts as an on/off switch. When the adapter is off, the
                // system enable dialog is launched through the activity; when it is on, the
                // adapter is turned off directly without asking.
                bluetoothManager.requestEnableBluetooth(activity);
            } else {
                bluetoothManager.disableBluetooth();
            }
        }
    }

    /**
     * Replaces only this handler's reference; the manager keeps the button passed to it at
     * construction.
     */
    public void setSearchButton(Button searchButton) {
        this.searchButton = searchButton;
    }

    @RequiresPermission(Manifest.permission.BLUETOOTH_SCAN)
    public void requestScanPermissions() {
        // There are three branches by API level, and each calls startDiscovery from onGranted. For
        // example, SDK 31 or higher takes the first branch, SDK 30 the second, and SDK 29 or lower
        // the third.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {//12
            // From Android 12, scanning and connecting need the runtime BLUETOOTH_SCAN and
            // BLUETOOTH_CONNECT permissions, requested together with location in one call.
            PermissionHelper.requestPermissions(
                    new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.BLUETOOTH_ADVERTISE,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION}
                    , new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            bluetoothManager.startDiscovery();
                        }

                        @Override
                        public void onDenied(List<String> permissions) {
                            // A denial leaves the device list as it is and only shows a toast.
                            ToastUtil.showToast(activity, "BluetoothAction VERSION_CODES.R 权限被拒绝");
                        }
                    });

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {//30
            // Covers API 30 alone, since Q (29) is excluded and S (31) starts the branch above;
            // only location is requested.
            PermissionHelper.requestPermissions(
                    new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }
                    , new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            bluetoothManager.startDiscovery();
                        }

                        @Override
                        public void onDenied(List<String> permissions) {
                            ToastUtil.showToast(activity, "BluetoothAction VERSION_CODES.R 权限被拒绝");
                        }
                    });
        } else {
            // On API 29 and lower, the legacy BLUETOOTH permission plus location, which discovery needs.
            PermissionHelper.requestPermissions(
                    new String[]{
                            Manifest.permission.BLUETOOTH,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }
                    , new PermissionCallback() {
                        @Override
                        public void onGranted() {
                            bluetoothManager.startDiscovery();
                        }

                        @Override
                        public void onDenied(List<String> permissions) {
                            ToastUtil.showToast(activity, "BluetoothAction VERSION_CODES.OLD 权限被拒绝");
                        }
                    });
        }
    }
}
