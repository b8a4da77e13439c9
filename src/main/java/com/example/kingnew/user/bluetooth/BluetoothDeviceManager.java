/*
 * Manages Bluetooth discovery, device selection and persistence of the chosen device for one
 * screen. The constructor registers a broadcast receiver and binds a BluetoothDeviceAdapter to the
 * given list. startDiscovery then clears the rows and starts a scan whose ACTION_FOUND broadcasts
 * either fill the list or, for the bonded device whose address is saved in AppState, show its name
 * in the name view. Picking a row through onDeviceSelected saves the device at once when it is
 * already bonded; otherwise it starts bonding and waits for ACTION_BOND_STATE_CHANGED to save or
 * reject it. The pending choice is static, and the receiver stays registered until stopDiscovery
 * unregisters it.
 */
package com.example.kingnew.user.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.RequiresPermission;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.example.kingnew.model.Constants;
import com.example.kingnew.myadapter.BluetoothDeviceAdapter;
import com.example.kingnew.myview.LoadingDialog;
import com.example.kingnew.util.AppState;
import com.example.kingnew.util.ToastUtil;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Set;

import zn.view.RecyclerViewWithMaxHeight;

public class BluetoothDeviceManager implements BluetoothDeviceAdapter.OnDeviceSelectedListener {
    private Context context = null;
    /**
     * The list handed to the adapter; startDiscovery clears it and notifies the adapter before
     * each scan.
     */
    private ArrayList<BluetoothDevice> devices = null;
    /*
     * 扫描列表
     * */
    private ArrayList<BluetoothDevice> discoveredDevices = null;
    /**
     * Adapter row of the last selected device. It is kept because bonding finishes asynchronously
     * and saveConnectedDevice removes that row afterwards.
     */
    private int position;
    private Button scanButton = null;

    private BluetoothDeviceAdapter deviceAdapter;

    private Button connectButton = null;
    private RecyclerViewWithMaxHeight deviceList = null;
    private Set<BluetoothDevice> bondedDevices;

    private BluetoothAdapter bluetoothAdapter = null;

    /**
     * Device chosen but not yet saved, set in onDeviceSelected and cleared when the save happens
     * or the bond fails. Being static, a selection made through one instance is seen by every
     * other instance.
     */
    private static BluetoothDevice pendingDevice;

    private static BluetoothSocket socket;

    private TextView deviceNameView;
    private LoadingDialog progressDialog;

    /**
     * True from the start of a bond until the bond state broadcast ends it; while true, further
     * row taps are ignored.
     */
    private boolean connecting = false;
    @RequiresPermission(value = Manifest.permission.BLUETOOTH_CONNECT)
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The first result also closes the progress dialog opened when discovery started.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                dismissProgressDialog();

