/*
 * Pairs a source file with the storage type constant it was found on, so the backup composers can
 * choose its destination subfolder.
 */
package com.melrolia.backuptool.modules;

import java.io.File;

public class FihMemoFileInfo {

	private final File mFile;
	private final int mStorageType;

	public FihMemoFileInfo(File file, int storageType) {
		mFile = file;
		mStorageType = storageType;
	}

	public File getMemoFile() {
		return mFile;
	}

	public int getStorageType() {
		return mStorageType;
	}
}
