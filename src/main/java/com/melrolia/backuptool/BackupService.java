package com.melrolia.backuptool;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.melrolia.backuptool.BackupEngine.BackupResultType;
import com.melrolia.backuptool.ResultDialog.ResultEntity;
import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Bound service that drives BackupEngine for the backup screens, forwards its progress to one
 * listener and records a numeric state: 0 on create or reset, 1 on start or continue, 2 on pause,
 * 4 on cancel, 5 on finish, 6 after an error while running.
 */
public class BackupService extends Service implements ProgressReporter,
		BackupEngine.OnBackupDoneListner {
	private static final String CLASS_TAG = "BackupRestore/BackupService";

	public static class BackupProgress {
		Composer mComposer;

		int mType;

		int mMax;

		int mCurNum;
	}

	interface OnBackupStatusListener {
		void onComposerChanged(Composer composer);

		void onComposerChanged(int type, int max);

		void onProgressChanged(Composer composer, int progress);

		void onProgressChange(int progress);

		void onBackupErr(IOException e);

		void onBackupEnd(BackupResultType result, ArrayList<ResultEntity> resultList,
				String networkFileName);

		void onBackupEnd(BackupResultType result, ArrayList<ResultEntity> resultList,
				ArrayList<ResultEntity> appResultList);
	}

	private int mState;
	private BackupEngine mBackupEngine;
	private BackupProgress mCurrentProgress = new BackupProgress();
	private OnBackupStatusListener mStatusListener;
	private ArrayList<ResultEntity> mResultList = new ArrayList<ResultEntity>();
	private BackupResultType mResultType;
	private BackupBinder mBinder = new BackupBinder();

	public class BackupBinder extends Binder {
		public int getState() {
			return getBackupState();
		}

		public void setBackupModelList(ArrayList<Integer> typeList) {
			reset();
			mBackupEngine.setBackupModelList(typeList);
		}

		public void setMediaArgs(ArrayList<String> args) {
			mBackupEngine.setModuleArgs(args);
		}

		public void setStorageType(int type) {
			mBackupEngine.setStorageType(type);
		}

		public void setEncryption(boolean encryption) {
			mBackupEngine.setEncryption(encryption);
		}

		public void setPassword(String password) {
			mBackupEngine.setPassword(password);
		}

		public boolean startBackup(int storageType) {
			reset();
			mBackupEngine.setOnBackupDoneListner(BackupService.this);
			// Running is set before the engine starts, so an early end still leaves state 5.
			moveToState(Constants.State.RUNNING);
			boolean bRet = mBackupEngine.startBackup(storageType);
			if (!bRet) {
				moveToState(Constants.State.INIT);
				mBackupEngine.setOnBackupDoneListner(null);
			}
			MyLogger.logD(CLASS_TAG, "startBackup: " + bRet);
			return bRet;
		}

		public boolean startBackupApp(int storageType, ArrayList<String> packageNames) {
			reset();
			// App backups are never encrypted; the engine would keep the flag of an earlier run.
			mBackupEngine.setEncryption(false);
			mBackupEngine.setOnBackupDoneListner(BackupService.this);
			moveToState(Constants.State.RUNNING);
			boolean bRet = mBackupEngine.startBackupApp(storageType, packageNames);
			if (!bRet) {
				moveToState(Constants.State.INIT);
				mBackupEngine.setOnBackupDoneListner(null);
			}
			MyLogger.logD(CLASS_TAG, "startBackupApp: " + bRet);
			return bRet;
		}

		public void pauseBackup() {
			moveToState(Constants.State.PAUSE);
			mBackupEngine.pause();
			MyLogger.logD(CLASS_TAG, "pauseBackup");
		}

		public void cancelBackup() {
			moveToState(Constants.State.CANCELLING);
			mBackupEngine.cancel();
			MyLogger.logD(CLASS_TAG, "cancelBackup");
		}

		public void continueBackup() {
			moveToState(Constants.State.RUNNING);
			mBackupEngine.continueBackup();
			MyLogger.logD(CLASS_TAG, "continueBackup");
		}

		public void reset() {
			moveToState(Constants.State.INIT);
			mResultList.clear();
		}

		public BackupProgress getCurBackupProgress() {
			return mCurrentProgress;
		}

		public void setOnBackupChangedListner(OnBackupStatusListener listener) {
			mStatusListener = listener;
		}

		public ArrayList<ResultEntity> getBackupResult() {
			return mResultList;
		}

		public BackupResultType getBackupResultType() {
			return mResultType;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		moveToState(Constants.State.INIT);
		mBackupEngine = BackupEngine.getInstance(this, this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBackupEngine != null && mBackupEngine.isRunning()) {
			mBackupEngine.setOnBackupDoneListner(null);
			mBackupEngine.cancel();
		}
	}

	private void moveToState(int newState) {
		synchronized (this) {
			mState = newState;
		}
	}

	private int getBackupState() {
		synchronized (this) {
			return mState;
		}
	}

	@Override
	public void onStart(Composer composer) {
		mCurrentProgress.mComposer = composer;
		mCurrentProgress.mType = composer.getModuleType();
		mCurrentProgress.mMax = (composer.getCount() == 0) ? 100 : composer.getCount();
		mCurrentProgress.mCurNum = 0;
		if (mStatusListener != null) {
			mStatusListener.onComposerChanged(composer);
			mStatusListener.onComposerChanged(mCurrentProgress.mType, mCurrentProgress.mMax);
		}
	}

	@Override
	public void onOneFinished(Composer composer, boolean success) {
		mCurrentProgress.mCurNum++;
		if (mStatusListener != null) {
			mStatusListener.onProgressChanged(composer, mCurrentProgress.mCurNum);
			mStatusListener.onProgressChange(mCurrentProgress.mCurNum);
		}
	}

	@Override
	public void onEnd(Composer composer, boolean success) {
		mResultList.add(new ResultEntity(composer.getModuleType(), getResultId(composer, success)));
	}

	@Override
	public void onEnd(Composer composer, boolean success, int doneNum, int totalNum) {
		mResultList.add(new ResultEntity(composer.getModuleType(), getResultId(composer, success),
				doneNum, totalNum));
	}

	/**
	 * 0 success, -2 nothing to back up, -1 fail.
	 */
	private int getResultId(Composer composer, boolean success) {
		int resultId = 0;
		if (!success) {
			resultId = (composer.getCount() == 0) ? -2 : -1;
		}
		return resultId;
	}

	@Override
	public void onErr(IOException e) {
		MyLogger.logE(CLASS_TAG, "onErr " + e.getMessage());
		synchronized (this) {
			if (mState == Constants.State.RUNNING) {
				mState = Constants.State.ERR_HAPPEN;
			}
		}
		if (mStatusListener != null) {
			mStatusListener.onBackupErr(e);
		}
	}

	@Override
	public void onFinishBackup(BackupResultType result, String filePath) {
		MyLogger.logD(CLASS_TAG, "onFinishBackup result = " + result);
		mResultType = result;
		// A failed backup keeps nothing, so no module is shown as a success.
		if (result != BackupResultType.Success && result != BackupResultType.Cancel) {
			for (ResultEntity item : mResultList) {
				if (item.getResult() == 0) {
					item.setResult(-1);
				}
			}
		}
		moveToState(Constants.State.FINISH);
		if (mStatusListener != null) {
			mStatusListener.onBackupEnd(result, mResultList, filePath);
		}
	}
}
