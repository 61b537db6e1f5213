package com.melrolia.backuptool.modules;

/**
 * One launcher favorites row as the home screen backup composers read it.
 */
public class HomeScreenInfo {

	private long mId;
	private String mTitle;
	private String mIntent;
	private long mContainer;
	private int mScreen;
	private int mGroup;
	private int mIndex;
	private int mIsFixed;
	private int mCellX;
	private int mCellY;
	private int mSpanX;
	private int mSpanY;
	private int mItemType;
	private int mIsShortcut;
	private int mIconType;
	private String mIconPackage;
	private String mIconResource;
	private String mUri;
	private int mDisplayMode;

	public HomeScreenInfo() {
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getIntent() {
		return mIntent;
	}

	public void setIntent(String intent) {
		mIntent = intent;
	}

	public long getContainer() {
		return mContainer;
	}

	public void setContainer(long container) {
		mContainer = container;
	}

	public int getScreen() {
		return mScreen;
	}

	public void setScreen(int screen) {
		mScreen = screen;
	}

	public int get_group() {
		return mGroup;
	}

	public void set_group(int group) {
		mGroup = group;
	}

	public int get_index() {
		return mIndex;
	}

	public void set_index(int index) {
		mIndex = index;
	}

	public int getIsFixed() {
		return mIsFixed;
	}

	public void setIsFixed(int isFixed) {
		mIsFixed = isFixed;
	}

	public int getCellX() {
		return mCellX;
	}

	public void setCellX(int cellX) {
		mCellX = cellX;
	}

	public int getCellY() {
		return mCellY;
	}

	public void setCellY(int cellY) {
		mCellY = cellY;
	}

	public int getSpanX() {
		return mSpanX;
	}

	public void setSpanX(int spanX) {
		mSpanX = spanX;
	}

	public int getSpanY() {
		return mSpanY;
	}

	public void setSpanY(int spanY) {
		mSpanY = spanY;
	}

	public int getItemType() {
		return mItemType;
	}

	public void setItemType(int itemType) {
		mItemType = itemType;
	}

	public int getIsShortcut() {
		return mIsShortcut;
	}

	public void setIsShortcut(int isShortcut) {
		mIsShortcut = isShortcut;
	}

	public int getIconType() {
		return mIconType;
	}

	public void setIconType(int iconType) {
		mIconType = iconType;
	}

	public String getIconPackage() {
		return mIconPackage;
	}

	public void setIconPackage(String iconPackage) {
		mIconPackage = iconPackage;
	}

	public String getIconResource() {
		return mIconResource;
	}

	public void setIconResource(String iconResource) {
		mIconResource = iconResource;
	}

	public String getUri() {
		return mUri;
	}

	public void setUri(String uri) {
		mUri = uri;
	}

	public int getDisplayMode() {
		return mDisplayMode;
	}

	public void setDisplayMode(int displayMode) {
		mDisplayMode = displayMode;
	}
}
