/*
 * Serializable record of one member's account data: ids, true name, token, password, email, enable
 * flag, bound mobile, photo, sex, last IP and time, and who created and last changed the record
 * and when. Every field has a plain getter and setter with no checks or conversion.
 */
package com.jalroria.music.bean;

import java.io.Serializable;

public class Member implements Serializable {

	/**
	 * A fixed id, so serialized Member objects stay readable only while the field layout stays
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	private String id;
	/**
	 * A plain int, so it reads 0 when never set.
	 */
	private int OperateVer;
	private String MemberID;
	private String TrueName;
	private String UserToken;
	private String PassWord;
	private String Email;
	/**
	 * A Boolean object, so it is null until set; unboxing it to boolean while null throws
	 * NullPointerException.
	 */
	private Boolean Enable;
	private String InputUName;
	/**
	 * InputDate, LastModifyDateTime and LastTime are kept as raw strings with no parsing here.
	 */
	private String InputDate;
	private String LastModifyUName;
	private String LastModifyDateTime;
	private String BindMobile;
	private String LastIP;
	private String LastTime;
	private String Photo;
	private String Sex;
	public String getPhoto() {
		return Photo;
	}
	public void setPhoto(String photo) {
		Photo = photo;
	}
	public String getBindMobile() {
		return BindMobile;
	}
	public void setBindMobile(String bindMobile) {
		BindMobile = bindMobile;
	}
	public Boolean getEnable() {
		return Enable;
	}
	public void setEnable(Boolean enable) {
		Enable = enable;
	}
	public String getInputDate() {
		return InputDate;
	}
	public void setinputDate(String inputDate) {
		InputDate = inputDate;
	}
	public String getInputUName() {
		return InputUName;
	}
	public void setInputUName(String inputUName) {
		InputUName = inputUName;
	}
	public String getLastIP() {
		return LastIP;
	}
	public void setLastIP(String lastIP) {
		LastIP = lastIP;
	}
	public String getlastModifyDateTime() {
		return LastModifyDateTime;
	}
	public void setLastModifyDateTime(String lastModifyDateTime) {
		LastModifyDateTime = lastModifyDateTime;
	}
	public String getLastModifyUName() {
		return LastModifyUName;
	}
	public void setLastModifyUName(String lastModifyUName) {
		LastModifyUName = lastModifyUName;
	}
	public String getLastTime() {
		return LastTime;
	}
	public void setLastTime(String lastTime) {
		LastTime = lastTime;
	}
	public String getMemberID() {
		return MemberID;
	}
	public void setMemberID(String memberID) {
		MemberID = memberID;
	}
	public String getTrueName() {
		return TrueName;
	}
	public void setTrueName(String trueName) {
		TrueName = trueName;
	}
	public int getOperateVer() {
		return OperateVer;
	}
	public void setOperateVer(int operateVer) {
		OperateVer = operateVer;
	}
	public String getPassWord() {
		return PassWord;
	}
	public void setpassWord(String passWord) {
		PassWord = passWord;
	}
	public String getUserToken() {
		return UserToken;
	}
	public void setUserToken(String userToken) {
		UserToken = userToken;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getEmail() {
		return Email;
	}
	public void setEmail(String email) {
		Email = email;
	}
	public String getSex() {
		return Sex;
	}
	public void setSex(String sex) {
		Sex = sex;
	}

}
