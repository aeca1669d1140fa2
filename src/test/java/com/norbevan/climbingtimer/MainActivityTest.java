package com.norbevan.climbingtimer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	private MainActivity activity;

	@Before public void start()
	{
		// The host's audio: every raw tone is a 100 ms clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private TextView text(int id)
	{
		return (TextView) activity.findViewById(id);
	}

	@Test public void timerScreenOpens()
	{
		for (int id : new int[] {R.id.time_display_1, R.id.time_display_2})
		{
			assertEquals(" 0.00", text(id).getText().toString());
			assertEquals(Color.WHITE, text(id).getCurrentTextColor());
		}
		assertEquals("", text(R.id.status_display_1).getText().toString());
		assertEquals("", text(R.id.status_display_2).getText().toString());
		assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.app_layout).getBackground()).getColor());
	}
}
