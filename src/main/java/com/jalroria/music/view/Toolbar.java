/*
 * Wraps three TextViews of an activity as the left, center and right parts of a toolbar. create
 * builds an instance and stores it in the static toolbar field, so each call replaces the shared
 * one. It must run after the activity's layout holding those views is set, or the fields are null.
 */
package com.jalroria.music.view;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.jalroria.music.R;
import com.jalroria.music.utils.UIHelper;

public class Toolbar {
	public static Toolbar toolbar;
	public static synchronized Toolbar create(Activity context) {
		toolbar = new Toolbar(context);
		return toolbar;
	}
	private Activity context;
	public TextView left;
	public TextView right;
	public TextView center;

	private Toolbar(Activity context) {
		this.context = context;
		left = (TextView) context.findViewById(R.id.tool_left);
		right = (TextView) context.findViewById(R.id.tool_right);
		center = (TextView) context.findViewById(R.id.tool_center);
	}

	public void back() {
		left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UIHelper.finish(context);
			}
		});
	}

	public void setTitleText(String str) {
		center.setText(str);
	}

	public void showLogo(int rid) {
		// Clears the text so only the background image shows.
		center.setText("");
		center.setBackgroundResource(rid);
	}

	public void setLeftText(String str) {
		left.setText(str);
	}

	public void setRightText(String str) {
		right.setText(str);
	}

	public void isShowRight(boolean isvis) {
		if (isvis) {
			right.setVisibility(View.VISIBLE);
		} else {
			// GONE also frees the layout space, unlike INVISIBLE.
			right.setVisibility(View.GONE);
		}
	}
}
