package com.jalroria.music.bean;

import java.io.Serializable;

/**
 * The outcome part of every API answer: IsSuccess is 1 on success. ErrorMsg carries the
 * server's message; on registration and the forgotten-password check it carries the member id.
 */
public class Result implements Serializable {

	private static final long serialVersionUID = 3124653808573928150L;
	private int IsSuccess;
	private String ErrorMsg;

	public int isSuccess() {
		return IsSuccess;
	}

	public String getErrorMsg() {
		return ErrorMsg;
	}
}
