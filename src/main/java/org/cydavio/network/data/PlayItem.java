/*
 * Mutable holder for the text values that describe one playable item, each with a plain getter and
 * setter and no validation. Every field starts as null. The fields are package-private, so classes
 * in org.cydavio.network.data can also read and write them directly.
 */
package org.cydavio.network.data;

public class PlayItem {

	String videoPath;
	String playTime;
	String mediaFile;
	String lmsString;
	String title;

	public String getVideoPath() {
		return videoPath;
	}

	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}

	public String getPlayTime() {
		return playTime;
	}

	public void setPlayTime(String playTime) {
		this.playTime = playTime;
	}

	public String getMediaFile() {
		return mediaFile;
	}

	public void setMediaFile(String mediaFile) {
		this.mediaFile = mediaFile;
	}

	public String getLmsString() {
		return lmsString;
	}

	public void setLmsString(String lmsString) {
		this.lmsString = lmsString;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
