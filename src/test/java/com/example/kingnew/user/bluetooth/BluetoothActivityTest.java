/*
 * Drives BluetoothActivity through Robolectric. The shadow default adapter acts as the radio, and
 * broadcasts are sent to the application with the main looper idled so receivers run. Permission
 * prompts are answered through the activity's own result dispatch. Each test starts from a newly
 * set-up activity whose bonded devices come from the bonded field. Results are read from views,
 * toasts, AppState and shared preferences.
 */
package com.example.kingnew.user.bluetooth;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.kingnew.R;
import com.example.kingnew.model.Constants;
import com.example.kingnew.util.AppState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The Bluetooth screen through BluetoothActivity, with Robolectric's Bluetooth shadows as the radio.
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothActivityTest {
    /**
     * Granting all five lets search() reach discovery without any prompt.
     */
    private static final String[] SCAN_PERMISSIONS = {Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The code under test sees this shadow's enabled flag and bonded devices.
     */
    private final ShadowBluetoothAdapter radio = shadowOf(BluetoothAdapter.getDefaultAdapter());
    /**
     * Devices bonded so far in this test; bondState adds to it and hands the radio a fresh copy
     * each time.
     */
    private final Set<BluetoothDevice> bonded = new HashSet<>();
    private ActivityController<BluetoothActivity> controller;
    private BluetoothActivity activity;
    /**
     * Records the callback's calls, so one string check covers both which method ran and the
     * gpsDisabled flag.
     */
    private final StringBuilder heard = new StringBuilder();
    private final BluetoothUtils.BluetoothCallback callback = new BluetoothUtils.BluetoothCallback() {
        @Override
        public void onSuccess() {
            heard.append("success");
        }

        @Override
        public void onFinished(boolean gpsDisabled) {
            heard.append("finished ").append(gpsDisabled);
        }
    };

    @Before
    public void open() {
        // Set before setup so the new activity sees this test's bonded devices; when a test calls
        // open() again, devices bonded earlier carry over.
        radio.setBondedDevices(new HashSet<>(bonded));
        controller = Robolectric.buildActivity(BluetoothActivity.class).setup();
        activity = controller.get();
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void send(Intent intent) {
        app.sendBroadcast(intent);
        // Idling the main looper runs the receivers; without it the assertions would see no effect
        // yet.
        shadowOf(getMainLooper()).idle();
    }

    private void found(BluetoothDevice device) {
        send(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    private void bondState(BluetoothDevice device, int state) {
        // Only a bonded state adds to the set, and a later BOND_NONE does not take a device back
        // out.
        if (state == BluetoothDevice.BOND_BONDED) bonded.add(device);
        radio.setBondedDevices(new HashSet<>(bonded));
        shadowOf(device).setBondState(state);
        send(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, state));
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.deviceList);
    }

    private String nameView() {
        return ((TextView) activity.findViewById(R.id.deviceName)).getText().toString();
    }

    private RecyclerView laidOutList() {
        RecyclerView list = list();
        // A zero spec is UNSPECIFIED with size 0, so the list picks its own height; laying it out
        // creates the holders that row() looks up.
        list.measure(0, 0);
        list.layout(0, 0, 480, list.getMeasuredHeight());
        return list;
    }

    private TextView row(int position) {
        // Throws a NullPointerException when no holder exists at that position, so calling it
        // alone checks that the row exists.
        return (TextView) laidOutList().findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapRow(int position) {
        row(position).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void connect(BluetoothDevice device) {
        // setCreatedBond makes createBond report success. The tap hits row 0 and the bonded
        // broadcast completes the bond, so the device must be the first listed row.
        shadowOf(device).setCreatedBond(true);
        tapRow(0);
        bondState(device, BluetoothDevice.BOND_BONDED);
    }

    /** Answers the last permission prompt as Android does, through the activity's result dispatch. */
    private void answer(int... results) {
        // Reuses the names and request code of the last prompt, so results must be given in that
        // order, one per name.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Calling this non-public method by reflection makes the result reach
        // onRequestPermissionsResult the way a real answer would.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                from(int.class, request.requestCode), from(Intent.class, data));
    }

    /** Bluetooth on, scan permissions granted, discovery started from the search button. */
    private void search() {
        radio.setEnabled(true);
        shadowOf(app).grantPermissions(SCAN_PERMISSIONS);
        activity.findViewById(R.id.searchDevices).performClick();
    }

    @Test
    public void opensTheScreen() {
        assertNotNull(activity.findViewById(R.id.searchDevices));
        assertNotNull(activity.findViewById(R.id.switchBluetooth));
        assertNotNull(activity.findViewById(R.id.deviceName));
        assertNotNull(list().getAdapter());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
    }

    @Test
    public void switchButtonAsksToEnableWhenOffAndDisablesWhenOn() {
        radio.setEnabled(false);
        activity.findViewById(R.id.switchBluetooth).performClick();
        // With Bluetooth off the button starts the system enable request for a result instead of
        // toggling the adapter.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);

        radio.setEnabled(true);
        activity.findViewById(R.id.switchBluetooth).performClick();
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void searchNeedsBluetoothOnThenAsksForTheMissingPermissions() {
        activity.findViewById(R.id.searchDevices).performClick();
        // With the radio off, the search stops at a toast and asks for no permission.
        assertEquals("蓝牙未开启", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        radio.setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        activity.findViewById(R.id.searchDevices).performClick();
        // Five scan permissions minus the two granted leaves three prompted, since
        // PermissionHelper asks only for missing ones.
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED);
        // One denial out of three is enough for the toast, and discovery does not start.
        assertEquals("BluetoothAction VERSION_CODES.R 权限被拒绝", ShadowToast.getTextOfLatestToast());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        activity.findViewById(R.id.searchDevices).performClick();
        // Three zeros are three PERMISSION_GRANTED results, since that constant is 0.
        answer(new int[3]);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());

        // SDK_INT is lowered to Q for this click only and then put back, so the older-version
        // branch runs without affecting later steps.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        activity.findViewById(R.id.searchDevices).performClick();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM);
        // Only the names asked for are checked; that prompt is left unanswered.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void discoveryShowsTheDialogAndListsFoundDevices() {
        search();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // Discovery broadcasts are sent by hand here, and the dialog's showing state follows them.
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        found(device("00:11:22:33:44:01", "打印机"));
        // A null name still counts as a found device, and its row falls back to the address.
        found(device("00:11:22:33:44:02", null));
        assertEquals(2, list().getAdapter().getItemCount());
        send(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Throws if the second row was never bound, so both devices are shown to have rows.
        row(1);
        search();
        assertEquals(0, laidOutList().getChildCount());
    }

    @Test
    public void tappingAnUnbondedDeviceBondsAndSavesIt() {
        search();
        BluetoothDevice printer = device("00:11:22:33:44:01", "打印机");
        BluetoothDevice other = device("00:11:22:33:44:02", null);
        found(printer);
        found(other);
        // Bonding row 0 saves the device to AppState and preferences, shows its name and drops it
        // from the list, which leaves one row.
        connect(printer);

        assertEquals("00:11:22:33:44:01", AppState.deviceAddress);
        assertEquals("打印机", AppState.deviceName);
        assertEquals("00:11:22:33:44:01", app.getSharedPreferences(Constants.DEVICEADDRESSPREFERENCES,
                Context.MODE_PRIVATE).getString("deviceAddress", null));
        assertEquals("打印机", nameView());
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("已连接", ShadowToast.getTextOfLatestToast());

        // The other device is now row 0; its bond ending in BOND_NONE gives the failure toast and
        // keeps the saved device.
        shadowOf(other).setCreatedBond(true);
        tapRow(0);
        bondState(other, BluetoothDevice.BOND_NONE);
        assertEquals("连接失败", ShadowToast.getTextOfLatestToast());
        assertEquals("00:11:22:33:44:01", AppState.deviceAddress);
    }

    @Test
    public void theSavedDeviceIsBackAfterARestart() {
        search();
        BluetoothDevice printer = device("00:11:22:33:44:01", "打印机");
        found(printer);
        connect(printer);
        // Destroying the activity and rerunning the application's onCreate acts as a restart;
        // clearing AppState first shows the values come back from preferences.
        controller.destroy();

        AppState.deviceAddress = null;
        AppState.deviceName = null;
        app.onCreate();
        assertEquals("00:11:22:33:44:01", AppState.deviceAddress);
        assertEquals("打印机", AppState.deviceName);

        open();
        search();
        found(printer);
        assertEquals("打印机", nameView());
        // Finding the saved device again shows its name and keeps it out of the list.
        assertEquals(0, list().getAdapter().getItemCount());

        BluetoothDevice headset = device("00:11:22:33:44:02", "耳机");
        found(headset);
        // Bonded before the tap, so no bond broadcast is needed: tapping it switches the shown
        // name, and the earlier device is back as row 0, shown by its address because that row's
        // device has no name.
        shadowOf(headset).setBondState(BluetoothDevice.BOND_BONDED);
        tapRow(0);
        assertEquals("耳机", nameView());
        assertEquals("00:11:22:33:44:01", row(0).getText().toString());
    }

    @Test
    public void leavingUnregistersTheReceiverAndCancelsDiscovery() {
        search();
        controller.destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(BluetoothDevice.ACTION_FOUND)));
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
    }

    @Test
    public void aTapWhileBondingIsIgnored() {
        search();
        BluetoothDevice printer = device("00:11:22:33:44:01", "打印机");
        BluetoothDevice headset = device("00:11:22:33:44:02", "耳机");
        found(printer);
        found(headset);
        shadowOf(printer).setCreatedBond(true);
        shadowOf(headset).setCreatedBond(true);
        // While the first device is bonding, the tap on the second row starts nothing: once the
        // first bond completes, the first device is saved and the second stays listed as row 0.
        tapRow(0);
        bondState(printer, BluetoothDevice.BOND_BONDING);
        tapRow(1);
        bondState(printer, BluetoothDevice.BOND_BONDED);
        assertEquals("00:11:22:33:44:01", AppState.deviceAddress);
        assertEquals("耳机", row(0).getText().toString());
    }

    @Test
    public void aDeviceConnectedHereIsShownByTheNextSearch() {
        search();
        BluetoothDevice printer = device("00:11:22:33:44:01", "打印机");
        found(printer);
        connect(printer);
        // A second search on the same activity still recognises the device connected earlier, so
        // it is shown by name and not listed.
        search();
        found(printer);
        assertEquals("打印机", nameView());
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void savedDeviceIsBondedOnlyWithBluetoothOnPermissionAndAddress() {
        // The saved address matches a bonded device, yet the check is false until
        // BLUETOOTH_CONNECT is granted; an unknown address, an empty saved address or a disabled
        // radio each give false.
        radio.setBondedDevices(Collections.singleton(device("00:11:22:33:44:01", null)));
        radio.setEnabled(true);
        AppState.deviceAddress = "00:11:22:33:44:01";
        assertFalse(BluetoothUtils.isSavedDeviceBonded());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertTrue(BluetoothUtils.isSavedDeviceBonded());
        assertFalse(BluetoothUtils.isDeviceBonded("00:11:22:33:44:02"));
        AppState.deviceAddress = "";
        assertFalse(BluetoothUtils.isSavedDeviceBonded());
        radio.setEnabled(false);
        assertFalse(BluetoothUtils.isDeviceBonded("00:11:22:33:44:01"));
    }

    @Test
    public void bluetoothReadyNeedsGpsThenLocationPermissions() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // GPS off ends the check at once with a toast and finished(true), before any permission
        // prompt.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        BluetoothUtils.ensureBluetoothReady(callback, activity);
        assertEquals("请您先开启gps,否则蓝牙不可用", ShadowToast.getTextOfLatestToast());
        assertEquals("finished true", heard.toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        heard.setLength(0);
        BluetoothUtils.ensureBluetoothReady(callback, activity);
        // Once GPS is on, two permissions are prompted; both granted lead to onSuccess alone.
        answer(new int[2]);
        assertEquals("success", heard.toString());

        heard.setLength(0);
        BluetoothUtils.ensureBluetoothReady(callback, activity);
        answer(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED);
        assertEquals("蓝牙已关闭", ShadowToast.getTextOfLatestToast());
        assertEquals("finished false", heard.toString());
    }
}
