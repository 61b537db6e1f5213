package com.melrolia.backuptool;

import android.app.Fragment;

/**
 * Hosts the merged list of the backups on internal storage, the SD card and the cloud accounts
 * (FihRestoreListFragment) and the detail of a picked one, with the dialogs of RestoreActivityNew.
 */
public class RestoreActivity extends RestoreActivityNew {
	private static final String CLASS_TAG = "BackupRestore/RestoreActivity";

	@Override
	protected Fragment createListFragment() {
		return new FihRestoreListFragment();
	}

	@Override
	protected void processListDlgHandler(int id, boolean isPositive) {
		FihRestoreListFragment f = (FihRestoreListFragment) getListFragment();
		if (f != null) {
			f.handleDialog(id, isPositive);
		}
	}

	@Override
	protected void onListSDcardChanged(boolean mounted) {
		FihRestoreListFragment f = (FihRestoreListFragment) getListFragment();
		if (f != null) {
			f.onSDcardChanged(mounted);
		}
	}

	@Override
	protected boolean switchListMode() {
		FihRestoreListFragment f = (FihRestoreListFragment) getListFragment();
		if (f != null && f.isVisible() && f.getAdapterMode() == FihRestoreListAdapter.MODE_CHECKED) {
			f.switchListMode();
			return true;
		}
		return false;
	}
}
