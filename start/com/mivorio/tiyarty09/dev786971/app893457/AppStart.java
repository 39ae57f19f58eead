/*
 * Runs the screen once as a Robolectric test and reports what it shows. main hands the class to
 * JUnitCore, which runs start under the Robolectric runner. start prints the action bar title,
 * each laid-out track row and the control texts, then draws the window into a bitmap and saves it
 * as PNG. texts flattens a view tree into one line by recursion.
 */
package com.mivorio.tiyarty09.dev786971.app893457;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app: launches the screen under Robolectric through AppHost, prints the texts it shows
 * and writes a PNG screenshot (system property "screenshot", default target/Audio465806.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	public static void main(String[] args) {
		// Failures are collected, not thrown, so their traces are printed here and the exit code
		// carries the result: 0 only if every test passed.
		Result result = new JUnitCore().run(AppStart.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws IOException {
		Audio465806 activity = AppHost.launch(null).get();
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		RecyclerView list = activity.findViewById(R.id.recycler);
		// getChildCount counts only the rows the RecyclerView has laid out, so tracks beyond the
		// visible area are not printed.
		for (int i = 0; i < list.getChildCount(); i++)
			System.out.println("Track " + (i + 1) + ": " + texts(list.getChildAt(i)));
		System.out.println("Controls: " + texts(activity.findViewById(R.id.music_controls)));

		View root = activity.getWindow().getDecorView();
		// createBitmap rejects a side of 0, which a root that has not been laid out would give, so
		// each side is kept at least 1.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String path = System.getProperty("screenshot", "target/Audio465806.png");
		try (FileOutputStream out = new FileOutputStream(path)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + path);
	}

	private static String texts(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText().toString();
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				String child = texts(group.getChildAt(i));
				// Empty texts and children that are not VISIBLE are skipped, so no stray
				// separators appear: children reading "Play", "" and "Stop" give "Play | Stop".
				if (child.length() > 0 && group.getChildAt(i).getVisibility() == View.VISIBLE)
					text.append(text.length() > 0 ? " | " : "").append(child);
			}
		}
		return text.toString();
	}
}
