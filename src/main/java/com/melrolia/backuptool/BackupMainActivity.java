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
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.melrolia.backuptool.CloudClient.BaiduCloudRequestHelper;
import com.melrolia.backuptool.CloudClient.CloudCallback;
import com.melrolia.backuptool.CloudClient.CloudRequestHelper;
import com.melrolia.backuptool.CloudClient.SugarSyncCloudRequestHelper;
import com.melrolia.backuptool.CloudClient.module.CloudStoreInfo;
import com.melrolia.backuptool.CloudClient.module.RequestTask;
import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.setting.BackupSettingActivity;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.backuptool.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The backup screen: the personal-data modules of this phone, checked by default. Next asks
 * SelectStorageActivity for the storage, then BackupService backs the checked modules up. The
 * options menu opens the application, photo and video, and automatic backup screens.
 */
public class BackupMainActivity extends ListActivity {
	private static final String CLASS_TAG = "BackupRestore/BackupMainActivity";
	private static final String TAG = "BaiduCloudRequestHelper";
	private ArrayList<BackupItemData> mBackupItemList;
	private BackupListAdapter mListAdapter;
	private Button mButtonNext;
	private Button mButtonSelect;
	private ListView mListView;
	private BroadcastReceiver mReceiver;
	private int mPathType = -1;
	private boolean mEncryption = false;
	private String mPassword;
	private BackupService.BackupBinder mBackupService;
	private Handler mHandler;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mCancelDialog;
	private ProgressDialog mUploadFileDialog;
	private String mNetworkFileName = "";
	private boolean mHasCreatFd = false;
	private ActionBar mActionBar;
	public PopupMenu mPopupMenu;

	private final int DLG_CANCEL_CONFIRM = 1000;
	private final int DLG_SDCARD_REMOVED = 1001;
	private final int DLG_SDCARD_FULL = 1002;
	private final int DLG_NO_SDCARD = 1003;
	private final int DLG_RESULT = 1004;
	private final int DLG_MKDIRS_ERROR = 1005;
	private final String BUNDLE_ID_RESULT = "result";

	private final int MENU_BACKUP_APP = Menu.FIRST;
	private final int MENU_BACKUP_MULTIMEDIA = Menu.FIRST + 1;
	private final int MENU_AUTO_BACKUP = Menu.FIRST + 2;
	private final int REQUEST_CODE_SETTING = 11;

