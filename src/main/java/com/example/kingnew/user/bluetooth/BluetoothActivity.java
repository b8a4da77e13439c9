/*
 * Registers itself with PermissionHelper, builds the click handler from the list, name view and
 * search button, and passes permission results on to PermissionHelper. On destroy it stops
 * discovery through the handler's manager.
 */
package com.example.kingnew.user.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.example.kingnew.PermissionHelper;
import com.example.kingnew.R;

/**
 * The Bluetooth screen: one BluetoothClickHandler listens to both buttons.
 */
public class BluetoothActivity extends Activity {
    private BluetoothClickHandler clickHandler = null;

    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        // Must be set before any button tap, since PermissionHelper checks and prompts against
        // this static activity.
        PermissionHelper.activity = this;
        Button searchButton = findViewById(R.id.searchDevices);
        clickHandler = new BluetoothClickHandler(this, findViewById(R.id.deviceList),
                findViewById(R.id.deviceName), searchButton, this);
        searchButton.setOnClickListener(clickHandler);
        findViewById(R.id.switchBluetooth).setOnClickListener(clickHandler);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Without this forwarding a pending PermissionHelper callback would never run.
        PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onDestroy() {
        // 注销广播并停止搜索
        clickHandler.bluetoothManager.stopDiscovery();
        super.onDestroy();
    }
}
