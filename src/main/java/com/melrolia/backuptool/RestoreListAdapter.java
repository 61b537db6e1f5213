/*
 * Turns a list of maps, each holding a BackupFilePreview under the key "file", into rows of a
 * restore list. Rows whose first flag is set act as section headers that name the data type. Other
 * rows show one of two things: a personal backup with its size and a summary of the modules found
 * in its folder, or an application or multimedia entry with only an icon. A mode field switches
 * between plain display and a checkable display, and leaving checked mode clears every check mark
 * before the list redraws. Module summaries are built in the shared mTypeItems buffer and stored
 * in mTypeStrings, which getView reads right after building them.
 */
package com.melrolia.backuptool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrolia.backuptool.utils.BackupFilePreview;
import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.FileUtils;
import com.melrolia.backuptool.utils.ModuleType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RestoreListAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so changes the caller makes to this list appear once the
     * adapter is told to redraw.
     */
    List<Map<String, Object>> mAdapterMapList;
    private final Context mContext;
    private LayoutInflater mInflater;
    private static final String CLASS_TAG = "BackupRestore/RestoreListAdapter";

    public static final int MODE_NORMAL = 1;
    public static final int MODE_CHECKED = 2;

    /**
     * Starts in normal mode, so checkboxes stay hidden until changeMode(MODE_CHECKED) is called.
     */
    private int mMode = MODE_NORMAL;
    
    private BackupFilePreview mPreview = null;

    /**
     * Summary of module names for the most recently previewed folder; one field serves every row,
     * so a personal row rebuilds it through filePreview before reading it.
     */
    private String mTypeStrings = null;
    /**
     * Scratch buffer for the summary, replaced with a new empty builder on each filePreview call.
     */
    private StringBuilder mTypeItems;

    public RestoreListAdapter(Context context, List<Map<String, Object>> list) {
        mAdapterMapList = list;
        mContext = context;
        // Inflates through the application context rather than the passed context.
        mInflater = LayoutInflater.from(mContext.getApplicationContext());
    }

    @Override
    public int getCount() {
        return mAdapterMapList.size();
    }

    @Override
    public Object getItem(int position) {
        return mAdapterMapList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and change when items are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        // A recycled row may come from any row type, which is why every branch below sets the
        // visibility of each view it relies on.
        View custom = contentView;

        TextView area = null;
        TextView title = null;
        CheckBox chkbox = null;
        TextView size = null;
        ImageView icon = null;
        ImageView divideline = null;
        ImageView dividelineAbove = null;
        RelativeLayout restore_data = null;
        RelativeLayout area_layout = null;
        TextView area_text = null;

        if(custom == null) {
            custom = mInflater.inflate(R.layout.restore_list_item_new, null);
        }

        title = (TextView) custom.findViewById(R.id.restore_list_item_title1);
        chkbox = (CheckBox) custom.findViewById(R.id.restore_list_item_chkbox);
        restore_data = (RelativeLayout) custom.findViewById(R.id.restore_list_item);
        area_layout = (RelativeLayout) custom.findViewById(R.id.area_layout);
        area_text = (TextView) custom.findViewById(R.id.id_area_text);

        divideline = (ImageView) custom.findViewById(R.id.comblist_divider);
        dividelineAbove = (ImageView) custom.findViewById(R.id.comblist_divider_above);

        area = (TextView) custom.findViewById(R.id.restore_list_item_title2);
        size = (TextView) custom.findViewById(R.id.restore_list_item_size);
        // Reset to visible because application and multimedia rows hide it, and this view may be
        // reused from one of them.
        area.setVisibility(View.VISIBLE);   //for other type
        icon = (ImageView) custom.findViewById(R.id.app_icon);

        icon.setVisibility(View.GONE);

        // Every map must hold a non-null BackupFilePreview under "file"; a missing entry fails at
        // getDataType just below.
        BackupFilePreview f = (BackupFilePreview) mAdapterMapList.get(position).get("file");
        dividelineAbove.setVisibility(View.GONE);
        divideline.setVisibility(View.GONE);
        int type = f.getDataType();

        // A header row hides the data part and shows the type title from getDataTypeResId;
        // personal headers keep only the lower divider, while application and multimedia headers
        // show the icon and the upper divider instead.
        if (f.getFirstFlag()) {
            area_layout.setVisibility(View.VISIBLE);
            divideline.setVisibility(View.VISIBLE);
            area_text.setText(getDataTypeResId(type));
            restore_data.setVisibility(View.GONE);
            if (type == Constants.DataType.DATA_PERSONAL) {
                icon.setVisibility(View.GONE);
                dividelineAbove.setVisibility(View.GONE);
                divideline.setVisibility(View.VISIBLE);
            } else if (type == Constants.DataType.DATA_APPLICATION || type == Constants.DataType.DATA_MULTIMEDIA) {
                icon.setVisibility(View.VISIBLE);
                dividelineAbove.setVisibility(View.VISIBLE);
                divideline.setVisibility(View.GONE);
            }
        } else {
            if (type == Constants.DataType.DATA_PERSONAL) {
                // Must run before mTypeStrings is read below, since it rebuilds that summary for
                // this row's folder.
                filePreview(f.getFile());
                area_layout.setVisibility(View.GONE);
                divideline.setVisibility(View.GONE);
                restore_data.setVisibility(View.VISIBLE);
                // A plain backup file gets an empty second line; a folder gets the module summary,
                // for example the contact and SMS labels joined by the backup symbol when its
                // Contact and Sms subfolders are non-empty.
                if (f.getFile() != null && f.getFile().isFile()) {
                    area.setText("");
                } else {
                    area.setText(mTypeStrings);
                }
                size.setVisibility(View.VISIBLE);
                size.setText(FileUtils.getDisplaySize(f.getFileSize(),mContext));
            } else if (type == Constants.DataType.DATA_APPLICATION || type == Constants.DataType.DATA_MULTIMEDIA) {
                area_layout.setVisibility(View.GONE);
                divideline.setVisibility(View.GONE);
                restore_data.setVisibility(View.VISIBLE);
                size.setVisibility(View.GONE);
                area.setVisibility(View.GONE);
                divideline.setVisibility(View.VISIBLE);
                icon.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
            } else {
                // Any other data type shows size and the current summary, then returns early, so
                // the title and checkbox handling below is skipped for it.
                area_layout.setVisibility(View.GONE);
                divideline.setVisibility(View.GONE);
                restore_data.setVisibility(View.VISIBLE);
                size.setVisibility(View.VISIBLE);
                size.setText(FileUtils.getDisplaySize(f.getFileSize(),mContext));
                area.setText(mTypeStrings);
                return custom;
            }

            if (type == Constants.DataType.DATA_PERSONAL) {
            // A personal row without data shows the no_data title and hides both the summary line
            // and the size.
            if (f.isHasData()) {
                StringBuilder dataPath = new StringBuilder(f.getFileName());
                title.setText(dataPath);
            } else {
                title.setText(R.string.no_data);
                area.setVisibility(View.GONE);
                size.setVisibility(View.GONE);
            }
        }

            // Normal mode hides every checkbox; checked mode shows one on every row except
            // application rows, and size stays visible there only for personal rows that have
            // data.
            if (mMode == MODE_NORMAL) {
                chkbox.setVisibility(View.GONE);
            } else {
                if (type == Constants.DataType.DATA_APPLICATION) {
                    chkbox.setVisibility(View.GONE);
                } else {
                    size.setVisibility(type == Constants.DataType.DATA_PERSONAL && f.isHasData() ? View.VISIBLE : View.GONE);
                    chkbox.setVisibility(View.VISIBLE);
                    chkbox.setChecked(f.getChecked());
                }
            }
        }
        
        return custom;
    }

    /**
     * Resets the check state of every item in the list; changeMode calls it when switching back to
     * normal mode.
     */
    private void clearChecked() {
        for (Map<String, Object> map : mAdapterMapList) {
            BackupFilePreview f = (BackupFilePreview) map.get("file");
            if (f.getChecked()) {
                f.setChecked(false);
            }
        }
    }
    /**
     * Maps a data type to its header string resource, falling back to unknow for any type not
     * matched.
     */
    private int getDataTypeResId(int type) {
        return type == Constants.DataType.DATA_PERSONAL ? R.string.backup_personal_data :
               type == Constants.DataType.DATA_APPLICATION ? R.string.backup_app :
               type == Constants.DataType.DATA_MULTIMEDIA ? R.string.media_module : R.string.unknow;
    }
    /**
     * Switching to MODE_NORMAL clears all check marks first; any other value is stored without
     * checks, and the list always redraws afterwards.
     */
    public void changeMode(int newMode) {
        switch (newMode) {
            case MODE_NORMAL:
                clearChecked();
                break;
            case MODE_CHECKED:
                break;
        }
        mMode = newMode;
        notifyDataSetChanged();
    }

    public int getMode() {
        return mMode;
    }

    public boolean isMode(int mode) {
        return (mMode == mode);
    }

    /**
     * Updates only the model, skipping a null entry; it does not refresh the list itself, and an
     * out-of-range position throws from List.get.
     */
    public void setChecked(int position, boolean checked) {
        BackupFilePreview f = (BackupFilePreview) mAdapterMapList.get(position).get("file");
        if (f != null) {
            f.setChecked(checked);
        }
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are clickable only for application and multimedia types; other rows are enabled
        // only when they have data.
        BackupFilePreview f = (BackupFilePreview) mAdapterMapList.get(position).get("file");
        int type = f.getDataType();
        if (f.getFirstFlag() ) {
            return (type == Constants.DataType.DATA_APPLICATION) ||
            (type == Constants.DataType.DATA_MULTIMEDIA);
        } else {
            return f.isHasData() ? super.isEnabled(position) : false;
        }
    }

    /**
     * Starts a fresh buffer; for an existing folder the summary comes from peekBackupModules,
     * while null or a plain file leaves mTypeStrings as it was.
     */
    private void filePreview(File fileName) {
        mTypeItems = new StringBuilder();
        if (fileName != null && !fileName.isFile()) {
            if (fileName.isFile()) {
                mPreview = new BackupFilePreview(fileName);
                if (null == mPreview) {
                    return;
                }

                int backupModules = mPreview.getBackupModules();
                List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();

                fillListItems(listItems, backupModules);
                if (mTypeItems.toString().endsWith(", ")) {
                    int index = mTypeItems.lastIndexOf(", ");
                    String tempString = mTypeItems.substring(0, index);
                        mTypeStrings = tempString;
                }
            } else {
                peekBackupModules(mContext, fileName);
            }
        }

    }
    /**
     * Picks between two type and string tables depending on whether the TYPE_MESSAGE bit is set,
     * then appends the name of each table entry whose mask shares a bit with backupModules.
     */
    private void fillListItems(List<Map<String, Object>> listItems, int backupModules) {
        int[] moduleType;
        int[] moduleTypeString;
        if ((backupModules & ModuleType.TYPE_MESSAGE) != 0) {
            moduleType = Constants.AP_TYPES;
            moduleTypeString = Constants.AP_TYPE_STRINGS;
        } else {
            moduleType = Constants.AP_TYPES_UPDATE;
            moduleTypeString = Constants.AP_TYPE_STRINGS_UPDATE;
        }

        int arrayLen = moduleType.length;
        for (int typeID = 0; typeID < arrayLen; typeID++) {
            if ((moduleType[typeID] & backupModules) != 0) {
                fillOneItem(listItems, moduleTypeString[typeID]);
            }
        }
    }
    /**
     * Appends the label followed by ", " and does nothing when there is no context.
     */
    private void fillOneItem(List<Map<String, Object>> items, int nameResourceID) {
        if (mContext != null) {
            mTypeItems.append(mContext.getString(nameResourceID)).append(", ");
        }
    }

    /**
     * Scans only the immediate subfolders of the backup path and skips plain files and empty
     * folders; folder names match case-insensitively, and each known name appends its module label
     * plus the backup symbol.
     */
    private void peekBackupModules(Context context,File backupPath){
        // Returns null when the path is not a folder or cannot be read, in which case no module is
        // added and the summary becomes null below.
        File[] moduleDirList = backupPath.listFiles();
        if(null != moduleDirList) {
            for(File file : moduleDirList) {
                if(file.isDirectory()) {
                    if(FileUtils.isEmptyFolder(file)) {
                        continue;
                    }
                    String dirName = file.getName();
                    if(dirName.equalsIgnoreCase("Contact")) {
                        mTypeItems.append(context.getString(R.string.contact_module)).append(context.getString(R.string.backup_symbol));
                    } else if(dirName.equalsIgnoreCase("Calendar")) {
                        mTypeItems.append(context.getString(R.string.calendar_module)).append(context.getString(R.string.backup_symbol));
                    } else if(dirName.equalsIgnoreCase("Mms")) {
                        mTypeItems.append(context.getString(R.string.mms_module)).append(context.getString(R.string.backup_symbol));
                    } else if(dirName.equalsIgnoreCase("Sms")) {
                        mTypeItems.append(context.getString(R.string.sms_module)).append(context.getString(R.string.backup_symbol));
                    } else if(dirName.equalsIgnoreCase("Settings")) {
                        mTypeItems.append(context.getString(R.string.setting_module)).append(context.getString(R.string.backup_symbol));
                    } else if(dirName.equalsIgnoreCase("Calllog")) {
                        mTypeItems.append(context.getString(R.string.calllog_module)).append(context.getString(R.string.backup_symbol));
                    } else if(dirName.equalsIgnoreCase("Recording")) {
                        mTypeItems.append(context.getString(R.string.voicerecoder_module)).append(context.getString(R.string.backup_symbol));
                    } else if(dirName.equalsIgnoreCase("FM Radio")) {
                        mTypeItems.append(context.getString(R.string.fmradio_module)).append(context.getString(R.string.backup_symbol));
                    } else if(dirName.equalsIgnoreCase("Notes")) {
                        mTypeItems.append(context.getString(R.string.note_module)).append(context.getString(R.string.backup_symbol));
                    } else if(dirName.equalsIgnoreCase("Memo")) {
                        mTypeItems.append(context.getString(R.string.memo_module)).append(context.getString(R.string.backup_symbol));
                    } else if(dirName.equalsIgnoreCase("Bookmarks")) {
                        mTypeItems.append(context.getString(R.string.bookmarks_module)).append(context.getString(R.string.backup_symbol));
                    } else if(dirName.equalsIgnoreCase("HomeScreen")) {
                        // the home screen folder is not listed
                    } else if (dirName.equalsIgnoreCase("Email")) { 
                    	// Unknown folder names, like HomeScreen, add nothing to the summary.
                    	mTypeItems.append(context.getString(R.string.email_module)).append(context.getString(R.string.backup_symbol)); }
                }
            }
        }

        // This removes the last separator so the list does not end with one. mTypeStrings is
        // cleared when no module was found.
        if (mTypeItems.toString().endsWith(context.getString(R.string.backup_symbol))) {
            // Trims the trailing separator: with labels A and B and separator S the buffer is
            // "ASBS", lastIndexOf gives 3, and substring(0, 3) leaves "ASB".
            int index = mTypeItems.lastIndexOf(context.getString(R.string.backup_symbol));
            String tempString = mTypeItems.substring(0, index);
                mTypeStrings = tempString;
        } else {
            mTypeStrings = null;
        }
    }

}