	public final int NETWORK_DOWNLOADFILE_PROCESS = 5;
	public final int NETWORK_DOWNLOADFILE_FINISHED = 6;
	public final int NETWORK_CREATFOLDER_FINISHED = 7;
	public final int NETWORK_FINISHED = 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_layout);
		initActionBar();
		// A restored list keeps the user's checks.
		if (savedInstanceState != null) {
			mBackupItemList = savedInstanceState
					.getParcelableArrayList(Constants.KEY_SAVED_DATA);
			mPathType = savedInstanceState.getInt("storage_type_saved");
			String networkFileName = savedInstanceState.getString("network_file_name_saved");
			if (networkFileName != null) {
				mNetworkFileName = networkFileName;
			}
		}
		mListView = ((ListView) findViewById(android.R.id.list));
		mListView.setClickable(true);
		init();
	}

	private void init() {
		bindService();
		initButton();
		initHandler();
		initSDCardReceiver();
		mListAdapter = initBackupAdapter();
		mListView.setAdapter(mListAdapter);
		updateButtonState();
	}

	/**
	 * Every module this phone offers, checked by default, unless a saved list was restored.
	 */
	private BackupListAdapter initBackupAdapter() {
		if (mBackupItemList == null) {
			mBackupItemList = new ArrayList<BackupItemData>();
			int[] types = ModuleType.initTypes(this);
			for (int i = 0; i < types.length; i++) {
				mBackupItemList.add(new BackupItemData(types[i], true, true));
			}
		}
		return new BackupListAdapter(this, mBackupItemList,
				R.layout.backup_select_list_item);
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
					if (mBackupItemList != null && mBackupItemList.size() > 0) {
						if (isAllValued(true)) {
							showPopupmenuSelectall(view);
						} else {
							showPopupmenuUnSelectall(view);
						}
					}
				}
			});
			rootView.findViewById(R.id.backupsp).setVisibility(View.GONE);

			mActionBar.setCustomView(rootView, new ActionBar.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT));
			ActionBar.LayoutParams lp = (ActionBar.LayoutParams) rootView
					.getLayoutParams();
			lp.gravity = Gravity.LEFT;
			mActionBar.setCustomView(rootView, lp);

			int change = ActionBar.DISPLAY_SHOW_CUSTOM;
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
						updateButtonState();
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
						updateButtonState();
						return true;
					}
				});
		mPopupMenu.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_BACKUP_APP, Menu.NONE, R.string.backup_app);
		menu.add(Menu.NONE, MENU_BACKUP_MULTIMEDIA, Menu.NONE, R.string.backup_multimedia);
		menu.add(Menu.NONE, MENU_AUTO_BACKUP, Menu.NONE, R.string.auto_backup);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case MENU_BACKUP_APP:
			intent.setClass(this, AppBackupActivity.class);
			startActivity(intent);
			return true;
		case MENU_BACKUP_MULTIMEDIA:
			intent.setClass(this, MediaBackupActivity.class);
			startActivity(intent);
			return true;
		case MENU_AUTO_BACKUP:
			intent.setClass(this, BackupSettingActivity.class);
			startActivityForResult(intent, REQUEST_CODE_SETTING);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(Constants.KEY_SAVED_DATA, mBackupItemList);
		outState.putInt("storage_type_saved", mPathType);
		outState.putString("network_file_name_saved", mNetworkFileName);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
		// A running backup keeps going after the screen is gone; only an idle service stops.
		if (mBackupService != null && mBackupService.getState() == Constants.State.INIT) {
			stopService();
		}
		destroyHelper();
		unBindService();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_SETTING) {
			if (resultCode == Constants.SettingResult.SETTING_RESULT && data != null) {
				MyLogger.logD(CLASS_TAG, "automatic backup set: " + data.getBooleanExtra(
						Constants.SettingResult.SETTING_RESULT_STRING, false));
			}
			return;
		}
		if (requestCode == Constants.REQUEST_CODE_BACKUP && resultCode == Activity.RESULT_OK) {
			mPathType = data.getIntExtra(Constants.PATH_TYPE, -1);
			// Only the local types carry the encryption choice, and the password only when it
			// is on.
			mEncryption = data.getBooleanExtra(Constants.ENCRYPTION, false);
			mPassword = data.getStringExtra("password");
			if (mPathType != -1) {
				startBackup();
			} else {
				showDialog(DLG_NO_SDCARD);
			}
		}
	}

	private void initButton() {
		mButtonNext = (Button) findViewById(R.id.btn_next);
		mButtonNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mBackupService != null && mBackupService.getState() == Constants.State.INIT) {
					if (!getSelectedItemList().isEmpty()) {
						Intent intent = new Intent();
						intent.putExtra(Constants.AP_ACTION, Constants.BACKUP);
						intent.setClass(BackupMainActivity.this,
								SelectStorageActivity.class);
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
		mButtonSelect = (Button) findViewById(R.id.backup_bt_select);
		mButtonSelect.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setAllChecked(!isAllValued(true));
				updateButtonState();
			}
		});
	}

	/**
	 * Next is enabled while at least one enabled module is checked.
	 */
	private void updateButtonState() {
		mButtonNext.setEnabled(!isAllValued(false));
		mButtonSelect.setText(isAllValued(true) ? R.string.unselectall : R.string.selectall);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		BackupItemData item = mBackupItemList.get(position);
		boolean isChecked = !item.getChecked();
		CheckBox cb = (CheckBox) v.findViewById(R.id.backup_select_list_item_chkbox);
		cb.setChecked(isChecked);
		item.setChecked(isChecked);
		updateButtonState();
	}

	/**
	 * Disabled items keep their state.
	 */
	private void setAllChecked(boolean checked) {
		for (BackupItemData item : mBackupItemList) {
			if (item.isEnable()) {
				item.setChecked(checked);
			}
		}
		mListAdapter.notifyDataSetChanged();
	}

	/**
	 * True when every enabled item is checked (value true) or unchecked (value false).
	 */
	private boolean isAllValued(boolean value) {
		for (BackupItemData item : mBackupItemList) {
			if (item.isEnable() && item.getChecked() != value) {
				return false;
			}
		}
		return true;
	}

	private ArrayList<Integer> getSelectedItemList() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (BackupItemData item : mBackupItemList) {
			if (item.isEnable() && item.getChecked()) {
				list.add(item.getType());
			}
		}
		return list;
	}

	/**
	 * The storage type and encryption go to the service before the start, which reads them.
	 */
	private void startBackup() {
		startService();
		if (mBackupService != null) {
			mBackupService.setBackupModelList(getSelectedItemList());
			mBackupService.setStorageType(mPathType);
			mBackupService.setEncryption(mEncryption);
			mBackupService.setPassword(mPassword);
			boolean ret = mBackupService.startBackup(mPathType);
			if (ret) {
				showProgress();
			} else {
				Bundle data = new Bundle();
				data.putInt("full storage type", mPathType);
				showDialog(DLG_SDCARD_FULL, data);
				stopService();
			}
		}
	}

	private int getProgressTitle() {
		int title = R.string.backup_to_internal;
		switch (mPathType) {
		case SDCardUtils.TYPE_SDCARD:
			title = R.string.backup_to_sd;
			break;
		case SDCardUtils.TYPE_BAIDU:
			if (Utils.isMG2(this)) title = R.string.backup_to_mango;
			else title = R.string.backup_to_baidu;
			break;
		case SDCardUtils.TYPE_SUGAR:
			title = R.string.backup_to_sugar;
			break;
		}
		return title;
	}

	private ProgressDialog createProgressDlg() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setTitle(getString(getProgressTitle()));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage(getString(R.string.backuping));
			mProgressDialog.setCancelable(true);
			mProgressDialog.setCanceledOnTouchOutside(false);
			// BACK pauses the backup and asks to confirm the cancel (message 1281).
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
		mProgressDialog.setTitle(getString(getProgressTitle()));
		mProgressDialog.show();
	}

	/**
	 * Returns true when an error dialog has been queued: removed SD card, unusable internal
	 * path, or no free space.
	 */
	private boolean errChecked() {
		boolean ret = false;
		final String path = SDCardUtils.getStoragePath(this, mPathType);
		if (path == null && mPathType == SDCardUtils.TYPE_SDCARD) {
			MyLogger.logD(CLASS_TAG, "SDCard is removed");
			ret = true;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					showDialog(DLG_SDCARD_REMOVED);
				}
			});
		} else if (path == null && mPathType == SDCardUtils.TYPE_INTERNAL) {
			ret = true;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					showDialog(DLG_MKDIRS_ERROR);
				}
			});
		} else if (SDCardUtils.getAvailableSize(path) <= SDCardUtils.MINIMUM_SIZE) {
			MyLogger.logD(CLASS_TAG, "SDCard is full");
			ret = true;
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					Bundle data = new Bundle();
					data.putInt("full storage type", mPathType);
					showDialog(DLG_SDCARD_FULL, data);
				}
			});
		} else {
			MyLogger.logE(CLASS_TAG, "unkown error");
		}
		return ret;
	}

	protected final void initHandler() {
		mHandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				switch (msg.what) {
				case NETWORK_DOWNLOADFILE_PROCESS:
					if (mUploadFileDialog != null && mUploadFileDialog.isShowing()) {
						mUploadFileDialog.setProgress(msg.arg2);
					}
					break;
				case NETWORK_DOWNLOADFILE_FINISHED:
					if (mUploadFileDialog != null && mUploadFileDialog.isShowing()) {
						mUploadFileDialog.dismiss();
						mUploadFileDialog = null;
						if (msg.arg1 == 0) {
							Toast.makeText(BackupMainActivity.this,
									getString(R.string.uploadfile_success),
									Toast.LENGTH_SHORT).show();
							finish();
						} else if (msg.arg1 == 1) {
							Toast.makeText(BackupMainActivity.this,
									getString(R.string.uploadfile_fail),
									Toast.LENGTH_SHORT).show();
						}
						// The zip waited in the cloud staging folder only for the upload.
						FileUtils.deleteFileOrFolder(new File(mNetworkFileName));
					}
					break;
				case NETWORK_CREATFOLDER_FINISHED:
				case NETWORK_FINISHED:
					if (msg.arg1 == 0) {
						// The new folder may not be in the listing yet.
						if (msg.what == NETWORK_CREATFOLDER_FINISHED) {
							mHasCreatFd = true;
						}
						reqUploadFileTask(mPathType);
					} else if (msg.arg1 == 1) {
						if (mUploadFileDialog != null && mUploadFileDialog.isShowing()) {
							mUploadFileDialog.dismiss();
							mUploadFileDialog = null;
							Toast.makeText(BackupMainActivity.this,
									getString(R.string.uploadfile_fail),
									Toast.LENGTH_SHORT).show();
						}
					}
					break;
				case Constants.MessageID.PRESS_BACK:
					if (mBackupService != null
							&& mBackupService.getState() != Constants.State.INIT
							&& mBackupService.getState() != Constants.State.FINISH) {
						mBackupService.pauseBackup();
						showDialog(DLG_CANCEL_CONFIRM);
					}
					break;
				}
			}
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
		// A cancelled backup shows no result.
		if (resultCode != BackupEngine.BackupResultType.Cancel) {
			Bundle resultBundle = new Bundle();
			resultBundle.putParcelableArrayList(BUNDLE_ID_RESULT, resultRecord);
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
				MyLogger.logD(CLASS_TAG, "SDCardReceiver: " + action);
				// Only a backup to the SD card is paused when the card goes away.
				if (mPathType == SDCardUtils.TYPE_SDCARD
						&& (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
								|| Intent.ACTION_MEDIA_REMOVED.equals(action)
								|| Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action))) {
					if (mBackupService != null
							&& mBackupService.getState() != Constants.State.INIT
							&& mBackupService.getState() != Constants.State.FINISH) {
						mBackupService.pauseBackup();
						showDialog(DLG_SDCARD_REMOVED);
					}
				}
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		intentFilter.addDataScheme("file");
		registerReceiver(mReceiver, intentFilter);
	}

	private void unregisterSDCardReceiver() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog retval = null;
		switch (id) {
		case DLG_CANCEL_CONFIRM:
			DialogInterface.OnClickListener continueListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					continueBackup();
				}
			};
			retval = new AlertDialog.Builder(this)
					.setTitle(R.string.terminate_backup)
					.setMessage(R.string.confirm_text)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (mBackupService != null
											&& mBackupService.getState() != Constants.State.INIT
											&& mBackupService.getState() != Constants.State.FINISH) {
										createCancelDlg().show();
										mBackupService.cancelBackup();
									}
								}
							})
					.setNegativeButton(android.R.string.cancel, continueListener)
					.setCancelable(true)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							continueBackup();
						}
					}).create();
			break;
		case DLG_SDCARD_REMOVED:
		case DLG_MKDIRS_ERROR:
			retval = new AlertDialog.Builder(this)
					.setTitle(R.string.warning)
					.setMessage(id == DLG_SDCARD_REMOVED ? R.string.sdcard_removed
							: R.string.mkdirs_error)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (mBackupService != null
											&& mBackupService.getState() == Constants.State.PAUSE) {
										mBackupService.cancelBackup();
									}
								}
							})
					.setCancelable(false).create();
			break;
		case DLG_SDCARD_FULL:
			if (mBackupService != null && mBackupService.getState() == Constants.State.PAUSE) {
				mBackupService.cancelBackup();
			}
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
								public void onClick(DialogInterface dialog, int which) {
									if (mBackupService != null
											&& mBackupService.getState() == Constants.State.PAUSE) {
										mBackupService.cancelBackup();
									}
									dialog.dismiss();
								}
							}).setCancelable(false).create();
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
					stopService();
					removeDialog(DLG_RESULT);
					// A local backup is done; a cloud one offers its upload.
					if (mPathType == SDCardUtils.TYPE_INTERNAL || mPathType == SDCardUtils.TYPE_SDCARD) {
						finish();
					} else {
						showUploadDialog();
					}
				}
			};
			DialogInterface.OnClickListener clickCancelListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					stopService();
					removeDialog(DLG_RESULT);
				}
			};
			retval = ResultDialog.createResultDlg(this, R.string.backup_result,
					args, clickListener, clickCancelListener, mPathType);
			break;
		}
		return retval;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		switch (id) {
		case DLG_RESULT:
			ListView lstResult = ((AlertDialog) dialog).getListView();
			if (lstResult != null) {
				ListAdapter adapter = ResultDialog.createResultAdapter(this, args);
				lstResult.setAdapter(adapter);
			}
			break;
		default:
			break;
		}
	}

	private void continueBackup() {
		if (mBackupService != null && mBackupService.getState() == Constants.State.PAUSE) {
			mBackupService.continueBackup();
		}
		if (mProgressDialog != null) {
			mProgressDialog.show();
		}
	}

	private void showUploadDialog() {
		String msg = "";
		String title = "";
		if (mPathType == SDCardUtils.TYPE_BAIDU) {
			if (Utils.isMG2(this)) {
				title = getString(R.string.upload_mango_title);
				msg = getString(R.string.upload_message) + getString(R.string.mango);
			} else {
				title = getString(R.string.upload_baidu_title);
				msg = getString(R.string.upload_message) + getString(R.string.baidu);
			}
		} else if (mPathType == SDCardUtils.TYPE_SUGAR) {
			title = getString(R.string.upload_sugar_title);
			msg = getString(R.string.upload_message) + getString(R.string.sugar);
		}
		new AlertDialog.Builder(this)
				.setCancelable(false)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (Constants.mIsCloudAgentExist) reqRefList();
							}
						})
				.setNegativeButton(android.R.string.cancel, null).create().show();
	}

	private ServiceConnection mServiceCon = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mBackupService = (BackupService.BackupBinder) service;
			if (mBackupService != null) {
				mBackupService.setOnBackupChangedListner(mBackupListener);
			}
			checkBackupState();
			MyLogger.logD(CLASS_TAG, "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mBackupService = null;
			MyLogger.logD(CLASS_TAG, "onServiceDisconnected");
		}
	};

	private String getProgressDlgMessage(int type) {
		final StringBuilder builder = new StringBuilder(getString(R.string.backuping));
		builder.append("(").append(ModuleType.getModuleStringFromType(this, type)).append(")");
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
						// The zip of a cloud backup, which the upload sends.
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
			if (mHandler != null) {
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (mProgressDialog != null) {
							mProgressDialog.setMessage(getProgressDlgMessage(type));
							mProgressDialog.setMax(max == 0 ? 100 : max);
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
	 * Runs on every service connect, so a recreated screen picks up a backup under way: 1 and 2
	 * show the progress, 5 the stored result, 6 rechecks the storage.
	 */
	private void checkBackupState() {
		if (mBackupService != null) {
			int state = mBackupService.getState();
			switch (state) {
			case Constants.State.RUNNING:
			case Constants.State.PAUSE: {
				BackupService.BackupProgress p = mBackupService.getCurBackupProgress();
				showProgress();
				mProgressDialog.setMessage(getProgressDlgMessage(p.mType));
				if (p.mMax == 0)
					p.mMax = 100;
				mProgressDialog.setMax(p.mMax);
				mProgressDialog.setProgress(p.mCurNum);
			}
				break;
			case Constants.State.ERR_HAPPEN:
				errChecked();
				break;
			case Constants.State.FINISH:
				showBackupResult(mBackupService.getBackupResultType(),
						mBackupService.getBackupResult());
				break;
			}
		}
	}

	private void bindService() {
		getApplicationContext().bindService(new Intent(this, BackupService.class),
				mServiceCon, Context.BIND_AUTO_CREATE);
	}

	private void unBindService() {
		if (mBackupService != null) {
			mBackupService.setOnBackupChangedListner(null);
		}
		getApplicationContext().unbindService(mServiceCon);
	}

	private void startService() {
		startService(new Intent(this, BackupService.class));
	}

	private void stopService() {
		if (mBackupService != null) {
			mBackupService.reset();
		}
		stopService(new Intent(this, BackupService.class));
	}

	private ProgressDialog uploadFileDialog() {
		if (mUploadFileDialog == null) {
			mUploadFileDialog = new ProgressDialog(this);
			mUploadFileDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mUploadFileDialog.setTitle(getString(R.string.uploadfile));
			mUploadFileDialog.setCancelable(false);
			mUploadFileDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_UP) {
						reqCancelUploadFileTask(mPathType);
					}
					return keyCode == KeyEvent.KEYCODE_SEARCH;
				}
			});
			mUploadFileDialog.setMax(100);
		}
		return mUploadFileDialog;
	}

	/**
	 * Start of the upload: list the cloud root (task 0); its answer leads to reqUploadFileTask.
	 */
	public void reqRefList() {
		uploadFileDialog().show();
		RequestTask task = new RequestTask();
		task.setTastID(CloudRequestHelper.REQ_TYPE_FILELIST);
		switch (mPathType) {
		case SDCardUtils.TYPE_BAIDU:
			task.setCallback(mCloudCallback);
			task.setStrSourceFullPath(Utils.isMG2(this) ? Constants.MANGO_DIR_ROOT
					: Constants.BAIDU_DIR_ROOT);
			BaiduCloudRequestHelper.newInstance(this).startRequest(task);
			break;
		case SDCardUtils.TYPE_SUGAR:
			task.setCallback(mCloudCallback);
			task.setStrSourceFullPath(Constants.SUGAR_DIR);
			SugarSyncCloudRequestHelper.newInstance(this).startRequest(task);
			break;
		}
	}

	/**
	 * Uploads the zip (task 1) into the Backup folder once the listing shows it; otherwise asks
	 * for the folder first (task 5), whose answer calls this again.
	 */
	public void reqUploadFileTask(int type) {
		RequestTask task = new RequestTask();
		task.setCallback(mCloudCallback);
		boolean hasFolder = mHasCreatFd || hasBackupFolder(type);
		task.setTastID(hasFolder ? CloudRequestHelper.REQ_TYPE_UPLOADFILE : CloudRequestHelper.REQ_TYPE_CREATEFLODER);
		String target = getBackupFolder(type);
		if (hasFolder) {
			task.setStrSourceFullPath(mNetworkFileName);
			task.setStrTargetFullPath(target);
		} else {
			task.setStrSourceFullPath(target);
		}
		MyLogger.logD(TAG, "reqUploadFileTask " + task.getTastID() + ": " + mNetworkFileName);
		switch (type) {
		case SDCardUtils.TYPE_BAIDU:
			BaiduCloudRequestHelper.newInstance(this).startRequest(task);
			break;
		case SDCardUtils.TYPE_SUGAR:
			SugarSyncCloudRequestHelper.newInstance(this).startRequest(task);
			break;
		}
	}

	private String getBackupFolder(int type) {
		if (type == SDCardUtils.TYPE_BAIDU) {
			return Utils.isMG2(this) ? Constants.MANGO_DIR_BACKUP_DATA
					: Constants.BAIDU_DIR_BACKUP_DATA;
		}
		return Constants.SUGAR_DIR + "/Backup";
	}

	public void reqCancelUploadFileTask(int type) {
		if (mUploadFileDialog != null && mUploadFileDialog.isShowing()) {
			mUploadFileDialog.dismiss();
			mUploadFileDialog = null;
			RequestTask task = new RequestTask();
			task.setTastID(CloudRequestHelper.REQ_TYPE_CANCELUPLOAD);
			task.setStrTargetFullPath(mNetworkFileName);
			task.setCallback(mCloudCallback);
			switch (type) {
			case SDCardUtils.TYPE_BAIDU:
				BaiduCloudRequestHelper.newInstance(this).startRequest(task);
				break;
			case SDCardUtils.TYPE_SUGAR:
				SugarSyncCloudRequestHelper.newInstance(this).startRequest(task);
				break;
			}
		}
	}

	/**
	 * Reads the rows of the last listing for a folder named Backup.
	 */
	public boolean hasBackupFolder(int type) {
		Cursor c = getContentResolver().query(type == SDCardUtils.TYPE_BAIDU
				? CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI
				: CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI,
				CloudStoreInfo.Account_Context_Projection,
				"Folder_File_Type=? and DisplayName=?", new String[] { "1", "Backup" }, null);
		boolean found = c != null && c.getCount() > 0;
		if (c != null) {
			c.close();
		}
		return found;
	}

	public void destroyHelper() {
		if (Constants.mIsCloudAgentExist && BaiduCloudRequestHelper.newInstance(this).mIsBound) {
			BaiduCloudRequestHelper.newInstance(this).finish();
		}
		if (Constants.mIsCloudAgentExist && SugarSyncCloudRequestHelper.newInstance(this).mIsBound) {
			SugarSyncCloudRequestHelper.newInstance(this).finish();
		}
	}

	/**
	 * Both clouds answer alike; each answer is posted to mHandler.
	 */
	private CloudCallback mCloudCallback = new CloudCallback() {

		@Override
		public void downloadFileCallback(int iState, String strTargetFilePath) {
		}

		@Override
		public void downloadProgressCallback(int iState, int progress) {
		}

		@Override
		public void uploadFileCallback(int iState, String desPath) {
			mHandler.sendMessage(mHandler.obtainMessage(NETWORK_DOWNLOADFILE_FINISHED,
					iState, 0, desPath));
		}

		@Override
		public void uploadProgressCallback(int iState, int progress) {
			mHandler.sendMessage(mHandler.obtainMessage(NETWORK_DOWNLOADFILE_PROCESS,
					iState, progress));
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
			mHandler.sendMessage(mHandler.obtainMessage(NETWORK_FINISHED, iState, 0));
		}

		@Override
		public void createFloder(int iState, String strTargetFileName) {
			mHandler.sendMessage(mHandler.obtainMessage(NETWORK_CREATFOLDER_FINISHED,
					iState, 0));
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
