package com.mivorio.tiyarty09.dev786971.app893457;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Dialog;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ScratchScreenTest {
	@Test
	public void trackInfo() {
		Audio465806 a = AppHost.launch(null).get();
		android.view.View row = a.recyclerView.findViewHolderForAdapterPosition(0).itemView;
		row.performLongClick();
		AppHost.settle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AppHost.settle();
		Dialog d = ShadowDialog.getLatestDialog();
		System.out.println("DIALOG " + d + " showing=" + d.isShowing());
		TextView t = d.findViewById(R.id.title_text);
		System.out.println("TITLE " + (t == null ? null : t.getText()));
		AudioItem item = a.recyclerView.getAdapter() == null ? null : ((TrackListAdapter) a.recyclerView.getAdapter()).playlist.trackAt(1);
		new Audio465806$18(a, item).run();
		AppHost.settle();
		d = ShadowDialog.getLatestDialog();
		t = d.findViewById(R.id.title_text);
		System.out.println("TITLE2 " + (t == null ? null : t.getText()) + " showing=" + d.isShowing() + " " + a.trackInfoScrollY);
		a.findViewById(R.id.play).performClick(); AppHost.settle();
		System.out.println("BLINK: pause");
		a.findViewById(R.id.pause).performClick(); AppHost.settle();
		android.view.View cur = a.findViewById(R.id.time_current);
		int v0 = cur.getVisibility();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		int v1 = cur.getVisibility();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
		int v2 = cur.getVisibility();
		System.out.println("BLINK " + v0 + " " + v1 + " " + v2);
	}
}
