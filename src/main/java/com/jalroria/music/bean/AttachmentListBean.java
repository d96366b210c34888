/*
 * Serializable holder for a list of AttachmentEntity rows plus a Result.
 */
package com.jalroria.music.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class AttachmentListBean implements Serializable {

	private static final long serialVersionUID = -521865987801476432L;
	private ArrayList<AttachmentEntity> rows;
	private Result result;

	/**
	 * Returns the rows field itself, so changes callers make to the list are seen by this bean.
	 */
	public ArrayList<AttachmentEntity> getAttachmentList() {
		return rows;
	}

	public void setAttachmentList(ArrayList<AttachmentEntity> attachmentList) {
		this.rows = attachmentList;
	}

	public Result getResult() {
		return result;
	}

	public void setResult(Result result) {
		this.result = result;
	}
}
