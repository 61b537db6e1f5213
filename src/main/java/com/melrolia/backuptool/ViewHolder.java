/*
 * Holds one list row's checkbox, name text, icon, type and path in public fields so they can be
 * reused.
 */
package com.melrolia.backuptool;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	public CheckBox mCheckBox;
	public TextView mName;
	public ImageView mIcon;
	public int type;
	public String strPath;

}
