package com.jalroria.music.images;

/**
 * Loader for images off the UI thread. The home page and its preview only create one; the
 * images themselves go through ImageLoader and ImageCycleView.
 */
public class AsyncImageLoader {

	public AsyncImageLoader() {
	}
}