                // bondedDevices is read afresh when a search starts, so a device bonded since
                // then is shown in the name view.
                if (bondedDevices.contains(device)&&device.getAddress().equals(AppState.deviceAddress)){
                    // Without BLUETOOTH_CONNECT the saved device is neither named nor added to the
                    // list; the broadcast is simply dropped.
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                            != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    // A device with no name is shown by its address instead.
                    if (!TextUtils.isEmpty(device.getName())){
                        deviceNameView.setText(device.getName());
                    }else {
                        deviceNameView.setText(device.getAddress());
                    }

                }else {
                    deviceAdapter.addDevice(device);
                    deviceAdapter.notifyDataSetChanged();
                }

            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                showProgressDialog();
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                dismissProgressDialog();
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                //配对状态改变
                int currState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
                // Only the end of a bond (BOND_BONDED or BOND_NONE) clears connecting, so no new
                // selection is accepted mid-bond. The save uses pendingDevice, not the device in
                // the broadcast.
                if (currState == BluetoothDevice.BOND_BONDED) {
                    //保存新选择的设备
                    saveConnectedDevice();
                    connecting = false;
                } else if (currState == BluetoothDevice.BOND_NONE) {
                    ToastUtil.showToast(context, "连接失败");
                    dismissProgressDialog();
                    pendingDevice = null;
                    connecting = false;
                }

            }

        }
    };

    /**
     * The device last saved, put back into the list when another one replaces it. It is null when
     * no address was saved or the reflective construction failed.
     */
    private BluetoothDevice savedDevice;

    /**
     * Reads the bonded devices, again at each search. With no saved address, savedDevice stays null.
     */
    @RequiresPermission(value = Manifest.permission.BLUETOOTH_CONNECT)
    public BluetoothDeviceManager(Context context, RecyclerViewWithMaxHeight deviceList,
                                  TextView deviceNameView, Button connectButton) {
        this.context = context;
        this.deviceList = deviceList;
        this.deviceNameView = deviceNameView;
        devices = new ArrayList<>();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        discoveredDevices = new ArrayList<>();
        this.connectButton = connectButton;
        // Registered here, so each manager must be paired with one stopDiscovery call;
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        registerBluetoothReceiver();
        deviceAdapter = new BluetoothDeviceAdapter(this.context, devices);
        this.deviceList.setLayoutManager(new LinearLayoutManager(context));
        this.deviceList.setAdapter(deviceAdapter);
        deviceAdapter.setOnDeviceSelectedListener(this);

        // Read here as well as in startDiscovery, because the receiver's ACTION_FOUND check uses
        // this set.
        bondedDevices = bluetoothAdapter.getBondedDevices();

        if (TextUtils.isEmpty(AppState.deviceAddress))return;
        // 通过反射按保存的地址创建设备对象
        try {
            // The BluetoothDevice constructor taking an address string is not public, so it is
            // reached by reflection. Any failure is only logged, and savedDevice stays null.
            Constructor<BluetoothDevice> constructor = BluetoothDevice.class.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            savedDevice = constructor.newInstance(AppState.deviceAddress);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    @SuppressLint("InlinedApi")
    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();

        //发现设备
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        //设备状态开始扫描
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        //设备状态关闭扫描
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        //蓝牙状态改变打开关闭
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        //配对请求
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        //绑定状态
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        context.registerReceiver(bluetoothReceiver, filter);
    }

    private void showProgressDialog() {
        // Created once and reused for both discovery and selection; the back key cancels it, but a
        // touch outside does not.
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(context, "请稍候...");
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    @SuppressLint("CommitPrefEdits")
    @RequiresPermission(value = Manifest.permission.BLUETOOTH_CONNECT)
    private synchronized void saveConnectedDevice() {
        // Does nothing when no selection is pending.
        if (pendingDevice == null) return;
        // 1. 获取选中设备
        AppState.deviceAddress=pendingDevice.getAddress();
        AppState.deviceName=pendingDevice.getName();
        // apply writes the preferences asynchronously, while AppState is already updated, so code
        // reading it sees the new device at once.
        SharedPreferences preferences = context
                .getSharedPreferences(Constants.DEVICEADDRESSPREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("deviceAddress", AppState.deviceAddress);
        editor.putString("deviceName", AppState.deviceName);

        editor.apply();


        if (deviceNameView!=null){
            if (TextUtils.isEmpty(pendingDevice.getName())){
                deviceNameView.setText(AppState.deviceAddress);
            }else {
                deviceNameView.setText(AppState.deviceName);
            }
        }
        //将之前保存的设备放回列表

        if (savedDevice!=null){
            deviceAdapter.addDevice(savedDevice);
        }
        deviceAdapter.removeDevice(position);


        // Shifting the pending device into savedDevice is what lets the next save return it to the
        // list.
        savedDevice = pendingDevice;
        pendingDevice = null;
        ToastUtil.showToast(context, "已连接");
        dismissProgressDialog();
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /*
     * 关闭蓝牙
     * */
    @RequiresPermission(value = Manifest.permission.BLUETOOTH_CONNECT)
    public void disableBluetooth() {
        // The adapter turns off asynchronously, so isAdapterEnabled can still return true right
        // after this call.
        bluetoothAdapter.disable();
    }

    /*
     * 蓝牙是否已开启
     * */
    public boolean isAdapterEnabled() {
        return bluetoothAdapter.isEnabled();
    }

    /*
     * 开启搜索设备
     * */
    @RequiresPermission(value = Manifest.permission.BLUETOOTH_SCAN)
    public void startDiscovery() {
        // Rows are cleared and the bonded set re-read before scanning, so results reflect bonds
        // made since the last search.
        discoveredDevices.clear();
        devices.clear();
        deviceAdapter.notifyDataSetChanged();
        bondedDevices = bluetoothAdapter.getBondedDevices();
        // A running scan is cancelled first, so a second tap restarts discovery rather than
        // joining the one in progress.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    /*
     * 注销广播并停止搜索设备
     * */
    @RequiresPermission(value = Manifest.permission.BLUETOOTH_SCAN)
    public void stopDiscovery() {
        // Unregistering comes before cancelling, so the ACTION_DISCOVERY_FINISHED caused by this
        // cancel is never received here.
        context.unregisterReceiver(bluetoothReceiver);
        if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
    }

    /*
     * 请求打开蓝牙
     * */
    @RequiresPermission(value = Manifest.permission.BLUETOOTH_CONNECT)
    public void requestEnableBluetooth(Activity activity) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Request code 1; the outcome arrives in the activity's onActivityResult, not in this
        // class.
        activity.startActivityForResult(intent, 1);
    }

    public void setDeviceNameView(TextView deviceNameView) {
        this.deviceNameView = deviceNameView;
    }

    @RequiresPermission(allOf = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT})
    @Override
    public synchronized void onDeviceSelected(int position, BluetoothDevice device) {
        // Taps during a bond in progress are dropped, so pendingDevice and position are not
        // overwritten before the bond result arrives.
        if (connecting) return;
        //用户选择设备时发起配对，配对结果通过广播返回
        try {
            showProgressDialog();
            // Discovery is cancelled first because an ongoing scan slows bonding and connecting.
            if (bluetoothAdapter != null && bluetoothAdapter.isDiscovering()) {
                bluetoothAdapter.cancelDiscovery();
            }

            pendingDevice = device;
            this.position=position;
            //如果选择的设备之前未与手机配对，先发起配对
            if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                connecting = true;
                // createBond is invoked reflectively, and its outcome is reported later through
                // ACTION_BOND_STATE_CHANGED, where BOND_BONDED triggers the save.
                BluetoothDevice.class.getMethod("createBond").invoke(device);
            } else {
                // An already bonded device is saved immediately, without waiting for any
                // broadcast.
                saveConnectedDevice();
            }
        } catch (Exception e) {
            // Any reflection or permission failure shows the failure toast and closes the dialog.
            e.printStackTrace();
            ToastUtil.showToast(context, "连接失败");
            dismissProgressDialog();
        }
    }
}
