/*
 * Shows the user the outcome of a cloud request. showResult maps a state code to a handler, and
 * each handler posts its work to the main looper. Only FAIL produces something visible, a short
 * toast; SUCCESS posts an empty task and other codes do nothing.
 */
package com.melrolia.backuptool.CloudClient.exception;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.melrolia.backuptool.R;

public class CloudError {
	/**
	 * Result state codes; showResult reacts only to SUCCESS and FAIL.
	 */
	public static final int SUCCESS = 0;
	public static final int FAIL = 1;
	public static final int FILENOTFOND = 2;
	public static final int CONNECTFAIL = 3;
	public static final int FILEISNOTSUPPORTTHUMNAIL = 4;
	public static final int THEFILEISNOTPRESENTONSERVER = 5;
	public static final int CLOUD_DOWNLOADING = 6;
	public static final int CLOUD_UPLOADING = 7;
	public static final int CLOUD_DOWNLOAD_CANCEL = 8;
	public static final int CLOUD_UPLOAD_CANCEL = 9;
	private Context mContext = null;

	public CloudError(Context context) {
		mContext = context;
	}

	/**
	 * reqType is not read, so every request type gets the same handling.
	 */
	public void showResult(int iState, int reqType) {
		switch (iState) {
		case FAIL:
			ResultFail();
			break;
		case SUCCESS:
			ResultSuccess();
			break;
		default:
			break;
		}
	}

	public void ResultSuccess() {
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// Nothing is shown on success
			}
		});
	}

	/**
	 * Posting to the main looper lets this be called from any thread.
	 */
	public void ResultFail() {
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// mContext must still be usable when the posted task runs on the main thread.
				Toast.makeText(mContext,
						mContext.getString(R.string.getfilelist_fail), Toast.LENGTH_SHORT)
						.show();
			}
		});
	}
}
