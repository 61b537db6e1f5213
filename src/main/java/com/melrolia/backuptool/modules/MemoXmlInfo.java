package com.melrolia.backuptool.modules;

/**
 * Holds one memo's id and storage value. MemoXml gives the names these use in the memo XML.
 */
public class MemoXmlInfo {
    private final static String CLASS_TAG = "BackupRestore/MemoXmlInfo";
    // names used in the memo XML
    public static class MemoXml {

        public static final String ROOT = "memo";

        public static final String ID = "_id";

        public static final String STORAGE = "isread";
    }

    private String mId;
    private String mStorage;

    /**
    *
    * @param id
    *            is the id of the memo
    */
    public void setId(String id) {
        mId = id;
    }

}
