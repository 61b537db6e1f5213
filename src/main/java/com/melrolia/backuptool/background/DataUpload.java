/*
 * Uploads a backup file to one of two cloud stores, Baidu or SugarSync, chosen once in the
 * constructor by whether the Baidu login package is installed. Each request goes through the
 * chosen helper with a matching CloudCallback, and that callback turns the result into a Message
 * for mHandler. mHandler reports to IBackupCallBack and the done listener and drives the next
 * step. An upload runs as a chain: look for the Backup folder in the local content provider,
 * create it if missing, refresh the listing, then upload once that refresh succeeds. mHasFd and
 * mHasCreatFd carry the chain's state between these steps and are cleared when a run ends.
 */
package com.melrolia.backuptool.background;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.backuptool.CloudClient.BaiduCloudRequestHelper;
import com.melrolia.backuptool.CloudClient.CloudCallback;
import com.melrolia.backuptool.CloudClient.CloudRequestHelper;
import com.melrolia.backuptool.CloudClient.SugarSyncCloudRequestHelper;
import com.melrolia.backuptool.CloudClient.module.CloudStoreInfo;
import com.melrolia.backuptool.CloudClient.module.RequestTask;
import com.melrolia.backuptool.background.StateType.UploadState;
import com.melrolia.backuptool.background.StateType.UploadType;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.backuptool.utils.Utils;

public class DataUpload {
	private static final String TAG = "DataUpload";
	private Context mContext;
	/**
	 * Set once in the constructor; every switch below branches on it to pick the Baidu or
	 * SugarSync helper, callback and paths.
	 */
	private int mCloudType = -1;
	private String mFileName;
	private IBackupCallBack mCallback = null;
	/**
	 * Message.what codes for mHandler; the callbacks send them and handleMessage switches on them.
	 * Result messages carry the cloud state in arg1, where 0 means success.
	 */
	public final int BAIDU_QUOTA = 3;
	public final int SUGAR_QUOTA = 4;
	public final int NETWORK_UPLOAD_PROCESS = 5;
	public final int NETWORK_UPLOAD_FINISHED = 6;
	public final int REFRESH_FINISHED = 7;
	public final int NETWORK_CREATFOLDER_FINISHED = 8;
	public final int REFRESH_DELAY = 9;
	public final int NETWORK_UPLOAD_CANCEL = 10;
	/**
	 * mHasFd records whether the Backup folder was found at the last check. mHasCreatFd is set
	 * once a create-folder request succeeds, so the next successful refresh resumes the upload.
	 * Both are cleared when an upload finishes, fails or is cancelled.
	 */
	public boolean mHasFd = false;
	public boolean mHasCreatFd = false;
	private BackupGroundEngine.OnBackupDoneListner mBackupDoneListner = null;

	public final void setOnBackupDoneListner(BackupGroundEngine.OnBackupDoneListner listner) {
		mBackupDoneListner = listner;
	}

