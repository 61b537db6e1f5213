package com.melrolia.backuptool.modules;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.ContactsContract.Contacts;

import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes every contact as the vCard the contacts provider gives for it (Contacts.CONTENT_VCARD_URI
 * and the contact's lookup key), all into Contact/contact.vcf under mParentFolderPath.
 */
public class ContactBackupComposer extends Composer {
	private static final String CLASS_TAG = "BackupRestore/ContactBackupComposer";
	private Cursor mCursor;
	private OutputStream mOutputStream = null;
	private String mBackupFilePath = null;

	public ContactBackupComposer(Context context) {
		super(context);
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_CONTACT;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mCursor != null) {
			count = mCursor.getCount();
		}
		MyLogger.logD(CLASS_TAG, "getCount():" + count);
		return count;
	}

	@Override
	public boolean init() {
		boolean result = false;
		mCursor = mContext.getContentResolver().query(Contacts.CONTENT_URI,
				new String[] { Contacts._ID, Contacts.LOOKUP_KEY }, null, null, "_id asc");
		if (mCursor != null) {
			mCursor.moveToFirst();
			result = true;
		}
		MyLogger.logD(CLASS_TAG, "init():" + result + ",count:" + getCount());
		return result;
	}

	@Override
	public boolean isAfterLast() {
		boolean result = true;
		if (mCursor != null) {
			result = mCursor.isAfterLast();
		}
		return result;
	}

	/**
	 * Reads the vCard of the contact at the cursor and writes it; then advances the cursor.
	 */
	@Override
	protected boolean implementComposeOneEntity() {
		boolean result = false;
		if (mCursor == null || mCursor.isAfterLast()) {
			return result;
		}
		String lookupKey = mCursor.getString(mCursor.getColumnIndex(Contacts.LOOKUP_KEY));
		try {
			Uri uri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, lookupKey);
			AssetFileDescriptor fd = mContext.getContentResolver().openAssetFileDescriptor(uri,
					"r");
			ByteArrayOutputStream vCard = new ByteArrayOutputStream();
			InputStream in = fd.createInputStream();
			try {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) {
					vCard.write(buffer, 0, len);
				}
			} finally {
				in.close();
				fd.close();
			}
			result = addVCard(vCard.toByteArray());
		} catch (IOException e) {
			if (mReporter != null) {
				mReporter.onErr(e);
			}
			MyLogger.logE(CLASS_TAG, "vCard of " + lookupKey + " failed: " + e.getMessage());
		} finally {
			mCursor.moveToNext();
		}
		return result;
	}

	/**
	 * Appends one vCard to Contact/contact.vcf, which the first call opens.
	 */
	protected boolean addVCard(byte[] vCard) throws IOException {
		if (mOutputStream == null) {
			File folder = new File(mParentFolderPath + File.separator
					+ Constants.ModulePath.FOLDER_CONTACT);
			if (!folder.exists()) {
				folder.mkdirs();
			}
			File file = new File(folder, Constants.ModulePath.NAME_CONTACT);
			mOutputStream = new FileOutputStream(file);
			mBackupFilePath = file.getAbsolutePath();
		}
		mOutputStream.write(vCard);
		return true;
	}

	@Override
	public boolean onEnd() {
		super.onEnd();
		try {
			if (mOutputStream != null) {
				mOutputStream.close();
				mOutputStream = null;
			}
		} catch (IOException e) {
			MyLogger.logE(CLASS_TAG, "close failed");
		}
		if (mCursor != null) {
			mCursor.close();
			mCursor = null;
		}
		if (mBackupFilePath != null) {
			MediaScannerConnection.scanFile(mContext, new String[] { mBackupFilePath }, null,
					new MediaScannerConnection.OnScanCompletedListener() {
						@Override
						public void onScanCompleted(String path, Uri uri) {

						}
					});
		}
		return true;
	}
}
