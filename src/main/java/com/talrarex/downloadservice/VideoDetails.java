/*
 * Serializable holder for one queued download, sent in intent extras as an ArrayList under
 * "PICURL"; DownloadService reads its source URL and its title, which becomes the file name.
 */
package com.talrarex.downloadservice;

import java.io.Serializable;

public class VideoDetails implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sdCard_path;
	private String fileName;
	private String fTitle;
	private String src_big;
	/**
	 * Marks whether the source URL is a video.
	 */
	private boolean isVideo;
	
	public String getfTitle() {
		return fTitle;
	}
	public void setfTitle(String fTitle) {
		this.fTitle = fTitle;
	}
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getSDCardPath() {
		return sdCard_path;
	}
	public void setSDCardPath(String path) {
		this.sdCard_path = path;
	}
	public boolean getIsVideosUrl() {
		return isVideo;
	}
	public void setVideo(boolean isVideo) {
		this.isVideo = isVideo;
	}
	public String getSRCBigUrl() {
		return src_big;
	}
	public void setSRCBigUrl(String src) {
		this.src_big = src;
	}
}
