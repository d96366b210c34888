package com.jalroria.music.bean;

import java.io.Serializable;

/**
 * Holds one Member together with the Result of the request that produced it.
 */
public class MemberBean implements Serializable {

	private static final long serialVersionUID = -7706293751528347962L;
	private Member member;
	private Result result;

	public Member getmember() {
		return member;
	}

	public Result getResult() {
		return result;
	}
}
