/*
 * Lets the user choose which backup modules to enable, checks that a cloud account is logged in,
 * and saves the choice to preferences before handing a boolean result back to the caller. onCreate
 * builds the module list on a background task and binds both cloud helpers. After a short delay it
 * asks the helper for the chosen cloud type whether an account is logged in, and a status
 * broadcast repeats that check. A logged-in account reveals the list and requests the free quota,
 * which the helper callbacks store in mSpace. The backup button saves the selection and then shows
 * either a low-space warning or a completion dialog; the back key and each dialog button that
 * closes the screen set the result through setCallbackResult.
 */
package com.melrolia.backuptool.setting;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;

import com.melrolia.backuptool.BackupItemData;
import com.melrolia.backuptool.BackupListAdapter;
import com.melrolia.backuptool.CloudClient.BaiduCloudRequestHelper;
import com.melrolia.backuptool.CloudClient.CloudCallback;
import com.melrolia.backuptool.CloudClient.SugarSyncCloudRequestHelper;
import com.melrolia.backuptool.R;
import com.melrolia.backuptool.utils.BackupRestorePreference;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;
import com.melrolia.backuptool.utils.Utils;

import java.util.ArrayList;

/**
 * State lives in fields shared across the UI thread, the list-building task and the helper
 * callbacks. mBackupItemList is the model behind the list. mInitListAdapterAsyncTask stays
 * non-null until the list is ready, and the bulk-select and submit paths read it as a "still
 * loading" flag.
 */
public class BackupSettingActivity extends ListActivity {
    private static final String CLASS_TAG = "BackupRestore/BackupSettingActivity";
    private static final String SETTING_RESULT = "setting result";

    private ArrayList<BackupItemData> mBackupItemList;
    private LinearLayout mProgresBar;
    private LinearLayout mListLayout;

    private Button mButton;
    private BackupListAdapter mListAdapter;
    private InitListAdapterAsyncTask mInitListAdapterAsyncTask;
    private ListView mListView;
    public PopupMenu mPopupMenu;
    private ActionBar mActionBar;

    /**
     * Dialog ids for showDialog/onCreateDialog. Two of them (setting completed, not enough space)
     * need a Bundle carrying SETTING_RESULT.
     */
    private final int DLG_NO_NETWORK_CONFIRM = 1000;
    private final int DLG_CLOUD_REQUEST = 1001;
    private final int DLG_SETTING_COMPLETED = 1002;

    private final int DLG_NO_ENOUGH_SPACE = 1003;
    /**
     * Threshold in bytes for the low-space warning: 10 * 1024 * 1024 = 10,485,760, that is 10 MiB.
     */
    private final long LIMIT_SPACE = 10 * 1024 * 1024;

    private final String TAG = "BackupSettingActivity";

    public final int ACCOUNT_LOGIN = 11;
    public final int BAIDU_QUOTA = 12;
    public final int SUGAR_QUOTA = 13;

    /**
     * Holds -1 until onCreate picks one of the two SDCardUtils cloud types. The switches in
     * hasLoginAccount, getSpace and the request dialog do nothing for any other value.
     */
    private int mCloudType = -1;

    public BaiduCloudRequestHelper mBaiduHelper;
    public SugarSyncCloudRequestHelper mSugarHelper;
    private Handler mHandler;

