/*
 * Serializable record for one left message: who sent it (mobile), its content, feedback time and
 * type, and the answer's content, answerer id, answerer name and date. It has a plain getter and
 * setter per field.
 */
package com.jalroria.music.bean;

import java.io.Serializable;

public class LeaveMessageEntity implements Serializable {

	private static final long serialVersionUID = -8356383008085645094L;

	/**
	 * A plain int, so it reads 0 until setID is called.
	 */
	private int id;
	private String LeaveMessageID;
	private String Mobile;
	private String Cont;
	/**
	 * Times here and in AnswerDate are kept as raw strings; nothing in this class parses or checks
	 * their format.
	 */
	private String FeedbackTime;
	private String AnswerCont;
	private String AnswerUID;
	private String AnswerUName;
	private String AnswerDate;
	private String FeedbackType;
	public int getId() {
		return id;
	}
	public void setID(int id) {
		this.id = id;
	}
	public String getLeaveMessageID() {
		return LeaveMessageID;
	}
	public void setLeaveMessageID(String leaveMessageID) {
		this.LeaveMessageID = leaveMessageID;
	}
	public String getMobile() {
		return Mobile;
	}
	public void setMobile(String mobile) {
		this.Mobile = mobile;
	}
	public String getCont() {
		return Cont;
	}
	public void setCont(String cont) {
		this.Cont = cont;
	}
	public String getFeedbackTime() {
		return FeedbackTime;
	}
	public void setFeedbackTime(String feedbackTime) {
		this.FeedbackTime = feedbackTime;
	}
	public String getAnswerCont() {
		return AnswerCont;
	}
	public void setAnswerCont(String answerCont) {
		this.AnswerCont = answerCont;
	}
	
	public String getAnswerUID() {
		return AnswerUID;
	}
	public void setAnswerUID(String answerUID) {
		this.AnswerUID = answerUID;
	}

	public String getAnswerUName() {
		return AnswerUName;
	}
	public void setAnswerUName(String answerUName) {
		this.AnswerUName = answerUName;
	}	
	
	public String getAnswerDate() {
		return AnswerDate;
	}
	public void setAnswerDate(String answerDate) {
		this.AnswerDate = answerDate;
	}
	public String getFeedbackType() {
		return FeedbackType;
	}
	public void setFeedbackType(String feedbackType) {
		this.FeedbackType = feedbackType;
	}

}
