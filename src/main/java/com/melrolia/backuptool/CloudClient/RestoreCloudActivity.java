/*
 * Hosts the cloud restore screens: a list fragment added on first creation, and a detail fragment
 * that replaces it when an item is opened. The cloud kind is read from the launching intent and
 * passed to the list fragment as an argument. Dialogs built here (restore mode choice, storage
 * errors, result, delete confirmation) only collect the user's answer and hand it to whichever
 * fragment is found by tag. finish releases the list fragment's helper. A back press either leaves
 * the list's checked mode or asks the detail fragment to delete its network file before going
 * back.
 */
package com.melrolia.backuptool.CloudClient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SimpleAdapter;

import com.melrolia.backuptool.FihRestoreListAdapter;
import com.melrolia.backuptool.R;
import com.melrolia.backuptool.RestoreDetailFragment;
import com.melrolia.backuptool.ResultDialog;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RestoreCloudActivity extends Activity{
	protected static final String CLASS_TAG = "RestoreCloudActivity";
	private static final String RESTORE_LIST_FRAGTAG = "list";
	private static final String RESTORE_DETAIL_FRAGTAG = "detail";
	/**
	 * True when the intent's "path_type" extra is the default type, including when the extra is
	 * missing; copied into the list fragment's arguments.
	 */
	private boolean isBaiduOrSuarSyc = true;
	private RestoreCloudFragment mRestoreCloudFragment;
	private RestoreDetailFragment mRestoreDetailFragment;
	private final static String TITLE = "title";
	private final static String INFO = "info";
	/**
	 * Position chosen in the restore mode dialog; kept across shows and sent to the detail
	 * fragment as the command.
	 */
	private int mSelectedIndex = 0;
	/**
	 * Adapter of the current restore dialog, kept so the choice listener can redraw its radio
	 * buttons.
	 */
	private SimpleAdapter mSimpleAdapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Must run before initMainCloudView, which copies the flag into the fragment's arguments.
		getWhatCloud(intent);
		initMainCloudView();
	}
	
	private void getWhatCloud(Intent intent){
		int flag = intent.getIntExtra("path_type",SDCardUtils.TYPE_BAIDU);
		if(flag == SDCardUtils.TYPE_BAIDU){
			isBaiduOrSuarSyc = true;
		}else{
			isBaiduOrSuarSyc = false; 
		}
	}
	
	/**
	 * Opens the detail fragment with the file type fixed to SD card and adds it to the back stack
	 * so Back returns to the list; a plain commit throws if called after the activity has saved
	 * its state.
	 */
	public void showItemDetail(CharSequence date, long size, String fileName) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		mRestoreDetailFragment = RestoreDetailFragment.newInstance(date, size,
				fileName, SDCardUtils.TYPE_SDCARD);
		fragmentTransaction.replace(android.R.id.content,
				mRestoreDetailFragment,RESTORE_DETAIL_FRAGTAG);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	/**
	 * Same as above with a caller-given file type, but committed allowing state loss, so it may
	 * run after state is saved while the change can be lost on restore.
	 */
	public void showItemDetail(CharSequence date, long size, String fileName,
			int filetype) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();

		mRestoreDetailFragment = RestoreDetailFragment.newInstance(date, size,
				fileName, filetype);
		fragmentTransaction.replace(android.R.id.content,
				mRestoreDetailFragment,RESTORE_DETAIL_FRAGTAG);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commitAllowingStateLoss();
	}
	
	public void initMainCloudView() {
        // After recreation the fragment manager has already restored the list fragment, so it is
        // looked up by tag instead of being added a second time.
        if (getFragmentManager().findFragmentById(android.R.id.content) == null) {
            mRestoreCloudFragment = new RestoreCloudFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean(Constants.WHAT_CLOUT, isBaiduOrSuarSyc);
            mRestoreCloudFragment.setArguments(bundle);
            getFragmentManager().beginTransaction().add(android.R.id.content, mRestoreCloudFragment,RESTORE_LIST_FRAGTAG).commit();
        } else {
            mRestoreCloudFragment = getListFrament();
        }
    }
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		switch (id) {
		case Constants.DialogID.DLG_RESTORE_CONFIRM:
			// mSelectedIndex keeps its value across shows while it stays inside the current list.
			ListAdapter choiceAdapter = getAdapter();
			// The option list can shrink to one entry when the detail fragment holds only
			// settings, so a saved index of 1 with a one-item list resets to 0.
			if (mSelectedIndex >= choiceAdapter.getCount()) {
				mSelectedIndex = 0;
			}
			return new AlertDialog.Builder(this)
			.setTitle(R.string.notice)
			.setSingleChoiceItems(choiceAdapter, mSelectedIndex, new DialogInterface.OnClickListener() {
				// Choosing only records the index and redraws the radio buttons; the restore
				// starts from OK.
				public void onClick(DialogInterface dialog, int which) {
					mSelectedIndex = which;
					mSimpleAdapter.notifyDataSetChanged();
				}
			})
			.setNegativeButton(android.R.string.cancel,
					new OnClickListener() {
						public void onClick(
								DialogInterface dialog,
								int which) {
							removeDialog(Constants.DialogID.DLG_RESTORE_CONFIRM);
						}
					})
			.setPositiveButton(android.R.string.ok,
					new OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							MyLogger.logD(CLASS_TAG , " to Restore"+mSelectedIndex);
							// With two options, index 0 is import and 1 is replace; with one
							// option, index 0 is replace.
							processDlgHandler(Constants.DialogID.DLG_RESTORE_CONFIRM, mSelectedIndex , true);
							// removeDialog rather than dismiss, so the next show calls
							// onCreateDialog again and rebuilds the options for the current detail
							// fragment.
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
			// Not cancelable, so the error is only closed through OK, which is forwarded with
			// command 0.
			return new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(R.string.sdcard_removed)
					.setPositiveButton(android.R.string.ok,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									processDlgHandler(
											Constants.DialogID.DLG_SDCARD_REMOVED,
											0, true);
								}
							}).setCancelable(false).create();
		case Constants.DialogID.DLG_SDCARD_FULL:
			return new AlertDialog.Builder(this)
					.setTitle(R.string.error)
					.setMessage(R.string.sdcard_is_full)
					.setPositiveButton(android.R.string.ok,
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									processDlgHandler(
											Constants.DialogID.DLG_SDCARD_FULL, 0,
											true);
								}
							}).setCancelable(false).create();
			
		case Constants.DialogID.DLG_RESULT:
			OnClickListener posListener = new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					processDlgHandler(
							Constants.DialogID.DLG_RESULT, 0, true);
				}
			};

			// The result items are set again in onPrepareDialog on every show.
			return ResultDialog.createResultDlg(this, R.string.restore_result,
					args, posListener, SDCardUtils.TYPE_INTERNAL);
			
		case Constants.DialogID.DLG_DELETE_CONFIRM:
			// Cancel has no listener, so only OK reaches the list fragment.
			return new AlertDialog.Builder(this)
            .setTitle(R.string.notice_delete)
            .setMessage(R.string.delete_confirm_notice)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	processListDlgHandler(Constants.DialogID.DLG_DELETE_CONFIRM, true);
                }
            }).setCancelable(true)
            .create();
		}
		return null;
	}
	
	/**
	 * Answers are dropped when no fragment is attached under the detail tag.
	 */
	private void processDlgHandler(int id, int command, boolean isPositive) {
		RestoreDetailFragment f = getDetailFragment();
		if (f != null) {
			f.handleDialog(id, command, isPositive);
		}
	}
	
	private RestoreDetailFragment getDetailFragment() {
		RestoreDetailFragment fragment = null;
		Fragment f = getFragmentManager().findFragmentByTag(RESTORE_DETAIL_FRAGTAG);
		if (f != null) {
			fragment = (RestoreDetailFragment) f;
		}
		return fragment;
	}
	
	@Override
	protected void onPrepareDialog(final int id, Dialog dialog, Bundle args) {
		switch (id) {
		case Constants.DialogID.DLG_RESULT: {
			// Managed dialogs are reused across shows, so the result list is rebuilt from the new
			// args each time.
			AlertDialog dlg = (AlertDialog) dialog;
			final ListView view = dlg.getListView();
			if (view != null) {
				ListAdapter adapter = ResultDialog
						.createResultAdapter(this, args);
				view.setAdapter(adapter);
			}
			break;
		}
		}
	}
	
	@Override
	public void finish() {
		super.finish();
		// The list fragment, found by tag, is asked to destroy its helper when the activity
		// finishes.
		RestoreCloudFragment fragMent = getListFrament();
		if(fragMent!= null){
			fragMent.destoryHelper();
		}
	}
	
	private RestoreCloudFragment getListFrament() {
		RestoreCloudFragment fragment = null;
		Fragment f = getFragmentManager().findFragmentByTag(RESTORE_LIST_FRAGTAG);
		if (f != null) {
			fragment = (RestoreCloudFragment) f;
		}
		return fragment;
	}
	
	private void processListDlgHandler(int id, boolean isPositive) {
		RestoreCloudFragment f = getListFrament();
		if (f != null) {
			f.handleDialog(id, isPositive);
		}
	}
	
	/**
	 * Import is added only when a detail fragment exists and onlyHasSettingModule returns false;
	 * replace is always added, so with no detail fragment there is just one option.
	 */
	private List<HashMap<String, String>> getDate() {
		List<HashMap<String, String>> listHashMap = new ArrayList<HashMap<String, String>>(); 
		HashMap<String, String> map = new HashMap<String, String>();
		RestoreDetailFragment f = getDetailFragment();
		if(f != null && !f.onlyHasSettingModule()){
			map.put(TITLE, getResources().getString(R.string.import_data));
			map.put(INFO,  getResources().getString(R.string.import_info));
			listHashMap.add(map);
		}
		HashMap<String, String> map1 = new HashMap<String, String>();
		map1.put(TITLE,  getResources().getString(R.string.replace_data));
		map1.put(INFO,  getResources().getString(R.string.replace_info));
		listHashMap.add(map1);
		return listHashMap;
	}
	
	private ListAdapter getAdapter(){
		
		// A new adapter on each show, so mSimpleAdapter always refers to the one in the dialog
		// being shown.
		mSimpleAdapter = new SimpleAdapter(this, getDate(), //data source
				R.layout.dialog_restore,  //refer to layout  
				new String[] { TITLE, INFO },
				new int[] { R.id.title, R.id.summary }) {
			@Override
			public View getView(int position, View convertView,
					ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				// the radio button only mirrors the dialog's current selection
				RadioButton radioButton = (RadioButton) view
						.findViewById(R.id.radiobutton);
				// The button is made non-clickable so taps go to the list row and the dialog's
				// choice listener.
				radioButton.setOnClickListener(null);
				radioButton.setClickable(false);

				if (mSelectedIndex == position) {
					radioButton.setChecked(true);

				} else {
					radioButton.setChecked(false);
				}
				return view;
			}
		};
		return mSimpleAdapter;
		
	}
	
	@Override
	public void onBackPressed() {
		// In checked mode Back only leaves that mode; otherwise any shown detail fragment deletes
		// its network file before the normal back handling pops it.
		if (mRestoreCloudFragment != null && mRestoreCloudFragment.getAdapterMode() == FihRestoreListAdapter.MODE_CHECKED) {
			switchListMode();
		} else {
			Fragment f = getFragmentManager().findFragmentByTag(RESTORE_DETAIL_FRAGTAG);
			if(f != null && f instanceof RestoreDetailFragment) {
				RestoreDetailFragment fD = (RestoreDetailFragment) f;
				fD.deleteNetworkFile();
			}
			super.onBackPressed();
		}
	}
	
	private void switchListMode() {
		mRestoreCloudFragment.switchListMode();
	}

}
