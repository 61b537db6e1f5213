package com.melrolia.backuptool;

import android.content.Context;

import com.melrolia.backuptool.modules.BookmarksRestoreComposer;
import com.melrolia.backuptool.modules.CalllogRestoreComposer;
import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.modules.FMRadioRestoreComposer;
import com.melrolia.backuptool.modules.FihCalendarRestoreComposer;
import com.melrolia.backuptool.modules.FihMemoRestoreComposer;
import com.melrolia.backuptool.modules.FihNoteRestoreComposer;
import com.melrolia.backuptool.modules.FihSmsRestoreComposer;
import com.melrolia.backuptool.modules.FihVoiceRecordRestoreComposer;
import com.melrolia.backuptool.modules.MmsRestoreComposer;
import com.melrolia.backuptool.modules.MultimediaRestoreComposer;
import com.melrolia.backuptool.modules.SettingRestoreComposer;
import com.melrolia.backuptool.modules.VizioHomeScreenRestoreComposer;
import com.melrolia.backuptool.modules.cloud.BookmarksRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.CalllogRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihAppRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihCalendarRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihEmailRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihMemoRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihNoteRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihSmsRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.FihVoiceRecordRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.MmsRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.SettingRestoreComposerCloud;
import com.melrolia.backuptool.modules.cloud.VizioHomeScreenRestoreComposerCloud;
import com.melrolia.backuptool.utils.BackupRestorePreference;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Runs the restore composers of one backup on a worker thread, the mirror of BackupEngine. A
 * backup folder gets the local composers, a zip the cloud ones; a module with no restore
 * composer is left out.
 */
public class RestoreEngine {
	private static final String CLASS_TAG = "BackupRestore/RestoreEngine";
	private static RestoreEngine sSelfInstance;
	private Context mContext;
	private ProgressReporter mProgressReporter;
	private Vector<Composer> mComposerList;
	private OnRestoreDoneListner mRestoreDoneListner;
	private ArrayList<Integer> mModuleList;
	private String mParentPath;
	private int mCommand;
	private volatile boolean mIsRunning = false;
	private volatile boolean mIsPause = false;
	private volatile boolean mIsCancel = false;
	private Object mLock = new Object();

	public RestoreEngine(Context context, ProgressReporter reporter) {
		mContext = context;
		mProgressReporter = reporter;
		mComposerList = new Vector<Composer>();
	}

	public static synchronized RestoreEngine getInstance(Context context,
			ProgressReporter reporter) {
		if (sSelfInstance == null) {
			sSelfInstance = new RestoreEngine(context, reporter);
		} else {
			sSelfInstance.updateInfo(context, reporter);
		}
		return sSelfInstance;
	}

	public interface OnRestoreDoneListner {
		public void onFinishRestore(boolean success);
	}

