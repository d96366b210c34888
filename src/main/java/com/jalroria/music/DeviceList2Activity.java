package com.jalroria.music;

import android.app.Activity;

/**
 * The classic Bluetooth device list. Only its result key is used: MainFragment reads the picked
 * address under EXTRA_DEVICE_ADDRESS.
 */
public class DeviceList2Activity extends Activity {
	// Return Intent extra
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
}
