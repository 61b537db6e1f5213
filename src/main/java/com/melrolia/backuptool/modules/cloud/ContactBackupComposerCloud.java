package com.melrolia.backuptool.modules.cloud;

import android.content.Context;

import com.melrolia.backuptool.modules.ContactBackupComposer;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.IOException;

/**
 * Writes each contact's vCard as its own zip entry, Contact/contact<N>.vcf (N from 1), instead
 * of one file in a folder.
 */
public class ContactBackupComposerCloud extends ContactBackupComposer {
	private static final String CLASS_TAG = "BackupRestore/ContactBackupComposerCloud";
	private int mContactIdx;

	public ContactBackupComposerCloud(Context context) {
		super(context);
	}

	@Override
	public boolean init() {
		mContactIdx = 0;
		return super.init();
	}

	@Override
	protected boolean addVCard(byte[] vCard) throws IOException {
		// The counter is incremented before use, so the first entry is contact1.vcf.
		String name = Constants.ModulePath.FOLDER_CONTACT + "/" + "contact" + (++mContactIdx)
				+ Constants.ModulePath.FILE_EXT_CONTACT;
		MyLogger.logD(CLASS_TAG, "addVCard:" + name);
		return mZipHandler.addFile(name, vCard);
	}
}
