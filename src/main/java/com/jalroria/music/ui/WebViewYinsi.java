/*
 * Activity that shows one fixed privacy-policy page in a WebView under a back-enabled toolbar.
 * Link navigation stays inside the same view, and any download URL goes to a new HttpThread.
 */
package com.jalroria.music.ui;

import android.os.Bundle;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalroria.music.R;
import com.jalroria.music.app.BaseActivity;
import com.jalroria.music.network.HttpThread;
import com.jalroria.music.view.Toolbar;

public class WebViewYinsi extends BaseActivity{
	WebView webview;
	private Toolbar toolbar;
	/**
	 * requestWindowFeature has to run before setContentView, because Android rejects feature
	 * requests once content has been added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.showwebview);
		String url="http://portal.example/apk/b.htm";
		String titles="隐私政策";
		toolbar=Toolbar.create(this);
		toolbar.setTitleText(titles);
		toolbar.back();
		toolbar.setRightText("");
		webview=(WebView)findViewById(R.id.showwebView);
		WebSettings webSettings=webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webview.setWebViewClient(new WebViewClient(){
			// Returning true tells the WebView that the host handled the navigation, so the link
			// is not passed on to another app.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// 在当前的webview中跳转到新的url
				webview.loadUrl(url);

				return true;
			};
		});
		webview.setDownloadListener(new MyWebViewDownLoadListener());
		webview.loadUrl(url);
		
	}

	private class MyWebViewDownLoadListener implements DownloadListener {

		/**
		 * Each download starts its own HttpThread with the link URL. The user agent, disposition,
		 * MIME type and length are ignored.
		 */
		@Override
		public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
			new HttpThread(url).start();
		}
	}
}
