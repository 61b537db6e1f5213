/*
 * Lets the user pick backed-up apps, either from a local App folder or from one of two cloud
 * stores, and restore them. Each app is restored as an APK install followed by a data archive
 * passed to the backup manager. The intent's "type" extra picks the source. Local types scan a
 * folder on a background task. Cloud types fill the list through a cursor loader and download the
 * chosen files before restoring. A worker thread then uninstalls, installs and restores each
 * selected app in turn, blocking on the shared mLock until the install, uninstall and restore
 * observers signal. Cloud callbacks, the worker and timers reach the UI only through mHandler
 * messages, which drive the progress, download, delete and cancel dialogs.
 */
package com.melrolia.backuptool;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import com.melrolia.platform.IBackupManager;
import android.app.backup.IFullBackupRestoreObserver;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDeleteObserver;
import com.melrolia.platform.IPackageInstallObserver;
import com.melrolia.platform.LegacyPackageManager;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.backuptool.CloudClient.BaiduCloudRequestHelper;
import com.melrolia.backuptool.CloudClient.CloudCallback;
import com.melrolia.backuptool.CloudClient.CloudRequestHelper;
import com.melrolia.backuptool.CloudClient.SugarSyncCloudRequestHelper;
import com.melrolia.backuptool.CloudClient.module.CloudStoreInfo;
import com.melrolia.backuptool.CloudClient.module.RequestTask;
import com.melrolia.backuptool.utils.BackupRestorePreference;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.backuptool.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipException;

/**
 * mBackupItemDataList is the one list model. The adapter holds the same reference, each AppInfo
 * carries its own checked state, and the restore button's enablement and the select button's label
 * are recomputed from that list.
 */
public class AppRestoreActivity extends ListActivity {
	private final static String TAG = "BaiduCloudRequestHelper";
	/**
	 * Dialog ids passed to showDialog, one when a restore is paused by media removal and one when
	 * no storage path comes back.
	 */
	private final int DLG_SDCARD_REMOVED = 1001;
	private final int DLG_NO_SDCARD = 1003;
	private final static String CLASS_TAG = "AppRestoreActivity";
	private int mLoadType;
	public BaiduCloudRequestHelper mBaiduHelper;
	public SugarSyncCloudRequestHelper mSugarHelper;
	/**
	 * Static, so it is shared by every instance of the activity. Only onActivityResult writes it,
	 * from the "path_type" extra, and -1 means no storage was chosen.
	 */
	private static int mPathType = -1;
	public PopupMenu mPopupMenu;
	public PopupWindow mPopupWindow;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mDownloadFileDialog;
	private ProgressDialog mDeleteDialog;
	private ProgressDialog mCancelDialog;

	/**
	 * Message codes handled in initHandler. They are sent by the cloud callbacks, the restore
	 * worker, timers and threadFinish. arg1 and arg2 carry an error code, a progress value or an
	 * item count, depending on the code.
	 */
	public final int NETWORK_DOWNLOADFILE_PROCESS = 5;
	public final int NETWORK_DOWNLOADFILE_FINISHED = 6;
	public final int RESTORE_PROCESS = 7;
	public final int RESTORE_RESULT = 8;
	public final int REFRESH_LIST = 9;
	public final int NETWORK_DELETE = 10;
	public final int THREAD_FINISH = 11;
	public final int RESTORE_FAIL = 12;
	private BroadcastReceiver mReceiver;
	private BackupService.BackupBinder mBackupService;
	private ActionBar mActionBar;
	private BackupListAdapter mBackupListAdapter;
	private Button mButtonSelect;
	private Button mButtonBackup;
	private Handler mHandler;
	/**
	 * Source type read from the intent's "type" extra in init, where -1 finishes the activity. The
	 * loader choice, restore path, delete route and cloud helper all switch on this value.
	 */
	public int mNewPathType = -1;
	/**
	 * Descriptor of the data archive being restored. restoreData opens it. onEndRestore,
	 * RestoreAppThread.cancel or onDestroy closes it and sets it back to null.
	 */
	public ParcelFileDescriptor mZipPFD = null;
	/**
	 * Gate for cursor-loader results: the list is rebuilt from the cloud database only while this
	 * is true. startLoadData and stopLoadData flip it.
	 */
	private boolean mIsLoadData = true;
	private RestoreAppThread threadRestore = null;

