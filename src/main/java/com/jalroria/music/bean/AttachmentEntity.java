/*
 * Serializable record for one attachment: an int id, a group id, a path and a float sort value,
 * each with a plain getter and setter.
 */
package com.jalroria.music.bean;

import java.io.Serializable;

public class AttachmentEntity implements Serializable {

	/**
	 * Changing this fixed id breaks deserializing AttachmentEntity objects serialized before the
	 * change.
	 */
	private static final long serialVersionUID = -8356383008085645098L;

	private int id;
	private String GroupID;
	private String Path;
	private float Sort;
	
	public int getId() {
		return id;
	}
	public void setID(int id) {
		this.id = id;
	}
	public String getGroupID() {
		return GroupID;
	}
	public void setGroupID(String groupID) {
		this.GroupID = groupID;
	}
	
	public String getPath() {
		return Path;
	}
	public void setPath(String path) {
		this.Path = path;
	}

	public float getSort() {
		return Sort;
	}
	public void setSort(float sort) {
		this.Sort = sort;
	}
	public Object getResult() {
		return null;
	}
}
