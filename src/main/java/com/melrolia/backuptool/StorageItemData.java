package com.melrolia.backuptool;

public class StorageItemData {
    private String mPath;
    private String mName;
    private int mType;
    private boolean mRemoveable;

    public StorageItemData() {

    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public boolean getRemoveable() {
        return mRemoveable;
    }

    public void setRemovealbe(boolean removeable) {
        mRemoveable = removeable;
    }
}
