/*
 * Shows terms pages in a WebView and gates entry behind a checkbox. The tv_xieyi text reloads the
 * first page and tv_yinsi loads the second. Submit records agreement through
 * SharePreference.putAgree and opens GuideActivity only when the box is ticked. Cancel pops the
 * fragment back stack and closes the screen.
 */
package com.jalroria.music.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.app.SharePreference;

public class Agreement extends BaseActivity {

	private WebView mWebView;
	private CheckBox mCheckBox;
	private TextView tvXieyi, tvYinsi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.lisencemain);

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.loadUrl("http://musicbox.example/apk/a.htm");
		mCheckBox = (CheckBox) findViewById(R.id.checkBox);
		tvXieyi = (TextView) findViewById(R.id.tv_xieyi);
		tvYinsi = (TextView) findViewById(R.id.tv_yinsi);
		tvXieyi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mWebView.loadUrl("http://musicbox.example/apk/a.htm");
			}
		});
		tvYinsi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mWebView.loadUrl("http://musicbox.example/apk/b.htm");
			}
		});
		final Button mButtonSubmit = (Button) findViewById(R.id.clause_submit);
		final Button mButtonCancel = (Button) findViewById(R.id.clause_cancel);

		// The box starts unticked each time the screen is created, so submit does nothing until
		// the user ticks it.
		mCheckBox.setChecked(false);
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Only the submit text colour follows the box. The button stays clickable, and the
				// isChecked test in its handler does the gating.
				if (isChecked) {
					mButtonSubmit.setTextColor(getResources().getColor(
							R.color.text_color_b));
				} else {
					mButtonSubmit.setTextColor(getResources().getColor(
							R.color.color_gray));
				}

			}
		});
		mButtonSubmit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCheckBox.isChecked()) {
					SharePreference.putAgree(mContext, true);
					Intent intent = new Intent(Agreement.this,
							GuideActivity.class);
					startActivity(intent);
					// Finishing removes this screen, so Back from the guide does not return to the
					// terms.
					finish();
				}
			}
		});

		mButtonCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
				finish();
			}
		});

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
