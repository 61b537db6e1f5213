/*
 * Shows a grid with one cell per folder under the internal storage root that holds images or
 * videos, lets the user tick folders, and backs up the ticked folder ids to the SD card through a
 * bound BackupService. A CursorLoader feeds GridAdapter, whose cells decode thumbnails on
 * AsyncTasks into an in-memory LRU cache. Service status callbacks are posted through mHandler so
 * progress and result dialogs are updated on the thread that created them. Pause, cancel,
 * card-removed, card-full and result dialogs move the service between its states, and the binder
 * must be connected before the backup button can start anything.
 */
package com.melrolia.backuptool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melrolia.backuptool.modules.Composer;
import com.melrolia.backuptool.utils.BitmapUtils;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is its own loader callback for the folder query and its own item click listener for
 * ticking grid cells.
 */
public class MediaBackupActivity extends Activity implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    private static final String CLASS_TAG = "App: /GridViewActivity";
    /**
     * The external files table spans every media type, so SELECTION and QUERY_ARGS narrow it to
     * images and videos.
     */
    private static final Uri URI = MediaStore.Files.getContentUri("external");
    /**
     * bindView looks these columns up by name, so each one it reads must stay in this projection.
     */
    private static final String[] PROJECTION = {
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.PARENT,
            MediaStore.Files.FileColumns.MEDIA_TYPE
    };
    // Closes the WHERE clause early so that one row per parent folder is returned
    private static final String SELECTION = "and " + MediaStore.Files.FileColumns.MEDIA_TYPE
            + " in (?, ?)) GROUP BY (" + MediaStore.Files.FileColumns.PARENT;
    /**
     * These fill the two placeholders in SELECTION with the image and video type codes, so rows of
     * any other media type are dropped.
     */
    private static final String[] QUERY_ARGS = {
            Integer.toString(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
            Integer.toString(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)
    };
    /**
     * Ids handed to showDialog, which the switch in onCreateDialog maps to the dialog it builds.
     */
    private final int DLG_CANCEL_CONFIRM = 1000;
    private final int DLG_SDCARD_REMOVED = 1001;
    private final int DLG_SDCARD_FULL = 1002;
    private final int DLG_NO_SDCARD = 1003;
    private final int DLG_RESULT = 1004;
    /**
     * Key under which showBackupResult stores the result list in the args bundle that
     * ResultDialog.createResultDlg receives.
     */
    private final String BUNDLE_ID_RESULT = "result";

    private GridView mGridView;
    private GridAdapter mAdapter;
    private LinearLayout mGridLayout;
    private LinearLayout mEmptyImage;
    /**
     * Holds parent folder ids as decimal strings, for example parent 42 is stored as "42".
     * onItemClick checks contains before adding, so an id appears at most once. The list is handed
     * to the service by setMediaArgs.
     */
    private ArrayList<String> mCheckedItems = new ArrayList<String>();
    private Button mButton;
    private ProgressBar mProgressbar;
    /**
     * Created in initSDCardReceiver and set back to null by unregisterSDCardReceiver.
     */
    private BroadcastReceiver mReceiver;
    /**
     * Non-null only while the service is connected, which is why every use checks it for null
     * first.
     */
    private BackupService.BackupBinder mBackupService;
    private ProgressDialog mProgressDialog;
    private ProgressDialog mCancelDialog;
    /**
     * Created in onCreate, so the runnables and messages it receives run on the main thread.
     */
    private Handler mHandler;
    /**
     * Root path of internal storage, used as the LIKE prefix in onCreateLoader.
     */
    private String mStart;

    private ServiceConnection mServiceCon = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName cpt, IBinder service) {
            // The cast relies on BackupService handing back a BackupBinder from its binding.
            mBackupService = (BackupService.BackupBinder) service;
            if (mBackupService != null) {
                // Registering the listener here means status callbacks only begin once the binder
                // is connected.
                mBackupService.setOnBackupChangedListner(mBackupListener);
            }
            // When the activity is created while a backup is already running, paused, failed or
            // finished, this rebuilds the matching dialog from the service state.
            checkBackupState();
            MyLogger.logD(CLASS_TAG, "BackupActivity: onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName cpt) {
            mBackupService = null;
            MyLogger.logD(CLASS_TAG, "BackupActivity: onServiceDisconnected");
        }
    };

    private BackupService.OnBackupStatusListener mBackupListener = new BackupService.OnBackupStatusListener() {

        @Override
        public void onComposerChanged(int type, int max) {
            MyLogger.logD(CLASS_TAG, "onComposerChanged: type = " + type + "Max = " + max);
            // Copied into finals so the posted runnable can read them.
            final int t = type;
            final int m = max;
            if (mHandler != null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        String message = getProgressDlgMessage(t);
                        if (mProgressDialog != null) {
                            int maxNum = m;
                            // A maximum of 0 would leave the bar with no range, so it falls back
                            // to 100; a composer reporting 0 items therefore shows progress 0 of
                            // 100.
                            if (maxNum == 0) {
                                maxNum = 100;
                            }
                            mProgressDialog.setMessage(message);
                            mProgressDialog.setMax(maxNum);
                            // Each new composer restarts the bar at zero.
                            mProgressDialog.setProgress(0);
                        }
                    }
                });
            }
        }

        @Override
        public void onProgressChange(int progress) {
            final int value = progress;
            // The new value is applied on the main thread, where the progress dialog lives.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    if (mProgressDialog != null) {
                        mProgressDialog.setProgress(value);
                    }
                }
            });
        }

        @Override
        public void onBackupErr(IOException e) {
            // errChecked returns true when the card is missing or at or under the minimum free
            // size, and posts its own dialog. The backup is then paused so that dialog can cancel
            // it; for any other error the backup is cancelled and reset at once.
            if (errChecked()) {
                // Pausing is only attempted while a backup is under way, meaning the state is
                // neither INIT nor FINISH.
                if (mBackupService != null && mBackupService.getState() != Constants.State.INIT
                        && mBackupService.getState() != Constants.State.FINISH) {
                    mBackupService.pauseBackup();
                }
            } else {
                if (mBackupService != null) {
                    mBackupService.cancelBackup();
                    mBackupService.reset();
                }
            }
        }

        @Override
        public void onBackupEnd(BackupEngine.BackupResultType resultCode,
                ArrayList<ResultDialog.ResultEntity> resultRecord, String networkFileName) {
            final BackupEngine.BackupResultType result = resultCode;
            final ArrayList<ResultDialog.ResultEntity> resultArray = resultRecord;
            if (mHandler != null) {
                mHandler.post(new Runnable() {
                    public void run() {
                        // Runs on the main thread because it dismisses and shows dialogs.
                        showBackupResult(result, resultArray);
                    }
                });
            }
        }

        // The Composer-based callbacks do nothing here; the progress dialog is driven only by the
        // int-typed onComposerChanged and by onProgressChange.
        @Override
        public void onComposerChanged(Composer composer) {

        }

        @Override
        public void onProgressChanged(Composer composer, int progress) {

        }

        @Override
        public void onBackupEnd(BackupEngine.BackupResultType resultCode,
                ArrayList<ResultDialog.ResultEntity> phoneResultRecord,
                ArrayList<ResultDialog.ResultEntity> noSDResultRecord) {

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grid_view);
        // Thumbnail size is set up before the loader can bind any cell and start a decode.
        BitmapUtils.initThumnailSize(MediaBackupActivity.this);
        View emptyView = findViewById(R.id.media_empty_content);
        mProgressbar = (ProgressBar) findViewById(R.id.prgbar);
        mEmptyImage = (LinearLayout) findViewById(R.id.media_empty_layout);
        mEmptyImage.setVisibility(View.GONE);
        mGridLayout = (LinearLayout) findViewById(R.id.grid_layout);
        mGridView = (GridView) findViewById(R.id.grid_view);
        // The grid shows this view instead of its cells while its adapter has no rows.
        mGridView.setEmptyView(emptyView);
        mButton = (Button) findViewById(R.id.backup_bt_backcup);
        mButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Without a usable SD card the click only shows DLG_NO_SDCARD; with one, nothing
                // happens until at least one folder is ticked.
                if (SDCardUtils.isSdCardAvailable(MediaBackupActivity.this)) {
                    if (!mCheckedItems.isEmpty()) {
                        startBackup();
                        registerSDCardReceiver();
                    }
                } else {
                    showDialog(DLG_NO_SDCARD);
                }
            }
        });
        // The internal storage path becomes the folder that onCreateLoader restricts the query to.
        StorageItemData data = SDCardUtils.getStorageFromType(this, SDCardUtils.TYPE_INTERNAL);
        mStart = data.getPath();
        // The order matters: createProgressDlg obtains its cancel message from mHandler, and
        // onServiceConnected can post through mHandler, so the handler must exist first.
        initHandler();
        bindService();
        initSDCardReceiver();
        createProgressDlg();
        // Loader id 0 is the same id that onDestroy destroys.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected void onDestroy() {
        getLoaderManager().destroyLoader(0);
        // unBindService clears the status listener before unbinding, so the service stops calling
        // back into this activity.
        unBindService();
        unregisterSDCardReceiver();
        // A progress dialog still showing when the activity is destroyed is dismissed here.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View itemView, int itemIndex, long itemId) {

        // The holder is the tag set in newView, and the checkbox tag is the parent folder id set
        // in bindView.
        ViewHolder holder = (ViewHolder) itemView.getTag();
        boolean bRet = holder.mCheckBox.isChecked();
        int parentId = (Integer) holder.mCheckBox.getTag();
        // The tap toggles the current state. Tapping unticked folder 42 adds "42" and enables the
        // button; tapping it again removes "42" and disables the button if the list is now empty.
        if (bRet) {
            mCheckedItems.remove(Integer.toString(parentId));
            if (!isCheckedItems()) {
                mButton.setEnabled(false);
            }
        } else {
            if (!mCheckedItems.contains(Integer.toString(parentId))) {
                mCheckedItems.add(Integer.toString(parentId));
            }
            mButton.setEnabled(true);
        }
        // The checkbox is flipped after the list changes, so bindView redraws the same state when
        // the view is recycled.
        holder.mCheckBox.setChecked(!bRet);
    }

    private void initSDCardReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                MyLogger.logD(CLASS_TAG, "BackupActivity: SDCardReceiver: " + action);
                // Only the unmount, removal and bad-removal broadcasts are acted on.
                if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
                        || Intent.ACTION_MEDIA_REMOVED.equals(action)
                        || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
                    // A backup is only paused, and the removal dialog only shown, while it is
                    // under way.
                    if (mBackupService != null
                            && mBackupService.getState() != Constants.State.INIT
                        && mBackupService.getState() != Constants.State.FINISH) {
                        mBackupService.pauseBackup();
                        showDialog(DLG_SDCARD_REMOVED);
                    }
                }
            }
        };
        // The receiver is registered as soon as it is built in onCreate.
        registerSDCardReceiver();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dlg = null;
        DialogInterface.OnClickListener listener = null;
        DialogInterface.OnClickListener listenerCancel = null;
        switch (id) {
            case DLG_CANCEL_CONFIRM: {
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.terminate_backup)
                        .setMessage(R.string.confirm_text)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // OK shows a non-cancelable "cancelling" spinner and asks
                                        // the service to cancel; showBackupResult dismisses the
                                        // spinner when the end callback arrives.
                                        if (mBackupService != null
                                                && mBackupService.getState() != Constants.State.INIT
                                                && mBackupService.getState() != Constants.State.FINISH) {
                                            if (null == mCancelDialog) {
                                                mCancelDialog = createCancelDlg();
                                            }
                                            mCancelDialog.show();
                                            mBackupService.cancelBackup();
                                        }
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Choosing cancel resumes a backup that PRESS_BACK paused
                                        // and shows the progress dialog again, since the back
                                        // press dismissed it.
                                        if (mBackupService != null
                                                && mBackupService.getState() == Constants.State.PAUSE) {
                                            mBackupService.continueBackup();
                                        }
                                        if (null != mProgressDialog) {
                                            mProgressDialog.show();
                                        }
                                    }
                                }).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            // Closing the confirmation with back behaves like the negative button,
                            // so the backup is never left paused.
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (mBackupService != null
                                        && mBackupService.getState() == Constants.State.PAUSE) {
                                    mBackupService.continueBackup();
                                }
                                if (null != mProgressDialog) {
                                    mProgressDialog.show();
                                }
                            }
                        })
                        .create();
            }
                break;
            case DLG_SDCARD_REMOVED: {
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(R.string.sdcard_removed)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Confirming the removal warning cancels the backup only
                                        // if it is still paused.
                                        if (mBackupService != null
                                                && mBackupService.getState() == Constants.State.PAUSE) {
                                            mBackupService.cancelBackup();
                                        }
                                    }
                                }).setCancelable(false).create();
            }
                break;
            case DLG_SDCARD_FULL: {
                // The dialog is removed when closed, so onCreateDialog runs again on each later
                // showDialog call and the cancel and the choice of message follow its args.
                if (mBackupService != null && mBackupService.getState() == Constants.State.PAUSE) {
                    mBackupService.cancelBackup();
                }
                // When args are absent the type is -1, so the generic message is shown;
                // startBackup takes this path.
                int resId = R.string.unknow;
                int type = (args != null) ? args.getInt("full storage type") : -1;
                if (type == SDCardUtils.TYPE_INTERNAL) {
                    resId = R.string.internal_is_full;
                } else if (type == SDCardUtils.TYPE_SDCARD) {
                    resId = R.string.sdcard_is_full;
                }
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.warning)
                        .setMessage(resId)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removing the dialog instead of dismissing it is what
                                        // makes the next showDialog build it again.
                                        removeDialog(DLG_SDCARD_FULL);
                                    }
                                }).setCancelable(false).create();
            }
                break;
            case DLG_NO_SDCARD: {
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.notice)
                        .setMessage(R.string.nosdcard_notice)
                        .setPositiveButton(android.R.string.ok, null)
                        .create();
            }
            break;
            case DLG_RESULT:
                // Positive button: resets the service, stops it, drops the dialog so the next
                // result rebuilds it, and closes the activity.
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != mBackupService) {
                            mBackupService.reset();
                        }
                        stopService();
                        removeDialog(DLG_RESULT);
                        finish();
                    }
                };
                // Negative button: same cleanup, but the activity stays open for another backup.
                listenerCancel = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (null != mBackupService) {
                            mBackupService.reset();
                        }
                        stopService();
                        removeDialog(DLG_RESULT);
                    }
                };
                // ResultDialog reads the result list from args under BUNDLE_ID_RESULT.
                dlg = ResultDialog.createResultDlg(this, R.string.backup_item, args, listener, listenerCancel, SDCardUtils.TYPE_SDCARD);
                break;
        }
        return dlg;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The text is joined to SELECTION, so the final clause reads like: _data like '<root>/%'
        // and media_type in (?, ?)) GROUP BY (parent. Only files under the internal root match,
        // with one row per folder.
        String selection = MediaStore.Files.FileColumns.DATA + " like '" + mStart + "/%' "
                + SELECTION;
        // No sort order is given, so rows come back in whatever order the provider groups them.
        return new CursorLoader(this, URI, PROJECTION, selection, QUERY_ARGS, null);
    }

    private void registerSDCardReceiver() {
        IntentFilter sdCardFilter = new IntentFilter();
        sdCardFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        sdCardFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        sdCardFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // The media broadcasts carry a file URI, and an intent with data only matches a filter
        // that names its scheme, so without this none of the three actions would arrive.
        sdCardFilter.addDataScheme("file");
        if (mReceiver != null) {
            registerReceiver(mReceiver, sdCardFilter);
        }
    }

    private void unregisterSDCardReceiver() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            // Clearing the field turns a second call into a no-op.
            mReceiver = null;
        }
    }

    private ProgressDialog createProgressDlg() {
        if (null == mProgressDialog) {
            mProgressDialog = new ProgressDialog(MediaBackupActivity.this);
            mProgressDialog.setTitle(getString(R.string.backup_to_sd));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setMessage(getString(R.string.backuping));
            // Back on the progress dialog sends PRESS_BACK to mHandler, which pauses the backup
            // and asks for confirmation; touches outside the dialog are ignored.
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setCancelMessage(mHandler.obtainMessage(Constants.MessageID.PRESS_BACK));
        }
        return mProgressDialog;
    }

    private ProgressDialog createCancelDlg() {
        if (null == mCancelDialog) {
            mCancelDialog = new ProgressDialog(MediaBackupActivity.this);
            mCancelDialog.setMessage(getString(R.string.cancelling));
            // The spinner cannot be dismissed by the user; only showBackupResult closes it.
            mCancelDialog.setCancelable(false);
        }
        return mCancelDialog;
    }

    private void showProgress() {
        if (null == mProgressDialog) {
            mProgressDialog = createProgressDlg();
        }
        // The title is set again on every show, so it stays the same whichever path created the
        // dialog.
        mProgressDialog.setTitle(getString(R.string.backup_to_sd));
        mProgressDialog.show();
    }

    private void startBackup() {
        // Starting the service, not only binding it, keeps it running after this activity unbinds.
        startService();
        // If the binder is not yet connected, the service is started but no backup begins.
        if (mBackupService != null) {
            ArrayList<Integer> arrayList = new ArrayList<Integer>();
            // Only the multimedia module is backed up, limited to the ticked folder ids.
            arrayList.add(ModuleType.TYPE_MULTIMEDIA);
            mBackupService.setBackupModelList(arrayList);
            mBackupService.setMediaArgs(mCheckedItems);
            mBackupService.setStorageType(SDCardUtils.TYPE_SDCARD);
            mBackupService.setEncryption(false);
            // A false return is treated as lack of space: the full-storage dialog appears without
            // args and the service is stopped.
            boolean ret = mBackupService.startBackup(SDCardUtils.TYPE_SDCARD);
            if (ret) {
                showProgress();
            } else {
                showDialog(DLG_SDCARD_FULL);
                stopService();
            }
        }
    }
    private String getProgressDlgMessage(int type) {
        // The message takes the form of the "backuping" text followed by the module name in
        // parentheses.
        StringBuilder builder = new StringBuilder(getString(R.string.backuping));
        builder.append("(").append(ModuleType.getModuleStringFromType(this, type)).append(")");
        return builder.toString();
    }

    private void checkBackupState() {
        if (mBackupService != null) {
            int state = mBackupService.getState();
            switch (state) {
                case Constants.State.RUNNING:
                case Constants.State.PAUSE:
                    BackupService.BackupProgress curBackup = mBackupService.getCurBackupProgress();
                    String message = getProgressDlgMessage(curBackup.mType);
                    if (mProgressDialog != null) {
                        // A paused backup only refreshes the dialog values; the dialog is shown
                        // only for RUNNING.
                        if (state == Constants.State.RUNNING) {
                            mProgressDialog.show();
                        }
                        int max = curBackup.mMax;
                        // The same 0-to-100 fallback as onComposerChanged, then the bar resumes at
                        // the service's current count.
                        if (max == 0) {
                            max = 100;
                        }
                        mProgressDialog.setMessage(message);
                        mProgressDialog.setMax(max);
                        mProgressDialog.setProgress(curBackup.mCurNum);
                    }
                    break;
                case Constants.State.ERR_HAPPEN:
                    // errChecked posts the removal or full-storage dialog itself; its return value
                    // is not needed here.
                    errChecked();
                    break;
                case Constants.State.FINISH:
                    final BackupEngine.BackupResultType result = mBackupService.getBackupResultType();
                    final ArrayList<ResultDialog.ResultEntity> resultArray = mBackupService.getBackupResult();
                    // A backup that finished while the activity was away still shows its result
                    // once the service reconnects.
                    showBackupResult(result, resultArray);
                    break;
                default:
                    break;
            }
        }
    }
    private boolean errChecked() {
        boolean ret = false;
        // A null path means the card is gone, which yields the removal dialog; free space at or
        // under MINIMUM_SIZE yields the full dialog tagged TYPE_SDCARD; anything else is only
        // logged and returns false.
        String path = SDCardUtils.getStoragePath(MediaBackupActivity.this, SDCardUtils.TYPE_SDCARD);
        if (path == null) {
            ret = true;
            // Posting queues the dialog on the main thread whichever thread calls errChecked.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    showDialog(DLG_SDCARD_REMOVED);
                }
            });
        } else if (SDCardUtils.getAvailableSize(path) <= SDCardUtils.MINIMUM_SIZE) {
            MyLogger.logD(CLASS_TAG, "SDCard is full");
            ret = true;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bundle bundle = new Bundle();
                    // This key is the one DLG_SDCARD_FULL reads to pick the SD card message.
                    bundle.putInt("full storage type", SDCardUtils.TYPE_SDCARD);
                    showDialog(DLG_SDCARD_FULL, bundle);
                }
            });
        } else {
            MyLogger.logE(CLASS_TAG, "unkown error");
        }

        return ret;
    }

    private final void initHandler() {
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Sent by the progress dialog's cancel message when back is pressed during a
                    // backup.
                    case Constants.MessageID.PRESS_BACK: {
                        if (mBackupService != null && mBackupService.getState() != Constants.State.INIT
                           && mBackupService.getState() != Constants.State.FINISH) {
                            mBackupService.pauseBackup();
                            showDialog(DLG_CANCEL_CONFIRM);
                        }
                    }
                    break;
                    default:
                        break;
                }
            }
        };
    }

    private void showBackupResult(BackupEngine.BackupResultType result,
            ArrayList<ResultDialog.ResultEntity> resultArray) {
        // Both the progress dialog and the cancelling spinner are dismissed before any result is
        // shown.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        if (mCancelDialog != null && mCancelDialog.isShowing()) {
            mCancelDialog.dismiss();
        }
        // A cancelled backup shows no result and just stops the service; any other result shows
        // the result dialog.
        if (result != BackupEngine.BackupResultType.Cancel) {
            Bundle data = new Bundle();
            data.putParcelableArrayList(BUNDLE_ID_RESULT, resultArray);
            // Removing the old instance first makes onCreateDialog run with these args; otherwise
            // a cached dialog would show earlier results.
            removeDialog(DLG_RESULT);
            showDialog(DLG_RESULT, data);
        } else {
            stopService();
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (mProgressbar != null) {
            mProgressbar.setVisibility(View.GONE);
        }
        // Null, empty or closed cursors hide the grid and show the empty image; the button state
        // is left unchanged on this path.
        if (null == cursor || cursor.getCount() == 0 || cursor.isClosed()) {
            if (null != mAdapter) {
                mAdapter.changeCursor(null);
            }
            mGridLayout.setVisibility(View.GONE);
            mEmptyImage.setVisibility(View.VISIBLE);
        } else {
            if (cursor.moveToFirst()) {
                if (mAdapter == null) {
                    // The adapter is created once; later loads only swap its cursor, and
                    // CursorAdapter.changeCursor closes the previous one.
                    mAdapter = new GridAdapter(MediaBackupActivity.this, cursor, true);
                }
                mAdapter.changeCursor(cursor);
                mAdapter.notifyDataSetChanged();
                mGridLayout.setVisibility(View.VISIBLE);
                mGridView.setAdapter(mAdapter);
                mGridView.setOnItemClickListener(this);

            } else {
                mGridLayout.setVisibility(View.GONE);
            }
            // The button ends up enabled exactly when at least one folder is ticked.
            updateButtonState();
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void bindService() {
        MyLogger.logD(CLASS_TAG, "Bind Service");
        // Binding through the application context ties the binding to that context, so
        // unBindService must unbind through the same one.
        getApplicationContext().bindService(new Intent(this, BackupService.class),
                mServiceCon, Context.BIND_AUTO_CREATE);
    }

    private void unBindService() {
        if (null != mBackupService) {
            // Clearing the listener first stops callbacks into an activity that is going away.
            mBackupService.setOnBackupChangedListner(null);
        }
        getApplicationContext().unbindService(mServiceCon);
    }

    private void startService() {
        startService(new Intent(this, BackupService.class));
    }

    private void stopService() {
        if (mBackupService != null) {
            // The service state is reset before it is stopped, so a later bind starts from a clean
            // state.
            mBackupService.reset();
        }
        stopService(new Intent(this, BackupService.class));
    }

    private void updateButtonState() {
        if (isAllValued(false)) {
            // isAllValued(false) is true only when nothing is ticked, which disables the button.
            mButton.setEnabled(false);
        } else {
            mButton.setEnabled(true);
        }
    }

    /**
     * With false it compares the ticked count with 0, and with true it compares it with the
     * adapter's row count. For example, 3 ticked and false gives false.
     */
    private boolean isAllValued(boolean bValued) {
        boolean bAll = false;
        if (mCheckedItems == null) {
            bAll = false;
        } else {
            if (null != mCheckedItems) {
                if (mCheckedItems.size() == (bValued ? mAdapter.getCount() : 0)) {
                    bAll = true;
                }
            } else {
                bAll = false;
            }

        }
        return bAll;
    }

    private boolean isCheckedItems() {
        boolean bRet = false;
        // True when at least one folder id is stored.
        bRet = mCheckedItems.isEmpty() ? false : true;
        return bRet;
    }
    /**
     * Binds one grid cell per cursor row, meaning one per folder, and loads its thumbnail through
     * the LRU cache or a background decode.
     */
    private class GridAdapter extends CursorAdapter {

        private LruCache<String, Bitmap> mMemoryCache;
        private LayoutInflater mInflater;
        /**
         * Stamp of the latest decode task created with isNeedStop; older stoppable tasks see the
         * mismatch and stop.
         */
        private long mGlobalTaskID;

        public GridAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
            mGlobalTaskID = 0;
            mInflater = LayoutInflater.from(context);
            initMyCache();
        }

        @Override
        public Object getItem(int position) {
            // Items are not looked up through the adapter; onItemClick reads the folder id from
            // the checkbox tag instead.
            return null;
        }

        @Override
        public long getItemId(int itemIndex) {
            return 0;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder holder = (ViewHolder) view.getTag();
            String strPath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
            int parentid = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.PARENT));
            int mediatype = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE));
            File file = new File(strPath);
            // The cell is named after the folder holding the row's sample file: for
            // <root>/DCIM/Camera/a.jpg it shows "Camera".
            String parentFolder = file.getParentFile().getName();
            holder.mName.setText(parentFolder);
            holder.mCheckBox.setTag(parentid);
            // Views are recycled, so the tick is restored from mCheckedItems every time a cell is
            // bound.
            holder.mCheckBox.setChecked(mCheckedItems.contains(Integer.toString(parentid)));
            // Path and media type are kept on the holder for the decode task to read.
            holder.strPath = strPath;
            holder.type = mediatype;
            if (null != holder && null != strPath) {
                Bitmap bmp = getFromMemCache(strPath);
                if (null != bmp) {
                    holder.mIcon.setImageBitmap(bmp);
                } else {
                    // A placeholder shows until the decode finishes. The serial executor runs
                    // decodes one at a time in bind order, and isNeedStop false means these tasks
                    // never stop early.
                    holder.mIcon.setImageResource(R.drawable.grid_background);
                    ArrayList<ViewHolder> holderArray = new ArrayList<ViewHolder>();
                    holderArray.add(holder);
                    new DecodeBitmapThread(mContext, holderArray, false).executeOnExecutor(
                            AsyncTask.SERIAL_EXECUTOR, (Void[]) null);
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup group) {
            View view = mInflater.inflate(R.layout.grid_view_item, null);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.mIcon = (ImageView) view.findViewById(R.id.icon);
            viewHolder.mName = (TextView) view.findViewById(R.id.name);
            viewHolder.mCheckBox = (CheckBox) view.findViewById(R.id.check_icon);
            WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
            int minDistance = group.getResources().getDimensionPixelSize(R.dimen.eleven_dip);
            int rightDistance = group.getResources().getDimensionPixelSize(R.dimen.six_dip);
            // Each icon is a square a third of the width left after three gaps of eleven_dip and
            // one of six_dip; on a 1080 px screen with 33 px and 18 px that gives (1080 - 99 - 18)
            // / 3 = 321 px.
            LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(
                    ((wm.getDefaultDisplay().getWidth() - minDistance * 3 - rightDistance)) / 3,
                    ((wm.getDefaultDisplay().getWidth() - minDistance * 3 - rightDistance)) / 3);
            viewHolder.mIcon.setLayoutParams(paramsText);
            // This tag is what onItemClick reads and what onProgressUpdate looks the view up by.
            view.setTag(viewHolder);
            return view;
        }

        private void initMyCache() {
            // The cache is sized in kilobytes at one eighth of the heap limit; a 64 MB limit gives
            // 65536 / 8 = 8192 KB.
            final int maxMemorySize = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int cacheSize = maxMemorySize / 8;
            mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Entry sizes are in kilobytes to match the cache limit's unit.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }

        public void addToMemoryCache(String key, Bitmap value) {
            // A key already cached is not overwritten, so the first bitmap stored for a path
            // stays.
            if (null != value && null != key && (null == getFromMemCache(key))) {
                try {
                    mMemoryCache.put(key, value);
                } catch (NullPointerException e) {
                }
            }
        }

        public Bitmap getFromMemCache(String key) {
            return mMemoryCache.get(key);
        }

        private class DecodeBitmapThread extends AsyncTask<Void, Integer, Void> {

            private Context mContext;
            private ArrayList<ViewHolder> mHoderList;
            private Bitmap[] mBitmap;
            private boolean mIsNeedStop;
            private long myTaskID;
            private String[] mPaths;

            public DecodeBitmapThread(Context context, ArrayList<ViewHolder> HoderList,
                    boolean isNeedStop) {
                mContext = context;
                mHoderList = HoderList;
                mBitmap = new Bitmap[mHoderList.size()];
                mPaths = new String[mHoderList.size()];
                mIsNeedStop = isNeedStop;
                // A stoppable task stamps the current time and overwrites mGlobalTaskID, so an
                // earlier stoppable task stops at its next iteration.
                if (mIsNeedStop) {
                    myTaskID = System.currentTimeMillis();
                    mGlobalTaskID = myTaskID;
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                for (int i = 0; i < mHoderList.size(); i++) {
                    if (mIsNeedStop) {
                        // The check runs before each holder, so a superseded task finishes only
                        // the item it was already decoding.
                        if (mGlobalTaskID != myTaskID) {
                            break;
                        }
                    }
                    ViewHolder holder = mHoderList.get(i);
                    String strPath = holder.strPath;
                    mPaths[i] = strPath;
                    Bitmap bitmap = null;
                    if (null != strPath) {
                        if (null == bitmap) {
                            switch (holder.type) {
                                case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                                    bitmap = BitmapUtils.myCreateImageThumbnal(strPath);
                                    break;
                                case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                                    bitmap = BitmapUtils.myCreateVideoThumbnial(strPath);
                                    break;
                            }
                            if (bitmap != null) {
                                addToMemoryCache(holder.strPath, bitmap);
                            } else {
                                // Files that fail to decode get the lost-photo image, and caching
                                // it under the same path means they are not decoded again.
                                bitmap = BitmapFactory.decodeResource(mContext.getResources(),
                                        R.drawable.lost_photo);
                                addToMemoryCache(holder.strPath, bitmap);
                            }
                        }
                        if (bitmap != null) {
                            mBitmap[i] = bitmap;
                            // Only the index is published; onProgressUpdate runs on the main
                            // thread and reads the bitmap from mBitmap.
                            publishProgress(i);
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                if (null != mBitmap[values[0]]) {
                    // The lookup finds a view only if this holder is still attached to the grid,
                    // and the path check skips holders rebound to another folder since the decode
                    // began.
                    View view = mGridView.findViewWithTag(mHoderList.get(values[0]));
                    if (null != view && mPaths[values[0]].equals(mHoderList.get(values[0]).strPath)) {
                        mHoderList.get(values[0]).mIcon.setImageBitmap(mBitmap[values[0]]);
                    }
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // References are dropped once the task ends so the holders and bitmaps can be
                // collected.
                mBitmap = null;
                mHoderList = null;
            }
        }
    }
}