	/**
	 * Built with the no-argument Handler constructor, so it is tied to the Looper of the thread
	 * that creates this object, which must have one. The cloud callbacks post here so that all
	 * reporting and chaining runs on that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only arg2, the progress value, is forwarded; arg1 holds the task id and is not used.
			case NETWORK_UPLOAD_PROCESS:
				try {
					if (mCallback != null)
						mCallback.onUploadProcess(msg.arg2);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			case NETWORK_UPLOAD_FINISHED:
				// Success and failure both end the run: the listener hears true or false, and both
				// flags are reset so a later upload starts by checking for the folder again.
				if (0 == msg.arg1) {
					Log.i(TAG, "NETWORK_DOWNLOADFILE_FINISHED ");
					try {
						if (mCallback != null)
							mCallback.onUpload(UploadType.UPLOADFILE, UploadState.SUCCESS);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					if(mBackupDoneListner != null)
						mBackupDoneListner.onBackgroundEnd(true);
					mHasFd = false;
					mHasCreatFd = false;
				} else {
					Log.i(TAG, "NETWORK_UPLOAD_FINISHED fail:" + msg.arg1);
					try {
						if (mCallback != null)
							mCallback.onUpload(UploadType.UPLOADFILE, UploadState.FAIL);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					if(mBackupDoneListner != null)
						mBackupDoneListner.onBackgroundEnd(false);
					mHasFd = false;
					mHasCreatFd = false;
				}
				break;
			case REFRESH_FINISHED:
				// A successful refresh resumes the upload only when mHasCreatFd is set, and
				// reqUploadFileTask then checks the listing again. A failed refresh ends the chain
				// by clearing both flags.
				if (0 == msg.arg1) {
					Log.i(TAG, "refresh List success");
					try {
						if (mCallback != null)
							mCallback.onUpload(UploadType.REFRESH_LIST, UploadState.SUCCESS);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					// the Backup FD was just created, continue with the upload
					if (mHasCreatFd)
						reqUploadFileTask();
				} else {
					Log.i(TAG, "refresh List fail:" + msg.arg1);
					try {
						if (mCallback != null)
							mCallback.onUpload(UploadType.REFRESH_LIST, UploadState.FAIL);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					mHasFd = false;
					mHasCreatFd = false;
				}
				break;
			case NETWORK_CREATFOLDER_FINISHED:
				// On success mHasCreatFd is set before refreshList, so the REFRESH_FINISHED reply
				// knows to resume the upload. On failure the done listener is told false and no
				// refresh is made.
				if (0 == msg.arg1) {
					Log.i(TAG, "NETWORK_CREATFOLDER_FINISHED success");
					mHasCreatFd = true;
					try {
						if (mCallback != null)
							mCallback.onUpload(UploadType.CREATEFOLDER, UploadState.SUCCESS);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					refreshList();
				} else {
					Log.i(TAG, "NETWORK_CREATFOLDER_FINISHED fail:" + msg.arg1);
					if(mBackupDoneListner != null)
						mBackupDoneListner.onBackgroundEnd(false);
					mHasCreatFd = false;
					try {
						if (mCallback != null)
							mCallback.onUpload(UploadType.CREATEFOLDER, UploadState.FAIL);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				}
				break;
			// Sent by onBind with a one-second delay, so the listing is requested a second time
			// after binding.
			case REFRESH_DELAY:
				Log.i(TAG, "refresh List delay msg ");
				refreshList();
				break;
			case NETWORK_UPLOAD_CANCEL:
				Log.i(TAG, "NETWORK_UPLOAD_CANCEL ");
				// A confirmed cancel is reported to IBackupCallBack as UPLOADCANCEL with SUCCESS,
				// while the done listener receives false.
				if (mCallback != null)
					try {
						mCallback.onUpload(UploadType.UPLOADCANCEL,UploadState.SUCCESS);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				if(mBackupDoneListner != null)
					mBackupDoneListner.onBackgroundEnd(false);
				mHasFd = false;
				mHasCreatFd = false;
				break;

			default:
				break;
			}
		};
	};
	/**
	 * Both callbacks turn each cloud result into a Message with the same what codes, so
	 * handleMessage treats Baidu and SugarSync alike. Download, delete and binding results are
	 * ignored.
	 */
	private CloudCallback mBaiduCloudCallback = new CloudCallback() {

		@Override
		public void resQuota(int iState, long uRet, long uTotal) {
			if (0 == iState) {
				Message msg_list = new Message();
				msg_list.what = BAIDU_QUOTA;
				// Free space is total minus usage, boxed as a Long in obj; for a total of 100 and
				// a usage of 40 the message carries 60.
				msg_list.obj = (uTotal - uRet);
				mHandler.sendMessage(msg_list);
				Log.i(TAG, "baidu resQuota  usage:" + uRet + "--limit:" + uTotal);
			} else {
				Log.i(TAG, "resQuota fail ");
			}
		}

		@Override
		public void hasBound(boolean bBound) {
		}

		@Override
		public void getListFilesCallback(int iState) {

			Message msg = new Message();
			msg.what = REFRESH_FINISHED;
			msg.arg1 = iState;
			mHandler.sendMessage(msg);
		}

		@Override
		public void downloadFileCallback(int iState, String strTargetFilePath) {

		}

		@Override
		public void uploadFileCallback(int iState, String strFetchkey) {
			Log.i(TAG, "uploadFileCallback  ");
			Message msg = new Message();
			msg.what = NETWORK_UPLOAD_FINISHED;
			msg.arg1 = iState;
			msg.obj = strFetchkey;
			mHandler.sendMessage(msg);

		}

		@Override
		public void uploadProgressCallback(int iTastID, int iProgress) {
			Message msg = new Message();
			msg.what = NETWORK_UPLOAD_PROCESS;
			msg.arg1 = iTastID;
			msg.arg2 = iProgress;
			mHandler.sendMessage(msg);
		}

		@Override
		public void downloadProgressCallback(int iProgress, int iTastID) {
			
		}

		@Override
		public void deleteFile(int iState) {
			
		}

		@Override
		public void createFloder(int iState, String cirFloderName) {
			Log.i(TAG, "createFloderCallback  ");
			Message msg = new Message();
			msg.what = NETWORK_CREATFOLDER_FINISHED;
			msg.arg1 = iState;
			mHandler.sendMessage(msg);

		}

		@Override
		public void resUploadcancelCallback(int iState, int iTaskID,
				String strSourceFullPath, String strTargetFullPath) {

			// Only a cancel with state 0 reaches the handler; a failed cancel is just logged, and
			// the flags and listener are left as they are.
			if (0 == iState) {
				Message msg_list = new Message();
				msg_list.what = NETWORK_UPLOAD_CANCEL;
				mHandler.sendMessage(msg_list);
			} else {
				Log.i(TAG, "NETWORK_UPLOAD_CANCEL fail");
			}
		}

		@Override
		public void resDownloadcancelCallback(int iState, int iTaskID,
				String strSourceFullPath, String strTargetFullPath) {
			
		}
	};
	/**
	 * Does the same conversion as the Baidu callback and also logs each progress report.
	 */
	private CloudCallback mSugarCloudCallback = new CloudCallback() {

		@Override
		public void resQuota(int iState, long uRet, long uTotal) {

			if (0 == iState) {
				Message msg_list = new Message();
				msg_list.what = SUGAR_QUOTA;
				msg_list.obj = (uTotal - uRet);
				mHandler.sendMessage(msg_list);
				Log.i(TAG, "sugar resQuota  usage:" + uRet + "--limit:" + uTotal);
			} else {
				Log.i(TAG, "resQuota fail ");
			}

		}

		@Override
		public void hasBound(boolean bBound) {

		}

		@Override
		public void getListFilesCallback(int iState) {

			Message msg = new Message();
			msg.what = REFRESH_FINISHED;
			msg.arg1 = iState;
			mHandler.sendMessage(msg);
		}

		@Override
		public void downloadFileCallback(int iState, String strTargetFilePath) {

		}

		@Override
		public void uploadFileCallback(int iState, String strFetchkey) {
			Log.i(TAG, "uploadFileCallback  ");
			Message msg = new Message();
			msg.what = NETWORK_UPLOAD_FINISHED;
			msg.arg1 = iState;
			msg.obj = strFetchkey;
			mHandler.sendMessage(msg);
			

		}

		@Override
		public void uploadProgressCallback(int iTastID, int iProgress) {
			Log.i(TAG, "uploadProgressCallback");
			Message msg = new Message();
			msg.what = NETWORK_UPLOAD_PROCESS;
			msg.arg1 = iTastID;
			msg.arg2 = iProgress;
			mHandler.sendMessage(msg);
		}

		@Override
		public void downloadProgressCallback(int iProgress, int iTastID) {
			
		}

		@Override
		public void deleteFile(int iState) {
			
		}

		@Override
		public void createFloder(int iState, String cirFloderName) {
			Log.i(TAG, "createFloderCallback  ");
			Message msg = new Message();
			msg.what = NETWORK_CREATFOLDER_FINISHED;
			msg.arg1 = iState;
			mHandler.sendMessage(msg);

		}

		@Override
		public void resUploadcancelCallback(int iState, int iTaskID,
				String strSourceFullPath, String strTargetFullPath) {

			if (0 == iState) {
				Message msg_list = new Message();
				msg_list.what = NETWORK_UPLOAD_CANCEL;
				mHandler.sendMessage(msg_list);
			} else {
				Log.i(TAG, "NETWORK_UPLOAD_CANCEL fail");
			}
		}

		@Override
		public void resDownloadcancelCallback(int iState, int iTaskID,
				String strSourceFullPath, String strTargetFullPath) {
			
		}
	};

