/*
 * Lists the backups kept on one cloud storage provider, picked by isBaiduOrSuarSyc, and lets the
 * user download one for restore or select several and delete them. getRequestHelper creates and
 * binds the provider's request helper. The helper's CloudCallback methods only post Messages to
 * mHandler, and handleMessage does all dialog, toast and reload work. Rows come from a
 * CursorLoader on the provider's content URI. onLoadFinished turns each cursor row into a
 * BackupFilePreview, stores it under the "file" key of a map, and merges the maps into
 * mAdapterMapList, which backs the adapter. mIsLoadData gates those loader results: stopLoadData
 * sets it while rows are being selected or a download or delete is running, and startLoadData
 * clears it and restarts the loader.
 */
package com.melrolia.backuptool.CloudClient;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.backuptool.AppRestoreActivity;
import com.melrolia.backuptool.CloudClient.exception.CloudError;
import com.melrolia.backuptool.CloudClient.module.CloudStoreInfo;
import com.melrolia.backuptool.CloudClient.module.FolderInfo;
import com.melrolia.backuptool.CloudClient.module.RequestTask;
import com.melrolia.backuptool.FihRestoreListAdapter;
import com.melrolia.backuptool.R;
import com.melrolia.backuptool.RestoreActivity;
import com.melrolia.backuptool.StorageItemData;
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

/**
 * Download results cast the host activity to RestoreCloudActivity, so the fragment must be hosted
 * there. Delete confirmation is shown through the activity's showDialog, and deletion only runs
 * when the activity later calls handleDialog with DLG_DELETE_CONFIRM.
 */
public class RestoreCloudFragment extends ListFragment {

	/**
	 * Item id matched in onContextItemSelected; it shares the value 1 with NETWORK_FINISHED
	 * harmlessly because menu ids and Message.what codes are compared in separate places.
	 */
	private static final int MENU_ITEM_DELETE = 1;
	/**
	 * Message.what codes handled by mHandler; both cloud callbacks post these, so the five values
	 * must stay distinct from each other.
	 */
	public static final int NETWORK_FINISHED = 1 ;
	public static final int NETWORK_DOWNLOADFILE_FINISHED =2;
	public static final int NETWORK_DOWNLOADFILE_PROCESS =3;
	public static final int NETWORK_DELETE =4;
	public static final int REFRESH_LIST = 5;
	protected static final String TAG = "BaiduCloudRequestHelper";

	private FihRestoreListAdapter mAdapter;
	private Activity mRestoreActivity;
	private BackupFileScanner mFileScanner;
	private Button mBtnSelect;
	private Button mBtnDelete;
	/**
	 * getRequestHelper creates only one of these two helpers, chosen by isBaiduOrSuarSyc; the
	 * other stays null, and every request method checks for null before calling startRequest.
	 */
	public BaiduCloudRequestHelper mBaiduHelper;
	public SugarSyncCloudRequestHelper mSugarHelper;
	private List<Map<String, Object>> mAdapterMapList;
	private Handler mHandler;
	private ProgressDialog mDeleteDialog;
	private ProgressDialog mLoadFileListDialog;
	private ProgressDialog mDownloadFileDialog;
	/**
	 * Source path of the latest download, kept so requestTaskCancelDownloadFile can name the same
	 * path when the user backs out of the progress dialog.
	 */
	public String mScrDownloadPath;
	
	private ActionBar mActionBar;
	public PopupMenu mPopupMenu;
	private FrameLayout fmlay;
	/**
	 * True selects the TYPE_BAIDU helper, loader id 0 and list; false selects TYPE_SUGAR, loader
	 * id 1 and list. onCreate restores it from saved state, then onViewCreated overrides it with
	 * the fragment argument when one is present.
	 */
	private boolean isBaiduOrSuarSyc = true;
	private TextView titleText;
	private ImageView editBtn;
	private ImageView okBtn;
	/**
	 * Per-provider row lists. LocalListAndNetworkList copies both of them, Baidu first, into
	 * mAdapterMapList every time either list is rebuilt.
	 */
	private List<Map<String, Object>> mAdapterMapBaiduList;
	private List<Map<String, Object>> mAdapterMapSugarList;
	
