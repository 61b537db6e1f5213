/*
 * Shows restorable media folders as a thumbnail grid and runs a multimedia restore through
 * RestoreService. onCreate binds to the service; when it connects, the status listener is attached
 * and checkRestoreState re-syncs the progress dialog or result with a restore that may already be
 * in progress. onActivityCreated starts FilePreviewTask, which collects folders holding files into
 * mListFolders, the list the grid adapter reads. Thumbnails are decoded by AsyncTasks and kept in
 * an LRU cache. Service callbacks are posted through mHandler to update the progress dialog, and
 * the result and error dialogs are shown through the hosting activity.
 */
package com.melrolia.backuptool;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BitmapUtils;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class MediaDetailFragment extends Fragment implements AdapterView.OnItemClickListener {
	private static final String CLASS_TAG = "App: /MediaDetailFragment";

	/**
	 * Bundle key for the restore result list passed with DLG_RESULT.
	 */
	private static final String KEY_RESULT = "result";

	private LinearLayout mGridLayout,mEmptyLayout;
	private MediaRestoreAdapter mAdapter;
	private Handler mHandler;
	private ArrayList<File> mFileList;
	private ProgressBar mProgressbar;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mCancelDlg;
	private Button mButton;
	private ArrayList<File> mSelectFiles;
	private GridView mGridView;
	/**
	 * Folders that directly contain at least one file; initFilePreview appends to it across
	 * recursive calls, and the contains check keeps each folder once.
	 */
	ArrayList<File> mListFolders = new ArrayList<File>();
	/**
	 * The values go into the arguments bundle, which the framework keeps across fragment
	 * recreation.
	 */
	public static MediaDetailFragment newInstance(CharSequence date, CharSequence size, String filename) {
    	MediaDetailFragment f = new MediaDetailFragment();

        Bundle args = new Bundle();
        args.putCharSequence("date",date);
        args.putCharSequence("size",size);
        args.putString("filename", filename);
        f.setArguments(args);

        return f;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Thumbnail size is set before any decode can run; binding starts here so the service may
		// already be connected by the time the button is pressed.
		BitmapUtils.initThumnailSize(getActivity());
		bindService();
	}

	@Override
	public void onDestroy() {
		// The dialog is dismissed before the fragment goes away so it is not left attached to a
		// closing window.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		unBindService();
		super.onDestroy();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs once the activity exists, because the scan needs getActivity() to resolve the media
		// path.
		new FilePreviewTask().execute();
	}

	/**
	 * File suffixes treated as video; a first file with any other ending is decoded as an image.
	 */
	private String []VIDEO = new String[]{
			".mp4",
			".3gp"};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		view = inflater.inflate(R.layout.grid_view, null, false);
		mAdapter = new MediaRestoreAdapter(getActivity());
		initView(view);
		return view;
	}
	private void initView(View view) {
		View emptyView = view.findViewById(R.id.media_empty_content);
		mProgressbar = (ProgressBar)view.findViewById(R.id.prgbar);

		mEmptyLayout = (LinearLayout)view.findViewById(R.id.media_empty_layout);
		mGridLayout = (LinearLayout)view.findViewById(R.id.grid_layout);
		mGridView = (GridView)view.findViewById(R.id.grid_view);
		// The grid shows emptyView whenever the adapter reports zero folders.
		mGridView.setEmptyView(emptyView);
		mButton = (Button) view.findViewById(R.id.backup_bt_backcup);
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Storage availability is checked at click time, since the card can be removed
				// while the screen is open.
				if(SDCardUtils.isSdCardAvailable(getActivity())){
					startRestore();
				} else {
					showDialog(Constants.DialogID.DLG_NO_SDCARD);
				}
			}
		});
		mSelectFiles = new ArrayList<File>();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
		mGridLayout.setVisibility(View.GONE);

		initHandler();
		// The dialog is created here so showProgress and the service callbacks find it non-null.
		createProgressDlg();
	}

	private void finish(){
		FragmentManager fm = getFragmentManager();
		fm.popBackStack();
	}

	/**
	 * Requires a connected binder in INIT state; otherwise it logs and returns. It restores the
	 * whole multimedia module from the multimedia path with REPLACE_DATA, and the list always
	 * holds that one module type.
	 */
	private void startRestore() {
		if (mRestoreService == null) {
			MyLogger.logE(CLASS_TAG, "RestoreDetailFragment-> startRestore : mRestoreService is null");
			return;
		}
		
		 if(mRestoreService.getState() != Constants.State.INIT){
			MyLogger.logE(CLASS_TAG, "Can not to start Restore. Restore Service is ruuning");
		 	return;
		 }
		
		String fileName = SDCardUtils.getMultimediaPath(getActivity());
		ArrayList<Integer> list = new ArrayList<Integer>();
		list.add(ModuleType.TYPE_MULTIMEDIA);
		if (list != null && list.size()>0) {
			// The service is also started, not just bound, so it keeps running independently of
			// this fragment's binding.
			startService();
			if (mRestoreService != null) {
				mRestoreService.setRestoreModelList(list);
				mRestoreService.startRestore(fileName, Constants.REPLACE_DATA);
			}
			showProgress(list);
		}
	}
	/**
	 * Returns true when storage is gone (null path) or free space is at or below MINIMUM_SIZE.
	 * Dialogs are posted through mHandler so this can be called from a service callback and still
	 * show them on the handler's thread.
	 */
	private boolean errChecked() {
		boolean ret = false;
		String path = SDCardUtils.getStoragePath(getActivity());
		if(path == null) {
			mHandler.post(new Runnable() {

                @Override
                public void run() {
                	showDialog(Constants.DialogID.DLG_SDCARD_REMOVED);
                }
            });
			ret = true;
		} else if(SDCardUtils.getAvailableSize(path) <= SDCardUtils.MINIMUM_SIZE) {
			mHandler.post(new Runnable() {

                @Override
                public void run() {
                	showDialog(Constants.DialogID.DLG_SDCARD_FULL);
                }
            });
			ret = true;
		}
		return ret;
	}

	/**
	 * Built once and reused; setCancelable(false) keeps the back key from hiding it mid-restore.
	 */
	private ProgressDialog createProgressDlg() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getActivity());
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage(getString(R.string.restoring));
			mProgressDialog.setCancelable(false);
		}
		return mProgressDialog;
	}

	private void showProgress(final ArrayList<Integer> list) {
		if (mProgressDialog != null) {
			mProgressDialog.show();
			// mFileList holds the scanned folders, so the initial maximum is the folder count, for
			// example 3 for three folders; onComposerChanged later replaces it with the service's
			// own maximum.
			mProgressDialog.setMax(mFileList.size());
			StringBuilder builder = new StringBuilder(getString(R.string.restoring));
			builder.append("(").append(ModuleType.getModuleStringFromType(getActivity(), ModuleType.TYPE_MULTIMEDIA)).append(")");
			mProgressDialog.setMessage(builder.toString());
			mProgressDialog.setProgress(0);
		}
	}

	/**
	 * One grid cell per folder in mListFolders, using the first regular file in that folder for
	 * its thumbnail and type.
	 */
	private class MediaRestoreAdapter extends BaseAdapter {
		private LruCache<String, Bitmap> mMemoryCache;
		/**
		 * Id of the newest stoppable decode task; such a task stops when a newer one overwrites
		 * this value. getView passes false, so its tasks never check it.
		 */
		private long mGlobalTaskID = 0;

		public MediaRestoreAdapter(Context context) {
			initMyCache();
		}
		@Override
        public int getCount() {
            return mListFolders != null ? mListFolders.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
		public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null){
            	convertView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.grid_view_item, null); 
            }
        	// A fresh holder is built on each call and not stored on the view; the icon's tag
        	// records which path the cell currently wants.
        	ViewHolder mViewContent = new ViewHolder();
        	// listFiles order decides which file becomes the thumbnail; the first entry that is a
        	// regular file wins.
        	File [] files = mListFolders.get(position).listFiles();
        	String str = null;
        	for(final File file:files){
        		if(file.isFile()){
        			str = file.getAbsolutePath();
        			break;
        		}
        	}
        	int type = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        	for(String video : VIDEO){
        		if(str.endsWith(video)){
        			type = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        		}
        	}
			mViewContent.strPath = str;
			mViewContent.type = type;
			mViewContent.mIcon = (ImageView)convertView.findViewById(R.id.icon);
			// The path tag lets a late decode for a recycled view be ignored when the cell has
			// moved on to another folder.
			mViewContent.mIcon.setTag(str);
			mViewContent.mCheckBox = (CheckBox)convertView.findViewById(R.id.check_icon);
			mViewContent.mName = (TextView)convertView.findViewById(R.id.name);
			mViewContent.mName.setText(mListFolders.get(position).getName());
			WindowManager wm = (WindowManager) getActivity().getSystemService(
					Context.WINDOW_SERVICE);
			int space = parent.getResources().getDimensionPixelSize(R.dimen.eleven_dip);
			int rightSpace = parent.getResources().getDimensionPixelSize(R.dimen.six_dip);
            // Cell side = (screen width − 3·space − rightSpace) / 3, giving three square columns;
            // for example 720, 22 and 12 px give (720 − 66 − 12) / 3 = 214 px.
            LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams((wm.getDefaultDisplay().getWidth()-space*3-rightSpace)/3, (wm.getDefaultDisplay().getWidth()-space*3-rightSpace)/3);
            mViewContent.mIcon.setLayoutParams(paramsText);
            // The view tag holds the folder File for this position.
            convertView.setTag(mListFolders.get(position));
            if(mViewContent!= null && mViewContent.strPath != null){
				Bitmap cacheBmp = getFromMemCache(mViewContent.strPath);
				if(cacheBmp != null){
					mViewContent.mIcon.setImageBitmap(cacheBmp);
				} else {
					// A placeholder shows until decoding ends; each cache miss starts a one-item
					// task on SERIAL_EXECUTOR, so decodes run one at a time in request order.
					mViewContent.mIcon.setImageResource(R.drawable.grid_background);
					ArrayList<ViewHolder> list = new ArrayList<ViewHolder>();
					list.add(mViewContent);
					new DecodeBitmapThread(getActivity(), list, false).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,(Void[]) null);
				}
			}
			return convertView;
		}
		/**
		 * Decodes thumbnails for its holders in order, caching each and publishing its index so
		 * the UI thread can set the image.
		 */
		private class DecodeBitmapThread extends AsyncTask<Void,Integer,Void>{
			private Context mContext;
			private ArrayList<ViewHolder> mHoderList;
			private Bitmap[] mBitmap;
			private int mCurFragmentIndex;
			private long myTaskID;
			private boolean mIsNeedStop;
			public DecodeBitmapThread(Context context, ArrayList<ViewHolder> holderList, boolean isNeedStop){
				mContext = context;
				mHoderList =holderList;
				mBitmap = new Bitmap[mHoderList.size()];
				mIsNeedStop = isNeedStop;
				if (mIsNeedStop) {
					// The start time serves as the task id and is published as the newest one.
					myTaskID = System.currentTimeMillis();
					mGlobalTaskID = myTaskID;
				}
			}
			@Override
			protected Void doInBackground(Void... params) {
				for(int i=0; i< mHoderList.size(); ++i){
					if (mIsNeedStop) {
						if (mGlobalTaskID != myTaskID) {
							break;
						}
					}
					
					ViewHolder holder = mHoderList.get(i);
					Bitmap bitmap = null;
					if(holder.strPath != null){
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
						if(bitmap == null){
							// no thumbnail could be made, use the placeholder
							bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.lost_photo);
						}
						// The fallback image is cached under the path too, so a file that fails to
						// decode is not retried on the next scroll.
						addToMemoryCache(holder.strPath, bitmap);
						if(bitmap != null){
							mBitmap[i] = bitmap;
							publishProgress(i);
						}
					}
				}
				return null;
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				ViewHolder holder = mHoderList.get(values[0]);
				// Runs on the UI thread; the bitmap is applied only if the icon is still tagged
				// with the decoded path.
				if(mBitmap[values[0]] != null && holder.strPath.equals(holder.mIcon.getTag())){
					holder.mIcon.setImageBitmap(mBitmap[values[0]]);
				}
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// References are dropped so the holders and bitmaps can be collected after the
				// task ends.
				mBitmap = null;
				mHoderList = null;
			}
		}
		private void initMyCache(){
			// Heap limit in KB, of which one eighth is the cache budget; sizeOf also counts KB so
			// the units match. For example a 64 MB heap gives 65536 KB and an 8192 KB cache.
			int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			int cacheSize = maxMemory/8;
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize){
				@Override
	             protected int sizeOf(String key, Bitmap bitmap) {
					return bitmap.getByteCount() / 1024;
				}
			};
		}
		public void addToMemoryCache(String key, Bitmap bitmap){
			// An existing entry is never replaced; the first bitmap stored for a path stays.
			if(bitmap!= null && key != null && getFromMemCache(key) == null){
				try{
					mMemoryCache.put(key, bitmap);
				} catch (java.lang.NullPointerException e){
					//just catch it
				}
			}
		}
		public Bitmap getFromMemCache(String key) {
			return mMemoryCache.get(key);
		}
		private class ViewHolder{
			String strPath;
			ImageView mIcon;
			TextView mName;
			CheckBox mCheckBox;
			int type;
		}
	}

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; every use checks it
	 * first.
	 */
	private RestoreService.RestoreBinder mRestoreService;
	ServiceConnection mServiceCon = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mRestoreService = (RestoreService.RestoreBinder) service;
			if (mRestoreService != null) {
				mRestoreService.setOnRestoreChangedListner(mRestoreListener);
			}
			// Re-syncs the UI with a restore that may have been started before this fragment was
			// created.
			checkRestoreState();
			MyLogger.logD(CLASS_TAG, "onServiceConnected");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mRestoreService = null;
			MyLogger.logD(CLASS_TAG, "onServiceDisconnected");
		}
	};

	RestoreService.OnRestoreStatusListener mRestoreListener = new RestoreService.OnRestoreStatusListener(){

		@Override
		public void onComposerChanged(final int type, final int max) {
			MyLogger.logD(CLASS_TAG, "onComposerChanged");
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						String msg = getProgressDlgMessage(type);
						if (mProgressDialog != null) {
							mProgressDialog.setMessage(msg);
							// A zero maximum is replaced by 100 so the bar keeps a usable range.
							if (max == 0) {
								mProgressDialog.setMax(100);
							} else {
								mProgressDialog.setMax(max);
							}
							mProgressDialog.setProgress(0);
						}
					}
				});
			}
		}

		@Override
		public void onRestoreEnd(final boolean bSuccess, final ArrayList<ResultDialog.ResultEntity> iResultRecord) {
			MyLogger.logD(CLASS_TAG, "Restore end");
			if (mHandler != null) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showRestoreResult(iResultRecord);
						MyLogger.logD(CLASS_TAG, "Restore show Result Dialog");
					}
				});
			}
		}

		@Override
		public void onRestoreErr(IOException e) {
			// Pauses only when errChecked found a storage problem and a restore is actually under
			// way (neither INIT nor FINISH).
			if (errChecked()) {
				if (mRestoreService != null 
						&& mRestoreService.getState() != Constants.State.INIT
						&& mRestoreService.getState() != Constants.State.FINISH) {
					mRestoreService.pauseRestore();
				}
			}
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
	};

	private void initHandler() {
		mHandler = new Handler();
	}

	/**
	 * Dismisses the progress dialog, then asks the activity to show DLG_RESULT with the records
	 * under KEY_RESULT; nothing is shown if the fragment is detached.
	 */
	private void showRestoreResult(ArrayList<ResultDialog.ResultEntity> iResultRecord) {
		if (mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList(KEY_RESULT, iResultRecord);
		Activity activity = getActivity();
		if (activity != null) {
			activity.showDialog(Constants.DialogID.DLG_RESULT, bundle);
		}
	}

	private void showDialog(int id) {
		Activity activity = getActivity();
		MyLogger.logD(CLASS_TAG,"showDialog, activity = " + activity);
		if (activity != null) {
			activity.showDialog(id);
		}
	}
	
	private String getProgressDlgMessage(int type) {
		StringBuilder builder = new StringBuilder(getString(R.string.restoring));
		builder.append("(").append(ModuleType.getModuleStringFromType(getActivity(), type)).append(")");
		return builder.toString();
	}

	/**
	 * RUNNING shows the dialog and PAUSE only updates its values, both with the service's current
	 * type, maximum and count; FINISH shows the stored result, ERR_HAPPEN reruns the storage
	 * checks, and other states do nothing.
	 */
	private void checkRestoreState() {
		if (mRestoreService != null) {
			int state = mRestoreService.getState();
			MyLogger.logD(CLASS_TAG, "checkRestoreState: state = " + state);
			switch (state) {
				case Constants.State.RUNNING:
				case Constants.State.PAUSE:
					final RestoreService.RestoreProgress curProgress = mRestoreService.getCurRestoreProgress();
					String msg = getProgressDlgMessage(curProgress.mType);
					MyLogger.logD(CLASS_TAG, "checkRestoreState: Max = " + curProgress.mMax + " curprogress = " + curProgress.mCurNum);
					if (state == Constants.State.RUNNING) {
						mProgressDialog.show();
					}
					if (mProgressDialog != null) {
						mProgressDialog.setMessage(msg);
						mProgressDialog.setMax(curProgress.mMax);
						mProgressDialog.setProgress(curProgress.mCurNum);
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
	}

	/**
	 * Binding uses the application context; unbinding in unBindService must use the same context.
	 */
	private void bindService() {
		getActivity().getApplicationContext().bindService(new Intent(getActivity(),
				RestoreService.class), mServiceCon, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The listener is cleared first so the service stops calling back into a fragment that is
	 * being destroyed.
	 */
	private void unBindService() {
		if (mRestoreService != null) {
			mRestoreService.setOnRestoreChangedListner(null);
		}
		getActivity().getApplicationContext().unbindService(mServiceCon);
	}
	
	private void startService() {
		getActivity()
				.startService(new Intent(getActivity(), RestoreService.class));
	}

	/**
	 * Resets the binder's state before stopping the started service.
	 */
	private void stopService() {
		if (mRestoreService != null) {
			mRestoreService.reset();
		}
		getActivity().stopService(new Intent(getActivity(), RestoreService.class));
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

	}
	/**
	 * Walks the tree depth-first, descending into directories and adding the parent of each
	 * regular file. For root/A/x.jpg, root/A/y.jpg and root/B/C/z.mp4 the result is [A, C]. A null
	 * listing, from a non-directory or unreadable path, returns the list unchanged.
	 */
	private ArrayList<File> initFilePreview(File rootFile){

		File[] files = rootFile.listFiles();
		if (files == null) {
			return mListFolders;
		}
		for (File file : files) {
			if(file.isDirectory()){
				initFilePreview(file);
			} else {
				if(!mListFolders.contains(file.getParentFile())){
					mListFolders.add(file.getParentFile());
				}
			}
		}
		return mListFolders;
	}
	/**
	 * Collects the folders that hold restorable media files.
	 */
	private class FilePreviewTask extends AsyncTask<Void, Void, Long> {
		private ArrayList<File> filelist = new ArrayList<File>();

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() {
			// The scan runs here, on the UI thread, before background work; doInBackground only
			// hands the list over.
			String path = SDCardUtils.getMultimediaPath(getActivity());
			filelist = initFilePreview(new File(path));
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(Void... arg0) {
			// mFileList becomes the same list object as mListFolders.
			MediaDetailFragment.this.mFileList = filelist;
			return null;
		}
	}
	private void filePreviewEnd(int module){
	}
}