	/**
	 * Only the download progress, download completion and delete callbacks do any work. Each
	 * copies its arguments into a Message for mHandler, so every dialog and list change happens in
	 * handleMessage.
	 */
	private CloudCallback mBaiduCloudCallback = new CloudCallback() {

		@Override
		public void uploadProgressCallback(int errorCode, int precent) {

		}

		@Override
		public void uploadFileCallback(int errorCode, String targetPath) {

		}

		@Override
		public void getListFilesCallback(int errorCode) {

		}

		@Override
		public void downloadProgressCallback(int errorCode, int progress) {
			// arg1 carries the error code and arg2 the percent that the handler writes into the
			// download dialog.
			Message msg = new Message();
			msg.what = NETWORK_DOWNLOADFILE_PROCESS;
			msg.arg1 = errorCode;
			msg.arg2 = progress;
			mHandler.sendMessage(msg);
		}

		@Override
		public void downloadFileCallback(int errorCode, String desPath) {
			MyLogger.logD(TAG, "Baidu downloadFileCallback  ");
			Message msg = new Message();
			msg.what = NETWORK_DOWNLOADFILE_FINISHED;
			msg.arg1 = errorCode;
			// obj carries the destination path. The handler only reads arg1, where 0 means
			// success.
			msg.obj = desPath;
			MyLogger.logD(TAG, "callback downLoad filePath:" + desPath);
			mHandler.sendMessage(msg);

		}

		@Override
		public void deleteFile(int errorCode) {
			MyLogger.logD(TAG, "Baidu deleteFileCallback  ");

			Message msg = new Message();
			// The handler reads arg1 as the delete result (0 is success) and then reloads the list
			// from the database.
			msg.what = NETWORK_DELETE;
			msg.arg1 = errorCode;
			mHandler.sendMessage(msg);
		
		}

		@Override
		public void hasBound(boolean isBound) {

		}

		@Override
		public void createFloder(int errorCode, String folder) {

		}

		@Override
		public void resQuota(int errorCode, long quota, long usedQuota) {

		}

		@Override
		public void resUploadcancelCallback(int errorCode, int type,
				String sourceFile, String targetFile) {

		}

		@Override
		public void resDownloadcancelCallback(int errorCode, int type,
				String sourceFile, String targetFile) {

		}

	};
	/**
	 * Mirrors mBaiduCloudCallback message for message, so the handler cannot tell which store sent
	 * an event. It does not need to, because mNewPathType already fixes the store.
	 */
	private CloudCallback mSugarCloudCallback = new CloudCallback() {

		@Override
		public void uploadProgressCallback(int errorCode, int precent) {

		}

		@Override
		public void uploadFileCallback(int errorCode, String targetPath) {

		}

		@Override
		public void getListFilesCallback(int errorCode) {

		}

		@Override
		public void downloadProgressCallback(int errorCode, int progress) {
			Message msg = new Message();
			msg.what = NETWORK_DOWNLOADFILE_PROCESS;
			msg.arg1 = errorCode;
			msg.arg2 = progress;
			mHandler.sendMessage(msg);
		}

		@Override
		public void downloadFileCallback(int errorCode, String desPath) {
			MyLogger.logD(TAG, "Sugar downloadFileCallback  ");
			Message msg = new Message();
			msg.what = NETWORK_DOWNLOADFILE_FINISHED;
			msg.arg1 = errorCode;
			msg.obj = desPath;
			MyLogger.logD(TAG, "callback downLoad filePath:" + desPath);
			mHandler.sendMessage(msg);

		}

		@Override
		public void deleteFile(int errorCode) {
			MyLogger.logD(TAG, "Sugar deleteFileCallback  ");
			
			Message msg = new Message();
			msg.what = NETWORK_DELETE;
			msg.arg1 = errorCode;
			mHandler.sendMessage(msg);
			
		}

		@Override
		public void hasBound(boolean isBound) {

		}

		@Override
		public void createFloder(int errorCode, String folder) {

		}

		@Override
		public void resQuota(int errorCode, long quota, long usedQuota) {

		}

		@Override
		public void resUploadcancelCallback(int errorCode, int type,
				String sourceFile, String targetFile) {

		}

		@Override
		public void resDownloadcancelCallback(int errorCode, int type,
				String sourceFile, String targetFile) {

		}

	};
	/**
	 * One monitor shared by the restore worker and every observer. PackageInstallObserver,
	 * PackageDeleteObserver and FullObserver set their flag and call notifyAll on it. restoreApk,
	 * uninstallPackage and restoreData wait on it in loops until their own flag is set.
	 */
	private Object mLock = new Object();
	/**
	 * Restore-done flag. onEndRestore sets it, and RestoreAppThread.cancel also forces it true so
	 * that a waiting restoreData returns. The worker clears it before each item.
	 */
	private boolean mIsFinish = false;
	/**
	 * Set true by setBegin and false by threadFinish.
	 */
	private boolean mThreadRun = false;
	/**
	 * Looked up once, when the activity object is built, from the "backup" system service.
	 */
	private IBackupManager mBackupManager = IBackupManager.Stub
			.asInterface(ServiceManager.getService("backup"));
	/**
	 * One observer reused for every archive. Its onEndRestore is what releases restoreData's wait.
	 */
	private FullObserver mObserver = new FullObserver();
	/**
	 * 定义ID为0的Cursor加载器
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mBaiduCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// The LIKE argument wraps the backup-app directory in % with a trailing slash, so any
			// fullPath containing that directory followed by a file name matches. Utils.isMG2
			// picks which directory constant is used.
			String arg = "";
			if (Utils.isMG2(AppRestoreActivity.this)) {
				arg = "%" + Constants.MANGO_DIR_BACKUP_APP + "/%";
			} else {
				arg = "%" + Constants.BAIDU_DIR_BACKUP_APP + "/%";
			}
			StringBuilder select = new StringBuilder();
			select.append("fullPath").append(" like ?");

			MyLogger.logD(TAG, "baidu onCreateLoader--" + select.toString());
			CursorLoader cursorloader = new CursorLoader(AppRestoreActivity.this,
					CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI,
					CloudStoreInfo.Account_Context_Projection,
					select.toString(),
					new String[] { arg }, 
					null);
			return cursorloader;
		}

		// A null cursor is logged and ignored. Otherwise the list is rebuilt only while
		// mIsLoadData is true and the network check passes, so outside those windows the shown
		// list stays as it is.
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			if (cursor == null) {
				MyLogger.logD(TAG, "baidu onLoadFinished  cursor==null");
				return;
			} else {
				MyLogger.logD(TAG,
						"baidu onLoadFinished--count" + cursor.getCount());
			}
			/**
			 * 将查询到的数据更新列表中的数据
			 */
			if (isLoadData()) {
				if (cursor != null && cursor.getCount() >= 0) {
					if (FihRestoreListFragment.isNetworkAvailable(AppRestoreActivity.this)) {
					if (mListView != null) {
						// Builds a fresh AppInfo list from the cursor rows and installs a new
						// adapter over it. Any check marks the user had set are lost.
						mBackupListAdapter = initBackupAdapter(ListFolderfromDB(cursor));
						mListView.setAdapter(mBackupListAdapter);
					}
					updateButtonState();
				}
			}
		}
	}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

		}
	};
	/**
	 * 定义ID为1的Cursor加载器
	 */
	private LoaderManager.LoaderCallbacks<Cursor> mSugarCursorLoader = new LoaderManager.LoaderCallbacks<Cursor>() {

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			// Loader ID 1 uses a fixed folder pattern instead of a constant. The matching rule is
			// the same LIKE query as loader 0.
			String arg = "%/SugarSync/magicBriefcase/BackupApp/%";
			StringBuilder select = new StringBuilder();
			select.append("fullPath").append(" like ?");

			MyLogger.logD(TAG, "baidu onCreateLoader--" + select.toString());
			CursorLoader cursorloader = new CursorLoader(AppRestoreActivity.this,
					CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI,
					CloudStoreInfo.Account_Context_Projection,
					select.toString(),
					new String[] { arg }, 
					null);
			return cursorloader;
		}

		// Same handling as the loader-0 callback, including the mIsLoadData gate and the network
		// check.
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
			if (cursor == null) {
				MyLogger.logD(TAG, "baidu onLoadFinished  cursor==null");
				return;
			} else {
				MyLogger.logD(TAG,
						"baidu onLoadFinished--count" + cursor.getCount());
			}
			/**
			 * 将查询到的数据更新列表中的数据
			 */
			if (isLoadData()) {
				if (cursor != null && cursor.getCount() >= 0) {
					if (FihRestoreListFragment.isNetworkAvailable(AppRestoreActivity.this)) {
					if (mListView != null) {
						mBackupListAdapter = initBackupAdapter(ListFolderfromDB(cursor));
						mListView.setAdapter(mBackupListAdapter);
					}
					updateButtonState();
				}
			}
		}
	}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {

		}
	};
	public String mScrDownloadPath = "";
	/**
	 * Worker that restores the items it was given, one at a time. startBackup passes a fresh list
	 * of the checked items, so checking or unchecking rows later does not change a running
	 * restore. Cancellation goes through the outer isCancel field, checked before each item.
	 */
	class RestoreAppThread extends Thread {
		public ArrayList<AppInfo> mBackupList;

		public RestoreAppThread(ArrayList<AppInfo> backupList) {
			mBackupList = backupList;
		}

		/**
		 * Must run before start(). It clears an isCancel left over from an earlier cancel; without
		 * that, run would skip every item and only post THREAD_FINISH.
		 */
		public void setBegin() {
			isCancel = false;
			mThreadRun = true;
		}

		/**
		 * Under mLock it forces mIsFinish, wakes waiters so a restoreData blocked on the current
		 * archive returns, and detaches the fd before closing the descriptor. The loop then stops
		 * at its next isCancel check. An install or uninstall already waiting keeps waiting for
		 * its own observer flag.
		 */
		public void cancel() {
			isCancel = true;
			synchronized (mLock) {
				mIsFinish = true;
				mLock.notifyAll();
				if (mZipPFD != null) {
					try {
						mZipPFD.detachFd();
						mZipPFD.close();
						mZipPFD = null;
						MyLogger.logD(TAG, "mZipPFD close--");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void run() {
			super.run();
			// With a null or empty list, run returns at once and posts no message.
			if (mBackupList != null && mBackupList.size() > 0) {
				int index = 0;
				long time = System.currentTimeMillis();
				// Stores the start time under "Restore Time" before the first item is touched.
				BackupRestorePreference.setPreferenceContent(
						AppRestoreActivity.this, "Restore Time", time);
				if (!isCancel) {
					for (AppInfo bi : mBackupList) {
						if (isCancel) {
							break;
						}
						// Cleared so that this item's restoreData waits for its own onEndRestore,
						// not the previous item's.
						mIsFinish = false;
						try {
							// Each item starts after a 500 ms sleep. An interrupt only cuts the
							// sleep short.
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						// An installed copy is removed first, with DELETE_KEEP_DATA. The returned
						// boolean is not checked, so the install with INSTALL_REPLACE_EXISTING
						// still follows even if the uninstall fails.
						if (Utils.isApkInstalled(AppRestoreActivity.this,
								bi.mPackageName)) {
							uninstallPackage(bi.mPackageName);
						}
						// The first failing item ends the run. RESTORE_FAIL carries the 1-based
						// position of the failing item: with three items and the second failing,
						// the first posts progress 1, then index becomes 2 and arg1 is 2.
						boolean flag = RestoreAppDataEx(bi);
						if (!flag) {
							Message msg = new Message();
							msg.what = RESTORE_FAIL;
							index++;
							msg.arg1 = index;
							mHandler.sendMessage(msg);
							return;
						}
						// mIsFinish is true here whenever restoreData returned after its wait, so
						// each success moves the progress bar to the number of items done.
						if (mIsFinish){
							Message msg = new Message();
							msg.what = RESTORE_PROCESS;
							index++;
							msg.arg1 = index;
							mHandler.sendMessage(msg);
						}
					}
					// A cancel seen after the loop posts THREAD_FINISH instead of a result, so no
					// success toast appears.
					if (isCancel) {
						threadFinish();
						return;
					}
					// arg1 ends one past the item count (three items give 4). The handler ignores
					// arg1 for RESTORE_RESULT and just closes the dialog and the activity.
					Message msg = new Message();
					msg.what = RESTORE_RESULT;
					index++;
					msg.arg1 = index;
					mHandler.sendMessage(msg);
				} else {
					threadFinish();
				}
			}
		}
	}

	/**
	 * Scans mAppFileDir on a background thread and builds one AppInfo for each APK whose package
	 * info can be read. The adapter is swapped on the UI thread in onPostExecute. cancel() only
	 * sets a flag, so the scan runs to the end but its result is dropped.
	 */
	private class InitListAdapterAsyncTask extends
			AsyncTask<Void, Void, Long> {
		private ArrayList<AppInfo> mAppDataList;
		private boolean isCanceled = false;

		public void cancel() {
			isCanceled = true;
			MyLogger.logD(CLASS_TAG, "BackupActivity: InitListAdapterTask is canceled");
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			// A task cancelled by onDestroy leaves the views alone. The field is cleared either
			// way, so a later onDestroy does not cancel it again.
			if (!isCanceled) {
				if (mListView != null) {
					mBackupListAdapter = initBackupAdapter(mAppDataList);
					mListView.setAdapter(mBackupListAdapter);
				}
				updateButtonState();
			}
			mInitListAdapterAsyncTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isCanceled = false;
		}

		@Override
		protected Long doInBackground(Void... params) {
			if (mAppFileDir == null) {
				MyLogger.logD(CLASS_TAG, "for VKY-8841 load apk mAppFileDir=NULL");
			} else {
				MyLogger.logD(CLASS_TAG,
						"for VKY-8841 load apk mAppFileDir not null---mAppFileDir:" + mAppFileDir.toString());
			}
			// Null when the folder is missing or is a file. The loop below is then skipped, and an
			// empty list reaches the adapter.
			ArrayList<File> apkFiles = getAllApkFileInFolder(mAppFileDir);
			if (apkFiles == null) {
				MyLogger.logD(CLASS_TAG, "for VKY-8841 load apk apkFileList=NULL");
			} else {
				MyLogger.logD(CLASS_TAG,
						"for VKY-8841 load apk apkFileList not null---size"
								+ apkFiles.size());
			}
			mAppDataList = new ArrayList<AppInfo>();
			if (apkFiles != null && apkFiles.size() > 0) {
				for (File file : apkFiles) {
					String path = file.getAbsolutePath();
					MyLogger.logD(CLASS_TAG, "path:" + path);
					Drawable bapp_icon = null;
					String label = null;
					// Files whose ApplicationInfo comes back null are left out of the list.
					ApplicationInfo applicationInfo = FileUtils
							.getApkApplicationInfo(path);
					if (applicationInfo != null) {
						Resources res = FileUtils.getApkAppplicationRes(
								getApplicationContext(), path);
						// A labelRes of 0 means no label resource. label then stays null, and the
						// adapter shows the package name instead.
						if (applicationInfo.labelRes != 0) {
							CharSequence labelSeq = res
									.getText(applicationInfo.labelRes);
							if (labelSeq != null) {
								label = labelSeq.toString();
							}
						}
						MyLogger.logD(CLASS_TAG, "label=" + label);

						if (applicationInfo.icon != 0) {
							bapp_icon = res.getDrawable(applicationInfo.icon);
						}
						// The package name is the file name minus its last extension:
						// "com.example.app.apk" gives "com.example.app". The worker uses it for
						// the is-installed check and the uninstall.
						String fileName = file.getName();
						String packageName = fileName.substring(0,
								fileName.lastIndexOf("."));
						// Local items carry the source type, the file name, the absolute path and
						// an empty cloud path.
						AppInfo appData = new AppInfo(mNewPathType, fileName,
								packageName, path, "");
						appData.setIcon(bapp_icon);
						appData.setApplicationName(label);
						mAppDataList.add(appData);
					}
				}
			}
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup);
		// Both cloud helpers are created and bound only when Constants.mIsCloudAgentExist is set;
		// otherwise mBaiduHelper and mSugarHelper stay null.
		if (Constants.mIsCloudAgentExist){
		mBaiduHelper = (BaiduCloudRequestHelper) BaiduCloudRequestHelper.newInstance(this);
	        mBaiduHelper.setCloudCallback(mBaiduCloudCallback);
	        mBaiduHelper.bindService();
	        mSugarHelper = (SugarSyncCloudRequestHelper) SugarSyncCloudRequestHelper.newInstance(this);
	        mSugarHelper.setCloudCallback(mSugarCloudCallback);
	        mSugarHelper.bindService();
        }
		initActionBar();
		// init starts background work whose results are applied on the UI thread after onCreate
		// returns, so by then mListView has been assigned below.
		init();
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setClickable(true);

		// On re-creation the button label and enablement are recomputed from whatever list state
		// exists.
		if (savedInstanceState != null) {
			updateButtonState();
		}
	}

	public void initActionBar() {
		mActionBar = getActionBar();
		if (mActionBar != null) {
			mActionBar.setDisplayShowHomeEnabled(true);
			mActionBar.setDisplayHomeAsUpEnabled(true);
			mActionBar.setDisplayShowTitleEnabled(true);
			// The custom bar holds a delete icon, a tappable frame that toggles selection, and a
			// spinner with select and unselect entries.
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View customActionBarView = inflater.inflate(
					R.layout.zzzz_backup_actionbar_delete, null);
			TextView restoreText = (TextView) customActionBarView
					.findViewById(R.id.backup_text);
			ImageView delete_btn = (ImageView) customActionBarView.findViewById(R.id.delete_btn);

			delete_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
				    deleteApkFile();
				}
			});
			
			restoreText.setText(getString(R.string.restore));
			FrameLayout fmlay = (FrameLayout) customActionBarView
					.findViewById(R.id.backup_btn);
			fmlay.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// With no items the frame does nothing. When every enabled item is already
					// checked, the popup whose action unchecks all is shown; otherwise the one
					// whose action checks all.
					if (mBackupItemDataList != null && mBackupItemDataList.size() > 0) {
						if (isAllValued(true)) {
							showPopupmenuSelectall(view);
						}
						else {
							showPopupmenuUnSelectall(view);
						}
					}
				}
			});
			
			Spinner sper = (Spinner) customActionBarView
					.findViewById(R.id.backupsp);
			AdapterView.OnItemSelectedListener osel = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					// Position 1 checks all and position 2 unchecks all. Position 0, which a
					// Spinner reports as its initial selection, changes nothing.
					switch (position) {
					case 1:
						setAllChecked(true);
						break;
					case 2:
						setAllChecked(false);
						break;
					default:
						break;
					}
				}
				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			};
			sper.setOnItemSelectedListener(osel);
			// The view is set twice. The first call gives it ActionBar.LayoutParams so
			// getLayoutParams can be cast; the second applies them again after the gravity is
			// changed to LEFT.
			mActionBar.setCustomView(customActionBarView,
					new ActionBar.LayoutParams(
							ActionBar.LayoutParams.MATCH_PARENT,
							ActionBar.LayoutParams.MATCH_PARENT));
			ActionBar.LayoutParams lp = (ActionBar.LayoutParams) customActionBarView
					.getLayoutParams();
			lp.gravity = Gravity.LEFT;
			mActionBar.setCustomView(customActionBarView, lp);
			int flags = ActionBar.DISPLAY_SHOW_CUSTOM;
			// XOR with the mask flips only the DISPLAY_SHOW_CUSTOM bit, and setDisplayOptions with
			// that mask changes only that bit. If custom display was off, it turns on.
			int change = mActionBar.getDisplayOptions() ^ flags;
			mActionBar.setDisplayOptions(change, flags);
		}
	}

	/**
	 * Shown when all enabled items are checked. Its only action unchecks everything and disables
	 * the restore button.
	 */
	private void showPopupmenuSelectall(View view) {
		mPopupMenu = new PopupMenu(this, view);
		mPopupMenu.getMenuInflater().inflate(R.menu.popup_selectall,
				mPopupMenu.getMenu());
		mPopupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						setAllChecked(false);
						mButtonBackup.setEnabled(false);
						return true;
					}
				});
		mPopupMenu.show();
	}
	
	/**
	 * Shown when some enabled item is unchecked. Its action checks everything and enables the
	 * restore button.
	 */
	private void showPopupmenuUnSelectall(View view) {
		mPopupMenu = new PopupMenu(this, view);
		mPopupMenu.getMenuInflater().inflate(R.menu.popup_unselectall,
				mPopupMenu.getMenu());
		mPopupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						setAllChecked(true);
						mButtonBackup.setEnabled(true);
						return true;
					}
				});
		mPopupMenu.show();
	}

	/**
	 * Same toggle as the select button: it flips all enabled items, sets the matching label and
	 * restore enablement, and redraws the list.
	 */
	public void selectAll() {
		if (isAllValued(true)) {
			setAllChecked(false);
			mButtonSelect.setText(R.string.selectall);
			mButtonBackup.setEnabled(false);
		} else {
			setAllChecked(true);
			mButtonSelect.setText(R.string.unselectall);
			mButtonBackup.setEnabled(true);
		}
		mBackupListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// initLoader reuses an existing loader with the same ID across resumes instead of querying
		// again. Local types have no loader and match no case.
		switch(mNewPathType){
        case SDCardUtils.TYPE_BAIDU:
        	getLoaderManager().initLoader(0, null, mBaiduCursorLoader);
        	break;
        case SDCardUtils.TYPE_SUGAR:
        	getLoaderManager().initLoader(1, null, mSugarCursorLoader);
        	break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The unmount receiver is dropped first. A later registration needs initSDCardReceiver to
		// build a new one, because mReceiver is set to null.
		unregisterSDCardReceiver();
		if (mInitListAdapterAsyncTask != null) {
			mInitListAdapterAsyncTask.cancel();
		}
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
		if(mCancelDialog != null && mCancelDialog.isShowing()){
			mCancelDialog.dismiss();
			mCancelDialog = null;
		}
		// Closes any archive descriptor still open so the destroyed activity does not keep it.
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
	public void finish() {
	    super.finish();
	    // Cloud helpers are released after super.finish() and set to null, so a repeated finish
	    // skips them.
	    if (Constants.mIsCloudAgentExist){
	    if (mBaiduHelper != null) {
		  mBaiduHelper.finish();
		  mBaiduHelper = null;
		}
		if (mSugarHelper != null){
		  mSugarHelper.finish();
		  mSugarHelper = null;
		}
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A RESULT_OK reply needs a non-null data intent, since it is read directly. A "path_type"
	    // other than -1 starts restoring the checked items and registers the unmount receiver; -1
	    // shows DLG_NO_SDCARD. Other result codes are ignored.
	    if (resultCode == Activity.RESULT_OK) {
	        mPathType = data.getIntExtra("path_type", -1);
	        if (mPathType != -1) {
	            startBackup();
	            registerSDCardReceiver();
	        } else {
	            showDialog(DLG_NO_SDCARD);
	        }
	    }
	}

	private void init() {
		initButton();
		// The handler is built before the cloud timer below is scheduled, because the timer task
		// posts to mHandler.
		initHandler();
        initSDCardReceiver();
		createProgressDlg();
        mNewPathType = getIntent().getIntExtra("type", -1);
        if (mNewPathType == -1) {
            finish();
        } else {
            // 获得内部存储的App子文件夹
            switch (mNewPathType) {
                case SDCardUtils.TYPE_INTERNAL:
                	String pathInternal = SDCardUtils.getStoragePath(this, SDCardUtils.TYPE_INTERNAL);
                	// Replaces the last path segment of the storage path with "App", so "/a/b/c"
                	// becomes "/a/b/App". The scan starts only if that is a directory; otherwise
                	// the list stays empty and the restore button disabled.
                	pathInternal = pathInternal.substring(0, pathInternal.lastIndexOf("/")) + File.separator + "App";

                	mAppFileDir = new File(pathInternal);
                	if (mAppFileDir != null && mAppFileDir.isDirectory()) {
                		mInitListAdapterAsyncTask = new InitListAdapterAsyncTask();
                		mInitListAdapterAsyncTask.execute();
                	}
                    break;
                case SDCardUtils.TYPE_SDCARD:
                	String pathSD = SDCardUtils.getStoragePath(this, SDCardUtils.TYPE_SDCARD);
                	// A null or empty path means no card. Nothing loads, and mAppFileDir stays
                	// null.
                	if (pathSD != null && !pathSD.isEmpty()) {
                		pathSD =  pathSD.substring(0, pathSD.lastIndexOf("/")) 
                				+ File.separator + "App";
                		mAppFileDir = new File(pathSD);
                		if (mAppFileDir != null && mAppFileDir.isDirectory()) {
                			mInitListAdapterAsyncTask = new InitListAdapterAsyncTask();
                			mInitListAdapterAsyncTask.execute();
                		}
                	}
                    break;
                case SDCardUtils.TYPE_BAIDU:
                case SDCardUtils.TYPE_SUGAR:
                	if (Constants.mIsCloudAgentExist){
                	// The list refresh is delayed 200 ms on a one-shot Timer. The task posts
                	// REFRESH_LIST so the request is made from the handler, then cancels its own
                	// Timer thread.
                	final Timer mTimer = new Timer();
                	TimerTask task1 = new TimerTask(){
                		public void run() {
                			Message msg = new Message();
                			msg.what = REFRESH_LIST;
                			mHandler.sendMessage(msg);
                			mTimer.cancel();
                		}
                	};
                	mTimer.schedule(task1, 200);
                	}
                	break;
                default:
                    break;
            }
        }
    }

	/**
	 * Built lazily and not cancelable. A back-key release is still caught: it closes this dialog,
	 * shows the cancel dialog until THREAD_FINISH or RESTORE_FAIL, and cancels the worker.
	 * Returning false leaves default key handling in place.
	 */
	private ProgressDialog createProgressDlg() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage(getString(R.string.restoring));
            mProgressDialog.setCancelable(false);
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                            // Set to null so that showProgress builds a fresh dialog, with this
                            // listener, for the next restore.
                            mProgressDialog = null;
                        }
                        if (mCancelDialog == null) {
                            mCancelDialog = createCancelDlg();
                        }
                        mCancelDialog.show();
                        if (threadRestore != null) {
                            threadRestore.cancel();
                            threadRestore = null;
                        }
                    }
                    return false;
                }
            });
        }
        return mProgressDialog;
    }
	/**
	 * Back only hides this dialog. The delete keeps running, and the later dismiss calls check
	 * isShowing first.
	 */
	private ProgressDialog createDeletelDlg() {
		if (mDeleteDialog == null) {
			mDeleteDialog = new ProgressDialog(this);
			mDeleteDialog.setMessage(getString(R.string.delete_please_wait));
			mDeleteDialog.setCancelable(false);
			mDeleteDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
							mDeleteDialog.dismiss();
						}
					}
					return false;
				}
			});
		}
		return mDeleteDialog;
	}

	/**
	 * A max of zero or less becomes 100. Three items give max 3, and each RESTORE_PROCESS sets the
	 * progress to the number of items done. A dialog already showing is dismissed first, so it
	 * reappears with the reset values.
	 */
	private void showProgress(int max) {
	    if (mProgressDialog == null) {
	        mProgressDialog = createProgressDlg();
	    }
	    if (mProgressDialog != null) {
	        if (mProgressDialog.isShowing()) {
	            mProgressDialog.dismiss();
	        }
	        if (max <= 0) {
	            max = 100;
	        }
	        mProgressDialog.setMax(max);
	        StringBuilder builder = new StringBuilder(getString(R.string.restoring));
	        builder.append("(").append(getString(R.string.app_module)).append(")");
	        mProgressDialog.setMessage(builder.toString());
	        mProgressDialog.setProgress(0);
	        mProgressDialog.show();
	    }
	}

	private void startBackup() {
		// Takes a fresh list of the checked items, clears any earlier cancel, then starts the
		// worker.
		threadRestore = new RestoreAppThread(getSelectedItemList());
		threadRestore.setBegin();
		threadRestore.start();
	}

	private void initButton() {
		mButtonBackup = (Button) findViewById(R.id.backup_bt_backcup);
		mButtonBackup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				ArrayList<AppInfo> selectedItemList = getSelectedItemList();
				if (selectedItemList != null
						&& selectedItemList.size() > 0) {
					switch (mNewPathType) {
						// Local sources restore straight from the scanned files, with one progress
						// step per item.
						case SDCardUtils.TYPE_INTERNAL:
							showProgress(selectedItemList.size());
							startBackup();
						    break;
						case SDCardUtils.TYPE_SDCARD:
							showProgress(selectedItemList.size());
							startBackup();
						    break;
						case SDCardUtils.TYPE_BAIDU:
							// Cloud paths are joined with ";;": items A, B and C give "A;;B;;C".
							// The joined string is kept in mScrDownloadPath so that a cancel
							// request names the same files.
							String networkFile = "";
							boolean first = true;
							for (AppInfo appinfo : selectedItemList) {
								if (first) {
									networkFile = appinfo.mCloudPath;
									first = false;
								} else {
									networkFile = networkFile + ";;"
											+ appinfo.mCloudPath;
								}
							}
							mScrDownloadPath = networkFile;
							// The download folder is emptied and recreated before each download,
							// and the restore later unzips each item's mName from it. An exception
							// here is only logged, and no download starts.
							String desPath = Environment
									.getExternalStorageDirectory()
									.getAbsolutePath()
									+ "/.Backup" + "/AppDownload";
							try {
								FileUtils.deleteFileInfolder(desPath);
								if (SDCardUtils.mkDir(desPath)) {
									downloadFile(networkFile, desPath);
								}
							} catch (Exception e) {
								MyLogger.logE(
										TAG,
										"mkDir(AppDownload)error"
												+ e);
							}
						    break;
						case SDCardUtils.TYPE_SUGAR:
							String networkFile_s = "";
							boolean first_s = true;
							for (AppInfo appinfo : selectedItemList) {
								if (first_s) {
									networkFile_s = appinfo.mCloudPath;
									first_s = false;
								} else {
									networkFile_s = networkFile_s + ";;"
											+ appinfo.mCloudPath;
								}
							}
							mScrDownloadPath = networkFile_s;
							String desPath_s = Environment
									.getExternalStorageDirectory()
									.getAbsolutePath()
									+ "/.Backup" + "/AppDownload";
							try {
								FileUtils.deleteFileInfolder(desPath_s);
								if (SDCardUtils.mkDir(desPath_s)) {
									downloadFile(networkFile_s, desPath_s);
								}
							} catch (Exception e) {
								MyLogger.logE(
										TAG,
										"mkDir(AppDownload)error" + e);
							}
						    break;
						default:
							break;
					}
				} else {
					MyLogger.logE(CLASS_TAG, "to Backup List is null or empty");
				}
			}
		});
		// Stays disabled until an item is checked, through onListItemClick, the select controls or
		// updateButtonState.
		mButtonBackup.setEnabled(false);

		mButtonSelect = (Button) findViewById(R.id.backup_bt_select);
		mButtonSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles between all checked and all unchecked and sets the label to the action
				// the next press will take.
				if (isAllValued(true)) {
					setAllChecked(false);
					mButtonSelect.setText(R.string.selectall);
					mButtonBackup.setEnabled(false);
				} else {
					setAllChecked(true);
					mButtonSelect.setText(R.string.unselectall);
					mButtonBackup.setEnabled(true);
				}
				if (mBackupListAdapter != null) {
					mBackupListAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * An empty list makes isAllValued(false) true, so the button is disabled and the label reads
	 * select-all. With a mix of states, restore is enabled and the label stays select-all. With
	 * everything checked, restore is enabled and the label becomes unselect-all.
	 */
	private void updateButtonState() {
		if (mBackupItemDataList == null) {
			mButtonBackup.setEnabled(false);
		} else {
			if (mBackupItemDataList.size() <= 0) {
				mButtonBackup.setEnabled(false);
			}
			if (isAllValued(false)) {
				mButtonBackup.setEnabled(false);
				mButtonSelect.setText(R.string.selectall);
			} else {
				mButtonBackup.setEnabled(true);
				if (isAllValued(true)) {
					mButtonSelect.setText(R.string.unselectall);
				} else {
					mButtonSelect.setText(R.string.selectall);
				}
			}
		}
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position,
			long id) {
		// The position indexes mBackupItemDataList directly, which works because the adapter shows
		// that same list in order.
		AppInfo appinfo = mBackupItemDataList.get(position);
		boolean isChecked = !appinfo.getChecked();
		CheckBox cb = (CheckBox) view
				.findViewById(R.id.backup_select_list_item_chkbox);
		// The row's checkbox is set directly instead of through notifyDataSetChanged, so only this
		// row redraws.
		cb.setChecked(isChecked);
		appinfo.setChecked(isChecked);

		// Unchecking always resets the label to select-all but disables restore only when no
		// enabled item is left checked. Checking always enables restore.
		if (isChecked == false) {
			mButtonSelect.setText(R.string.selectall);
			if (isAllValued(false)) {
				mButtonBackup.setEnabled(false);
			}
		} else {
			mButtonBackup.setEnabled(true);
			if (isAllValued(true)) {
				mButtonSelect.setText(R.string.unselectall);
			}
		}
	}

	/**
	 * Items that are not enabled keep their state. A null list returns before the adapter is
	 * touched.
	 */
	private void setAllChecked(boolean value) {
		if (mBackupItemDataList == null) {
			return;
		}
		for (AppInfo bid : mBackupItemDataList) {
			if (bid.isEnable()) {
				bid.setChecked(value);
			}
		}
		mBackupListAdapter.notifyDataSetChanged();
	}

	/**
	 * True when every enabled item's checked state equals value. An empty list therefore gives
	 * true for both values, and a null list gives false.
	 */
	private boolean isAllValued(boolean value) {
		boolean ret = true;
		if (mBackupItemDataList == null) {
			ret = false;
		} else {
			if (mBackupItemDataList != null) {
				for (AppInfo item : mBackupItemDataList) {
					if (item.isEnable() && item.getChecked() != value) {
						ret = false;
						break;
					}
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * One restorable entry. mPath is the local file (empty for cloud entries), mCloudPath the
	 * cloud file (empty for local ones), and mName the file name, which after a download is also
	 * the zip name in the download folder.
	 */
	class AppInfo implements Parcelable {
		public int mType;
		public String mName = "";
		public String mPackageName;
		public String mPath;
		public String mCloudPath;
		public Drawable mIcon;
		public String applicationName = null;
		/**
		 * Starts true, and nothing in this class sets it, so the enabled checks here pass for
		 * every item.
		 */
		private boolean mIsEnable = true;
		public boolean mIsChecked;

		public AppInfo(int type, String name, String packageName, String path,
				String cloudPath) {
			mType = type;
			mName = name;
			mPath = path;
			mPackageName = packageName;
			mCloudPath = cloudPath;
		}

		public void setIcon(Drawable value) {
			this.mIcon = value;
		}
		
		public String getApplicationName() {
			return this.applicationName;
		}
		
		public void setApplicationName(String applicationName) {
			this.applicationName = applicationName;
		}

		public Drawable getIcon() {
			return this.mIcon;
		}

		public boolean isEnable() {
			return this.mIsEnable;
		}

		public void setChecked(boolean value) {
			this.mIsChecked = value;
		}

		public boolean getChecked() {
			return this.mIsChecked;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Writes the name, path, package name, enable flag and checked flag in that order, with
		 * the two flags as 1 or 0. Anything reading this parcel must use the same order.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(this.mName);
			dest.writeString(this.mPath);
			dest.writeString(this.mPackageName);
			dest.writeInt(this.mIsEnable ? 1 : 0);
			dest.writeInt(this.mIsChecked ? 1 : 0);
		}
	}

	private ArrayList<AppInfo> mBackupItemDataList;

	/**
	 * Returns a new list on each call, in list order. It is empty, never null, when nothing is
	 * checked.
	 */
	private ArrayList<AppInfo> getSelectedItemList() {
		ArrayList<AppInfo> ret = new ArrayList<AppInfo>();
		if (mBackupItemDataList != null && mBackupItemDataList.size() > 0) {
			for (AppInfo item : mBackupItemDataList) {
				if (item.isEnable() && item.getChecked()) {
					ret.add(item);
				}
			}
		}
		return ret;
	}

	private BackupListAdapter initBackupAdapter(
			ArrayList<AppInfo> baInfoArrayList) {
		// The current list is cleared before the new one replaces it, so an adapter still holding
		// the old list sees it empty. A null argument leaves the cleared list in place. The new
		// adapter shares this reference, so DeleteTask's removeAll shows up after
		// notifyDataSetChanged.
		if (mBackupItemDataList == null) {
			mBackupItemDataList = new ArrayList<AppInfo>();
		}
		mBackupItemDataList.clear();
		if (baInfoArrayList != null) {
			mBackupItemDataList = baInfoArrayList;
		}
		return new BackupListAdapter(this,
				mBackupItemDataList, R.layout.backup_select_list_item);
	}

	private class BackupListAdapter extends BaseAdapter {
        	private LayoutInflater mInflater;
        	private ArrayList<AppInfo> mDataList;
        	private int mLayoutId;
        	public BackupListAdapter(Context context,
                ArrayList<AppInfo> dataList, int resource) {
            	mDataList = dataList;
            	mLayoutId = resource;
            	mInflater = LayoutInflater.from(context);
       		}

        	@Override
        	public int getCount() {
            	return mDataList.size();
        	}

        	/**
        	 * Returns null for every position. onListItemClick reads items from
        	 * mBackupItemDataList instead.
        	 */
        	@Override
        	public Object getItem(int position) {
	           	return null;
        	}

        	@Override
        	public long getItemId(int position) {
            	return position;
        	}

        	@Override
        	public View getView(int position, View view, ViewGroup parent) {
            	// Reuses the recycled row when one is given and inflates the item layout
            	// otherwise.
            	View v = view;
            	if(v == null){
                	v = mInflater.inflate(mLayoutId, parent, false);
            	}
	        	AppInfo data = mDataList.get(position);

	        	ImageView image = (ImageView) v.findViewById(R.id.backup_select_list_item_image);
                TextView name = (TextView) v.findViewById(R.id.backup_select_list_item_text);
                CheckBox check = (CheckBox) v.findViewById(R.id.backup_select_list_item_chkbox);
            
                // Rows without an icon hide the image view, so a recycled row's old icon does not
                // show.
                if(data.getIcon() != null){
                    image.setBackgroundDrawable(data.getIcon());
                    image.setVisibility(View.VISIBLE);
                }else{
                    image.setVisibility(View.GONE);
                }
                
                if (data.applicationName != null) {
                	name.setText(data.applicationName);
                } else {
                	name.setText(data.mPackageName);
                }
			
            
	            boolean value = data.isEnable();
	            image.setEnabled(value);
				name.setEnabled(value);
				check.setEnabled(value);
				// An enabled row stays non-clickable so the ListView receives the click and calls
				// onListItemClick. A disabled row takes the click itself.
				v.setClickable(!value);
				
				// A disabled row always shows unchecked, whatever its stored state.
				if (value) {
				    check.setChecked(data.getChecked());
				} else {
				    check.setChecked(false);
				}
			
            return v;
        }
    }

	private InitListAdapterAsyncTask mInitListAdapterAsyncTask;
	private ListView mListView;
	public File mAppFileDir;
	public ArrayList<File> mFileList;
	private boolean isCancel = false;

	/**
	 * Looks only at direct children. It returns null for a missing folder or a file, and an empty
	 * list when no child ends in an apk extension. The extension is trimmed and compared ignoring
	 * case, so "a.APK" counts.
	 */
	public static ArrayList<File> getAllApkFileInFolder(File folder) {
		if (folder == null || !folder.exists() || folder.isFile()) {
			return null;
		}
		ArrayList<File> subFileList = null;
		subFileList = new ArrayList<File>();
		File[] files = folder.listFiles();
		for (File f : files) {
			String type = getExt(f);
			if (type != null) {
				type = type.trim();
				if (type.equalsIgnoreCase("apk")) {
					subFileList.add(f);
				}
			}
		}
		return subFileList;
	}

	public static String getExt(File file) {
		if (file == null) {
			return null;
		} else {
			return getExt(file.getName());
		}
	}

	/**
	 * Returns the text after the last dot: "a.b.apk" gives "apk", "x." gives an empty string, and
	 * "README" gives null.
	 */
	public static String getExt(String fileName) {
		if (fileName == null) {
			return null;
		} else {
			String ext = null;
			int iLastOfPoint = fileName.lastIndexOf(".");
			if (iLastOfPoint != -1) {
				ext = fileName.substring(iLastOfPoint + 1, fileName.length());
			}
			return ext;
		}
	}

	/**
	 * For local sources, an ".apk" path is installed and then its ".tar" with the same stem is
	 * restored; a ".tar" path restores data only; any other suffix returns false. The local files
	 * are kept. For cloud sources, the item's zip is unpacked in the download folder and deleted,
	 * then restoreFile installs and restores with deletion.
	 */
	public Boolean RestoreAppDataEx(AppInfo info) {
		boolean ret = false;
		if (mNewPathType == SDCardUtils.TYPE_SDCARD
				|| mNewPathType == SDCardUtils.TYPE_INTERNAL) {
			String mPath = info.mPath;
			String fileName = info.mPath;
			if (fileName != null) {
				if (fileName.endsWith(".apk")) {
					boolean ret0 = restoreApk(fileName, false);
					if (ret0) {
						String fileNameNoExt = fileName.substring(0,
								fileName.lastIndexOf("."));
						String tarFile = fileNameNoExt + ".tar";
						ret = restoreData(tarFile, false);
					} else {
						ret = false;
					}
				} else if (fileName.endsWith(".tar")) {
					ret = restoreData(fileName, false);
				}
			}
		} else {
			String fileDir = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/.Backup" + "/AppDownload";
			String zipFile = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/.Backup"
					+ "/AppDownload"
					+ "/"
					+ info.mName;
			try {
				FileUtils.readZipFile(zipFile, fileDir);
				boolean delResult = FileUtils.deleteFile(zipFile);
				MyLogger.logD(CLASS_TAG, zipFile + "delete result is :" + delResult);
				String packageName = null;
				// Cuts the name at "(" and drops the character just before it as well, so "com.a.b
				// (2)" becomes "com.a.b".
				if (info.mPackageName != null && info.mPackageName.contains("(")){
					int length = info.mPackageName.indexOf("(");
					packageName = info.mPackageName.substring(0, length - 1);
				} else {
					packageName = info.mPackageName;
				}
				MyLogger.logE(CLASS_TAG, " packageName : " + packageName);
				// restoreFile expects the zip to have held "<package>.apk" and "<package>.tar" at
				// the top of the download folder.
				ret = restoreFile(fileDir, true, packageName);
			} catch (FileNotFoundException e) {
				MyLogger.logE(CLASS_TAG, " FileNotFoundException error: ");
				ret = false;
			} catch (ZipException e) {
				MyLogger.logE(CLASS_TAG, " ZipException error: ");
				ret = false;
			} catch (IOException e) {
				MyLogger.logE(CLASS_TAG, " I / O error: ");
				ret = false;
			}
		}
		return ret;

	}

	private boolean restoreApk(String destFileName, boolean isDelete) {
		boolean result = false;
		File backupFile = new File(destFileName);
		// The bare file name without extension: "/x/App/com.a.apk" gives "com.a". It is used only
		// in the log lines.
		String packName = destFileName.substring(
				destFileName.lastIndexOf("/") + 1, destFileName.lastIndexOf("."));
		MyLogger.logD(CLASS_TAG, "restoreApk:" + destFileName);
		if (backupFile != null && backupFile.exists()) {
			LegacyPackageManager pm = new LegacyPackageManager(getApplicationContext());
			PackageInstallObserver observer = new PackageInstallObserver();
			// The call returns before the install ends. The loop below blocks on mLock until the
			// observer reports, and interrupts are swallowed so the wait goes on.
			pm.installPackage(Uri.fromFile(backupFile), observer,
					PackageManager.INSTALL_REPLACE_EXISTING, "test");
			synchronized (mLock) {
				while (!observer.finished) {
					try {
						mLock.wait();
					} catch (InterruptedException e) {
					}
				}
				if (observer.result == PackageManager.INSTALL_SUCCEEDED) {
					result = true;
					MyLogger.logD(CLASS_TAG, "install success ---packName:" + packName);
				} else {
					MyLogger.logW(CLASS_TAG, "install fail, result:"
							+ observer.result);
				}
			}
			// The APK is deleted only after the install has reported, whatever the result.
			if (isDelete) {
				if (backupFile.exists()) {
					backupFile.delete();
				}
			}
		} else {
			MyLogger.logW(CLASS_TAG, "install failed");
		}
		return result;
	}

	private Boolean restoreData(String filePath, boolean isDelete) {
		File backupFile = new File(filePath);
		MyLogger.logD(CLASS_TAG, "restoreApk:" + filePath);
		if (backupFile != null && backupFile.exists()) {
			try {
				// Opened read-write and kept in mZipPFD so that onEndRestore or cancel can close
				// it when the restore ends.
				mZipPFD = ParcelFileDescriptor.open(backupFile,
						ParcelFileDescriptor.MODE_READ_WRITE);
				MyLogger.logD(
						TAG,
						"Backup file zipPFD opened - zipPFD: "
								+ mZipPFD.toString());
				mBackupManager.fullRestoreEx(mZipPFD, false,
						mObserver);
				// The file is unlinked after the descriptor has been handed to the restore. On
				// Unix file systems an open descriptor stays readable after unlink.
				if (isDelete) {
					if (backupFile.exists()) {
						backupFile.delete();
					}
				}
				// Waits until onEndRestore or cancel sets mIsFinish, then returns true either way.
				// A missing file or any exception returns false instead.
				synchronized (mLock) {
					while (!mIsFinish) {
						try {
							mLock.wait();
						} catch (InterruptedException e) {
						}
					}
				}
				return true;
			} catch (FileNotFoundException FNFex) {
				MyLogger.logW(TAG, "FileNotFoundException occurs.");
				FNFex.printStackTrace();
			} catch (IOException IOex) {
				MyLogger.logW(TAG, "IOException occurs.");
				IOex.printStackTrace();
			} catch (RemoteException e) {
				MyLogger.logW(TAG, "Observer no longer exists.");
			}catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return false;
	}

	private boolean restoreFile(String fileDir, boolean isDelete,
			String packageName) {
		MyLogger.logD(CLASS_TAG, "restoreFile dir :" + fileDir);
		MyLogger.logD(CLASS_TAG, "restoreFile dir :" + packageName);
		// Builds "<dir>/<package>.apk" and "<dir>/<package>.tar". The data is restored only if the
		// install succeeded.
		String fileNameNoExt = fileDir + File.separator + packageName;
		String fileName = fileNameNoExt + ".apk";
		boolean ret = restoreApk(fileName, isDelete);
		if (ret) {
			String tarFile = fileNameNoExt + ".tar";
			ret = restoreData(tarFile, isDelete);
		} else {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * One AppInfo per row. The display name is the file name, the package name is that name
	 * without its last extension, and fullPath becomes the cloud path; the local path is empty.
	 */
	private ArrayList<AppInfo> ListFolderfromDB(Cursor cursor) {
		ArrayList<AppInfo> listfolder = new ArrayList<AppInfo>();

		int fullPathName = cursor.getColumnIndex("fullPath");
		int size = cursor.getColumnIndex("Size");
		int type = cursor.getColumnIndex("Folder_File_Type");
		int cloudservername = cursor.getColumnIndex("CloudServer");
		int modifytime = cursor.getColumnIndex("LastModified");
		int displayName = cursor.getColumnIndex("DisplayName");

		// Walks the rows by count after moving to the first. An empty cursor runs no iterations
		// and gives an empty list.
		cursor.moveToFirst();
		for (int i = 0; i < cursor.getCount(); i++) {
			String pathName = cursor.getString(fullPathName);
			String mdisplayName = cursor.getString(displayName);
			String packageName = mdisplayName.substring(0,
					mdisplayName.lastIndexOf("."));
			AppInfo appData = new AppInfo(mNewPathType, mdisplayName,
					packageName, "", pathName);
			listfolder.add(appData);
			cursor.moveToNext();
		}
		return listfolder;
	}	
	

	protected final void initHandler() {
	    // Created on the UI thread during onCreate, so handleMessage runs there. Every dialog and
	    // list change posted from other threads goes through this handler.
	    mHandler = new Handler() {
	    	@Override
	        public void handleMessage(Message msg) {
                switch (msg.what) {
                    case NETWORK_DOWNLOADFILE_PROCESS:
                    	// Progress arrives in arg2 and is applied only while the download dialog
                    	// is on screen.
                    	if (mDownloadFileDialog != null
    							&& mDownloadFileDialog.isShowing()) {
    						int process = msg.arg2;
    						mDownloadFileDialog.setProgress(process);
    					}
                        break;
                    case NETWORK_DOWNLOADFILE_FINISHED:
                    	// Completion is handled only while the download dialog shows. After a
                    	// back-key cancel that dialog is null, so a late result is ignored. An
                    	// arg1 of 0 means success and starts restoring the checked items. Either
                    	// way, database loading is switched off.
                    	if (mDownloadFileDialog != null
    							&& mDownloadFileDialog.isShowing()) {
    						mDownloadFileDialog.dismiss();
    						mDownloadFileDialog = null;
    						MyLogger.logD(TAG,
    								"NETWORK_DOWNLOADFILE_FINISHED  activity.showItemDetail");
    						if (msg.arg1 == 0) {
    							Toast.makeText(
    									AppRestoreActivity.this,
    									getString(R.string.downloadfile_success),
    									Toast.LENGTH_SHORT).show();
    							showProgress(getSelectedItemList().size());
    							startBackup();
    						} else {
    							Toast.makeText(
    									AppRestoreActivity.this,
    									getString(R.string.downloadfile_fail),
    									Toast.LENGTH_SHORT).show();
    						}
    					}
    					stopLoadData();
                        break;
                    case RESTORE_PROCESS:
                    	// arg1 is the number of items done, which is the progress value on a bar
                    	// whose max is the item count.
                    	if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    		int process = msg.arg1;
            	            mProgressDialog.setProgress(process);
            	        }
                        break;
                    case RESTORE_RESULT:
                    	if (mProgressDialog != null && mProgressDialog.isShowing()) {
	                        mProgressDialog.dismiss();
	                    }
                    	
            	        // The success toast and finish() run even if the back key already closed
            	        // the progress dialog.
            	        Toast.makeText(AppRestoreActivity.this, getString(R.string.restore_success), Toast.LENGTH_SHORT).show();
            	        finish();
                        break;
                    case REFRESH_LIST:
                        // Asks the bound cloud helper for a fresh file list, then closes the
                        // loader gate.
                        refreshNetworkList();
                    	stopLoadData();
                        break;
                    case NETWORK_DELETE:
                    	// The result toast appears only if the delete dialog is still showing. The
                    	// list is then reloaded: startLoadData restarts the loader, and a 500 ms
                    	// timer closes the gate again, so only results delivered within that
                    	// window update the list.
                    	if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
    						mDeleteDialog.dismiss();
    						int iResult = msg.arg1;
							if (iResult == 0) {
								Toast.makeText(
										AppRestoreActivity.this,
										getString(R.string.deletefile_success),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(
										AppRestoreActivity.this,
										getString(R.string.deletefile_fail),
										Toast.LENGTH_SHORT).show();
							}
    					}
    					startLoadData();
    					final Timer mTimer = new Timer();
    					TimerTask task1 = new TimerTask() {
    						public void run() {
    							stopLoadData();
    							mTimer.cancel();
    						}
    					};
    					mTimer.schedule(task1, 500);
                        break;
                    case THREAD_FINISH:
                    	// Closes the cancel dialog once the worker has stopped after a cancel.
                    	if(mCancelDialog != null && mCancelDialog.isShowing()){
                    		mCancelDialog.dismiss();
                    	}
                    	break;
                    case RESTORE_FAIL:
                    	// Closes both the progress and the cancel dialogs, since a failure can
                    	// arrive after a cancel request, and leaves the activity open.
                    	if (mProgressDialog != null && mProgressDialog.isShowing()) {
	                        mProgressDialog.dismiss();
	                    }
                    	if(mCancelDialog != null && mCancelDialog.isShowing()){
                    		mCancelDialog.dismiss();
                    	}
            	        Toast.makeText(AppRestoreActivity.this, getString(R.string.restore_fail), Toast.LENGTH_SHORT).show();
                    	break;
                    default:
                        break;
                }
            }
        };
    }

    private void initSDCardReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // On an unmount it pauses the backup service and shows DLG_SDCARD_REMOVED, but
                // only when a service is attached and its state is neither INIT nor FINISH.
                String action = intent.getAction();
                MyLogger.logD(CLASS_TAG, "BackupActivity: SDCardReceiver: " + action);
                if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
                    if (mBackupService != null && mBackupService.getState() != Constants.State.INIT
                            && mBackupService.getState() != Constants.State.FINISH) {
                        mBackupService.pauseBackup();
                        showDialog(DLG_SDCARD_REMOVED);
                    }
                }
            }
        };
        registerSDCardReceiver();
    }

    private void registerSDCardReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: data URI, so a filter without this scheme would not match
        // ACTION_MEDIA_UNMOUNTED.
        filter.addDataScheme("file");
        if (mReceiver != null) {
            registerReceiver(mReceiver, filter);
        }
    }
    private void unregisterSDCardReceiver() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns installed apps without FLAG_SYSTEM, leaving out this app's own package. A null
	 * context returns null.
	 */
	public List<ApplicationInfo> getUserAppInfoList(Context context) {
		if (context != null) {
			// query app info list
			PackageManager pm = context.getPackageManager();
			List<ApplicationInfo> allAppInfoList = pm
					.getInstalledApplications(0);

			// filter out non user app info
			List<ApplicationInfo> userAppInfoList = new ArrayList<ApplicationInfo>();
			for (ApplicationInfo appInfo : allAppInfoList) {
				if ((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM) {
					if (!(appInfo.packageName.equalsIgnoreCase(context
							.getPackageName()))) {
						userAppInfoList.add(appInfo);
					}
				}
			}

			return userAppInfoList;
		} else {
			return null;
		}
	}
	
	public void setLoadType(int loadType){
		mLoadType = loadType;
	}
	
	public int getLoadType(){
		return mLoadType;
	}
	
    public void deleteApkFile() {
    	// A null or empty list, or no checked item, only shows a toast. Otherwise deleteTask runs
    	// once the user confirms.
    	if (mBackupItemDataList == null) {
    		Toast.makeText(AppRestoreActivity.this, getString(R.string.no_file_delete),
					Toast.LENGTH_SHORT).show();
			return;
    	} else if (mBackupItemDataList.size() <= 0) {
    		Toast.makeText(AppRestoreActivity.this, getString(R.string.no_file_delete),
					Toast.LENGTH_SHORT).show();
			return;
			}
    	ArrayList<AppInfo> deletelist = getSelectedItemList();
    	if (deletelist.size() <= 0) {
    		Toast.makeText(AppRestoreActivity.this, getString(R.string.no_select),
					Toast.LENGTH_SHORT).show();
			return;
		}
        new AlertDialog.Builder(this)
        .setTitle(R.string.notice_delete)
        .setMessage(R.string.delete_confirm_notice)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
						deleteTask();
			}
         }).setCancelable(true).create().show();
    }
    
    /**
     * Local sources delete files on a background task. Cloud sources join the cloud paths with
     * ";;", as the download does, into one delete request.
     */
    public void deleteTask(){
    	if (mBackupItemDataList != null) {
    		ArrayList<AppInfo> deletelist = getSelectedItemList();
    		switch (mNewPathType) {
	        case SDCardUtils.TYPE_INTERNAL:
	    	case SDCardUtils.TYPE_SDCARD:
	    		DeleteTask mDeleteTask = new DeleteTask(deletelist);
	    		mDeleteTask.execute();
	    		break;
	    	case SDCardUtils.TYPE_BAIDU:
	    		boolean first = true;
	    		String deletepath = "";
	    		for (AppInfo appinfo : deletelist) {
	    			if (first) {
	    				deletepath = appinfo.mCloudPath;
	    				first = false;
	    			} else {
	    				deletepath = deletepath + ";;" + appinfo.mCloudPath;
	    			}
	    		}
	    		requestTaskDeleteFile(SDCardUtils.TYPE_BAIDU, deletepath);
	    		break;
	    	case SDCardUtils.TYPE_SUGAR:
	    		boolean first_s = true;
	    		String deletepaths = "";
	    		for (AppInfo appinfo : deletelist) {
	    			if (first_s) {
	    				deletepaths = appinfo.mCloudPath;
	    				first_s = false;
	    			} else {
	    				deletepaths = deletepaths + ";;" + appinfo.mCloudPath;
	    			}
	    		}
	    		requestTaskDeleteFile(SDCardUtils.TYPE_SUGAR, deletepaths);
	    		break;
	        default:
	            break;
    		}
    	}
    }

    /**
     * Deletes each item's APK and the ".tar" with the same stem off the UI thread, then removes
     * the deleted items from the shared list on the UI thread.
     */
    class DeleteTask extends AsyncTask<Void, Void, Void> {
    	public ArrayList<AppInfo> mDeletelist;
    	private ArrayList<AppInfo> mRemovedList = new ArrayList<AppInfo>();
    	public DeleteTask(ArrayList<AppInfo> deletelist) {
    		mDeletelist = deletelist;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		if (mDeleteDialog == null) {
    			mDeleteDialog = createDeletelDlg();
    		} else if (mDeleteDialog.isShowing()) {
    			mDeleteDialog.dismiss();
    		}
    		mDeleteDialog.show();
    	}
    	
    	@Override
    	protected Void doInBackground(Void... params) {
    		for (AppInfo info : mDeletelist) {
    			File deletefile = new File(info.mPath);
    			// The data archive's path is the APK path with its last extension replaced:
    			// "/x/com.a.apk" gives "/x/com.a.tar".
    			String fileNameNoExt = info.mPath.substring(0, info.mPath.lastIndexOf("."));
				String tarPath = fileNameNoExt + ".tar";
    			File tarFile = new File(tarPath);
    			// An item counts as removed when its APK existed as a file and delete was called.
    			// A missing APK leaves the item in the list even if its ".tar" is deleted.
    			if (deletefile != null && deletefile.exists() && deletefile.isFile()){
    				deletefile.delete();
    				mRemovedList.add(info);
    			}
    			if (tarFile != null && tarFile.exists() && tarFile.isFile()){
    				tarFile.delete();
    			}
    		}
    		return null;
    	}

    	@Override
    	protected void onPostExecute(Void result) {
    		if (mBackupItemDataList != null){
    			// removeAll matches the very same AppInfo objects, because AppInfo does not
    			// override equals. Restore is disabled, since the removed items were the checked
    			// ones.
    			mBackupItemDataList.removeAll(mRemovedList);
    			mButtonBackup.setEnabled(false);
    		}
    		mBackupListAdapter.notifyDataSetChanged();
    		if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
    			mDeleteDialog.dismiss();
    		}
    	}
    }
    
    /**
     * Shows the download dialog and then sends the request. Progress and the result come back
     * through NETWORK_DOWNLOADFILE_PROCESS and _FINISHED.
     */
    public void downloadFile(String scrpath, String descpath) {
        if (mDownloadFileDialog == null) {
            mDownloadFileDialog = downloadFileDialog();
        }
        mDownloadFileDialog.show();
        requestTaskDownloadFile(scrpath, descpath);
    }

    /**
     * Built lazily with a 0–100 bar and not cancelable. A back release closes it, sets it to null
     * and asks the helper to cancel the download. Search is consumed so it does nothing.
     */
    private ProgressDialog downloadFileDialog() {
        if (mDownloadFileDialog == null) {
			mDownloadFileDialog = new ProgressDialog(this);
			mDownloadFileDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDownloadFileDialog.setTitle(getString(R.string.downloadfile));
			mDownloadFileDialog.setCancelable(false);
			mDownloadFileDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
					    if (event.getAction() == KeyEvent.ACTION_UP) {
					        if (mDownloadFileDialog != null
									&& mDownloadFileDialog.isShowing()) {
					        	mDownloadFileDialog.dismiss();
					        	mDownloadFileDialog = null;
					        	requestTaskCancelDownloadFile();
					        }
					    }
					    break;
					case KeyEvent.KEYCODE_SEARCH:
					    return true;
					default:
					    break;
					}
					return false;
				}
			});
			mDownloadFileDialog.setMax(100);
		}
        return mDownloadFileDialog;
	}

    public void requestTaskDownloadFile(String scrpath, String descpath) {
		// Null paths are only logged, and the request is still sent.
		if (scrpath == null) {
			MyLogger.logW(TAG,
					"Nullpoint requestTaskDownloadFile scrPath");
		}
		if (descpath == null) {
			MyLogger.logW(TAG,
					"Nullpoint requestTaskDownloadFile desPath");
		}
    	
        RequestTask mRequestTask = new RequestTask();
        mRequestTask.setTastID(CloudRequestHelper.REQ_TYPE_DOWNLOADFILE);
        mRequestTask.setStrSourceFullPath(scrpath);
        mRequestTask.setStrTargetFullPath(descpath);
        
		// The task goes to the helper of the current store, with that store's callback. Other
		// types send nothing.
		switch (mNewPathType) {
		case SDCardUtils.TYPE_BAIDU:
			mRequestTask.setCallback(mBaiduCloudCallback);
			mBaiduHelper.startRequest(mRequestTask);
			break;
		case SDCardUtils.TYPE_SUGAR:
			mRequestTask.setCallback(mSugarCloudCallback);
			mSugarHelper.startRequest(mRequestTask);
		break;
		default:
		break;
	 }

		// Database loading is switched off while the download runs, so list updates do not replace
		// the items being downloaded.
		stopLoadData();

    }
    
    public void requestTaskCancelDownloadFile() {

        // Names the same ";;"-joined paths that the download used.
        RequestTask mRequestTask = new RequestTask();
        mRequestTask.setTastID(CloudRequestHelper.REQ_TYPE_CANCELDOWNLOAD);
        mRequestTask.setStrSourceFullPath(mScrDownloadPath);
        
		switch (mNewPathType) {
		case SDCardUtils.TYPE_BAIDU:
			mRequestTask.setCallback(mBaiduCloudCallback);
			mBaiduHelper.startRequest(mRequestTask);
			break;
		case SDCardUtils.TYPE_SUGAR:
			mRequestTask.setCallback(mSugarCloudCallback);
			mSugarHelper.startRequest(mRequestTask);
		break;
		default:
		break;
	 }

    }
    
    /**
     * Sends a file-list request only when the store's helper exists, is bound and has a logged-in
     * account; otherwise nothing happens.
     */
    public void refreshNetworkList() {
    	switch(mNewPathType){
    	case SDCardUtils.TYPE_BAIDU:
    		if (mBaiduHelper != null && mBaiduHelper.mIsBound
				&& mBaiduHelper.isLoginAccount()) {
			RequestTask mTaskBaidu = new RequestTask();
			mTaskBaidu.setCallback(mBaiduCloudCallback);
			mTaskBaidu.setTastID(CloudRequestHelper.REQ_TYPE_FILELIST);
			if (Utils.isMG2(this)) {
				mTaskBaidu.setStrSourceFullPath(Constants.MANGO_DIR_BACKUP_APP);
			} else {
			mTaskBaidu.setStrSourceFullPath(Constants.BAIDU_DIR_BACKUP_APP);
			}
			mBaiduHelper.startRequest(mTaskBaidu);
    		}
    		break;
    	case SDCardUtils.TYPE_SUGAR:
    		if (mSugarHelper != null && mSugarHelper.mIsBound
				&& mSugarHelper.isLoginAccount()) {
			RequestTask mTaskSugar = new RequestTask();
			mTaskSugar.setCallback(mSugarCloudCallback);
			mTaskSugar.setTastID(CloudRequestHelper.REQ_TYPE_FILELIST);
			mTaskSugar.setStrSourceFullPath("/SugarSync/magicBriefcase/BackupApp");
			mSugarHelper.startRequest(mTaskSugar);
    		}
    		break;
        default:
            break;
    	}
    	
    	
    }
    /**
     * The delete dialog stays up until NETWORK_DELETE arrives. The type argument, not
     * mNewPathType, picks the helper.
     */
    public void requestTaskDeleteFile(int type_Cloud, String fullPath) {
    	if (mDeleteDialog == null) {
			mDeleteDialog = createDeletelDlg();
		}
		mDeleteDialog.show();
    	RequestTask mRequestTask = new RequestTask();
    	mRequestTask.setTastID(CloudRequestHelper.REQ_TYPE_DELETEFILE);
    	mRequestTask.setStrTargetFullPath(fullPath);
    	MyLogger.logD(TAG,
    			"deleteFile path:"
    					+ fullPath);
    	switch (type_Cloud) {
    	case SDCardUtils.TYPE_BAIDU:
    		mRequestTask.setCallback(mBaiduCloudCallback);
    		mBaiduHelper.startRequest(mRequestTask);
    		break;
    	case SDCardUtils.TYPE_SUGAR:
    		mRequestTask.setCallback(mSugarCloudCallback);
    		mSugarHelper.startRequest(mRequestTask);
    		break;
    	default:
    		break;
    	}
    	stopLoadData();
    }
    /**
     * 是否加载云盘数据库
     * @return  是否加载
     */
    private boolean isLoadData() {
        return mIsLoadData;
    }

    /**
     * 开始加载云盘数据库，重新启动cursor loader
     */
    private void startLoadData() {
        MyLogger.logD(TAG, "startLoadData");
        // restartLoader drops any earlier result for the ID and queries again, so the next
        // onLoadFinished sees current rows.
        mIsLoadData = true;
        switch(mNewPathType){
        case SDCardUtils.TYPE_BAIDU:
        	getLoaderManager().restartLoader(0, null, mBaiduCursorLoader);
        	break;
        case SDCardUtils.TYPE_SUGAR:
        	getLoaderManager().restartLoader(1, null, mSugarCursorLoader);
        	break;
		}
    }

    /**
     * 停止加载云盘数据库
     */
    private void stopLoadData() {
        MyLogger.logD(TAG, "stopLoadData");
        // Loader results that arrive while this is false are ignored by onLoadFinished.
        mIsLoadData = false;
    }
    /**
     * Not cancelable and has no key handler. Only THREAD_FINISH or RESTORE_FAIL closes it.
     */
    private ProgressDialog createCancelDlg() {
        if (mCancelDialog == null) {
            mCancelDialog = new ProgressDialog(this);
            mCancelDialog.setMessage(getString(R.string.cancelling));
            mCancelDialog.setCancelable(false);
        }
        return mCancelDialog;
    }
    
    /**
     * Marks the worker stopped and tells the UI to close the cancel dialog.
     */
    private void threadFinish(){
		mThreadRun = false;
		Message msg = new Message();
		msg.what = THREAD_FINISH;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Receives the backup manager's progress for each archive. Only onEndRestore and onSetToken do
	 * more than log.
	 */
	class FullObserver extends IFullBackupRestoreObserver.Stub {

		public FullObserver() {
		}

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
			MyLogger.logD(TAG, "onRestorePackage--" + name);
		}

		@Override
		public void onEndRestore() throws RemoteException {
			MyLogger.logD(TAG, "onEndRestore--");
			// Sets the done flag and wakes restoreData under mLock. The detached fd is adopted
			// into a new descriptor and closed, which closes the fd itself; the now-empty original
			// is then closed and cleared.
			synchronized (mLock) {
				mIsFinish = true;
				mLock.notifyAll();
				if (mZipPFD != null) {
					try {
						ParcelFileDescriptor.adoptFd(mZipPFD.detachFd()).close();
						mZipPFD.close();
						mZipPFD = null;
						MyLogger.logW(TAG, "mZipPFD close--");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void onTimeout() throws RemoteException {
			MyLogger.logD(TAG, "onTimeout--");
		}

		/**
		 * Answers the token at once with true and this same observer, so the rest of the restore,
		 * including onEndRestore, reports back here.
		 */
		public void onSetToken(int token) throws RemoteException {
			MyLogger.logD(TAG, "Got token " + token + ".");
			MyLogger.logD(TAG,"Send ACK to BMS with observer " + mObserver + ".");
			mBackupManager.acknowledgeFullBackupOrRestore(token, true, null,
					null, mObserver);
		}
	}

    /**
     * Filled in from the install callback under mLock. restoreApk reads finished and result under
     * the same lock after its wait.
     */
    class PackageInstallObserver extends IPackageInstallObserver.Stub {
		private int result;
		private boolean finished = false;
		public void packageInstalled(String name, int status) {
			synchronized (mLock) {
				this.finished = true;
				this.result = status;
				mLock.notifyAll();
			}
		}
	}
    /**
     * Blocks under mLock until the delete observer reports. The result is logged and returned, and
     * the restore worker does not check it.
     */
    public boolean uninstallPackage(String packageName) {
        boolean ret = true;
        PackageManager pm = getPackageManager();
        PackageDeleteObserver observer = new PackageDeleteObserver();
        pm.deletePackage(packageName, observer, PackageManager.DELETE_KEEP_DATA);
        synchronized (mLock) {
            while (!observer.mFinished) {
                try {
                    mLock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (observer.mResult == PackageManager.DELETE_SUCCEEDED) {
                MyLogger.logD(CLASS_TAG, "uninstall success");
            } else {
                MyLogger.logD(CLASS_TAG, "uninstall fail, result:" + observer.mResult);
                ret = false;
            }
        }
        return ret;
    }
    /**
     * Sets its flag and result under mLock and wakes every waiter. uninstallPackage loops until
     * its own observer's flag is set.
     */
    class PackageDeleteObserver extends IPackageDeleteObserver.Stub {
        private boolean mFinished = false;
        private int mResult;
        @Override
        public void packageDeleted(String packageName, int returnCode) {
            MyLogger.logD(CLASS_TAG, "package uninstalled" + packageName);
            synchronized (mLock) {
                mFinished = true;
                mResult = returnCode;
                mLock.notifyAll();
            }
        }
    }
}
