/*
 * Lists every folder under a root path taken from the intent that directly holds a file, lets the
 * user tick folders in a grid, and hands their absolute paths to a bound RestoreService as a
 * multimedia restore. onCreate builds the views and binds the service, and onResume rescans the
 * folder tree. Once connected, the binder gets mRestoreListener and checkRestoreState brings the
 * progress or result dialog in line with a restore that may already be under way. Listener
 * callbacks post their dialog updates to mHandler. Thumbnails come from an LruCache owned by the
 * adapter, filled by DecodeBitmapThread tasks.
 */
package com.melrolia.backuptool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.LruCache;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.backuptool.RestoreService.OnRestoreStatusListener;
import com.melrolia.backuptool.RestoreService.RestoreBinder;
import com.melrolia.backuptool.RestoreService.RestoreProgress;
import com.melrolia.backuptool.ResultDialog.ResultEntity;
import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BitmapUtils;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MediaRestoreDetailActivity extends Activity implements
OnItemClickListener {
	private static final String CLASS_TAG = "App: /MediaRestoreActivity";
	/**
	 * Folders shown by the grid, read directly by the adapter and rebuilt on every onResume.
	 * Selection in mSelectFiles is matched with File.equals, which compares paths, so ticks
	 * survive a rescan.
	 */
	ArrayList<File> mListFolders = new ArrayList<File>();
	private GridView mGridView;
	private MediaRestoreAdapter mAdapter;
	private String mRootPath;
	private ArrayList<File> mSelectFiles;
	private Button mButton;
	private ProgressBar mProgressbar;
	private LinearLayout mGridLayout;
	private LinearLayout mEmptyLayout;

	private ProgressDialog mCancelDlg;
	private ProgressDialog mProgressDialog;
	private static final String KEY_RESULT = "result";
	private Handler mHandler;

	/**
	 * Case-sensitive suffixes that make getView treat a folder's thumbnail file as video; any
	 * other file is decoded as an image.
	 */
	private String[] VIDEO = { ".mp4", ".3gp" };
	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; startRestore logs and
	 * returns while it is null.
	 */
	private RestoreBinder mRestoreService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		BitmapUtils.initThumnailSize(this);
		// Root of the scan done in onResume, also passed to the service as the restore source.
		mRootPath = (String) getIntent().getExtra("select file");
		setContentView(R.layout.grid_view);
		View emptyView = findViewById(R.id.media_empty_content);
		mProgressbar = (ProgressBar) findViewById(R.id.prgbar);
		mEmptyLayout = (LinearLayout) findViewById(R.id.media_empty_layout);
		mGridLayout = (LinearLayout) findViewById(R.id.grid_layout);
		mGridView = (GridView) findViewById(R.id.grid_view);
		mGridView.setEmptyView(emptyView);
		mButton = (Button) findViewById(R.id.backup_bt_backcup);
		mButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Restore starts only with an available SD card and at least one ticked folder;
				// with no card the no-SD-card dialog is shown instead.
				if (SDCardUtils.isSdCardAvailable(MediaRestoreDetailActivity.this)) {
				    if (!mSelectFiles.isEmpty()) {
		                startRestore(1);
				    }
				} else {
					showDialog(Constants.DialogID.DLG_NO_SDCARD);
				}
			}
		});
		// Created here, before any click or resume can read it.
		mSelectFiles = new ArrayList<File>();
		mAdapter = new MediaRestoreAdapter(this);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		initHandler();
		// Built up front so showProgress and checkRestoreState find a dialog to update.
		createProgressDlg();
		// Binding is asynchronous, so the service is not usable until onServiceConnected runs.
		bindService();
	}

	@Override
	protected void onResume() {

		super.onResume();
		// Cleared first so folders deleted since the last resume drop out of the grid.
		mListFolders.clear();
		initFiles(new File(mRootPath));
		mAdapter.notifyDataSetChanged();
		if (mListFolders != null && mListFolders.size() > 0) {
			if (mProgressbar != null) {
				mProgressbar.setVisibility(View.GONE);
			}
			mGridView.setVisibility(View.VISIBLE);
			mGridLayout.setVisibility(View.VISIBLE);
			mEmptyLayout.setVisibility(View.GONE);
		} else {
			mGridLayout.setVisibility(View.GONE);
			mEmptyLayout.setVisibility(View.VISIBLE);
		}
		// Selection survives across resumes, so the button state is worked out again from it.
		updateButtonState();
	}

	// Collects every folder below rootFile that directly contains a file.
	private ArrayList<File> initFiles(File rootFile) {

		File[] files = rootFile.listFiles();
		// listFiles gives null for a non-directory or on an I/O error; that branch is treated as
		// holding nothing. For root/a/x.jpg and root/a/b/y.mp4 the list gets both root/a and
		// root/a/b, in whatever order listFiles returns.
		if (files == null) {
			return mListFolders;
		}
		for (File file : files) {
			if (file.isDirectory()) {
			    initFiles(file);
			} else {
			    // Keeps each folder once however many files it holds; contains is a linear scan.
			    if (!mListFolders.contains(file.getParentFile())) {
			        mListFolders.add(file.getParentFile());
			    }
			}
		}
		return mListFolders;
	}

	/**
	 * Dismisses the progress dialog, then resets and stops the service if it is connected, so
	 * leaving the screen ends a running restore; unbinding comes last.
	 */
	protected void onDestroy() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		if (mRestoreService != null) {
			stopService();
		}
		unBindService();
		super.onDestroy();
	}

	/**
	 * Reads the checkbox before toggling it: a ticked folder is removed from mSelectFiles, an
	 * unticked one added. The File comes from the tag getView put on the cell.
	 */
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		CheckBox checkbox = (CheckBox) view.findViewById(R.id.check_icon);
		File mFile = (File) view.getTag();
		boolean isChecked = checkbox.isChecked();
		if (isChecked) {
		    if (mSelectFiles.contains(mFile)) {
		        mSelectFiles.remove(mFile);
		    }
			
			// Removing the last selection disables the restore button.
			if (!isCheckedItems()) {
				mButton.setEnabled(false);
			}
		} else {
			if (!mSelectFiles.contains(mFile)) {
			    mSelectFiles.add(mFile);
			}
			mButton.setEnabled(true);
		}
		// Flipped after the list is updated, so the box matches mSelectFiles.
		checkbox.setChecked(!isChecked);
	}
	/**
	 * Builds managed dialogs by id; DLG_RESULT reads the result list that showRestoreResult puts
	 * in args.
	 */
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {

		case Constants.DialogID.DLG_DELETE_CONFIRM: {
			dialog = new AlertDialog.Builder(MediaRestoreDetailActivity.this).setTitle(R.string.notice_delete)
					.setMessage(R.string.delete_confirm_notice)
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, 
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).setCancelable(true)
					.setOnCancelListener(new OnCancelListener() {

						public void onCancel(DialogInterface dialog) {
							// Removed on cancel so the next showDialog builds a fresh dialog.
							removeDialog(Constants.DialogID.DLG_DELETE_CONFIRM);
						}
					})
					.create();
			break;
		}
		case Constants.DialogID.DLG_NO_SDCARD:
			dialog = new AlertDialog.Builder(MediaRestoreDetailActivity.this).setTitle(R.string.notice)
					.setMessage(R.string.nosdcard_notice)
					.setPositiveButton(android.R.string.ok, null).create();
			break;
		case Constants.DialogID.DLG_SDCARD_REMOVED: {
			dialog = new AlertDialog.Builder(MediaRestoreDetailActivity.this).setTitle(R.string.error)
					.setMessage(R.string.sdcard_removed)
					.setPositiveButton(android.R.string.ok, 
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

								}
							}).setCancelable(false).create();
			break;
		}
		case Constants.DialogID.DLG_SDCARD_FULL: {
		    dialog = new AlertDialog.Builder(MediaRestoreDetailActivity.this).setTitle(R.string.error)
		            .setMessage(R.string.sdcard_is_full)
		            .setPositiveButton(android.R.string.ok, 
		                    new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int whichButton) {

		                }
		            }).setCancelable(false).create();
		    break;
		}
		case Constants.DialogID.DLG_RESULT:
			DialogInterface.OnClickListener onBtnClickListener = new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
				    // Closing the result dialog also closes this screen.
				    finish();
				}

			};
			dialog = ResultDialog.createResultDlg(MediaRestoreDetailActivity.this,
					R.string.restore_result, args, onBtnClickListener, SDCardUtils.TYPE_INTERNAL);
			break;
		}
		return dialog;
	}

	private void initHandler(){
		mHandler = new Handler();
	}

	/**
	 * Dismisses the cancel and progress dialogs first so the result dialog is the only one left;
	 * mProgressDialog is expected to exist because onCreate built it.
	 */
	private void showRestoreResult(ArrayList<ResultEntity> result) {

		if (mCancelDlg != null && mCancelDlg.isShowing()) {
			mCancelDlg.dismiss();
		}
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		Bundle dialogArgs = new Bundle();
		dialogArgs.putParcelableArrayList(KEY_RESULT, result);
		showDialog(Constants.DialogID.DLG_RESULT, dialogArgs);
	}

	/**
	 * Returns true when the multimedia path is missing or its free space is at or below
	 * SDCardUtils.MINIMUM_SIZE, showing the matching dialog. The dialog is posted to mHandler
	 * because onRestoreErr, which calls this, is a service callback.
	 */
	private boolean errChecked() {
		boolean result = false;
		String path = SDCardUtils.getMultimediaPath(this);

		if (path == null) {
			result = true;
			mHandler.post(new Runnable() {
				public void run() {
					showDialog(Constants.DialogID.DLG_SDCARD_REMOVED, null);

				}
			});
		} else if (SDCardUtils.getAvailableSize(path) <= SDCardUtils.MINIMUM_SIZE) {
		    result = true;
		    mHandler.post(new Runnable() {
		        public void run() {
		            showDialog(Constants.DialogID.DLG_SDCARD_FULL, null);

		        }
		    });
		}
		return result;
	}


	/**
	 * Built once and reused for later cancellations.
	 */
	private ProgressDialog createCancelDlg() {
		if (mCancelDlg == null) {
			mCancelDlg = new ProgressDialog(this);
			mCancelDlg.setMessage(getString(R.string.cancelling));
			mCancelDlg.setCancelable(false);
		}
		return mCancelDlg;
	}

	private ProgressDialog createProgressDlg() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage(getString(R.string.restoring));
			mProgressDialog.setCancelable(false);

			// setCancelable(false) stops Back from closing the dialog, so this listener is where
			// Back cancels a restore: it swaps the progress dialog for the cancelling dialog and
			// asks the service to cancel.
			mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						mCancelDlg = createCancelDlg();
						if (mCancelDlg != null && !mCancelDlg.isShowing()) {
							mCancelDlg.show();
						}
						mRestoreService.cancelRestore();
					}
					return false;
				}
			});
		}
		return mProgressDialog;
	}
	/**
	 * The module type for the message is the first entry of list. The bar is reset to 0 for the
	 * new restore, and a zero max is written back into the service's progress object.
	 */
	private void showProgress(ArrayList<Integer> list) {
		if(mProgressDialog != null) {
			int type = list.get(0).intValue();
			RestoreProgress progress = mRestoreService.getCurRestoreProgress();
			mProgressDialog.show();
			// A max of 0 is replaced by 100 so the bar has a range. The same rule applies in
			// checkRestoreState and onComposerChanged.
			if(progress.mMax == 0){
				progress.mMax = 100;
			}
			mProgressDialog.setMax(progress.mMax);
			StringBuilder sb = new StringBuilder(getString(R.string.restoring));
			sb.append("(").append(ModuleType.getModuleStringFromType(this, type)).append(")");
			mProgressDialog.setMessage(sb.toString());
			mProgressDialog.setProgress(0);
		}
	}

	/**
	 * Starts only when the service is in INIT; in any other state it only logs. Selected folders
	 * become absolute path strings.
	 */
	private void startRestore(int aflag){
	    if (mRestoreService == null) {
	        MyLogger.logE(CLASS_TAG, "RestoreDetailFragment-> startRestore : mRestoreService is null");
	        return;
	    }

		if (mRestoreService.getState() == Constants.State.INIT) {
		    ArrayList<String> listfiles = new ArrayList<String>();
		    for (File f : mSelectFiles) {
		        listfiles.add(f.getAbsolutePath());
		    }
			ArrayList<Integer> list = new ArrayList<Integer>();
			list.add(ModuleType.TYPE_MULTIMEDIA);
			if (list != null && list.size() > 0) {
				// Starting the service as well as binding it lets it keep running while unbound.
				startService();
				if(mRestoreService != null ){
					// The module list is set before startRestore is called.
					mRestoreService.setRestoreModelList(list);
					mRestoreService.startRestore(mRootPath, listfiles);
				}
				showProgress(list);
			}
		} else {
			MyLogger.logE(CLASS_TAG, "Can not to start Restore. Restore Service is ruuning");
		}
	}

	/**
	 * Builds the restoring text followed by the module name in parentheses, e.g.
	 * restoring(multimedia name) for TYPE_MULTIMEDIA.
	 */
	private String getProgressDlgMessage(int type) {
		StringBuilder message = new StringBuilder(
				this
				.getString(R.string.restoring));
		message.append("(").append(
				ModuleType.getModuleStringFromType(this,type)).append(")");
		return message.toString();
	}

	/**
	 * Runs on connect to sync the UI with the service. RUNNING shows and fills the progress
	 * dialog, and PAUSE only fills it without showing it. FINISH shows the result, and ERR_HAPPEN
	 * repeats the SD card checks so their dialog appears again.
	 */
	private void checkRestoreState() {
		if(mRestoreService != null) {
			int state = mRestoreService.getState();
			MyLogger.logD(CLASS_TAG, "checkRestoreState: state = "+state);
			switch(state) {
			case Constants.State.RUNNING:
			case Constants.State.PAUSE:
				RestoreProgress progress = mRestoreService.getCurRestoreProgress();
				String message = getProgressDlgMessage(progress.mType);
				MyLogger.logD(CLASS_TAG, "checkRestoreState: Max = " + progress.mMax + " curprogress = " + progress.mCurNum);
				if(state == Constants.State.RUNNING){
					mProgressDialog.show();
				}
				if (mProgressDialog != null) {
					mProgressDialog.setMessage(message);
					if(progress.mMax == 0){
						progress.mMax = 100;
					}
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
			}
		}
	}
	/**
	 * Links the activity to the service. Because binding goes through the application context,
	 * connect and disconnect events can arrive at any point after bindService.
	 */
	ServiceConnection mServiceCon = new ServiceConnection() {

		public void onServiceConnected(ComponentName name, IBinder service) {
			mRestoreService = (RestoreBinder) service;
			if(mRestoreService != null) {
				// The listener is attached before the state is read, so updates from here on reach
				// the dialogs.
				mRestoreService.setOnRestoreChangedListner(mRestoreListener);
			}
			checkRestoreState();
			MyLogger.logD(CLASS_TAG, "onServiceConnected");
		}

		public void onServiceDisconnected(ComponentName name) {
		    mRestoreService = null;
			MyLogger.logD(CLASS_TAG, "onServiceDisconnected");
		}
	};
	/**
	 * Callbacks that touch dialogs post their work to mHandler, which onCreate created on the main
	 * thread.
	 */
	OnRestoreStatusListener mRestoreListener = new OnRestoreStatusListener() {

		public void onComposerChanged(final int type, final int max) {
			MyLogger.logD(CLASS_TAG, "onComposerChanged");
			if (mHandler != null) {
				mHandler.post(new Runnable() {

					public void run() {
						String message = getProgressDlgMessage(type);
						if (mProgressDialog != null) {
							mProgressDialog.setMessage(message);
							// A zero max becomes 100, as in showProgress, so the bar still has a
							// range.
							if(max == 0){
								mProgressDialog.setMax(100);
							} else {
							    mProgressDialog.setMax(max);
							}
							// Each new composer restarts the bar at 0.
							mProgressDialog.setProgress(0);
						}
					}
				});
			}
		}

		public void onRestoreEnd(boolean bSuccess,
				final ArrayList<ResultEntity> iResultRecord) {
			MyLogger.logD(CLASS_TAG, "Restore end");
			if (mHandler != null) {
				mHandler.post(new Runnable() {

					public void run() {
						showRestoreResult(iResultRecord);
						MyLogger.logD(CLASS_TAG, "Restore show Result Dialog");
					}
				});
			}
		}

		// Pauses only when errChecked found a card problem and the service is neither in INIT nor
		// FINISH.
		public void onRestoreErr(IOException e) {
			if(errChecked()) {
				if(mRestoreService != null
						&& mRestoreService.getState() != Constants.State.INIT
						&& mRestoreService.getState() != Constants.State.FINISH) {
					mRestoreService.pauseRestore();
				}
			}
		}

		public void onProgressChanged(Composer composer, final int current) {
			mHandler.post(new Runnable() {

				public void run() {
					if(mProgressDialog != null){
						mProgressDialog.setProgress(current);
					}
				}
			});
		}
	};

	/**
	 * Uses the application context for binding; unBindService unbinds through the same context,
	 * which Android requires.
	 */
	private void bindService() {
		getApplicationContext().bindService(
				new Intent(this, RestoreService.class), mServiceCon,
				Context.BIND_AUTO_CREATE);
	}
	/**
	 * The listener is detached before unbinding so the service stops calling into this activity.
	 */
	private void unBindService(){
		if (mRestoreService != null) {
			mRestoreService.setOnRestoreChangedListner(null);
		}
		getApplicationContext().unbindService(mServiceCon);
	}
	private void startService() {
		startService(new Intent(this, RestoreService.class));
	}
	/**
	 * reset runs on the binder before the service is told to stop.
	 */
	private void stopService() {
		if(mRestoreService != null) {
			mRestoreService.reset();
		}
		stopService(new Intent(this, RestoreService.class));
	}

	/**
	 * Decodes thumbnails for a list of holders in the background. Each bitmap goes into the
	 * adapter cache and its index is published. With isNeedStop, the task stamps its id into
	 * mAdapter.mGlobalTaskID and quits once another such task replaces it. getView passes false,
	 * so its tasks always run to the end.
	 */
	private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void>{

		private ArrayList<ViewHolder> mHoderList;
		private Bitmap[] mBitmap;
		private boolean mIsNeedStop;
		private Context mContext;
		private long myTaskID;
		public DecodeBitmapThread(Context context,
				ArrayList<ViewHolder> holders, boolean isNeedStop) {
			super();
			mContext = context;
			mHoderList = holders;
			mBitmap = new Bitmap[mHoderList.size()];
			mIsNeedStop = isNeedStop;
			if (mIsNeedStop) {
				myTaskID = System.currentTimeMillis();
				mAdapter.mGlobalTaskID = myTaskID;
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {

			for(int i =0;i<mHoderList.size();i++){
				if (!mIsNeedStop || mAdapter.mGlobalTaskID == myTaskID) {
					ViewHolder holder = mHoderList.get(i);
					int from = 0;
					Bitmap bitmap = null;
					if(holder.strPath != null) {
						if (from == 0) {
							switch (holder.type) {
							case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
								bitmap = BitmapUtils.myCreateImageThumbnal(holder.strPath);
								break;

							case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
								bitmap = BitmapUtils.myCreateVideoThumbnial(holder.strPath);
								break;
							default:
								break;
							}
							if (bitmap != null) {
								mAdapter.addToMemoryCache(holder.strPath, bitmap);
							} else {
								// A failed decode falls back to the lost_photo drawable, cached
								// under the same path so the file is not decoded again.
								bitmap = BitmapFactory.decodeResource(mContext
										.getResources(), R.drawable.lost_photo);
								mAdapter.addToMemoryCache(holder.strPath, bitmap);
							}
						}
						if (bitmap != null) {
							mBitmap[i] = bitmap;
							publishProgress(i);
						}

					}
				} else {
					return null;
				}

			}
			return null;
		}
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			ViewHolder holder = mHoderList.get(values[0]);
			// The tag check skips a recycled cell that now shows another folder, so the wrong
			// thumbnail is not painted.
			if (mBitmap[values[0]] != null && holder.strPath.equals(holder.mIcon.getTag())) {
				holder.mIcon.setImageBitmap(
						mBitmap[values[0]]);
			}
		}

		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Drops references to views and bitmaps once the task is done.
			mBitmap = null;
			mHoderList = null;
		}
	}

	/**
	 * Grid adapter over mListFolders. Each cell is tagged with its folder File, and onItemClick
	 * reads that tag.
	 */
	private class MediaRestoreAdapter extends BaseAdapter {
		private LruCache<String, Bitmap> mMemoryCache;
		private long mGlobalTaskID = 0;

		public MediaRestoreAdapter(Context context) {

			initMyCache();
		}

		public int getCount() {

			return mListFolders != null ? mListFolders.size() : 0;
		}

		public Object getItem(int position) {

			return null;
		}

		public long getItemId(int position) {

			return 0;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getApplicationContext())
				.inflate(R.layout.grid_view_item, null);
			}
			// A new holder is made on every call and is not stored on the view; the decode task
			// keeps it.
			ViewHolder holder = new ViewHolder();
			// The first regular file in the folder, in listFiles order, supplies the thumbnail.
			File[] files = mListFolders.get(position).listFiles();
			String path = null;
			for (File file : files) {
				if (file.isFile()) {
					path = file.getAbsolutePath();
					break;
				}
			}
			int type = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;

			// Switches to video when the path ends with .mp4 or .3gp.
			for (String photo : VIDEO) {
				if (path.endsWith(photo)) {
					type = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
				}
			}
			holder.strPath = path;
			holder.type = type;

			holder.mIcon = (ImageView) convertView.findViewById(R.id.icon);
			// The icon's tag records which path it shows; onProgressUpdate compares against it.
			holder.mIcon.setTag(path);
			holder.mCheckBox = (CheckBox) convertView
			.findViewById(R.id.check_icon);
			holder.mCheckBox.setChecked(mSelectFiles.contains(mListFolders.get(position)));
			holder.mName = (TextView) convertView.findViewById(R.id.name);

			holder.mName.setText(mListFolders.get(position).getName());
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

			int BorderSize = parent.getResources().getDimensionPixelSize(R.dimen.eleven_dip);
			int right_rightBorder = parent.getResources().getDimensionPixelSize(R.dimen.six_dip);
			// Makes a square icon a third of the screen width after the margins: with width 1080
			// px, BorderSize 30 and right_rightBorder 15, the side is (1080 − 90 − 15) / 3 = 325.
			LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
					(wm.getDefaultDisplay().getWidth() - 3 * BorderSize
							- right_rightBorder) / 3,
							(wm.getDefaultDisplay().getWidth() - 3 * BorderSize
									- right_rightBorder) / 3);
			holder.mIcon.setLayoutParams(paramsText);

			convertView.setTag(mListFolders.get(position));
			if (holder != null && holder.strPath != null) {
				Bitmap cacheBmp = getFromMemCache(holder.strPath);
				// A cached bitmap is shown at once. Otherwise a placeholder is set and one decode
				// task runs on SERIAL_EXECUTOR, so these tasks run one at a time in order.
				if (cacheBmp != null) {
					holder.mIcon.setImageBitmap(cacheBmp);
				} else {
					holder.mIcon.setImageResource(R.drawable.grid_background);
					ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
					list.add(holder);
					new DecodeBitmapThread(MediaRestoreDetailActivity.this,list,false)
					.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,
							(Void[]) null);
				}
			}
			return convertView;
		}
		private void initMyCache() {
			// Capacity is one eighth of the max heap in KiB, and sizeOf counts KiB, so a 256 MiB
			// heap gives 262144 / 8 = 32768 KiB of thumbnails.
			int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			int cacheSize = maxMemory / 8;
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount() / 1024;
				}
			};
		}

		/**
		 * The first bitmap stored for a key is kept; later ones for the same path are ignored.
		 */
		public void addToMemoryCache(String key, Bitmap bitmap) {
			if (bitmap != null && key != null) {
				if (getFromMemCache(key) == null) {
					try {
						mMemoryCache.put(key, bitmap);
					} catch (NullPointerException e) {
					}

				}
			}
		}
		public Bitmap getFromMemCache(String key) {
			return mMemoryCache.get(key);

		}
	}

	/**
	 * The button is enabled only while at least one folder is selected.
	 */
	private void updateButtonState() {
		if(mSelectFiles != null && mSelectFiles.size() > 0){
			mButton.setEnabled(true);
		} else {
			mButton.setEnabled(false);
		}
	}

	private boolean isAllValued(boolean isValued) {
		boolean valued = false;
		if (mSelectFiles == null) {
			return false;
		} else {
			valued = true;
		}
		if (mSelectFiles != null) {
			if (mSelectFiles.size() == mAdapter.getCount()) {
				return true;
			}
		}
		return valued;
	}

	/**
	 * True exactly when mSelectFiles is not empty.
	 */
	private boolean isCheckedItems() {
		boolean result = true;
		if (mSelectFiles.isEmpty()) {
			result = false;
		}
		return result;
	}
}
