/*
 * Callback that receives a bitmap along with the ImageView it belongs to.
 */
package com.jalroria.music.images;

import android.graphics.Bitmap;
import android.widget.ImageView;

public interface ImgCallBack {

	public abstract void resultImgCall(ImageView imageView, Bitmap bitmap);
}
