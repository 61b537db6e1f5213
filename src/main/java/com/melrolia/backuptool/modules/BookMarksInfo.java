package com.melrolia.backuptool.modules;

/**
 * One browser bookmark as read back from a bookmarks backup file; every field is kept as text.
 */
public class BookMarksInfo {

	private String mTitle;
	private String mUrl;
	private String mFolder;
	private String mParent;
	private String mPosition;
	private String mDeleted;
	private String mCreated;
	private String mVersion;

	public BookMarksInfo() {
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		mUrl = url;
	}

	public String getFolder() {
		return mFolder;
	}

	public void setFolder(String folder) {
		mFolder = folder;
	}

	public String getParent() {
		return mParent;
	}

	public void setParent(String parent) {
		mParent = parent;
	}

	public String getPosition() {
		return mPosition;
	}

	public void setPosition(String position) {
		mPosition = position;
	}

	public String getDeleted() {
		return mDeleted;
	}

	public void setDeleted(String deleted) {
		mDeleted = deleted;
	}

	public String getCreated() {
		return mCreated;
	}

	public void setCreated(String created) {
		mCreated = created;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		mVersion = version;
	}
}
