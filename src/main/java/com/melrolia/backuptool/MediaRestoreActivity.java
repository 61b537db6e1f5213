/*
 * Hosts media restore. On first creation it adds a MediaListFragment to the content area. A
 * receiver forwards SD card mount and unmount events to a RestoreDetailFragment when one holds the
 * detail tag. Managed dialogs are built by id, and their buttons pass the answers through
 * processDlgHandler to that same fragment. showItemDetail swaps the list for a MediaDetailFragment
 * on the back stack. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.melrolia.backuptool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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

public class MediaRestoreActivity extends Activity {

	private static final String CLASS_TAG = "App: /MediaRestoreActivity";

	private static final String INFO = "info";
	private static final String TITLE = "title";
	/**
	 * Tag written by showItemDetail and read by getDetailFragment.
	 */
	private static final String MEDIA_DETAIL_FRAGTAG = "meidal_detail";
	private static final String MEDIA_LIST_FRAGTAG = "media_list";
	private MediaDetailFragment mDetailFragment;
	private MediaListFragment mMediaListFragment;
	/**
	 * Chosen row in the restore-mode dialog. getAdapter reads it to check a radio button, and OK
	 * passes it on; it is never reset, so the choice carries over to later showings.
	 */
	private int mSelectedIndex = 0;
	private BroadcastReceiver mSDCardReceiver;
	/**
	 * Adapter of the current restore-mode dialog; getAdapter replaces it on each rebuild.
	 */
	private SimpleAdapter mSimpleAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		Fragment listFragment = getFragmentManager().findFragmentById(
				android.R.id.content);
		// After recreation the fragment manager restores the earlier fragment into the content
		// view, so a list is added only when none is there; mMediaListFragment then stays null.
		if (listFragment == null) {
			mMediaListFragment = new MediaListFragment();
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.add(android.R.id.content, mMediaListFragment, MEDIA_LIST_FRAGTAG);
			ft.commit();
		}
		initSDCardReceiver();
		registeSDCardReceiver();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisteSDCardReceiver();
	}

	private void initSDCardReceiver() {
		mSDCardReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				MediaListFragment listFragment = getListFrament();
				RestoreDetailFragment detailFragment = getDetailFragment();
				// Unmount reports false and mount reports true; either event is ignored when no
				// RestoreDetailFragment holds the detail tag.
				if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
					if (null != detailFragment) {
						detailFragment.onSDcardChanged(false);
					}
				} else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
					if (null != detailFragment) {
						detailFragment.onSDcardChanged(true);
					}
				}
			}
		};
	}

	private void registeSDCardReceiver() {
		IntentFilter mediaFilter = new IntentFilter();
		mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media mount broadcasts carry a file: URI, so a filter without this scheme would not
		// match them.
		mediaFilter.addDataScheme("file");
		if (null != mSDCardReceiver)
			registerReceiver(mSDCardReceiver, mediaFilter);
	}

	private void unRegisteSDCardReceiver() {
		if (null != mSDCardReceiver) {
			unregisterReceiver(mSDCardReceiver);
			// Cleared so a repeated call skips unregisterReceiver, which throws for a receiver
			// that is not registered.
			mSDCardReceiver = null;
		}
	}

	private RestoreDetailFragment getDetailFragment() {
		RestoreDetailFragment fragment = null;
		// Returns null unless a RestoreDetailFragment carries the tag; the MediaDetailFragment
		// that showItemDetail adds there takes no dialog answers.
		Fragment f = getFragmentManager().findFragmentByTag(
				MEDIA_DETAIL_FRAGTAG);
		MyLogger.logE(CLASS_TAG, "getDetailFragment() f = " + f);
		if (f instanceof RestoreDetailFragment) {
			fragment = (RestoreDetailFragment) f;
		}
		return fragment;
	}

	private MediaListFragment getListFrament() {
		MediaListFragment fragment = null;
		Fragment f = getFragmentManager().findFragmentByTag(MEDIA_LIST_FRAGTAG);
		if (f != null) {
			// The cast assumes anything under the list tag is a MediaListFragment.
			fragment = (MediaListFragment) f;
		}
		return fragment;
	}

	/**
	 * Passes the dialog id, the chosen index and the confirmation to the detail fragment; with no
	 * such fragment the answer is dropped.
	 */
	private void processDlgHandler(int id, int index, boolean confirmed) {
		RestoreDetailFragment f = getDetailFragment();
		if (f != null) {
			f.handleDialog(id, index, confirmed);
		}
	}

	private void processListDlgHandler(int id, boolean confirmed) {
		MediaListFragment f = getListFrament();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dlg = null;
		switch (id) {
		// restore mode choice
		case Constants.DialogID.DLG_RESTORE_CONFIRM:

			// The choice rows come from getAdapter, so they reflect the detail fragment present
			// when the dialog is built.
			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.notice)
					.setSingleChoiceItems(getAdapter(), mSelectedIndex,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// getView draws the checked state from mSelectedIndex, so
									// notifying the adapter moves the check.
									mSelectedIndex = which;
									mSimpleAdapter.notifyDataSetChanged();
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									removeDialog(Constants.DialogID.DLG_RESTORE_CONFIRM);

								}
							})
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									processDlgHandler(
											Constants.DialogID.DLG_RESTORE_CONFIRM,
											mSelectedIndex, true);
									// Removed after forwarding, so the next showing recomputes its
									// rows from getDate.
									removeDialog(Constants.DialogID.DLG_RESTORE_CONFIRM);
								}
							}).setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dlg) {
							removeDialog(Constants.DialogID.DLG_RESTORE_CONFIRM);
						}
					}).create();
			break;
		case Constants.DialogID.DLG_SDCARD_REMOVED:
			// Not cancelable, so only OK closes it and forwards the answer.
			dlg = new AlertDialog.Builder(this).setTitle(R.string.error)
					.setMessage(R.string.sdcard_removed)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int button) {
									processDlgHandler(
											Constants.DialogID.DLG_SDCARD_REMOVED,
											0, true);
								}
							}).setCancelable(false).create();
			break;
		case Constants.DialogID.DLG_SDCARD_FULL:
			dlg = new AlertDialog.Builder(this).setTitle(R.string.error)
					.setMessage(R.string.sdcard_is_full)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg,
										int button) {
									processDlgHandler(
											Constants.DialogID.DLG_SDCARD_FULL,
											0, true);
								}
							}).setCancelable(false).create();
			break;
		case Constants.DialogID.DLG_RESULT:
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dlg, int button) {
					processDlgHandler(
							Constants.DialogID.DLG_RESULT, 0,
							true);
				}
			};
			// Built from the first showing's args; onPrepareDialog refreshes its list on later
			// showings.
			dlg = ResultDialog.createResultDlg(this,
					R.string.restore_result, args, listener, SDCardUtils.TYPE_INTERNAL);

			break;

		case Constants.DialogID.DLG_NO_SDCARD:
			dlg = new AlertDialog.Builder(this).setTitle(R.string.notice)
					.setMessage(R.string.nosdcard_notice)
					.setPositiveButton(android.R.string.ok, null).create();
			break;
		case Constants.DialogID.DLG_DELETE_CONFIRM:
			// Cancel with a null listener only dismisses and keeps the cached dialog, while
			// back-cancel removes it.
			dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.notice_delete)
					.setMessage(R.string.delete_confirm_notice)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									processListDlgHandler(
											Constants.DialogID.DLG_DELETE_CONFIRM,
											true);
								}
							})
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dlg) {
							removeDialog(Constants.DialogID.DLG_DELETE_CONFIRM);
						}
					}).create();
			break;
		default:
			break;
		}
		return dlg;
	}

	/**
	 * The import row is added only when a detail fragment exists and onlyHasSettingModule is
	 * false. Then import is index 0 and replace is 1; otherwise replace alone is 0. So an index
	 * means different modes depending on the row count.
	 */
	private List<HashMap<String, String>> getDate() {
		List<HashMap<String, String>> listHashMap = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> map = new HashMap<String, String>();
		RestoreDetailFragment f = getDetailFragment();

		if (f != null && !f.onlyHasSettingModule()) {
			map.put(TITLE, getResources().getString(R.string.import_data));
			map.put(INFO, getResources().getString(R.string.import_info));
			listHashMap.add(map);
			// A fresh map, so the replace row does not overwrite the import row's entries.
			map = new HashMap<String, String>();
		}
		map.put(TITLE, getResources().getString(R.string.replace_data));
		map.put(INFO, getResources().getString(R.string.replace_info));
		listHashMap.add(map);
		return listHashMap;
	}

	private ListAdapter getAdapter() {
		mSimpleAdapter = new SimpleAdapter(this, getDate(),
				R.layout.dialog_restore, new String[] { TITLE, INFO },
				new int[] { R.id.title, R.id.summary }) {
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				RadioButton radioButton = (RadioButton) view
						.findViewById(R.id.radiobutton);
				// Made unclickable so taps go to the list row and reach the dialog's single-choice
				// listener.
				radioButton.setOnClickListener(null);
				radioButton.setClickable(false);

				// Both branches are needed because recycled row views keep their previous checked
				// state.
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
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case Constants.DialogID.DLG_RESULT:
			// The cached result dialog gets a fresh adapter from these args each time it is shown.
			AlertDialog dlg = (AlertDialog) dialog;
			ListView view = dlg.getListView();
			if (view != null) {
				ListAdapter adapter = ResultDialog.createResultAdapter(this,
						args);
				view.setAdapter(adapter);
			}

		default:
			break;
		}
	}

	public void showItemDetail(CharSequence date, CharSequence size,
			String fileName) {
		FragmentManager fragmentManager = getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
		// Each call creates a new detail fragment that replaces whatever fills the content area.
		mDetailFragment = MediaDetailFragment.newInstance(date, size, fileName);
		fragmentTransaction.replace(android.R.id.content, mDetailFragment,
				MEDIA_DETAIL_FRAGTAG);
		fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// On the back stack, so Back pops the detail and returns to the list.
		fragmentTransaction.addToBackStack(null);

		fragmentTransaction.commit();
	}
}
