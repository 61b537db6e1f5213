/*
 * Holder with one public IBackupCallBack slot and no logic of its own.
 */
package com.melrolia.backuptool.background;

public class BackupGroundCallbackManager {
	public IBackupCallBack mCallbacks;
}
