/*
 * Wraps the caller's list by reference, so the caller's adds and the removals made here change the
 * same list. Each row is a single TextView. The click listener is attached once per created holder
 * and reads the holder's position at tap time, so it still points at the right device after
 * earlier rows are removed.
 */
package com.example.kingnew.myadapter;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.kingnew.R;

import java.util.List;

/**
 * Lists the devices of the list that the manager hands in. A row shows the name, or the address
 * when the name is empty; tapping it reports the device to the listener.
 */
public class BluetoothDeviceAdapter extends RecyclerView.Adapter<BluetoothDeviceAdapter.ViewHolder> {
    private Context context = null;
    private List<BluetoothDevice> devices = null;
    private OnDeviceSelectedListener listener = null;

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(int position, BluetoothDevice device);
    }

    public BluetoothDeviceAdapter(Context context, List<BluetoothDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setOnDeviceSelectedListener(OnDeviceSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Adds only: the caller notifies, as the manager does after each add.
     */
    public void addDevice(BluetoothDevice device) {
        devices.add(device);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void removeDevice(int position) {
        // Redraws the whole list because a removal shifts every later position down by one.
        devices.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = (TextView) LayoutInflater.from(context).inflate(R.layout.item_bluetooth_device, parent, false);
        ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(v -> {
            // NO_POSITION means the row is being removed or rebound; such taps are dropped instead
            // of reaching the listener with a stale index.
            int position = holder.getBindingAdapterPosition();
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onDeviceSelected(position, devices.get(position));
            }
        });
        return holder;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        BluetoothDevice device = devices.get(position);
        // A null or empty name falls back to the address, so a found device with no name shows its
        // address.
        holder.nameView.setText(TextUtils.isEmpty(device.getName()) ? device.getAddress() : device.getName());
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;

        ViewHolder(TextView nameView) {
            super(nameView);
            this.nameView = nameView;
        }
    }
}
