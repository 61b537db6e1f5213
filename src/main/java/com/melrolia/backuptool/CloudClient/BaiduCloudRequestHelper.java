/*
 * Passes cloud-storage requests from a RequestTask to the bound remote cloud service
 * (icloudService, inherited). Every call carries the AppId and, where the service wants it, the
 * TYPE_BAIDU server type. request() stores the task and its callback, then runs exactly one req*
 * method chosen by the task ID. Each req* method first checks that icloudService is non-null and
 * otherwise calls iCloudSevNull instead. newInstance hands out one shared instance, and
 * unbindService drops it. ListFolderfromDB builds FolderInfo items from content-provider rows
 * whose fullPath contains BaiduFolder.
 */
package com.melrolia.backuptool.CloudClient;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.melrolia.backuptool.CloudClient.module.CloudStoreInfo;
import com.melrolia.backuptool.CloudClient.module.FolderInfo;
import com.melrolia.backuptool.CloudClient.module.RequestTask;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class BaiduCloudRequestHelper extends CloudRequestHelper {

	private static final String CLASS_NAME = "BaiduCloudRequestHelper";
	/**
	 * Server type passed to setCloudServer, doAuth, hasLoginAccount and LogoutServer so the
	 * service knows which backend to use.
	 */
	private static final int TYPE_BAIDU = 2;
	/**
	 * Client id sent with every file request and with callback registration; setCloudService and
	 * doAuth pass the same text as a literal.
	 */
	private static final String AppId = "Backuptool_Baidu";
	/**
	 * Holds only the most recent task given to request(); each call overwrites it.
	 */
	private RequestTask mTask;
	/**
	 * Shared instance from newInstance; cleared in unbindService.
	 */
	private static BaiduCloudRequestHelper mBaiduCloudReqHelper = null;

	/**
	 * Folder text matched anywhere inside a row's fullPath by ListFolderfromDB.
	 */
	private String BaiduFolder = "/Baidu/apps/Contacts_App/Backup/";
	/**
	 * Tracks whether mCallback is registered with the service, so register and unregister each act
	 * only once per toggle.
	 */
	private  boolean isResgister=false;

	public BaiduCloudRequestHelper(Context context) {
		super(context);
	}

	/**
	 * Synchronized so concurrent first calls still create a single helper; a later call's context
	 * is ignored while the instance exists.
	 */
	public static synchronized CloudRequestHelper newInstance(Context context) {
		if (mBaiduCloudReqHelper == null) {
			mBaiduCloudReqHelper = new BaiduCloudRequestHelper(context);
		}
		return mBaiduCloudReqHelper;
	}

	@Override
	public void request(RequestTask task) {
		mTask = task;
		// The inherited listener is replaced with this task's callback before the request is sent.
		mCloudCallbackListener = task.getCallback();
		try {
			// Unknown task IDs fall to default and send nothing. Upload and download use both
			// paths; cancel-upload and delete read the target path; cancel-download, create-folder
			// and file-list read the source path.
			switch (task.getTastID()) {
			case REQ_TYPE_FILELIST:
				MyLogger.logD(CLASS_NAME, "Baidu REQ_TYPE_FILELIST=========");
				reqFileList(task.getStrSourceFullPath());
				break;
			case REQ_TYPE_UPLOADFILE:
				MyLogger.logD(CLASS_NAME, "Baidu REQ_TYPE_UPLOADFILE");
				reqUploadFileToCloud(task.getStrSourceFullPath(),
						task.getStrTargetFullPath());
				break;
			case REQ_TYPE_CANCELUPLOAD:
				MyLogger.logD(CLASS_NAME, "Baidu REQ_TYPE_CANCELUPLOAD");
				reqCancelupload(task.getStrTargetFullPath());
				break;
			case REQ_TYPE_DOWNLOADFILE:
				MyLogger.logD(CLASS_NAME, "Baidu REQ_TYPE_DOWNLOADFILE");
				reqDownloadFileFromCloud(task.getStrSourceFullPath(),
						task.getStrTargetFullPath());
				break;
			case REQ_TYPE_CANCELDOWNLOAD:
				MyLogger.logD(CLASS_NAME, "Baidu REQ_TYPE_CANCELDOWNLOAD");
				reqCanceldownload(task.getStrSourceFullPath());
				break;
			case REQ_TYPE_CREATEFLODER:
				MyLogger.logD(CLASS_NAME, "Baidu REQ_TYPE_CREATEFLODER");
				reqCreateFolder(task.getStrSourceFullPath());
				break;
			case REQ_TYPE_DELETEFILE:
				MyLogger.logD(CLASS_NAME, "Baidu REQ_TYPE_DELETEFILE");
				reqDelete(task.getStrTargetFullPath());
				break;
			default:
				break;
			}
		} catch (RemoteException e) {
			// The exception is only logged, so the caller of request() never learns that sending
			// failed.
			Log.w(CLASS_NAME, "Send request to http request service error", e);
		}
	}

	@Override
	public void unbindService() {
		super.unbindService();
		// Cleared so the next newInstance builds a fresh helper for a new binding.
		mBaiduCloudReqHelper = null;
	}

	@Override
	protected void setCloudService() throws RemoteException {

		if (icloudService != null)
			icloudService.setCloudServer("Backuptool_Baidu",TYPE_BAIDU);
		else
			iCloudSevNull();		
	}

	@Override
	protected void setRegisterCallBack() throws RemoteException {
		if (icloudService != null) {
			// The flag is set only after registerCallback returns, so a thrown RemoteException
			// leaves it false and a later call retries.
			if(!isResgister){
			icloudService.registerCallback(AppId, mCallback);
			isResgister = true;
					MyLogger.logD(CLASS_NAME,"Baidu Register ="+isResgister); 
		}
		} else
			iCloudSevNull();		
	}

	@Override
	protected void unregisterCallback() throws RemoteException {
		if (icloudService != null){
			// Unregisters only if this helper registered earlier; otherwise the call does nothing.
			if(isResgister){
							
		icloudService.unregisterCallback(AppId, mCallback);
			
			isResgister = false;
			 MyLogger.logD(CLASS_NAME,"Baidu unRegister ="+isResgister); 
			}
		}
		else
			iCloudSevNull();	
	}

	@Override
	public void doAuth() throws RemoteException {
		if (icloudService != null){
		// Authentication starts only when no TYPE_BAIDU account is logged in; a
		// NullPointerException from doAuth is printed and swallowed.
		if(!icloudService.hasLoginAccount(TYPE_BAIDU)){
			try {
					icloudService.doAuth("Backuptool_Baidu",TYPE_BAIDU);
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
		
		}}
		else
			iCloudSevNull();		
	}

	@Override
	public void reqFileList(String strFullPath) throws RemoteException {
		if (icloudService != null)
			icloudService.reqFileList(AppId, strFullPath);
		else
			iCloudSevNull();		
	}
	
	@Override
	public void logoutServer() throws RemoteException {
		if (icloudService != null)
			icloudService.LogoutServer(TYPE_BAIDU);
		else
			iCloudSevNull();	
	}
	
	
	@Override
	public void reqUploadFileToCloud(String strSourceFullPath,
			String strTargetFullPath) throws RemoteException {
		// Null paths are only logged; the request is still sent with the null value.
		if(strSourceFullPath==null)
			MyLogger.logD(CLASS_NAME,"Nullpoint reqUploadFileToCloud->strSourceFullPath");
		if(strTargetFullPath==null)
			MyLogger.logD(CLASS_NAME,"Nullpoint reqUploadFileToCloud->strTargetFullPath");	
		if (icloudService != null)
			icloudService.reqUploadFileToCloud(AppId, strSourceFullPath,
					strTargetFullPath);
		else
			iCloudSevNull();		
	}

	@Override
	public void reqCancelupload(String strUploadFullPath)
			throws RemoteException {
		if(strUploadFullPath==null)
			MyLogger.logD(CLASS_NAME,"Nullpoint reqCancelupload->strUploadFullPath");	
		if (icloudService != null)
			icloudService.reqCancelUpload(AppId, strUploadFullPath);
		else
			iCloudSevNull();		
	}

	@Override
	public void reqCanceldownload(String strdownloadFullPath)
			throws RemoteException {
		if(strdownloadFullPath==null)
			MyLogger.logD(CLASS_NAME,"Nullpoint reqCanceldownload->strdownloadFullPath");	
		if (icloudService != null)
			icloudService.reqCanceldownload(AppId, strdownloadFullPath);
		else
			iCloudSevNull();		
	}

	@Override
	public void reqDownloadFileFromCloud(String strSourceFullPath,
			String strTargetFullPath) throws RemoteException {
		if(strSourceFullPath==null)
			MyLogger.logD(CLASS_NAME,"Nullpoint reqDownloadFileFromCloud->strSourceFullPath");
		if(strTargetFullPath==null)
			MyLogger.logD(CLASS_NAME,"Nullpoint reqDownloadFileFromCloud->strTargetFullPath");	
		if (icloudService != null)
			icloudService.reqDownloadFileFromCloud(AppId, strSourceFullPath,
					strTargetFullPath);
		else
			iCloudSevNull();		
	}

	@Override
	public void reqCreateFolder(String strFullPath) throws RemoteException {
		if (icloudService != null)
			icloudService.reqCreateFolder(AppId, strFullPath);
		else
			iCloudSevNull();		
	}

	@Override
	public void reqDelete(String strFullPath) throws RemoteException {
		if (icloudService != null)
			icloudService.reqDelete(AppId, strFullPath);
		else
			iCloudSevNull();
		
	}

	@Override
	public boolean hasLoginAccount() throws RemoteException {
		boolean isLogin = false;
		// Stays false when the service is not bound.
		if (icloudService != null)
			isLogin = icloudService.hasLoginAccount(TYPE_BAIDU);
		else
			iCloudSevNull();
		return isLogin;
	}

	@Override
	public String GetSupportServerName() throws RemoteException {
		String accountName = "";
		// Stays the empty string when the service is not bound.
		if (icloudService != null)
			accountName = icloudService.GetSupportServerName();
		else
			iCloudSevNull();
		return accountName;
	}

	@Override
	public String getTaskServiceType() {

		return "Baidu-->";
	}

	@Override
	public void reqQuota() throws RemoteException {
		if (icloudService != null)
			icloudService.reqQuota(AppId);
		else
			iCloudSevNull();		
	}
	
	@Override
	List<FolderInfo> ListFolderfromDB() {

		// The pattern wraps the folder in % wildcards, so a LIKE match succeeds for any path that
		// contains it, e.g. "/x/Baidu/apps/Contacts_App/Backup/a.vcf".
		String fullname = "%" + BaiduFolder + "%";

		List<FolderInfo> data = new ArrayList<FolderInfo>();
		ContentResolver resolver = mContext.getContentResolver();
		Uri uris = CloudStoreInfo.AccountContextInfoColumns.BAIDU_CONTENT_URI;

		String slelection = "fullPath"
				+ " like ?";

		final Cursor cursor = resolver.query(uris,
				CloudStoreInfo.Account_Context_Projection, slelection,
				new String[] { fullname }, null);
		int Rid = cursor
				.getColumnIndex("_id");
		MyLogger.logD(CLASS_NAME, "cursor.getCount()=" + cursor.getCount()
				+ " Rid=" + Rid);

		// With zero rows the loop is skipped and an empty list is returned.
		if (cursor.getCount() > 0) {

			final int fullPathNameIndex = cursor
					.getColumnIndex("fullPath");
			final int sizeIndex = cursor
					.getColumnIndex("Size");
			cursor.getColumnIndex("Folder_File_Type");
			final int asscoudIndex = cursor
					.getColumnIndex("CloudServer");
			final int dateTimeIndex = cursor
					.getColumnIndex("LastModified");
			final int nameIndex = cursor
					.getColumnIndex("DisplayName");

			cursor.moveToFirst();
			// The loop runs getCount() times, and the update clause moves the cursor forward after
			// each row.
			for (int i = 0; i < cursor.getCount(); i++, cursor
					.moveToNext()) {
				FolderInfo item = new FolderInfo();
				item.cloudServer = cursor.getString(asscoudIndex);
				item.fullPath = cursor.getString(fullPathNameIndex);
				item.size = cursor.getInt(sizeIndex);
				// The stored LastModified value is multiplied by 1000 before formatting, e.g. 1500
				// becomes 1500000.
				item.time = Utils.convertDate(mContext,
						cursor.getLong(dateTimeIndex) * 1000L);
				item.name = cursor.getString(nameIndex);
				data.add(item);
				MyLogger.logD(CLASS_NAME, "ListFolderfromDB info:"
						+ item.toString());
			}
		}

		cursor.close();

		return data;

	}
}
