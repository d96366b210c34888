package com.jalroria.music.network;

/**
 * Callback of one FinalHttp request. onStart runs before the request goes out, then either
 * onSuccess with the response body or onFailure; all three run on the main (UI) thread.
 */
public abstract class AjaxCallBack<T> {

	protected void onStart() {
	}

	protected void onSuccess(T t) {
	}

	/**
	 * @param errorNo
	 *            the HTTP status code, or 0 when no response came back
	 * @param strMsg
	 *            the status line's reason, or the exception's message
	 */
	protected void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
