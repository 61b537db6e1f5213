/*
 * Lists the backup sets found on the chosen storage and lets the user open one or delete checked
 * ones. After the activity exists, a handler and an adapter are built; each resume in normal mode
 * rebuilds the custom action bar and starts a scan. A SCANNER_FINISH message on that handler
 * carries a result map. Personal rows, one application row and, on SD card storage only, one
 * multimedia row are then merged into the adapter's list. An edit icon switches the adapter
 * between normal and checked mode. Confirmed deletion runs on a background task and then rescans.
 */
package com.melrolia.backuptool;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ListFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.backuptool.utils.BackupFilePreview;
import com.melrolia.backuptool.utils.BackupFileScanner;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.SDCardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * List fragment whose rows are maps holding a BackupFilePreview under the key "file"; every method
 * here reads rows back through that key.
 */
public class RestoreListFragment extends ListFragment {

    /**
     * Log tag passed to MyLogger when a context menu item carries the wrong kind of menu info.
     */
    private static final String CLASS_TAG = "BackupRestore/RestoreListFragment";

    /**
     * Item ID matched in onContextItemSelected; nothing in this class adds an item with it, since
     * onCreateContextMenu is empty.
     */
    private static final int MENU_ITEM_DELETE = Menu.FIRST;

    private RestoreListAdapter          mAdapter;
    /**
     * Backing list handed to the adapter; it is cleared and refilled from the three section lists
     * below on each scan result, so edits to it outlive only until the next rebuild.
     */
    private List<Map<String, Object>>   mAdapterMapList;
    /**
     * Personal-data rows from the last scan, or a header plus a no-data placeholder when the scan
     * found none.
     */
    private List<Map<String, Object>>   mAdapterMapPerList;
    /**
     * Holds the single application header row built by addApplicationAsPreferences.
     */
    private List<Map<String, Object>>   mAdapterMapAppList;
    /**
     * Holds the single multimedia header row, filled only for SD card storage.
     */
    private List<Map<String, Object>>   mAdapterMapMeidaList;

    private LinearLayout mListLayout;
    private LinearLayout mBtnLayout;
    private TextView mEmptyText;

    private Button mBtnSelect;
    private Button mBtnDelete;
    private ProgressBar mLoadingBar;

    private Handler mHandler;

    private int                      mApplicationCount;
    private int                      mPersonalCount;
    /**
     * Storage selector passed to the scanner and to SDCardUtils; stays -1 until setStorageType or
     * a saved instance state supplies a value.
     */
    private int                      mStorageType                = -1;
    /**
     * Host activity captured in init; handleScanResults does nothing while it is null, and item
     * clicks cast it to RestoreActivityNew.
     */
    private Activity                 mRestoreActivity;

    /**
     * Created once on first scan and reused, so a later change to mStorageType does not reach an
     * existing scanner.
     */
    private BackupFileScanner        mFileScanner;

    /**
     * Bundle key under which the storage type survives recreation.
     */
    private static final String STORAGE_TYPE = "storage_type";

