package com.melrolia.backuptool.modules.cloud;

import android.content.Context;

import com.melrolia.backuptool.modules.MmsBackupComposer;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.IOException;

/**
 * Writes what MmsBackupComposer writes into the backup zip instead of a folder: entries
 * Mms/mms<N>.pdu, then Mms/mms_backup.xml, in the order MmsRestoreComposerCloud pairs them.
 */
public class MmsBackupComposerCloud extends MmsBackupComposer {
	private static final String CLASS_TAG = "BackupRestore/MmsBackupComposerCloud";

	public MmsBackupComposerCloud(Context context) {
		super(context);
	}

	@Override
	protected boolean addFile(String name, byte[] data) throws IOException {
		MyLogger.logD(CLASS_TAG, "addFile:" + name);
		return mZipHandler.addFile(Constants.ModulePath.FOLDER_MMS + "/" + name, data);
	}
}
