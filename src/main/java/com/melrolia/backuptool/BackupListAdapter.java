package com.melrolia.backuptool;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of backup modules: icon, name and check box of each BackupItemData. Row clicks are handled
 * by the activity, which flips the check box itself.
 */
public class BackupListAdapter extends BaseAdapter {
	private static final String CLASS_TAG = "BackupRestore/BackupListAdapter";
	private ArrayList<BackupItemData> mDataList;
	private LayoutInflater mInflater;
	private int mLayoutId;

	public BackupListAdapter(Context ctx, ArrayList<BackupItemData> dataList,
			int resource) {
		mDataList = dataList;
		mLayoutId = resource;
		mInflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retval = convertView;
		if (null == retval) {
			retval = mInflater.inflate(mLayoutId, parent, false);
		}

		final BackupItemData item = mDataList.get(position);
		final ImageView iv = (ImageView) retval
				.findViewById(R.id.backup_select_list_item_image);
		final TextView tv = (TextView) retval
				.findViewById(R.id.backup_select_list_item_text);
		final CheckBox cb = (CheckBox) retval
				.findViewById(R.id.backup_select_list_item_chkbox);

		// SMS and MMS have no icon (id 0), so their rows show none.
		int iconId = item.getIconId();
		if (iconId != 0) {
			iv.setImageResource(iconId);
			iv.setVisibility(View.VISIBLE);
		} else {
			iv.setImageDrawable(null);
			iv.setVisibility(View.GONE);
		}
		tv.setText(item.getTextId());

		boolean enable = item.isEnable();
		iv.setEnabled(enable);
		tv.setEnabled(enable);
		cb.setEnabled(enable);
		// A clickable row view takes the touch itself, so disabled rows do not reach
		// onListItemClick.
		retval.setClickable(!enable);

		if (enable) {
			cb.setChecked(item.getChecked());
		} else {
			cb.setChecked(false);
		}
		return retval;
	}
}
