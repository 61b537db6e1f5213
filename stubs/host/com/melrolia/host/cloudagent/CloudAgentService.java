// Stands in for the cloud agent app's service (action com.melrolia.cloudagent.service.ICloudService):
// each server is a local folder (CloudAgent.getServerFolder). Requests run in order on one worker
// thread and answer through the callback that the app registered for its app id, with the result
// codes of CloudError; list, upload, create folder and delete keep the agent's provider in step.
// Several paths in one request are joined with ";;", as the app joins them. The service outlives
// a test's phone (see CloudAgent.install), so it reaches the phone of the moment (its provider,
// network and broadcasts) through the current application, not through its own context.
package com.melrolia.host.cloudagent;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.cloudagent.service.ICloudService;
import com.melrolia.cloudagent.service.ICloudServiceCallBack;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class CloudAgentService extends Service {
	private static final String CLASS_TAG = "BackupRestore/CloudAgentService";

	// Result codes, as in the app's CloudError
	private static final int SUCCESS = 0;
	private static final int FAIL = 1;
	private static final int FILENOTFOND = 2;
	private static final int CONNECTFAIL = 3;
	private static final int THEFILEISNOTPRESENTONSERVER = 5;
	private static final int CLOUD_DOWNLOADING = 6;
	private static final int CLOUD_UPLOADING = 7;
	private static final int CLOUD_DOWNLOAD_CANCEL = 8;
	private static final int CLOUD_UPLOAD_CANCEL = 9;

	private static final int CHUNK = 8192;

	private final HashMap<String, Integer> mServerTypes = new HashMap<String, Integer>();
	private final HashMap<String, ICloudServiceCallBack> mCallbacks = new HashMap<String, ICloudServiceCallBack>();
	private final List<Transfer> mTransfers = new ArrayList<Transfer>();
	private final Object mIdleLock = new Object();
	private int mPending = 0;
	private ExecutorService mWorker;

	private static class Transfer {
		String mAppId;
		boolean mUpload;
		String mSource;
		String mTarget;
		volatile boolean mCancelled;
		int mProgress = -1;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mWorker = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "CloudAgentWorker");
				t.setDaemon(true);
				return t;
			}
		});
	}

	@Override
	public void onDestroy() {
		mWorker.shutdownNow();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	void awaitIdle() throws InterruptedException {
		synchronized (mIdleLock) {
			while (mPending > 0) {
				mIdleLock.wait();
			}
		}
	}

	private void enqueue(final Runnable work) {
		synchronized (mIdleLock) {
			mPending++;
		}
		mWorker.execute(new Runnable() {
			@Override
			public void run() {
				try {
					work.run();
				} catch (RuntimeException e) {
					MyLogger.logE(CLASS_TAG, "request failed: " + e);
				} finally {
					synchronized (mIdleLock) {
						mPending--;
						mIdleLock.notifyAll();
					}
				}
			}
		});
	}

	private final ICloudService.Stub mBinder = new ICloudService.Stub() {
		@Override
		public void setCloudServer(String appId, int serverType) {
			synchronized (mServerTypes) {
				mServerTypes.put(appId, serverType);
			}
		}

		@Override
		public void registerCallback(String appId, ICloudServiceCallBack callback) {
			synchronized (mCallbacks) {
				mCallbacks.put(appId, callback);
			}
		}

		@Override
		public void unregisterCallback(String appId, ICloudServiceCallBack callback) {
			synchronized (mCallbacks) {
				if (mCallbacks.get(appId) == callback) {
					mCallbacks.remove(appId);
				}
			}
		}

		@Override
		public boolean hasLoginAccount(int serverType) {
			return CloudAgent.getServerName(serverType) != null && CloudAgent.isSignedIn(serverType);
		}

		@Override
		public void doAuth(String appId, int serverType) {
			if (CloudAgent.getServerName(serverType) == null) {
				return;
			}
			CloudAgent.setSignedIn(serverType, true);
			RuntimeEnvironment.getApplication().sendBroadcast(
					new Intent(CloudAgent.REGISTER_STATUS_ACTION));
		}

		@Override
		public void LogoutServer(int serverType) {
			if (CloudAgent.getServerName(serverType) != null) {
				CloudAgent.setSignedIn(serverType, false);
			}
		}

		@Override
		public String GetSupportServerName() {
			return "Baidu,SugarSync";
		}

		@Override
		public void reqFileList(final String appId, final String strFullPath) {
			enqueue(new Runnable() {
				@Override
				public void run() {
					listFiles(appId, strFullPath);
				}
			});
		}

		@Override
		public void reqUploadFileToCloud(String appId, String strSourceFullPath,
				String strTargetFullPath) {
			startTransfer(appId, true, strSourceFullPath, strTargetFullPath);
		}

		@Override
		public void reqCancelUpload(String appId, String strUploadFullPath) {
			cancelTransfer(appId, true, strUploadFullPath);
		}

		@Override
		public void reqDownloadFileFromCloud(String appId, String strSourceFullPath,
				String strTargetFullPath) {
			startTransfer(appId, false, strSourceFullPath, strTargetFullPath);
		}

		@Override
		public void reqCanceldownload(String appId, String strdownloadFullPath) {
			cancelTransfer(appId, false, strdownloadFullPath);
		}

		@Override
		public void reqCreateFolder(final String appId, final String strFullPath) {
			enqueue(new Runnable() {
				@Override
				public void run() {
					createFolder(appId, strFullPath);
				}
			});
		}

		@Override
		public void reqDelete(final String appId, final String strFullPath) {
			enqueue(new Runnable() {
				@Override
				public void run() {
					delete(appId, strFullPath);
				}
			});
		}

		@Override
		public void reqQuota(final String appId) {
			enqueue(new Runnable() {
				@Override
				public void run() {
					quota(appId);
				}
			});
		}
	};

	private int serverType(String appId) {
		synchronized (mServerTypes) {
			Integer type = mServerTypes.get(appId);
			return type == null ? -1 : type.intValue();
		}
	}

	private ICloudServiceCallBack callback(String appId) {
		synchronized (mCallbacks) {
			return mCallbacks.get(appId);
		}
	}

	// SUCCESS when the app id names a server, the network is up and the server is signed in
	private int check(String appId) {
		int type = serverType(appId);
		if (CloudAgent.getServerName(type) == null) {
			return FAIL;
		}
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return CONNECTFAIL;
		}
		return CloudAgent.isSignedIn(type) ? SUCCESS : FAIL;
	}

	// The file behind a cloud path of the app id's server, or null for a path outside it
	private File resolve(String appId, String cloudPath) {
		String prefix = "/" + CloudAgent.getServerName(serverType(appId));
		if (cloudPath == null || !(cloudPath.equals(prefix) || cloudPath.startsWith(prefix + "/"))) {
			return null;
		}
		return CloudAgent.getFile(cloudPath);
	}

	private static String trim(String cloudPath) {
		while (cloudPath.length() > 1 && cloudPath.endsWith("/")) {
			cloudPath = cloudPath.substring(0, cloudPath.length() - 1);
		}
		return cloudPath;
	}

	private static List<String> split(String paths) {
		List<String> list = new ArrayList<String>();
		if (paths != null) {
			for (String path : paths.split(";;")) {
				if (path.length() > 0) {
					list.add(path);
				}
			}
		}
		return list;
	}

	private Uri serverUri(String appId) {
		return Uri.parse("content://" + CloudAgent.AUTHORITY + "/content/"
				+ CloudAgent.getServerName(serverType(appId)));
	}

	// Drops the rows of everything below cloudPath, and with itself that of cloudPath too
	private void deleteRows(ArrayList<ContentProviderOperation> ops, String appId,
			String cloudPath, boolean itself) {
		String below = cloudPath + "/";
		ops.add(ContentProviderOperation.newDelete(serverUri(appId))
				.withSelection("fullPath = ? OR substr(fullPath, 1, ?) = ?", new String[] {
						itself ? cloudPath : below, String.valueOf(below.length()), below })
				.build());
	}

	private void putRow(ArrayList<ContentProviderOperation> ops, String appId, String cloudPath,
			File file) {
		ops.add(ContentProviderOperation.newDelete(serverUri(appId))
				.withSelection("fullPath = ?", new String[] { cloudPath }).build());
		ContentValues values = new ContentValues();
		values.put("fullPath", cloudPath);
		values.put("DisplayName", file.getName());
		values.put("Folder_File_Type", file.isDirectory() ? 1 : 2);
		values.put("Size", file.isDirectory() ? 0 : file.length());
		values.put("LastModified", file.lastModified() / 1000);
		ops.add(ContentProviderOperation.newInsert(serverUri(appId)).withValues(values).build());
	}

	private void putRows(ArrayList<ContentProviderOperation> ops, String appId, String cloudPath,
			File folder) {
		File[] children = folder.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			String childPath = cloudPath + "/" + child.getName();
			putRow(ops, appId, childPath, child);
			if (child.isDirectory()) {
				putRows(ops, appId, childPath, child);
			}
		}
	}

	// Changes the provider in one batch, which it applies as a whole
	private void apply(ArrayList<ContentProviderOperation> ops) {
		try {
			RuntimeEnvironment.getApplication().getContentResolver().applyBatch(CloudAgent.AUTHORITY,
					ops);
		} catch (RemoteException e) {
			MyLogger.logE(CLASS_TAG, "rows: " + e);
		} catch (OperationApplicationException e) {
			MyLogger.logE(CLASS_TAG, "rows: " + e);
		}
	}

	private void putRow(String appId, String cloudPath, File file) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		putRow(ops, appId, cloudPath, file);
		apply(ops);
	}

	private static long usage(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += usage(child);
			}
		}
		return size;
	}

	private static boolean deleteAll(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteAll(child);
			}
		}
		return file.delete();
	}

	// Lists a folder and all below it into the provider, replacing what was there
	private void listFiles(String appId, String fullPath) {
		int state = check(appId);
		if (state == SUCCESS) {
			File folder = resolve(appId, fullPath);
			if (folder == null) {
				state = FAIL;
			} else {
				String cloudPath = trim(fullPath);
				ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
				deleteRows(ops, appId, cloudPath, false);
				putRows(ops, appId, cloudPath, folder);
				apply(ops);
			}
		}
		MyLogger.logD(CLASS_TAG, "list " + fullPath + ": " + state);
		ICloudServiceCallBack cb = callback(appId);
		try {
			if (cb != null) {
				cb.resListFiles(appId, state);
			}
		} catch (RemoteException e) {
			MyLogger.logE(CLASS_TAG, "resListFiles: " + e);
		}
	}

	private void createFolder(String appId, String fullPath) {
		int state = check(appId);
		if (state == SUCCESS) {
			File folder = resolve(appId, fullPath);
			if (folder == null || !(folder.isDirectory() || folder.mkdirs())) {
				state = FAIL;
			} else {
				putRow(appId, trim(fullPath), folder);
			}
		}
		MyLogger.logD(CLASS_TAG, "create folder " + fullPath + ": " + state);
		ICloudServiceCallBack cb = callback(appId);
		try {
			if (cb != null) {
				cb.resCreateFolder(appId, state, fullPath);
			}
		} catch (RemoteException e) {
			MyLogger.logE(CLASS_TAG, "resCreateFolder: " + e);
		}
	}

	private void delete(String appId, String fullPaths) {
		int state = check(appId);
		if (state == SUCCESS) {
			List<String> paths = split(fullPaths);
			if (paths.isEmpty()) {
				state = FAIL;
			}
			for (String path : paths) {
				File file = resolve(appId, path);
				if (file == null) {
					state = FAIL;
				} else if (!file.exists()) {
					state = THEFILEISNOTPRESENTONSERVER;
				} else if (!deleteAll(file)) {
					state = FAIL;
				} else {
					ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
					deleteRows(ops, appId, trim(path), true);
					apply(ops);
				}
			}
		}
		MyLogger.logD(CLASS_TAG, "delete " + fullPaths + ": " + state);
		ICloudServiceCallBack cb = callback(appId);
		try {
			if (cb != null) {
				cb.resDelete(appId, state);
			}
		} catch (RemoteException e) {
			MyLogger.logE(CLASS_TAG, "resDelete: " + e);
		}
	}

	private void quota(String appId) {
		int state = check(appId);
		long usage = 0;
		long limit = 0;
		if (state == SUCCESS) {
			int type = serverType(appId);
			usage = usage(CloudAgent.getServerFolder(type));
			limit = CloudAgent.getLimit(type);
		}
		ICloudServiceCallBack cb = callback(appId);
		try {
			if (cb != null) {
				cb.resQuota(appId, state, usage, limit);
			}
		} catch (RemoteException e) {
			MyLogger.logE(CLASS_TAG, "resQuota: " + e);
		}
	}

	private void startTransfer(String appId, boolean upload, String source, String target) {
		final Transfer t = new Transfer();
		t.mAppId = appId;
		t.mUpload = upload;
		t.mSource = source;
		t.mTarget = target;
		synchronized (mTransfers) {
			mTransfers.add(t);
		}
		enqueue(new Runnable() {
			@Override
			public void run() {
				try {
					transfer(t);
				} finally {
					synchronized (mTransfers) {
						mTransfers.remove(t);
					}
				}
			}
		});
	}

	// Marks the matching upload or download, queued or running, as cancelled; the transfer then
	// answers the cancel. With none to cancel, the cancel fails at once.
	private void cancelTransfer(final String appId, final boolean upload, final String path) {
		synchronized (mTransfers) {
			for (Transfer t : mTransfers) {
				if (t.mAppId.equals(appId) && t.mUpload == upload && !t.mCancelled && path != null
						&& (path.equals(t.mSource) || path.equals(t.mTarget))) {
					t.mCancelled = true;
					return;
				}
			}
		}
		enqueue(new Runnable() {
			@Override
			public void run() {
				reportCancel(appId, upload, FAIL, 0, path, null);
			}
		});
	}

	// An upload copies local files into a cloud folder, a download cloud files into a local
	// folder; each file keeps its name.
	private void transfer(Transfer t) {
		String appId = t.mAppId;
		String result = t.mTarget;
		boolean stopped = false;
		int state = check(appId);
		List<File> sources = new ArrayList<File>();
		File folder = null;
		if (state == SUCCESS) {
			folder = t.mUpload ? resolve(appId, t.mTarget)
					: (t.mTarget == null ? null : new File(t.mTarget));
			if (folder == null) {
				state = FAIL;
			}
			List<String> paths = split(t.mSource);
			if (paths.isEmpty()) {
				state = t.mUpload ? FILENOTFOND : THEFILEISNOTPRESENTONSERVER;
			}
			for (String path : paths) {
				File file = t.mUpload ? new File(path) : resolve(appId, path);
				if (file == null) {
					state = FAIL;
				} else if (!file.isFile()) {
					state = t.mUpload ? FILENOTFOND : THEFILEISNOTPRESENTONSERVER;
				} else {
					sources.add(file);
				}
			}
		}
		if (state == SUCCESS && !(folder.isDirectory() || folder.mkdirs())) {
			state = FAIL;
		}
		if (state == SUCCESS) {
			if (t.mUpload) {
				putRow(appId, trim(t.mTarget), folder);
			}
			long total = 0;
			for (File file : sources) {
				total += file.length();
			}
			long[] done = new long[] { 0 };
			for (File file : sources) {
				File dest = new File(folder, file.getName());
				try {
					stopped = !copy(t, file, dest, done, total);
				} catch (IOException e) {
					MyLogger.logE(CLASS_TAG, "copy " + file + ": " + e);
					state = FAIL;
				} catch (InterruptedException e) {
					stopped = true;
				}
				if (stopped || state != SUCCESS) {
					dest.delete();
					break;
				}
				if (t.mUpload) {
					result = trim(t.mTarget) + "/" + file.getName();
					putRow(appId, result, dest);
				} else {
					result = dest.getPath();
				}
				progress(t, total == 0 ? 100 : (int) (done[0] * 100 / total));
			}
		}
		MyLogger.logD(CLASS_TAG, (t.mUpload ? "upload " : "download ") + t.mSource + " -> "
				+ t.mTarget + ": " + (stopped ? "cancelled" : String.valueOf(state)));
		if (stopped) {
			reportCancel(appId, t.mUpload, SUCCESS, Math.max(t.mProgress, 0), t.mSource, t.mTarget);
			state = t.mUpload ? CLOUD_UPLOAD_CANCEL : CLOUD_DOWNLOAD_CANCEL;
			result = t.mTarget;
		}
		ICloudServiceCallBack cb = callback(appId);
		try {
			if (cb != null) {
				if (t.mUpload) {
					cb.resUploaded(appId, state, result);
				} else {
					cb.resDownloaded(appId, state, result);
				}
			}
		} catch (RemoteException e) {
			MyLogger.logE(CLASS_TAG, "transfer result: " + e);
		}
		// A cancel that came too late to stop the transfer
		if (t.mCancelled && !stopped) {
			reportCancel(appId, t.mUpload, FAIL, Math.max(t.mProgress, 0), t.mSource, t.mTarget);
		}
	}

	// Copies in chunks, reporting progress over all files of the transfer; false when cancelled
	private boolean copy(Transfer t, File from, File to, long[] done, long total)
			throws IOException, InterruptedException {
		InputStream in = new FileInputStream(from);
		OutputStream out = null;
		try {
			out = new FileOutputStream(to);
			byte[] buffer = new byte[CHUNK];
			int n;
			while (true) {
				if (t.mCancelled) {
					return false;
				}
				long delay = CloudAgent.getChunkDelay();
				if (delay > 0) {
					Thread.sleep(delay);
				}
				if ((n = in.read(buffer)) < 0) {
					break;
				}
				out.write(buffer, 0, n);
				done[0] += n;
				progress(t, (int) (done[0] * 100 / total));
			}
			return true;
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}
	}

	private void progress(Transfer t, int percent) {
		if (percent == t.mProgress) {
			return;
		}
		t.mProgress = percent;
		ICloudServiceCallBack cb = callback(t.mAppId);
		try {
			if (cb == null) {
				return;
			}
			if (t.mUpload) {
				cb.resUploadprogress(t.mAppId, CLOUD_UPLOADING, percent, t.mSource, t.mTarget);
			} else {
				cb.resDownloadprogress(t.mAppId, CLOUD_DOWNLOADING, percent, t.mSource, t.mTarget);
			}
		} catch (RemoteException e) {
			MyLogger.logE(CLASS_TAG, "progress: " + e);
		}
	}

	private void reportCancel(String appId, boolean upload, int state, int progress, String source,
			String target) {
		ICloudServiceCallBack cb = callback(appId);
		try {
			if (cb == null) {
				return;
			}
			if (upload) {
				cb.resUploadcancel(appId, state, progress, source, target);
			} else {
				cb.resDownloadcancel(appId, state, progress, source, target);
			}
		} catch (RemoteException e) {
			MyLogger.logE(CLASS_TAG, "cancel: " + e);
		}
	}
}
