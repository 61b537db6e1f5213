/*
 * Home screen with two image buttons: backup opens BackupMainActivity, and restore opens
 * SelectStorageActivity with an "ap_action" extra set to "restore". onCreate checks whether a
 * named package is installed and stores the result in a static flag on Constants. onResume
 * refreshes two labels from stored backup and restore timestamps, so they show any operation
 * finished in another screen.
 */
package com.melrolia.backuptool;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolia.backuptool.utils.BackupRestorePreference;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.Utils;

public class MainActivity extends Activity implements View.OnClickListener{
	private static final String CLASS_TAG = "BackupRestore/MainActivity";
	private final static boolean DEBUG = false;
	
	private ImageView mBackupBtn;
	private ImageView mRestoreBtn;
	private TextView mBackupTime;
	private TextView mRestoreTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_layout);
		
		mBackupBtn = (ImageView)findViewById(R.id.icon_backup);
		mRestoreBtn = (ImageView)findViewById(R.id.icon_restore);
		
		mBackupTime = (TextView)findViewById(R.id.id_backup_time);
		mRestoreTime = (TextView)findViewById(R.id.id_restore_time);
		
		mBackupBtn.setOnClickListener(this);
		mRestoreBtn.setOnClickListener(this);
		
		//check com.melrolia.cloudagent exist or not
		if (Utils.checkApkExist(MainActivity.this, "com.melrolia.cloudagent")) {
			// The flag is static, so it outlives this activity instance and is recomputed on each
			// onCreate.
			Constants.mIsCloudAgentExist = true;
		} else {
			Constants.mIsCloudAgentExist = false;
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume, not only in onCreate, picks up times written while another
		// activity was in front.
		updateTimeText();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = new Intent();
		switch (id) {
			case R.id.icon_backup:
				intent.setClass(MainActivity.this, BackupMainActivity.class);
				startActivity(intent);
				break;
			case R.id.icon_restore:
				// Only the restore path tags its intent; the backup launch carries no extra.
				intent.putExtra("ap_action", 
						"restore");
				intent.setClass(this, SelectStorageActivity.class);
				startActivity(intent);
				break;
			default:
				break;
		}
		
	}
	
	/**
	 * Each label is filled from a stored millisecond-style timestamp formatted by Utils into a
	 * date part and a time part.
	 */
	private void updateTimeText(){
		String b = null; //The text string for backup's time
		long bd_t = BackupRestorePreference.getBackupPreference(MainActivity.this);
		String r = null; //The text string for restore's time
		long rs_t = BackupRestorePreference.getRestorePreference(MainActivity.this);
		
		// A stored value of 0 means no backup has been recorded, so the label is removed from
		// layout rather than showing an empty date.
		if(bd_t == 0){
			mBackupTime.setVisibility(View.GONE);
		} else {
			String date_b = Utils.convertDate(this, bd_t);
			String time_b = Utils.converTime(this, bd_t);
			// The text is the formatted last-operate string with the lower-cased operation name,
			// then the date and time separated by single spaces.
			b = getString(R.string.last_operate_time, getString(R.string.backup).toLowerCase()) + " ";
			b = b + date_b + " " + time_b;
			
			mBackupTime.setVisibility(View.VISIBLE);
			mBackupTime.setText(b);
		}
		if(rs_t == 0){
			mRestoreTime.setVisibility(View.GONE);
		} else {
			String date_r = Utils.convertDate(this, rs_t);
			String time_r = Utils.converTime(this, rs_t);
        	r = getString(R.string.last_operate_time, getString(R.string.restore).toLowerCase()) + " ";
        	r = r + date_r + " " + time_r;
			mRestoreTime.setVisibility(View.VISIBLE);
			mRestoreTime.setText(r);
		}
	}
}
