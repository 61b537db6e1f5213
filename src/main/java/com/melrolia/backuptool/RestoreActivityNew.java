package com.melrolia.backuptool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;

import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Hosts the list of the backups on internal storage or the SD card (path_type 0 or 1) and, once
 * one is picked, its detail. It builds the dialogs both fragments ask for and hands their answers
 * back.
 */
public class RestoreActivityNew extends Activity {
	private static final String CLASS_TAG = "BackupRestore/RestoreActivityNew";
	private static final String RESTORE_LIST_FRAGTAG = "list";
	private static final String RESTORE_DETAIL_FRAGTAG = "detail";
	private final static String TITLE = "title";
	private final static String INFO = "info";
	protected int mStorageType = SDCardUtils.TYPE_INTERNAL;
	private int mSelectedIndex = 0;
	private SimpleAdapter mSimpleAdapter;
	private BroadcastReceiver mSDCardReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mStorageType = getIntent().getIntExtra(Constants.PATH_TYPE, SDCardUtils.TYPE_INTERNAL);
		// After recreation the fragment manager restores the list.
		if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
			getFragmentManager().beginTransaction()
					.add(android.R.id.content, createListFragment(), RESTORE_LIST_FRAGTAG)
					.commit();
		}
		initSDCardReceiver();
	}

	/**
	 * The list learns its storage before it scans, in its onResume.
	 */
	protected Fragment createListFragment() {
		RestoreListFragment fragment = new RestoreListFragment();
		fragment.setStorageType(mStorageType);
		return fragment;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSDCardReceiver != null) {
			unregisterReceiver(mSDCardReceiver);
			mSDCardReceiver = null;
		}
	}

	public void showItemDetail(CharSequence date, long size, String fileName) {
		showItemDetail(date, size, fileName, mStorageType);
	}

	public void showItemDetail(CharSequence date, long size, String fileName, int fileType) {
		FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
		fragmentTransaction.replace(android.R.id.content,
				RestoreDetailFragment.newInstance(date, size, fileName, fileType),
				RESTORE_DETAIL_FRAGTAG);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Going back pops the detail and returns to the list.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commitAllowingStateLoss();
	}

	private void initSDCardReceiver() {
		mSDCardReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean mounted = Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction());
				onListSDcardChanged(mounted);
				RestoreDetailFragment detailFragment = getDetailFragment();
				if (detailFragment != null) {
					detailFragment.onSDcardChanged(mounted);
				}
			}
		};
		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mediaFilter.addDataScheme("file");
		registerReceiver(mSDCardReceiver, mediaFilter);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		case Constants.DialogID.DLG_RESTORE_CONFIRM:
			mSelectedIndex = 0;
			return new AlertDialog.Builder(this)
					.setTitle(R.string.notice)
					.setSingleChoiceItems(getAdapter(), mSelectedIndex, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mSelectedIndex = which;
							mSimpleAdapter.notifyDataSetChanged();
						}
					})
					.setNegativeButton(android.R.string.cancel, new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							removeDialog(Constants.DialogID.DLG_RESTORE_CONFIRM);
						}
					})
					.setPositiveButton(android.R.string.ok, new OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							MyLogger.logD(CLASS_TAG, " to Restore" + mSelectedIndex);
							// mSelectedIndex is a row of getDate: 0 is import when it is offered.
							processDlgHandler(Constants.DialogID.DLG_RESTORE_CONFIRM,
									mSelectedIndex, true);
							removeDialog(Constants.DialogID.DLG_RESTORE_CONFIRM);
						}
					}).setCancelable(true)
					.setOnCancelListener(new OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							removeDialog(Constants.DialogID.DLG_RESTORE_CONFIRM);
						}
					}).create();
		case Constants.DialogID.DLG_SDCARD_REMOVED:
		case Constants.DialogID.DLG_SDCARD_FULL:
			final int errorId = id;
			return new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(id == Constants.DialogID.DLG_SDCARD_REMOVED
							? R.string.sdcard_removed : R.string.sdcard_is_full)
					.setPositiveButton(android.R.string.ok, new OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							processDlgHandler(errorId, 0, true);
						}
					}).setCancelable(false).create();
		case Constants.DialogID.DLG_RESULT:
			return ResultDialog.createResultDlg(this, R.string.restore_result, args,
					new OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							processDlgHandler(Constants.DialogID.DLG_RESULT, 0, true);
						}
					}, SDCardUtils.TYPE_INTERNAL);
		case Constants.DialogID.DLG_NO_SDCARD:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.notice)
					.setMessage(R.string.nosdcard_notice)
					.setPositiveButton(android.R.string.ok, null).create();
		case Constants.DialogID.DLG_DELETE_CONFIRM:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.notice_delete)
					.setMessage(R.string.delete_confirm_notice)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							processListDlgHandler(Constants.DialogID.DLG_DELETE_CONFIRM, true);
						}
					}).setCancelable(true).create();
		case Constants.DialogID.DLG_ENCRYPTION_PASSWORD:
			RestoreDetailFragment f = getDetailFragment();
			return f != null ? f.createPasswordDialog() : null;
		}
		return null;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// A created dialog is reused, so the result rows come from each call's args.
		if (id == Constants.DialogID.DLG_RESULT) {
			ListView view = ((AlertDialog) dialog).getListView();
			if (view != null) {
				ListAdapter adapter = ResultDialog.createResultAdapter(this, args);
				view.setAdapter(adapter);
			}
		}
	}

	private void processDlgHandler(int id, int command, boolean isPositive) {
		RestoreDetailFragment f = getDetailFragment();
		if (f != null) {
			f.handleDialog(id, command, isPositive);
		}
	}

	private RestoreDetailFragment getDetailFragment() {
		Fragment f = getFragmentManager().findFragmentByTag(RESTORE_DETAIL_FRAGTAG);
		return f instanceof RestoreDetailFragment ? (RestoreDetailFragment) f : null;
	}

	protected Fragment getListFragment() {
		return getFragmentManager().findFragmentByTag(RESTORE_LIST_FRAGTAG);
	}

	protected void processListDlgHandler(int id, boolean isPositive) {
		RestoreListFragment f = (RestoreListFragment) getListFragment();
		if (f != null) {
			f.handleDialog(id, isPositive);
		}
	}

	protected void onListSDcardChanged(boolean mounted) {
		RestoreListFragment f = (RestoreListFragment) getListFragment();
		if (f != null) {
			f.onSDcardChanged(mounted);
		}
	}

	/**
	 * Leaves the select mode of the list; false when it is not in that mode.
	 */
	protected boolean switchListMode() {
		RestoreListFragment f = (RestoreListFragment) getListFragment();
		if (f != null && f.isVisible() && f.getAdapterMode() == RestoreListAdapter.MODE_CHECKED) {
			f.switchListMode();
			return true;
		}
		return false;
	}

	private List<HashMap<String, String>> getDate() {
		List<HashMap<String, String>> listHashMap = new ArrayList<HashMap<String, String>>();
		RestoreDetailFragment f = getDetailFragment();
		// Import is offered unless the backup holds only settings; replace always is.
		if (f != null && !f.onlyHasSettingModule()) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put(TITLE, getString(R.string.import_data));
			map.put(INFO, getString(R.string.import_info));
			listHashMap.add(map);
		}
		HashMap<String, String> map1 = new HashMap<String, String>();
		map1.put(TITLE, getString(R.string.replace_data));
		map1.put(INFO, getString(R.string.replace_info));
		listHashMap.add(map1);
		return listHashMap;
	}

	private ListAdapter getAdapter() {
		mSimpleAdapter = new SimpleAdapter(this, getDate(), R.layout.dialog_restore,
				new String[] { TITLE, INFO }, new int[] { R.id.title, R.id.summary }) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				RadioButton radioButton = (RadioButton) view.findViewById(R.id.radiobutton);
				radioButton.setOnClickListener(null);
				radioButton.setClickable(false);
				radioButton.setChecked(mSelectedIndex == position);
				return view;
			}
		};
		return mSimpleAdapter;
	}

	@Override
	public void onBackPressed() {
		if (!switchListMode()) {
			RestoreDetailFragment f = getDetailFragment();
			if (f != null) {
				f.deleteNetworkFile();
			}
			super.onBackPressed();
		}
	}
}
