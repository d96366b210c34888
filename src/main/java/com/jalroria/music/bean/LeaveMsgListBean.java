/*
 * Serializable holder for a list of LeaveMessageEntity rows plus a Result.
 */
package com.jalroria.music.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class LeaveMsgListBean implements Serializable {

	private static final long serialVersionUID = -521865987801476432L;
	private ArrayList<LeaveMessageEntity> rows;
	private Result result;

	/**
	 * Returns the rows field itself, not a copy, so the caller and this bean share one list.
	 */
	public ArrayList<LeaveMessageEntity> getLeaveMsgList() {
		return rows;
	}

	public void setLeaveMsgList(ArrayList<LeaveMessageEntity> leaveMsgList) {
		this.rows = leaveMsgList;
	}


	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}
}