	private class RestoreThread extends Thread {
		public void run() {
			boolean success = false;
			Composer unit;
			MyLogger.logD(CLASS_TAG, "RestoreThread begin...");
			Iterator<Composer> iter = mComposerList.iterator();
			while (iter.hasNext()) {
				unit = iter.next();
				MyLogger.logD(CLASS_TAG, "RestoreThread->composer:" + unit.getModuleType() + " start...");
				if (!unit.isCancel()) {
					unit.init();
					unit.onStart();
					while (unit.isAfterLast() == false && unit.isCancel() == false) {
						synchronized (mLock) {
							while (mIsPause == true) {
								try {
									MyLogger.logD(CLASS_TAG, "RestoreThread wait...");
									mLock.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}
						// A cancel given while paused ends the composer without one more entity.
						if (unit.isCancel()) {
							break;
						}
						unit.composeOneEntity();
					}
				}
				if (unit.onEnd() == true) {
					success = true;
				}
				MyLogger.logD(CLASS_TAG, "RestoreThread->composer:" + unit.getModuleType() + " finish");
			}
			if (mIsCancel) {
				success = false;
			}
			MyLogger.logD(CLASS_TAG, "RestoreThread run finish, success:" + success);
			mIsRunning = false;
			if (mRestoreDoneListner != null) {
				mRestoreDoneListner.onFinishRestore(success);
			}
		}
	}

	public void setRestoreModelList(ArrayList<Integer> moduleList) {
		reset();
		mModuleList = moduleList;
	}

	public void setCommand(int command) {
		mCommand = command;
	}

	public void setParentPath(String parentPath) {
		mParentPath = parentPath;
	}

	/**
	 * fileName is a backup folder or a plain (not encrypted) backup zip.
	 */
	public boolean startRestore(String fileName) {
		BackupRestorePreference.setPreferenceContent(mContext, "Restore Time",
				System.currentTimeMillis());
		if (new File(fileName).isFile()) {
			setupComposerCloud(mModuleList, fileName);
		} else {
			setupComposer(mModuleList, fileName);
		}
		mIsRunning = true;
		new RestoreThread().start();
		return true;
	}

	/**
	 * Restores the given multimedia folders of the backup under the parent path.
	 */
	public boolean startRestore(ArrayList<String> folderList) {
		BackupRestorePreference.setPreferenceContent(mContext, "Restore Time",
				System.currentTimeMillis());
		addComposer(new MultimediaRestoreComposer(mContext, folderList), mParentPath);
		mIsRunning = true;
		new RestoreThread().start();
		return true;
	}

	public final boolean isRunning() {
		return mIsRunning;
	}

	private void updateInfo(Context context, ProgressReporter reporter) {
		mContext = context;
		mProgressReporter = reporter;
	}

	public final void pause() {
		mIsPause = true;
	}

	public final void continueRestore() {
		synchronized (mLock) {
			mIsPause = false;
			mLock.notify();
		}
	}

	public final void cancel() {
		if (mComposerList != null && mComposerList.size() > 0) {
			for (Composer composer : mComposerList) {
				composer.setCancel(true);
			}
			mIsCancel = true;
			continueRestore();
		}
	}

	public final void setOnRestoreEndListner(OnRestoreDoneListner listner) {
		mRestoreDoneListner = listner;
	}

	private void reset() {
		if (mComposerList != null) {
			mComposerList.clear();
		}
		mIsPause = false;
		mIsCancel = false;
	}

	private void addComposer(Composer composer, String parentPath) {
		composer.setReporter(mProgressReporter);
		composer.setCommand(mCommand);
		composer.setParentFolderPath(parentPath);
		mComposerList.add(composer);
	}

	private void addComposerCloud(Composer composer, String zipFileName) {
		composer.setReporter(mProgressReporter);
		composer.setCommand(mCommand);
		composer.setZipFileName(zipFileName);
		mComposerList.add(composer);
	}

	/**
	 * Local composers read the module folders under the backup folder. Contacts and email have
	 * no local restore composer, and the app restore composer reads a zip, so those modules are
	 * left out. 64 is the SMS and MMS pair of a combined message backup.
	 */
	private void setupComposer(ArrayList<Integer> moduleList, String folder) {
		for (Integer module : moduleList) {
			switch (module) {
				case ModuleType.TYPE_SMS:
					addComposer(new FihSmsRestoreComposer(mContext), folder);
					break;
				case ModuleType.TYPE_MMS:
					addComposer(new MmsRestoreComposer(mContext), folder);
					break;
				case ModuleType.TYPE_MESSAGE:
					addComposer(new FihSmsRestoreComposer(mContext), folder);
					addComposer(new MmsRestoreComposer(mContext), folder);
					break;
				case ModuleType.TYPE_CALENDAR:
					addComposer(new FihCalendarRestoreComposer(mContext), folder);
					break;
				case ModuleType.TYPE_MULTIMEDIA:
					// The folder itself is the one multimedia folder to restore.
					ArrayList<String> folderList = new ArrayList<String>();
					folderList.add(folder);
					addComposer(new MultimediaRestoreComposer(mContext, folderList), folder);
					break;
				case ModuleType.TYPE_MEMO:
					addComposer(new FihMemoRestoreComposer(mContext), folder);
					break;
				case ModuleType.TYPE_CALLLOG:
					addComposer(new CalllogRestoreComposer(mContext), folder);
					break;
				case ModuleType.TYPE_NOTE:
					addComposer(new FihNoteRestoreComposer(mContext), folder);
					break;
				case ModuleType.TYPE_SETTING:
					addComposer(new SettingRestoreComposer(mContext), folder);
					break;
				case ModuleType.TYPE_VOICERECORD:
					addComposer(new FihVoiceRecordRestoreComposer(mContext), folder);
					break;
				case ModuleType.TYPE_FMRADIO:
					addComposer(new FMRadioRestoreComposer(mContext), folder);
					break;
				case ModuleType.TYPE_HOMESCREEN:
					addComposer(new VizioHomeScreenRestoreComposer(mContext), folder);
					break;
				case ModuleType.TYPE_BOOKMARKS:
					addComposer(new BookmarksRestoreComposer(mContext), folder);
					break;
				default:
					MyLogger.logD(CLASS_TAG, "setupComposer: no restore composer for " + module);
					break;
			}
		}
	}

	/**
	 * Cloud composers read the entries of the zip. Contacts, FM radio and multimedia have no
	 * cloud restore composer and are left out.
	 */
	private void setupComposerCloud(ArrayList<Integer> moduleList, String zipFileName) {
		for (Integer module : moduleList) {
			switch (module) {
				case ModuleType.TYPE_SMS:
					addComposerCloud(new FihSmsRestoreComposerCloud(mContext), zipFileName);
					break;
				case ModuleType.TYPE_MMS:
					addComposerCloud(new MmsRestoreComposerCloud(mContext), zipFileName);
					break;
				case ModuleType.TYPE_MESSAGE:
					addComposerCloud(new FihSmsRestoreComposerCloud(mContext), zipFileName);
					addComposerCloud(new MmsRestoreComposerCloud(mContext), zipFileName);
					break;
				case ModuleType.TYPE_CALENDAR:
					addComposerCloud(new FihCalendarRestoreComposerCloud(mContext), zipFileName);
					break;
				case ModuleType.TYPE_APP:
					addComposerCloud(new FihAppRestoreComposerCloud(mContext), zipFileName);
					break;
				case ModuleType.TYPE_EMAIL:
					addComposerCloud(new FihEmailRestoreComposerCloud(mContext), zipFileName);
					break;
				case ModuleType.TYPE_MEMO:
					addComposerCloud(new FihMemoRestoreComposerCloud(mContext), zipFileName);
					break;
				case ModuleType.TYPE_CALLLOG:
					addComposerCloud(new CalllogRestoreComposerCloud(mContext), zipFileName);
					break;
				case ModuleType.TYPE_NOTE:
					addComposerCloud(new FihNoteRestoreComposerCloud(mContext), zipFileName);
					break;
				case ModuleType.TYPE_SETTING:
					addComposerCloud(new SettingRestoreComposerCloud(mContext), zipFileName);
					break;
				case ModuleType.TYPE_VOICERECORD:
					addComposerCloud(new FihVoiceRecordRestoreComposerCloud(mContext), zipFileName);
					break;
				case ModuleType.TYPE_HOMESCREEN:
					addComposerCloud(new VizioHomeScreenRestoreComposerCloud(mContext), zipFileName);
					break;
				case ModuleType.TYPE_BOOKMARKS:
					addComposerCloud(new BookmarksRestoreComposerCloud(mContext), zipFileName);
					break;
				default:
					MyLogger.logD(CLASS_TAG, "setupComposerCloud: no restore composer for " + module);
					break;
			}
		}
	}
}
