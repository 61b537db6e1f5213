/*
 * A bound Android service that backs up a chosen set of data modules in the background and then
 * passes the backup file to an upload manager. A remote client binds, registers an IBackupCallBack
 * and calls startBackup on the stub. That call builds the module list from saved preferences and
 * installed apps, picks a storage type and drives a BackupGroundEngine through the inner
 * BackupBinder. The engine reports back through the ProgressReporter and OnBackupDoneListner
 * methods, which fill mCurrentProgress and mResultList and forward events to the remote callback
 * and an optional in-process status listener. onBind must run first, because it creates mBackupEng
 * and mUploadManager, which startBackup uses without null checks.
 */
package com.melrolia.backuptool.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.backuptool.BackupItemData;
import com.melrolia.backuptool.ProgressReporter;
import com.melrolia.backuptool.ResultDialog;
import com.melrolia.backuptool.ResultDialog.ResultEntity;
import com.melrolia.backuptool.background.BackupGroundEngine.BackupResultType;
import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BackupRestorePreference;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.backuptool.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;

public class BackupGroundService extends Service  implements ProgressReporter, BackupGroundEngine.OnBackupDoneListner{
	private static final String TAG = "BackupGroundService";
	
	public static interface ICallBack{
		void onStartService();
		void onOneStartBackup(int type, int Progress, int count);
		void onOneEndBackup(int type, int err);
		void onFinish(boolean succes);
		void onBackupError(int errType);
		void onUpload(int type, int count);
		void onUploadEnd(int type);
		void onUploadProcess(int process);
	}

	/**
	 * Progress of the module currently being backed up; onStart fills it and onOneFinished
	 * advances it, and getCurBackupProgress returns this same instance, so readers see the live
	 * values.
	 */
	public static class BackupProgress {
		Composer mComposer;

		int mType;

		int mMax;

		int mCurNum;
	}
	
	/**
	 * In-process listener set through BackupBinder.setOnBackupChangedListner; the service calls
	 * onComposerChanged(int,int), onProgressChange, onBackupErr and the three-argument
	 * onBackupEnd.
	 */
	interface OnBackupStatusListener{
		void onProgressChanged(Composer composer, int curNum);
		void onBackupEnd(BackupResultType result, ArrayList<ResultEntity> resultList,String fileName);
		void onComposerChanged(Composer composer);
		void onBackupErr(IOException e);
		void onComposerChanged(int type, int totalNum);
		void onProgressChange(int progress);
		void onBackupEnd(BackupResultType result,
				ArrayList<ResultEntity> arrayList,
				ArrayList<ResultEntity> appResultList);
	}
	
	/**
	 * Holds a Constants.State value; binder calls and onFinishBackup write it, and onErr and
	 * onFinishBackup branch on it.
	 */
	private int mState;

	private BackupGroundEngine mBackupEngine;

	private BackupProgress mCurrentProgress = new BackupProgress();

	private OnBackupStatusListener mStatusListener;

	/**
	 * Created lazily by the first onEnd, and only cleared by reset, so getBackupResult keeps
	 * returning the same list.
	 */
	private ArrayList<ResultEntity> mResultList;

	private BackupResultType mResultType;
	
	private ArrayList<ResultEntity> mAppResultList;
	
	private DataUpload mUploadManager = null;
	private BackupBinder mBackupEng ;
	
	private IBackupCallBack mCallback = null;
	
	private String mFileName = "";
	
	/**
	 * True from a stub startBackup until onBackgroundEnd or the error branch of onUploadFile; a
	 * second start in between gets onStartService(false).
	 */
	private boolean mStart = false;
	/**
	 * Set by onErr and onDestroy; onUploadFile reads it to skip the upload and report failure,
	 * then clears it.
	 */
	private boolean mHasError = false;
	
