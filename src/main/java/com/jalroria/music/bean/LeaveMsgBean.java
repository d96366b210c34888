/*
 * Serializable holder pairing one LeaveMessageEntity with its Result.
 */
package com.jalroria.music.bean;

import java.io.Serializable;

public class LeaveMsgBean implements Serializable {

	private static final long serialVersionUID = -521865987801476432L;
	private LeaveMessageEntity messageEntity;
	private Result result;

	public LeaveMessageEntity getMessageEntity() {
		return messageEntity;
	}

	public void setMessageEntity(LeaveMessageEntity messageEntity) {
		this.messageEntity = messageEntity;
	}


	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}
}
