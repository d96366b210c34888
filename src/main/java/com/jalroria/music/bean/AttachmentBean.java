/*
 * Serializable holder that pairs one AttachmentEntity with its Result, with plain accessors over
 * both fields.
 */
package com.jalroria.music.bean;

import java.io.Serializable;

public class AttachmentBean implements Serializable {

	private static final long serialVersionUID = -521865987801476432L;
	private AttachmentEntity entity;
	private Result result;

	public AttachmentEntity getEntity() {
		return entity;
	}

	public void setEntity(AttachmentEntity aEntity) {
		this.entity = aEntity;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}
}