    /**
     * Free cloud space (limit minus usage) from the last successful quota reply. It stays 0 until
     * a reply arrives, and the button treats 0 as "unknown", so no space warning is shown.
     */
    private long mSpace = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_check);
        initActionBar();
        // The list is restored before init() so that initBackupAdapter reuses the saved selection
        // instead of rebuilding the defaults.
        if (savedInstanceState != null) {
            mBackupItemList = savedInstanceState
                    .getParcelableArrayList("data");
        }
        init();
        // Only a restored list can have a selection that differs from the defaults, so only then
        // is the button state synced right away. Otherwise onPostExecute does it.
        if (savedInstanceState != null) {
            updateButtonState();
        }
        
        // Runs hasLoginAccount on the UI thread when the delayed ACCOUNT_LOGIN message from
        // reqLoginMsg arrives. Every other message code falls through to default and does nothing.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ACCOUNT_LOGIN:
                        hasLoginAccount();
                        break;
                    default:
                        break;
                }
            }
        };
        // The dialog, hasLoginAccount and getSpace switch only on these two cloud types.
        if (isBaiduLogin()) {
            mCloudType = SDCardUtils.TYPE_BAIDU;
        } else {
            mCloudType = SDCardUtils.TYPE_SUGAR;
        }
        // Both helpers are bound before the login check runs. hasLoginAccount reads their mIsBound
        // flag, and the broadcast receiver returns early unless both exist.
        bindService();
        registerCloudBR();
        // With no network the screen closes through the dialog with a false result. Otherwise the
        // login check is only scheduled, not run straight away.
        if (!Utils.isNetworkAvailable(this)) {
            showDialog(DLG_NO_NETWORK_CONFIRM);
        } else {
            reqLoginMsg();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("data", mBackupItemList);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        switch (id) {
            case DLG_NO_NETWORK_CONFIRM:
                dialog = new AlertDialog.Builder(BackupSettingActivity.this)
                        .setMessage(R.string.no_network)
                        .setPositiveButton(R.string.btn_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        setCallbackResult(false);
                                        arg0.dismiss();
                                        finish();
                                    }
                                })
                        .create();
                break;
            case DLG_CLOUD_REQUEST:
                // Asks the user to set up cloud storage. The positive button starts the helper's
                // auth flow and leaves the screen open; the broadcast receiver later re-runs the
                // login check. Cancelling in any way ends the screen with a false result.
                dialog = new AlertDialog.Builder(BackupSettingActivity.this)
                        .setMessage(R.string.request_cloudstorage)
                        .setPositiveButton(R.string.setting,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        switch (mCloudType) {
                                            case SDCardUtils.TYPE_BAIDU:
                                                try {
                                                    mBaiduHelper.doAuth();
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            case SDCardUtils.TYPE_SUGAR:
                                                try {
                                                    mSugarHelper.doAuth();
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        setCallbackResult(false);
                                        arg0.dismiss();
                                        finish();
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface arg0) {
                                setCallbackResult(false);
                                arg0.dismiss();
                                finish();
                            }
                        })
                        .create();
                break;
            // result is what saveSelectedItem returned. It becomes the activity result only when
            // the user confirms.
            case DLG_SETTING_COMPLETED: {
                final boolean result = args.getBoolean(SETTING_RESULT, false);
                dialog = new AlertDialog.Builder(BackupSettingActivity.this)
                        .setMessage(R.string.setting_complete)
                        .setPositiveButton(R.string.btn_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        setCallbackResult(result);
                                        arg0.dismiss();
                                        finish();
                                    }
                                })
                        .create();
                break;
            }
            // Shown when the known free space is under LIMIT_SPACE. The preferences have already
            // been saved by then: OK finishes with that result, and "reselect" only closes the
            // dialog so the user can change the selection and press the button again.
            case DLG_NO_ENOUGH_SPACE: {
                final boolean result = args.getBoolean(SETTING_RESULT, false);
                dialog = new AlertDialog.Builder(BackupSettingActivity.this)
                        .setMessage(R.string.no_enough_space_oncloud)
                        .setPositiveButton(R.string.btn_ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        setCallbackResult(result);
                                        arg0.dismiss();
                                        finish();
                                    }
                                })
                        .setNegativeButton(R.string.reselect,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                        arg0.dismiss();
                                    }
                                })
                        .create();
                break;
            }
            default:
                break;
        }
        return dialog;
    }

    /**
     * Installs a custom action-bar view with a select-all area and a spinner. Both change the
     * checked state only of enabled items, through setAllChecked.
     */
    private void initActionBar() {
        mActionBar = this.getActionBar();
        if (mActionBar != null) {

            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);

            View customActionBarView = ((LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(
                            R.layout.zzzz_backup_actionbar,
                            null);
            if (customActionBarView != null) {
                
                FrameLayout fmlay = (FrameLayout) customActionBarView
                        .findViewById(R.id.backup_btn);
                fmlay.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        
                        // When every enabled item is already checked, the popup offers to clear
                        // them all. Otherwise it offers to check them all.
                        if (isAllValued(true)) {
                            showPopupmenuSelectall(view);
                        } else {
                            showPopupmenuUnSelectall(view);
                        }

                    }
                });

                Spinner sper = (Spinner) customActionBarView
                        .findViewById(R.id.backupsp);

                sper.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Position 1 checks and position 2 clears every enabled item. Position 0
                        // and any other position leave the list unchanged.
                        switch (position) {
                            case 1:

                                setAllChecked(true);
                                break;
                            case 2:
                                setAllChecked(false);
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });

                // The view is set once with MATCH_PARENT params so it gets ActionBar.LayoutParams.
                // Those params are then read back, given left gravity and applied again.
                mActionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT));

                ActionBar.LayoutParams lp = (ActionBar.LayoutParams) customActionBarView
                        .getLayoutParams();
                lp.gravity = Gravity.LEFT;
                mActionBar.setCustomView(customActionBarView, lp);
            }

            // XOR flips the DISPLAY_SHOW_CUSTOM bit relative to the current options, and the mask
            // limits the change to that bit. If the bit is clear it becomes set, and if it was
            // already set it becomes cleared.
            int displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM;
            displayOptions = mActionBar.getDisplayOptions() ^ displayOptions;
            mActionBar.setDisplayOptions(displayOptions,
                    ActionBar.DISPLAY_SHOW_CUSTOM);

        }

    }

    /**
     * Returns true when every enabled item's checked flag equals value, and disabled items are
     * ignored. An empty list, or one with no enabled items, gives true, while a null list gives
     * false. Example: enabled items checked {true, false} give false for both values.
     */
    private boolean isAllValued(boolean value) {
        if (mBackupItemList != null) {
            boolean allValued = true;
            for (BackupItemData item : mBackupItemList) {
                if (item.isEnable()) {
                    if (item.getChecked() != value) {
                        allValued = false;
                        break;
                    }
                }
            }

            return allValued;
        } else {
            return false;
        }
    }

    /**
     * The popup's item clears every enabled item, and the backup button is disabled because
     * nothing stays selected.
     */
    private void showPopupmenuSelectall(View view) {
        mPopupMenu = new PopupMenu(this, view);

        mPopupMenu.getMenuInflater().inflate(R.menu.popup_selectall,
                mPopupMenu.getMenu());

        mPopupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem arg0) {
                        setAllChecked(false);
                        mButton.setEnabled(false);
                        return true;
                    }
                });

        mPopupMenu.show();
    }

    /**
     * The popup's item checks every enabled item and enables the backup button.
     */
    private void showPopupmenuUnSelectall(View view) {
        mPopupMenu = new PopupMenu(this, view);

        mPopupMenu.getMenuInflater().inflate(R.menu.popup_unselectall,
                mPopupMenu.getMenu());

        mPopupMenu
                .setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem arg0) {
                        setAllChecked(true);
                        mButton.setEnabled(true);
                        return true;
                    }
                });

        mPopupMenu.show();
    }

    /**
     * Does nothing while the list task is still running, because mListAdapter may not exist yet.
     * Afterwards it updates the model and lets the adapter redraw the rows.
     */
    private void setAllChecked(boolean checked) {
        if (mInitListAdapterAsyncTask != null) {
            return;
        }
        for (BackupItemData item : mBackupItemList) {
            if (item.isEnable()) {
                item.setChecked(checked);
            }
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * The button is enabled when at least one enabled item is checked. The null-list case of
     * isAllValued also leaves it enabled.
     */
    private void updateButtonState() {
        if (isAllValued(false)) {
            mButton.setEnabled(false);
        } else {
            mButton.setEnabled(true);
        }
    }

    /**
     * Buttons and views must be looked up before the task starts, because onPostExecute uses
     * mListView and mButton.
     */
    private void init() {
        initButton();
        initView();
        mInitListAdapterAsyncTask = new InitListAdapterAsyncTask();
        mInitListAdapterAsyncTask.execute();
    }

    /**
     * The list stays hidden behind the progress layout until hasLoginAccount confirms a logged-in
     * account.
     */
    private void initView() {
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setClickable(true);
        mListLayout = (LinearLayout) findViewById(R.id.list_layout);
        mListLayout.setVisibility(View.GONE);
        mProgresBar = (LinearLayout) findViewById(R.id.progress_layout);
        mProgresBar.setVisibility(View.VISIBLE);

    }

    /**
     * A click with no selection, or while the list is still loading, only logs an error. Otherwise
     * the selection is saved first, and then the dialog is chosen from mSpace.
     */
    private void initButton() {
        mButton = (Button) findViewById(R.id.backup_bt_backcup);
        mButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                ArrayList<Integer> list = getSelectedItemList();
                boolean result = false;
                if (list != null && !list.isEmpty()) {
                    result = saveSelectedItem();
                    Bundle args = new Bundle();
                    args.putBoolean(SETTING_RESULT, result);

                    // Warns only when the quota is known and below 10 MiB. For example, a limit of
                    // 20,000,000 and usage of 12,000,000 leave 8,000,000, which is under
                    // 10,485,760, so the warning is shown. A mSpace of 0 (no reply yet) skips it,
                    // and a negative value (usage above limit) triggers it.
                    if (mSpace < LIMIT_SPACE && mSpace != 0) {
                        removeDialog(DLG_NO_ENOUGH_SPACE);
                        showDialog(DLG_NO_ENOUGH_SPACE, args);
                    } else {
                        removeDialog(DLG_SETTING_COMPLETED);
                        showDialog(DLG_SETTING_COMPLETED, args);
                    }
                } else {
                    MyLogger.logE(CLASS_TAG, "to Backup List is null or empty");
                }
            }
        });
    }

    /**
     * Collects the type codes of enabled, checked items. It returns an empty list while the list
     * task has not finished, so the button treats that state as "nothing selected".
     */
    private ArrayList<Integer> getSelectedItemList() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        if (mInitListAdapterAsyncTask != null) {
            return list;
        }
        for (BackupItemData item : mBackupItemList) {
            if (item.isEnable()) {
                if (item.getChecked()) {
                    list.add(item.getType());
                }
            }
        }
        return list;
    }

    /**
     * For each item, this looks up its type in Constants.AP_TYPES_UPDATE and writes "enable" or
     * "disable" under the matching Constants.AP_TYPE_NAME entry. An item with no match writes
     * nothing. It returns true only if an enabled, checked item was written. Backup is switched
     * on in every case.
     */
    private boolean saveSelectedItem() {
        boolean isChecked = false;
        for (BackupItemData item : mBackupItemList) {
            if (item.isEnable() && item.getChecked()) {
                // AP_TYPES_UPDATE and AP_TYPE_NAME are read with the same index i, so the two
                // arrays must stay aligned entry for entry.
                for (int i = 0; i < Constants.AP_TYPES_UPDATE.length; i++) {
                    if (item.getType() == Constants.AP_TYPES_UPDATE[i]) {
                        // save selected item in preference
                        BackupRestorePreference.setBackupModules(BackupSettingActivity.this,
                                Constants.AP_TYPE_NAME[i], "enable");
                        isChecked = true;
                        break;
                    }
                }
                continue;
            }
            // Reached for every item that is unchecked or disabled. A checked, enabled item never
            // gets here because of the continue above.
            for (int i = 0; i < Constants.AP_TYPES_UPDATE.length; i++) {
                if (item.getType() == Constants.AP_TYPES_UPDATE[i]) {
                    // save selected item in preference
                    BackupRestorePreference.setBackupModules(BackupSettingActivity.this,
                            Constants.AP_TYPE_NAME[i], "disable");
                    break;
                }
            }
        }
        BackupRestorePreference.setBackupOn(this, true);
        return isChecked;
    }

    /**
     * Runs on the AsyncTask worker thread. Default items are built only when nothing was restored
     * from saved state, so a restored selection is kept as it was.
     */
    private BackupListAdapter initBackupAdapter() {

        if (mBackupItemList == null) {

            ArrayList<BackupItemData> list = new ArrayList<BackupItemData>();
            int[] types = ModuleType.initTypes(this);
            int num = types.length;
            for (int i = 0; i < num; i++) {
                // Each module type returned by ModuleType.initTypes gets one item, created
                // checked.
                BackupItemData item = new BackupItemData(types[i], true, true);
                // only these module types stay checked by default
                if (types[i] != ModuleType.TYPE_CONTACT
                        && types[i] != ModuleType.TYPE_CALLLOG
                        && types[i] != ModuleType.TYPE_SMS
                        && types[i] != ModuleType.TYPE_MMS
                        && types[i] != ModuleType.TYPE_CALENDAR
                        && types[i] != ModuleType.TYPE_VOICERECORD
                        && types[i] != ModuleType.TYPE_MEMO
                        && types[i] != ModuleType.TYPE_NOTE) {
                    item.setChecked(false);
                }
                list.add(item);
            }
            mBackupItemList = list;
        }
        // The adapter wraps the same list object that this activity mutates, so changes made here
        // appear after notifyDataSetChanged.
        return new BackupListAdapter(this,
                mBackupItemList, R.layout.backup_select_list_item);
    }

    /**
     * position indexes mBackupItemList directly, so the adapter's rows must follow the list's
     * order. The checkbox view and the model are updated together so they stay in sync without a
     * redraw.
     */
    @Override
    protected void onListItemClick(ListView l, View view, int position, long id) {
        BackupItemData item = mBackupItemList.get(position);
        boolean checked = item.getChecked() ? false : true;
        CheckBox checkBox = (CheckBox) view
                .findViewById(R.id.backup_select_list_item_chkbox);
        checkBox.setChecked(checked);
        item.setChecked(checked);
        // Unchecking disables the button only when no enabled item is still checked. Checking any
        // item always enables it.
        if (!checked) {
            if (isAllValued(false)) {
                mButton.setEnabled(false);
            }
        } else {
            mButton.setEnabled(true);
        }

    }

    /**
     * Every caller passes this result back under the same result code. Only the two dialogs shown
     * after a save can pass true.
     */
    private void setCallbackResult(boolean result) {
        Intent intent = new Intent();
        intent.putExtra("backup_setting_result", result);
        setResult(Constants.SettingResult.SETTING_RESULT, intent);
    }

    /**
     * The receiver registered in onCreate is removed here. destoryHelp may already have run from
     * finish(), and running it again does nothing because both helpers are then null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterCloudBR();
        destoryHelp();
    }

    /**
     * Helpers are released as soon as the screen finishes, before onDestroy. The pending login
     * check is dropped, and the broadcast receiver now returns early.
     */
    @Override
    public void finish() {
        super.finish();
        destoryHelp();
    }

    /**
     * Leaving with the back key counts as not configured.
     */
    @Override
    public void onBackPressed() {
        setCallbackResult(false);
        super.onBackPressed();
    }

    /**
     * Both helpers are created and bound whatever mCloudType is. Each gets its own callback, and
     * either callback's quota reply writes mSpace.
     */
    private void bindService() {

        mBaiduHelper = (BaiduCloudRequestHelper) BaiduCloudRequestHelper
                .newInstance(this);
        mBaiduHelper.setCloudCallback(mBaiduCloudCallback);
        mBaiduHelper.bindService();

        mSugarHelper = (SugarSyncCloudRequestHelper) SugarSyncCloudRequestHelper
                .newInstance(this);
        mSugarHelper.setCloudCallback(mSugarCloudCallback);
        mSugarHelper.bindService();
    }

    /**
     * The login check is posted 300 ms later instead of run at once. If the chosen helper is not
     * bound by then, hasLoginAccount sees false and shows the cloud-request dialog. The status
     * broadcast then re-runs the check.
     */
    private void reqLoginMsg() {
        Message msg = new Message();
        msg.what = ACCOUNT_LOGIN;
        
        mHandler.sendMessageDelayed(msg,
                300);
    }

    /**
     * Removing the pending ACCOUNT_LOGIN message first stops the handler from calling
     * hasLoginAccount after the helpers below are set to null.
     */
    private void destoryHelp() {
        mHandler.removeMessages(ACCOUNT_LOGIN);
        if (mBaiduHelper != null) {
            mBaiduHelper.finish();
            mBaiduHelper = null;
        }
        if (mSugarHelper != null) {
            mSugarHelper.finish();
            mSugarHelper = null;
        }
    }

    /**
     * Only resQuota does any work here; every other callback is empty.
     */
    private CloudCallback mBaiduCloudCallback = new CloudCallback() {

        @Override
        public void uploadProgressCallback(int iState, int progress) {

        }

        @Override
        public void uploadFileCallback(int iState, String strTargetFilePath) {

        }

        @Override
        public void hasBound(boolean isBound) {

        }

        @Override
        public void getListFilesCallback(int iState) {

        }

        @Override
        public void downloadProgressCallback(int iState, int vprogress) {

        }

        @Override
        public void downloadFileCallback(int iState, String strTargetFilePath) {

        }

        @Override
        public void deleteFile(int iState) {

        }

        @Override
        public void createFloder(int iState, String strTargetFileName) {

        }

        // iState 0 is taken as success. Free space is limit minus usage, for example 10,000,000 -
        // 4,000,000 = 6,000,000. The value is kept in mSpace for the backup button, and any other
        // state leaves mSpace unchanged.
        @Override
        public void resQuota(int iState, long usage, long limit) {
            if (iState == 0) {
                Message msg_list = new Message();
                msg_list.what = BAIDU_QUOTA;
                msg_list.obj = (Object) (limit - usage);
                mSpace = limit - usage;
                mHandler.sendMessage(msg_list);
                Log.i(TAG, "baidu resQuota  usage:" + usage + "--limit:"
                        + limit);
            } else {
                Log.i(TAG, "resQuota fail ");
            }
        }

        @Override
        public void resUploadcancelCallback(int iState, int progress,
                String SourceFile, String TargetFile) {

        }

        @Override
        public void resDownloadcancelCallback(int iState, int progress,
                String SourceFile, String TargetFile) {

        }

    };
    /**
     * Same role as the first callback, for the second helper. Only resQuota acts: on state 0 it
     * stores limit minus usage in mSpace.
     */
    private CloudCallback mSugarCloudCallback = new CloudCallback() {

        @Override
        public void uploadProgressCallback(int iState, int progress) {

        }

        @Override
        public void uploadFileCallback(int iState, String strTargetFilePath) {

        }

        @Override
        public void hasBound(boolean isBound) {

        }

        @Override
        public void getListFilesCallback(int iState) {

        }

        @Override
        public void downloadProgressCallback(int iState, int vprogress) {

        }

        @Override
        public void downloadFileCallback(int iState, String strTargetFilePath) {

        }

        @Override
        public void deleteFile(int iState) {

        }

        @Override
        public void createFloder(int iState, String strTargetFileName) {

        }

        @Override
        public void resQuota(int iState, long usage, long limit) {
            if (iState == 0) {
                Message msg_list = new Message();
                msg_list.what = SUGAR_QUOTA;
                msg_list.obj = (Object) (limit - usage);
                mSpace = limit - usage;
                mHandler.sendMessage(msg_list);
                Log.i(TAG, "sugar resQuota  usage:" + usage
                        + "--limit:" + limit);
            } else {
                Log.i(TAG, "resQuota fail ");
            }
        }

        @Override
        public void resUploadcancelCallback(int iState, int progress,
                String SourceFile, String TargetFile) {

        }

        @Override
        public void resDownloadcancelCallback(int iState, int progress,
                String SourceFile, String TargetFile) {

        }

    };
    /**
     * Action of the status broadcast. Receiving it repeats the login check, which is how the
     * screen reacts after the auth flow finishes.
     */
    private final String CLOUD_BR = "com.melrolia.cloudagent.RegisterStatus";
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent arg1) {
            String cmd = arg1.getAction();
            if (CLOUD_BR.equals(cmd)) {
                // After destoryHelp both helpers are null, so late broadcasts are ignored. Without
                // this check hasLoginAccount would dereference a null helper.
                if ((mBaiduHelper == null) || (mSugarHelper == null))
                    return;
                hasLoginAccount();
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

    /**
     * Returns true when the package manager finds the named package, and false on
     * NameNotFoundException. onCreate uses the result to choose mCloudType.
     */
    public boolean isBaiduLogin() {
        boolean result = true;
        try {

            getApplicationContext().getPackageManager()
                    .getPackageInfo("com.melrolia.cloudagent.baidulogin", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Same package lookup as isBaiduLogin, for a different package name.
     */
    public boolean isSugarLogin() {
        boolean result = true;
        try {
            getApplicationContext().getPackageManager()
                    .getPackageInfo("com.melrolia.cloudagent.sugarsync", PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            result = false;
        }
        return result;
    }

    /**
     * Reports false when the chosen helper is unbound, not logged in, or mCloudType matches
     * neither type. Called from the delayed handler message and from the status broadcast, so it
     * can run several times.
     */
    public boolean hasLoginAccount() {
        boolean result = false;
        switch (mCloudType) {
            case SDCardUtils.TYPE_BAIDU:
                if (mBaiduHelper.mIsBound) {
                    result = mBaiduHelper.isLoginAccount();
                }
                break;
            case SDCardUtils.TYPE_SUGAR:
                if (mSugarHelper.mIsBound) {
                    result = mSugarHelper.isLoginAccount();
                }
                break;
            default:
                break;
        }
        // On failure the list is hidden and the request dialog rebuilt. Repeated failures
        // therefore show one dialog instead of stacking them.
        if (!result) {
            mListLayout.setVisibility(View.GONE);
            removeDialog(DLG_CLOUD_REQUEST);
            showDialog(DLG_CLOUD_REQUEST);
        } else {
            removeDialog(DLG_CLOUD_REQUEST);
            getSpace();
            mProgresBar.setVisibility(View.GONE);
            mListLayout.setVisibility(View.VISIBLE);
        }
        return result;
    }

    /**
     * Sends the quota request only when the chosen helper is bound. The answer arrives later
     * through resQuota, so mSpace can still be 0 when the button is pressed.
     */
    private void getSpace() {
        switch (mCloudType) {
            case SDCardUtils.TYPE_BAIDU:
                if (mBaiduHelper.mIsBound) {
                    try {
                        mBaiduHelper.reqQuota();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case SDCardUtils.TYPE_SUGAR:

                if (mSugarHelper.mIsBound) {
                    try {
                        mSugarHelper.reqQuota();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Builds the adapter off the UI thread and attaches it on the UI thread. The outer field
     * pointing at this task is the "loading" flag checked by setAllChecked and
     * getSelectedItemList.
     */
    private class InitListAdapterAsyncTask extends
            AsyncTask<Void, Void, Long> {

        private boolean isCanceled = false;

        /**
         * An overload of AsyncTask.cancel with no arguments. It only sets the flag, so
         * doInBackground still runs; the flag stops onPostExecute from attaching the adapter.
         */
        public void cancel() {
            isCanceled = true;
            MyLogger.logD(CLASS_TAG, "InitListAdapterTask is canceled");
        }

        /**
         * mListAdapter was assigned in doInBackground. AsyncTask runs this method on the UI thread
         * after it returns, so the adapter is ready here.
         */
        @Override
        protected void onPostExecute(Long arg0) {
            super.onPostExecute(arg0);
            if (!isCanceled) {
                if (mListView != null) {
                    mListView.setAdapter(mListAdapter);
                }
                updateButtonState();
            }

            // Cleared even when cancelled, which reopens setAllChecked and getSelectedItemList.
            mInitListAdapterAsyncTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isCanceled = false;
        }

        /**
         * Returns null because the result Long is never used. The adapter is passed back through
         * the mListAdapter field instead.
         */
        @Override
        protected Long doInBackground(Void... arg0) {
            mListAdapter = initBackupAdapter();
            return null;
        }
    }

}
