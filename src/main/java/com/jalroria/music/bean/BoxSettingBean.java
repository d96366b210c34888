package com.jalroria.music.bean;

import java.io.Serializable;

/**
 * Holds one BoxSetting together with the Result of the request that produced it.
 */
public class BoxSettingBean implements Serializable {

	private static final long serialVersionUID = 6085384562901217345L;
	private BoxSetting boxSetting;
	private Result result;

	public BoxSetting getBoxSetting() {
		return boxSetting;
	}

	public Result getResult() {
		return result;
	}
}