	private List<Map<String, Object>> mAdapterMapPerList;
    private List<Map<String, Object>> mAdapterMapAppList;
	private ProgressBar mLoadingBar;
	private LinearLayout mBtnLayout;
	/**
	 * When false, both onLoadFinished callbacks return before touching the rows, so the check
	 * marks made in selection mode are not wiped out by a reload.
	 */
	private boolean mIsLoadData = true;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Key written by onSaveInstanceState; the field default of true applies when there is no
		// saved state.
		if(savedInstanceState !=null){
			isBaiduOrSuarSyc = savedInstanceState.getBoolean("onSaveInstanceState");
		}
		setHasOptionsMenu(true);
		// initActionBar runs here and again in onCreateView; each run inflates a fresh custom bar
		// and reassigns fmlay, titleText, editBtn and okBtn, so the views from the last run are
		// the ones in use.
		initActionBar();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registers the list for long-press context menus, which are handled by
		// onContextItemSelected.
		super.registerForContextMenu(getListView());
		// init must come first: it creates mHandler and mAdapter, and the mode check below and
		// every callback depend on both.
		init();
		mIsLoadData = true;
		// Loaders start only in normal mode and only when the cloud agent exists. Ids 0 and 1 must
		// match the ids that startLoadData passes to restartLoader, or a restart would create a
		// second loader.
		if(mAdapter.isMode(FihRestoreListAdapter.MODE_NORMAL) && Constants.mIsCloudAgentExist){
			if(isBaiduOrSuarSyc && isLoadData()){
				getLoaderManager().initLoader(0, null, mBaiduCursorLoader);
			}
			if(!isBaiduOrSuarSyc && isLoadData()){
				getLoaderManager().initLoader(1, null, mSugarCursorLoader);
			}
		}
		// Runs at once whether or not the helper has bound yet. If it is not bound, getBaiduData
		// or getSuagrData shows placeholder rows, and the hasBound callback later posts
		// REFRESH_LIST to run this again.
		refreshNetworkList();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.restore_multiselect_file, container, false);
		mBtnSelect = (Button) view
				.findViewById(R.id.select_button);
		mBtnDelete = (Button) view
				.findViewById(R.id.delete_button);
		mLoadingBar = (ProgressBar) view.findViewById(R.id.loading_progressbar);
		mBtnLayout = (LinearLayout)view.findViewById(R.id.btn_layout);
		// The bottom button bar starts hidden, and both view switches keep it hidden; the action
		// bar's ok button and select frame do the same work.
		mBtnLayout.setVisibility(View.GONE);
		mBtnSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
					// isAllChecked skips header rows, cloud rows without data and application
					// rows, so this toggle only flips real backup rows. Delete is enabled exactly
					// when they end up checked.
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

		mBtnDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDeleteConfirmDlg();
			}
		});
		initActionBar();
		return view;
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        // getArguments must be non-null here. The current flag is passed as the default, so a
        // value restored from saved state survives when the argument is missing.
        isBaiduOrSuarSyc = bundle.getBoolean(Constants.WHAT_CLOUT,isBaiduOrSuarSyc);
        getRequestHelper();
	} 
	/**
	 * Besides binding, this sets mStorageType, which startLoadData, addApplicationAsPreferences
	 * and the app-restore intent all read. Without a cloud agent it returns early and mStorageType
	 * stays -1.
	 */
	private void getRequestHelper(){
	    if(!Constants.mIsCloudAgentExist){
             return;
        }
        if (isBaiduOrSuarSyc) {
            mStorageType = SDCardUtils.TYPE_BAIDU;
            mBaiduHelper = (BaiduCloudRequestHelper) BaiduCloudRequestHelper.newInstance(getActivity());
            mBaiduHelper.setCloudCallback(mBaiduCloudCallback);
            mBaiduHelper.bindService();
        } else {
            mStorageType = SDCardUtils.TYPE_SUGAR;
            mSugarHelper = (SugarSyncCloudRequestHelper) SugarSyncCloudRequestHelper.newInstance(getActivity());
            mSugarHelper.setCloudCallback(mSugarCloudCallback);
            mSugarHelper.bindService();
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mFileScanner != null) {
			mFileScanner.setHandler(null);
		}
	}
	/**
	 * After this, both helpers are null, so isBaiduHasLogin and isSugarHasLogin report false and
	 * the request methods return without sending anything.
	 */
	public void destoryHelper() {
	    if(!Constants.mIsCloudAgentExist){
	        return ;
	    }
		if (mBaiduHelper != null) {
			mBaiduHelper.finish();
			mBaiduHelper = null;
		}
		if (mSugarHelper != null) {
			mSugarHelper.finish();
			mSugarHelper = null;
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if (mFileScanner != null) {
			mFileScanner.quitScan();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!Constants.mIsCloudAgentExist){
	         return ;
	    }
		// Rebinds when a helper exists but its icloudService is null. The Baidu check depends on
		// the flag; the else branch checks only that mSugarHelper exists and has no service.
		if (isBaiduOrSuarSyc && (mBaiduHelper != null) && (mBaiduHelper.icloudService == null)) {
			getRequestHelper();
		} else if ((mSugarHelper != null) && (mSugarHelper.icloudService == null)) {
			getRequestHelper();
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void init() {
		initHandler();
		initAdapter();
		mRestoreActivity = getActivity();
	}

	/**
	 * The adapter holds a reference to mAdapterMapList, and every later update edits that same
	 * list in place and then calls notifyDataSetChanged, so the field must never be replaced by a
	 * new list.
	 */
	private void initAdapter() {
		mAdapterMapList = new ArrayList<Map<String, Object>>();
		mAdapterMapBaiduList = new ArrayList<Map<String, Object>>();
		mAdapterMapSugarList = new ArrayList<Map<String, Object>>();
		mAdapter = new FihRestoreListAdapter(getActivity(), mAdapterMapList);
		setListAdapter(mAdapter);
		ListView listView = getListView();
		listView.setFooterDividersEnabled(false);
        listView.setHeaderDividersEnabled(false);
        // The list stays hidden behind mLoadingBar until a loader's onLoadFinished shows it again.
        getListView().setVisibility(View.GONE);//show loadBar
	}

	private void initHandler() {
		// Created in onActivityCreated on the main thread, so the default constructor binds it to
		// that thread's looper. handleMessage therefore runs UI work safely for callbacks posted
		// from any thread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case NETWORK_FINISHED:
					CloudError cloudError = new CloudError(
							getActivity());
					// arg1 carries the file-list request state, which CloudError turns into user
					// feedback. The rows themselves arrive through the CursorLoader, not through
					// this message.
					cloudError.showResult(msg.arg1, 0);
				    break;
				case NETWORK_DOWNLOADFILE_FINISHED:
					// Only acts while the progress dialog is still showing. If the user dismissed
					// it with the back key, the field is already null, so a late result only
					// triggers the reload below.
					if (mDownloadFileDialog != null && mDownloadFileDialog.isShowing()) {
						mDownloadFileDialog.dismiss();
						mDownloadFileDialog = null;
                        MyLogger.logD(TAG, "NETWORK_DOWNLOADFILE_FINISHED  activity.showItemDetail");
                        // arg1 == 0 means the helper reported success. The file at msg.obj must
                        // also exist and be non-empty before its detail is shown; for example, a
                        // zero-length file shows the failure toast.
                        if(msg.arg1 == 0){
                            File fileDownload = new File((String)msg.obj);
                            if(fileDownload != null && fileDownload.isFile() && fileDownload.length() > 0){
                                Toast.makeText(getActivity(), getString(R.string.downloadfile_success),
                                        Toast.LENGTH_SHORT).show();
                                RestoreCloudActivity activity = (RestoreCloudActivity) mRestoreActivity;
                                activity.showItemDetail(fileDownload.getName(), fileDownload.length(), (String) msg.obj,
                                        mCurrentDownloadType);
                            }else{
                                Toast.makeText(getActivity(), getString(R.string.downloadfile_fail),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }else{
                            Toast.makeText(getActivity(), getString(R.string.downloadfile_fail),
                                    Toast.LENGTH_SHORT).show();
                        }
					}
					// Reverses the stopLoadData done by requestTaskDownloadFile, whatever the
					// outcome, and reloads the list.
					startLoadData();
					break;
				case NETWORK_DOWNLOADFILE_PROCESS:
					if (mDownloadFileDialog != null && mDownloadFileDialog.isShowing()) {
						// arg2 is the progress value; the dialog's max is set to 100 in
						// downloadFileDialog, so the value is read as a percentage.
						mDownloadFileDialog.setProgress(msg.arg2);
					}
					break;
				case NETWORK_DELETE:
					// The dialog is dismissed but kept in the field, so createDeleteDlg and
					// requestTaskDeleteFile reuse it next time.
					if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
						mDeleteDialog.dismiss();
					}
					int iResult = msg.arg1;
					if (iResult == 0) {
						Toast.makeText(getActivity(), getString(R.string.deletefile_success), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), getString(R.string.deletefile_fail), Toast.LENGTH_SHORT).show();
					}
					// Restarts the loader so the rows reflect the remote deletion;
					// requestTaskDeleteFile had stopped loading.
					startLoadData();
					break;
				case REFRESH_LIST:
					refreshNetworkList();
					break;
				default:
					break;
				}
			}
		};
	}

	/**
	 * Each method only copies its arguments into a Message for mHandler, so no UI is touched from
	 * the helper's calling thread. Upload, quota, folder and cancel results are ignored.
	 */
	private CloudCallback mBaiduCloudCallback = new CloudCallback() {
		@Override
		public void hasBound(boolean isBound) {
			// The isBound value is ignored; any bind notification triggers a full
			// refreshNetworkList on the handler.
			mHandler.sendEmptyMessage(REFRESH_LIST);
		}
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
            // arg1 (state) is not read by the handler for progress; only arg2 reaches the dialog.
            msg.what = NETWORK_DOWNLOADFILE_PROCESS;;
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
            // obj carries the destination file path that the handler checks for existence and
            // size.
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
		@Override
		public void uploadProgressCallback(int iState, int progress) {
		}
		@Override
		public void uploadFileCallback(int iState, String strTargetFilePath) {
		}

		@Override
		public void resQuota(int iState, long usage, long limit) {
		}

		@Override
		public void createFloder(int iState, String strTargetFileName) {
		}

		@Override
		public void resUploadcancelCallback(int iState, int progress,String SourceFile,String TargetFile) {
		}

		@Override
		public void resDownloadcancelCallback(int iState, int progress,String SourceFile,String TargetFile) {
		}
	};

	/**
	 * Only an unmount clears the rows; a mount leaves them alone, and they come back on the next
	 * loader result or refresh.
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

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Every row map holds its BackupFilePreview under the "file" key; the list builders in
		// this class put no other keys.
		HashMap<String, Object> values = (HashMap<String, Object>)l.getItemAtPosition(position);
		BackupFilePreview backupFile = (BackupFilePreview)values.get("file");
		int type = backupFile.getStorageData().getType();
		// Application rows open AppRestoreActivity with mStorageType as the "type" extra, but only
		// in normal mode; in checked mode they are ignored.
		if(backupFile.getDataType() == Constants.DataType.DATA_APPLICATION){
	           if (mAdapter.isMode(FihRestoreListAdapter.MODE_NORMAL)){
	               Intent intent = new Intent(); 
	               intent.putExtra("type", mStorageType);
	               intent.setClass(getActivity(), AppRestoreActivity.class);
	               startActivity(intent);
	           }
	    }else if (mAdapter.isMode(FihRestoreListAdapter.MODE_NORMAL)) {
			switch(type){
			// Local storage types show the detail screen directly, which casts the host to
			// RestoreActivity and uses the row's title view text as the date.
			case SDCardUtils.TYPE_INTERNAL:
			case SDCardUtils.TYPE_SDCARD:
					File file = backupFile.getFile();
					if (file == null) {
						return;
					}
					String filenameInternal = file.getAbsolutePath();
					TextView date = (TextView)v.findViewById(R.id.restore_list_item_title1);
					TextView view = (TextView)v.findViewById(R.id.restore_list_item_size);
					RestoreActivity activityInternal = (RestoreActivity) mRestoreActivity;
					activityInternal.showItemDetail(date.getText(), backupFile.getFileSize(), filenameInternal, type);
				break;
			case SDCardUtils.TYPE_BAIDU:
			    // Appends the ";;" separator, the same one deleteFiles puts between several paths
			    // in one request.
			    String networkFileBaidu = backupFile.getStorageData().getPath()+";;";
                // Downloads go into a hidden .Backup directory on external storage, and only when
                // mkDir reports success; otherwise the click does nothing.
                String desPathBaidu = Environment.getExternalStorageDirectory().getAbsolutePath()+"/.Backup";
                boolean isSuc = SDCardUtils.mkDir(desPathBaidu);
                if(isSuc){
                    downloadFile(networkFileBaidu ,desPathBaidu,SDCardUtils.TYPE_BAIDU);//download folder to sdcard from cloud.
                }
			    break;
			case SDCardUtils.TYPE_SUGAR:
			    // A row that is not logged in starts authentication and stops there. If doAuth
			    // throws RemoteException, the stack trace is printed and the code falls through to
			    // attempt the download anyway.
			    if(!backupFile.isHasLogin()){
			        try {
                        mSugarHelper.doAuth();
                        break;
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
			    }
                String networkFile = backupFile.getStorageData().getPath();
                String desPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/.Backup";
                boolean isSuc2 = SDCardUtils.mkDir(desPath);
                if(isSuc2){
                    downloadFile(networkFile ,desPath,SDCardUtils.TYPE_SUGAR);//download folder to sdcard from cloud.
                }
                break;
            default:
                break;
			}
		} else if (mAdapter.isMode(FihRestoreListAdapter.MODE_CHECKED)) {
			// Toggles the tapped row's checkbox and copies the new state into the adapter.
			// Unchecking resets the select button text and disables Delete once nothing selectable
			// is left checked. Checking enables Delete and shows the unselect text when every
			// selectable row is checked.
			CheckBox checkBox = (CheckBox) v.findViewById(R.id.restore_list_item_chkbox);
			checkBox.setChecked(!checkBox.isChecked());
			boolean isChecked = checkBox.isChecked();
			mAdapter.setChecked(position, isChecked);
			if (!isChecked) {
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
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// A menuInfo that is not an AdapterContextMenuInfo is logged and the item is reported
			// as not handled.
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			MyLogger.logE(TAG, "bad menuInfo");
			e.printStackTrace();
			return false;
		}
		switch (item.getItemId()) {
		case MENU_ITEM_DELETE:
			int index = (int) info.id;
			HashMap<String, Object> values = (HashMap<String, Object>) getListView()
					.getItemAtPosition(index);
			File file = (File) values.get("file");
			file.delete();
			mAdapterMapList.remove(index);
			mAdapter.notifyDataSetChanged();
			return true;
		}
		return false;
	}

	/**
	 * Returns true when every selectable row's checked state equals value. Because && binds
	 * tighter than ||, rows are skipped when they are headers, OR cloud rows without data, OR
	 * application rows. Example: rows [header, A checked, B unchecked] give false for both true
	 * and false. A list with no selectable rows gives true for both.
	 */
	private boolean isAllChecked(boolean value) {
		boolean result = true;
		for (Map<String, Object> map : mAdapterMapList) {
			BackupFilePreview fileInfo = (BackupFilePreview) map.get("file");
			StorageItemData itemData = fileInfo.getStorageData();
			int type = itemData.getType();
			if (fileInfo.getFirstFlag() || (type == SDCardUtils.TYPE_SUGAR || type == SDCardUtils.TYPE_BAIDU) && !fileInfo.isHasData() || fileInfo.getDataType() == Constants.DataType.DATA_APPLICATION) {
				continue;
			}
			if (fileInfo.getChecked() != value) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Uses the same skip rule as isAllChecked, so headers, placeholder rows and application rows
	 * are never marked checked.
	 */
	private void setAllChecked(boolean checked) {
		for (Map<String, Object> map : mAdapterMapList) {
			BackupFilePreview fileInfo = (BackupFilePreview) map.get("file");
			StorageItemData itemData = fileInfo.getStorageData();
			int type = itemData.getType();
			if (fileInfo.getFirstFlag() || (type == SDCardUtils.TYPE_SUGAR || type == SDCardUtils.TYPE_BAIDU) && !fileInfo.isHasData() || fileInfo.getDataType() == Constants.DataType.DATA_APPLICATION  ) {
				continue;
			}
			fileInfo.setChecked(checked);
		}
		mAdapter.notifyDataSetChanged();
	}
    /**
     * The local counts are decremented as deleteFiles removes rows, and a section header is
     * dropped once its count is zero. The network counts record the last cursor size for each
     * provider.
     */
    private int mInternalCount, mSdCardCount,mBaiduNetCount,mSugarNetCount;
	/**
	 * Walks the list backwards so that removing the current row does not shift rows still to be
	 * visited. Checked local files are deleted and removed at once. Checked cloud rows stay in the
	 * list; their paths are joined into one request per provider, and the list is refreshed when
	 * the result arrives.
	 */
	private void deleteFiles() {
		boolean isFirstBaidu = true;
		boolean isFirstSugar = true;
		String strBaidu = "";
		String strSugar = "";
		int length = mAdapterMapList.size();
		// The length > 0 test stops the loop if removals empty the list; length is re-read at the
		// end of each pass.
		for (int index = length - 1; (length > 0) && index >= 0; index--) {
			BackupFilePreview fileInfo = (BackupFilePreview) mAdapterMapList.get(index).get("file");
			if (fileInfo.getChecked()) {
				int type = fileInfo.getStorageData().getType();
				if (type == SDCardUtils.TYPE_BAIDU) {
					if (isFirstBaidu) {
						isFirstBaidu = false;
						// For example, with Baidu rows /a then /b checked, the backward walk
						// visits /b first and builds "/b;;/a". An empty first path is replaced
						// rather than producing a leading ";;".
						strBaidu = checkString(fileInfo.getStorageData().getPath());
					} else {
						if (checkString(strBaidu).equals("")) {
							strBaidu = checkString(fileInfo.getStorageData().getPath());
						} else {
							strBaidu = checkString(strBaidu) + ";;" + checkString(fileInfo.getStorageData().getPath());
						}
					}
				} else if (type == SDCardUtils.TYPE_SUGAR) {
					if (isFirstSugar) {
						isFirstSugar = false;
						strSugar = checkString(fileInfo.getStorageData().getPath());
					} else {
						if (checkString(strSugar).equals("")) {
							strSugar = checkString(fileInfo.getStorageData().getPath());
						} else {
							strSugar = checkString(strSugar) + ";;" + checkString(fileInfo.getStorageData().getPath());
						}
					}
				} else {
					// A local row whose file is null is neither deleted nor removed, so it stays
					// in the list after the delete.
					File file = fileInfo.getFile();
					if (file != null) {
						file.delete();
						int storageType = getItemStorageType(index);
						if (storageType == SDCardUtils.TYPE_INTERNAL && mInternalCount > 0) {
							--mInternalCount;
						} else if (storageType == SDCardUtils.TYPE_SDCARD && mSdCardCount > 0){
							--mSdCardCount;
						}
						mAdapterMapList.remove(index);
					}
				}
			}
			// Checked on every pass. Once a local count reaches zero, that type's header row is
			// removed and index is decremented to account for the shift.
			if (mInternalCount == 0) {
				int headerIndex = getFirstFlagItem(SDCardUtils.TYPE_INTERNAL);
				if (headerIndex != -1) {
					mAdapterMapList.remove(headerIndex);
					index--;
				}
			}
			if (mSdCardCount == 0) {
				int headerIndex = getFirstFlagItem(SDCardUtils.TYPE_SDCARD);
				if (headerIndex != -1) {
					mAdapterMapList.remove(headerIndex);
					index--;
				}
			}
			length = mAdapterMapList.size();
		}
		// At most one request per provider. Each request shows the delete dialog and stops
		// loading; the NETWORK_DELETE result dismisses the dialog and restarts loading.
		if (!isFirstBaidu) {
			requestTaskDeleteFile(SDCardUtils.TYPE_BAIDU, strBaidu) ;
		}
		if (!isFirstSugar) {
			requestTaskDeleteFile(SDCardUtils.TYPE_SUGAR, strSugar);
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns -1 when the row has no preview under "file".
	 */
	private int getItemStorageType(int index) {
		BackupFilePreview data = (BackupFilePreview)mAdapterMapList.get(index).get("file");
		if (data != null) {
			return data.getStorageData().getType();
		}
		return -1;
	}

	/**
	 * Index of the first header row (first flag set) of the given storage type, or -1 when that
	 * type has none.
	 */
	private int getFirstFlagItem(int type) {
		int length = mAdapterMapList.size();
		for (int i = 0; i < length; ++i) {
			BackupFilePreview data = (BackupFilePreview)mAdapterMapList.get(i).get("file");
			if (data != null && data.getFirstFlag() && data.getStorageData().getType() == type) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * XOR flips the home-as-up and show-home bits, and setDisplayOptions with the same mask
	 * changes only those bits. For example, with both bits on (4 and 2), both go off.
	 * switchToNormalView flips them back, so the two switches must alternate. stopLoadData keeps
	 * loader results from rebuilding the rows while the user selects.
	 */
	private void switchToSelectView() {
	    okBtn.setVisibility(View.VISIBLE);
	    int mask = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME;
        int curOp = mActionBar.getDisplayOptions();
        mActionBar.setDisplayOptions(curOp ^ mask, mask);
        fmlay.setVisibility(View.VISIBLE);
        editBtn.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);
        mBtnLayout.setVisibility(View.GONE);
        getListView().setFastScrollEnabled(false);
 		mAdapter.changeMode(FihRestoreListAdapter.MODE_CHECKED);
 		getActivity().invalidateOptionsMenu();
 		stopLoadData();
	}
	
	/**
	 * Restores the action bar bits flipped on entry, then startLoadData reloads the rows, which
	 * discards the selection.
	 */
	private void switchToNormalView() {
	    int mask = ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME;
        int curOp = mActionBar.getDisplayOptions();
        mActionBar.setDisplayOptions(curOp ^ mask, mask);
        fmlay.setVisibility(View.GONE);
        okBtn.setVisibility(View.GONE);
        editBtn.setImageResource(R.drawable.ic_menu_delete);
        editBtn.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        mBtnLayout.setVisibility(View.GONE);
        getListView().setFastScrollEnabled(false);
        mAdapter.changeMode(FihRestoreListAdapter.MODE_NORMAL);
		getActivity().invalidateOptionsMenu();
		startLoadData();
	}

	/**
	 * Only leaves checked mode; in normal mode it does nothing.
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
		// isAllChecked(false) is also true when there are no selectable rows, so an empty list
		// shows the same "nothing selected" toast.
		if (isAllChecked(false)) {
			Toast.makeText(getActivity(), getString(R.string.no_select),
					Toast.LENGTH_SHORT).show();
		} else {
			getActivity().showDialog(Constants.DialogID.DLG_DELETE_CONFIRM);
		}
	}

	/**
	 * isPositive is not consulted, so any call with DLG_DELETE_CONFIRM deletes the checked rows
	 * and returns to normal view; callers must only call it on confirmation.
	 */
	public void handleDialog(int id, boolean isPositive) {
		switch (id) {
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
	 * data must be non-empty, since the provider type is read from its first element; the loaders
	 * only call this when the cursor has rows. An unrecognised server string leaves type at -1.
	 * The result is a header row followed by one row per folder, with the folder's display name
	 * used as the backup time and login and data flags set.
	 */
	private List<BackupFilePreview> handleNetScanResults(List<FolderInfo> data){
		String strType = data.get(0).cloudServer;
		int type = -1;
		if(strType.equals("Baidu")){
			type = SDCardUtils.TYPE_BAIDU;
			getString(R.string.storage_baidu);
		}else if(strType.equals("SugarSync")){
			type = SDCardUtils.TYPE_SUGAR;
			getString(R.string.sugar);
		}
		List<BackupFilePreview> networkItems = new ArrayList<BackupFilePreview>();
		BackupFilePreview file01 = new BackupFilePreview(null);
		StorageItemData itemData01 = new StorageItemData();
		itemData01.setType(type);
		itemData01.setName(getString(R.string.backup_personal_data));
		file01.setStorageData(itemData01);
		file01.setFirstFlag(true);
		file01.setDataType(Constants.DataType.DATA_PERSONAL);
		networkItems.add(file01);
		for(FolderInfo info:data){
			BackupFilePreview file = new BackupFilePreview(null);
			StorageItemData itemData = new StorageItemData();
			itemData.setName(info.cloudServer);
			itemData.setPath(info.fullPath);
			itemData.setType(type);
			file.setBackupTime(info.name);
			file.setStorageData(itemData);
			file.setFirstFlag(false);
			file.setDataType(Constants.DataType.DATA_PERSONAL);
			file.setHasLogin(true);
			file.setHasData(true);
			file.setFileSize(info.size);
			networkItems.add(file);
		}
		return networkItems;
	}
	
	/**
	 * A null list leaves both the per-provider list and the merged list unchanged.
	 */
	private void addBaiduResultsAsPreferences(List<BackupFilePreview> items) {
		if (items != null) {
			mAdapterMapBaiduList.clear();
			for (BackupFilePreview item : items) {
				Map<String, Object> values = new HashMap<String, Object>();
				values.put("file", item);
				mAdapterMapBaiduList.add(values);
			}
			LocalListAndNetworkList(mAdapterMapBaiduList, mAdapterMapSugarList);
		}
	}
	/**
	 * Builds a header and one data-less row that records current network and login status for the
	 * adapter to display. The edit button is hidden because no row can be deleted.
	 */
	private void addBaiduNoResultsAsPreferences() {
		int type = SDCardUtils.TYPE_BAIDU;
		List<BackupFilePreview> networkItems = new ArrayList<BackupFilePreview>();
		BackupFilePreview file01 = new BackupFilePreview(null);
		StorageItemData itemData01 = new StorageItemData();
		itemData01.setName(getString(R.string.backup_personal_data));
		itemData01.setType(type);
		file01.setStorageData(itemData01);
		file01.setDataType(Constants.DataType.DATA_PERSONAL);
		file01.setFirstFlag(true);
		networkItems.add(file01);
		
		BackupFilePreview file = new BackupFilePreview(null);
		StorageItemData itemData = new StorageItemData();
		itemData.setName(getString(R.string.backup_personal_data));
		itemData.setType(type);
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
		editBtn.setVisibility(View.GONE);
		LocalListAndNetworkList(mAdapterMapBaiduList, mAdapterMapSugarList);
	}
	
	private void addSugarResultsAsPreferences(List<BackupFilePreview> items) {
		if (items != null) {
			mAdapterMapSugarList.clear();
			for (BackupFilePreview item : items) {
				Map<String, Object> values = new HashMap<String, Object>();
				values.put("file", item);
				mAdapterMapSugarList.add(values);
			}
			LocalListAndNetworkList(mAdapterMapBaiduList, mAdapterMapSugarList);
		}
	}
	/**
	 * Sugar counterpart of the Baidu placeholder rows; it rebuilds the merged list with the Baidu
	 * list still in front.
	 */
	private void addSugarNoResultsAsPreferences() {
		int type = SDCardUtils.TYPE_SUGAR;
		List<BackupFilePreview> networkItems = new ArrayList<BackupFilePreview>();
		BackupFilePreview file01 = new BackupFilePreview(null);
		StorageItemData itemData01 = new StorageItemData();
		itemData01.setName(getString(R.string.backup_personal_data));
		itemData01.setType(type);
		file01.setStorageData(itemData01);
		file01.setDataType(Constants.DataType.DATA_PERSONAL);
		file01.setFirstFlag(true);
		networkItems.add(file01);
		
		BackupFilePreview file = new BackupFilePreview(null);
		StorageItemData itemData = new StorageItemData();
		itemData.setName(getString(R.string.backup_personal_data));
		itemData.setType(type);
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
		editBtn.setVisibility(View.GONE);
		LocalListAndNetworkList(mAdapterMapBaiduList, mAdapterMapSugarList);
	}
	
	/**
	 * Created lazily as a 0..100 horizontal progress dialog. It is not cancelable by touch, but
	 * releasing the back key dismisses it, clears the field and sends a cancel request. The search
	 * key is consumed.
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
                    switch (keyCode) {
                    case KeyEvent.KEYCODE_SEARCH:
                        return true;
                    case KeyEvent.KEYCODE_BACK:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            if (mDownloadFileDialog != null && mDownloadFileDialog.isShowing()) {
                                mDownloadFileDialog.dismiss();
                                mDownloadFileDialog = null;
                                requestTaskCancelDownloadFile();
                            }
                        }
                        return false;
                    default:
                        return false;
                    }
                }
            });
            mDownloadFileDialog.setMax(100);
        }
        return mDownloadFileDialog;
    }
	/**
	 * Type and source path are recorded before the request goes out, because completion handling
	 * and cancellation read them later.
	 */
	public void downloadFile(String scrPath,String desPath ,int type){
       if(mDownloadFileDialog == null){
           mDownloadFileDialog = downloadFileDialog();
        }
       mDownloadFileDialog.show();
       mCurrentDownloadType = type;
       mScrDownloadPath = scrPath;
       requestTaskDownloadFile(scrPath,desPath ,type);
    }
	
	/**
	 * Reads columns by name and walks the whole cursor from the first row. LastModified is
	 * multiplied by 1000 before formatting, treating it as seconds; for example, 1000 becomes
	 * 1,000,000 ms. The loader owns the cursor, so it is not closed here.
	 */
	private List<FolderInfo> ListFolderfromDB(Cursor cursor){
		List<FolderInfo> data = new ArrayList<FolderInfo>();
		int COLUMN_fullPath = cursor.getColumnIndex("fullPath");
		int COLUMN_Size = cursor.getColumnIndex("Size");
		cursor.getColumnIndex("Folder_File_Type");
		int COLUMN_CloudServer = cursor.getColumnIndex("CloudServer");
		int COLUMN_LastModified = cursor.getColumnIndex("LastModified");
		int COLUMN_DisplayName = cursor.getColumnIndex("DisplayName");
		cursor.moveToFirst();
		for (int i = 0 ; i < cursor.getCount();i++){
			FolderInfo info = new FolderInfo();
			info.cloudServer =cursor.getString(COLUMN_CloudServer);
			info.fullPath = cursor.getString(COLUMN_fullPath);
			info.size = cursor.getInt(COLUMN_Size);
			info.time = Utils.convertDate(getActivity(), cursor.getLong(COLUMN_LastModified)*1000);
			info.name = cursor.getString(COLUMN_DisplayName);
			data.add(info);
			cursor.moveToNext();
		}
		return data;
	}

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("onSaveInstanceState", isBaiduOrSuarSyc);
    }
    @Override
    public void onStop() {
        super.onStop();
    }
	/**
	 * Rebuilds the adapter's list in place, Baidu rows first and then Sugar rows; null or empty
	 * inputs are skipped.
	 */
	public void LocalListAndNetworkList(List<Map<String, Object>> baiduList, List<Map<String, Object>>sugarList) {
		if (mAdapterMapList != null) {
			mAdapterMapList.clear();
		}
		if(baiduList != null && baiduList.size() > 0){
			mAdapterMapList.addAll(baiduList);
		}
		if(sugarList != null && sugarList.size() > 0){
		    mAdapterMapList.addAll(sugarList);
		}
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Expects a 14-digit timestamp plus ".zip", 18 characters in all. For example,
	 * "20140102030405.zip" becomes "2014-01-02  03:04:05" with two spaces. Any other name returns
	 * the literal text "null".
	 */
	public String getTimeFromName(String name) {
		String time = "null";
		if (name.contains(".zip") && (name.length()) == 18) {
			time = name.substring(0, 4) + "-" + name.substring(4, 6) + "-" + name.substring(6, 8)  + "  " +
					name.substring(8, 10) + ":" + name.substring(10, 12) + ":" + name.substring(12, 14);
		}
		return time;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * With connectivity, it asks the bound helper for a file list whose results reach the UI
	 * through the loader. Without connectivity, it shows placeholder rows at once.
	 */
	public void refreshNetworkList() {
		MyLogger.logD(TAG, "FihRestoreListFragment refreshNetworkLIst");
		if(!Constants.mIsCloudAgentExist){
	         return ;
	    }
		if (isNetworkAvailable(getActivity())) {
			if (isBaiduOrSuarSyc) {
				getBaiduData();
			} else {
				getSuagrData();
			}
		} else {
			if(isBaiduOrSuarSyc){
				addBaiduNoResultsAsPreferences();
			}else{
				addSugarNoResultsAsPreferences();
			}
		}
	}
	
	private void getBaiduData(){
		// A list request is sent only when the helper is bound and logged in; Utils.isMG2 picks
		// the remote directory, matching the loader's query. Otherwise placeholder and application
		// rows are shown.
		if(mBaiduHelper !=null && mBaiduHelper.mIsBound && mBaiduHelper.isLoginAccount()){
            RequestTask taskBaidu = new RequestTask();
            taskBaidu.setCallback(mBaiduCloudCallback);
            taskBaidu.setTastID(CloudRequestHelper.REQ_TYPE_FILELIST);
            if(Utils.isMG2(getActivity())){
                taskBaidu.setStrSourceFullPath(Constants.MANGO_DIR_BACKUP_DATA);
            }else{
                taskBaidu.setStrSourceFullPath(Constants.BAIDU_DIR_BACKUP_DATA);
            }
            mBaiduHelper.startRequest(taskBaidu);
		}else{
			addBaiduNoResultsAsPreferences();
			addApplicationAsPreferences();
		}
	}
	private void getSuagrData(){
		if (mSugarHelper !=null && mSugarHelper.mIsBound && mSugarHelper.isLoginAccount()) {
			RequestTask taskSugar = new RequestTask();
            taskSugar.setCallback(mSugarCloudCallback);
            taskSugar.setTastID(CloudRequestHelper.REQ_TYPE_FILELIST);
            // Same directory the Sugar loader's LIKE pattern matches.
            taskSugar.setStrSourceFullPath("/SugarSync/magicBriefcase/Backup");
            mSugarHelper.startRequest(taskSugar);
		} else {
			addSugarNoResultsAsPreferences();
			addApplicationAsPreferences();
		}
	}
    /**
     * Null paths are only logged and the request is still built. A missing helper returns before
     * stopLoadData, so loading continues. An unknown type sends nothing but still stops loading.
     */
    public void requestTaskDownloadFile(String scrPath,String desPath ,int type) {
        if (scrPath == null) {
            MyLogger.logD(TAG, "Nullpoint requestTaskDownloadFile scrPath");
        }
        if (desPath == null) {
        	MyLogger.logD(TAG, "Nullpoint requestTaskDownloadFile desPath");
        }
        RequestTask oAuthTask = new RequestTask();
        oAuthTask.setTastID(CloudRequestHelper.REQ_TYPE_DOWNLOADFILE);
        oAuthTask.setStrSourceFullPath(scrPath);
        oAuthTask.setStrTargetFullPath(desPath);
        switch(type){
        case SDCardUtils.TYPE_BAIDU:
            oAuthTask.setCallback(mBaiduCloudCallback);
            if(mBaiduHelper != null)mBaiduHelper.startRequest(oAuthTask);
            else return ;
            break;
        case SDCardUtils.TYPE_SUGAR:
            oAuthTask.setCallback(mSugarCloudCallback);
            if(mSugarHelper != null)mSugarHelper.startRequest(oAuthTask);
            else return ;
            break;
        default: break;
        }
        stopLoadData();
    }
    
    /**
     * Stays -1 until the first download; a cancel issued while it is -1 sends nothing.
     */
    public int mCurrentDownloadType =-1;
    /**
     * Cancels by source path, which must still hold the path from the latest downloadFile call.
     */
    public void requestTaskCancelDownloadFile(){
        RequestTask oAuthTask = new RequestTask();
          oAuthTask.setTastID(CloudRequestHelper.REQ_TYPE_CANCELDOWNLOAD);
          oAuthTask.setStrSourceFullPath(mScrDownloadPath);
          switch(mCurrentDownloadType){
          case SDCardUtils.TYPE_BAIDU:
              oAuthTask.setCallback(mBaiduCloudCallback);
              if(mBaiduHelper != null)mBaiduHelper.startRequest(oAuthTask);
              break;
          case SDCardUtils.TYPE_SUGAR:
              oAuthTask.setCallback(mSugarCloudCallback);
              if(mSugarHelper != null)mSugarHelper.startRequest(oAuthTask);
              break;
          default: break;
          }
    }
	
	/**
	 * Mirrors mBaiduCloudCallback message for message. Both post to the same handler, so
	 * handleMessage treats results from either provider the same way.
	 */
	private CloudCallback mSugarCloudCallback = new CloudCallback() {
		@Override
		public void hasBound(boolean isBound) {
			mHandler.sendEmptyMessage(REFRESH_LIST);
		}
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
            msg.what = NETWORK_DOWNLOADFILE_PROCESS;;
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
		@Override
		public void uploadProgressCallback(int iState, int progress) {
		}
		@Override
		public void uploadFileCallback(int iState, String strTargetFilePath) {
		}
		

		@Override
		public void resQuota(int iState, long usage, long limit) {
		}
		@Override
		public void createFloder(int iState, String strTargetFileName) {
		}
		@Override
		public void resUploadcancelCallback(int iState, int progress,String SourceFile,String TargetFile) {
		}
		@Override
		public void resDownloadcancelCallback(int iState, int progress,String SourceFile,String TargetFile) {
		}
	};
	
	/**
	 * -1 until getRequestHelper runs; with -1, startLoadData restarts no loader.
	 */
	private int mStorageType = -1;
	
	/**
	 * Maps null to an empty string; any other string, empty or not, is returned as is.
	 */
	private String checkString(String str) {
		if (str == null) {
			str = "";
		} else {
			if (str.isEmpty()) {
				str = "";
			}
		}
		return str;
	}

	/**
	 * Lazily created. Releasing the back key only dismisses it; the delete request keeps running,
	 * and its result still arrives as NETWORK_DELETE.
	 */
	private ProgressDialog createDeleteDlg() {
		if (mDeleteDialog == null) {
			mDeleteDialog = new ProgressDialog(getActivity());
			mDeleteDialog.setMessage(getString(R.string.delete_please_wait));
			mDeleteDialog.setCancelable(false);
			mDeleteDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent keyEvent) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
							if (mDeleteDialog != null
									&& mDeleteDialog.isShowing()) {
								mDeleteDialog.dismiss();
							}
						}
					}
					return false;
				}
			});
		}
		return mDeleteDialog;
	}
	
	/**
	 * tagFilePath may hold several paths joined with ";;", as built by deleteFiles.
	 */
	public void requestTaskDeleteFile(int type,String tagFilePath) {
		if (mDeleteDialog == null) {
			mDeleteDialog = createDeleteDlg();
		}
		mDeleteDialog.show();
		RequestTask taskDel = new RequestTask();
		taskDel.setTastID(CloudRequestHelper.REQ_TYPE_DELETEFILE);
		taskDel.setStrTargetFullPath(tagFilePath);
		switch(type){
		case SDCardUtils.TYPE_BAIDU:
			taskDel.setCallback(mBaiduCloudCallback);
			if(mBaiduHelper != null)mBaiduHelper.startRequest(taskDel);
			else return ;
			break;
		case SDCardUtils.TYPE_SUGAR:
			taskDel.setCallback(mSugarCloudCallback);
			if(mSugarHelper != null) mSugarHelper.startRequest(taskDel);
			else return ;
			break;
		default: break;
		}
		stopLoadData();
	}

	/**
	 * True as soon as any network reports CONNECTED; a null context, a missing ConnectivityManager
	 * or a null array gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean result = false;
		if (context != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo[] network_info = connectivityManager.getAllNetworkInfo();
				if (network_info != null) {
					for (int i = 0; i < network_info.length; ++i) {
						if (network_info[i].getState() == NetworkInfo.State.CONNECTED) {
							result = true;
							break;
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Same bound and logged-in test that getBaiduData uses before sending a list request.
	 */
	public boolean isBaiduHasLogin(){
		if(mBaiduHelper != null && mBaiduHelper.mIsBound && mBaiduHelper.isLoginAccount()){
			return true;
		}
		return false;
	}
	

	public boolean isSugarHasLogin(){
		if(mSugarHelper != null && mSugarHelper.mIsBound && mSugarHelper.isLoginAccount()){
			return true;
		}
		return false;
	}
    /**
     * Both setCustomView calls are needed. The first attaches ActionBar.LayoutParams so
     * getLayoutParams can be cast; the second reapplies them with LEFT gravity. In
     * setDisplayOptions, DISPLAY_SHOW_CUSTOM is 0x10, so 0x10 ^ 0xf is 0x1f. With mask 0x10 only
     * that bit is applied, which turns the custom view on and leaves the other options alone.
     */
    public void initActionBar() {
        mActionBar = getActivity().getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customActionBarView = inflater.inflate(R.layout.zzzz_restore_actionbar,null);
            fmlay = (FrameLayout) customActionBarView
                    .findViewById(R.id.backup_btn);
            titleText = (TextView) customActionBarView.findViewById(R.id.title);
            editBtn = (ImageView) customActionBarView
                    .findViewById(R.id.icon_edit);
            editBtn.setVisibility(View.GONE);
            okBtn = (ImageView) customActionBarView.findViewById(R.id.icon_ok);
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showDeleteConfirmDlg();
                }
            });
            editBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // In normal mode the edit icon enters selection mode; in checked mode it asks
                    // to confirm the delete.
                    if (mAdapter.isMode(FihRestoreListAdapter.MODE_NORMAL)) {
                        switchToSelectView();
                    } else {
                        showDeleteConfirmDlg();
                    }
                }
            });

            fmlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
					// When every selectable row is checked, the popup offers to clear the checks;
					// otherwise it offers to check them all.
					if (isAllChecked(true)) {
						showPopupmenuSelectall(view);
					} else {
						showPopupmenuUnSelectall(view);
					}
                }
            });

            okBtn.setVisibility(View.GONE);
            fmlay.setVisibility(View.GONE);
            mActionBar.setCustomView(customActionBarView,
                    new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
                            ActionBar.LayoutParams.MATCH_PARENT));
            ActionBar.LayoutParams lp = (ActionBar.LayoutParams)customActionBarView.getLayoutParams();
            lp.gravity = Gravity.LEFT;
            mActionBar.setCustomView(customActionBarView,lp);
            int mask = ActionBar.DISPLAY_SHOW_CUSTOM;
            mActionBar.setDisplayOptions(mask ^ 0xf, mask);

        }
    }
    
	/**
	 * Shown when all selectable rows are checked; its item clears every check, resets the select
	 * button text and disables Delete.
	 */
	private void showPopupmenuSelectall(View view) {
		mPopupMenu = new PopupMenu(getActivity(), view);
		mPopupMenu.getMenuInflater().inflate(R.menu.popup_selectall,
				mPopupMenu.getMenu());
		mPopupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						setAllChecked(false);
						mBtnSelect.setText(R.string.selectall);
						mBtnDelete.setEnabled(false);
						return true;
					}
				});
		mPopupMenu.show();
	}
	/**
	 * Shown when some selectable row is unchecked; its item checks them all and enables Delete.
	 */
	private void showPopupmenuUnSelectall(View view) {
		mPopupMenu = new PopupMenu(getActivity(), view);
		mPopupMenu.getMenuInflater().inflate(R.menu.popup_unselectall,
				mPopupMenu.getMenu());
		mPopupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						setAllChecked(true);
						mBtnSelect.setText(R.string.unselectall);
						mBtnDelete.setEnabled(true);
						return true;
					}
				});
		mPopupMenu.show();
	}
	
    /**
     * Appends one application header row, typed with mStorageType, to the end of mAdapterMapList
     * without clearing it. Each caller first rebuilds the list, so the row lands last.
     * mAdapterMapPerList rows, when present, are inserted ahead of it.
     */
    private void addApplicationAsPreferences() {
        int type = mStorageType;
        List<BackupFilePreview> networkItems = new ArrayList<BackupFilePreview>();
        new BackupFilePreview(null);
        BackupFilePreview file = new BackupFilePreview(null);
        StorageItemData itemData = new StorageItemData();
        itemData.setName(getString(R.string.backup_app));
        itemData.setType(type);
        file.setBackupTime("");
        file.setStorageData(itemData);
        file.setFirstFlag(true);
        file.setDataType(Constants.DataType.DATA_APPLICATION);
        networkItems.add(file);

        if (mAdapterMapAppList == null) {
            mAdapterMapAppList = new ArrayList<Map<String, Object>>();
        }
        mAdapterMapAppList.clear();
        for (BackupFilePreview item : networkItems) {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("file", item);
            mAdapterMapAppList.add(values);
        }
        if (mAdapterMapPerList != null && mAdapterMapPerList.size() > 0) {
            mAdapterMapList.addAll(mAdapterMapPerList);
        }
        if (mAdapterMapAppList != null && mAdapterMapAppList.size() > 0) {
            mAdapterMapList.addAll(mAdapterMapAppList);
        }
        MyLogger.logD(TAG, "mAdapterMapList:" + mAdapterMapAppList.size());
        mAdapter.notifyDataSetChanged();

    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar home button finishes the host activity; the call still falls through to
        // the superclass.
        case android.R.id.home:
            getActivity().finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
 
////////////////////////////////////////adaptor data/////////////////////////////////////////
    private LoaderManager.LoaderCallbacks<Cursor> mBaiduCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            
            // The selection "fullPath like ?" with "%dir/%" matches any path that contains the
            // backup directory followed by a slash; rows are ordered newest first. The loader id
            // and args are ignored.
            String fullname = "";
            if(Utils.isMG2(getActivity())){
                fullname = "%" + Constants.MANGO_DIR_BACKUP_DATA + "/%";
            }else{
                fullname = "%" + Constants.BAIDU_DIR_BACKUP_DATA + "/%";
            }
            StringBuilder sb = new StringBuilder();
            sb.append("fullPath").append(" like ?");
            MyLogger.logD(TAG, "baidu onCreateLoader--" + sb.toString());
            String order = "LastModified DESC";
            return new CursorLoader(getActivity(),
                    CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI,
                    CloudStoreInfo.Account_Context_Projection, sb.toString(), new String[] {fullname }, order);
        }
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            // A null cursor returns before the loading bar is hidden, so the spinner stays up.
            if(cursor == null){
                MyLogger.logD(TAG, "baidu onLoadFinished  cursor==null");
                return;
            }
            if(mLoadingBar != null){
                mLoadingBar.setVisibility(View.GONE);
            }
            // The list is shown even when loading is gated, so the spinner never stays up over
            // selection mode.
            getListView().setVisibility(View.VISIBLE);//hide loadBar
            if(!isLoadData()){//switch mode
                return ;
            }
            MyLogger.logD(TAG, "baidu onLoadFinished--count" + cursor.getCount());

            // Real rows need both cursor rows and connectivity; otherwise placeholder rows are
            // shown. The edit icon is shown only when rows exist and the adapter is in normal
            // mode.
            if (cursor != null && cursor.getCount() > 0 && isNetworkAvailable(getActivity())) {
                List<BackupFilePreview> listNetwork = handleNetScanResults(ListFolderfromDB(cursor));
                addBaiduResultsAsPreferences(listNetwork);
                mBaiduNetCount = cursor.getCount();
                if(mAdapter.getMode() == FihRestoreListAdapter.MODE_CHECKED){
                    editBtn.setVisibility(View.GONE);
                }else{
                    editBtn.setVisibility(View.VISIBLE);
                }
            } else {
                addBaiduNoResultsAsPreferences();
            }
            // Runs after either branch, so the application row always follows the provider rows.
            addApplicationAsPreferences();
            
        }
        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {
        }
    };
    
    private LoaderManager.LoaderCallbacks<Cursor> mSugarCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Same directory that getSuagrData requests, wrapped in % so any parent path matches.
            String fullname = "%/SugarSync/magicBriefcase/Backup/%";
            StringBuilder sb = new StringBuilder();
            sb.append("fullPath").append(" like ?");
            MyLogger.logD(TAG, "sugar onCreateLoader--" + sb.toString());
            String order = "LastModified DESC";
            return new CursorLoader(getActivity(),
                    CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI,
                    CloudStoreInfo.Account_Context_Projection, sb.toString(), new String[] {fullname}, order);
        }
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if(cursor == null){
                MyLogger.logD(TAG, "sugar onLoadFinished  cursor==null");
                return;
            }
            if(mLoadingBar != null){
                mLoadingBar.setVisibility(View.GONE);
            }
            getListView().setVisibility(View.VISIBLE);//hide loadBar
            if(!isLoadData()){//switch mode
                return ;
            }
            MyLogger.logD(TAG, "sugar onLoadFinished--count" + cursor.getCount());
            // Same flow as the Baidu loader, filling the Sugar list and count instead.
            if (cursor != null && cursor.getCount() > 0 && isNetworkAvailable(getActivity())) {
                List<BackupFilePreview> listNetwork = handleNetScanResults(ListFolderfromDB(cursor));
                addSugarResultsAsPreferences(listNetwork);
                mSugarNetCount = cursor.getCount();
                if(mAdapter.getMode() == FihRestoreListAdapter.MODE_CHECKED){
                    editBtn.setVisibility(View.GONE);
                }else{
                    editBtn.setVisibility(View.VISIBLE);
                }
            } else {
                addSugarNoResultsAsPreferences();
            }
            addApplicationAsPreferences();
        }
        @Override
        public void onLoaderReset(Loader<Cursor> arg0) {
        }
    };
    
    private boolean isLoadData(){
        return mIsLoadData;
    }
    
    /**
     * restartLoader re-runs the query even when a loader with this id exists, so onLoadFinished
     * rebuilds the rows; with mStorageType still -1 nothing is restarted.
     */
    private void startLoadData(){
        MyLogger.logD(TAG, "startLoadData");
        mIsLoadData = true;
        switch (mStorageType) {
        case SDCardUtils.TYPE_BAIDU:
            getLoaderManager().restartLoader(0, null, mBaiduCursorLoader);
            break;
        case SDCardUtils.TYPE_SUGAR:
            getLoaderManager().restartLoader(1, null, mSugarCursorLoader);
            break;
        default:
            break;
        }
    }
    
    /**
     * Only sets the gate flag; the loader keeps running, and its results are ignored until
     * startLoadData.
     */
    private void stopLoadData(){
        MyLogger.logD(TAG, "stopLoadData");
        mIsLoadData = false;
    }
  }
