/*
 * Scans for backup files each time the fragment resumes with an SD card present, and receives the
 * finished list on the main thread through a Handler. Each result becomes a row showing its backup
 * time and display size. Tapping a row opens MediaRestoreDetailActivity with that file's absolute
 * path. Scanning stops on pause, and the scanner's handler is detached on destroy.
 */
package com.melrolia.backuptool;

import android.app.Activity;
import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.melrolia.backuptool.utils.BackupFilePreview;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.MediaFileScanner;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaListFragment extends ListFragment {

	private static final String CLASS_TAG = "App: /MediaListFragment";

	/**
	 * Host activity, captured in init; while it is still null, handleScanResults drops incoming
	 * results.
	 */
	private Activity mMeidaActivity;
	/**
	 * Rows behind mAdapter: each map holds "date" and "size" strings plus the File under "file",
	 * which the adapter does not display but onListItemClick reads back.
	 */
	private List<Map<String, Object>> mAdapterMapList;
	private SimpleAdapter mAdapter;
	/**
	 * Created lazily on the first resume with a card present, then reused by every later resume.
	 */
	private MediaFileScanner mFileScanner;
	private Handler mHandler;
	private ProgressBar mLoadingBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		MyLogger.logI(CLASS_TAG, "Item clicked: " + id);
		// The item at a position is the map built in addResultsAsPreferences, so "file" yields the
		// File stored there.
		@SuppressWarnings("unchecked")
		HashMap<String, File> map = (HashMap<String, File>) l
				.getItemAtPosition(position);
		File file = map.get("file");
		String filename = file.getAbsolutePath();
		TextView textView1 = (TextView) v
				.findViewById(R.id.restore_list_item_text1);
		TextView textView2 = (TextView) v
				.findViewById(R.id.restore_list_item_text2);
		// The cast assumes the host is a MediaRestoreActivity; any other host throws
		// ClassCastException here.
		MediaRestoreActivity activity = (MediaRestoreActivity) mMeidaActivity;
		Intent intent = new Intent();
		// The detail activity receives the path under the key "select file".
		intent.putExtra("select file", filename);
		intent.setClass(activity, MediaRestoreDetailActivity.class);
		startActivity(intent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		super.registerForContextMenu(getListView());
		// Runs here, not in onCreate, because it needs the activity; onActivityCreated precedes
		// onResume, so mHandler and mMeidaActivity are set before startScanFiles builds the
		// scanner.
		init();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		MyLogger.logI(CLASS_TAG, "onDestroy");
		if (null != mFileScanner) {
			mFileScanner.setHandler(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MyLogger.logI(CLASS_TAG, "onPasue");
		if (null != mFileScanner) {
			// Every pause quits the scan and every resume starts one, so returning to the screen
			// rescans.
			mFileScanner.quitScan();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MyLogger.logI(CLASS_TAG, "onResume");
		// Without a card no scan starts, and the rows from the previous scan stay on screen.
		if (!SDCardUtils.isSdCardAvailable(getActivity()))
			return;
		startScanFiles();
	}

	private void init() {
		initHandler();
		initAdapter();
		mMeidaActivity = getActivity();
	}

	private void startScanFiles() {
		if (null == mFileScanner)
			mFileScanner = new MediaFileScanner(mMeidaActivity, mHandler);
		mFileScanner.startScan();
	}

	private void initHandler() {
		// Created on the main thread, so handleMessage runs there and may change views directly.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Constants.MessageID.SCANNER_FINISH:
					if (null != mLoadingBar)
						mLoadingBar.setVisibility(View.GONE);
					@SuppressWarnings("unchecked")
					List<BackupFilePreview> items = (List<BackupFilePreview>) msg.obj;
					handleScanResults(items);
					break;
				default:
					break;
				}
			}
		};
	}

	private void initAdapter() {
		mAdapterMapList = new ArrayList<Map<String, Object>>();
		// Keys pair with view ids by position: "date" fills text1 and "size" fills text2.
		String[] from = new String[] { "date", "size" };
		mAdapter = new SimpleAdapter(getActivity(), mAdapterMapList,
				R.layout.restore_list_item, from, new int[] {
						R.id.restore_list_item_text1,
						R.id.restore_list_item_text2 });
		setListAdapter(mAdapter);
	}

	private void handleScanResults(List<BackupFilePreview> items) {
		if (null == mMeidaActivity) {
			return;
		} else {
			addResultsAsPreferences(items);
		}

	}

	private void addResultsAsPreferences(List<BackupFilePreview> items) {
		if (null == items) {
			return;
		} else {
			// Cleared before rebuilding so each rescan replaces the rows instead of appending
			// duplicates; an empty result leaves the list empty.
			mAdapterMapList.clear();
			for (BackupFilePreview item : items) {
				Map<String, Object> values = new HashMap<String, Object>();
				values.put("date", new StringBuilder( item.getBackupTime()).toString());
				StringBuilder builder = new StringBuilder (getString(R.string.backup_data));
				// The size text is the backup_data string, a space, then the display size; if
				// those were "Data" and "2 MB", the row would read "Data 2 MB".
				builder.append(" ").append(FileUtils.getDisplaySize(item.getFileSize() , mMeidaActivity));
				values.put("size", builder.toString());
				values.put("file", item.getFile());
				mAdapterMapList.add(values);
			}
			// A single notify after all rows are built redraws the list once.
			mAdapter.notifyDataSetChanged();
		}

	}

}
