package com.melrolia.backuptool.modules.cloud;

import android.content.Context;

import com.melrolia.backuptool.modules.FihEmailBackupComposer;
import com.melrolia.backuptool.utils.Constants;

import java.io.File;
import java.io.IOException;

/**
 * The email backup into the zip: entries Email/Email.txt and Email/com.android.email.zip, the two
 * that FihEmailRestoreComposerCloud reads. Nothing is added when the email app's data fails.
 */
public class FihEmailBackupComposerCloud extends FihEmailBackupComposer {

	public FihEmailBackupComposerCloud(Context context) {
		super(context);
	}

	@Override
	protected boolean backupEmail() throws IOException {
		String folder = Constants.ModulePath.FOLDER_EMAIL + File.separator;
		File dataFile = new File(mContext.getCacheDir(), Constants.EMAIL_DB);
		try {
			if (!backupEmailData(dataFile)) {
				return false;
			}
			mZipHandler.addFile(folder + Constants.EMAIL_TXT, getAccountText());
			mZipHandler.addFileByFileName(dataFile.getPath(), folder + Constants.EMAIL_DB);
			return true;
		} finally {
			dataFile.delete();
		}
	}
}
