package com.melrolia.backuptool.modules;

import android.app.backup.IFullBackupRestoreObserver;
import android.content.Context;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;

import com.melrolia.backuptool.db.Email;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.platform.IBackupManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Backs up the email accounts kept in Email.EmailColumns.CONTENT_URI as Email/Email.txt, one
 * "address@#@#password@#@#type" line each, and the email app's data as Email/com.android.email.zip,
 * a full backup of that package. Both are one entity, composed when there is an account.
 */
public class FihEmailBackupComposer extends Composer {
	private static final String CLASS_TAG = "BackupRestore/FihEmailBackupComposer";
	private static final String EMAIL_PACKAGE = "com.android.email";
	private static final String SEPARATOR = "@#@#";
	private ArrayList<String> mAccountList = null;
	private int mIndex;
	private IBackupManager mBackupManager;
	private FullObserver mObserver;
	private Object mLock;
	private boolean mIsFinish;

	public FihEmailBackupComposer(Context context) {
		super(context);
		mBackupManager = IBackupManager.Stub.asInterface(ServiceManager
				.getService(Context.BACKUP_SERVICE));
		mObserver = new FullObserver();
		mLock = new Object();
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_EMAIL;
	}

	@Override
	public int getCount() {
		return (mAccountList != null && mAccountList.size() > 0) ? 1 : 0;
	}

	@Override
	public boolean init() {
		boolean result = false;
		mIndex = 0;
		mAccountList = new ArrayList<String>();
		Cursor cursor = mContext.getContentResolver().query(Email.EmailColumns.CONTENT_URI,
				Email.EmailColumns.Projection, null, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				mAccountList.add(cursor.getString(cursor
						.getColumnIndex(Email.EmailColumns.EMAIL_ADDRESS))
						+ SEPARATOR
						+ cursor.getString(cursor.getColumnIndex(Email.EmailColumns.PASSWORD))
						+ SEPARATOR
						+ cursor.getString(cursor
								.getColumnIndex(Email.EmailColumns.ACCOUNT_TYPE)));
			}
			cursor.close();
			result = true;
		}
		MyLogger.logD(CLASS_TAG, "init():" + result + ",count:" + getCount());
		return result;
	}

	@Override
	public boolean isAfterLast() {
		return mIndex >= getCount();
	}

	@Override
	protected boolean implementComposeOneEntity() {
		boolean result = false;
		try {
			result = backupEmail();
		} catch (IOException e) {
			if (mReporter != null) {
				mReporter.onErr(e);
			}
			MyLogger.logE(CLASS_TAG, "backup email failed:" + e);
		}
		mIndex++;
		return result;
	}

	/** Writes Email.txt and the email app's data into the Email folder of mParentFolderPath. */
	protected boolean backupEmail() throws IOException {
		File folder = new File(mParentFolderPath, Constants.ModulePath.FOLDER_EMAIL);
		folder.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(folder, Constants.EMAIL_TXT));
		try {
			out.write(getAccountText().getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return backupEmailData(new File(folder, Constants.EMAIL_DB));
	}

	protected String getAccountText() {
		StringBuilder text = new StringBuilder();
		for (String account : mAccountList) {
			text.append(account).append("\n");
		}
		return text.toString();
	}

	/** Full backup of the email app into dataFile; returns once the backup manager has ended. */
	protected boolean backupEmailData(File dataFile) throws IOException {
		if (dataFile.exists()) {
			dataFile.delete();
		}
		dataFile.createNewFile();
		ParcelFileDescriptor pfd = ParcelFileDescriptor.open(dataFile,
				ParcelFileDescriptor.MODE_READ_WRITE);
		try {
			mIsFinish = false;
			mBackupManager.fullBackupEx(pfd, false, false, false, false,
					new String[] { EMAIL_PACKAGE }, false, mObserver);
			synchronized (mLock) {
				while (!mIsFinish) {
					try {
						mLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			return true;
		} catch (RemoteException e) {
			MyLogger.logW(CLASS_TAG, "Observer no longer exists.");
			return false;
		} finally {
			pfd.close();
		}
	}

	@Override
	public boolean onEnd() {
		super.onEnd();
		MyLogger.logD(CLASS_TAG, "onEnd()");
		return true;
	}

	class FullObserver extends IFullBackupRestoreObserver.Stub {

		@Override
		public void onStartBackup() throws RemoteException {
			MyLogger.logD(CLASS_TAG, "onStartBackup--");
		}

		@Override
		public void onBackupPackage(String name) throws RemoteException {
			MyLogger.logD(CLASS_TAG, "onBackupPackage--" + name);
		}

		@Override
		public void onEndBackup() throws RemoteException {
			MyLogger.logD(CLASS_TAG, "onEndBackup--");
			synchronized (mLock) {
				mIsFinish = true;
				mLock.notifyAll();
			}
		}

		@Override
		public void onStartRestore() throws RemoteException {
			MyLogger.logD(CLASS_TAG, "onStartRestore--");
		}

		@Override
		public void onRestorePackage(String name) throws RemoteException {
			MyLogger.logD(CLASS_TAG, "onRestorePackage--" + name);
		}

		@Override
		public void onEndRestore() throws RemoteException {
			MyLogger.logD(CLASS_TAG, "onEndRestore--");
		}

		@Override
		public void onTimeout() throws RemoteException {
			MyLogger.logD(CLASS_TAG, "onTimeout--");
		}
	}
}
