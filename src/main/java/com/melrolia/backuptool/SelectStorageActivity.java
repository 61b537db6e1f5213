/*
 * Lets the user choose where a backup is written or a restore is read from: internal storage, a
 * removable card, or cloud rows served by two bound helpers. In backup mode the choice goes back
 * to the caller as a RESULT_OK intent with a path_type extra, plus the encryption flag and, when
 * encryption was chosen, a password; in restore mode it opens RestoreActivityNew or
 * RestoreCloudActivity instead. onResume reloads the volume list and, when the cloud agent package
 * is installed, binds the helpers and calls updateNetwork. Helper callbacks (through mHandler), a
 * status broadcast, connectivity changes and media events all lead back into updateNetwork or
 * updateView.
 */
package com.melrolia.backuptool;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.backuptool.CloudClient.BaiduCloudRequestHelper;
import com.melrolia.backuptool.CloudClient.CloudCallback;
import com.melrolia.backuptool.CloudClient.RestoreCloudActivity;
import com.melrolia.backuptool.CloudClient.SugarSyncCloudRequestHelper;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.backuptool.utils.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SelectStorageActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "SelectStorageActivity";
    /**
     * Log tag for the quota request and response lines written in updateNetwork and in both
     * resQuota callbacks.
     */
    private static final String TAG_RE = "resQuota";
    private LinearLayout mInternalBtn;
    private LinearLayout mSdCardBtn;
    private LinearLayout mDropboxBtn;
    private LinearLayout mBaiduBtn;
    private LinearLayout mSugarSyncBtn;
    private ImageView mBaiduIcon;
    private Button mCancel;
    private TextView mRemindText;
    private TextView mInteralText;
    private TextView mSdCardText;
    private TextView mDropboxText;
    private TextView mBaiduText;
    private TextView mSugarSyncText;
    private TextView mInteralMemoryText;
    private TextView mSdcardMemoryText;
    private TextView mDropboxMemoryText;
    private TextView mBaiduMemoryText;
    private TextView mSugarSyncMemoryText;
    public BaiduCloudRequestHelper mBaiduHelper;
    public SugarSyncCloudRequestHelper mSugarHelper;
    /**
     * Last formatted quota text for each cloud row, copied from the memory TextView when a quota
     * message is handled. The value "0" means no quota has arrived yet, so updateNetwork shows
     * has_login instead of a number.
     */
    private String mBaiduData = "0";
    private String mSugarData = "0";
    /**
     * Cached login results. updateNetwork refreshes each one only while its helper is bound, so an
     * unbound helper leaves the previous value in place.
     */
    private boolean isLoginBaidu = false, isLoginSugar = false;
    private boolean isNetworkAvailable = false;
    private EditText mEditPassword;
    /**
     * Read from the is_app extra. When true, a local backup skips the encryption confirmation and
     * goes straight to startBackup unencrypted.
     */
    private boolean isApp = false;
    /**
     * Message codes for mHandler. CLOUD_BOUND is sent by both helpers' hasBound callbacks, and the
     * two quota codes by their resQuota callbacks.
     */
    public final int CLOUD_BOUND = 1;
    public final int REFRESH_LIST = 2;
    public final int SUGAR_QUOTA = 3;
    public final int BAIDU_QUOTA = 4;
    /**
     * Created by a field initializer, so it uses the looper of the thread constructing the
     * activity, the main thread. Helper callbacks post here so that views are touched only from
     * that thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // A bind report is turned into a second message rather than refreshing inline, so
                // the refresh runs on a later turn of the message loop.
                case CLOUD_BOUND:
                    Message msg_list = new Message();
                    msg_list.what = REFRESH_LIST;
                    mHandler.sendMessage(msg_list);
                    break;
                case REFRESH_LIST:
                    updateNetwork();
                    break;
                // msg.obj is the boxed available byte count (limit minus usage) sent by resQuota.
                // The formatted text is kept in mSugarData so the next updateNetwork can show it
                // while a fresh quota request is pending.
                case SUGAR_QUOTA:
                    checkMemoryRoom((Long) msg.obj, mSugarSyncMemoryText);
                    mSugarData = mSugarSyncMemoryText.getText().toString();
                    break;
                case BAIDU_QUOTA:
                    checkMemoryRoom((Long) msg.obj, mBaiduMemoryText);
                    mBaiduData = mBaiduMemoryText.getText().toString();
                    break;
            }
        }
    };
    /**
     * Broadcast action that mReceiver watches for registration-status changes.
     */
    private final String CLOUD_BR = "com.melrolia.cloudagent.RegisterStatus";
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (CLOUD_BR.equals(action)) {
                // Both helpers are null after destoryHelp, so a status broadcast that arrives
                // after the helpers are released triggers no refresh.
                if (mBaiduHelper != null && mSugarHelper != null) {
                    updateNetwork();
                }
            }
        }
    };

    private void registerCloudBR() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(CLOUD_BR);
        registerReceiver(mReceiver, filter);
    }

    private void unregisterCloudBR() {
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.storage_choose);

        // Resizes the layout around the keyboard and keeps the keyboard hidden when the screen
        // opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        initActionBar();
        registerCloudBR();

        mRemindText = (TextView) findViewById(R.id.text_remind);
        mInternalBtn = (LinearLayout) findViewById(R.id.button_internal);
        mSdCardBtn = (LinearLayout) findViewById(R.id.button_sdcard);
        mDropboxBtn = (LinearLayout) findViewById(R.id.button_dropbox);
        mBaiduBtn = (LinearLayout) findViewById(R.id.button_baidu);
        mSugarSyncBtn = (LinearLayout) findViewById(R.id.button_sugarsync);
        mCancel = (Button) findViewById(R.id.cancel_button);
        mInteralText = (TextView) findViewById(R.id.id_text_internal);
        mSdCardText = (TextView) findViewById(R.id.id_text_sdcard);
        mDropboxText = (TextView) findViewById(R.id.id_text_dropbox);
        mBaiduText = (TextView) findViewById(R.id.id_text_baidu);
        mSugarSyncText = (TextView) findViewById(R.id.id_text_sugarsync);
        mInteralMemoryText = (TextView) findViewById(R.id.id_remaining_internal);
        mSdcardMemoryText = (TextView) findViewById(R.id.id_remaining_sdcard);
        mDropboxMemoryText = (TextView) findViewById(R.id.id_remaining_dropbox);
        mBaiduMemoryText = (TextView) findViewById(R.id.id_remaining_baidu);
        mSugarSyncMemoryText = (TextView) findViewById(R.id.id_remaining_sugarsync);
        mBaiduIcon = (ImageView) findViewById(R.id.icon_baidu);
        if(Utils.isMG2(this)) {
            mBaiduIcon.setImageResource(R.drawable.ic_mangocloud);
        }else {
            mBaiduIcon.setImageResource(R.drawable.icon_baidu_cloud);
        }

        mInternalBtn.setOnClickListener(this);
        mSdCardBtn.setOnClickListener(this);
        mDropboxBtn.setOnClickListener(this);
        mBaiduBtn.setOnClickListener(this);
        mSugarSyncBtn.setOnClickListener(this);
        mCancel.setOnClickListener(this);

        // The ap_action extra decides the mode: "backup" selects backup, and any other value
        // selects restore. Both branches show the same prompt text.
        Intent intent = getIntent();
        String action = intent.getStringExtra("ap_action");
        isApp = intent.getBooleanExtra("is_app", false);
        if (action.equals("backup")) {
            mBackupAction = true;
            mRemindText.setText(R.string.storage_text_remind);
        } else {
            mBackupAction = false;
            mRemindText.setText(R.string.storage_text_remind);
        }
        // A mode saved by onSaveInstanceState overrides the intent extra, so recreation keeps the
        // mode the user was in.
        if (savedInstanceState != null) {
            mBackupAction = savedInstanceState.getBoolean("backupOrrestore");
        }
        // The media receiver and the connectivity receiver are registered here and released in
        // onDestroy, along with the status receiver registered above.
        initSDCardReceiver();
        registerConnectReceiver();
    }

    /**
     * Shows the up arrow. A tap on it arrives as android.R.id.home in onOptionsItemSelected and
     * finishes the activity.
     */
    public void initActionBar() {
        @SuppressWarnings("deprecation")
        ActionBar mActionBar = getActionBar();
        if (mActionBar != null) {
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // finish is overridden to release the helpers and hide the keyboard, so the up arrow
            // leaves through the same cleanup as Cancel.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates and binds a fresh helper for each cloud row, replacing any references held before.
     * Binding completes later: each helper's hasBound callback posts CLOUD_BOUND, which leads back
     * to updateNetwork so the rows are refreshed after binding.
     */
    public void initNetwork() {
        mBaiduHelper = (BaiduCloudRequestHelper) BaiduCloudRequestHelper.newInstance(this);
        mBaiduHelper.setCloudCallback(mBaiduCloudCallback);
        mBaiduHelper.bindService();
        mSugarHelper = (SugarSyncCloudRequestHelper) SugarSyncCloudRequestHelper.newInstance(this);
        mSugarHelper.setCloudCallback(mSugarCloudCallback);
        mSugarHelper.bindService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The volume list is reloaded on every resume before updateView runs, because updateView
        // reads it and needs it non-null.
        mStorageList = SDCardUtils.getRemovableVolumePath(this);

        // Without the cloud agent package no helper is created and all three cloud rows are
        // hidden.
        if (Utils.checkApkExist(this, "com.melrolia.cloudagent")) {
            initNetwork();
        } else {
            mBaiduBtn.setVisibility(View.GONE);
            mSugarSyncBtn.setVisibility(View.GONE);
            mDropboxBtn.setVisibility(View.GONE);
        }

        // false selects the non-removable entry for the internal row, and true selects the
        // removable entry for the card row.
        updateView(mInternalBtn, false);
        updateView(mSdCardBtn, true);
        if (Utils.checkApkExist(this, "com.melrolia.cloudagent")) {
            updateNetwork();
        }
    }

    /**
     * Rebuilds the cloud rows from current state: which rows show, their labels and the status
     * text under each. With network and both helpers present, a logged-in row shows its cached
     * quota text and asks for a fresh quota, whose answer returns through resQuota and mHandler.
     * If either helper is missing, for example after destoryHelp, both helpers are recreated and
     * their bind callbacks call back into this method.
     */
    private void updateNetwork() {
        // GetSupportServerName is only sent over a bound connection. A RemoteException from the
        // remote call is logged and the refresh continues.
        if (null != mBaiduHelper && mBaiduHelper.mIsBound) {
            try {
                mBaiduHelper.GetSupportServerName();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        mBaiduBtn.setVisibility(View.VISIBLE);
        // When Utils.isMG2 is true, the mBaiduBtn row shows and the sugar row is hidden. Otherwise
        // each row shows only while its companion package is installed. The dropbox row is hidden
        // in every case.
        if(Utils.isMG2(this)) {
            mBaiduBtn.setVisibility(View.VISIBLE);
            mSugarSyncBtn.setVisibility(View.GONE);
        }else {
            if (isBaiduLogin()) {
                mBaiduBtn.setVisibility(View.VISIBLE);
            }else {
                mBaiduBtn.setVisibility(View.GONE);
            }
            if (isSugarLogin()) {
                mSugarSyncBtn.setVisibility(View.VISIBLE);
            }else {
                mSugarSyncBtn.setVisibility(View.GONE);
            }
        }
        mDropboxBtn.setVisibility(View.GONE);
        mBaiduText.setText(R.string.baidu);
        if(Utils.isMG2(this)) {
            mBaiduText.setText(R.string.mango);
        }else {
            mBaiduText.setText(R.string.baidu);
        }
        mSugarSyncText.setText(R.string.sugar);
        // The memory texts are made visible in both branches; only their content depends on the
        // network state.
        isNetworkAvailable = Utils.isNetworkAvailable(this);
        if (!isNetworkAvailable) {
            mBaiduMemoryText.setVisibility(View.VISIBLE);
            mSugarSyncMemoryText.setVisibility(View.VISIBLE);
            mBaiduMemoryText.setText(R.string.no_network);
            mSugarSyncMemoryText.setText(R.string.no_network);
        } else {
            mBaiduMemoryText.setVisibility(View.VISIBLE);
            mSugarSyncMemoryText.setVisibility(View.VISIBLE);
            // Login flags are re-read only from bound helpers, so an unbound helper keeps the flag
            // from the previous call.
            if (null != mBaiduHelper && null != mSugarHelper) {
                if(mBaiduHelper.mIsBound) {
                    isLoginBaidu = mBaiduHelper.isLoginAccount();
                }
                if(mSugarHelper.mIsBound) {
                    isLoginSugar = mSugarHelper.isLoginAccount();
                }
                if (isLoginBaidu) {
                    // mBaiduData still holding "0" means no quota result yet, so has_login is
                    // shown until the first resQuota arrives.
                    if (mBaiduData.equals("0")) {
                        mBaiduMemoryText.setText(R.string.has_login);
                    } else {
                        mBaiduMemoryText.setText(mBaiduData);
                    }
                    try {
                        MyLogger.logD(TAG_RE, "baidu reqQuota ");
                        mBaiduHelper.reqQuota();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    mBaiduMemoryText.setText(R.string.login_baidu);
                }
                if (isLoginSugar) {
                    if (mSugarData.equals("0")) {
                        mSugarSyncMemoryText.setText(R.string.has_login);
                    } else {
                        mSugarSyncMemoryText.setText(mSugarData);
                    }
                    try {
                        MyLogger.logD(TAG_RE, "sugar reqQuota ");
                        mSugarHelper.reqQuota();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                } else {
                    mSugarSyncMemoryText.setText(R.string.login_sugar);
                }
            } else {
                // Reached when either helper is null. initNetwork recreates both helpers, and
                // their hasBound callbacks bring control back here with the helpers set.
                mBaiduMemoryText.setText(R.string.bind_cloud);
                mSugarSyncMemoryText.setText(R.string.bind_cloud);
                initNetwork();
            }
        }
    }

    /**
     * Dispatches on the tapped row. Local rows back up or restore directly. Cloud rows need
     * network, a bound helper and a logged-in account, and otherwise start the helper's auth flow.
     * Backup results go to the caller through setResult with a path_type extra.
     */
    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // Local backups started straight from here are never encrypted; encryption is offered only
        // through the confirmation dialog.
        boolean defaultPassword = false;

        Intent intent = new Intent();
        switch (viewId) {
            case R.id.cancel_button:
                destoryHelp();
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            case R.id.button_internal:
            case R.id.button_sdcard:
                if (mBackupAction) {
                    if (isApp) {
                        startBackup(viewId, defaultPassword);
                    } else {
                        Bundle args = new Bundle();
                        args.putInt("view id", viewId);
                        // Managed dialogs are cached per id and onCreateDialog runs only for the
                        // first showDialog. Removing the dialog first forces a rebuild that uses
                        // this tap's view id.
                        removeDialog(Constants.DialogID.DLG_ENCRYPTION_CONFIRM);
                        showDialog(Constants.DialogID.DLG_ENCRYPTION_CONFIRM, args);
                    }

                } else {
                    // Restore launches RestoreActivityNew and keeps this activity open underneath.
                    startRestore(viewId);
                }
                break;

            case R.id.button_dropbox:
                intent.putExtra("path_type", SDCardUtils.TYPE_DROPBOX);
                // The dropbox row acts only in backup mode; in restore mode the tap does nothing.
                if (mBackupAction) {
                    destoryHelp();
                    setResult(RESULT_OK, intent);
                    finish();
                }
                break;

            case R.id.button_baidu:
                if (Utils.isNetworkAvailable(getApplicationContext())) {
                    // With a null helper the tap is ignored; updateNetwork recreates the helpers
                    // on the next refresh.
                    if (null != mBaiduHelper){
                        if(mBaiduHelper.mIsBound && mBaiduHelper.isLoginAccount()) {
                            intent.putExtra("path_type", SDCardUtils.TYPE_BAIDU);
                            if (mBackupAction) {
                                destoryHelp();
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                // Restore goes to RestoreCloudActivity with path_type naming the
                                // cloud. The helpers are released first, and onResume recreates
                                // them when the user comes back.
                                intent.setClass(getApplicationContext(), RestoreCloudActivity.class);
                                destoryHelp();
                                startActivity(intent);
                            }
                        } else {
                            try {
                                mBaiduHelper.doAuth();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.checknetwork),
                            Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.button_sugarsync:
                if (Utils.isNetworkAvailable(getApplicationContext())) {
                    if (null != mSugarHelper){
                        if(mSugarHelper.mIsBound && mSugarHelper.isLoginAccount()) {
                            intent.putExtra("path_type", SDCardUtils.TYPE_SUGAR);
                            if (mBackupAction) {
                                // destoryHelp is not called here, but the overridden finish calls
                                // it, so the sugar helper is still released.
                                setResult(RESULT_OK, intent);
                                finish();
                            } else {
                                intent.setClass(getApplicationContext(), RestoreCloudActivity.class);
                                destoryHelp();
                                startActivity(intent);
                            }
                        } else {
                            try {
                                mSugarHelper.doAuth();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    Toast.makeText(this, getString(R.string.checknetwork),
                            Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void startRestore(int viewId) {
        // Maps the tapped row to a storage type. Any id other than the card button defaults to
        // internal.
        int type = SDCardUtils.TYPE_INTERNAL;
        if (viewId == R.id.button_sdcard) {
            type = SDCardUtils.TYPE_SDCARD;
        }
        Intent intent = new Intent();
        intent.putExtra("path_type", type);
        intent.setClass(this, RestoreActivityNew.class);
        startActivity(intent);
    }

    /**
     * Builds the two encryption dialogs. Both read the tapped row's id from args under "view id",
     * which onClick and the confirm dialog put there before showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case Constants.DialogID.DLG_ENCRYPTION_CONFIRM:
                final int viewId = args.getInt("view id");
                // Cancel closes the dialog without action, the bt_no button backs up without
                // encryption, and OK opens the password dialog for the same row.
                dialog = new AlertDialog.Builder(this).setTitle(R.string.notice_encryption)
                        .setMessage(R.string.encryption_confirm_notice).setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton(R.string.bt_no, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                startBackup(viewId, false);

                            }

                        }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                Bundle args = new Bundle();
                                args.putInt("view id", viewId);
                                // removeDialog forces the password dialog to be rebuilt, so it
                                // gets this row's id and an empty field.
                                removeDialog(Constants.DialogID.DLG_ENCRYPTION_PASSWORD);
                                showDialog(Constants.DialogID.DLG_ENCRYPTION_PASSWORD, args);
                            }
                        }).setCancelable(true).create();
                break;
            case Constants.DialogID.DLG_ENCRYPTION_PASSWORD:
                final Dialog dialogPassword = new Dialog(this); // 构造函数
                final int viewId1 = args.getInt("view id");
                View dialog_view = LayoutInflater.from(this).inflate(R.layout.set_password, null);
                Button ok = (Button) dialog_view.findViewById(R.id.ok);
                Button cancel = (Button) dialog_view.findViewById(R.id.cancel);
                // Kept in a field so hideSofeKeyboard can reach the field's window token.
                mEditPassword = (EditText) dialog_view.findViewById(R.id.etpwd);
                mEditPassword.requestFocus();
                mEditPassword.requestFocusFromTouch();
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String password = mEditPassword.getText().toString();
                        password = password.trim();
                        // Counts bytes of the trimmed text in the platform default charset (UTF-8
                        // on Android), not characters. "123456" passes, "12345" fails, and a
                        // non-ASCII character counts as two or more bytes.
                        if (password.getBytes().length != 6) {
                            // The toast is posted to the main looper. The dialog stays open, so
                            // the user can enter the password again.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(SelectStorageActivity.this,
                                            SelectStorageActivity.this.getString(R.string.password_len),
                                            Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            hideSofeKeyboard();
                            // A valid password starts an encrypted backup; the three-argument
                            // startBackup adds the password extra to the intent.
                            startBackup(viewId1, true, password);
                        }
                    }
                });
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSofeKeyboard();
                        if (dialogPassword != null && dialogPassword.isShowing())
                            dialogPassword.dismiss();
                    }
                });
                dialogPassword.setTitle(R.string.password_len);
                dialogPassword.show(); // 显示对话框
                // 将定制好的布局加到对话框里。
                Window window = dialogPassword.getWindow();
                window.setContentView(dialog_view);
                dialog = dialogPassword;
                break;
        }
        return dialog;
    }

    /**
     * Packs the storage type and the encryption flag into an intent. In backup mode it returns
     * RESULT_OK and finishes; otherwise the same extras open RestoreActivityNew. Any view id other
     * than the card button maps to internal.
     */
    private void startBackup(int viewId, boolean defaultPassword) {
        int type = SDCardUtils.TYPE_INTERNAL;
        Intent intent = new Intent();
        if (viewId == R.id.button_internal) {
            type = SDCardUtils.TYPE_INTERNAL;
        } else if (viewId == R.id.button_sdcard) {
            type = SDCardUtils.TYPE_SDCARD;
        }
        intent.putExtra("path_type", type);
        intent.putExtra("encryption", defaultPassword);

        if (mBackupAction) {
            destoryHelp();
            setResult(RESULT_OK, intent);
            finish();
        } else {
            destoryHelp();
            intent.setClass(SelectStorageActivity.this, RestoreActivityNew.class);
            startActivity(intent);
        }
    }

    /**
     * Same as the two-argument form, plus the password extra taken from the password dialog.
     */
    private void startBackup(int viewId, boolean defaultPassword, String password) {
        int type = SDCardUtils.TYPE_INTERNAL;
        Intent intent = new Intent();
        if (viewId == R.id.button_internal) {
            type = SDCardUtils.TYPE_INTERNAL;
        } else if (viewId == R.id.button_sdcard) {
            type = SDCardUtils.TYPE_SDCARD;
        }
        intent.putExtra("path_type", type);
        intent.putExtra("encryption", defaultPassword);
        intent.putExtra("password", password);
        if (mBackupAction) {
            destoryHelp();
            setResult(RESULT_OK, intent);
            finish();
        } else {
            destoryHelp();
            intent.setClass(SelectStorageActivity.this, RestoreActivityNew.class);
            startActivity(intent);
        }
    }

    /************************************************************************
     * 更新存储列表
     *
     * @param flag:true  SD卡 false 内部存储器
     ***********************************************************************/
    private void updateView(View view, boolean flag) {
        // Finds the volume for the requested row by matching flag against getRemoveable. With
        // several volumes, the first match shows its name and free space and returns. Each
        // non-matching entry seen before the match marks the row visible but disabled and writes
        // the no-card notice into the card labels. Example: for a list [internal, card] with flag
        // true, entry 0 disables mSdCardBtn, then entry 1 matches and checkMemoryRoom re-enables
        // it, unless the space is at or below the minimum in backup mode. With no match the row
        // stays disabled.
        int size = mStorageList.size();
        StorageItemData tempData;
        if (size > 1) {
            for (int i = 0; i < size; i++) {
                tempData = mStorageList.get(i);
                if (flag == tempData.getRemoveable()) {
                    view.setVisibility(View.VISIBLE);
                    if (flag) {
                        mSdCardText.setText(tempData.getName());
                        checkMemoryRoom(tempData.getPath(), mSdcardMemoryText, mSdCardBtn);
                    } else {
                        mInteralText.setText(tempData.getName());
                        checkMemoryRoom(tempData.getPath(), mInteralMemoryText, mInternalBtn);
                    }
                    return;
                } else {
                    view.setVisibility(View.VISIBLE);
                    view.setEnabled(false);
                    mSdCardText.setText(R.string.storage_sdcard);
                    mSdcardMemoryText
                            .setText(R.string.nosdcard_notice);
                }
            }
        } else if (size == 1) {
            // A single volume is treated as internal. The card row is hidden, and the internal row
            // shows entry 0 whatever its removable flag. flag is false inside the else, so only
            // the internal labels are set. An empty list changes nothing.
            if (flag) {
                view.setVisibility(View.GONE);
            } else {

                tempData = mStorageList.get(0);
                view.setVisibility(View.VISIBLE);
                if (flag) {
                    mSdCardText.setText(tempData.getName());
                    checkMemoryRoom(tempData.getPath(), mSdcardMemoryText, mSdCardBtn);
                } else {
                    mInteralText.setText(tempData.getName());
                    checkMemoryRoom(tempData.getPath(), mInteralMemoryText, mInternalBtn);
                }
            }
        }

    }

    /**
     * Formats the free space of a local volume and sets whether its row is clickable. The
     * thresholds are 0.1 GiB (107,374,182.4 bytes) and 0.1 MiB (104,857.6 bytes). Example:
     * 157,286,400 bytes (150 MiB) exceeds 0.1 GiB and becomes 0.146484375 GB, rounded to 0.1465.
     * The "###.##" pattern then formats it as ".15", with no leading zero because the pattern
     * requires no integer digit.
     */
    private void checkMemoryRoom(String path, TextView mRemainingText, LinearLayout button) {
        long mAvailBlockSize = SDCardUtils.getAvailableSize(path);
        double GB_MB = 1024 * 1024 * 1024 / 10.0;
        double MB_KB = 1024 * 1024 / 10.0;
        DecimalFormat df = new DecimalFormat("###.##");
        if (mAvailBlockSize > GB_MB) {
            double fSizeG = mAvailBlockSize / (1024 * 1024 * 1024.0);
            // Rounds to four decimals through a float first; DecimalFormat then rounds again to at
            // most two decimals.
            fSizeG = Math.round(10000 * fSizeG) / 10000.0f;
            button.setEnabled(true);
            mRemainingText.setVisibility(View.VISIBLE);
            String size = getString(R.string.storage_remaining)
                    + df.format(fSizeG) + getString(R.string.size_gb);
            mRemainingText.setText(size);
        } else if (mAvailBlockSize > MB_KB) {
            double fSizeM = mAvailBlockSize / (1024 * 1024.0);
            fSizeM = Math.round(10000 * fSizeM) / 10000.0f;
            button.setEnabled(true);
            mRemainingText.setVisibility(View.VISIBLE);
            String size = getString(R.string.storage_remaining)
                    + df.format(fSizeM) + getString(R.string.size_mb);
            mRemainingText.setText(size);
        } else {
            float fSizeKB = mAvailBlockSize / 1024f;
            fSizeKB = Math.round(1000 * fSizeKB) / 1000.0f;

            // At or below SDCardUtils.MINIMUM_SIZE the row is disabled only for backup, so a
            // restore can still pick that volume.
            if (mAvailBlockSize <= SDCardUtils.MINIMUM_SIZE) {
                if (mBackupAction) {
                    button.setEnabled(false);
                } else {
                    button.setEnabled(true);
                }
                mRemainingText.setVisibility(View.VISIBLE);
                String size = getString(R.string.not_enough_memory);
                mRemainingText.setText(size);
            } else {
                button.setEnabled(true);
                mRemainingText.setVisibility(View.VISIBLE);
                String size = getString(R.string.storage_remaining)
                        + df.format(fSizeKB)
                        + getString(R.string.size_kb);
                mRemainingText.setText(size);
            }
        }
    }

    /**
     * Applies the same formatting to a cloud quota byte count from mHandler, without touching any
     * button. Example: a limit of 2,147,483,648 and a usage of 1,073,741,824 leave 1,073,741,824
     * available. That is above 0.1 GiB, so the text reads 1 between the remaining and GB strings.
     * A negative count falls into the last branch.
     */
    private void checkMemoryRoom(long mAvailBlockSize, TextView mRemainingText) {
        double GB_MB = 1024 * 1024 * 1024 / 10.0;
        double MB_KB = 1024 * 1024 / 10.0;
        DecimalFormat df = new DecimalFormat("###.##");
        if (mAvailBlockSize > GB_MB) {
            double fSizeG = mAvailBlockSize / (1024 * 1024 * 1024.0);
            fSizeG = Math.round(10000 * fSizeG) / 10000.0f;
            mRemainingText.setVisibility(View.VISIBLE);
            String size = getString(R.string.storage_remaining)
                    + df.format(fSizeG) + getString(R.string.size_gb);
            mRemainingText.setText(size);
        } else if (mAvailBlockSize > MB_KB) {
            double fSizeM = mAvailBlockSize / (1024 * 1024.0);
            fSizeM = Math.round(10000 * fSizeM) / 10000.0f;
            mRemainingText.setVisibility(View.VISIBLE);
            String size = getString(R.string.storage_remaining)
                    + df.format(fSizeM) + getString(R.string.size_mb);
            mRemainingText.setText(size);
        } else {
            float fSizeKB = mAvailBlockSize / 1024f;
            fSizeKB = Math.round(1000 * fSizeKB) / 1000.0f;

            if (mAvailBlockSize <= SDCardUtils.MINIMUM_SIZE) {

                mRemainingText.setVisibility(View.VISIBLE);
                String size = getString(R.string.not_enough_memory);
                mRemainingText.setText(size);
            } else {
                mRemainingText.setVisibility(View.VISIBLE);
                String size = getString(R.string.storage_remaining)
                        + df.format(fSizeKB)
                        + getString(R.string.size_kb);
                mRemainingText.setText(size);
            }
        }
    }

    /**
     * Releases the three receivers registered in onCreate and, if they are still held, both
     * helpers.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterCloudBR();
        unregisterSDCardReceiver();
        unregisterConnectReceiver();
        destoryHelp();
    }

    /**
     * Any call to finish, whether from Cancel, the up arrow, back or a chosen target, also hides
     * the keyboard and releases the helpers.
     */
    @Override
    public void finish() {
        super.finish();
        hideSofeKeyboard();
        destoryHelp();
    }

    /**
     * Calls finish on each helper and drops the reference. The null checks make a second call do
     * nothing, which matters because several exit paths call this in turn. The null helpers also
     * make updateNetwork recreate them and make mReceiver skip its refresh.
     */
    private void destoryHelp() {
        if (null != mBaiduHelper) {
            mBaiduHelper.finish();
            mBaiduHelper = null;
        }
        if (null != mSugarHelper) {
            mSugarHelper.finish();
            mSugarHelper = null;
        }
    }

    /**
     * The default back handling finishes the activity, and finish releases the helpers, so this
     * call finds them already null.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        destoryHelp();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate under the same key so the mode survives recreation.
        outState.putBoolean("backupOrrestore", mBackupAction);
    }

    /**
     * Defaults to backup; onCreate sets it from the ap_action extra or from saved state.
     */
    private boolean mBackupAction = true;
    /**
     * Null until onResume loads it. updateView and the media receiver read it.
     */
    private ArrayList<StorageItemData> mStorageList = null;
    private BroadcastReceiver mReceiverSD;

    /**
     * Media broadcasts carry file: data URIs, so without the file scheme the filter would match
     * none of them. Registration is skipped when no receiver exists yet, so initSDCardReceiver
     * must create the receiver first.
     */
    private void registerSDCardReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addDataScheme("file");
        if (null != mReceiverSD)
            registerReceiver(mReceiverSD, filter);
    }

    private void unregisterSDCardReceiver() {
        if (null != mReceiverSD) {
            unregisterReceiver(mReceiverSD);
            mReceiverSD = null;
        }
    }

    /**
     * Creates the media receiver and registers it. Any mount, unmount, removal or eject reloads
     * the volume list and redraws only the card row; the internal row is not recomputed.
     */
    private void initSDCardReceiver() {
        mReceiverSD = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (Intent.ACTION_MEDIA_MOUNTED.equals(action)
                        || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                        || Intent.ACTION_MEDIA_REMOVED.equals(action)
                        || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)
                        || Intent.ACTION_MEDIA_EJECT.equals(action)) {
                    mStorageList = SDCardUtils
                            .getRemovableVolumePath(SelectStorageActivity.this);
                    updateView(mSdCardBtn, true);
                }
            }

        };
        registerSDCardReceiver();

    }

    /**
     * Only hasBound and resQuota do work here; the other callbacks are left empty.
     */
    private CloudCallback mBaiduCloudCallback = new CloudCallback() {

        @Override
        public void uploadProgressCallback(int iState, int iFileNumber) {

        }

        @Override
        public void uploadFileCallback(int iState, String strTargetFilePath) {

        }

        @Override
        public void hasBound(boolean isBound) {
            // Posts CLOUD_BOUND whatever isBound says, so any bind report triggers a refresh.
            Message msg_list = new Message();
            msg_list.what = CLOUD_BOUND;
            mHandler.sendMessage(msg_list);
        }

        @Override
        public void getListFilesCallback(int iState) {

        }

        @Override
        public void downloadProgressCallback(int iState, int iFileNumber) {

        }

        @Override
        public void downloadFileCallback(int iState, String strTargetFilePath) {

        }

        @Override
        public void deleteFile(int iState) {

        }

        @Override
        public void createFloder(int iState, String strPath) {

        }

        @Override
        public void resQuota(int iState, long usage, long limit) {
            long available;
            // iState 0 is the only value treated as success. Other values are only logged, and the
            // row keeps its previous text.
            if (iState == 0) {
                Message msg_list = new Message();
                msg_list.what = BAIDU_QUOTA;
                // available is limit minus usage in bytes, boxed into msg.obj as a Long for the
                // BAIDU_QUOTA case in mHandler.
                available = limit - usage;
                msg_list.obj = available;
                mHandler.sendMessage(msg_list);
                MyLogger.logD(TAG_RE, "baidu resQuota " + " usage:" + usage
                        + "--limit:" + limit);
            } else {
                MyLogger.logD(TAG_RE, "resQuota fail ");
            }
        }

        @Override
        public void resUploadcancelCallback(int iState, int iFileNumber, String SourceString, String TargetString) {

        }

        @Override
        public void resDownloadcancelCallback(int iState, int iFileNumber, String SourceString, String TargetString) {

        }

    };

    /**
     * Works like the first callback, but quota results post SUGAR_QUOTA and update the sugar row.
     */
    private CloudCallback mSugarCloudCallback = new CloudCallback() {

        @Override
        public void uploadProgressCallback(int iState, int iFileNumber) {

        }

        @Override
        public void uploadFileCallback(int iState, String strTargetFilePath) {

        }

        @Override
        public void hasBound(boolean isBound) {
            Message msg_list = new Message();
            msg_list.what = CLOUD_BOUND;
            mHandler.sendMessage(msg_list);
        }

        @Override
        public void getListFilesCallback(int iState) {

        }

        @Override
        public void downloadProgressCallback(int iState, int iFileNumber) {

        }

        @Override
        public void downloadFileCallback(int iState, String strTargetFilePath) {

        }

        @Override
        public void deleteFile(int iState) {

        }

        @Override
        public void createFloder(int iState, String strPath) {

        }

        @Override
        public void resQuota(int iState, long usage, long limit) {
            long available;
            if (iState == 0) {
                Message msg_list = new Message();
                msg_list.what = SUGAR_QUOTA;
                available = limit - usage;
                msg_list.obj = available;
                mHandler.sendMessage(msg_list);
                MyLogger.logD(TAG_RE, "sugar resQuota " + " usage:" + usage
                        + "--limit:" + limit);
            } else {
                MyLogger.logD(TAG_RE, "resQuota fail ");
            }
        }

        @Override
        public void resUploadcancelCallback(int iState, int iFileNumber, String SourceString, String TargetString) {

        }

        @Override
        public void resDownloadcancelCallback(int iState, int iFileNumber, String SourceString, String TargetString) {

        }
    };

    /**
     * Returns true when the com.melrolia.cloudagent.baidulogin package is installed.
     * getPackageInfo throws NameNotFoundException otherwise, which is logged and turns the result
     * false. updateNetwork uses the result to show or hide the mBaiduBtn row.
     */
    public boolean isBaiduLogin() {
        boolean isLogin = true;
        try {
            getApplicationContext().getPackageManager().getPackageInfo("com.melrolia.cloudagent.baidulogin",
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException nfe) {
            MyLogger.logW(TAG, "" + "NameNotFoundException" + nfe.toString());
            isLogin = false;
        }
        return isLogin;
    }

    /**
     * Same check for the com.melrolia.cloudagent.sugarsync package, deciding whether the sugar row
     * shows.
     */
    public boolean isSugarLogin() {
        boolean isLogin = true;
        try {
            getApplicationContext().getPackageManager().getPackageInfo("com.melrolia.cloudagent.sugarsync",
                    PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException nfe) {
            MyLogger.logW(TAG, "" + "NameNotFoundException" + nfe.toString());
            isLogin = false;
        }
        return isLogin;
    }

    /**
     * Registered in onCreate and released in onDestroy; each connectivity change reaches
     * connectionReceiver.
     */
    private void registerConnectReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        this.registerReceiver(connectionReceiver, intentFilter);
    }

    private void unregisterConnectReceiver() {
        if (null != connectionReceiver) {
            this.unregisterReceiver(connectionReceiver);
        }
    }

    private BroadcastReceiver connectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectMgr = (ConnectivityManager) SelectStorageActivity.this
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mobNetInfo = connectMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = connectMgr
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // a device without a mobile or wifi radio has no info for that type
            if ((mobNetInfo == null || !mobNetInfo.isConnected())
                    && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
                MyLogger.logD(TAG, "unconnect");
            } else {
                MyLogger.logD(TAG, "connect");
            }
            // Refreshes whatever the result; the connect checks above only choose the log line.
            // Without the cloud agent package the cloud rows stay hidden, as in onResume.
            if (Utils.checkApkExist(SelectStorageActivity.this, "com.melrolia.cloudagent")) {
                updateNetwork();
            }
        }
    };

    /**
     * Does nothing until the password dialog has been built. Closing uses the password field's
     * window token, so it acts on the keyboard opened for that dialog.
     */
    private void hideSofeKeyboard() {
        if (null != mEditPassword) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mEditPassword, InputMethodManager.SHOW_FORCED);
            imm.hideSoftInputFromWindow(mEditPassword.getWindowToken(), 0);
        }
    }

}
