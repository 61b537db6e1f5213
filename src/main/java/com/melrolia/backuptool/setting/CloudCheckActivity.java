/*
 * Shows the cloud-check screen and, each time it comes to the foreground without network access,
 * shows a one-button dialog whose OK closes the activity. A connectivity broadcast receiver is
 * registered in onCreate and unregistered in onDestroy, so it is live for the activity's whole
 * lifetime. While registered, it logs whether a mobile or wifi link is connected. The dialog goes
 * through the managed-dialog callbacks: showDialog with the confirm id leads to onCreateDialog
 * building it.
 */
package com.melrolia.backuptool.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.melrolia.backuptool.R;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

public class CloudCheckActivity extends Activity  {
	
	private static final String TAG = "BackupRestoreSelectStorageActivity";

	private final int DLG_NO_NETWORK_CONFIRM = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cloud_check);
		registerConnectReceiver();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// onResume runs on first start and on every return to the foreground, so the check repeats
		// each time the screen is shown.
		if(!Utils.isNetworkAvailable(this)) {
			showDialog(DLG_NO_NETWORK_CONFIRM);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; unregistering a receiver that was never
		// registered throws IllegalArgumentException.
		unregisterConnectReceiver();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		// Any id other than the confirm id leaves dialog null.
		switch(id) {
			case DLG_NO_NETWORK_CONFIRM: {
				dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.no_network)
                .setPositiveButton(R.string.btn_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	// Dismisses and then finishes, so confirming the message also
                            	// leaves this screen.
                            	dialog.dismiss();
                            	finish();
                            }
                        })
                .create();
				break;
			}
		}
		
		return dialog;
	}
	
	private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// getSystemService is called on the enclosing activity, not on the context argument.
			ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// A device may lack a mobile or wifi interface, in which case its info is null
			if ((mobNetInfo == null || !mobNetInfo.isConnected())
					&& (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
				// Reached only when neither link is connected; one connected mobile or wifi link
				// is enough for the else branch.
				MyLogger.logD(TAG,"unconnect");
			} else {
				MyLogger.logD(TAG, "connect");
			}
		}
	};

	private void registerConnectReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		// CONNECTIVITY_ACTION is broadcast when network connectivity changes.
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectionReceiver, intentFilter);

	}

	private void unregisterConnectReceiver() {
		if (connectionReceiver != null) {
			unregisterReceiver(connectionReceiver);
		}
	}
	
}
