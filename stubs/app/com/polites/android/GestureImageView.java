/*
 * Stand-in for the gesture-image library's GestureImageView (outside code, not served). The photo
 * preview only shows a bitmap in it, which a plain ImageView does.
 */
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GestureImageView extends ImageView {

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