    private ActionBar mActionBar;
    /**
     * Action bar views below are reassigned from a freshly inflated layout on every initActionBar
     * call, so they are null until the first resume in normal mode.
     */
    private FrameLayout fmlay;
    private ImageView editBtn;
    private ImageView okBtn;
    public PopupMenu mPopupMenu;
    private TextView titleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onOptionsItemSelected receives the home/up item.
        this.setHasOptionsMenu(true);
        if (savedInstanceState != null) {
            // Restores the storage type saved by onSaveInstanceState; without it a recreated
            // fragment would scan with -1.
            mStorageType = savedInstanceState.getInt(STORAGE_TYPE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view exists only after onCreateView, so registration and init wait until here.
        super.registerForContextMenu(getListView());
        // Must run before onResume, which reads mAdapter without a null check.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.restore_multiselect_file, container, false);
        mBtnSelect = (Button) view.findViewById(R.id.select_button);
        mBtnDelete = (Button) view.findViewById(R.id.delete_button);
        mBtnLayout = (LinearLayout) view.findViewById(R.id.btn_layout);
        mLoadingBar = (ProgressBar) view.findViewById(R.id.loading_progressbar);
        mEmptyText = (TextView) view.findViewById(R.id.empty_text);
        mListLayout = (LinearLayout) view.findViewById(R.id.restore_content);

        // All three regions start hidden; handleScanResults decides whether the list or the empty
        // text appears, and mBtnLayout is only ever hidden again by the mode switches.
        mBtnLayout.setVisibility(View.GONE);
        mEmptyText.setVisibility(View.GONE);
        mListLayout.setVisibility(View.GONE);

        mBtnSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggle: when every selectable row is already checked, uncheck all and relabel;
                // otherwise check all and enable delete.
                if (isAllChecked(true)) {
                    setAllChecked(false);
                    mBtnSelect.setText(com.melrolia.backuptool.R.string.selectall);
                    mBtnDelete.setEnabled(false);
                } else {
                    setAllChecked(true);
                    mBtnSelect.setText(com.melrolia.backuptool.R.string.unselectall);
                    mBtnDelete.setEnabled(true);
                }
            }
        });

        mBtnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirmDlg();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mFileScanner != null) {
            // Hands the scanner a null handler in place of this fragment's one, so this destroyed
            // fragment's handler is not left with it.
            mFileScanner.setHandler(null);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STORAGE_TYPE, mStorageType);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scanning stops while paused; onResume starts it again on the same scanner instance.
        if (mFileScanner != null)
            mFileScanner.quitScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The custom action bar is rebuilt only in normal mode, so returning in checked mode keeps
        // the existing bar and its select state.
        if (mAdapter.isMode(RestoreListAdapter.MODE_NORMAL)) {
            initActionBar();
        }
        // A rescan replaces the list, so it is skipped while the user is checking rows.
        if (mAdapter.isMode(RestoreListAdapter.MODE_NORMAL)) {
            startScanFiles();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void init() {
        // Handler first, then adapter; the activity reference is stored last, and startScanFiles
        // later needs both the handler and the activity.
        initHandler();
        initAdapter();
        mRestoreActivity = getActivity();
    }

    private void initAdapter() {
        mAdapterMapList = new ArrayList<Map<String, Object>>();
        mAdapterMapPerList = new ArrayList<Map<String, Object>>();
        mAdapterMapAppList = new ArrayList<Map<String, Object>>();
        mAdapterMapMeidaList = new ArrayList<Map<String, Object>>();
        // The adapter and the fragment share mAdapterMapList, so clearing or refilling it followed
        // by notifyDataSetChanged is how the display is updated.
        mAdapter = new RestoreListAdapter(getActivity(), mAdapterMapList);
        setListAdapter(mAdapter);

        ListView listView = getListView();
        listView.setFooterDividersEnabled(false);
        listView.setHeaderDividersEnabled(false);
    }

    private void startScanFiles() {
        if (mFileScanner == null) {
            // The scanner gets the handler below, which is where scan results are expected as
            // SCANNER_FINISH messages.
            mFileScanner = new BackupFileScanner(mRestoreActivity, mHandler, mStorageType);
        }
        mFileScanner.startScan();
    }

    private void initHandler() {
        // Created on the thread calling init, so handleMessage runs there and may touch views.
        mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case Constants.MessageID.SCANNER_FINISH:
                        // The loading bar is hidden on any SCANNER_FINISH, even when the result
                        // map leads to the empty-text view.
                        if (mLoadingBar != null) {
                            mLoadingBar.setVisibility(View.GONE);
                        }
                        // The message payload is taken to be the result map with keys "All Data",
                        // "app count" and "personal count".
                        @SuppressWarnings("unchecked")
                        Map<String, Object> item = (Map<String, Object>) msg.obj;
                        handleScanResults(item);
                        break;

                    default:
                        break;
                }
            }
        };
    }

    /**
     * Only unmounting acts: the shared list is emptied and the adapter told, while a mount leaves
     * the list for the next scan to rebuild.
     */
    public void onSDcardChanged(boolean bMount) {
        if (bMount == false) {
            if (mAdapterMapList != null) {
                mAdapterMapList.clear();
            }
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void handleScanResults(Map<String, Object> item) {
        try {
            if (mRestoreActivity != null) {
                List<BackupFilePreview> allItems = (List<BackupFilePreview>) item.get("All Data");

                // This return leaves the whole method, so the application and multimedia rows are
                // not rebuilt either when the map lacks "All Data".
                if (allItems == null)
                    return;
                // Casting a missing count to Integer and unboxing it throws NullPointerException,
                // which the catch below turns into the empty-text view.
                mApplicationCount = (Integer) item.get("app count");
                mPersonalCount = (Integer) item.get("personal count");


                // The list is shown when the scan counted personal backups or when the App folder
                // or the multimedia folder has entries; for example a personal count of 0 with one
                // file under App still shows the list.
                if (mPersonalCount > 0 || hasApp() || hasMedia()) {
                    mEmptyText.setVisibility(View.GONE);
                    mListLayout.setVisibility(View.VISIBLE);
                    // editBtn comes from initActionBar; if it is still null this throws
                    // NullPointerException and the catch shows the empty view instead.
                    editBtn.setVisibility(View.VISIBLE);
                    addResultsAsPreferences(allItems);

                } else {

                    mEmptyText.setVisibility(View.VISIBLE);
                    editBtn.setVisibility(View.GONE);
                    mListLayout.setVisibility(View.GONE);

                }
            }

        } catch (NullPointerException e) {
            // Fallback display for any NullPointerException inside the try, including missing
            // counts and unset views.
            mPersonalCount = 0;
            mEmptyText.setVisibility(View.VISIBLE);
            editBtn.setVisibility(View.GONE);
            mListLayout.setVisibility(View.GONE);

            e.printStackTrace();

        }

        // Runs after both the normal and the exception path, so the application row is always
        // rebuilt here unless the early return fired.
        addApplicationAsPreferences();
        // The multimedia row is rebuilt only for SD card storage; for other types
        // mAdapterMapMeidaList keeps whatever it last held.
        if(mStorageType == SDCardUtils.TYPE_SDCARD){
            addMultimediaAsPreferences();
        }
        LocalListAndNetworkList(mAdapterMapPerList, mAdapterMapAppList, mAdapterMapMeidaList);
    }

    /**
     * Rewrites the personal section; an empty or null list becomes two rows: a header row (first
     * flag set) and a no-data row (first flag clear, hasData false).
     */
    private void addResultsAsPreferences(List<BackupFilePreview> items) {
        mAdapterMapPerList.clear();
        
        if ((items == null) || (items.size() == 0)) {
            BackupFilePreview file1 = new BackupFilePreview(null);
            file1.setFirstFlag(true);
            file1.setDataType(Constants.DataType.DATA_PERSONAL);
            Map<String, Object> values1 = new HashMap<String, Object>();
            values1.put("file", file1);
            mAdapterMapPerList.add(values1);

            BackupFilePreview file2 = new BackupFilePreview(null);
            file2.setFirstFlag(false);
            file2.setHasData(false);
            file2.setDataType(Constants.DataType.DATA_PERSONAL);
            Map<String, Object> values2 = new HashMap<String, Object>();
            values2.put("file", file2);
            mAdapterMapPerList.add(values2);
            
            // With no personal backups there is nothing to edit, so the edit icon is hidden even
            // though the list layout was just shown.
            editBtn.setVisibility(View.GONE);
        }   else {

            // Each scanned preview becomes its own row in scan order.
            for (BackupFilePreview item : items) {
                Map<String, Object> values = new HashMap<String, Object>();
                values.put("file", item);
                mAdapterMapPerList.add(values);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (mAdapter.isMode(RestoreListAdapter.MODE_NORMAL)) {
            // The row map is read back from the list view at the clicked position and its "file"
            // entry cast to BackupFilePreview.
            BackupFilePreview backupFile = (BackupFilePreview) ((HashMap<String, Object>) l
                    .getItemAtPosition(position)).get("file");
            File file = backupFile.getFile();
            // Application rows open AppRestoreActivity with the current storage type; multimedia
            // rows open MediaRestoreActivity without one.
            if (backupFile.getDataType() == Constants.DataType.DATA_APPLICATION) {
                Intent intent = new Intent();
                intent.putExtra("type", mStorageType);
                intent.setClass(getActivity(), AppRestoreActivity.class);
                startActivity(intent);
            } else if (backupFile.getDataType() == Constants.DataType.DATA_MULTIMEDIA){
                Intent intent = new Intent();
                intent.setClass(getActivity(), MediaRestoreActivity.class);
                startActivity(intent);
            } else {
                // Header and placeholder rows carry no file, so clicking them does nothing.
                if ((file != null)) {
                    String filenameInternal = file.getAbsolutePath();
                    TextView date = (TextView) v.findViewById(R.id.restore_list_item_title1);
                    TextView view = (TextView) v.findViewById(R.id.restore_list_item_size);
                    // Detail display is delegated to the host activity, which therefore must be a
                    // RestoreActivityNew.
                    RestoreActivityNew activityInternal = (RestoreActivityNew) mRestoreActivity;
    
                    // The shown date text is passed as is, together with the preview's size and
                    // the file's absolute path.
                    activityInternal.showItemDetail(date.getText(), backupFile.getFileSize(), filenameInternal);
                }
            }
        } else if (mAdapter.isMode(RestoreListAdapter.MODE_CHECKED)) {
            // The checkbox view and the adapter's state are both updated so the view matches
            // before the next rebind.
            CheckBox checkBox = (CheckBox) v.findViewById(R.id.restore_list_item_chkbox);
            boolean isChecked = !checkBox.isChecked();
            checkBox.setChecked(isChecked);
            mAdapter.setChecked(position, isChecked);
            // After unchecking, the select button reads "select all"; delete is disabled only once
            // no selectable row is left checked.
            if (isChecked == false) {
                mBtnSelect.setText(com.melrolia.backuptool.R.string.selectall);
                if (isAllChecked(false)) {
                    mBtnDelete.setEnabled(false);
                }
            } else {
                // After checking, delete is enabled; the button flips to "unselect all" only when
                // this made every selectable row checked.
                mBtnDelete.setEnabled(true);
                if (isAllChecked(true)) {
                    mBtnSelect.setText(com.melrolia.backuptool.R.string.unselectall);
                }
            }
        }
    }

    // handle long click item
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    /**
     * Expects AdapterContextMenuInfo; any other menu info is logged and the item reported as not
     * handled.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo menuInfo = null;
        try {
            menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            MyLogger.logE(CLASS_TAG, "bad menuInfo");
            e.printStackTrace();
            return false;
        }

        boolean returnValue = false;
        switch (item.getItemId()) {
        case MENU_ITEM_DELETE:
            // The row ID from the menu info is used as the list position of the row to remove.
            int position = (int) menuInfo.id;
            HashMap<String, Object> itemInMap = (HashMap<String, Object>) getListView()
                    .getItemAtPosition(position);
            File file = (File) itemInMap.get("file");
            file.delete();
            mAdapterMapList.remove(position);
            mAdapter.notifyDataSetChanged();
            returnValue = true;
            break;

        default:
            break;
        }

        return returnValue;
    }

    /**
     * Returns true when every selectable row's checked state equals bCheck; header rows and
     * application rows are skipped, and an empty list gives true.
     */
    private boolean isAllChecked(boolean bCheck) {
        for (Map<String, Object> data : mAdapterMapList) {
            BackupFilePreview fileInfo = (BackupFilePreview) data.get("file");
            // Rows that have the first flag set or are application rows never decide the result.
            if (fileInfo.getFirstFlag() != true && fileInfo.getDataType() != Constants.DataType.DATA_APPLICATION)
                if (fileInfo.getChecked() != bCheck) {
                    return false;
                }
        }
        return true;
    }

    /**
     * Unlike isAllChecked, this sets every row, header and application rows included, then redraws
     * once.
     */
    private void setAllChecked(boolean bCheck) {
        for (Map<String, Object> data : mAdapterMapList) {
            BackupFilePreview fileInfo = (BackupFilePreview) data.get("file");
            fileInfo.setChecked(bCheck);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Enters checked mode: shows the OK icon and the select popup anchor, hides the edit icon and
     * title, and changes the adapter mode.
     */
    private void switchToSelectView() {
        okBtn.setVisibility(View.VISIBLE);
        final int oldDisplayOptions = mActionBar.getDisplayOptions();  
        // XOR flips the show-home and home-as-up bits and the mask limits the change to those two;
        // if both were set they become clear, and switchToNormalView flips them back, so the two
        // calls must alternate.
        int change = oldDisplayOptions ^ (ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);  
        int mask = ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP;  
        
        mActionBar.setDisplayOptions(change, mask);
        fmlay.setVisibility(View.VISIBLE);
        editBtn.setVisibility(View.GONE);
        titleText.setVisibility(View.GONE);

        mBtnLayout.setVisibility(View.GONE);

        getListView().setFastScrollEnabled(false);

        mAdapter.changeMode(RestoreListAdapter.MODE_CHECKED);
        // Rebuilds the options menu so it reflects the new adapter mode.
        this.getActivity().invalidateOptionsMenu();
    }

    /**
     * Leaves checked mode by undoing switchToSelectView's bar toggle and view visibility, then
     * returning the adapter to normal mode.
     */
    private void switchToNormalView() {

        final int oldDisplayOptions = mActionBar.getDisplayOptions(); 

        // Same two-bit flip as entering select view; calling this twice in a row would leave the
        // bits in the opposite state.
        int change = oldDisplayOptions ^ (ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);  
        int mask = ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP;  
        
        mActionBar.setDisplayOptions(change, mask);
        fmlay.setVisibility(View.GONE);

        okBtn.setVisibility(View.GONE);
        editBtn.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);

        mBtnLayout.setVisibility(View.GONE);

        getListView().setFastScrollEnabled(false);

        mAdapter.changeMode(RestoreListAdapter.MODE_NORMAL);
        this.getActivity().invalidateOptionsMenu();
    }

    /**
     * Only a change back from checked mode; called while in normal mode it does nothing.
     */
    public void switchListMode() {
        if (mAdapter.isMode(RestoreListAdapter.MODE_CHECKED)) {
            switchToNormalView();
        }
    }

    public int getAdapterMode() {
        return mAdapter.getMode();
    }

    /**
     * Shows a toast when no selectable row is checked; otherwise asks the host activity to show
     * the delete confirmation dialog.
     */
    private void showDeleteConfirmDlg() {
        if (isAllChecked(false)) {
            Toast.makeText(this.getActivity(), getString(com.melrolia.backuptool.R.string.no_select), Toast.LENGTH_SHORT).show();
            return;
        }

        // Uses the activity's managed dialog with this ID; the activity is expected to report the
        // result back through handleDialog.
        this.getActivity().showDialog(Constants.DialogID.DLG_DELETE_CONFIRM);
    }

    /**
     * Deletion is only started here; the background task finishes later, so the list returns to
     * normal mode before the files are gone.
     */
    public void handleDialog(int which, boolean isOKButton) {
        switch (which) {
        case Constants.DialogID.DLG_DELETE_CONFIRM:
            startDeleteItems();
            switchToNormalView();
            break;

        default:
            break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected static final String TAG = "BaiduCloudRequestHelper";

    /**
     * Each call inflates a new custom bar, rewires its click listeners and replaces the previous
     * custom view; OK and the select anchor start hidden.
     */
    public void initActionBar(){
        mActionBar = getActivity().getActionBar();
        if(mActionBar != null){
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setDisplayShowTitleEnabled(true);
            LayoutInflater inflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customActionBarView = inflater.inflate(
                    R.layout.zzzz_restore_actionbar, null);
            fmlay = (FrameLayout) customActionBarView.findViewById(R.id.backup_btn);
            titleText = (TextView) customActionBarView.findViewById(R.id.title);
            editBtn = (ImageView) customActionBarView.findViewById(R.id.icon_edit);
            okBtn = (ImageView) customActionBarView.findViewById(R.id.icon_ok);
            okBtn.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    showDeleteConfirmDlg();
                }
            });

            // In normal mode the edit icon enters checked mode; otherwise it opens the delete
            // confirmation, like the OK icon.
            editBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    if (mAdapter.isMode(RestoreListAdapter.MODE_NORMAL)) {
                        switchToSelectView();
                    } else {
                        showDeleteConfirmDlg();
                    }
                }
            });

            // If every selectable row is checked, the popup offers to uncheck all; otherwise it
            // offers to check all.
            fmlay.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    if (isAllChecked(true)) {
                        showPopupmenuSelectall(v);                            
                    } else {
                        showPopupmenuUnSelectall(v);
                    }
                }
            });

            okBtn.setVisibility(View.GONE);
            fmlay.setVisibility(View.GONE);

            // The first set attaches MATCH_PARENT layout params to the view, which are then read
            // back, given left gravity and set again.
            mActionBar.setCustomView(customActionBarView,
                    new ActionBar.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
                
            ActionBar.LayoutParams lp = (ActionBar.LayoutParams) customActionBarView.getLayoutParams();  
            lp.gravity = Gravity.LEFT;  
            mActionBar.setCustomView(customActionBarView, lp);
            //only enable custom view
            final int oldDisplayOptions = 0xf;  
            // The mask holds only DISPLAY_SHOW_CUSTOM, so only that bit of the result is applied
            // and the other display options keep their earlier state.
            int change = oldDisplayOptions ^ ActionBar.DISPLAY_SHOW_CUSTOM;  
            int mask = ActionBar.DISPLAY_SHOW_CUSTOM;  
            mActionBar.setDisplayOptions(change, mask);
        }
    }

    /**
     * Popup shown when all selectable rows are checked; choosing its item unchecks every row and
     * disables delete.
     */
    private void showPopupmenuSelectall(View v){
        // Create a popup menu with specified anchor
        mPopupMenu = new PopupMenu(getActivity(), v);
        // Inflate menu resource file.
        mPopupMenu.getMenuInflater().inflate(R.menu.popup_selectall, mPopupMenu.getMenu());
        // Set an item click listener for PopupMenu
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                setAllChecked(false);
                mBtnSelect.setText(com.melrolia.backuptool.R.string.selectall);
                mBtnDelete.setEnabled(false);
                return true;
            }
        });
        // Show PopupMenu
        mPopupMenu.show();
    }

    /**
     * Popup shown when some selectable row is unchecked; choosing its item checks every row and
     * enables delete.
     */
    private void showPopupmenuUnSelectall(View v){
        // Create a popup menu with specified anchor
        mPopupMenu = new PopupMenu(getActivity(), v);
        // Inflate menu resource file.
        mPopupMenu.getMenuInflater().inflate(R.menu.popup_unselectall, mPopupMenu.getMenu());
        // Set an item click listener for PopupMenu
        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                setAllChecked(true);
                mBtnSelect.setText(com.melrolia.backuptool.R.string.unselectall);
                mBtnDelete.setEnabled(true);
                return true;
            }
        });
        // Show PopupMenu
        mPopupMenu.show();
        
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The home/up item closes the host activity; the superclass still receives the item
        // afterwards.
        case android.R.id.home:  
            getActivity().finish();  
            break;  
        default:
            break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Must be set before the first scan, because the scanner is built once with the value current
     * at that time.
     */
    public void setStorageType(int storageType) {
        mStorageType = storageType;
    }

    @SuppressWarnings("unchecked")
    private void startDeleteItems() {
        HashSet<File> files = new HashSet<File>();
        BackupFilePreview fileInfo;
        int cntItems = mAdapterMapList.size();
        // Iterates the rows as they stand now; header rows are included and contribute their file
        // when checked.
        for (int i = 0; i < cntItems; i++) {
            fileInfo = (BackupFilePreview) mAdapterMapList.get(i).get("file");
            if (fileInfo.getChecked() == true) {
                files.add(fileInfo.getFile());
            }
        }

        DeleteCheckItemTask deleteTask = new DeleteCheckItemTask();
        deleteTask.execute(files);
    }

    /**
     * Deletes the given files off the main thread behind a non-cancelable, indeterminate progress
     * dialog.
     */
    private class DeleteCheckItemTask extends AsyncTask<HashSet<File>, String, Long> {
        private ProgressDialog mDeletingDialog;

        public DeleteCheckItemTask() {
            // The dialog is built when the task is constructed, so the task must be created while
            // the fragment is attached.
            mDeletingDialog = new ProgressDialog(getActivity());
            mDeletingDialog.setCancelable(false);
            mDeletingDialog.setMessage(getString(com.melrolia.backuptool.R.string.delete_please_wait));
            mDeletingDialog.setIndeterminate(true);
        }

        @Override
        protected void onPostExecute(Long arg0) {
            super.onPostExecute(arg0);
            // scan again after deleting items
            startScanFiles();
            Activity activity = getActivity();
            if (activity != null && mDeletingDialog != null) {
                mDeletingDialog.dismiss();
            }
        }

        @Override
        protected void onPreExecute() {
            Activity activity = getActivity();
            // Shown only while attached and not already showing, so the same dialog is not shown
            // twice.
            if (activity != null && mDeletingDialog != null && !mDeletingDialog.isShowing()) {
                mDeletingDialog.show();
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Long doInBackground(HashSet<File>... params) {
            // Only the first set of files is used; the result is always null.
            HashSet<File> deleteFiles = params[0];
            for (File file : deleteFiles) {
                FileUtils.deleteFileOrFolder(file);
            }
            return null;
        }
    }

    /**
     * Builds the application section as one header row tagged with the current storage type and an
     * empty backup time.
     */
    private void addApplicationAsPreferences() {
        // Local copy shadows the field with the same value for the StorageItemData below.
        int mStorageType = this.mStorageType;

        List<BackupFilePreview> items = new ArrayList<BackupFilePreview>();
        BackupFilePreview file = new BackupFilePreview(null);
        StorageItemData storageData = new StorageItemData();
        storageData.setType(mStorageType);
        file.setBackupTime("");
        file.setStorageData(storageData);
        file.setFirstFlag(true);
        file.setDataType(Constants.DataType.DATA_APPLICATION);
        items.add(file);

        mAdapterMapAppList.clear();
        for (BackupFilePreview item : items) {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("file", item);
            mAdapterMapAppList.add(values);
        }
    }  
    
    /**
     * Builds the multimedia section the same way as the application section, with the multimedia
     * data type.
     */
    private void addMultimediaAsPreferences() {
        int mStorageType = this.mStorageType;

        List<BackupFilePreview> items = new ArrayList<BackupFilePreview>();
        BackupFilePreview file = new BackupFilePreview(null);
        StorageItemData storageData = new StorageItemData();
        storageData.setType(mStorageType);
        file.setBackupTime("");
        file.setStorageData(storageData);
        file.setFirstFlag(true);
        file.setDataType(Constants.DataType.DATA_MULTIMEDIA);
        items.add(file);

        mAdapterMapMeidaList.clear();
        for (BackupFilePreview item : items) {
            Map<String, Object> values = new HashMap<String, Object>();
            values.put("file", item);
            mAdapterMapMeidaList.add(values);
        }
    }

    /**
     * Rebuilds the shared adapter list from the three sections, in order personal, application,
     * multimedia; null or empty sections are skipped before the adapter is notified.
     */
    private void LocalListAndNetworkList(List<Map<String, Object>> localPersonList, 
            List<Map<String, Object>> localAppList, List<Map<String, Object>> localMediaList){
        if(mAdapterMapList != null){
            mAdapterMapList.clear();
        }
        if(localPersonList != null && localPersonList.size()>0){
            mAdapterMapList.addAll(localPersonList);
        }
        if(localAppList != null && localAppList.size()>0){
            mAdapterMapList.addAll(localAppList);
        }
        if(localMediaList != null && localAppList.size()>0){
            mAdapterMapList.addAll(localMediaList);
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * True when the App folder holds at least one entry; that folder sits beside the storage
     * path's last segment, so a path ending in "/x/Backup" is checked as "/x/App".
     */
    private boolean hasApp(){
        String appPath = SDCardUtils.getStoragePath(getActivity(), mStorageType);
        int index = appPath.lastIndexOf("/");
        appPath = appPath.substring(0, index);
        appPath += File.separator + "App";
        File appsFile = new File(appPath);
        // listFiles gives null when the path is not a readable directory, which counts the same as
        // empty.
        File[] files = appsFile.listFiles();
        boolean size = false;
        if(files != null && files.length > 0){
            size = true;
        }
        return size;
    }

    /**
     * True when the multimedia directory from SDCardUtils exists and lists at least one entry; a
     * null listing counts as none.
     */
    private boolean hasMedia(){
        String mediaPath = SDCardUtils.getMultimediaPath(getActivity());
        File md = new File(mediaPath);
        File[] files = md.listFiles();
        boolean size = false;
        if(files != null && files.length > 0){
            size = true;
        }
        return size;
    }
}
