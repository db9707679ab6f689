/*
 * Checks CustomDialog on a plain Robolectric activity. The Builder puts title, message and button
 * text into views found by resource name, and hides a button nobody set. It passes the dialog
 * itself and BUTTON_POSITIVE to the click listener. The pad constructor sizes the window to 400 dp
 * wide.
 */
package com.welmerex.mobileark.mam.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.welmerex.mobiark.mam.ui.util.UiUtil;
import com.welmerex.mobileark.common.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Ids are resolved by name at run time, so "title" is looked up as R.id.title.
	 */
	private View find(Dialog dialog, String id) {
		return dialog.findViewById(Utils.getResourcesIdentifier(activity, "R.id." + id));
	}

	@Test
	public void builderShowsWhatIsSetAndClicksCallTheListener() {
		final Object[] clicked = new Object[2];
		CustomDialog dialog = new CustomDialog.Builder(activity).setTitle("版本更新").setMessage("发现新版本")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface d, int which) {
						clicked[0] = d;
						clicked[1] = which;
					}
				}).create();
		dialog.show();
		assertEquals("版本更新", ((TextView) find(dialog, "title")).getText().toString());
		assertEquals("发现新版本", ((TextView) find(dialog, "message")).getText().toString());
		Button positive = (Button) find(dialog, "positiveButton");
		assertEquals("更新", positive.getText().toString());
		assertEquals(View.VISIBLE, positive.getVisibility());
		// negativeButton was never set, so it must be GONE rather than shown empty.
		assertEquals(View.GONE, find(dialog, "negativeButton").getVisibility());
		positive.performClick();
		assertSame(dialog, clicked[0]);
		assertEquals(Dialog.BUTTON_POSITIVE, clicked[1]);
	}

	@Test
	public void padDialogIsSizedForAPad() {
		CustomDialog dialog = new CustomDialog(activity, true);
		dialog.setContentView(new TextView(activity));
		dialog.show();
		assertEquals(UiUtil.dip2px(activity, 400), dialog.getWindow().getAttributes().width);
	}
}
