package com.melrolia.backuptool.modules;

import android.content.Context;

import com.melrolia.backuptool.ProgressReporter;
import com.melrolia.backuptool.utils.BackupZip;
import com.melrolia.backuptool.utils.Constants;

/**
 * Base of every backup and restore composer. An engine calls init, onStart, composeOneEntity until
 * isAfterLast or isCancel, then onEnd; the reporter hears the start, each item and the end once.
 */
public abstract class Composer {
	protected Context mContext;
	protected ProgressReporter mReporter;
	protected BackupZip mZipHandler;
	protected String mZipFileName;
	protected String mParentFolderPath;
	protected boolean mIsCloud = false;
	private volatile boolean mIsCancel = false;
	private int mComposed;
	private int mCommand;

	public Composer(Context context) {
		mContext = context;
	}

	public abstract int getModuleType();

	public abstract int getCount();

	public abstract boolean init();

	public abstract boolean isAfterLast();

	protected abstract boolean implementComposeOneEntity();

	public boolean composeOneEntity() {
		boolean result = implementComposeOneEntity();
		increaseComposed(result);
		return result;
	}

	protected synchronized void increaseComposed(boolean success) {
		if (success) {
			mComposed++;
		}
		if (mReporter != null) {
			mReporter.onOneFinished(this, success);
		}
	}

	public synchronized int getComposed() {
		return mComposed;
	}

	public void onStart() {
		synchronized (this) {
			mComposed = 0;
		}
		if (mReporter != null) {
			mReporter.onStart(this);
		}
	}

	public boolean onEnd() {
		boolean success = !isCancel() && getComposed() > 0;
		if (mReporter != null) {
			mReporter.onEnd(this, success, getComposed(), getCount());
		}
		return success;
	}

	public void setReporter(ProgressReporter reporter) {
		mReporter = reporter;
	}

	public void setParentFolderPath(String path) {
		mParentFolderPath = path;
	}

	public void setZipHandler(BackupZip handler) {
		mZipHandler = handler;
	}

	public void setZipFileName(String zipFileName) {
		mZipFileName = zipFileName;
	}

	public void setIsCloud(boolean isCloud) {
		mIsCloud = isCloud;
	}

	public boolean isCancel() {
		return mIsCancel;
	}

	public void setCancel(boolean cancel) {
		mIsCancel = cancel;
	}

	public void setCommand(int command) {
		mCommand = command;
	}

	protected boolean checkedCommand() {
		return mCommand == Constants.REPLACE_DATA;
	}
}