	@Override
	public IBinder onBind(Intent arg0) {
		mBackupEng = new BackupBinder();
		//get Upload Data manager ;
		mUploadManager = new DataUpload(this);
		mUploadManager.onBind();
		return mBinder;
	}
	
	
	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		Log.i(TAG, "BackupGroundService onUnbind");
		// Returning true makes the system call onRebind rather than onBind on later binds, so the
		// helpers created in the first onBind are kept.
		return true;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		
		mState = Constants.State.INIT;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Asks the system to restart the service after it is killed, without promising that
		// onStartCommand runs again.
		return  START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();	
		Log.i(TAG, "BackupGroundService onDestroy");		
		if(mUploadManager!=null){
			mUploadManager.unBind();
			mUploadManager = null;
		}
		if (mBackupEngine != null && mBackupEngine.isRunning()) {				
			// The listener is cleared before cancelling, so the engine has nothing to call back
			// into while the service is being destroyed.
			mBackupEngine.setOnBackupDoneListner(null);			
			mBackupEngine.cancel();
		}
		// Forcing the error flag sends onUploadFile into its failure branch, which resets mStart
		// and reports onFinish(false). That branch does not touch mUploadManager, which was nulled
		// above.
		mHasError = true;
		onUploadFile();
	}

	@Override
	public void onStart(Composer composer) {
		mCurrentProgress.mComposer = composer;
		mCurrentProgress.mType = composer.getModuleType();
		// A zero-count composer gets a max of 100 so the range is never zero; a count of 0 gives
		// 100, and a count of 25 gives 25.
		mCurrentProgress.mMax = (composer.getCount() == 0) ? 100 : composer
				.getCount();
		mCurrentProgress.mCurNum = 0;
		if(mStatusListener != null){
			mStatusListener.onComposerChanged(mCurrentProgress.mType,mCurrentProgress.mMax);
		}
	}
	
	@Override
	public void onOneFinished(Composer composer, boolean success) {
		// mCurNum counts finished items in the current composer and is reset by onStart; the
		// remote callback gets it as the progress argument of onOneStartBackup.
		mCurrentProgress.mCurNum++;
		Log.i(TAG, "onOneFinished() mCurrentProgress.mCurNum: "+mCurrentProgress.mCurNum);
		if(mCallback!=null){
			try {
				mCallback.onOneStartBackup(composer.getModuleType(),mCurrentProgress.mCurNum, composer.getCount());
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		if(mStatusListener != null){
			mStatusListener.onProgressChange(mCurrentProgress.mCurNum);
		}
	}
	
	@Override
	public void onEnd(Composer composer, boolean success) {
		// Result codes: 0 for success, -2 for a failure with nothing to back up, -1 for any other
		// failure. For example, success=false with a count of 12 gives -1.
		int resultId = 0;
		if(mResultList == null){
			mResultList = new ArrayList<ResultEntity>();
		}
		if (!success) {
			if (composer.getCount() == 0) {
				resultId = -2;
			} else {
				resultId = -1;
			}
		}
		Log.i(TAG, "one Composer end: type = "+composer.getModuleType()+", result = "+resultId);
		
		ResultEntity item = new ResultEntity(composer.getModuleType(), resultId);
		mResultList.add(item);
	}

	@Override
	public void onEnd(Composer composer, boolean success, int doneNum, int totalNum) {
		int resultId = 0;
		if(mResultList == null){
			mResultList = new ArrayList<ResultEntity>();
		}
		if (!success) {
			if (composer.getCount() == 0) {
				resultId = -2;
			} else {
				resultId = -1;
			}
		}
		if(mCallback!=null){
			try {
				mCallback.onOneEndBackup(composer.getModuleType(), resultId);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// Unlike the two-argument onEnd, this variant also tells the remote callback and records
		// the done and total counts, e.g. 7 of 10.
		ResultEntity item = new ResultEntity(composer.getModuleType(), resultId,doneNum,totalNum);
		mResultList.add(item);
	}

	@Override
	public void onErr(IOException e) {
		Log.i(TAG, "onErr " + e.getMessage());
		mHasError = true;
		// Pauses any state other than INIT or FINISH, then cancels if paused. RUNNING goes to
		// PAUSE and then CANCELLING; INIT does neither.
		if(mBackupEng!=null&&mBackupEng.getState()!=Constants.State.INIT&&
				mBackupEng.getState() != Constants.State.FINISH){
			mBackupEng.pauseBackup();
		}
		if(mBackupEng!=null&&mBackupEng.getState()==Constants.State.PAUSE){
			mBackupEng.cancelBackup();
		}
		if(mCallback!=null){
			try {
				mCallback.onBackupError(1);
			} catch (RemoteException e1) {
				e1.printStackTrace();
			}
		}
		if(mStatusListener != null){
			mStatusListener.onBackupErr(e);
		}
	}

	@Override
	public void onFinishBackup(BackupResultType result, String fileName) {
		Log.i(TAG, "onFinishBackup result = "+result);
		mFileName = fileName;
		mResultType = result;
		if(mStatusListener!=null){
			// A requested cancellation overrides whatever result the engine gave, so the listener
			// sees Cancel.
			if(mState == Constants.State.CANCELLING) {
				result = BackupResultType.Cancel;
			}
			// On a real failure, modules recorded as 0 are set to -1, so none of them is shown as
			// successful.
			if(result != BackupResultType.Success&&
					result != BackupResultType.Cancel){
				for(ResultEntity it:mResultList){
					if(it.getResult() == 0){
						it.setResult(-1);
					}
						
				}
			}
			// State is set before notifying, so a listener that calls getState sees FINISH.
			mState = Constants.State.FINISH;	
			mStatusListener.onBackupEnd(result, mResultList,fileName);
		}else{
			// With no listener, the result entries are left unchanged and only the state is
			// finished.
			mState = Constants.State.FINISH;
		}
	}
	
	
	@Override
	public void onUploadFile() {
		if(mHasError){
			Log.i(TAG, "onUploadFile mHasError=true");
			mStart = false;
			mHasError = false;
			onBackgroundEnd(false);
		}else{
			Log.i(TAG, "onUploadFile");
			// Uses the callback and the file name recorded by onFinishBackup, so that call must
			// come first for the name to be current.
			mUploadManager.setCallback(mCallback);
			mUploadManager.setFileName(mFileName);
			mUploadManager.reqUploadFileTask();				
		}
	}
	
	
	@Override
	public void onBackgroundEnd(boolean isSuccess) {
		Log.i(TAG, "onBackgroundEnd isSuccess:" + isSuccess);
		mStart = false;
		if(mCallback!=null){
			try {
				mCallback.onFinish(isSuccess);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Keeps each entry of Constants.AP_TYPES_UPDATE whose bit is set in the saved module mask, in
	 * array order. An entry is dropped if it needs an app that is not installed, or a notes app
	 * older than 4200001.
	 */
	private ArrayList<Integer> intTypes() {
		ArrayList<Integer> typeIntList;
		
		typeIntList = new ArrayList<Integer>();
		Context context = this;
		int allModules = BackupRestorePreference.getBackupModules(context);

		// Skip module types whose backing app is missing (or too old for notes)
		for (int i = 0; i < Constants.AP_TYPES_UPDATE.length; i++) {
			if ((Constants.AP_TYPES_UPDATE[i] & allModules) != 0) {
				// Each clause passes when the needed app is present or the type is not the one
				// that needs it. For example, TYPE_MEMO without the notepad package fails the
				// third clause.
				if ((Utils.isApkInstalled(context, "com.melrolia.foxlauncher") || Constants.AP_TYPES_UPDATE[i] != ModuleType.TYPE_HOMESCREEN)
						&& (Utils.isApkInstalled(context, "com.melrolia.fmradio") || Constants.AP_TYPES_UPDATE[i] != ModuleType.TYPE_FMRADIO)
						&& (Utils.isApkInstalled(context, "com.melrolia.notepad") || Constants.AP_TYPES_UPDATE[i] != ModuleType.TYPE_MEMO)
						&& ((Utils.isApkInstalled(context, "com.melrolia.note") && Utils.getApkVersion(context, "com.melrolia.note") >= 4200001) || Constants.AP_TYPES_UPDATE[i] != ModuleType.TYPE_NOTE)
						&& (Utils.isApkInstalled(context, "com.android.soundrecorder") || Constants.AP_TYPES_UPDATE[i] != ModuleType.TYPE_VOICERECORD))
					typeIntList.add(Constants.AP_TYPES_UPDATE[i]);
			}
		}
		return typeIntList;
	}

	/**
	 * Returns the types of the items from getBackupList that report both enabled and checked.
	 */
	private ArrayList<Integer> getSelectedItemList() {
		ArrayList<Integer> selectedItemList = new ArrayList<Integer>();

		ArrayList<BackupItemData> itemList = getBackupList();
		for (BackupItemData item : itemList) {
			if (item.isEnable()&&item.getChecked()) {
				selectedItemList.add(Integer.valueOf(item.getType()));
			}
		}
		return selectedItemList;
	}
	
	private ArrayList<BackupItemData> getBackupList() {
		ArrayList<BackupItemData> reslut = new ArrayList<BackupItemData>();
		ArrayList<Integer> typeIntList = intTypes();
		int num = typeIntList.size();
		for (int i = 0; i < num; i++) {
			BackupItemData item = new BackupItemData(typeIntList.get(i), true, true);
			reslut.add(item);
		}
		return reslut;
	}
	
	//判断百度是否安装
	public boolean isBaiduLogin(){
		// Only whether getPackageInfo throws decides the result; the GET_ACTIVITIES flag just
		// shapes the info that is discarded.
		PackageManager localPackageManager = getApplicationContext().getPackageManager();
    
		try
		{
			localPackageManager.getPackageInfo(
					"com.melrolia.cloudagent.baidulogin", PackageManager.GET_ACTIVITIES);

			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
		
		}
	
	/**
	 * In-process control surface over mBackupEngine; each method reads or writes the service's
	 * shared state fields.
	 */
	public class BackupBinder {
		public int getState() {
			return mState;
		}

		public void setBackupModelList(ArrayList<Integer> typeList) {
			// Resets state and results, then creates the engine if needed, so this must run before
			// setStorageType, which does not check for null.
			reset();
			if(mBackupEngine == null){
				mBackupEngine = new BackupGroundEngine(BackupGroundService.this,BackupGroundService.this);
			}
			mBackupEngine.setBackupModelList(typeList);
		}
		
		public void setStorageType(int type){
			mBackupEngine.setStorageType(type);
		}

		public boolean startBackup(int storageType) {
			if(mBackupEngine == null){
				mBackupEngine = new BackupGroundEngine(BackupGroundService.this,BackupGroundService.this);
			}
			reset();			
			mBackupEngine.setOnBackupDoneListner(BackupGroundService.this);
            // The upload manager also reports completion back to this service.
            mUploadManager.setOnBackupDoneListner(BackupGroundService.this);
			boolean bRet = mBackupEngine.startBackup(storageType);
			
			if (bRet) {
				mState = Constants.State.RUNNING;
			} else {
				// A failed start detaches the listener so the engine cannot report a run that
				// never began.
				mBackupEngine.setOnBackupDoneListner(null);
			}
			Log.i(TAG, "startBackup: " + bRet);
			return bRet;
		}

		public void pauseBackup() {
			// The state changes even when no engine exists yet.
			mState = Constants.State.PAUSE;
			if (mBackupEngine != null)
				mBackupEngine.pause();
			Log.i(TAG, "pauseBackup");
		}

		public void cancelBackup() {
			mState = Constants.State.CANCELLING;
			if (mBackupEngine != null)
				mBackupEngine.cancel();
			Log.i(TAG, "cancelBackup");
		}

		public void continueBackup() {
			mState = Constants.State.RUNNING;
			if (mBackupEngine != null)
				mBackupEngine.continueBackup();
			Log.i(TAG, "continueBackup");
		}
		public void reset() {
			// Lists are cleared in place, so references handed out earlier become empty.
			mState = Constants.State.INIT;
			if(mResultList!=null)
				mResultList.clear();
			if(mAppResultList!=null)
				mAppResultList.clear();
		}
		public BackupProgress getCurBackupProgress() {
			return mCurrentProgress;
		}

		public void setOnBackupChangedListner(
				OnBackupStatusListener progressListener) {
			mStatusListener = progressListener;
		}

		public ArrayList<ResultDialog.ResultEntity> getBackupResult() {
			return mResultList;
		}

		public BackupResultType getBackupResultType() {
			return mResultType;
		}

		public ArrayList<ResultDialog.ResultEntity> getAppBackupResult() {
			return mAppResultList;
		}
	}
	
	/**
	 * Remote interface handed out by onBind; the methods below are entered by clients across
	 * processes.
	 */
	private final IBackupService.Stub mBinder = new IBackupService.Stub(){
		@Override
		public void unregisterCallback() throws RemoteException {
		}
        @Override
        public void registerCallback(String appid, IBackupCallBack cb) throws RemoteException
        {
        	Log.i(TAG, "getCallback:"+cb);
        	// A null callback is ignored, so any earlier registration stays active.
        	if(cb!=null){
	        	mCallback = cb;
	        	if(mUploadManager!=null){
	                mUploadManager.setCallback(mCallback);
	            }
        	}
        	
        }
		@Override
		public void reqEnoughSpace() throws RemoteException {
			if(mUploadManager!=null){
				mUploadManager.reqEnoughSpace();
			}
		}
		@Override
		public boolean hasLoginAccount() throws RemoteException {
			// Reports no account when onBind has not created the upload manager.
			return mUploadManager!=null?mUploadManager.hasLoginAccount():false;
		}
		
		@Override
		public void startBackup() {
			// A start while one is in progress is refused with onStartService(false), and nothing
			// else happens.
			if(mStart){
				Log.i(TAG, "startBackup:"+mStart);
				if(mCallback!=null){
					try {
						mCallback.onStartService(false);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				
			}	
			else{
				Log.i(TAG, "startBackup:"+mStart);
				if(mCallback!=null){
					try {
						mCallback.onStartService(true);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				mStart = true;
                mHasError = false;
				// 3 = Baidu cloud storage, 4 = SugarSync cloud storage
				int storageType;
				// The Baidu type is used when that package is installed; otherwise the Sugar type
				// is used.
				if(isBaiduLogin())
				    storageType = SDCardUtils.TYPE_BAIDU;
				else 
				    storageType = SDCardUtils.TYPE_SUGAR;
				
				ArrayList<Integer> list = getSelectedItemList();

				// setBackupModelList comes first because it creates the engine that setStorageType
				// dereferences.
				mBackupEng.setBackupModelList(list);
			  	mBackupEng.setStorageType(storageType);
			  	if (!mBackupEng.startBackup(storageType)) {
			  		// A refused start is reported as onFinish(false), which also clears mStart.
			  		onBackgroundEnd(false);
			  	}
			}
		}
        
	};

}
