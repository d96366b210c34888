/*
 * Stand-in for the phone's shared storage state, on Robolectric's ShadowEnvironment (named in
 * src/test/resources/robolectric.properties): a phone has its external storage mounted, so the
 * app keeps its music folder there and saves downloads into it. Robolectric's own default is
 * "removed". A plain stand-in, not Android's storage manager.
 */
package com.jalroria.music.stubs;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

@Implements(Environment.class)
public class PhoneStorage extends ShadowEnvironment {

	@Implementation
	protected static String getExternalStorageState() {
		return Environment.MEDIA_MOUNTED;
	}
}
