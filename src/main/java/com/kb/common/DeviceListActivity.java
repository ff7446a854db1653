/*
 * Device picker: paired devices are shown at once, and devices found by a scan the user starts are
 * added as they arrive. Each row is a "name\naddress" string in an ArrayAdapter, and identical
 * rows are added only once. The ACTION_FOUND receiver is registered in onCreate and unregistered
 * in onDestroy, and discovery is cancelled both when a row is picked and when the screen is
 * destroyed.
 */
package com.kb.common;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.kb.mob.R;

/**
 * Lists the paired devices and those a scan finds. Tapping one returns its address in
 * EXTRA_DEVICE_ADDRESS with RESULT_OK; Back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

    /**
     * The key under which the picked device's address is returned to the caller.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    private BluetoothAdapter mBtAdapter;
    private ArrayAdapter<String> mDevices;

    // Each found device is added to the list once
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null)
                    addDevice(device);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Cancelled unless a device is picked
        setResult(Activity.RESULT_CANCELED);

        mDevices = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.devices);
        list.setAdapter(mDevices);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Discovery runs for the whole adapter, so it is stopped before the caller tries
                // to connect.
                mBtAdapter.cancelDiscovery();
                // Each row is "name\naddress"; the address is its last line
                String row = mDevices.getItem(position);
                Intent intent = new Intent();
                // Taking the text after the last line break yields the address even if a name
                // itself holds a line break. Example: "My Phone\n" followed by the address gives
                // just the address.
                intent.putExtra(EXTRA_DEVICE_ADDRESS, row.substring(row.lastIndexOf('\n') + 1));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A scan already running is cancelled first, so each tap restarts discovery.
                if (mBtAdapter.isDiscovering())
                    mBtAdapter.cancelDiscovery();
                mBtAdapter.startDiscovery();
            }
        });

        // Registered before the paired devices are listed, so devices found while the list fills
        // in are still added.
        registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));

        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothDevice device : mBtAdapter.getBondedDevices())
            addDevice(device);
    }

    private void addDevice(BluetoothDevice device) {
        // A device with no name gives the row "null" followed by the address.
        String row = device.getName() + "\n" + device.getAddress();
        // getPosition compares rows with equals, so a paired device found again by a scan is not
        // added twice unless its name reads differently.
        if (mDevices.getPosition(row) < 0)
            mDevices.add(row);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Discovery is cancelled when the screen closes, because the adapter would otherwise keep
        // scanning after it is gone.
        if (mBtAdapter != null)
            mBtAdapter.cancelDiscovery();
        unregisterReceiver(mReceiver);
    }
}
