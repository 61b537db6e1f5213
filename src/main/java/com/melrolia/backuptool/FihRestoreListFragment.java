/*
 * Shows a restore list that merges backup archives found on local storage with backup folders
 * listed by two cloud services, and lets the user open, download or delete them. A
 * BackupFileScanner posts the local result to mHandler, and that message then starts two cursor
 * loaders over cached cloud listings. A one-shot timer from onStart posts a refresh that asks each
 * bound, logged-in helper for a fresh file list. Each source refills its own map list, and
 * LocalListAndNetworkList then joins the local, Baidu and SugarSync lists into mAdapterMapList,
 * which backs the adapter. Cloud helper callbacks become Handler messages, so download, progress
 * and delete results are handled on the handler's thread, while an edit button switches the
 * adapter into a checked mode for deleting.
 */
package com.melrolia.backuptool;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Loader;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.backuptool.CloudClient.BaiduCloudRequestHelper;
import com.melrolia.backuptool.CloudClient.CloudCallback;
import com.melrolia.backuptool.CloudClient.CloudRequestHelper;
import com.melrolia.backuptool.CloudClient.SugarSyncCloudRequestHelper;
import com.melrolia.backuptool.CloudClient.exception.CloudError;
import com.melrolia.backuptool.CloudClient.module.CloudStoreInfo;
import com.melrolia.backuptool.CloudClient.module.FolderInfo;
import com.melrolia.backuptool.CloudClient.module.RequestTask;
import com.melrolia.backuptool.utils.BackupFilePreview;
import com.melrolia.backuptool.utils.BackupFileScanner;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.backuptool.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class FihRestoreListFragment extends ListFragment {
	/**
	 * Log tag used only for the context-menu cast error; the other log calls use TAG below.
	 */
	private static final String CLASS_TAG = "BackupRestore/RestoreListFragment";
	/**
	 * Menu item id matched in onContextItemSelected.
	 */
	private static final int MENU_ITEM_DELETE = 1;

	private FihRestoreListAdapter mAdapter;
	/**
	 * Combined rows shown by the adapter, each a map whose "file" key holds a BackupFilePreview.
	 * The adapter holds this same instance, so it is cleared and refilled in place, never
	 * replaced.
	 */
	private List<Map<String, Object>> mAdapterMapList;
	private Button mBtnSelect;
	private Button mBtnDelete;
	private LinearLayout mBtnLayout;
	private ActionBar mActionBar;
	private ImageView okBtn;
	private FrameLayout fmlay;
	private ImageView editBtn;
	private TextView titleText;
	public PopupMenu mPopupMenu;

	private BackupFileScanner mFileScanner;
	private Handler mHandler;
	private Activity mRestoreActivity;

	/**
	 * Counts of local backups per storage from the last scan; deleteFiles lowers them and removes
	 * that storage's header row once a count reaches zero.
	 */
	private int mSdCardCount;
	private int mInternalCount;
	/**
	 * Per-source rows kept apart so one source can be refreshed without losing the others; the
	 * merge always puts the local rows first.
	 */
	private List<Map<String, Object>> mAdapterMapLocalList;
	private List<Map<String, Object>> mAdapterMapBaiduList;
	private List<Map<String, Object>> mAdapterMapSugarList;
	protected static final String TAG = "BaiduCloudRequestHelper";

	/**
	 * Created and bound only when Constants.mIsCloudAgentExist is set, and finished and set to
	 * null in onDestroy.
	 */
	public BaiduCloudRequestHelper mBaiduHelper;
	public SugarSyncCloudRequestHelper mSugarHelper;
	/**
	 * Source path and service type of the current download, kept so the back key can cancel it; -1
	 * means no download has started, and a cancel then sends nothing.
	 */
	public String mScrDownloadPath;
	public int mCurrentDownloadType = -1;

	// baidu network count
	private int mBaiduNetCount;
	private int mSugarNetCount;

	/**
	 * Created lazily by downloadFileDialog and set to null when dismissed. The finish and progress
	 * messages act only while this dialog is showing, so a result arriving after a cancel leaves
	 * the screen alone.
	 */
	private ProgressDialog mDownloadFileDialog;

	/**
	 * Message codes for mHandler; they share one switch with Constants.MessageID.SCANNER_FINISH.
	 */
	public static final int NETWORK_FINISHED = 1;
	public static final int NETWORK_DOWNLOADFILE_FINISHED = 2;
	public static final int NETWORK_DOWNLOADFILE_PROCESS = 3;
	public static final int NETWORK_DELETE = 4;
	public static final int REFRESH_LIST = 5;

	/**
	 * Forwards list, progress, download and delete results from the Baidu helper to mHandler as
	 * messages, so the handling runs on the handler's thread whatever thread the helper calls
	 * from; the remaining callbacks do nothing.
	 */
	private CloudCallback mBaiduCloudCallback = new CloudCallback() {

		@Override
		public void getListFilesCallback(int iState) {
			Message msg = new Message();
			// arg1 carries the helper's state code, which CloudError.showResult turns into a
			// message for the user.
			msg.what = NETWORK_FINISHED;
			msg.arg1 = iState;
			mHandler.sendMessage(msg);
		}

		@Override
		public void downloadProgressCallback(int iState, int progress) {
			Message msg = new Message();
			msg.what = NETWORK_DOWNLOADFILE_PROCESS;
			msg.arg1 = iState;
			msg.arg2 = progress;
			mHandler.sendMessage(msg);
		}

		@Override
		public void downloadFileCallback(int iState, String desPath) {
			MyLogger.logD(TAG, "Baidu downloadFileCallback  ");
			Message msg = new Message();
			msg.what = NETWORK_DOWNLOADFILE_FINISHED;
			msg.arg1 = iState;
			// obj carries the local path of the downloaded file, which is checked on arrival
			// before it is opened.
			msg.obj = desPath;
			mHandler.sendMessage(msg);
		}

		@Override
		public void deleteFile(int iState) {
			MyLogger.logD(TAG, "Baidu deleteFileCallback  ");
			Message msg = new Message();
			msg.what = NETWORK_DELETE;
			msg.arg1 = iState;
			mHandler.sendMessage(msg);
		}

		// needn't use
		@Override
		public void uploadProgressCallback(int iState, int progress) {
		}

		@Override
		public void uploadFileCallback(int iState, String strTargetFilePath) {
		}

		@Override
		public void hasBound(boolean isBound) {
		}

		@Override
		public void createFloder(int iState, String strTargetFileName) {
		}

		@Override
		public void resQuota(int iState, long total, long quota) {
		}

		@Override
		public void resUploadcancelCallback(int iState, int progress,
				String SourceFile, String TargetFile) {
		}

		@Override
		public void resDownloadcancelCallback(int iState, int progress,
				String SourceFile, String TargetFile) {
		}

	};

	/**
	 * Same forwarding as the Baidu callback apart from the log text; both services share the
	 * message codes, and a finished download is opened with the type stored in
	 * mCurrentDownloadType.
	 */
	private CloudCallback mSugarCloudCallback = new CloudCallback() {

		@Override
		public void getListFilesCallback(int iState) {
			Message msg = new Message();
			msg.what = NETWORK_FINISHED;
			msg.arg1 = iState;
			mHandler.sendMessage(msg);
		}

		@Override
		public void downloadProgressCallback(int iState, int progress) {
			Message msg = new Message();
			msg.what = NETWORK_DOWNLOADFILE_PROCESS;
			msg.arg1 = iState;
			msg.arg2 = progress;
			mHandler.sendMessage(msg);
		}

		@Override
		public void downloadFileCallback(int iState, String desPath) {
			MyLogger.logD(TAG, "Sugar downloadFileCallback  ");
			Message msg = new Message();
			msg.what = NETWORK_DOWNLOADFILE_FINISHED;
			msg.arg1 = iState;
			msg.obj = desPath;
			mHandler.sendMessage(msg);
		}

		@Override
		public void deleteFile(int iState) {
			MyLogger.logD(TAG, "Sugar deleteFileCallback  ");
			Message msg = new Message();
			msg.what = NETWORK_DELETE;
			msg.arg1 = iState;
			mHandler.sendMessage(msg);
		}

		// needn't use
		@Override
		public void uploadProgressCallback(int iState, int progress) {
		}

		@Override
		public void uploadFileCallback(int iState, String strTargetFilePath) {
		}

		@Override
		public void hasBound(boolean isBound) {
		}

		@Override
		public void createFloder(int iState, String strTargetFileName) {
		}

		@Override
		public void resQuota(int iState, long total, long quota) {
		}

		@Override
		public void resUploadcancelCallback(int iState, int progress,
				String SourceFile, String TargetFile) {
		}

		@Override
		public void resDownloadcancelCallback(int iState, int progress,
				String SourceFile, String TargetFile) {
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Needed so this fragment receives onCreateOptionsMenu and onOptionsItemSelected.
		setHasOptionsMenu(true);

		// The loaders, the refresh timer and refreshNetworkList run only under this same flag, and
		// the cloud rows that lead to clicks and deletes on these helpers come from those paths.
		if (Constants.mIsCloudAgentExist) {
			mBaiduHelper = (BaiduCloudRequestHelper) BaiduCloudRequestHelper
					.newInstance(getActivity());
			mBaiduHelper.setCloudCallback(mBaiduCloudCallback);
			// refreshNetworkList and the login checks test mIsBound before asking a helper for
			// anything.
			mBaiduHelper.bindService();

			mSugarHelper = (SugarSyncCloudRequestHelper) SugarSyncCloudRequestHelper
					.newInstance(getActivity());
			mSugarHelper.setCloudCallback(mSugarCloudCallback);
			mSugarHelper.bindService();
		}
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets a long press on a row raise the context menu handled in onContextItemSelected.
		super.registerForContextMenu(getListView());

		// init needs the list view, which exists only after onCreateView, so it runs here and not
		// in onCreate.
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.restore_multiselect_file,
				container, false);
		mBtnSelect = (Button) view.findViewById(R.id.select_button);
		mBtnDelete = (Button) view.findViewById(R.id.delete_button);
		mBtnLayout = (LinearLayout) view.findViewById(R.id.btn_layout);
		// The bottom select and delete bar starts hidden, and both switchToSelectView and
		// switchToNormalView set it GONE again.
		mBtnLayout.setVisibility(View.GONE);
		mBtnSelect.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggle: if every selectable row is checked, clear them all and disable delete;
				// otherwise check them all and enable delete.
				if (isAllChecked(true)) {
					setAllChecked(false);
					mBtnSelect.setText(R.string.selectall);
					mBtnDelete.setEnabled(false);
				} else {
					setAllChecked(true);
					mBtnSelect.setText(R.string.unselectall);
					mBtnDelete.setEnabled(true);
				}
			}
		});
		mBtnDelete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeleteConfirmDlg();
			}
		});
		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mFileScanner != null) {
			// Detaches the handler so a scan finishing after destruction posts nothing to this
			// fragment.
			mFileScanner.setHandler(null);
		}

		if (Constants.mIsCloudAgentExist) {
			if (mBaiduHelper != null) {
				mBaiduHelper.finish();
				mBaiduHelper = null;
			}

			if (mSugarHelper != null) {
				mSugarHelper.finish();
				mSugarHelper = null;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mFileScanner != null) {
			// Stops a running scan; onStart starts a new one, so the list is scanned again each
			// time the fragment starts in normal mode.
			mFileScanner.quitScan();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The custom action bar is rebuilt only in normal mode; in checked mode the views from the
		// earlier build stay as they are.
		if (mAdapter.isMode(FihRestoreListAdapter.MODE_NORMAL)) {
			initActionBar();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void init() {

		// mHandler must exist before onStart starts the scanner with it; handleScanResults drops
		// results while mRestoreActivity is still null.
		initHandler();
		initAdapter();
		mRestoreActivity = getActivity();
	}

	private void initAdapter() {

		// All four lists start empty here, and the adapter is given mAdapterMapList itself.
		mAdapterMapList = new ArrayList<Map<String, Object>>();
		mAdapterMapLocalList = new ArrayList<Map<String, Object>>();
		mAdapterMapBaiduList = new ArrayList<Map<String, Object>>();
		mAdapterMapSugarList = new ArrayList<Map<String, Object>>();

		mAdapter = new FihRestoreListAdapter(getActivity(), mAdapterMapList);

		setListAdapter(mAdapter);

		ListView listView = getListView();
		listView.setFooterDividersEnabled(false);
		listView.setHeaderDividersEnabled(false);
	}

	private void startScanFiles() {
		// The scanner is created once and reused, keeping the handler passed here.
		if (mFileScanner == null) {
			mFileScanner = new BackupFileScanner(mRestoreActivity, mHandler);
		}
		mFileScanner.startScan();
	}

	// Loader baidu
	private LoaderManager.LoaderCallbacks<Cursor> mBaiduCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			String fullname;
			// The selection matches any cached row whose fullPath contains the backup directory
			// followed by a slash; for a directory /X, the path /root/X/a.zip matches. Which
			// directory is used depends on Utils.isMG2.
			if(Utils.isMG2(getActivity())){
				fullname = "%" + Constants.MANGO_DIR_BACKUP_DATA+"/%";
			}else{
				fullname = "%" + Constants.BAIDU_DIR_BACKUP_DATA+"/%";
			}
			StringBuilder selection = new StringBuilder();
			selection.append("fullPath").append(" like ?");
			MyLogger.logD(TAG, "baidu onCreateLoader--" + selection.toString());
			return new CursorLoader(getActivity(), CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI,
					CloudStoreInfo.Account_Context_Projection, selection.toString(), new String[] { fullname }, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			if (cursor == null) {
				MyLogger.logD(TAG, "baidu onLoadFinished  cursor==null");
			} else {
				MyLogger.logD(TAG, "baidu onLoadFinished--count" + cursor.getCount());
				// Rows are shown only when a network is up; with no rows or no network the group
				// shows a header plus one placeholder row instead. mBaiduNetCount keeps the row
				// count of the last cursor that had rows.
				if (cursor != null && cursor.getCount() > 0 && isNetworkAvailable(getActivity())) {
					List<FolderInfo> netData = ListFolderfromDB(cursor);
					List<BackupFilePreview> listNetwork = handleNetScanResults(netData);
					addBaiduResultsAsPreferences(listNetwork);
					mBaiduNetCount = cursor.getCount();
				} else {
					addBaiduNoResultsAsPreferences();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}

	};

	// Loader sugar
	private LoaderManager.LoaderCallbacks<Cursor> mSugarCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Same "like" rule as the Baidu loader, with a fixed SugarSync path.
			String fullname = "%/SugarSync/magicBriefcase/Backup/%";
			StringBuilder selection = new StringBuilder();
			selection.append("fullPath").append(" like ?");
			MyLogger.logD(TAG, "sugar onCreateLoader--" + selection.toString());
			return new CursorLoader(getActivity(), CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI,
					CloudStoreInfo.Account_Context_Projection, selection.toString(), new String[] { fullname }, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			if (cursor == null) {
				MyLogger.logD(TAG, "sugar onLoadFinished  cursor==null");
			} else {
				MyLogger.logD(TAG, "sugar onLoadFinished--count" + cursor.getCount());
				if (cursor != null && cursor.getCount() > 0 && isNetworkAvailable(getActivity())) {
					List<FolderInfo> netData = ListFolderfromDB(cursor);
					List<BackupFilePreview> listNetwork = handleNetScanResults(netData);
					addSugarResultsAsPreferences(listNetwork);
					mSugarNetCount = cursor.getCount();
				} else {
					addSugarNoResultsAsPreferences();
				}
			}
		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
		}

	};

	/**
	 * The Handler is built on the thread that calls initHandler, reached from onActivityCreated,
	 * and uses that thread's looper.
	 */
	private void initHandler() {

		mHandler = new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// local scan result from BackupFileScanner
				case Constants.MessageID.SCANNER_FINISH:
					Map<String, Object> item = (Map<String, Object>) msg.obj;
					handleScanResults(item);

					// Cloud loaders start only after the local results are in. initLoader reuses
					// loaders 0 and 1 on later scans and, if they already hold data, delivers
					// onLoadFinished again.
					if (Constants.mIsCloudAgentExist) {
						getLoaderManager().initLoader(0, null, mBaiduCursorLoader);
						getLoaderManager().initLoader(1, null, mSugarCursorLoader);
					}
					break;
				case REFRESH_LIST:
					// Posted once by the timer set in onStart.
					refreshNetworkList();
					break;
				case NETWORK_FINISHED:
					int iResult = msg.arg1;
					// Shows the outcome of a file-list request to the user.
					CloudError errDis = new CloudError(getActivity());
					errDis.showResult(iResult, 0);
					break;
				case NETWORK_DOWNLOADFILE_FINISHED:
					// Handled only while the download dialog is showing; a back-key cancel
					// dismisses the dialog and clears the field, so a late result is dropped.
					if (mDownloadFileDialog != null && mDownloadFileDialog.isShowing()) {
						mDownloadFileDialog.dismiss();
						mDownloadFileDialog = null;
						MyLogger.logD(TAG, "NETWORK_DOWNLOADFILE_FINISHED  activity.showItemDetail");
						// arg1 of 0 means success, and the file must also be a regular file with
						// nonzero length before the detail view opens it; empty date text and size
						// 0 are passed because neither is known here.
						if (msg.arg1 == 0) {
							File fileDownload = new File((String) msg.obj);
							if (fileDownload != null && fileDownload.isFile() && fileDownload.length() > 0) {
								Toast.makeText(getActivity(), getString(R.string.downloadfile_success),
										Toast.LENGTH_SHORT).show();

								RestoreActivity activity = (RestoreActivity) mRestoreActivity;
								activity.showItemDetail("", 0, (String) msg.obj, mCurrentDownloadType);
							} else {
								Toast.makeText(getActivity(), getString(R.string.downloadfile_fail),
										Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(getActivity(), getString(R.string.downloadfile_fail), Toast.LENGTH_SHORT)
									.show();
						}
					}
					break;
				case NETWORK_DOWNLOADFILE_PROCESS:
					if (mDownloadFileDialog != null && mDownloadFileDialog.isShowing()) {
						// arg2 is the progress against the dialog's maximum of 100.
						mDownloadFileDialog.setProgress(msg.arg2);
					}
					break;
				case NETWORK_DELETE:
					int iResultDelete = msg.arg1;
					// 0 means success, as for downloads.
					if (iResultDelete == 0) {
						Toast.makeText(getActivity(), getString(R.string.deletefile_success), Toast.LENGTH_SHORT)
								.show();
					} else {
						Toast.makeText(getActivity(), getString(R.string.deletefile_fail), Toast.LENGTH_SHORT).show();
					}
				default:
					break;
				}
			}
		};
	}

	/**
	 * On unmount only the combined rows are cleared; the per-source lists keep their contents and
	 * come back at the next merge.
	 */
	public void onSDcardChanged(boolean bMount) {
		if (!bMount) {
			if (mAdapterMapList != null) {
				mAdapterMapList.clear();
			}
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void handleScanResults(Map<String, Object> item) {
		// Results that arrive before init sets mRestoreActivity are dropped. Both count entries
		// must be present, because unboxing a missing Integer would throw.
		if (mRestoreActivity != null) {
			List<BackupFilePreview> allItems = (List<BackupFilePreview>) item.get("All Data");
			addResultsAsPreferences(allItems);
			mSdCardCount = (Integer) item.get("SdCard count");
			mInternalCount = (Integer) item.get("Internal count");
		}
	}

	private void addResultsAsPreferences(List<BackupFilePreview> items) {
		if (items != null) {
			// Local rows are replaced as a whole and then merged; a null list changes nothing.
			mAdapterMapLocalList.clear();
			for (BackupFilePreview item : items) {
				Map<String, Object> values = new HashMap<String, Object>();
				values.put("file", item);
				mAdapterMapLocalList.add(values);
			}
			LocalListAndNetworkList(mAdapterMapLocalList, mAdapterMapBaiduList, mAdapterMapSugarList);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// In normal mode a tap opens or downloads the backup; in checked mode it toggles the row's
		// checkbox.
		if (mAdapter.isMode(FihRestoreListAdapter.MODE_NORMAL)) {
			@SuppressWarnings("unchecked")
			Map<String, Object> values = (HashMap<String, Object>) l.getItemAtPosition(position);
			BackupFilePreview backupFile = (BackupFilePreview) values.get("file");
			StorageItemData storageData = backupFile.getStorageData();
			int type = storageData.getType();

			switch (type) {
			// Local backups open at once, passing the date text from the row's title view and the
			// preview's size to the detail screen.
			case SDCardUtils.TYPE_INTERNAL:
			case SDCardUtils.TYPE_SDCARD:
				File file = backupFile.getFile();
				if (null != file) {
					String filename = file.getAbsolutePath();
					TextView tvDate = (TextView) v.findViewById(R.id.restore_list_item_title1);
					TextView tvSize = (TextView) v.findViewById(R.id.restore_list_item_size);
					RestoreActivity activity = (RestoreActivity) mRestoreActivity;
					activity.showItemDetail(tvDate.getText(), backupFile.getFileSize(),
							filename, type);
				}
				break;
			case SDCardUtils.TYPE_BAIDU: {
				// When not logged in, this starts the service's login and leaves the switch; if
				// doAuth throws RemoteException, the trace is printed and control goes on to the
				// download below.
				if (!backupFile.isHasLogin()) {
					// login command
					try {
						mBaiduHelper.doAuth();
						break;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				String strBaidu = backupFile.getStorageData().getPath();
				// Downloads go to a .Backup directory on external storage, and only when
				// SDCardUtils.mkDir returns true.
				String desPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/.Backup";
				if (SDCardUtils.mkDir(desPath)) {
					downloadFile(strBaidu, desPath, SDCardUtils.TYPE_BAIDU);
				}
				break;
			}
			case SDCardUtils.TYPE_SUGAR: {
				if (!backupFile.isHasLogin()) {
					// login command
					try {
						mSugarHelper.doAuth();
						break;
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				String str = backupFile.getStorageData().getPath();
				String desPath = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "/.Backup";
				if (SDCardUtils.mkDir(desPath)) {
					downloadFile(str, desPath, SDCardUtils.TYPE_SUGAR);
				}
				break;
			}
			default:
				break;
			}
		} else if (mAdapter.isMode(FihRestoreListAdapter.MODE_CHECKED)) {
			CheckBox checkBox = (CheckBox) v.findViewById(R.id.restore_list_item_chkbox);
			// The checkbox is flipped in place and the same state is stored in the adapter.
			boolean bChecked = !checkBox.isChecked();
			checkBox.setChecked(bChecked);
			mAdapter.setChecked(position, bChecked);
			// Unchecking a row restores the "select all" label and disables delete once nothing
			// selectable is checked; checking a row enables delete and switches the label when all
			// rows are checked.
			if (!bChecked) {
				mBtnSelect.setText(R.string.selectall);

				if (isAllChecked(false)) {
					mBtnDelete.setEnabled(false);
				}
			} else {
				mBtnDelete.setEnabled(true);
				if (isAllChecked(true)) {
					mBtnSelect.setText(R.string.unselectall);
				}
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {

	}

	@SuppressWarnings("unchecked")
	public boolean onContextItemSelected(MenuItem item) {
		AdapterContextMenuInfo info;

		try {
			// A menuInfo of another type is logged, and returning false leaves the event
			// unhandled.
			info = (AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			MyLogger.logE(CLASS_TAG, "bad menuInfo");
			e.printStackTrace();
			return false;
		}

		switch (item.getItemId()) {
		case MENU_ITEM_DELETE:
			// info.id is used as the list position.
			int position = (int) info.id;
			Map<String, Object> values = (HashMap<String, Object>) getListView()
					.getItemAtPosition(position);
			File file = (File) values.get("file");
			file.delete();
			mAdapterMapList.remove(position);
			mAdapter.notifyDataSetChanged();
			return true;

		default:
			return false;
		}
	}

	/**
	 * Returns whether every selectable row has a checked state equal to bCheck, skipping header
	 * rows and counting cloud rows only when they hold data. So true means all are selected and
	 * false means none are; an empty list gives true for both. With three local rows and one
	 * checked, both calls return false.
	 */
	private boolean isAllChecked(boolean bCheck) {
		boolean bAll = true;
		for (Map<String, Object> map : mAdapterMapList) {
			BackupFilePreview item = (BackupFilePreview) map.get("file");
			StorageItemData storageData = item.getStorageData();
			int type = storageData.getType();
			if (item.getFirstFlag()) {
				continue;
			}
			// cloud items only count when they hold data
			else if ((type == SDCardUtils.TYPE_BAIDU) || (type == SDCardUtils.TYPE_SUGAR)) {
				if (item.isHasData()) {
					if (bCheck != item.getChecked()) {
						bAll = false;
						break;
					}
				}
			} else {
				if (bCheck != item.getChecked()) {
					bAll = false;
					break;
				}
			}
		}
		return bAll;
	}

	/**
	 * Uses the same row filter as isAllChecked, so isAllChecked(x) holds after setAllChecked(x);
	 * then redraws the list.
	 */
	private void setAllChecked(boolean bCheck) {
		for (Map<String, Object> map : mAdapterMapList) {
			BackupFilePreview item = (BackupFilePreview) map.get("file");
			StorageItemData storageData = item.getStorageData();
			int type = storageData.getType();
			if (item.getFirstFlag()) {
				continue;
			}
			else if ((type == SDCardUtils.TYPE_BAIDU) || (type == SDCardUtils.TYPE_SUGAR)) {
				if (item.isHasData()) {
					item.setChecked(bCheck);
				}
			} else {
				item.setChecked(bCheck);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Walks the combined list from the end, so removing row i leaves the unvisited rows in place.
	 * A checked local row is deleted from disk and removed from both the combined and local lists,
	 * and one index serves both because local rows always start the combined list. Checked cloud
	 * rows stay in the list; their paths are joined with ";;" and sent as one delete request per
	 * service after the loop.
	 */
	private void deleteFiles() {
		int nCount = mAdapterMapList.size();
		boolean bIsFirstBaidu = true;
		boolean bIsFirstSugar = true;
		String strBaidu = "";
		String strSugar = "";
		BackupFilePreview item = null;
		// nCount is read again after each step, so the loop stops once the list is empty.
		for (int i = nCount - 1; nCount > 0 && i >= 0; i--, nCount = mAdapterMapList.size()) {
			Map<String, Object> map = mAdapterMapList.get(i);
			item = (BackupFilePreview) map.get("file");
			if (item.getChecked()) {
				StorageItemData storageData = item.getStorageData();
				int type = storageData.getType();
				if (type == SDCardUtils.TYPE_BAIDU) {
					if (bIsFirstBaidu) {
						bIsFirstBaidu = false;
						strBaidu = item.getStorageData().getPath();
					} else {
						// Checked Baidu rows at indices 6 and 5 with paths /b and /a are visited
						// in that order, giving "/b;;/a".
						strBaidu = strBaidu + ";;" + item.getStorageData().getPath();
					}
				} else if (type == SDCardUtils.TYPE_SUGAR) {
					if (bIsFirstSugar) {
						bIsFirstSugar = false;
						strSugar = item.getStorageData().getPath();
					} else {
						strSugar = strSugar + ";;" + item.getStorageData().getPath();
					}
				} else {
					File file = item.getFile();
					if (file != null) {
						file.delete();
						int position = getItemStorageType(i);
						// The deleted row's storage type picks which count to lower, and neither
						// count goes below zero.
						if (position == SDCardUtils.TYPE_INTERNAL) {
							if (mInternalCount > 0) {
								mInternalCount--;
							}
						} else if (position == SDCardUtils.TYPE_SDCARD) {
							if (mSdCardCount > 0) {
								mSdCardCount--;
							}
						}

						mAdapterMapLocalList.remove(i);
						mAdapterMapList.remove(i);
					}

				}
			}
			// Once a storage's count reaches zero, its header row is removed from both lists and i
			// drops by one, which keeps i on the same row when the header lies before it.
			if (mInternalCount == 0) {
				int index = getFirstFlagItem(SDCardUtils.TYPE_INTERNAL);
				if (index != -1) {
					mAdapterMapLocalList.remove(index);
					mAdapterMapList.remove(index);
					i--;
				}
			}

			if (mSdCardCount == 0) {
				int index = getFirstFlagItem(SDCardUtils.TYPE_SDCARD);
				if (index != -1) {
					mAdapterMapLocalList.remove(index);
					mAdapterMapList.remove(index);
					i--;
				}
			}
		}

		// One request per service, sent only when at least one of its rows was checked.
		if (!bIsFirstBaidu) {
			requestTaskDeleteFile(SDCardUtils.TYPE_BAIDU, strBaidu);
		}

		if (!bIsFirstSugar) {
			requestTaskDeleteFile(SDCardUtils.TYPE_SUGAR, strSugar);
		}

		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns -1 when the row holds no preview.
	 */
	private int getItemStorageType(int position) {
		Map<String, Object> map = mAdapterMapList.get(position);
		BackupFilePreview item = (BackupFilePreview) map.get("file");
		if (item != null) {
			return item.getStorageData().getType();
		} else {
			return -1;
		}
	}

	/**
	 * Index of the first header row of the given storage type, or -1 if there is none.
	 */
	private int getFirstFlagItem(int type) {
		BackupFilePreview item = null;
		String key = "file";
		int nCount = mAdapterMapList.size();
		for (int i = 0; i < nCount; i++) {
			Map<String, Object> map = mAdapterMapList.get(i);
			item = (BackupFilePreview) map.get(key);
			if (item != null && item.getFirstFlag() && item.getStorageData().getType() == type) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * XOR with the two home flags, masked to those flags, flips both show-home and home-as-up.
	 * switchToNormalView flips them back, so the two calls must alternate for the bar to return to
	 * its starting state.
	 */
	private void switchToSelectView() {
		okBtn.setVisibility(View.VISIBLE);
		mActionBar.setDisplayOptions(mActionBar.getDisplayOptions()
				^ (ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME), ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_HOME);
		fmlay.setVisibility(View.VISIBLE);
		editBtn.setVisibility(View.GONE);
		titleText.setVisibility(View.GONE);

		mBtnLayout.setVisibility(View.GONE);
		getListView().setFastScrollEnabled(false);
		mAdapter.changeMode(FihRestoreListAdapter.MODE_CHECKED);
		// Rebuilds the options menu for the new mode.
		getActivity().invalidateOptionsMenu();
	}

	private void switchToNormalView() {
		mActionBar.setDisplayOptions(mActionBar.getDisplayOptions()
				^ (ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME), ActionBar.DISPLAY_HOME_AS_UP
				| ActionBar.DISPLAY_SHOW_HOME);

		fmlay.setVisibility(View.GONE);
		okBtn.setVisibility(View.GONE);
		// The edit icon gets the delete drawable and, in normal mode, enters select mode when
		// tapped.
		editBtn.setImageResource(R.drawable.ic_menu_delete);
		titleText.setVisibility(View.VISIBLE);

		mBtnLayout.setVisibility(View.GONE);
		getListView().setFastScrollEnabled(false);
		mAdapter.changeMode(FihRestoreListAdapter.MODE_NORMAL);
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Public way out of checked mode; does nothing in normal mode.
	 */
	public void switchListMode() {
		if (mAdapter.isMode(FihRestoreListAdapter.MODE_CHECKED)) {
			switchToNormalView();
		}
	}

	public int getAdapterMode() {
		return mAdapter.getMode();
	}

	private void showDeleteConfirmDlg() {
		// With no selectable row checked, a toast replaces the dialog; the activity reports the
		// answer back through handleDialog.
		if (isAllChecked(false)) {
			Toast.makeText(getActivity(), getString(R.string.no_select), Toast.LENGTH_SHORT).show();
		} else {
			getActivity().showDialog(Constants.DialogID.DLG_DELETE_CONFIRM);
		}
	}

	/**
	 * The delete confirmation removes the checked rows and then returns to normal mode.
	 */
	public void handleDialog(int dlgId, boolean isOK) {
		switch (dlgId) {
		case Constants.DialogID.DLG_DELETE_CONFIRM:
			deleteFiles();
			switchToNormalView();
			break;
		default:
			break;
		}
	}

	public void loadNetWorkListFile() {
	}

	/**
	 * Turns cached cloud rows into one header row plus one data row per entry. netData must not be
	 * empty, because its first entry gives the service: "Baidu" maps to TYPE_BAIDU, "SugarSync" to
	 * TYPE_SUGAR, anything else to -1. Data rows are marked logged in and holding data, and their
	 * backup time is parsed from the display name.
	 */
	private List<BackupFilePreview> handleNetScanResults(List<FolderInfo> netData) {

		FolderInfo info = netData.get(0);
		String strCloudServerType = info.cloudServer;
		int type = -1;

		if (strCloudServerType.equals("Baidu")) {
			type = SDCardUtils.TYPE_BAIDU;
		} else if (strCloudServerType.equals("SugarSync")) {
			type = SDCardUtils.TYPE_SUGAR;
		}

		List<BackupFilePreview> networkItems = new ArrayList<BackupFilePreview>();

		// add item 1
		BackupFilePreview file01 = new BackupFilePreview(null);
		StorageItemData itemData01 = new StorageItemData();
		itemData01.setName(netData.get(0).cloudServer);
		itemData01.setType(type);
		file01.setStorageData(itemData01);
		file01.setFirstFlag(true);
		networkItems.add(file01);

		for (FolderInfo item : netData) {
			BackupFilePreview file = new BackupFilePreview(null);
			StorageItemData itemData = new StorageItemData();
			itemData.setName(item.cloudServer);
			itemData.setPath(item.fullPath);
			itemData.setType(type);
			file.setBackupTime(getTimeFromName(item.name));
			file.setStorageData(itemData);
			file.setFirstFlag(false);
			file.setHasLogin(true);
			file.setHasData(true);
			file.setFileSize(item.size);
			networkItems.add(file);
		}
		return networkItems;
	}

	private void addBaiduResultsAsPreferences(List<BackupFilePreview> items) {
		if (items != null) {
			mAdapterMapBaiduList.clear();
			for (BackupFilePreview item : items) {
				Map<String, Object> values = new HashMap<String, Object>();
				values.put("file", item);
				mAdapterMapBaiduList.add(values);
			}
			LocalListAndNetworkList(mAdapterMapLocalList, mAdapterMapBaiduList, mAdapterMapSugarList);
		}
	}

	/**
	 * With no usable listing the Baidu group still shows a header and one row without data that
	 * records whether a network is up and whether the helper is bound and logged in.
	 */
	private void addBaiduNoResultsAsPreferences() {

		List<BackupFilePreview> networkItems = new ArrayList<BackupFilePreview>();

		// add item 1
		BackupFilePreview file01 = new BackupFilePreview(null);
		StorageItemData itemData01 = new StorageItemData();
		itemData01.setName("Baidu");
		itemData01.setType(SDCardUtils.TYPE_BAIDU);
		file01.setStorageData(itemData01);
		file01.setFirstFlag(true);
		networkItems.add(file01);

		// add item 2
		BackupFilePreview file = new BackupFilePreview(null);
		StorageItemData itemData = new StorageItemData();
		itemData.setName("Baidu");
		itemData.setType(SDCardUtils.TYPE_BAIDU);
		file.setStorageData(itemData);
		file.setFirstFlag(false);
		file.setHasNetwork(isNetworkAvailable(getActivity()));
		file.setHasLogin(isBaiduHasLogin());
		file.setHasData(false);
		networkItems.add(file);

		mAdapterMapBaiduList.clear();
		for (BackupFilePreview item : networkItems) {
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("file", item);
			mAdapterMapBaiduList.add(values);
		}

		LocalListAndNetworkList(mAdapterMapLocalList, mAdapterMapBaiduList, mAdapterMapSugarList);
	}

	private void addSugarResultsAsPreferences(List<BackupFilePreview> items) {
		if (items != null) {
			mAdapterMapSugarList.clear();
			for (BackupFilePreview item : items) {
				Map<String, Object> values = new HashMap<String, Object>();
				values.put("file", item);
				mAdapterMapSugarList.add(values);
			}
			LocalListAndNetworkList(mAdapterMapLocalList, mAdapterMapBaiduList, mAdapterMapSugarList);
		}
	}

	/**
	 * Same placeholder group as for Baidu, built for SugarSync.
	 */
	private void addSugarNoResultsAsPreferences() {

		List<BackupFilePreview> networkItems = new ArrayList<BackupFilePreview>();

		// add item 1
		BackupFilePreview file01 = new BackupFilePreview(null);
		StorageItemData itemData01 = new StorageItemData();
		itemData01.setName("SugarSync");
		itemData01.setType(SDCardUtils.TYPE_SUGAR);
		file01.setStorageData(itemData01);
		file01.setFirstFlag(true);
		networkItems.add(file01);

		// add item 2
		BackupFilePreview file = new BackupFilePreview(null);
		StorageItemData itemData = new StorageItemData();
		itemData.setName("SugarSync");
		itemData.setType(SDCardUtils.TYPE_SUGAR);
		file.setStorageData(itemData);
		file.setFirstFlag(false);
		file.setHasNetwork(isNetworkAvailable(getActivity()));
		file.setHasLogin(isSugarHasLogin());
		file.setHasData(false);
		networkItems.add(file);

		mAdapterMapSugarList.clear();
		for (BackupFilePreview item : networkItems) {
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("file", item);
			mAdapterMapSugarList.add(values);
		}

		LocalListAndNetworkList(mAdapterMapLocalList, mAdapterMapBaiduList, mAdapterMapSugarList);
	}

	/**
	 * Built once and reused. Touch cannot cancel it and the search key is consumed; back, on key
	 * up, dismisses the dialog and cancels the running download, and is reported as not consumed.
	 */
	private ProgressDialog downloadFileDialog() {
		if (mDownloadFileDialog == null) {
			mDownloadFileDialog = new ProgressDialog(getActivity());
			mDownloadFileDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDownloadFileDialog.setTitle(getString(R.string.downloadfile));
			mDownloadFileDialog.setCancelable(false);
			mDownloadFileDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean bRet = false;
					switch (keyCode) {
					case KeyEvent.KEYCODE_SEARCH:
						bRet = true;
						break;
					case KeyEvent.KEYCODE_BACK:
						bRet = false;
						if (event.getAction() == KeyEvent.ACTION_UP) {
							if (mDownloadFileDialog != null && mDownloadFileDialog.isShowing()) {
								mDownloadFileDialog.dismiss();
								mDownloadFileDialog = null;
								requestTaskCancelDownloadFile();
							}
						}
						break;
					default:
						break;
					}
					return bRet;
				}
			});
			mDownloadFileDialog.setMax(100);
		}
		return mDownloadFileDialog;
	}

	/**
	 * Shows the progress dialog before the request starts, and stores the source path and service
	 * for a later cancel and for opening the result.
	 */
	public void downloadFile(String scrPath, String desPath, int cloudServer) {
		if (mDownloadFileDialog == null) {
			mDownloadFileDialog = downloadFileDialog();
		}
		mDownloadFileDialog.show();
		mCurrentDownloadType = cloudServer;
		mScrDownloadPath = scrPath;
		requestTaskDownloadFile(scrPath, desPath, cloudServer);
	}

	/**
	 * Reads every cursor row into a FolderInfo; getColumnIndex gives -1 for a missing column.
	 * LastModified is in seconds and is multiplied by 1000 before formatting, so 1000 becomes
	 * 1000000 ms.
	 */
	private List<FolderInfo> ListFolderfromDB(Cursor cursor) {
		List<FolderInfo> folders = new ArrayList<FolderInfo>();

		int fullPathnamePosition = cursor.getColumnIndex("fullPath");
		int sizePosition = cursor.getColumnIndex("Size");
		int isFolderposition = cursor.getColumnIndex("Folder_File_Type");
		int cloudServerPosition = cursor.getColumnIndex("CloudServer");
		int lastModifiedTimePostion = cursor.getColumnIndex("LastModified");
		int displaynamePosition = cursor.getColumnIndex("DisplayName");

		long time;
		FolderInfo info = null;

		cursor.moveToFirst();
		// moveToFirst, then one moveToNext per row, bounded by getCount.
		for (int i = 0; i < cursor.getCount(); i++) {
			info = new FolderInfo();

			info.cloudServer = cursor.getString(cloudServerPosition);
			info.fullPath = cursor.getString(fullPathnamePosition);
			info.size = cursor.getInt(sizePosition);
			time = cursor.getLong(lastModifiedTimePostion);
			info.time = Utils.convertDate(getActivity(), time * 1000);
			info.name = cursor.getString(displaynamePosition);

			folders.add(info);
			cursor.moveToNext();
		}
		return folders;
	}

	/**
	 * Starts a local scan and, when the cloud agent is present, has a Timer thread post
	 * REFRESH_LIST after 200 ms. The task cancels its own timer after that one run, and going
	 * through mHandler runs refreshNetworkList on the handler's thread.
	 */
	public void onStart() {
		super.onStart();

		if (mAdapter.isMode(FihRestoreListAdapter.MODE_NORMAL)) {
			startScanFiles();

			if (Constants.mIsCloudAgentExist) {
				final Timer mTimer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						Message msg = new Message();
						msg.what = REFRESH_LIST;
						mHandler.sendMessage(msg);
						mTimer.cancel();
					}
				};
				mTimer.schedule(task, 200);
			}
		}
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * Rebuilds the combined list in a fixed order: the local rows, then the second list, then the
	 * third, skipping null or empty ones; callers pass the Baidu and SugarSync lists. The edit
	 * button is shown only when there is at least one row, and only once initActionBar has created
	 * it.
	 */
	public void LocalListAndNetworkList(List<Map<String, Object>> mAdapterLocalList,
			List<Map<String, Object>> mAdapterNetworkList, List<Map<String, Object>> mAdapterGoogleMap) {

		if (mAdapterMapList != null) {
			mAdapterMapList.clear();
		}

		if (mAdapterLocalList != null && mAdapterLocalList.size() > 0) {
			mAdapterMapList.addAll(mAdapterLocalList);
		}

		if (mAdapterNetworkList != null && mAdapterNetworkList.size() > 0) {
			mAdapterMapList.addAll(mAdapterNetworkList);
		}

		if (mAdapterGoogleMap != null && mAdapterGoogleMap.size() > 0) {
			mAdapterMapList.addAll(mAdapterGoogleMap);
		}

		if (mAdapterMapList.size() == 0) {
			if (editBtn != null) {
				editBtn.setVisibility(View.GONE);
			}
		} else {
			if (editBtn != null) {
				editBtn.setVisibility(View.VISIBLE);
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * A non-null 18-character name containing ".zip" is split by position, so "abcdefghijklmn.zip"
	 * becomes "abcd-ef-gh  ij:kl:mn" with two spaces in the middle; any other name gives the text
	 * "null".
	 */
	public String getTimeFromName(String str) {
		String timeStr = "null";
		if (str.contains(".zip") && str.length() == 18) {
			timeStr = str.substring(0, 4) + "-" + str.substring(4, 6) + "-" + str.substring(6, 8) + "  "
					+ str.substring(8, 10) + ":" + str.substring(10, 12) + ":" + str.substring(12, 14);
		}
		return timeStr;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * For each service, a bound, logged-in helper gets a file-list request from its root
	 * directory, and the outcome comes back as NETWORK_FINISHED. Otherwise that service's
	 * placeholder group is shown, and with no network both placeholder groups are shown.
	 */
	public void refreshNetworkList() {
		if (Constants.mIsCloudAgentExist) {
			if (isNetworkAvailable(getActivity())) {
				if (mBaiduHelper.mIsBound && mBaiduHelper.isLoginAccount()) {
					RequestTask task = new RequestTask();
					task.setCallback(mBaiduCloudCallback);
					task.setTastID(CloudRequestHelper.REQ_TYPE_FILELIST);
					if(Utils.isMG2(getActivity())){
						task.setStrSourceFullPath(Constants.MANGO_DIR_ROOT);						
					}else{
						task.setStrSourceFullPath(Constants.BAIDU_DIR_ROOT);
					}
					mBaiduHelper.startRequest(task);
				} else {
					addBaiduNoResultsAsPreferences();
				}

				if (mSugarHelper.mIsBound && mSugarHelper.isLoginAccount()) {
					RequestTask task = new RequestTask();
					task.setCallback(mSugarCloudCallback);
					task.setTastID(CloudRequestHelper.REQ_TYPE_FILELIST);
					task.setStrSourceFullPath("/SugarSync/magicBriefcase");
					mSugarHelper.startRequest(task);
				} else {
					addSugarNoResultsAsPreferences();
				}

			} else {
				addBaiduNoResultsAsPreferences();
				addSugarNoResultsAsPreferences();
			}
		}
	}

	/**
	 * Null paths are only logged, and the request is still built and sent; a type other than the
	 * two services sends nothing.
	 */
	public void requestTaskDownloadFile(String scrPath, String desPath, int cloudServer) {

		if (scrPath == null) {
			MyLogger.logW(TAG, "Nullpoint requestTaskDownloadFile scrPath");
		}

		if (desPath == null) {
			MyLogger.logW(TAG, "Nullpoint requestTaskDownloadFile desPath");
		}

		RequestTask task = new RequestTask();
		task.setTastID(CloudRequestHelper.REQ_TYPE_DOWNLOADFILE);
		task.setStrSourceFullPath(scrPath);
		task.setStrTargetFullPath(desPath);

		switch (cloudServer) {
		case SDCardUtils.TYPE_BAIDU:
			task.setCallback(mBaiduCloudCallback);
			mBaiduHelper.startRequest(task);
			break;
		case SDCardUtils.TYPE_SUGAR:
			task.setCallback(mSugarCloudCallback);
			mSugarHelper.startRequest(task);
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the path and type that downloadFile stored.
	 */
	public void requestTaskCancelDownloadFile() {
		RequestTask task = new RequestTask();
		task.setTastID(CloudRequestHelper.REQ_TYPE_CANCELDOWNLOAD);
		task.setStrSourceFullPath(mScrDownloadPath);

		switch (mCurrentDownloadType) {
		case SDCardUtils.TYPE_BAIDU:
			task.setCallback(mBaiduCloudCallback);
			mBaiduHelper.startRequest(task);
			break;
		case SDCardUtils.TYPE_SUGAR:
			task.setCallback(mSugarCloudCallback);
			mSugarHelper.startRequest(task);
			break;
		default:
			break;
		}
	}

	// delete files
	public void requestTaskDeleteFile(int sign, String tagFilePath) {
		// tagFilePath may hold several paths joined with ";;", as built by deleteFiles, and goes
		// to the helper of the given service.
		RequestTask task = new RequestTask();
		task.setTastID(CloudRequestHelper.REQ_TYPE_DELETEFILE);
		task.setStrTargetFullPath(tagFilePath);
		switch (sign) {
		case SDCardUtils.TYPE_BAIDU:
			task.setCallback(mBaiduCloudCallback);
			mBaiduHelper.startRequest(task);
			break;
		case SDCardUtils.TYPE_SUGAR:
			task.setCallback(mSugarCloudCallback);
			mSugarHelper.startRequest(task);
			break;
		default:
			break;
		}
	}

	/**
	 * True as soon as any network reported by ConnectivityManager is CONNECTED; false for a null
	 * context, a missing manager or no connected network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean available = false;
		if (context == null) {
			return available;
		}
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return available;
		} else {
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null) {
				for (int i = 0; i < info.length; i++) {
					if (info[i].getState() == NetworkInfo.State.CONNECTED) {
						return true;
					}
				}
			}
		}
		return available;
	}

	/**
	 * Counts as logged in only when the helper exists, is bound and reports a logged-in account.
	 */
	public boolean isBaiduHasLogin() {
		if (mBaiduHelper != null && mBaiduHelper.mIsBound
				&& mBaiduHelper.isLoginAccount()) {
			return true;
		} else {
			return false;
		}
	}

	public boolean isSugarHasLogin() {
		if (mSugarHelper != null && mSugarHelper.mIsBound
				&& mSugarHelper.isLoginAccount()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds new custom action bar views on each call and wires them. The edit icon enters select
	 * mode from normal mode and asks to delete otherwise, the ok icon asks to delete, and the
	 * select frame opens a popup that clears or checks all rows. The ok icon and the frame start
	 * hidden.
	 */
	public void initActionBar() {
		mActionBar = getActivity().getActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View customActionBarView = inflater.inflate(R.layout.zzzz_restore_actionbar, null);
			fmlay = (FrameLayout) customActionBarView.findViewById(R.id.backup_btn);
			titleText = (TextView) customActionBarView.findViewById(R.id.title);
			editBtn = (ImageView) customActionBarView.findViewById(R.id.icon_edit);
			okBtn = (ImageView) customActionBarView.findViewById(R.id.icon_ok);
			okBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					showDeleteConfirmDlg();
				}
			});
			editBtn.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					if (mAdapter.isMode(FihRestoreListAdapter.MODE_NORMAL)) {
						switchToSelectView();
					} else {
						showDeleteConfirmDlg();
					}
				}
			});
			fmlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isAllChecked(true)) {
						showPopupmenuSelectall(v);
					} else {
						showPopupmenuUnSelectall(v);
					}
				}
			});
			okBtn.setVisibility(View.GONE);
			fmlay.setVisibility(View.GONE);

			// The first setCustomView gives the view ActionBar.LayoutParams, which are read back,
			// given left gravity and applied again.
			mActionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			ActionBar.LayoutParams lp = (ActionBar.LayoutParams) customActionBarView.getLayoutParams();
			lp.gravity = Gravity.LEFT;
			mActionBar.setCustomView(customActionBarView, lp);
			// The mask limits the change to DISPLAY_SHOW_CUSTOM, and XOR with 0xf touches only the
			// low four bits, so that flag stays set and the custom view is shown while the other
			// options stay as set above.
			mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM ^ 0xf, ActionBar.DISPLAY_SHOW_CUSTOM);
		}

	}

	// applicable for showPopupmenu
	private void showPopupmenuSelectall(View v) {
		// Shown when every selectable row is checked; picking any item clears all the checks,
		// resets the bottom label and disables delete.
		mPopupMenu = new PopupMenu(getActivity(), v);
		MenuInflater inflater = mPopupMenu.getMenuInflater();
		inflater.inflate(R.menu.popup_selectall, mPopupMenu.getMenu());
		mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				setAllChecked(false);
				mBtnSelect.setText(R.string.selectall);
				mBtnDelete.setEnabled(false);
				return true;
			}
		});
		mPopupMenu.show();
	}

	// applicable for showPopupmenu
	private void showPopupmenuUnSelectall(View v) {
		// Shown when some selectable row is unchecked; picking any item checks all rows and
		// enables delete.
		mPopupMenu = new PopupMenu(getActivity(), v);
		MenuInflater inflater = mPopupMenu.getMenuInflater();
		inflater.inflate(R.menu.popup_unselectall, mPopupMenu.getMenu());
		mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			public boolean onMenuItemClick(MenuItem item) {
				setAllChecked(true);
				mBtnSelect.setText(R.string.unselectall);
				mBtnDelete.setEnabled(true);
				return true;
			}
		});
		mPopupMenu.show();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Home finishes the activity, and the item is still passed to the superclass.
		case android.R.id.home:
			getActivity().finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
