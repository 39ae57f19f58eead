package com.mivorio.tiyarty09.dev786971.app893457;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	@Test
	public void smoke() {
		Audio465806 a = AppHost.launch(null).get();
		AudioService s = AppHost.service(AudioService.class);
		System.out.println("playlist " + s.getPlaylist() + " size " + (s.getPlaylist() == null ? -1 : s.getPlaylist().size()));
		System.out.println("title " + ((TextView) a.findViewById(R.id.track_title)).getText());
		a.findViewById(R.id.play).performClick();
		AppHost.settle();
		System.out.println("state " + s.getPlaybackState() + " title " + ((TextView) a.findViewById(R.id.track_title)).getText()
			+ " total " + ((TextView) a.findViewById(R.id.time_total)).getText() + " pause vis " + a.findViewById(R.id.pause).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		AppHost.settle();
		System.out.println("pos " + s.getPosition() + " cur " + ((TextView) a.findViewById(R.id.time_current)).getText());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		AppHost.settle();
		System.out.println("state " + s.getPlaybackState() + " idx " + s.getPlaylist().currentIndex() + " title " + ((TextView) a.findViewById(R.id.track_title)).getText());
		android.support.v7.widget.RecyclerView r = a.findViewById(R.id.recycler);
		System.out.println("rows " + r.getChildCount());
	}
}
