/*
 * Holds the metadata for one audio entry: the playback URL, title, menu name and code,
 * registration sequence, content number, thumbnail URL and cseq. The service and notification code
 * read it through the getters. Each value can be set through its own setter. The fields are
 * package-private, so code in this package can also read and write them directly.
 */
package org.cydavio.player.audio;

public class AudioItem {
	
	String audioPlayUrl;
	String menuName;
	String title;
	String menuCode;
	String regseq;
	int contNum;
	String thumbUrl;
	String cseq;

	/**
	 * Sets every field except cseq, which stays null until setCseq is called.
	 */
	public AudioItem(String audioPlayUrl, String menuName, String title, 
						String menuCode, String regseq, int contNum, String thumbUrl) {
		this.audioPlayUrl = audioPlayUrl;
		this.menuName  = menuName ;
		this.title     = title    ;
		this.menuCode  = menuCode ;
		this.regseq    = regseq   ;
		this.contNum   = contNum  ;
		this.thumbUrl  = thumbUrl ;
	}

	/**
	 * Leaves every string null and contNum at 0; the setters fill them in afterwards.
	 */
	public AudioItem() {
	}

	public void setAudioPlayUrl(String audioPlayUrl) {
		this.audioPlayUrl = audioPlayUrl;
	}

	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMenuCode(String menuCode) {
		this.menuCode = menuCode;
	}

	public void setRegseq(String regseq) {
		this.regseq = regseq;
	}

	public void setContNum(int contNum) {
		this.contNum = contNum;
	}

	public void setThumbUrl(String thumbUrl) {
		this.thumbUrl = thumbUrl;
	}

	public String getAudioPlayUrl() {
		return audioPlayUrl;
	}

	public String getMenuName() {
		return menuName;
	}

	public String getTitle() {
		return title;
	}

	public String getMenuCode() {
		return menuCode;
	}

	public String getRegseq() {
		return regseq;
	}

	public int getContNum() {
		return contNum;
	}

	public String getThumbUrl() {
		return thumbUrl;
	}

	public String getCseq() {
		return cseq;
	}

	public void setCseq(String cseq) {
		this.cseq = cseq;
	}
}
