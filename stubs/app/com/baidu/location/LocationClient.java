/*
 * Stand-in for the Baidu location SDK's LocationClient (outside code, not served here in this
 * form). MusicApplication only creates it; it holds the context and locates nothing.
 */
package com.baidu.location;

import android.content.Context;

public class LocationClient {
	private final Context context;

	public LocationClient(Context context) {
		this.context = context;
	}
}
