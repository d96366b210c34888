package com.jalroria.music.bean;

import java.io.Serializable;

/**
 * Display settings for a box: four numbered line flags with matching notes and icons, plus
 * background images and display text.
 */
public class BoxSetting implements Serializable {

	private static final long serialVersionUID = 8456383008085645094L;

	/**
	 * id and BoxSettingID are separate fields, and nothing here keeps them equal.
	 */
	private String id;
	private String BoxSettingID;
	private String BoxModel;
	/**
	 * The Line flags are Boolean objects and stay null until set. Unboxing an unset one into a
	 * boolean throws NullPointerException.
	 */
	private Boolean Line1;
	private Boolean Line2;
	private Boolean Line3;
	private Boolean Line4;
	private String Note1;
	private String Note2;
	private String Note3;
	private String Note4;
	private String Icon1;
	private String Icon2;
	private String Icon3;
	private String Icon4;
	/**
	 * BackgroundImage, BackgroundImage1, BackgroundImages and BackgroundImages1 are four
	 * independent fields. Setting one never changes another.
	 */
	private String BackgroundImage;
	private String BackgroundImage1;
	/**
	 * A primitive int, so it reads 0 when never set, and no range is checked here.
	 */
	private int IconAlineType;
	private String BackgroundImages;
	private String BackgroundImages1;
	/**
	 * Reads null until set, like every other String field in this class.
	 */
	private String ShowText;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getBoxSettingID() {
		return BoxSettingID;
	}

	public void setBoxSettingID(String boxSettingID) {
		BoxSettingID = boxSettingID;
	}

	public String getBoxModel() {
		return BoxModel;
	}

	public void setBoxModel(String boxModel) {
		BoxModel = boxModel;
	}

	/**
	 * @return the line1
	 */
	public Boolean getLine1() {
		return Line1;
	}

	/**
	 * @param line1
	 *            the line1 to set
	 */
	public void setLine1(Boolean line1) {
		Line1 = line1;
	}

	/**
	 * @return the line2
	 */
	public Boolean getLine2() {
		return Line2;
	}

	/**
	 * @param line2
	 *            the line2 to set
	 */
	public void setLine2(Boolean line2) {
		Line2 = line2;
	}

	/**
	 * @return the line3
	 */
	public Boolean getLine3() {
		return Line3;
	}

	/**
	 * @param line3
	 *            the line3 to set
	 */
	public void setLine3(Boolean line3) {
		Line3 = line3;
	}

	/**
	 * @return the line4
	 */
	public Boolean getLine4() {
		return Line4;
	}

	/**
	 * @param line4
	 *            the line4 to set
	 */
	public void setLine4(Boolean line4) {
		Line4 = line4;
	}


	/**
	 * @return the note1
	 */
	public String getNote1() {
		return Note1;
	}

	/**
	 * @param note1
	 *            the note1 to set
	 */
	public void setNote1(String note1) {
		Note1 = note1;
	}

	/**
	 * @return the note2
	 */
	public String getNote2() {
		return Note2;
	}

	/**
	 * @param note2
	 *            the note2 to set
	 */
	public void setNote2(String note2) {
		Note2 = note2;
	}

	/**
	 * @return the note3
	 */
	public String getNote3() {
		return Note3;
	}

	/**
	 * @param note3
	 *            the note3 to set
	 */
	public void setNote3(String note3) {
		Note3 = note3;
	}

	/**
	 * @return the note4
	 */
	public String getNote4() {
		return Note4;
	}

	/**
	 * @param note4
	 *            the note4 to set
	 */
	public void setNote4(String note4) {
		Note4 = note4;
	}


	/**
	 * @return the icon1
	 */
	public String getIcon1() {
		return Icon1;
	}

	/**
	 * @param icon1
	 *            the icon1 to set
	 */
	public void setIcon1(String icon1) {
		Icon1 = icon1;
	}

	/**
	 * @return the icon2
	 */
	public String getIcon2() {
		return Icon2;
	}

	/**
	 * @param icon2
	 *            the icon2 to set
	 */
	public void setIcon2(String icon2) {
		Icon2 = icon2;
	}

	/**
	 * @return the icon3
	 */
	public String getIcon3() {
		return Icon3;
	}

	/**
	 * @param icon3
	 *            the icon3 to set
	 */
	public void setIcon3(String icon3) {
		Icon3 = icon3;
	}

	/**
	 * @return the icon4
	 */
	public String getIcon4() {
		return Icon4;
	}

	/**
	 * @param icon4
	 *            the icon4 to set
	 */
	public void setIcon4(String icon4) {
		Icon4 = icon4;
	}



	/**
	 * @return the backgroundImage
	 */
	public String getBackgroundImage() {
		return BackgroundImage;
	}

	/**
	 * @param backgroundImage
	 *            the backgroundImage to set
	 */
	public void setBackgroundImage(String backgroundImage) {
		BackgroundImage = backgroundImage;
	}

	public String getBackgroundImage1() {
		return BackgroundImage1;
	}

	public void setBackgroundImage1(String backgroundImage1) {
		BackgroundImage1 = backgroundImage1;
	}

	public int getIconAlineType() {
		return IconAlineType;
	}

	public void setIconAlineType(int iconAlineType) {
		IconAlineType = iconAlineType;
	}

	public String getBackgroundImages() {
		return BackgroundImages;
	}

	public void setBackgroundImages(String backgroundImages) {
		BackgroundImages = backgroundImages;
	}

	public String getBackgroundImages1() {
		return BackgroundImages1;
	}

	public void setBackgroundImages1(String backgroundImages1) {
		BackgroundImages1 = backgroundImages1;
	}

	public String getShowText() {
		return ShowText;
	}

	public void setShowText(String showText) {
		ShowText = showText;
	}

}
