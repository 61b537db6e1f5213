package com.melrolia.backuptool.modules;

import android.content.Context;

import com.melrolia.backuptool.ProgressReporter;
import com.melrolia.backuptool.modules.cloud.FihSmsBackupComposerCloud;
import com.melrolia.backuptool.modules.cloud.MmsBackupComposerCloud;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Backs up SMS and then MMS in one module through the SMS and MMS composers themselves: into
 * the zip when a zip handler is set, else into mParentFolderPath. Each message is reported once,
 * by this composer; getComposed(2) and getComposed(4) give the SMS and MMS counts.
 */
public class MessageBackupComposer extends Composer {
	private static final String CLASS_TAG = "BackupRestore/MessageBackupComposer";
	private ArrayList<Composer> mComposerList = new ArrayList<Composer>();

	// The inner composers pass on only their errors; start, items and end are reported here.
	private ProgressReporter mInnerReporter = new ProgressReporter() {
		@Override
		public void onStart(Composer composer) {
		}

		@Override
		public void onEnd(Composer composer, boolean bSuccess) {
		}

		@Override
		public void onOneFinished(Composer composer, boolean bSuccess) {
		}

		@Override
		public void onEnd(Composer composer, boolean bSuccess, int calls, int failCalls) {
		}

		@Override
		public void onErr(IOException e) {
			if (mReporter != null) {
				mReporter.onErr(e);
			}
		}
	};

	public MessageBackupComposer(Context context) {
		super(context);
	}

	@Override
	public int getModuleType() {
		return ModuleType.TYPE_MESSAGE;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Composer composer : mComposerList) {
			count += composer.getCount();
		}
		MyLogger.logD(CLASS_TAG, "getCount():" + count);
		return count;
	}

	public int getComposed(int type) {
		int composed = 0;
		for (Composer composer : mComposerList) {
			if (composer.getModuleType() == type) {
				composed = composer.getComposed();
			}
		}
		return composed;
	}

	@Override
	public boolean init() {
		boolean result = true;
		mComposerList.clear();
		if (mZipHandler != null) {
			mComposerList.add(new FihSmsBackupComposerCloud(mContext));
			mComposerList.add(new MmsBackupComposerCloud(mContext));
		} else {
			mComposerList.add(new FihSmsBackupComposer(mContext));
			mComposerList.add(new MmsBackupComposer(mContext));
		}
		for (Composer composer : mComposerList) {
			composer.setReporter(mInnerReporter);
			composer.setParentFolderPath(mParentFolderPath);
			composer.setZipHandler(mZipHandler);
			result &= composer.init();
		}
		MyLogger.logD(CLASS_TAG, "init():" + result + ",cloud:" + (mZipHandler != null));
		return result;
	}

	@Override
	public boolean isAfterLast() {
		for (Composer composer : mComposerList) {
			if (!composer.isAfterLast()) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean implementComposeOneEntity() {
		for (Composer composer : mComposerList) {
			if (!composer.isAfterLast()) {
				return composer.composeOneEntity();
			}
		}
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		for (Composer composer : mComposerList) {
			composer.onStart();
		}
	}

	@Override
	public boolean onEnd() {
		// Reported before the inner composers end, while their counts still stand.
		super.onEnd();
		for (Composer composer : mComposerList) {
			composer.onEnd();
		}
		return true;
	}
}
