/*
 * Found devices are held in a LeDeviceListAdapter that onResume builds anew and onPause empties.
 * The scan callback hands each device to the UI thread, where the adapter drops repeats before the
 * list redraws. scanLeDevice alone starts and stops the scan: starting queues a stop SCAN_PERIOD
 * later on mHandler, stopping cancels everything queued there, and both set the scan button from
 * mScanning. The result stays canceled unless a row is tapped.
 */
package com.jalroria.music;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Scans for Bluetooth LE devices and lists them. A tap on a row returns that device's address and
 * name to the caller, which then connects.
 */
public class DeviceScanActivity extends ListActivity {

	// Return Intent extras
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_NAME = "device_name";

	// Stops scanning after 10 seconds.
	private static final long SCAN_PERIOD = 10000;

	private BluetoothAdapter mBluetoothAdapter;
	private LeDeviceListAdapter mLeDeviceListAdapter;
	private boolean mScanning;
	private Handler mHandler;
	private Button scanButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set result CANCELED in case the user backs out
		setResult(RESULT_CANCELED);
		// Made on the main thread, so the delayed stop queued by scanLeDevice also runs there.
		mHandler = new Handler();
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing first means a rescan lists only devices heard again.
				mLeDeviceListAdapter.clear();
				scanLeDevice(true);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A new adapter on each resume, so rows from before a pause do not come back.
		mLeDeviceListAdapter = new LeDeviceListAdapter();
		setListAdapter(mLeDeviceListAdapter);
		scanLeDevice(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here also cancels the queued stop, so no scan runs while the screen is hidden.
		scanLeDevice(false);
		mLeDeviceListAdapter.clear();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		final BluetoothDevice device = mLeDeviceListAdapter.getDevice(position);
		scanLeDevice(false);
		Intent intent = new Intent();
		intent.putExtra(EXTRA_DEVICE_ADDRESS, device.getAddress());
		// The name can be null; the row then showed unknown_device, but the extra carries null.
		intent.putExtra(EXTRA_DEVICE_NAME, device.getName());
		setResult(RESULT_OK, intent);
		finish();
	}

	private void scanLeDevice(final boolean enable) {
		if (enable) {
			// A new stop is queued on every start; any stop removes all queued ones.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					scanLeDevice(false);
				}
			}, SCAN_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mHandler.removeCallbacksAndMessages(null);
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
		// While scanning the button shows "scanning" and cannot be pressed.
		scanButton.setEnabled(!mScanning);
		scanButton.setText(mScanning ? R.string.scanning : R.string.button_scan);
	}

	// Adapter for holding devices found through scanning.
	private class LeDeviceListAdapter extends BaseAdapter {
		private ArrayList<BluetoothDevice> mLeDevices = new ArrayList<BluetoothDevice>();

		public void addDevice(BluetoothDevice device) {
			// BluetoothDevice equality compares addresses, so a device advertising many times gets
			// one row.
			if (!mLeDevices.contains(device)) {
				mLeDevices.add(device);
			}
		}

		public BluetoothDevice getDevice(int position) {
			return mLeDevices.get(position);
		}

		public void clear() {
			mLeDevices.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i) {
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				// A recycled view is reused; both texts are set every time so it never keeps an
				// old device.
				view = LayoutInflater.from(DeviceScanActivity.this).inflate(R.layout.listitem_device, null);
			}
			BluetoothDevice device = mLeDevices.get(i);
			final String deviceName = device.getName();
			if (deviceName != null && deviceName.length() > 0)
				((TextView) view.findViewById(R.id.device_name)).setText(deviceName);
			else
				((TextView) view.findViewById(R.id.device_name)).setText(R.string.unknown_device);
			((TextView) view.findViewById(R.id.device_address)).setText(device.getAddress());
			return view;
		}
	}

	// Device scan callback.
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			// The callback comes for each advertisement heard; the list is touched only on the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLeDeviceListAdapter.addDevice(device);
					mLeDeviceListAdapter.notifyDataSetChanged();
				}
			});
		}
	};
}
