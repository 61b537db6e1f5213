/*
 * Forwards cloud-storage requests to a remote cloud service under a fixed app id and server type,
 * and reads cached folder rows from a content provider. newInstance hands out one shared instance,
 * and unbindService drops it again. request records the task and its callback listener, then calls
 * one of the req methods chosen by task id. Each of those, like the auth, login and quota calls,
 * passes straight to icloudService when it is set and otherwise calls iCloudSevNull. The
 * isResgister flag makes registering and unregistering each take effect once until the other is
 * called.
 */
package com.melrolia.backuptool.CloudClient;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import com.melrolia.backuptool.CloudClient.module.CloudStoreInfo;
import com.melrolia.backuptool.CloudClient.module.FolderInfo;
import com.melrolia.backuptool.CloudClient.module.RequestTask;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SugarSyncCloudRequestHelper extends CloudRequestHelper {
	/**
	 * Passed as the first argument of every app-scoped call to the remote service, including
	 * callback registration and unregistration.
	 */
	private static final String AppId = "Backuptool_Sugar";
	/**
	 * Server type passed to setCloudServer, hasLoginAccount, doAuth and LogoutServer.
	 */
	private static final int TYPE_SUGAR = 1;
	private RequestTask mTask = null;
	/**
	 * Shared instance returned by newInstance; unbindService sets it back to null.
	 */
	private static SugarSyncCloudRequestHelper mSugarCloudReqHelper = null;
	/**
	 * Path fragment that ListFolderfromDB searches for inside the stored full paths.
	 */
	private String BaiduFolder = "/Baidu/apps/Contacts_App/Backup/";
	/**
	 * True from a registerCallback until the next unregisterCallback, so neither call is sent
	 * twice in a row.
	 */
	private boolean isResgister = false;

	public SugarSyncCloudRequestHelper(Context context) {
		super(context);
	}

	/**
	 * Creates the helper on the first call and returns the same one afterwards, so the context
	 * given on later calls is ignored until unbindService clears it; synchronized so two threads
	 * cannot each create one.
	 */
	public synchronized static CloudRequestHelper newInstance(Context ctx) {
		if (mSugarCloudReqHelper == null) {
			mSugarCloudReqHelper = new SugarSyncCloudRequestHelper(ctx);
		}

		return mSugarCloudReqHelper;
	}

	@Override
	public void request(RequestTask task) {
		// The task and its callback listener are stored before dispatch, and a new request
		// replaces both, so only the latest task is kept.
		mTask = task;
		mCloudCallbackListener = task.getCallback();
		try {
			// Any other task id does nothing. Cancel upload and delete use the target path, while
			// list, create folder and cancel download use the source path.
			switch (task.getTastID()) {
			case REQ_TYPE_FILELIST:
				MyLogger.logD("BaiduCloudRequestHelper",
						"SUGAR REQ_TYPE_FILELIST=============");
				reqFileList(task.getStrSourceFullPath());
				break;
			case REQ_TYPE_CREATEFLODER:
				MyLogger.logD("BaiduCloudRequestHelper", "REQ_TYPE_CREATEFLODER");
				reqCreateFolder(task.getStrSourceFullPath());
				break;
			case REQ_TYPE_UPLOADFILE:
				MyLogger.logD("BaiduCloudRequestHelper", "REQ_TYPE_UPLOADFILE");
				reqUploadFileToCloud(task.getStrSourceFullPath(),
						task.getStrTargetFullPath());
				break;
			case REQ_TYPE_CANCELUPLOAD:
				MyLogger.logD("BaiduCloudRequestHelper", "REQ_TYPE_CANCELUPLOAD");
				reqCancelupload(task.getStrTargetFullPath());
				break;
			case REQ_TYPE_DOWNLOADFILE:
				MyLogger.logD("BaiduCloudRequestHelper", "REQ_TYPE_DOWNLOADFILE");
				reqDownloadFileFromCloud(task.getStrSourceFullPath(),
						task.getStrTargetFullPath());
				break;
			case REQ_TYPE_CANCELDOWNLOAD:
				MyLogger.logD("BaiduCloudRequestHelper", "REQ_TYPE_CANCELDOWNLOAD");
				reqCanceldownload(task.getStrSourceFullPath());
				break;
			case REQ_TYPE_DELETEFILE:
				MyLogger.logD("BaiduCloudRequestHelper", "REQ_TYPE_DELETEFILE");
				reqDelete(task.getStrTargetFullPath());
				break;
			default:
				break;
			}
		} catch (RemoteException e) {
			// A remote failure is only logged; nothing is thrown to the caller and the request is
			// dropped.
			MyLogger.logW("BaiduCloudRequestHelper", "Send request to http request service error", e);
		}
	}

	@Override
	public void unbindService() {
		super.unbindService();
		// Clearing the singleton makes the next newInstance build a fresh helper instead of
		// returning this unbound one.
		mSugarCloudReqHelper = null;
	}

	@Override
	protected void setCloudService() throws RemoteException {
		if (icloudService != null) {
			icloudService.setCloudServer(AppId, TYPE_SUGAR);
		} else {
			iCloudSevNull();
		}
	}

	@Override
	protected void setRegisterCallBack() throws RemoteException {
		if (icloudService != null) {
			// A second call before unregisterCallback does nothing, so the callback is never
			// registered twice.
			if (!isResgister) {
				icloudService.registerCallback(AppId, mCallback);
				isResgister = true;
				MyLogger.logD("BaiduCloudRequestHelper", "Sugar Register =" + isResgister);
			}
		} else {
			iCloudSevNull();
		}

	}

	@Override
	protected void unregisterCallback() throws RemoteException {
		if (icloudService != null) {
			// Only a registered callback is removed, and the flag is reset so setRegisterCallBack
			// can register again.
			if (isResgister) {
				icloudService.unregisterCallback(AppId, mCallback);
				isResgister = false;
				MyLogger.logD("BaiduCloudRequestHelper", "Sugar unRegister =" + isResgister);
			}
		} else {
			iCloudSevNull();
		}

	}

	@Override
	public void doAuth() throws RemoteException {
		if (icloudService != null) {
			// Authentication starts only when the service reports no logged-in account of this
			// type; otherwise the call does nothing.
			if (!icloudService.hasLoginAccount(TYPE_SUGAR)) {
				icloudService.doAuth(AppId, TYPE_SUGAR);
			}
		} else {
			iCloudSevNull();
		}

	}

	@Override
	public void reqFileList(String strFullPath) throws RemoteException {
		// A null path is only logged, and the request is still sent with null; the other path
		// requests below behave the same way.
		if (strFullPath == null) {
			MyLogger.logD("BaiduCloudRequestHelper",
					"Nullpoint reqFileList->strFullPath");
		}
		if (icloudService != null) {
			icloudService.reqFileList(AppId, strFullPath);
		} else {
			iCloudSevNull();
		}
	}

	@Override
	public void logoutServer() throws RemoteException {
		if (icloudService != null) {
			icloudService.LogoutServer(TYPE_SUGAR);
		} else {
			iCloudSevNull();
		}
	}

	@Override
	public void reqUploadFileToCloud(String strSourceFullPath,
			String strTargetFullPath) throws RemoteException {
		if (strSourceFullPath == null) {
			MyLogger.logD("BaiduCloudRequestHelper",
					"Nullpoint reqUploadFileToCloud->strSourceFullPath");
		}
		if (strTargetFullPath == null) {
			MyLogger.logD("BaiduCloudRequestHelper",
					"Nullpoint reqUploadFileToCloud->strTargetFullPath");
		}
		if (icloudService != null) {
			icloudService.reqUploadFileToCloud(AppId, strSourceFullPath,
					strTargetFullPath);
		} else {
			iCloudSevNull();
		}
	}

	@Override
	public void reqCancelupload(String strUploadFullPath)
			throws RemoteException {
		if (strUploadFullPath == null) {
			MyLogger.logD("BaiduCloudRequestHelper",
					"Nullpoint reqCancelupload->strUploadFullPath");
		}
		if (icloudService != null) {
			icloudService.reqCancelUpload(AppId, strUploadFullPath);
		} else {
			iCloudSevNull();
		}
	}

	@Override
	public void reqCanceldownload(String strdownloadFullPath)
			throws RemoteException {
		if (strdownloadFullPath == null) {
			MyLogger.logD("BaiduCloudRequestHelper",
					"Nullpoint reqCanceldownload->strdownloadFullPath");
		}
		if (icloudService != null) {
			icloudService.reqCanceldownload(AppId, strdownloadFullPath);
		} else {
			iCloudSevNull();
		}

	}

	@Override
	public void reqDownloadFileFromCloud(String strSourceFullPath,
			String strTargetFullPath) throws RemoteException {
		if (strSourceFullPath == null) {
			MyLogger.logD("BaiduCloudRequestHelper",
					"Nullpoint reqDownloadFileFromCloud->strSourceFullPath");
		}
		if (strTargetFullPath == null) {
			MyLogger.logD("BaiduCloudRequestHelper",
					"Nullpoint reqDownloadFileFromCloud->strTargetFullPath");
		}
		if (icloudService != null) {
			icloudService.reqDownloadFileFromCloud(AppId, strSourceFullPath,
					strTargetFullPath);
		} else {
			iCloudSevNull();
		}
	}

	@Override
	public void reqCreateFolder(String strFullPath) throws RemoteException {
		// Unlike the other path requests, a null path is not logged here.
		if (icloudService != null) {
			icloudService.reqCreateFolder(AppId, strFullPath);
		} else {
			iCloudSevNull();
		}
	}

	@Override
	public void reqDelete(String strFullPath) throws RemoteException {
		if (strFullPath == null) {
			MyLogger.logD("BaiduCloudRequestHelper", "Nullpoint reqDelete->strFullPath");
		}
		if (icloudService != null) {
			icloudService.reqDelete(AppId, strFullPath);
		} else {
			iCloudSevNull();
		}
	}

	@Override
	public boolean hasLoginAccount() throws RemoteException {
		// Reports false when the service is not bound.
		boolean ret = false;
		if (icloudService != null) {
			ret = icloudService.hasLoginAccount(TYPE_SUGAR);
		} else {
			iCloudSevNull();
		}
		return ret;
	}

	@Override
	public String GetSupportServerName() throws RemoteException {
		// An unbound service yields an empty name.
		String ret = "";
		if (icloudService != null) {
			ret = icloudService.GetSupportServerName();
		} else {
			iCloudSevNull();
		}
		return ret;
	}

	@Override
	public String getTaskServiceType() {
		// Fixed label for this helper; it does not come from the remote service.
		return "Sugar-->";
	}

	@Override
	public void reqQuota() throws RemoteException {
		if (icloudService != null) {
			icloudService.reqQuota(AppId);
		} else {
			iCloudSevNull();
		}
	}

	@Override
	List<FolderInfo> ListFolderfromDB() {
		// The % on both sides lets the LIKE match any full path that contains BaiduFolder
		// anywhere, e.g. "/x/Baidu/apps/Contacts_App/Backup/a.vcf". The rows are read from
		// BAIDU_CONTENT_URI.
		String fullname = "%" + BaiduFolder + "%";
		String orderBy = null;
		List<FolderInfo> mFileList = new ArrayList<FolderInfo>();
		Uri mUri = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;

		int iColPath = 0;
		int iColsize = 0;
		int iColfileType = 0;
		int iColServer = 0;
		int iColLastmodify = 0;
		int iColName = 0;

		Cursor cursor = mContext.getContentResolver().query(mUri,
				CloudStoreInfo.Account_Context_Projection,
				CloudStoreInfo.AccountContextInfoColumns.FULLPATH + " like ?",
				new String[] { fullname }, orderBy);
		// Column indexes are looked up only when there are rows; an empty result returns an empty
		// list.
		if (cursor.getCount() > 0) {
			iColPath = cursor
					.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.FULLPATH);
			iColsize = cursor
					.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.SIZE);
			iColfileType = cursor
					.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.FOLDER_FILE_TYPE);
			iColServer = cursor
					.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.CLOUDSERVER);
			iColLastmodify = cursor
					.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.LASTMODIFIED);
			iColName = cursor
					.getColumnIndex(CloudStoreInfo.AccountContextInfoColumns.DISPLAYNAME);

			// Reads exactly getCount rows, starting at the first and calling moveToNext once per
			// row.
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				FolderInfo mData = new FolderInfo();
				mData.cloudServer = cursor.getString(iColServer);
				mData.fullPath = cursor.getString(iColPath);
				mData.size = cursor.getInt(iColsize);
				// LastModified is stored in seconds
				mData.time = Utils.convertDate(mContext,
						cursor.getLong(iColLastmodify) * 1000);
				mData.name = cursor.getString(iColName);
				mFileList.add(mData);
				cursor.moveToNext();
			}
		}
		// Closed whether or not any rows were read.
		cursor.close();

		return mFileList;
	}

}
