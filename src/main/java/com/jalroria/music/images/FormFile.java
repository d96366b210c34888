package com.jalroria.music.images;

import java.io.File;

/**
 * One file of a multipart upload: the name it is sent under, the file itself, the form field it
 * fills and its content type.
 */
public class FormFile {
	private String fileName;
	private File file;
	private String parameterName;
	private String contentType;

	public FormFile(String fileName, File file, String parameterName, String contentType) {
		this.fileName = fileName;
		this.file = file;
		this.parameterName = parameterName;
		this.contentType = contentType;
	}
}
