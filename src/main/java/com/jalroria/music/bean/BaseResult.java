package com.jalroria.music.bean;

import java.io.Serializable;

/**
 * An API answer that carries only its Result.
 */
public class BaseResult implements Serializable {

	private static final long serialVersionUID = -4311508925638105221L;
	private Result result;

	public Result getResult() {
		return result;
	}
}
