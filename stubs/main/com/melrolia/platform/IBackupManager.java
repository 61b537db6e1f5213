/*
 * Stand-in for the vendor platform's android.app.backup.IBackupManager members that API 35 lacks:
 * fullBackupEx, fullRestoreEx (a full backup or restore of named packages into or from a file
 * descriptor, reported to an IFullBackupRestoreObserver) and acknowledgeFullBackupOrRestore.
 * Stub.asInterface answers with LocalBackupManager, which does the work in this process.
 */
package com.melrolia.platform;

import android.app.backup.IFullBackupRestoreObserver;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface IBackupManager {

	void fullBackupEx(ParcelFileDescriptor fd, boolean saveShared, boolean doAllApps,
			boolean doPrompt, boolean saveApks, String[] packages, boolean saveObbs,
			IFullBackupRestoreObserver observer) throws RemoteException;

	void fullRestoreEx(ParcelFileDescriptor fd, boolean doPrompt,
			IFullBackupRestoreObserver observer) throws RemoteException;

	void acknowledgeFullBackupOrRestore(int token, boolean allow, String curPassword,
			String encryptionPassword, IFullBackupRestoreObserver observer)
			throws RemoteException;

	abstract class Stub implements IBackupManager {
		private static final IBackupManager sLocal = new LocalBackupManager();

		/**
		 * The host has no "backup" service binder (ServiceManager gives null), and the vendor
		 * service could not be spoken to anyway, so the stand-in answers.
		 */
		public static IBackupManager asInterface(IBinder binder) {
			return sLocal;
		}
	}
}
