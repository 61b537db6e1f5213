package com.melrolia.backuptool;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BackupFilePreview;
import com.melrolia.backuptool.utils.BackupZip;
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
 * One personal-data backup: its date, size and modules, each with a check box. Restore asks the
 * host for import or replace (dialog 2000), then restores the checked modules through
 * RestoreService. A password-protected zip is first decrypted, with the password the host's
 * dialog asks for, into a plain temporary zip that the restore reads.
 */
public class RestoreDetailFragment extends Fragment implements AdapterView.OnItemClickListener {
	private static final String CLASS_TAG = "BackupRestore/RestoreDetailFragment";
	private static final String KEY_RESULT = "result";
	private static final String PLAIN_ZIP_NAME = "restore.zip";

	private String mFileName;
	private int mFileType;
	private int mBackupModules;
	private ArrayList<BackupItemData> mModuleList = new ArrayList<BackupItemData>();
	private ModuleAdapter mAdapter;
	private Button mButtonRestore;
	private Button mButtonSelect;
	private Handler mHandler;
	private ProgressDialog mProgressDialog;
	private File mPlainZip;
	private RestoreService.RestoreBinder mRestoreService;

	public static RestoreDetailFragment newInstance(CharSequence date, long size,
			String fileName, int fileType) {
		RestoreDetailFragment f = new RestoreDetailFragment();
		Bundle args = new Bundle();
		args.putCharSequence(Constants.DATE, date);
		args.putLong(Constants.SIZE, size);
		args.putString(Constants.FILENAME, fileName);
		args.putInt(Constants.FILETYPE, fileType);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mFileName = getArguments().getString(Constants.FILENAME);
		mFileType = getArguments().getInt(Constants.FILETYPE);
		mHandler = new Handler();
		initModules();
		bindService();
	}

