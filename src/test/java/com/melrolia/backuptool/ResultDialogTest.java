package com.melrolia.backuptool;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ResultDialogTest {

	private static String row(Activity activity, ListAdapter adapter, int position) {
		View view = adapter.getView(position, null, new FrameLayout(activity));
		TextView name = (TextView) view.findViewById(R.id.module_name);
		TextView result = (TextView) view.findViewById(R.id.result);
		int colour = result.getCurrentTextColor() == activity.getResources().getColor(R.color.result_success)
				? R.color.result_success : R.color.result_fail;
		return name.getText() + "=" + result.getText() + "/" + activity.getResources().getResourceEntryName(colour);
	}

	@Test
	public void listsOneRowPerModuleWithItsOutcomeAndNoRowsWithoutABundle() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<ResultDialog.ResultEntity> results = new ArrayList<ResultDialog.ResultEntity>();
		results.add(new ResultDialog.ResultEntity(2, 0, 3, 3));
		results.add(new ResultDialog.ResultEntity(512, -1));
		results.add(new ResultDialog.ResultEntity(8, -2, 0, 0));
		Bundle args = new Bundle();
		args.putParcelableArrayList("result", results);

		AlertDialog dialog = (AlertDialog) ResultDialog.createResultDlg(activity, R.string.backup_item,
				args, null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
					}
				}, 3);
		dialog.show();
		ListAdapter adapter = dialog.getListView().getAdapter();
		assertEquals(3, adapter.getCount());
		assertEquals("SMS=Success/result_success", row(activity, adapter, 0));
		assertEquals("Call log=Failed/result_fail", row(activity, adapter, 1));
		assertEquals("Calendar=No content/result_fail", row(activity, adapter, 2));
		assertEquals("Upload", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

		AlertDialog empty = (AlertDialog) ResultDialog.createResultDlg(activity, R.string.restore_result,
				null, null, 0);
		empty.show();
		assertEquals(0, empty.getListView().getAdapter().getCount());
		assertEquals("OK", empty.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}
}
