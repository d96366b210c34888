package com.jalroria.music.utils;

public class PermissionUtils {

	/**
	 * Told the request code of a permission the user granted.
	 */
	public interface PermissionGrant {
		void onPermissionGranted(int requestCode);
	}
}
