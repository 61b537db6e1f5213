package com.melrolia.backuptool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.melrolia.backuptool.utils.Constants;
import com.melrolia.backuptool.utils.ModuleType;
import com.melrolia.backuptool.utils.MyLogger;
import com.melrolia.backuptool.utils.Utils;

import java.util.ArrayList;

/**
 * The result dialog of a backup or restore: one row per module with its outcome, 0 success,
 * -1 fail, -2 no content.
 */
public class ResultDialog {
	private static final String CLASS_TAG = "BackupRestore/ResultDialog";

	public static class ResultEntity implements Parcelable {
		private int mType;
		private int mResult;
		private int mDoneNum;
		private int mTotalNum;

		public ResultEntity(int type, int result) {
			mType = type;
			mResult = result;
		}

		public ResultEntity(int type, int result, int doneNum, int totalNum) {
			mType = type;
			mResult = result;
			mDoneNum = doneNum;
			mTotalNum = totalNum;
		}

		public int getType() {
			return mType;
		}

		public int getResult() {
			return mResult;
		}

		public void setResult(int result) {
			mResult = result;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mType);
			dest.writeInt(mResult);
			dest.writeInt(mDoneNum);
			dest.writeInt(mTotalNum);
		}

		public static final Parcelable.Creator<ResultEntity> CREATOR = new Parcelable.Creator<ResultEntity>() {
			@Override
			public ResultEntity createFromParcel(Parcel source) {
				return new ResultEntity(source.readInt(), source.readInt(), source.readInt(),
						source.readInt());
			}

			@Override
			public ResultEntity[] newArray(int size) {
				return new ResultEntity[size];
			}
		};
	}

	public static Dialog createResultDlg(Activity activity, int titleRes, Bundle args,
			DialogInterface.OnClickListener ok, int pathType) {
		return createResultDlg(activity, titleRes, args, ok, null, pathType);
	}

	/**
	 * Built with an adapter so callers can refresh the rows through getListView. For a cloud
	 * path type the positive button offers the upload.
	 */
	public static Dialog createResultDlg(Activity activity, int titleRes, Bundle args,
			DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel,
			int pathType) {
		int okRes = Utils.isCloudType(pathType) ? R.string.btn_upload : android.R.string.ok;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(titleRes)
				.setAdapter(createResultAdapter(activity, args), null)
				.setPositiveButton(okRes, ok).setCancelable(false);
		if (cancel != null) {
			builder.setNegativeButton(android.R.string.cancel, cancel);
		}
		return builder.create();
	}

	public static ListAdapter createResultAdapter(final Context context, Bundle args) {
		ArrayList<ResultEntity> list = null;
		if (args != null) {
			list = args.getParcelableArrayList(Constants.RESULT_KEY);
		}
		final ArrayList<ResultEntity> resultList = (list != null) ? list
				: new ArrayList<ResultEntity>();
		MyLogger.logD(CLASS_TAG, "createResultAdapter: " + resultList.size() + " results");
		return new BaseAdapter() {
			@Override
			public int getCount() {
				return resultList.size();
			}

			@Override
			public Object getItem(int position) {
				return resultList.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.result_list_item,
							parent, false);
				}
				ResultEntity item = resultList.get(position);
				TextView name = (TextView) convertView.findViewById(R.id.module_name);
				TextView result = (TextView) convertView.findViewById(R.id.result);
				name.setText(ModuleType.getModuleStringFromType(context, item.getType()));
				switch (item.getResult()) {
					case 0:
						result.setText(R.string.result_success);
						result.setTextColor(context.getResources().getColor(R.color.result_success));
						break;
					case -2:
						result.setText(R.string.result_no_content);
						result.setTextColor(context.getResources().getColor(R.color.result_fail));
						break;
					default:
						result.setText(R.string.result_fail);
						result.setTextColor(context.getResources().getColor(R.color.result_fail));
						break;
				}
				return convertView;
			}
		};
	}
}
