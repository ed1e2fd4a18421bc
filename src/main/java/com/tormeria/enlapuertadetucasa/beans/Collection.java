package com.tormeria.enlapuertadetucasa.beans;

/**
 * One downloaded collection of posts. The three arrays share indices: entry i holds the
 * thumbnail url, the title and the content of post i.
 */
public class Collection {

	private String[] imagesUrl;
	private String[] imagesTitle;
	private String[] content;

	public String[] getImagesUrl() {
		return imagesUrl;
	}

	public void setImagesUrl(String[] imagesUrl) {
		this.imagesUrl = imagesUrl;
	}

	public String[] getImagesTitle() {
		return imagesTitle;
	}

	public void setImagesTitle(String[] imagesTitle) {
		this.imagesTitle = imagesTitle;
	}

	public String[] getContent() {
		return content;
	}

	public void setContent(String[] content) {
		this.content = content;
	}
}
