/*
 * Binds to a remote cloud agent service and relays its results to a CloudCallback listener.
 * startRequest either runs a RequestTask at once when bound, or starts a bind that carries the
 * task. When RequestServiceConnection connects, it obtains the service interface, lets the
 * subclass set up the service and register callbacks on the first bind, marks the helper bound and
 * then runs the pending task. The mCallback stub forwards each result, progress or cancel event to
 * the listener. mIsBound, icloudService and mConnection are shared by the request path, unbinding
 * and the connection callbacks, and mRequestLock orders startRequest against unbindService.
 */
package com.melrolia.backuptool.CloudClient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.melrolia.backuptool.CloudClient.module.FolderInfo;
import com.melrolia.backuptool.CloudClient.module.RequestTask;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent.service.ICloudServiceCallBack;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public abstract class CloudRequestHelper {
	protected static final String TAG = "BaiduCloudRequestHelper";
	public static final int REQ_TYPE_FILELIST 			= 0;
	public static final int REQ_TYPE_UPLOADFILE 		= 1;
	public static final int REQ_TYPE_CANCELUPLOAD 		= 2;
	public static final int REQ_TYPE_DOWNLOADFILE 		= 3;
	public static final int REQ_TYPE_CANCELDOWNLOAD 	= 4;
	public static final int REQ_TYPE_CREATEFLODER 		= 5;
	public static final int REQ_TYPE_DELETEFILE 		= 6;
	
    /**
     * True from the first connection that finishes setup until unbind or disconnect; startRequest
     * reads it to choose between calling request directly and binding first.
     */
    public boolean mIsBound = false;
	/**
	 * Taken from the binder in onServiceConnected and cleared on unbind or disconnect.
	 */
	public ICloudService icloudService = null;
	
	/**
	 * Connection from the latest bind call; an earlier connection that finishes after being
	 * replaced unbinds itself.
	 */
	protected ServiceConnection mConnection;
	protected Context mContext;
	protected CloudCallback mCloudCallbackListener;
	/**
	 * Keeps the bound check in startRequest from interleaving with unbindService clearing the
	 * binding.
	 */
	private ReentrantLock mRequestLock = new ReentrantLock();

	public CloudRequestHelper(Context context) {
		mContext = context;
	}

	public CloudCallback getCloudCallback() {
		return mCloudCallbackListener;
	}

	public void setCloudCallback(CloudCallback mCloudCallback) {
		this.mCloudCallbackListener = mCloudCallback;
	}

	public abstract boolean hasLoginAccount() throws RemoteException;
	
	/**
	 * Returns false both when no account is logged in and when the remote check throws.
	 */
	public boolean isLoginAccount() {
		boolean isLogin = false;
		try {
			isLogin = hasLoginAccount();
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
		return isLogin;
	}
	
	/**
	 * When bound, the task runs on the calling thread; otherwise it runs later from
	 * onServiceConnected, and in both cases results come back through mCallback.
	 */
	public void startRequest(RequestTask task) {
		mRequestLock.lock();
		if(mIsBound)
			request(task);
		else {
			bindService(task);
		} 
		mRequestLock.unlock();
	}
	
	public abstract void request(RequestTask task);
	
	protected abstract void setCloudService() throws RemoteException;
	
	public abstract String getTaskServiceType();
	
	/**
	 * Binds without a task and returns at once if already bound or no context is set; the intent
	 * names the interface class as its action and sets a package, so the service intent is
	 * explicit.
	 */
	public void bindService() {
		if (mIsBound || mContext == null) {
			return;
		}
		Intent returnIt = new Intent();
		MyLogger.logD(TAG, "" + getTaskServiceType() + " Name=" + ICloudService.class.getName());
		returnIt.setAction(ICloudService.class.getName()).setPackage("com.melrolia.cloudagent");
		mConnection = new RequestServiceConnection(null);
		mContext.bindService(returnIt, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * Binds even when already bound and replaces mConnection; this new connection runs the task on
	 * connect, and an older one that connects later unbinds itself.
	 */
	public void bindService(RequestTask task) {
		if (mContext == null) {
			return;
		}
		Intent returnIt = new Intent();
		MyLogger.logD(TAG, "" + getTaskServiceType() + " Name=" + ICloudService.class.getName());
		returnIt.setAction(ICloudService.class.getName()).setPackage("com.melrolia.cloudagent");
		mConnection = new RequestServiceConnection(task);
		mContext.bindService(returnIt, mConnection, Context.BIND_AUTO_CREATE);
	}

	public void finish() {

		unbindService();
	}

	protected abstract void doAuth() throws RemoteException;

	public abstract void logoutServer() throws RemoteException;
	
	public abstract String GetSupportServerName() throws RemoteException;
	
	/**
	 * Unregisters the callback while the interface is still set, then drops the interface, unbinds
	 * the current connection and clears mIsBound; when icloudService is null, nothing is unbound
	 * and mIsBound keeps its value.
	 */
	public void unbindService() {
		mRequestLock.lock();
		if (!mIsBound) {
			// The release at the end is not reached on this path, so the lock is released here.
			mRequestLock.unlock();
			return;
		}
		MyLogger.logD(TAG, "" + getTaskServiceType() + "unbindService");
		try {
			if (icloudService != null) {
				try {
					unregisterCallback();
				} catch (RemoteException e) {
					e.printStackTrace();
				}

				if (mConnection != null) {
					if (icloudService != null) {
						icloudService = null;
					}
					
					mContext.unbindService(mConnection);
					mIsBound = false;
				}
				
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		mRequestLock.unlock();
	}

	protected abstract void unregisterCallback() throws RemoteException;

	protected abstract void setRegisterCallBack() throws RemoteException;
	
	public abstract void reqFileList(String FilePath) throws RemoteException;
	
	public abstract void reqUploadFileToCloud(String srcFilePath, String cloudFolderPath) throws RemoteException;
	public abstract void reqDownloadFileFromCloud(String fileName, String downloadToPath) throws RemoteException;
	public abstract void reqCancelupload(String FilePath) throws RemoteException;
	public abstract void reqCanceldownload(String FilePath) throws RemoteException;
	public abstract void reqCreateFolder(String FilePath) throws RemoteException;
	public abstract void reqDelete(String FilePath) throws RemoteException;
	public abstract void reqQuota() throws RemoteException;
	abstract List<FolderInfo> ListFolderfromDB();

	/**
	 * Logs that icloudService is null; protected so subclasses can report a missing interface.
	 */
	protected void iCloudSevNull() {
		MyLogger.logD(TAG, "icloudService is null");
	}

	/**
	 * Each implemented method logs the event and passes it on to mCloudCallbackListener, and the
	 * empty ones ignore the event; calls arrive on a binder thread, and the listener is used
	 * without a null check, so it must be set before requests are made.
	 */
	public ICloudServiceCallBack mCallback = new ICloudServiceCallBack.Stub() {

		@Override
		public void resUserInfo(String appid, String data)
				throws RemoteException {

		}

		@Override
		public void resListFiles(String appid, int iStatus)
				throws RemoteException {
			MyLogger.logD(TAG, "" + getTaskServiceType() + "resListFiles -- appid:"
					+ appid + "--iState:" + iStatus + "~~~~~~~~~~~~");
			mCloudCallbackListener.getListFilesCallback(iStatus);
		}

		@Override
		public void resOpenFile(String appid, int iState, String strFileName,
				String strMIMEType) throws RemoteException {

		}

		@Override
		public void resDownloaded(String appid, int iState,
				String strTargetFileName) throws RemoteException {
			MyLogger.logD(TAG, "" + getTaskServiceType() + "resDownloaded -- appid:"
					+ appid + "--iState:" + iState + "--strTargetFileName:"
					+ strTargetFileName);
			mCloudCallbackListener.downloadFileCallback(iState, strTargetFileName);
		}

		@Override
		public void resUploaded(String appid, int iState,
				String strTargetFileName) throws RemoteException {

			MyLogger.logD(TAG, "" + getTaskServiceType() + "resUploaded -- appid:"
					+ appid + "--iState:" + iState + "--strTargetFileName:"
					+ strTargetFileName);
			mCloudCallbackListener.uploadFileCallback(iState, strTargetFileName);
		}

		@Override
		public void resCreateFolder(String appid, int iStatus,
				String strTargetFileName) throws RemoteException {
			MyLogger.logD(TAG, "" + getTaskServiceType() + "resCreateFolder -- appid:"
					+ appid + "--iStatus:" + iStatus + "--strTargetFileName:"
					+ strTargetFileName);
			mCloudCallbackListener.createFloder(iStatus, strTargetFileName);
		}

		@Override
		public void resRename(String appid, int iStatus, String strTargetFileName)
				throws RemoteException {

		}

		@Override
		public void resDelete(String appid, int iStatus) throws RemoteException {
			mCloudCallbackListener.deleteFile(iStatus);
		}

		@Override
		public void resThumbnailPath(String appid, int iStatus, String strFileName)
				throws RemoteException {

		}

		@Override
		public void resDownloadprogress(String appid, int iState, int prgsize,
				String SourceFile, String TargetFile) throws RemoteException {
			MyLogger.logD(TAG, "" + getTaskServiceType() + "resDownloadprogress -- appid:"
					+ appid + "--iStatus:" + iState + "--progress:" + prgsize);
			// The state code and progress size are passed on unchanged.
			mCloudCallbackListener.downloadProgressCallback(iState, prgsize);
		}

		@Override
		public void resUploadprogress(String appid, int iState, int prgsize,
				String SourceFile, String TargetFile) throws RemoteException {
			MyLogger.logD(TAG, "" + getTaskServiceType() + "resUploadprogress -- appid:"
					+ appid + "--iState:" + iState + "--progress:" + prgsize);
			mCloudCallbackListener.uploadProgressCallback(iState, prgsize);
		}

		@Override
		public void resDownloadcancel(String appid, int iState, int prgsize,
				String SourceFile, String TargetFile) throws RemoteException {
			MyLogger.logD(TAG, "" + getTaskServiceType() + "resDownloadcancel -- appid:"
					+ appid + "--iState:" + iState + "--progress:" + prgsize
					+ "---SourceFile" + SourceFile);
			// Both the source and target paths are forwarded with the cancel state.
			mCloudCallbackListener.resDownloadcancelCallback(iState, prgsize,
					SourceFile, TargetFile);
		}

		@Override
		public void resUploadcancel(String appid, int iState, int prgsize,
				String SourceFile, String TargetFile) throws RemoteException {
			MyLogger.logD(TAG, "" + getTaskServiceType() + "resuploadcancel -- appid:"
					+ appid + "--iState:" + iState + "--progress:" + prgsize
					+ "---SourceFile" + SourceFile);
			mCloudCallbackListener.resUploadcancelCallback(iState, prgsize,
					SourceFile, TargetFile);
		}

		@Override
		public void resShareLink(String appid, int iState, String strFullPath)
				throws RemoteException {

		}

		@Override
		public void resQuota(String appid, int iState, long usage, long limit)
				throws RemoteException {
			MyLogger.logD(TAG,
					"" + getTaskServiceType() + "resQuota -- appid:" + appid + "--iState:"
							+ iState + "--usage:" + usage + "---limit" + limit);
			// Usage and limit are passed through as the longs received.
			mCloudCallbackListener.resQuota(iState, usage, limit);
		}

		@Override
		public void serverLoginout() throws RemoteException {
		}
		
	};
	
	/**
	 * Holds at most one task, which runs once the service connects; a null task, from the
	 * no-argument bindService, only sets up the binding.
	 */
	class RequestServiceConnection implements ServiceConnection {
		private RequestTask mTask;
		
		public RequestServiceConnection(RequestTask task) {
			mTask = task;
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			MyLogger.logD(TAG, "" + getTaskServiceType() + "onServiceDisconnected");
			mIsBound = false;
			icloudService = null;
	        mConnection = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// A connection that completes while an interface is already held keeps the existing
			// one.
			if (icloudService == null) {
				icloudService = ICloudService.Stub.asInterface(service);
			}
			if (icloudService != null) {
				// The listener learns of the binding before setup and before the pending request
				// runs.
				if(null != mCloudCallbackListener){
					mCloudCallbackListener.hasBound(true);
				}
				MyLogger.logD(TAG, "" + getTaskServiceType() + " onServiceConnected ");
				try {
					// Setup and callback registration run only while not yet bound; a later
					// connection for another task goes straight to its request.
					if(!mIsBound){	
						setCloudService();
						setRegisterCallBack();
					}
					mIsBound = true;
					if(mTask != null) {
						request(mTask);
					}
					// If a newer bind replaced mConnection, this connection unbinds itself after
					// running its task.
					if (mConnection != null && mConnection != this) {
						mContext.unbindService(this);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
			}
		}
	}
}