	/**
	 * Picks the store once: Baidu if its login package is installed, otherwise SugarSync, without
	 * checking that SugarSync is installed.
	 */
	public DataUpload(Context context) {
		mContext = context;
		if (isBaiduLogin()) {
			mCloudType = SDCardUtils.TYPE_BAIDU;
		} else {
			mCloudType = SDCardUtils.TYPE_SUGAR;
		}
	}

	
	public void setFileName(String name) {
		mFileName = name;
	}

	public void setCallback(IBackupCallBack callback) {
		mCallback = callback;
	}

	/**
	 * Call setCallback first so that refreshList's START notice is delivered. The helper gets its
	 * callback before bindService. The listing is then requested at once and again one second
	 * later through REFRESH_DELAY, which is posted even when no branch matched.
	 */
	public void onBind() {
		// bind to the cloud service and refresh the file list
		switch (mCloudType) {

		case SDCardUtils.TYPE_BAIDU:
			BaiduCloudRequestHelper.newInstance(mContext).setCloudCallback(mBaiduCloudCallback);
			BaiduCloudRequestHelper.newInstance(mContext).bindService();
			refreshList();
			break;

		case SDCardUtils.TYPE_SUGAR:
			SugarSyncCloudRequestHelper.newInstance(mContext).setCloudCallback(mSugarCloudCallback);
			SugarSyncCloudRequestHelper.newInstance(mContext).bindService();
			refreshList();
			break;

		default:

			break;
		}

		Message msg = new Message();
		msg.what = REFRESH_DELAY;
		mHandler.sendMessageDelayed(msg, 1 * 1000);

	}

