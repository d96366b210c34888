/*
 * Every screen change starts an activity from the given context; the slide animations apply only
 * when that context is an Activity.
 */
package com.jalroria.music.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalroria.music.R;

/**
 * Opens and closes screens. With anim true the new screen slides in from the right.
 */
public class UIHelper {

	public static void jump(Context context, Class<?> cls, boolean anim) {
		context.startActivity(new Intent(context, cls));
		// A plain Context, such as an application context, still opens the screen but with the
		// default animation.
		if (anim && context instanceof Activity) {
			((Activity) context).overridePendingTransition(R.anim.right_in, R.anim.right_out);
		}
	}

	public static void jump(Context context, Class<?> cls) {
		jump(context, cls, false);
	}

	public static void jump(Context context, Intent intent) {
		context.startActivity(intent);
	}

	public static void finish(Activity activity) {
		activity.finish();
		// Swaps the two animations jump uses, so the screen leaves the opposite way it came in.
		activity.overridePendingTransition(R.anim.right_out, R.anim.right_in);
	}
}
