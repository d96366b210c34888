package com.jalroria.music.network.entityhandler;

/**
 * Implementations receive progress updates for uploads as well as downloads.
 */
public interface EntityCallBack {

	/**
	 * 返回回调的参数，当前返回的是下载或者上传的进度
	 * 
	 * @param count
	 *            当前进度
	 * @param total
	 *            总进度
	 * @param isUploading
	 *            上传还是下载
	 **/
	void callBack(long count, long total, boolean isUploading);

}