	@Override
	public void onDestroy() {
		if (mRestoreService == null || mRestoreService.getState() == Constants.State.INIT
				|| mRestoreService.getState() == Constants.State.FINISH) {
			deletePlainZip();
		}
		unBindService();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * A zip names its modules in backup.xml, a folder by its module folders. SMS and MMS are one
	 * module in an old backup (bit 0x40), two in a newer one.
	 */
	private void initModules() {
		File file = new File(mFileName);
		BackupFilePreview preview = new BackupFilePreview(file, true);
		mBackupModules = file.isFile() ? preview.getBackupModules()
				: preview.getBackupModules(getActivity());
		int[] types = (mBackupModules & ModuleType.TYPE_MESSAGE) != 0 ? Constants.AP_TYPES
				: Constants.AP_TYPES_UPDATE;
		mModuleList.clear();
		for (int type : types) {
			if ((type & mBackupModules) != 0) {
				mModuleList.add(new BackupItemData(type, true, true));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.restoredetail, container, false);
		Bundle args = getArguments();
		((TextView) view.findViewById(R.id.restore_detail_title1)).setText(args
				.getCharSequence(Constants.DATE));
		long size = args.getLong(Constants.SIZE);
		((TextView) view.findViewById(R.id.restore_detail_size)).setText(size < 1024
				? getString(R.string.less_1K) : FileUtils.getDisplaySize(size, getActivity()));
		ListView listView = (ListView) view.findViewById(R.id.restoredetail_list);
		mAdapter = new ModuleAdapter();
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(this);
		mButtonSelect = (Button) view.findViewById(R.id.restoredetail_bt_select);
		mButtonSelect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean check = !isAllChecked(true);
				for (BackupItemData item : mModuleList) {
					item.setChecked(check);
				}
				mAdapter.notifyDataSetChanged();
				updateButtonState();
			}
		});
		mButtonRestore = (Button) view.findViewById(R.id.restoredetail_bt_restore);
		mButtonRestore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mRestoreService == null || mRestoreService.getState() != Constants.State.INIT) {
					MyLogger.logE(CLASS_TAG, "Can not to start Restore. Restore Service is ruuning");
					return;
				}
				// An encrypted backup asks for its password before the restore mode.
				if (mPlainZip == null && new File(mFileName).isFile()
						&& BackupZip.isEncrypted(mFileName)) {
					showDialog(Constants.DialogID.DLG_ENCRYPTION_PASSWORD, null);
				} else {
					showDialog(Constants.DialogID.DLG_RESTORE_CONFIRM, null);
				}
			}
		});
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setMessage(getString(R.string.restoring));
		mProgressDialog.setCancelable(false);
		updateButtonState();
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BackupItemData item = mModuleList.get(position);
		item.setChecked(!item.getChecked());
		((CheckBox) view.findViewById(R.id.restore_select_list_item_chkbox)).setChecked(item
				.getChecked());
		updateButtonState();
	}

	private boolean isAllChecked(boolean checked) {
		for (BackupItemData item : mModuleList) {
			if (item.getChecked() != checked) {
				return false;
			}
		}
		return true;
	}

	private void updateButtonState() {
		mButtonRestore.setEnabled(!isAllChecked(false));
		mButtonSelect.setText(isAllChecked(true) ? R.string.unselectall : R.string.selectall);
	}

	private ArrayList<Integer> getSelectedModules() {
		ArrayList<Integer> list = new ArrayList<Integer>();
		for (BackupItemData item : mModuleList) {
			if (item.getChecked()) {
				list.add(item.getType());
			}
		}
		return list;
	}

	/**
	 * True when the backup holds the settings module and nothing else; settings can only be
	 * replaced.
	 */
	public boolean onlyHasSettingModule() {
		return mBackupModules == ModuleType.TYPE_SETTING;
	}

	/**
	 * Answers of the host's dialogs: 2000 with the chosen row (import is row 0 when offered),
	 * 2001 and 2002 cancel the restore, 2004 closes the result.
	 */
	public void handleDialog(int dialogId, int command, boolean isPositive) {
		switch (dialogId) {
		case Constants.DialogID.DLG_RESTORE_CONFIRM:
			if (isPositive) {
				int operation = (!onlyHasSettingModule() && command == 0) ? 0
						: Constants.REPLACE_DATA;
				startRestore(operation);
			}
			break;
		case Constants.DialogID.DLG_SDCARD_REMOVED:
		case Constants.DialogID.DLG_SDCARD_FULL:
			if (mRestoreService != null && mRestoreService.getState() != Constants.State.INIT
					&& mRestoreService.getState() != Constants.State.FINISH) {
				mRestoreService.cancelRestore();
			}
			break;
		case Constants.DialogID.DLG_RESULT:
			stopService();
			deletePlainZip();
			if (getFragmentManager() != null) {
				getFragmentManager().popBackStack();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The plain copy of an encrypted backup; a wrong password toasts and asks again.
	 */
	public Dialog createPasswordDialog() {
		final Activity activity = getActivity();
		final Dialog dialog = new Dialog(activity);
		View view = LayoutInflater.from(activity).inflate(R.layout.set_password, null);
		final EditText password = (EditText) view.findViewById(R.id.etpwd);
		view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.removeDialog(Constants.DialogID.DLG_ENCRYPTION_PASSWORD);
				new DecryptTask().execute(password.getText().toString().trim());
			}
		});
		view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.removeDialog(Constants.DialogID.DLG_ENCRYPTION_PASSWORD);
			}
		});
		dialog.setTitle(R.string.password_len);
		dialog.setContentView(view);
		return dialog;
	}

	private class DecryptTask extends AsyncTask<String, Void, Boolean> {
		private File mTarget;

		@Override
		protected void onPreExecute() {
			mTarget = new File(getActivity().getCacheDir(), PLAIN_ZIP_NAME);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				BackupZip.decrypt(mFileName, params[0], mTarget.getAbsolutePath());
				return true;
			} catch (IOException e) {
				MyLogger.logE(CLASS_TAG, "decrypt " + mFileName + ": " + e.getMessage());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean success) {
			Activity activity = getActivity();
			if (activity == null) {
				mTarget.delete();
				return;
			}
			if (success) {
				mPlainZip = mTarget;
				showDialog(Constants.DialogID.DLG_RESTORE_CONFIRM, null);
			} else {
				Toast.makeText(activity, R.string.password_error, Toast.LENGTH_SHORT).show();
				showDialog(Constants.DialogID.DLG_ENCRYPTION_PASSWORD, null);
			}
		}
	}

	private void deletePlainZip() {
		if (mPlainZip != null) {
			mPlainZip.delete();
			mPlainZip = null;
		}
	}

	/**
	 * A backup downloaded from the cloud (types 3 and 4) is deleted when it is left.
	 */
	public void deleteNetworkFile() {
		if (Utils.isCloudType(mFileType) && mFileName != null) {
			new File(mFileName).delete();
		}
	}

	/**
	 * A restore from the SD card pauses when the card goes away.
	 */
	public void onSDcardChanged(boolean mounted) {
		if (!mounted && mFileType == SDCardUtils.TYPE_SDCARD && mRestoreService != null
				&& (mRestoreService.getState() == Constants.State.RUNNING || mRestoreService.getState() == Constants.State.PAUSE)) {
			mRestoreService.pauseRestore();
			showDialog(Constants.DialogID.DLG_SDCARD_REMOVED, null);
		}
	}

	private void startRestore(int operation) {
		if (mRestoreService == null || mRestoreService.getState() != Constants.State.INIT) {
			return;
		}
		ArrayList<Integer> list = getSelectedModules();
		if (list.isEmpty()) {
			return;
		}
		startService();
		mRestoreService.setRestoreModelList(list);
		mRestoreService.startRestore(mPlainZip != null ? mPlainZip.getAbsolutePath()
				: mFileName, operation);
		mProgressDialog.show();
		mProgressDialog.setMax(100);
		mProgressDialog.setProgress(0);
	}

	/**
	 * Returns true when the storage is gone or full; the dialog is posted to the main thread.
	 */
	private boolean errChecked() {
		String path = SDCardUtils.getStoragePath(getActivity(), mFileType);
		final int dialogId;
		if (path == null) {
			dialogId = Constants.DialogID.DLG_SDCARD_REMOVED;
		} else if (SDCardUtils.getAvailableSize(path) <= SDCardUtils.MINIMUM_SIZE) {
			dialogId = Constants.DialogID.DLG_SDCARD_FULL;
		} else {
			return false;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				showDialog(dialogId, null);
			}
		});
		return true;
	}

	private void showRestoreResult(ArrayList<ResultDialog.ResultEntity> result) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(KEY_RESULT, result);
		showDialog(Constants.DialogID.DLG_RESULT, bundle);
	}

	private void showDialog(int id, Bundle args) {
		Activity activity = getActivity();
		if (activity != null) {
			activity.showDialog(id, args);
		}
	}

	private String getProgressDlgMessage(int type) {
		StringBuilder builder = new StringBuilder(getString(R.string.restoring));
		builder.append("(").append(ModuleType.getModuleStringFromType(getActivity(), type))
				.append(")");
		return builder.toString();
	}

	private ServiceConnection mServiceCon = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mRestoreService = (RestoreService.RestoreBinder) service;
			mRestoreService.setOnRestoreChangedListner(mRestoreListener);
			checkRestoreState();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mRestoreService = null;
		}
	};

	private RestoreService.OnRestoreStatusListener mRestoreListener = new RestoreService.OnRestoreStatusListener() {

		@Override
		public void onComposerChanged(final int type, final int max) {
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

		@Override
		public void onProgressChanged(Composer composer, final int progress) {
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
		public void onRestoreEnd(boolean success,
				final ArrayList<ResultDialog.ResultEntity> result) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showRestoreResult(result);
				}
			});
		}

		@Override
		public void onRestoreErr(IOException e) {
			if (errChecked() && mRestoreService != null && mRestoreService.getState() != Constants.State.INIT
					&& mRestoreService.getState() != Constants.State.FINISH) {
				mRestoreService.pauseRestore();
			}
		}
	};

	/**
	 * Picks up a restore under way when the screen comes back: 1 and 2 show the progress, 5 the
	 * result, 6 rechecks the storage.
	 */
	private void checkRestoreState() {
		int state = mRestoreService.getState();
		switch (state) {
		case Constants.State.RUNNING:
		case Constants.State.PAUSE:
			RestoreService.RestoreProgress progress = mRestoreService.getCurRestoreProgress();
			if (mProgressDialog != null) {
				mProgressDialog.show();
				mProgressDialog.setMessage(getProgressDlgMessage(progress.mType));
				mProgressDialog.setMax(progress.mMax);
				mProgressDialog.setProgress(progress.mCurNum);
			}
			break;
		case Constants.State.FINISH:
			showRestoreResult(mRestoreService.getRestoreResult());
			break;
		case Constants.State.ERR_HAPPEN:
			errChecked();
			break;
		default:
			break;
		}
	}

	private void bindService() {
		getActivity().getApplicationContext().bindService(
				new Intent(getActivity(), RestoreService.class), mServiceCon,
				Context.BIND_AUTO_CREATE);
	}

	private void unBindService() {
		if (mRestoreService != null) {
			mRestoreService.setOnRestoreChangedListner(null);
		}
		getActivity().getApplicationContext().unbindService(mServiceCon);
	}

	private void startService() {
		getActivity().startService(new Intent(getActivity(), RestoreService.class));
	}

	private void stopService() {
		if (mRestoreService != null) {
			mRestoreService.reset();
		}
		getActivity().stopService(new Intent(getActivity(), RestoreService.class));
	}

	private class ModuleAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mModuleList.size();
		}

		@Override
		public Object getItem(int position) {
			return mModuleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.restore_select_list_item, parent, false);
			}
			BackupItemData item = mModuleList.get(position);
			((TextView) convertView.findViewById(R.id.restore_select_list_item_text))
					.setText(item.getTextId());
			((CheckBox) convertView.findViewById(R.id.restore_select_list_item_chkbox))
					.setChecked(item.getChecked());
			return convertView;
		}
	}
}
