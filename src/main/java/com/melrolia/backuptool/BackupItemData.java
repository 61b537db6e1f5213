/*
 * Models one selectable backup module as an integer module type plus checked and enabled flags,
 * and maps that type to a drawable id and a string resource id for display. Instances can pass
 * between Android components as a Parcelable. For that, writeToParcel and the private Parcel
 * constructor must handle the fields in the same order.
 */
package com.melrolia.backuptool;

import android.os.Parcel;
import android.os.Parcelable;

import com.melrolia.backuptool.utils.ModuleType;

public class BackupItemData implements Parcelable{
	/**
	 * Compared against ModuleType constants in getIconId and getTextId; a value with no matching
	 * case yields resource id 0 from either.
	 */
	private int mType;
	private boolean mIsChecked;
	private boolean mIsEnable;
	public BackupItemData(int type,boolean isChecked,boolean isEnable){
		mType = type;
		mIsChecked = isChecked;
		mIsEnable = isEnable;
	}
	/**
	 * Starts unchecked: for example, BackupItemData(ModuleType.TYPE_APP, true) is enabled but not
	 * checked.
	 */
	public BackupItemData(int type,boolean isEnable){
		this(type,false,isEnable);
	}
	public void setChecked(boolean isChecked){
		mIsChecked = isChecked;
	}
	public boolean getChecked(){
		return mIsChecked;
	}
	public int getType(){
		return mType;
	}
	/**
	 * Several types share ic_notebook. Any type without a case, including TYPE_SMS and TYPE_MMS,
	 * which getTextId does map, falls to default and returns 0.
	 */
	public int getIconId(){
		int ret = 0;
		switch (mType) {
		case ModuleType.TYPE_CONTACT: {
			ret = R.drawable.ic_contact;
			break;
		}
		case ModuleType.TYPE_MESSAGE: {
			ret = R.drawable.ic_message;
			break;
		}
		case ModuleType.TYPE_CALLLOG: {
			ret = R.drawable.ic_calllog;
			break;
		}
		case ModuleType.TYPE_APP: {
			ret = R.drawable.ic_application;
			break;
		}
		case ModuleType.TYPE_CALENDAR: {
			ret = R.drawable.ic_canlendar;
			break;
		}
		case ModuleType.TYPE_BOOKMARKS: {
			ret = R.drawable.ic_notebook;
			break;
		}
		case ModuleType.TYPE_EMAIL: {
			ret = R.drawable.ic_notebook;
			break;
		}
		case ModuleType.TYPE_NOTE: {
			ret = R.drawable.ic_notebook;
			break;
		}
		case ModuleType.TYPE_VOICERECORD: {
			ret = R.drawable.ic_notebook;
			break;
		}
		case ModuleType.TYPE_MEMO: {
			ret = R.drawable.ic_notebook;
			break;
		}
		case ModuleType.TYPE_SETTING: {
			ret = R.drawable.ic_setting;
			break;
		}
		case ModuleType.TYPE_FMRADIO: {
			ret = R.drawable.ic_notebook;
			break;
		}
		case ModuleType.TYPE_HOMESCREEN: {
			ret = R.drawable.ic_notebook;
			break;
		}
		default: {
					break;
		}
		}
		return ret;
	}
	/**
	 * Same switch pattern as getIconId, but it also covers TYPE_SMS and TYPE_MMS; unmatched types
	 * return 0.
	 */
	public int getTextId(){
		int ret = 0;
		switch (mType) {
		case ModuleType.TYPE_CONTACT: {
			ret = R.string.contact_module;
			break;
		}
        case ModuleType.TYPE_SMS: {
            ret = R.string.sms_module;
            break;
        }
        case ModuleType.TYPE_MMS: {
            ret = R.string.mms_module;
            break;
        }        
		case ModuleType.TYPE_MESSAGE: {
			ret = R.string.message_module;
			break;
		}
		case ModuleType.TYPE_CALLLOG: {
			ret = R.string.calllog_module;
			break;
		}
		case ModuleType.TYPE_APP: {
			ret = R.string.app_module;
			break;
		}
		case ModuleType.TYPE_CALENDAR: {
			ret = R.string.calendar_module;
			break;
		}
		case ModuleType.TYPE_BOOKMARKS: {
			ret = R.string.bookmarks_module;
			break;
		}
		case ModuleType.TYPE_EMAIL: {
			ret = R.string.email_module;
			break;
		}
		case ModuleType.TYPE_NOTE: {
			ret = R.string.note_module;
			break;
		}
		case ModuleType.TYPE_VOICERECORD: {
			ret = R.string.voicerecoder_module;
			break;
		}
		case ModuleType.TYPE_MEMO: {
			ret = R.string.memo_module;
			break;
		}
		case ModuleType.TYPE_SETTING: {
			ret = R.string.setting_module;
			break;
		}
		case ModuleType.TYPE_FMRADIO: {
			ret = R.string.fmradio_module;
			break;
		}
		case ModuleType.TYPE_HOMESCREEN: {
			ret = R.string.homescreen_module;
			break;
		}
		default: {
					break;
		}
		}
		return ret;
	}

	public boolean isEnable() {
		return mIsEnable;
	}
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is type, enabled, checked, and the Parcel constructor reads in exactly that
		// order; reordering one side alone would swap the flags. Booleans are written as 1 or 0.
		dest.writeInt(mType);
		dest.writeInt(mIsEnable ? 1:0);
		dest.writeInt(mIsChecked ? 1:0);
	}
	/**
	 * The Parcelable contract requires this field; the framework finds it by name to rebuild
	 * instances and arrays.
	 */
	public static final Parcelable.Creator<BackupItemData> CREATOR
    = new Parcelable.Creator<BackupItemData>() {
		@Override
		public BackupItemData createFromParcel(Parcel source) {
			return new BackupItemData(source);
		}
		@Override
		public BackupItemData[] newArray(int size) {
			return new BackupItemData[size];
		}
	};
	private BackupItemData(Parcel source) {
		mType = source.readInt();
		// Any positive int reads as true, so the 1 written by writeToParcel restores true and 0
		// restores false.
		mIsEnable = source.readInt() > 0;
		mIsChecked = source.readInt() > 0;
	}
}
