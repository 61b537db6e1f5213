package com.melrolia.backuptool;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.backuptool.CloudClient.BaiduCloudRequestHelper;
import com.melrolia.backuptool.CloudClient.CloudCallback;
import com.melrolia.backuptool.CloudClient.CloudRequestHelper;
import com.melrolia.backuptool.CloudClient.SugarSyncCloudRequestHelper;
import com.melrolia.backuptool.CloudClient.module.CloudStoreInfo;
import com.melrolia.backuptool.CloudClient.module.RequestTask;
import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.backuptool.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AppBackupActivity extends ListActivity {
	private static final String CLASS_TAG = "BackupRestore/BackupActivity";
	private static final String TAG = "BaiduCloudRequestHelper";
	private ArrayList<AppInfo> mBackupItemDataList;
	private BackupListAdapter mBackupListAdapter;
	private Button mButtonBackup;
	private Button mButtonSelect;
	private ListView mListView;
	private InitListAdapterAsyncTask mInitListAdapterAsyncTask;
	private BroadcastReceiver mReceiver;
	private static int mPathType = -1;
	private BackupService.BackupBinder mBackupService;
	private Handler mHandler;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mCancelDialog;
	private final int DLG_CANCEL_CONFIRM = 1000;
	private final int DLG_SDCARD_REMOVED = 1001;
	private final int DLG_SDCARD_FULL = 1002;
	private final int DLG_NO_SDCARD = 1003;
	private final int DLG_RESULT = 1004;
	private final int DLG_MKDIRS_ERROR = 1005;
	private final String BUNDLE_ID_RESULT = "result";
	private ActionBar mActionBar;
	public PopupMenu mPopupMenu;
	private ProgressDialog mUploadFileDialog;
	private String mNetworkFileName = "";
	public PopupWindow mPopupWindow;

	public final int NETWORK_DOWNLOADFILE_PROCESS = 5;
	public final int NETWORK_DOWNLOADFILE_FINISHED = 6;
	public final int NETWORK_CREATFOLDER_FINISHED = 7;
	public final int NETWORK_FINISHED = 8;
	
	class AppInfo implements Parcelable {
		private boolean mIsEnable = true;
		public Drawable mIcon;
		public CharSequence mName;
		public String mPackageName;
		public boolean mIsChecked;

		public Drawable getIcon() {
			return mIcon;
		}

		public AppInfo(Drawable iconRes, CharSequence name, String packageName) {
			mIcon = iconRes;
			mName = name;
			mPackageName = packageName;
		}

		public boolean isEnable() {
			return mIsEnable;
		}

		public void setChecked(boolean isChecked) {
			mIsChecked = isChecked;
		}

		public boolean getChecked() {
			return mIsChecked;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Parcel order is package name, then enabled and checked as 1 or 0. A reader must use the
		 * same order.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(mPackageName);
			dest.writeInt(mIsEnable ? 1 : 0);
			dest.writeInt(mIsChecked ? 1 : 0);
		}
	}

	private class BackupListAdapter extends BaseAdapter {
		private ArrayList<AppInfo> mDataList;
		private LayoutInflater mInflater;
		private int mLayoutId;

		public BackupListAdapter(Context ctx, ArrayList<AppInfo> dataList,
				int resource) {
			mDataList = dataList;
			mLayoutId = resource;
			mInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View retval = convertView;
			if (null == retval) {
				retval = mInflater.inflate(mLayoutId, parent, false);
			}

			final AppInfo item = mDataList.get(position);
			final ImageView iv = (ImageView) retval
					.findViewById(R.id.backup_select_list_item_image);
			final TextView tv = (TextView) retval
					.findViewById(R.id.backup_select_list_item_text);
			final CheckBox cb = (CheckBox) retval
					.findViewById(R.id.backup_select_list_item_chkbox);

			iv.setBackgroundDrawable(item.getIcon());
			iv.setVisibility(View.VISIBLE);
			tv.setText(item.mName);

			boolean enable = item.isEnable();
			iv.setEnabled(enable);
			tv.setEnabled(enable);
			cb.setEnabled(enable);
			// A clickable row view takes the touch itself, so disabled rows do not reach
			// onListItemClick. Enabled rows stay non-clickable so the list handles them.
			retval.setClickable(!enable);

			if (enable) {
				cb.setChecked(item.getChecked());
			} else {
				cb.setChecked(false);
			}
			return retval;
		}
	}

	/**
	 * Loads icons and labels off the UI thread. cancel() sets a flag of its own, read between apps
	 * and in onPostExecute. It does not call AsyncTask.cancel.
	 */
	private class InitListAdapterAsyncTask extends
			AsyncTask<Void, Void, Long> {
		private ArrayList<AppInfo> mAppDataList;
		private List<ApplicationInfo> mAppInfoList;
		private boolean isCanceled = false;

		public void cancel() {
			isCanceled = true;
			MyLogger.logD(CLASS_TAG, "BackupActivity: InitListAdapterTask is canceled");
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			if (!isCanceled) {
				if (mListView != null) {
					mBackupListAdapter = initBackupAdapter(mAppDataList);
					mListView.setAdapter(mBackupListAdapter);
				}
				updateButtonState();
			}
			// Cleared even when cancelled, so onDestroy does not cancel a finished task.
			mInitListAdapterAsyncTask = null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isCanceled = false;
		}

		@Override
		protected Long doInBackground(Void... params) {
			mAppInfoList = getUserAppInfoList(AppBackupActivity.this);
			PackageManager pm = getPackageManager();
			mAppDataList = new ArrayList<AppInfo>();
			AppInfo item = null;
			for (ApplicationInfo ai : mAppInfoList) {
				if (isCanceled) {
					break;
				}

				Drawable icon = ai.loadIcon(pm);
				CharSequence name = ai.loadLabel(pm);
				item = new AppInfo(icon, name, ai.packageName);
				mAppDataList.add(item);
			}
			return null;
		}
	}

	/**
	 * Apps with FLAG_SYSTEM set and this app's own package (compared ignoring case) are dropped. A
	 * null ctx returns null, not an empty list.
	 */
	public static List<ApplicationInfo> getUserAppInfoList(Context ctx) {
		List<ApplicationInfo> retval = null;
		if (ctx != null) {
			PackageManager pm = ctx.getPackageManager();
			List<ApplicationInfo> packages = pm
					.getInstalledApplications(0);
			retval = new ArrayList<ApplicationInfo>();
			for (ApplicationInfo packageInfo : packages) {
				if ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != ApplicationInfo.FLAG_SYSTEM
						&& (!packageInfo.packageName.equalsIgnoreCase(ctx
								.getPackageName()))) {
					retval.add(packageInfo);
				}
			}
		}
		return retval;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.backup);
		initActionBar();
		if (savedInstanceState != null) {
			mPathType = savedInstanceState.getInt("storage_type_saved");
		}
		init();
		mListView = ((ListView) findViewById(android.R.id.list));
		mListView.setClickable(true);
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
			View rootView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					.inflate(R.layout.zzzz_backup_actionbar, null);
			FrameLayout fmlay = (FrameLayout) rootView
					.findViewById(R.id.backup_btn);
			fmlay.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (mBackupItemDataList != null
							&& mBackupItemDataList.size() > 0) {
						// When every enabled item is checked, this menu's action clears all
						// checks; otherwise its action checks all.
						if (isAllValued(true)) {
							showPopupmenuSelectall(view);
						} else {
							showPopupmenuUnSelectall(view);
						}
					}
				}
			});

			// The first call gives rootView ActionBar.LayoutParams. The second call applies them
			// again with left gravity.
			mActionBar.setCustomView(rootView, new ActionBar.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			ActionBar.LayoutParams lp = (ActionBar.LayoutParams) rootView
					.getLayoutParams();
			lp.gravity = Gravity.LEFT;
			mActionBar.setCustomView(rootView, lp);

			int change = ActionBar.DISPLAY_SHOW_CUSTOM;
			// XOR flips only DISPLAY_SHOW_CUSTOM within the mask: off becomes on, on becomes off.
			mActionBar.setDisplayOptions(
					mActionBar.getDisplayOptions() ^ change, change);
		}
	}

	private void showPopupmenuSelectall(View view) {
		mPopupMenu = new PopupMenu(this, view);
		mPopupMenu.getMenuInflater().inflate(R.menu.popup_selectall,
				mPopupMenu.getMenu());
		mPopupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						setAllChecked(false);
						mButtonBackup.setEnabled(false);
						return true;
					}
				});
		mPopupMenu.show();

	}

	private void showPopupmenuUnSelectall(View view) {
		mPopupMenu = new PopupMenu(this, view);
		mPopupMenu.getMenuInflater().inflate(R.menu.popup_unselectall,
				mPopupMenu.getMenu());

		mPopupMenu
				.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						setAllChecked(true);
						mButtonBackup.setEnabled(true);

						return true;
					}

				});

		mPopupMenu.show();

	}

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
		outState.putInt("storage_type_saved", mPathType);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mInitListAdapterAsyncTask != null) {
			mInitListAdapterAsyncTask.cancel();
		}
		// Showing dialogs are dismissed before the window goes away.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (mCancelDialog != null && mCancelDialog.isShowing()) {
			mCancelDialog.dismiss();
		}
		if (mUploadFileDialog != null && mUploadFileDialog.isShowing()) {
			mUploadFileDialog.dismiss();
		}
		unregisterSDCardReceiver();
		// The service is stopped only in state 0, so a backup that is running keeps going after
		// the activity is destroyed.
		if (mBackupService != null
				&& mBackupService.getState() == Constants.State.INIT)
			stopService();
		if (Constants.mIsCloudAgentExist)
			BaiduCloudRequestHelper.newInstance(this).finish();
		if (Constants.mIsCloudAgentExist)
			SugarSyncCloudRequestHelper.newInstance(this).finish();
		unBindService();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. A path_type of -1 means no storage was chosen.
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
		bindService();
		initButton();
		initHandler();
		initSDCardReceiver();
		mInitListAdapterAsyncTask = new InitListAdapterAsyncTask();
		mInitListAdapterAsyncTask.execute();
	}

	private ProgressDialog createProgressDlg() {
		if (mProgressDialog == null) {
			int title = R.string.backup_to_internal;
			// Types 3 and 4 are cloud targets; type 3 picks its title through Utils.isMG2. An
			// unknown type keeps the internal title.
			switch (mPathType) {
			case SDCardUtils.TYPE_INTERNAL:
				title = R.string.backup_to_internal;
				break;
			case SDCardUtils.TYPE_SDCARD:
				title = R.string.backup_to_sd;
				break;
			case SDCardUtils.TYPE_BAIDU:
				if(Utils.isMG2(this))title = R.string.backup_to_mango;
				else title = R.string.backup_to_baidu;
				break;
			case SDCardUtils.TYPE_SUGAR:
				title = R.string.backup_to_sugar;
				break;				
			}

			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(getString(title));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage(getString(R.string.backuping));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// BACK on the progress dialog sends message 1281 to mHandler. The backup is paused and
			// confirmed there, not stopped directly.
			mProgressDialog.setCancelMessage(mHandler
					.obtainMessage(Constants.MessageID.PRESS_BACK));
		}
		return mProgressDialog;
	}

	private ProgressDialog createCancelDlg() {
		if (mCancelDialog == null) {
			mCancelDialog = new ProgressDialog(this);
			mCancelDialog.setMessage(getString(R.string.cancelling));
			mCancelDialog.setCancelable(false);
		}
		return mCancelDialog;
	}

	private void showProgress() {
		if (mProgressDialog == null) {
			mProgressDialog = createProgressDlg();
		}
		// The title is set again on each show because the dialog is reused across changes of
		// mPathType.
		int title = R.string.backup_to_internal;
		switch (mPathType) {
		case SDCardUtils.TYPE_INTERNAL:
			title = R.string.backup_to_internal;
			break;
		case SDCardUtils.TYPE_SDCARD:
			title = R.string.backup_to_sd;
			break;
		case SDCardUtils.TYPE_BAIDU:
			if(Utils.isMG2(this))title = R.string.backup_to_mango;
			else title= R.string.backup_to_baidu;
			break;
		case SDCardUtils.TYPE_SUGAR:
			title = R.string.backup_to_sugar;
			break;
		}
		mProgressDialog.setTitle(getString(title));
		mProgressDialog.show();
	}

	private void startBackup() {
		startService();
		if (mBackupService != null) {
			boolean ret = mBackupService.startBackupApp(mPathType,
					getSelectedItemList());
			if (ret) {
				showProgress();
			} else {
				showDialog(DLG_SDCARD_FULL);
				stopService();
			}
		}
	}

	/**
	 * Returns true when an error dialog has been queued. Then onBackupErr pauses the backup. The
	 * checks run in order: removed SD card (type 1), unusable internal path (type 0), then free
	 * space at or below 512 as reported by SDCardUtils.
	 */
	private boolean errChecked() {
		boolean ret = false;
		final String path = SDCardUtils.getStoragePath(this, mPathType);
		MyLogger.logD("SamQ","errchecked path:"+path);
		long size = SDCardUtils.getAvailableSize(path);
		MyLogger.logD("SamQ","size:"+size);
		
		if (path == null && mPathType == SDCardUtils.TYPE_SDCARD) {
			MyLogger.logD(CLASS_TAG, "SDCard is removed");
			ret = true;
			// Dialogs are posted to mHandler so showDialog runs on the handler's thread, whatever
			// thread reported the error.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					showDialog(DLG_SDCARD_REMOVED);
				}
			});
		} else if(path == null && mPathType == SDCardUtils.TYPE_INTERNAL)	{
					ret = true;
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							showDialog(DLG_MKDIRS_ERROR);
						}
					});		
			
		}else if (SDCardUtils.getAvailableSize(path) <= SDCardUtils.MINIMUM_SIZE) {
			MyLogger.logD(CLASS_TAG, "SDCard is full");
			ret = true;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Bundle data = new Bundle();
					// This key must match the one onCreateDialog reads for DLG_SDCARD_FULL.
					data.putInt("full storage type", mPathType);
					showDialog(DLG_SDCARD_FULL, data);
				}
			});
		} else {
			MyLogger.logE(CLASS_TAG, "unkown error");
		}
		return ret;
	}

	private void initButton() {
		mButtonBackup = (Button) findViewById(R.id.backup_bt_backcup);
		mButtonBackup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBackupService != null
						&& mBackupService.getState() == Constants.State.INIT) {
					ArrayList<String> selectedList = getSelectedItemList();
					if (selectedList != null && !selectedList.isEmpty()) {
						Intent intent = new Intent();
						intent.putExtra("ap_action", "backup");
						intent.putExtra("is_app", true);
						intent.setClass(AppBackupActivity.this,
								SelectStorageActivity.class);
						// Cloud helpers that are still bound are released before the storage
						// picker opens.
						destroyHelper();
						startActivityForResult(intent, Constants.REQUEST_CODE_BACKUP);
					} else {
						MyLogger.logE(CLASS_TAG, "to Backup List is null or empty");
					}
				} else {
					MyLogger.logE(CLASS_TAG,
							"Can not to start. BackupService not ready or BackupService is ruuning");
				}
			}
		});
		mButtonBackup.setEnabled(false);
		mButtonSelect = (Button) findViewById(R.id.backup_bt_select);
		mButtonSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBackupItemDataList == null) {
					return;
				}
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
		});
	}

	/**
	 * An empty list makes isAllValued(false) true, which leaves backup disabled.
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
	protected void onListItemClick(ListView l, View v, int position, long id) {
		AppInfo item = mBackupItemDataList.get(position);
		boolean isChecked = !item.getChecked();
		CheckBox cb = (CheckBox) v
				.findViewById(R.id.backup_select_list_item_chkbox);
		cb.setChecked(isChecked);
		item.setChecked(isChecked);		
		if(isChecked==false){
			mButtonSelect.setText(R.string.selectall);			
			if(isAllValued(false)) mButtonBackup.setEnabled(false);
		}
		else{
			mButtonBackup.setEnabled(true);
			if(isAllValued(true)){
				mButtonSelect.setText(R.string.unselectall);
			}
			
		}
	}

	/**
	 * Disabled items keep their state. Only enabled ones are set.
	 */
	private void setAllChecked(boolean checked) {
		AppInfo item;
		for (Iterator<AppInfo> iterator = mBackupItemDataList.iterator(); iterator
				.hasNext();) {
			item = iterator.next();
			if (item.isEnable()) {
				item.setChecked(checked);
			}
		}
		mBackupListAdapter.notifyDataSetChanged();
	}

	/**
	 * Disabled items are skipped. A null list gives false and an empty list gives true. Example:
	 * enabled items checked [true, false] give false for both true and false.
	 */
	private boolean isAllValued(boolean value) {
		boolean all = true;
		if (mBackupItemDataList == null)
			return false;
		if (mBackupItemDataList != null) {
			AppInfo item;
			for (Iterator<AppInfo> iterator = mBackupItemDataList.iterator(); iterator
					.hasNext();) {
				item = iterator.next();
				if (item.isEnable() && item.getChecked() != value) {
					all = false;
					break;
				}
			}
		}
		return all;
	}

	private ArrayList<String> getSelectedItemList() {
		ArrayList<String> selectedList = new ArrayList<String>();
		for (Iterator<AppInfo> iterator = mBackupItemDataList.iterator(); iterator
				.hasNext();) {
			AppInfo item = iterator.next();
			if (item.isEnable() && item.getChecked()) {
				selectedList.add(item.mPackageName);
			}
		}
		return selectedList;
	}

	/**
	 * The adapter and mBackupItemDataList share one list. Check changes made through AppInfo show
	 * after notifyDataSetChanged.
	 */
	private BackupListAdapter initBackupAdapter(
			ArrayList<AppInfo> dataList) {
		if (mBackupItemDataList == null) {
			mBackupItemDataList = new ArrayList<AppInfo>();
		}

		if (dataList != null) {
			mBackupItemDataList = dataList;
		}
		return new BackupListAdapter(this,
				dataList, R.layout.backup_select_list_item);
	}

	protected final void initHandler() {
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {

				case NETWORK_DOWNLOADFILE_PROCESS:
					if (mUploadFileDialog != null
							&& mUploadFileDialog.isShowing()) {
						mUploadFileDialog
								.setProgress(msg.arg2);
					}
					break;				

				case NETWORK_DOWNLOADFILE_FINISHED:
					if (mUploadFileDialog != null && mUploadFileDialog.isShowing()) {
						// Nulling the dialog here and in reqCancelUploadFileTask means a later
						// FINISHED message fails the isShowing check. That message then skips the
						// toast and the folder deletion.
						mUploadFileDialog.dismiss();
						mUploadFileDialog = null;
						MyLogger.logD(TAG, "NETWORK_DOWNLOADFILE_FINISHED ");
						// arg1 0 toasts success and finishes; 1 toasts failure; any other value
						// shows no toast. The local App folder is deleted in all three cases.
						if (msg.arg1 == 0) {							
							Toast.makeText(AppBackupActivity.this,
									getString(R.string.uploadfile_success),
									Toast.LENGTH_SHORT).show();
							// finish() only schedules the teardown, so the deletion below still
							// runs in this call.
							finish();
						} else if (msg.arg1 == 1) {
							Toast.makeText(AppBackupActivity.this,
									getString(R.string.uploadfile_fail),
									Toast.LENGTH_SHORT).show();
						}

						// Deletes "<storage path for mPathType>/App", the same folder
						// reqUploadFileTask takes the zips from.
						String path = SDCardUtils.getStoragePath(
								AppBackupActivity.this, mPathType)
								+ "/" + "App";
						try {
							File f = new File(path);
							FileUtils.deleteFileOrFolder(f);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					break;				
				case NETWORK_CREATFOLDER_FINISHED:
					if (msg.arg1 == 0) {
						MyLogger.logD(TAG, "Createfolder success");
						reqUploadFileTask(mPathType);						
					} else if (msg.arg1 == 1) {
						if (mUploadFileDialog != null && mUploadFileDialog.isShowing()) {
							mUploadFileDialog.dismiss();
							mUploadFileDialog = null;
							Toast.makeText(AppBackupActivity.this,
									getString(R.string.uploadfile_fail),
									Toast.LENGTH_SHORT).show();
						}

					}
					break;
				case NETWORK_FINISHED:
					// The listing after a finished upload (reqRefListAgain) only refreshes the rows.
					if (msg.arg1 == 0 && mUploadFileDialog != null) {
						MyLogger.logD(TAG, "NETWORK_FINISHED success");	
						reqUploadFileTask(mPathType);
					} else if (msg.arg1 == 1) {
						if (mUploadFileDialog != null && mUploadFileDialog.isShowing()) {
							mUploadFileDialog.dismiss();
							mUploadFileDialog = null;
							Toast.makeText(AppBackupActivity.this,
									getString(R.string.uploadfile_fail),
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
					
				// Service states 0 and 5 are left alone. Any other state is paused and the user is
				// asked to confirm the cancel.
				case Constants.MessageID.PRESS_BACK:
					if (mBackupService != null
							&& mBackupService.getState() != Constants.State.INIT
							&& mBackupService.getState() != Constants.State.FINISH) {
						mBackupService.pauseBackup();
						showDialog(DLG_CANCEL_CONFIRM);
					}
					break;
				}
			};
		};
	}

	private void showBackupResult(BackupEngine.BackupResultType resultCode,
			ArrayList<ResultDialog.ResultEntity> resultRecord) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (mCancelDialog != null && mCancelDialog.isShowing()) {
			mCancelDialog.dismiss();
		}
		
		// A cancelled backup shows no result. It only resets and stops the service.
		if (resultCode != BackupEngine.BackupResultType.Cancel) {
			Bundle resultBundle = new Bundle();
			resultBundle.putParcelableArrayList(BUNDLE_ID_RESULT, resultRecord);
			// Removing first forces onCreateDialog to rebuild the result dialog with this bundle.
			// onPrepareDialog also refreshes its list.
			removeDialog(DLG_RESULT);
			showDialog(DLG_RESULT, resultBundle);
		} else {
			stopService();
		}
	}

	private void initSDCardReceiver() {
		mReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				MyLogger.logD(CLASS_TAG,
						"BackupActivity: SDCardReceiver: " + action);
				// Only SD card backups (type 1) react to media removal. The backup is paused only
				// in states other than 0 and 5.
				if (mPathType == SDCardUtils.TYPE_SDCARD
						&& (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
								|| Intent.ACTION_MEDIA_REMOVED.equals(action) || Intent.ACTION_MEDIA_BAD_REMOVAL
									.equals(action))) {
					if (mBackupService != null
							&& mBackupService.getState() != Constants.State.INIT
							&& mBackupService.getState() != Constants.State.FINISH) {
						mBackupService.pauseBackup();
						showDialog(DLG_SDCARD_REMOVED);
					}
				}
			}
		};

		registerSDCardReceiver();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog retval = null;
		switch (id) {
		case DLG_CANCEL_CONFIRM:
			retval = new AlertDialog.Builder(this)
					.setTitle(R.string.terminate_backup)
					.setMessage(R.string.confirm_text)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (mBackupService != null
											&& mBackupService.getState() != Constants.State.INIT
											&& mBackupService.getState() != Constants.State.FINISH) {
										if (mCancelDialog == null) {
											mCancelDialog = createCancelDlg();
										}
										mCancelDialog.show();
										mBackupService.cancelBackup();
									}
								}
							})
					.setNegativeButton(android.R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// continueBackup is called only from state 2, which the pause
									// leaves. The progress dialog is shown again because
									// cancelling it dismissed it.
									if (mBackupService != null
											&& mBackupService.getState() == Constants.State.PAUSE) {
										mBackupService.continueBackup();
									}
									if (mProgressDialog != null) {
										mProgressDialog.show();
									}
								}
							})
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mBackupService != null
									&& mBackupService.getState() == Constants.State.PAUSE) {
								mBackupService.continueBackup();
							}
							if (mProgressDialog != null) {
								mProgressDialog.show();
							}
						}
					}).create();
			break;
		case DLG_SDCARD_REMOVED:
			retval = new AlertDialog.Builder(this)
					.setTitle(R.string.warning)
					.setMessage(R.string.sdcard_removed)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (mBackupService != null
											&& mBackupService.getState() == Constants.State.PAUSE) {
										mBackupService.cancelBackup();
									}
								}
							})
					.setCancelable(false).create();
			break;
		case DLG_SDCARD_FULL:
			if (mBackupService != null
					&& mBackupService.getState() == Constants.State.PAUSE) {
				mBackupService.cancelBackup();
			}
			// Storage type 0 and 1 each pick their own message; any other value keeps
			// R.string.unknow.
			int storageType = args.getInt("full storage type");
			int msg = R.string.unknow;
			if (storageType == SDCardUtils.TYPE_INTERNAL) {
				msg = R.string.internal_is_full;
			} else if (storageType == SDCardUtils.TYPE_SDCARD) {
				msg = R.string.sdcard_is_full;
			}
			retval = new AlertDialog.Builder(this)
					.setTitle(R.string.warning)
					.setMessage(msg)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (mBackupService != null
											&& mBackupService.getState() == Constants.State.PAUSE) {
										mBackupService.cancelBackup();
									}
									dialog.dismiss();
								}
							}).setCancelable(false).create();
			break;
			case DLG_MKDIRS_ERROR:
				retval = new AlertDialog.Builder(this)
						.setTitle(R.string.warning)
						.setMessage(R.string.mkdirs_error)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										if (mBackupService != null
												&& mBackupService.getState() == Constants.State.PAUSE) {
											mBackupService.cancelBackup();
										}
									}
								})
						.setCancelable(false).create();
				break;

		case DLG_NO_SDCARD:
			retval = new AlertDialog.Builder(this)
					.setTitle(R.string.notice)
					.setMessage(R.string.nosdcard_notice)
					.setPositiveButton(android.R.string.ok, null).create();
			break;
		case DLG_RESULT:
			DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					if (mBackupService != null) {
						mBackupService.reset();
					}
					stopService();
					removeDialog(DLG_RESULT);
					// Types 0 and 1 are local and end the screen. Types 3 and 4 offer an upload,
					// which runs only when Constants.mIsCloudAgentExist is set.
					if(mPathType == SDCardUtils.TYPE_SDCARD || mPathType == SDCardUtils.TYPE_INTERNAL)					
						finish();
					else{
						String msg= ""; 
						String title="";
						if(mPathType == SDCardUtils.TYPE_BAIDU ){
							if (Utils.isMG2(AppBackupActivity.this)) {
								title = getString(R.string.upload_mango_title);
								msg = getString(R.string.upload_message)
										+ getString(R.string.mango);
							} else {
								title = getString(R.string.upload_baidu_title);
								msg = getString(R.string.upload_message)
										+ getString(R.string.baidu);
							}
						}
						else if(mPathType == SDCardUtils.TYPE_SUGAR){
							title = getString(R.string.upload_sugar_title);
							msg = getString(R.string.upload_message)
									+ getString(R.string.sugar);	
						}
						AlertDialog uploadFileDia = new AlertDialog.Builder(AppBackupActivity.this)
						.setCancelable(false)
						.setTitle(title)
						.setPositiveButton(
								android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int duration) {
										if (Constants.mIsCloudAgentExist) selectNetworkupLoad();
									}
								}).setNegativeButton(
								android.R.string.cancel,null).setMessage(msg)
						.create();
						uploadFileDia.show();
					}

				}
			};

			// Dismissing the result resets and stops the service but keeps the activity open.
			DialogInterface.OnClickListener clickCancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					if (mBackupService != null) {
						mBackupService.reset();
					}
					stopService();
					removeDialog(DLG_RESULT);
					
				}
			};
			retval = ResultDialog.createResultDlg(this, R.string.backup_item,
					args, clickListener, clickCancelListener,mPathType);
			break;
		}
		return retval;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DLG_RESULT:
			AlertDialog resultDlg = (AlertDialog) dialog;
			ListView lstResult = resultDlg.getListView();
			if (lstResult != null) {
				ListAdapter adapter = ResultDialog
						.createResultAdapter(this, args);
				lstResult.setAdapter(adapter);
			}
			break;
		default:
			break;
		}
	}

	private void registerSDCardReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// Media broadcasts carry a file: URI, and a filter without this scheme would not match
		// them.
		intentFilter.addDataScheme("file");
		if (mReceiver != null) {
			registerReceiver(mReceiver, intentFilter);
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
		MyLogger.logD(CLASS_TAG, "BackupActivity: onConfigurationChanged");
	}

	private ServiceConnection mServiceCon = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBackupService = (BackupService.BackupBinder) service;
			if (mBackupService != null) {
				mBackupService.setOnBackupChangedListner(mBackupListener);
			}
			checkBackupState();
			MyLogger.logD(CLASS_TAG, "BackupActivity: onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBackupService = null;
			MyLogger.logD(CLASS_TAG, "BackupActivity: onServiceDisconnected");
		}

	};

	/**
	 * Builds "<backuping text>(<module name>)" for the module type.
	 */
	private String getProgressDlgMessage(int type) {
		final StringBuilder builder = new StringBuilder(
				getString(R.string.backuping));
		builder.append("(")
				.append(ModuleType.getModuleStringFromType(this, type))
				.append(")");
		return builder.toString();
	}

	private BackupService.OnBackupStatusListener mBackupListener = new BackupService.OnBackupStatusListener() {

		@Override
		public void onBackupEnd(final BackupEngine.BackupResultType resultCode,
				final ArrayList<ResultDialog.ResultEntity> resultRecord, final String networkFileName) {
			if (mHandler != null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Keeps the name from the service. reqUploadFileTask later replaces it
						// with the ";;"-joined local paths.
						mNetworkFileName = networkFileName;
						showBackupResult(resultCode, resultRecord);
					}
				});
			}
		}

		@Override
		public void onComposerChanged(Composer aComposer) {
		}

		@Override
		public void onProgressChanged(Composer aComposer, int aProgress) {
		}

		@Override
		public void onBackupErr(IOException e) {
			if (errChecked()) {
				if (mBackupService != null
						&& mBackupService.getState() != Constants.State.INIT
						&& mBackupService.getState() != Constants.State.FINISH) {
					mBackupService.pauseBackup();
				}
			}
		}

		@Override
		public void onComposerChanged(final int type, final int max) {
			MyLogger.logD(CLASS_TAG, "onComposerChanged: type = " + type
					+ "Max = " + max);
			if (mHandler != null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						String message = getProgressDlgMessage(type);
						if (mProgressDialog != null) {
							mProgressDialog.setMessage(message);
							// A module that reports max 0 gets a range of 100 instead.
							if (max == 0)
								mProgressDialog.setMax(100);
							else {
								mProgressDialog.setMax(max);
							}
							mProgressDialog.setProgress(0);
						}
					}
				});
			}
		}

		@Override
		public void onProgressChange(final int progress) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (mProgressDialog != null) {
						mProgressDialog.setProgress(progress);
					}
				}
			});
		}

		@Override
		public void onBackupEnd(BackupEngine.BackupResultType resultCode,
				ArrayList<ResultDialog.ResultEntity> mResultRecord,
				ArrayList<ResultDialog.ResultEntity> mAppResultRecord) {
			
			
		}
	};

	/**
	 * Runs on every service connect, so a recreated activity picks up a backup already under way.
	 * State 1 reopens the progress dialog, and state 2 only refreshes a dialog that already
	 * exists. State 6 rechecks storage and state 5 shows the stored result.
	 */
	private void checkBackupState() {
		if (mBackupService != null) {
			int state = mBackupService.getState();
			switch (state) {
			case Constants.State.RUNNING:
			case Constants.State.PAUSE: {
				BackupService.BackupProgress p = mBackupService.getCurBackupProgress();
				String msg = getProgressDlgMessage(p.mType);
				if (state == Constants.State.RUNNING) {
					createProgressDlg();
				}
				if (mProgressDialog != null) {
					if (state == Constants.State.RUNNING) {
						mProgressDialog.show();
					}
					mProgressDialog.setMessage(msg);
					// A zero max is replaced by 100 so the bar keeps a usable range, matching
					// onComposerChanged.
					if (p.mMax == 0)
						p.mMax = 100;
					mProgressDialog.setMax(p.mMax);
					mProgressDialog.setProgress(p.mCurNum);
				}
			}
				break;
			case Constants.State.ERR_HAPPEN: {
				errChecked();
			}
				break;
			case Constants.State.FINISH:
				showBackupResult(mBackupService.getBackupResultType(),
						mBackupService.getBackupResult());
				break;
			}
		}
	}

	private void bindService() {
		MyLogger.logD(CLASS_TAG, "Bind Service");
		// Bound through the application context; unBindService must unbind through the same
		// context.
		getApplicationContext().bindService(
				new Intent(this, BackupService.class), mServiceCon,
				Context.BIND_AUTO_CREATE);
	}

	private void unBindService() {
		if (mBackupService != null) {
			// Detaching the listener first stops service callbacks from reaching this activity
			// after it is destroyed.
			mBackupService.setOnBackupChangedListner(null);
		}
		getApplicationContext().unbindService(mServiceCon);
	}

	private void startService() {
		startService(new Intent(AppBackupActivity.this, BackupService.class));
	}

	/**
	 * The binder is reset before the stop request.
	 */
	private void stopService() {
		if (mBackupService != null) {
			mBackupService.reset();
		}
		stopService(new Intent(AppBackupActivity.this, BackupService.class));
	}

	/**
	 * Both cloud types start with the same list request; other path types do nothing.
	 */
	public void selectNetworkupLoad() {
		switch (mPathType) {
		case SDCardUtils.TYPE_BAIDU:			
				reqRefList();						
			break;
		case SDCardUtils.TYPE_SUGAR:
				reqRefList();						
			break;
		}
	}	
	
	private ProgressDialog downloadFileDialog() {
		if (mUploadFileDialog == null) {
			mUploadFileDialog = new ProgressDialog(AppBackupActivity.this);
			mUploadFileDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mUploadFileDialog.setTitle(getString(R.string.uploadfile));
			mUploadFileDialog.setCancelable(false);
			mUploadFileDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface arg0, int keyCode,
						KeyEvent event) {

					boolean holdCenter = false;

					// BACK sends the cancel on key up but returns false. The dialog is not
					// cancelable, so BACK does not close it by itself. SEARCH is consumed so it
					// cannot open search over the upload.
					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (event.getAction() == KeyEvent.ACTION_UP) {
							reqCancelUploadFileTask(mPathType);
						}

						break;

					case KeyEvent.KEYCODE_SEARCH:
						holdCenter = true;
						break;
					}
					return holdCenter;
				}
			});

			// Upload progress from msg.arg2 is drawn against this fixed maximum of 100.
			mUploadFileDialog.setMax(100);
		}

		return mUploadFileDialog;
	}
	
	public void reqUploadFileTask(int type) {
		// Uploads only once the listing shows a BackupApp folder. Otherwise it asks for the
		// folder, and NETWORK_CREATFOLDER_FINISHED with arg1 0 calls this method again.
		if (hasBackupAppFolder(type)) {
			RequestTask taskUpload = new RequestTask();
			taskUpload.setTastID(CloudRequestHelper.REQ_TYPE_UPLOADFILE);
			String filename = "";
			ArrayList<String> listPackageName = getSelectedItemList();
			String path =SDCardUtils.getStoragePath(AppBackupActivity.this,
					type) + "/" + "App/";
			boolean isFirsts = true;
			// Multiple files are joined with ";;"
			for (String info : listPackageName) {
				if (isFirsts) {
					isFirsts = false;
					String strCompare = path + info + ".zip";
					if (fileExist(strCompare))
						filename = path + info + ".zip";
				} else {
					String strCompare = path + info + ".zip";
					if (fileExist(strCompare))
						filename = filename + ";;" + path + info + ".zip";
				}
			}
			mNetworkFileName = filename;
			MyLogger.logD(TAG, "reqUploadFileTask--filename:" + filename);
			String targetname;
			switch (type) {
			case SDCardUtils.TYPE_BAIDU:
				taskUpload.setCallback(mBaiduCloudCallback);
				if(Utils.isMG2(this)) targetname = Constants.MANGO_DIR_BACKUP_APP;
				else targetname = Constants.BAIDU_DIR_BACKUP_APP;			
				taskUpload.setStrSourceFullPath(filename);
				taskUpload.setStrTargetFullPath(targetname);
				BaiduCloudRequestHelper.newInstance(this).startRequest(taskUpload);	
				break;
			case SDCardUtils.TYPE_SUGAR:
				taskUpload.setCallback(mSugarCloudCallback);							
				targetname = "/SugarSync/magicBriefcase/BackupApp";
				taskUpload.setStrSourceFullPath(filename);
				taskUpload.setStrTargetFullPath(targetname);
				SugarSyncCloudRequestHelper.newInstance(this).startRequest(taskUpload);
				break;
			}
		} else
			reqCreateFolder(type);
	}	
	
	/**
	 * Start of the upload chain. List the cloud root (task 0), then NETWORK_FINISHED leads to
	 * reqUploadFileTask. That creates the folder (task 5) if needed, then uploads (task 1).
	 * Progress comes back as NETWORK_DOWNLOADFILE_PROCESS and the end as
	 * NETWORK_DOWNLOADFILE_FINISHED.
	 */
	public void reqRefList() {
		
		if(mUploadFileDialog==null) mUploadFileDialog = downloadFileDialog();
		mUploadFileDialog.show();
		switch(mPathType){
			case SDCardUtils.TYPE_BAIDU:
				RequestTask taskBaidu = new RequestTask();
				taskBaidu.setCallback(mBaiduCloudCallback);
				taskBaidu.setTastID(CloudRequestHelper.REQ_TYPE_FILELIST);
				if(Utils.isMG2(this)){
					taskBaidu.setStrSourceFullPath(Constants.MANGO_DIR_ROOT);
				}else{
					taskBaidu.setStrSourceFullPath(Constants.BAIDU_DIR_ROOT);
				}
				BaiduCloudRequestHelper.newInstance(this).startRequest(taskBaidu);
				break;
			case SDCardUtils.TYPE_SUGAR:
				RequestTask taskSugar = new RequestTask();
				taskSugar.setCallback(mSugarCloudCallback);
				taskSugar.setTastID(CloudRequestHelper.REQ_TYPE_FILELIST);
				taskSugar.setStrSourceFullPath("/SugarSync/magicBriefcase");
				SugarSyncCloudRequestHelper.newInstance(this).startRequest(taskSugar);
				break;
		}
	}	
	
	public void reqRefListAgain() {
		switch(mPathType){
			case SDCardUtils.TYPE_BAIDU:
				RequestTask taskBaidu = new RequestTask();
				taskBaidu.setCallback(mBaiduCloudCallback);
				taskBaidu.setTastID(CloudRequestHelper.REQ_TYPE_FILELIST);
				if(Utils.isMG2(this)){
					taskBaidu.setStrSourceFullPath(Constants.MANGO_DIR_BACKUP_APP);
				}else{
					taskBaidu.setStrSourceFullPath(Constants.BAIDU_DIR_BACKUP_APP);
				}

				BaiduCloudRequestHelper.newInstance(this).startRequest(taskBaidu);
				break;
			case SDCardUtils.TYPE_SUGAR:
				RequestTask taskSugar = new RequestTask();
				taskSugar.setCallback(mSugarCloudCallback);
				taskSugar.setTastID(CloudRequestHelper.REQ_TYPE_FILELIST);

				taskSugar.setStrSourceFullPath("/SugarSync/magicBriefcase/BackupApp");
				SugarSyncCloudRequestHelper.newInstance(this).startRequest(taskSugar);
				break;
		}
	}	
	
	public void reqCancelUploadFileTask(int type) {
		// Cancelling works only while the upload dialog is showing. The cancel request is task 2
		// and targets the ";;"-joined names kept in mNetworkFileName.
		if (mUploadFileDialog != null && mUploadFileDialog.isShowing()) {
			mUploadFileDialog.dismiss();
			mUploadFileDialog = null;
			
			RequestTask taskUpload = new RequestTask();
			taskUpload.setTastID(CloudRequestHelper.REQ_TYPE_CANCELUPLOAD);
			taskUpload.setStrTargetFullPath(mNetworkFileName);	
			MyLogger.logD(TAG, "reqCancelUploadFileTask fileName:"+mNetworkFileName);
			switch(type){
				case SDCardUtils.TYPE_BAIDU:
					taskUpload.setCallback(mBaiduCloudCallback);
					BaiduCloudRequestHelper.newInstance(this).startRequest(taskUpload);	
					break;
				case SDCardUtils.TYPE_SUGAR:
					taskUpload.setCallback(mSugarCloudCallback);
					SugarSyncCloudRequestHelper.newInstance(this).startRequest(taskUpload);
					break;
			}
		}
	}	
	
	/**
	 * Task 5 creates the BackupApp folder; an unknown type sends nothing.
	 */
	public void reqCreateFolder(int type) {
		
		RequestTask taskCreate = new RequestTask();
		
		taskCreate.setTastID(CloudRequestHelper.REQ_TYPE_CREATEFLODER);
		
		switch(type){
		case SDCardUtils.TYPE_BAIDU:					
				if(Utils.isMG2(AppBackupActivity.this)){
					taskCreate.setStrSourceFullPath(Constants.MANGO_DIR_BACKUP_APP);
				}else{
					taskCreate.setStrSourceFullPath(Constants.BAIDU_DIR_BACKUP_APP);
				}	
				taskCreate.setCallback(mBaiduCloudCallback);
				BaiduCloudRequestHelper.newInstance(this).startRequest(taskCreate);
			break;
		case SDCardUtils.TYPE_SUGAR:			
				taskCreate.setStrSourceFullPath("/SugarSync/magicBriefcase/BackupApp");
				taskCreate.setCallback(mSugarCloudCallback);
				SugarSyncCloudRequestHelper.newInstance(this).startRequest(taskCreate);
			break;
		}
	}	
	
	public boolean hasBackupAppFolder(int type) {
		String backUpSql ="";
		Cursor c = null;
		switch(type){
		case SDCardUtils.TYPE_BAIDU:
			backUpSql =  "Folder_File_Type=1 and DisplayName='BackupApp'";
			c = AppBackupActivity.this.getContentResolver().query(CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI,
					CloudStoreInfo.Account_Context_Projection, backUpSql, null, null);
			break;
		case SDCardUtils.TYPE_SUGAR:
			backUpSql =  "Folder_File_Type=1 and DisplayName='BackupApp'";
			c = AppBackupActivity.this.getContentResolver().query(CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI,
					CloudStoreInfo.Account_Context_Projection, backUpSql, null, null);break;
					
		}
		
		// The folder check reads rows cached by the last list request. reqRefList or
		// reqRefListAgain has to run first for the result to be current. An unknown type leaves c
		// null and answers false.
		if (c != null && c.getCount() > 0) {
			c.close();
			return true;
		} else {
			if (c != null) {
				c.close();
			}
			return false;
		}
	}
	
	/**
	 * isFile() rules out directories with the same name.
	 */
	public boolean fileExist(String fullpath) {
		boolean result = false;
		File file = new File(fullpath);
		if (file == null) {
			result = false;
		} else if (file.isFile() && file.exists()) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}	
	
	public void destroyHelper() {
		if (Constants.mIsCloudAgentExist && BaiduCloudRequestHelper.newInstance(this).mIsBound) {
			BaiduCloudRequestHelper.newInstance(this).finish();
		}
		if (Constants.mIsCloudAgentExist && SugarSyncCloudRequestHelper.newInstance(this).mIsBound) {
			SugarSyncCloudRequestHelper.newInstance(this).finish();
		}
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private CloudCallback mSugarCloudCallback = new CloudCallback() {

		@Override
		public void downloadFileCallback(int iState, String strTargetFilePath) {
			
		}

		@Override
		public void downloadProgressCallback(int iState, int progress) {
					
		}

		@Override
		public void uploadFileCallback(int iState, String desPath) {
			// Refreshes the BackupApp listing before reporting the result, so a later
			// hasBackupAppFolder sees the new contents.
			reqRefListAgain();	
			MyLogger.logD(TAG, "uploadFileCallback  ");
			// Callbacks only post messages. The dialog, toast and file work run in handleMessage
			// on the thread that created mHandler in onCreate.
			Message msg = new Message();
			msg.what = NETWORK_DOWNLOADFILE_FINISHED;
			msg.arg1 = iState;
			msg.obj = desPath;
			mHandler.sendMessage(msg);
		}

		@Override
		public void uploadProgressCallback(int iState, int progress) {
			Message msg = new Message();
			msg.what = NETWORK_DOWNLOADFILE_PROCESS;
			msg.arg1 = iState;
			msg.arg2 = progress;
			mHandler.sendMessage(msg);
		}

		@Override
		public void resUploadcancelCallback(int iState, int progress,
				String SourceFile, String TargetFile) {
		}

		@Override
		public void deleteFile(int iState) {
			
		}

		@Override
		public void hasBound(boolean isBound) {
		}

		@Override
		public void getListFilesCallback(int iState) {
			Message msg = new Message();
			msg.what = NETWORK_FINISHED;
			msg.arg1 = iState;			
			mHandler.sendMessage(msg);
		}

		@Override
		public void createFloder(int iState, String strTargetFileName) {
			Message msg = new Message();
			MyLogger.logD(TAG, "createFloderCallback  ");
			msg.what = NETWORK_CREATFOLDER_FINISHED;
			msg.arg1 = iState;			
			mHandler.sendMessage(msg);
		}

		@Override
		public void resQuota(int iState, long usage, long limit) {
			
		}

		@Override
		public void resDownloadcancelCallback(int iState, int progress,
				String SourceFile, String TargetFile) {
			
			
		}

	};
	
	private CloudCallback mBaiduCloudCallback = new CloudCallback() {

		@Override
		public void downloadFileCallback(int iState, String strTargetFilePath) {
			
		}

		@Override
		public void downloadProgressCallback(int iState, int progress) {
					
		}

		@Override
		public void uploadFileCallback(int iState, String desPath) {
			reqRefListAgain();	
			MyLogger.logD(TAG, "uploadFileCallback  ");
			Message msg = new Message();
			msg.what = NETWORK_DOWNLOADFILE_FINISHED;
			msg.arg1 = iState;
			msg.obj = desPath;
			mHandler.sendMessage(msg);
		}

		@Override
		public void uploadProgressCallback(int iState, int progress) {
			Message msg = new Message();
			msg.what = NETWORK_DOWNLOADFILE_PROCESS;
			msg.arg1 = iState;
			msg.arg2 = progress;
			mHandler.sendMessage(msg);
		}

		@Override
		public void resUploadcancelCallback(int iState, int progress,
				String SourceFile, String TargetFile) {
		}

		@Override
		public void deleteFile(int iState) {
			
		}

		@Override
		public void hasBound(boolean isBound) {
		}

		@Override
		public void getListFilesCallback(int iState) {
			Message msg = new Message();
			msg.what = NETWORK_FINISHED;
			msg.arg1 = iState;			
			mHandler.sendMessage(msg);
		}

		@Override
		public void createFloder(int iState, String strTargetFileName) {
			Message msg = new Message();
			MyLogger.logD(TAG, "createFloderCallback  ");
			msg.what = NETWORK_CREATFOLDER_FINISHED;
			msg.arg1 = iState;			
			mHandler.sendMessage(msg);
		}

		@Override
		public void resQuota(int iState, long usage, long limit) {
			
		}

		@Override
		public void resDownloadcancelCallback(int iState, int progress,
				String SourceFile, String TargetFile) {
			
			
		}

	};
	
}
