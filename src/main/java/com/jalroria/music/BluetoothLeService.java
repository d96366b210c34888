package com.jalroria.music;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.jalroria.music.app.MusicApplication;
import com.jalroria.music.utils.Constant;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Keeps the GATT link to the music box. MainFragment binds it; MusicApplication.sendMessage writes
 * through it. State changes and the box's notifications go to MusicApplication.mHandler.
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();

	// getState() values; the screens also get them in the connectstatus broadcast
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;

	// Client Characteristic Configuration descriptor: writing it turns notifications on at the box
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private int mConnectionState = STATE_DISCONNECTED;

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				setState(STATE_CONNECTED);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				MusicApplication.mGattCharacteristics.clear();
				setState(STATE_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				Log.w(TAG, "onServicesDiscovered received: " + status);
				return;
			}
			// Only the box's own service (fff0) gives characteristics; sendMessage finds them by prefix.
			MusicApplication.mGattCharacteristics.clear();
			for (BluetoothGattService gattService : gatt.getServices()) {
				if (gattService.getUuid().toString().startsWith(Constant.GattServiceUUID)) {
					MusicApplication.mGattCharacteristics.addAll(gattService.getCharacteristics());
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue().clone();
			MusicApplication.mHandler.obtainMessage(MusicApplication.MESSAGE_READ, data.length, -1, data).sendToTarget();
		}
	};

	private void setState(int state) {
		if (mConnectionState == state)
			return;
		mConnectionState = state;
		MusicApplication.mHandler.obtainMessage(MusicApplication.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public int getState() {
		return mConnectionState;
	}

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Gets the Bluetooth adapter. Returns false when the phone has none.
	 */
	public boolean initialize() {
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				Log.e(TAG, "Unable to initialize BluetoothManager.");
				return false;
			}
		}
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}
		return true;
	}

	/**
	 * Opens a GATT link to the device at this address. The result comes later, as a state change.
	 */
	public boolean connect(final String address) {
		if (mBluetoothAdapter == null || address == null) {
			Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
			return false;
		}
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		setState(STATE_CONNECTING);
		return true;
	}

	/**
	 * Drops the link, or a connection still being made, and releases it.
	 */
	public void disconnect() {
		if (mBluetoothGatt == null) {
			return;
		}
		mBluetoothGatt.disconnect();
		mBluetoothGatt.close();
		mBluetoothGatt = null;
		MusicApplication.mGattCharacteristics.clear();
		setState(STATE_DISCONNECTED);
	}

	/**
	 * Turns on notifications from every characteristic of the box that offers them.
	 */
	public void SetBluetoothGatt() {
		if (mBluetoothGatt == null) {
			return;
		}
		for (BluetoothGattCharacteristic characteristic : MusicApplication.mGattCharacteristics) {
			if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
				continue;
			}
			mBluetoothGatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mBluetoothGatt.writeDescriptor(descriptor);
			}
		}
	}

	public void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (mBluetoothGatt == null) {
			Log.w(TAG, "BluetoothGatt not initialized");
			return;
		}
		characteristic.setValue(value);
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	/**
	 * Connects the phone's audio (A2DP) to the paired "TimesBaby" device.
	 */
	public void connectA2DP() {
		for (final BluetoothDevice device : mBluetoothAdapter.getBondedDevices()) {
			if (device.getName() != null && device.getName().toLowerCase().equals("timesbaby")) {
				mBluetoothAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
					@Override
					public void onServiceConnected(int profile, BluetoothProfile proxy) {
						try {
							// connect is hidden from apps, so it is reached by reflection
							Method connect = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
							connect.invoke(proxy, device);
						} catch (Exception e) {
							Log.e(TAG, "A2DP connect failed", e);
						}
						mBluetoothAdapter.closeProfileProxy(profile, proxy);
					}

					@Override
					public void onServiceDisconnected(int profile) {
					}
				}, BluetoothProfile.A2DP);
				return;
			}
		}
	}
}
