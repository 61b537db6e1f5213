/*
 * Bound service that runs a restore through a RestoreEngine and relays its progress to one
 * OnRestoreStatusListener. Clients drive it through RestoreBinder. setRestoreModelList must come
 * before startRestore, because only it creates the engine; without it, startRestore just logs an
 * error. The engine reports back through the ProgressReporter methods, which update the shared
 * mCurrentProgress and append to mResultList, and through onFinishRestore. mState is read and
 * written only under the service's monitor via moveToState and getRestoreState.
 */
package com.melrolia.backuptool;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.IOException;
import java.util.ArrayList;

public class RestoreService extends Service implements ProgressReporter,
		RestoreEngine.OnRestoreDoneListner {
	private static final String CLASS_TAG = "BackupRestore/RestoreService";

	private RestoreEngine mRestoreEngine;
	private OnRestoreStatusListener mRestoreStatusListener;
	/**
	 * A single object reused for every module; getCurRestoreProgress returns this same reference,
	 * so readers see later updates.
	 */
	private RestoreProgress mCurrentProgress = new RestoreProgress();
	/**
	 * Created on the first onEnd call, so getRestoreResult returns null until a module has ended.
	 */
	private ArrayList<ResultDialog.ResultEntity> mResultList;
	private int mState;
	private RestoreBinder mBinder = new RestoreBinder();

	interface OnRestoreStatusListener {
		public void onComposerChanged(int nTypeID, int max);

		public void onProgressChanged(Composer curComposer, int num);

		public void onRestoreEnd(boolean success, ArrayList<ResultDialog.ResultEntity> result);

		public void onRestoreErr(IOException e);
	}

	/**
	 * Progress of the module now running: module type, items done so far, and the total used as
	 * the maximum.
	 */
	public static class RestoreProgress {
		int mType;
		int mCurNum;
		int mMax;
	}

	public class RestoreBinder extends Binder {

		public int getState() {
			return getRestoreState();
		}

		public void setRestoreModelList(ArrayList<Integer> restoreModelList) {
			// Resets to INIT and clears the old results before the new module list is applied.
			reset();
			// The engine is created once and reused by later calls.
			if (mRestoreEngine == null) {
				mRestoreEngine = RestoreEngine.getInstance(RestoreService.this,
						RestoreService.this);
			}
			mRestoreEngine.setRestoreModelList(restoreModelList);
		}

		public void startRestore(String filename, int operation) {
			if (mRestoreEngine == null) {
				MyLogger.logE(CLASS_TAG,
						"startRestore Error: engine is not initialed");
			} else {
				// The caller's operation becomes the engine command; the list overload below
				// always uses REPLACE_DATA.
				mRestoreEngine.setCommand(operation);
				mRestoreEngine.setOnRestoreEndListner(RestoreService.this);
				mRestoreEngine.startRestore(filename);
				// State becomes RUNNING only after the engine call has returned.
				moveToState(Constants.State.RUNNING);
			}
		}

		public void startRestore(String parentPath, ArrayList<String> namelist) {
			if (mRestoreEngine == null) {
				MyLogger.logE(CLASS_TAG,
						"startRestore Error: engine is not initialed");
			} else {
				mRestoreEngine.setCommand(Constants.REPLACE_DATA);
				mRestoreEngine.setOnRestoreEndListner(RestoreService.this);
				mRestoreEngine.setParentPath(parentPath);
				mRestoreEngine.startRestore(namelist);
				moveToState(Constants.State.RUNNING);
			}
		}

		public void pauseRestore() {
			// Pause, continue and cancel are ignored while in INIT. Otherwise the state changes
			// before the engine is told.
			if (mState != Constants.State.INIT) {
				moveToState(Constants.State.PAUSE);
				if (mRestoreEngine != null) {
					mRestoreEngine.pause();
				}
				MyLogger.logD(CLASS_TAG, "pauseRestore");
			}
		}

		public void continueRestore() {
			if (mState != Constants.State.INIT) {
				moveToState(Constants.State.RUNNING);
				if (mRestoreEngine != null) {
					mRestoreEngine.continueRestore();
				}
				MyLogger.logD(CLASS_TAG, "continueRestore");
			}
		}

		public void cancelRestore() {
			if (mState != Constants.State.INIT) {
				moveToState(Constants.State.CANCELLING);
				if (mRestoreEngine != null) {
					mRestoreEngine.cancel();
				}
				MyLogger.logD(CLASS_TAG, "cancelRestore");
			}
		}

		public void reset() {
			moveToState(Constants.State.INIT);
			if (mResultList != null) {
				// Clears the existing list in place instead of replacing it.
				mResultList.clear();
			}
		}

		public RestoreProgress getCurRestoreProgress() {
			return mCurrentProgress;
		}

		public void setOnRestoreChangedListner(OnRestoreStatusListener listener) {
			mRestoreStatusListener = listener;
		}

		public ArrayList<ResultDialog.ResultEntity> getRestoreResult() {
			return mResultList;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		// Returning true makes the system call onRebind when clients bind again later.
		return true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		moveToState(Constants.State.INIT);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		return START_STICKY_COMPATIBILITY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The listener is detached before cancelling, so the engine has nothing to report to this
		// destroyed service.
		if (mRestoreEngine != null && mRestoreEngine.isRunning()) {
			mRestoreEngine.setOnRestoreEndListner(null);
			mRestoreEngine.cancel();
		}
	}

	public void moveToState(int newSate) {
		synchronized (this) {
			mState = newSate;
		}
	}
	
	private int getRestoreState(){
		synchronized (this) {
			return mState;
		}
	}

	/**
	 * /////////////////Implements ProgressReporter here ///////////////
	 */
	@Override
	public void onStart(Composer curComposer) {
		mCurrentProgress.mType = curComposer.getModuleType();
		// A module count of 0 becomes 100 so the maximum is never zero; a count of 25 stays 25.
		mCurrentProgress.mMax = curComposer.getCount() == 0 ? 100 : curComposer
				.getCount();
		mCurrentProgress.mCurNum = 0;
		if (mRestoreStatusListener != null) {
			mRestoreStatusListener.onComposerChanged(
					mCurrentProgress.mType, mCurrentProgress.mMax);
		}
	}

	@Override
	public void onOneFinished(Composer curComposer, boolean success) {
		// Counts each finished item, whether or not it succeeded.
		mCurrentProgress.mCurNum++;
		if (mRestoreStatusListener != null) {
			mRestoreStatusListener.onProgressChanged(curComposer,
					mCurrentProgress.mCurNum);
		}
	}

	@Override
	public void onEnd(Composer curComposer, boolean success) {
		if (mResultList == null) {
			mResultList = new ArrayList<ResultDialog.ResultEntity>();
		}
		ResultDialog.ResultEntity item = new ResultDialog.ResultEntity(
				curComposer.getModuleType(), (success ? 0 : -1));
		mResultList.add(item);
	}

	@Override
	public void onEnd(Composer curComposer, boolean success, int countSuccess,
			int countAll) {
		if (mResultList == null) {
			mResultList = new ArrayList<ResultDialog.ResultEntity>();
		}
		ResultDialog.ResultEntity item = new ResultDialog.ResultEntity(
				curComposer.getModuleType(), (success ? 0 : -1), countSuccess, countAll);
		mResultList.add(item);
	}

	@Override
	public void onErr(IOException e) {
		if (mRestoreStatusListener != null) {
			mRestoreStatusListener.onRestoreErr(e);
		}
	}

	@Override
	public void onFinishRestore(boolean success) {
		// FINISH is set before the listener is told, so a state read inside onRestoreEnd already
		// shows it.
		moveToState(Constants.State.FINISH);
		if (mRestoreStatusListener != null) {
			mRestoreStatusListener.onRestoreEnd(success, mResultList);
		}
	}
}
