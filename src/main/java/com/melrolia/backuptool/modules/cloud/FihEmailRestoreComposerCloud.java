/*
 * Restores email accounts and the email app's data from a backup archive. init extracts the
 * archive's two Email entries (a .txt account list and a .zip app-data archive) into the cache
 * directory, and onStart creates mList. The single compose step then runs three stages: parse
 * accounts into mList, start a full restore of the email package through the backup service, and
 * register each account with AccountManager. FullObserver acknowledges the restore token and
 * closes the shared descriptor mZipPFD when the restore ends. onEnd clears the list and deletes
 * the two extracted files.
 */
package com.melrolia.backuptool.modules.cloud;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import com.melrolia.platform.IBackupManager;
import android.app.backup.IFullBackupRestoreObserver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.melrolia.backuptool.db.Email;
import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FihEmailRestoreComposerCloud extends Composer {
	private static final String TAG = "FihEmailRestoreComposer";
	/**
	 * Step counter for the compose loop; with COUNT_SIZE at 1, isAfterLast turns true after one
	 * call to implementComposeOneEntity.
	 */
	private int mCount = 0;
	private int COUNT_SIZE = 1;
	private String mUnzipEmailTxtPath;
	private String mUnzipEmailZipPath;
	private String mOTxt;// 备份文件txt名称
	private String mOZip;// 备份文件zip名称
	private String mRootDir = "";
	private ArrayList<String> mFileNameList;
	private ArrayList<AccountInfo> mList;
	private int mAllCount = 0;

	public class AccountManagerTypes {
		public static final String TYPE_EXCHANGE = "com.android.exchange";
		public static final String TYPE_POP_IMAP = "com.android.email";
	}

	class AccountInfo {
		String address;
		String password;
		String type;
	}

	public FihEmailRestoreComposerCloud(Context context) {
		super(context);
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_EMAIL;
	}

	@Override
	public int getCount() {
		return mAllCount;
	}

	@Override
	public boolean init() {
		// The count reported to the caller is one step, whatever number of accounts the text file
		// holds.
		mAllCount = COUNT_SIZE;
		if (upZipFile()) {
			mCount = 0;
			return true;
		}
		return false;
	}

	private boolean upZipFile() {
		mFileNameList = new ArrayList<String>();
		try {
			// Lists the archive entries matching "Email/.*"; extraction happens only when exactly
			// two entries come back.
			mFileNameList = (ArrayList<String>) BackupZip
					.GetFileList(mZipFileName, true, true, "Email/.*");
			mRootDir = mContext.getCacheDir().getPath() + "/.Backup/Email";
			mUnzipEmailTxtPath = mRootDir + File.separator + Constants.EMAIL_TXT;
			mUnzipEmailZipPath = mRootDir + File.separator + Constants.EMAIL_DB;
			File mRootDirFile = new File(mRootDir);
			if (!mRootDirFile.exists()) {
				mRootDirFile.mkdirs();
			}
			// Names are assigned by suffix, so the order of the two entries in the list does not
			// matter.
			if (mFileNameList != null && mFileNameList.size() == 2) {
				for (int i = 0; i < 2; i++) {
					String str = mFileNameList.get(i);
					if (str.endsWith(".txt"))
						mOTxt = str;
					if(str.endsWith(".zip"))
						mOZip = str;
				}
				// Each entry is written to a fixed file name under mRootDir, which is how
				// restoreEmailAccount and restoreAppData find it later.
				BackupZip.unZipFile(mZipFileName, mOTxt, mUnzipEmailTxtPath, true);
				BackupZip.unZipFile(mZipFileName, mOZip, mUnzipEmailZipPath, true);
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		mList = new ArrayList<AccountInfo>();
	}

	@Override
	public boolean onEnd() {
		super.onEnd();
		// Drops the accounts parsed in this run; onStart builds a new list for the next one.
		if(mList != null)
		{
			mList.clear();
            mList = null;
		}
		// Errors while deleting are swallowed, so onEnd reports true even if the extracted files
		// remain.
		try {
			File emailTxt = new File(mUnzipEmailTxtPath);
			if (emailTxt.exists() && emailTxt.isFile()) {
				emailTxt.delete();
			} 
			emailTxt = new File(mUnzipEmailZipPath);
			if (emailTxt.exists() && emailTxt.isFile()) {
				emailTxt.delete();
			} 
			
		} catch (Exception e) {
			
		}
		return true;
	}

	@Override
	public boolean isAfterLast() {
		if (mCount >= COUNT_SIZE)
			return true;
		return false;
	}

	@Override
	protected boolean implementComposeOneEntity() {
		boolean ret = false;

		// Only step 0 does work; any later call just advances mCount and returns false.
		switch (mCount) {
		case 0:
			// Accounts are parsed first and the app-data restore is attempted only if that
			// succeeds; accounts are added to AccountManager only when both succeed.
			ret = restoreEmailAccount();
			if (ret) {
				ret = restoreEmailDB();
				if(ret)
					insertAccount();
			}	
			break;
		}

		mCount++;
		return ret;
	}

	/**
	 * Reads the addAccount result only to complete the future; cancellation, I/O and authenticator
	 * errors are discarded.
	 */
	AccountManagerCallback<Bundle> mAccountManagerCallback = new AccountManagerCallback<Bundle>() {

		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				Bundle bundle = future.getResult();
				bundle.keySet();
			} catch (OperationCanceledException e) {
			} catch (IOException e) {
			} catch (AuthenticatorException e) {

			}
		}

	};

	private void insertAccount() {
		if (mList != null && mList.size() > 0) {
			for (AccountInfo account : mList) {
				// Prefer the password stored in the database over the one from the backup file
				String password = getPasswordFromDB(account.address);
				if (!password.isEmpty())
					account.password = password;
				
				String type = AccountManagerTypes.TYPE_POP_IMAP;
				// Type "eas" selects the Exchange authenticator and any other value selects
				// POP/IMAP; for example, a line ending in "@#@#eas" gives com.android.exchange.
				if (account.type.equals("eas"))
					type = AccountManagerTypes.TYPE_EXCHANGE;
				Bundle options = new Bundle();
				options.putString(OPTIONS_USERNAME, account.address);
				options.putString(OPTIONS_PASSWORD, account.password);
				// All three sync options are set to false for every restored account.
				options.putBoolean(OPTIONS_CONTACTS_SYNC_ENABLED, false);
				options.putBoolean(OPTIONS_CALENDAR_SYNC_ENABLED, false);
				options.putBoolean(OPTIONS_EMAIL_SYNC_ENABLED, false);
				AccountManager.get(mContext).addAccount(type, null, null,
						options, null, mAccountManagerCallback, null);
			}
		}
	}

	public static final String OPTIONS_USERNAME = "username";
	public static final String OPTIONS_PASSWORD = "password";
	public static final String OPTIONS_CONTACTS_SYNC_ENABLED = "contacts";
	public static final String OPTIONS_CALENDAR_SYNC_ENABLED = "calendar";
	public static final String OPTIONS_EMAIL_SYNC_ENABLED = "email";

	/**
	 * Queries the email provider for rows whose emailAddress equals the address and reads the
	 * password column of the first row; a null or empty cursor yields "".
	 */
	private String getPasswordFromDB(String address){
		String password = "";
		String selection = "emailAddress = ?";
		Cursor cursor = mContext.getContentResolver().query(Email.EmailColumns.CONTENT_URI, Email.EmailColumns.Projection, selection, new String[] { address }, null);
		if(cursor != null && cursor.getCount()>0){
			cursor.moveToFirst();
			int index = cursor.getColumnIndex("password");
			password = cursor.getString(index);
		}
		if (cursor != null) {
			cursor.close();
		}
		return password;
	}
	
	private boolean restoreEmailDB() {
		// True means the restore call was issued without an exception, not that the data has
		// finished restoring.
		if (restoreAppData("com.android.email")) {
			return true;
		} else {
			return false;
		}
	}

	private boolean restoreEmailAccount() {
		InputStream instream = null;
		InputStreamReader inreader = null;
		BufferedReader buffreader = null;
		File emailTxt = null;
		emailTxt = new File(mUnzipEmailTxtPath);
		if (emailTxt != null) {
			try {
				// A missing text file returns false, so neither the data restore nor the account
				// insertion runs.
				if (!emailTxt.exists() || !emailTxt.isFile())
					return false;
				instream = new FileInputStream(emailTxt);
				inreader = new InputStreamReader(instream);
				buffreader = new BufferedReader(inreader);
				String line = "";
				while ((line = buffreader.readLine()) != null) {
					AccountInfo info = new AccountInfo();
                    String[] getStr = line.split("@#@#");
                    info.address = getStr[0];
                    info.password = getStr[1];
                    info.type = getStr[2];
					// mList must already exist, so onStart has to run before this step.
					mList.add(info);
				}
				// An empty file still returns true; mList stays empty and insertAccount then adds
				// nothing.
				return true;
			} catch (IOException e) {
				MyLogger.logE(TAG, "restoreAppDB IO error:" + e);
			} finally {
				try {
					if (instream != null) {
						instream.close();
					}
					if (inreader != null) {
						inreader.close();
					}
					if (buffreader != null) {
						buffreader.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	/**
	 * Receives progress callbacks from the backup service; most only log, while onSetToken and
	 * onEndRestore act.
	 */
	class FullObserver extends IFullBackupRestoreObserver.Stub {

		@Override
		public void onStartBackup() throws RemoteException {
			MyLogger.logD(TAG, "onStartBackup--");
		}

		@Override
		public void onBackupPackage(String name) throws RemoteException {
			MyLogger.logD(TAG, "onBackupPackage--" + name);

		}

		@Override
		public void onEndBackup() throws RemoteException {
			MyLogger.logD(TAG, "onEndBackup--");

		}

		@Override
		public void onStartRestore() throws RemoteException {
			MyLogger.logD(TAG, "onStartRestore--");

		}

		@Override
		public void onRestorePackage(String name) throws RemoteException {
			MyLogger.logD(TAG, "onRestorePackage--");

		}

		@Override
		public void onEndRestore() throws RemoteException {
			MyLogger.logD(TAG, "onEndRestore--");
			// Closes the descriptor that restoreAppData left open for the running restore, then
			// clears the shared field.
			if (mZipPFD != null) {
				try {
					mZipPFD.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mZipPFD = null;
			}

		}

		@Override
		public void onTimeout() throws RemoteException {
			MyLogger.logD(TAG, "onTimeout--");
		}

		public void onSetToken(int token) throws RemoteException {
			MyLogger.logD(TAG, "Got token " + token + ".");
			// Confirms the pending operation identified by token and passes mObserver so callbacks
			// keep arriving here.
			mBackupManager.acknowledgeFullBackupOrRestore(token, true, null,
					null, mObserver);
		}
	}

	/**
	 * Bound once, when the object is built, to the system "backup" service; restoreAppData and
	 * FullObserver both use it.
	 */
	private IBackupManager mBackupManager = IBackupManager.Stub
			.asInterface(ServiceManager.getService("backup"));

	private FullObserver mObserver = new FullObserver();
	/**
	 * Shared between restoreAppData, which opens it, and FullObserver.onEndRestore, which closes
	 * it.
	 */
	ParcelFileDescriptor mZipPFD = null;

	private boolean restoreAppData(String packageName) {
		boolean isSuccess = false;

		// Open the backup file zip and store into the ParcelFileDescriptor.
		File zipFileObj;

		zipFileObj = new File(mUnzipEmailZipPath);

		if (!zipFileObj.exists())
			return isSuccess;

		try {
			// Opens the extracted app-data archive that upZipFile wrote to mUnzipEmailZipPath.
			mZipPFD = ParcelFileDescriptor.open(zipFileObj,
					ParcelFileDescriptor.MODE_READ_WRITE);

			Log.v(TAG,
					"Backup file zipPFD opened - zipPFD: " + mZipPFD.toString());

			// Start restore.
			mBackupManager.fullRestoreEx(mZipPFD, false, mObserver);

			isSuccess = true;

		} catch (FileNotFoundException FNFex) {
			Log.w(TAG, "FileNotFoundException occurs.");
			FNFex.printStackTrace();
		} catch (IOException IOex) {
			Log.w(TAG, "IOException occurs.");
			IOex.printStackTrace();
		} catch (RemoteException e) {
			Log.i(TAG, "Observer no longer exists.");
		} finally {
			// A started restore reads on its own thread; onEndRestore closes the descriptor then.
			if (!isSuccess && mZipPFD != null) {
				try {
					mZipPFD.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mZipPFD = null;
			}
		}
		return isSuccess;
	}

}