	/**
	 * Only calls finish on the chosen helper; messages already queued on mHandler, such as a
	 * pending REFRESH_DELAY, stay queued.
	 */
	public void unBind() {
		Log.i("test", "unBind");
		switch (mCloudType) {
		case SDCardUtils.TYPE_BAIDU:
			BaiduCloudRequestHelper.newInstance(mContext).finish();
			break;
		case SDCardUtils.TYPE_SUGAR:
			SugarSyncCloudRequestHelper.newInstance(mContext).finish();
			break;
		}

	}

	/**
	 * Requests the listing of the store's root folder, and the reply comes back as
	 * REFRESH_FINISHED. The START notice is sent even when mCloudType matched no branch.
	 */
	public void refreshList() {
		switch (mCloudType) {
		case SDCardUtils.TYPE_BAIDU:
			RequestTask taskBaidu = new RequestTask();
			taskBaidu.setCallback(mBaiduCloudCallback);
			taskBaidu.setTastID(CloudRequestHelper.REQ_TYPE_FILELIST);
			// Utils.isMG2 picks the MANGO root over the Baidu root; the same test picks the
			// matching Backup path in the upload and create-folder requests.
			if(Utils.isMG2(mContext)){
				taskBaidu.setStrSourceFullPath(Constants.MANGO_DIR_ROOT);
			}else {
				taskBaidu.setStrSourceFullPath(Constants.BAIDU_DIR_ROOT);
			}
			BaiduCloudRequestHelper.newInstance(mContext).startRequest(taskBaidu);
			break;
		case SDCardUtils.TYPE_SUGAR:
			RequestTask taskSugar = new RequestTask();
			taskSugar.setCallback(mSugarCloudCallback);
			taskSugar.setTastID(CloudRequestHelper.REQ_TYPE_FILELIST);
			taskSugar.setStrSourceFullPath("/SugarSync/magicBriefcase");
			
			SugarSyncCloudRequestHelper.newInstance(mContext).startRequest(taskSugar);
			break;
		default:
			break;
		}

		try {
			if (mCallback != null)
				mCallback.onUpload(UploadType.REFRESH_LIST, UploadState.START);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}

	public void reqUploadFileTask() {
		// init check the Backup FD
		mHasFd = hasBackupFolder();
		// if there is no Backup FD, request to create it
		if (mHasFd == false) {
			// With no folder and none created yet, it requests creation and stops; handleMessage
			// calls back in here after the create and the refresh succeed. If creation succeeded
			// but the refreshed listing still lacks the folder, it only logs and returns without
			// uploading.
			if (mHasFd == false && mHasCreatFd == false) {
				reqCreateFolder();
				return;
			} else if (mHasCreatFd == true && mHasFd == false) {
				Log.w(TAG, "has create FD , but DB has not load this Fd");
				return;
			}
		}

		// The source is mFileName, which setFileName must supply first, and the target is the
		// Backup folder. The result arrives as NETWORK_UPLOAD_FINISHED and progress as
		// NETWORK_UPLOAD_PROCESS.
		RequestTask task = new RequestTask();
		task.setTastID(CloudRequestHelper.REQ_TYPE_UPLOADFILE);
		String targetPath = "";
		String filename = mFileName;
		Log.i(TAG, "reqUploadFileTask--filename:" + filename);
		switch (mCloudType) {
		case SDCardUtils.TYPE_BAIDU:
			task.setCallback(mBaiduCloudCallback);
			if(Utils.isMG2(mContext)){
				targetPath = Constants.MANGO_DIR_BACKUP_DATA;
			}else {
				targetPath = Constants.BAIDU_DIR_BACKUP_DATA;
			}
			
			task.setStrSourceFullPath(filename);
			task.setStrTargetFullPath(targetPath);
			BaiduCloudRequestHelper.newInstance(mContext).startRequest(task);
			break;
		case SDCardUtils.TYPE_SUGAR:
			task.setCallback(mSugarCloudCallback);
			targetPath = "/SugarSync/magicBriefcase/Backup";
			task.setStrSourceFullPath(filename);
			task.setStrTargetFullPath(targetPath);
			SugarSyncCloudRequestHelper.newInstance(mContext).startRequest(task);
			break;
		default:
			break;
		}

		try {
			if (mCallback != null)
				mCallback.onUpload(UploadType.UPLOADFILE, UploadState.START);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Queries the store's content provider for a folder row (Folder_File_Type=1) named Backup and
	 * closes the cursor before returning. A null cursor, an empty result or an unmatched store
	 * type gives false.
	 */
	public boolean hasBackupFolder() {
		String selection;
		Cursor c = null;

		switch (mCloudType) {
		case SDCardUtils.TYPE_BAIDU:
			selection = "Folder_File_Type=1 and DisplayName='Backup'";
			c = mContext.getContentResolver().query(
					CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI,
					CloudStoreInfo.Account_Context_Projection, selection,
					null, null);
			break;
		case SDCardUtils.TYPE_SUGAR:
			selection = "Folder_File_Type=1 and DisplayName='Backup'";

			c = mContext.getContentResolver().query(
					CloudStoreInfo.AccountContextInfoColumns.SUGARSYNC_CONTENT_URI,
					CloudStoreInfo.Account_Context_Projection, selection,
					null, null);
			break;
		}

		boolean found = c != null && c.getCount() > 0;
		if (c != null) {
			c.close();
		}

		return found;

	}

	/**
	 * Asks the store to create the Backup folder at the same path the upload targets; the reply
	 * comes back as NETWORK_CREATFOLDER_FINISHED.
	 */
	public void reqCreateFolder() {
		RequestTask task = new RequestTask();
		task.setTastID(CloudRequestHelper.REQ_TYPE_CREATEFLODER);
		switch (mCloudType) {
		case SDCardUtils.TYPE_BAIDU:
			if(Utils.isMG2(mContext)){
				task.setStrSourceFullPath(Constants.MANGO_DIR_BACKUP_DATA);
			}else {
				task.setStrSourceFullPath(Constants.BAIDU_DIR_BACKUP_DATA);
			}
			
			task.setCallback(mBaiduCloudCallback);
			BaiduCloudRequestHelper.newInstance(mContext).startRequest(task);
			break;
		case SDCardUtils.TYPE_SUGAR:
			task.setStrSourceFullPath("/SugarSync/magicBriefcase/Backup");
			task.setCallback(mSugarCloudCallback);
			SugarSyncCloudRequestHelper.newInstance(mContext).startRequest(task);
			break;
		default:
			break;
		}

		try {
			if (mCallback != null)
				mCallback.onUpload(UploadType.CREATEFOLDER, UploadState.START);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * No quota is queried: both stores answer true at once through resHasEnoughSpace, and an
	 * unmatched type sends no answer.
	 */
	public void reqEnoughSpace() {
		switch (mCloudType) {
		case SDCardUtils.TYPE_BAIDU:
			if (mCallback != null)
				try {
					mCallback.resHasEnoughSpace(true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			break;
		case SDCardUtils.TYPE_SUGAR:
			if (mCallback != null)
				try {
					mCallback.resHasEnoughSpace(true);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			break;
		default:
			break;
		}

	}

	/**
	 * Returns false without asking the helper while it is unbound, so a call made before binding
	 * completes reports no login.
	 */
	public boolean hasLoginAccount() {
		boolean ret = false;

		switch (mCloudType) {
		case SDCardUtils.TYPE_BAIDU:
			if (BaiduCloudRequestHelper.newInstance(mContext).mIsBound) {
				ret = BaiduCloudRequestHelper.newInstance(mContext)
						.isLoginAccount();
			}
			break;
		case SDCardUtils.TYPE_SUGAR:
			if (SugarSyncCloudRequestHelper.newInstance(mContext).mIsBound) {
				ret = SugarSyncCloudRequestHelper.newInstance(mContext)
						.isLoginAccount();
			}
			break;
		default:
			break;
		}

		return ret;
	}

	/**
	 * Only checks that the package is installed, relying on getPackageInfo throwing
	 * NameNotFoundException when it is absent; no account state is read.
	 */
	public boolean isBaiduLogin() {
		String pn = "com.melrolia.cloudagent.baidulogin";
		try {
			mContext.getApplicationContext().getPackageManager()
					.getPackageInfo(pn, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException nfe) {
			MyLogger.logW(TAG, "NameNotFoundException" + nfe.toString());
			return false;
		}
		return true;
	}

	/**
	 * Same installed-package test, applied to the SugarSync agent.
	 */
	public boolean isSugarLogin() {
		String pn = "com.melrolia.cloudagent.sugarsync";
		try {
			mContext.getApplicationContext().getPackageManager()
					.getPackageInfo(pn, PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException nfe) {
			MyLogger.logW(TAG, "NameNotFoundException" + nfe.toString());
			return false;
		}
		return true;
	}
}
