/*
 * Drives MainActivity under Robolectric, with pedal input faked as mouse button-state events and
 * time moved one millisecond per main-looper step, then checks the lane status texts, time texts,
 * colours and the tones played. start creates the activity and records each MediaPlayer as it is
 * made. run watches those players tick by tick and appends a tone's name to played each time one
 * begins; assertTones compares that list and clears it. pedals remembers the last button state in
 * buttons to send each event as a press or a release, so the order of pedals calls matters.
 */
package com.norbevan.climbingtimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	/** The tones in the order onCreate creates their players. */
	private static final String[] TONES = {"prepare", "start", "stop", "stop", "false_start"};
	/**
	 * Button-state bits; BOTH is their union, 8 | 16.
	 */
	private static final int PEDAL_1 = 8, PEDAL_2 = 16, BOTH = 24;

	/**
	 * Filled in creation order by the create listener, so index p lines up with TONES[p]; run
	 * needs at least TONES.length players here.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private final List<String> played = new ArrayList<>();
	/**
	 * Each player's isPlaying from the previous tick, so a 100 ms clip is logged once per start,
	 * not once per tick.
	 */
	private final boolean[] playing = new boolean[TONES.length];
	/**
	 * Last state passed to pedals; it decides whether the next event is a press or a release.
	 */
	private int buttons;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before public void start()
	{
		// The host's audio: every raw tone is a 100 ms clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/** The pedals as the mouse reports them, at a point of the screen below the action bar. */
	private void pedals(int state)
	{
		MotionEvent.PointerProperties pointer = new MotionEvent.PointerProperties();
		pointer.toolType = MotionEvent.TOOL_TYPE_MOUSE;
		MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
		coords.x = 100;
		coords.y = 300;
		long now = SystemClock.uptimeMillis();
		// Any bit not held before makes a press, even if other bits drop: from PEDAL_1 to PEDAL_2,
		// 16 & ~8 = 16 gives a press, while from BOTH to PEDAL_1, 8 & ~24 = 0 gives a release.
		int action = (state & ~buttons) != 0 ? MotionEvent.ACTION_BUTTON_PRESS : MotionEvent.ACTION_BUTTON_RELEASE;
		buttons = state;
		// The activity must consume the event; the pedals travel in the button state of a
		// one-pointer mouse event.
		assertTrue(activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] {pointer},
				new MotionEvent.PointerCoords[] {coords}, 0, state, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0)));
	}

	/** Runs the main looper for ms, a 1 ms tick at a time, noting each tone as it starts. */
	private void run(long ms)
	{
		for (long i = 0; i < ms; i++)
		{
			// Stepping one millisecond at a time, rather than idling ms at once, lets the loop
			// below see a tone that starts and stops inside the span.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			for (int p = 0; p < playing.length; p++)
			{
				if (!playing[p] && players.get(p).isPlaying())
					played.add(TONES[p]);
				playing[p] = players.get(p).isPlaying();
			}
		}
	}

	/** Holds the pedals from now to the start tone, 10.001 s later. */
	private void armAndHold(int state)
	{
		pedals(state);
		// Prepare tones come at 7, 8 and 9 s and the start tone at 10 s; the extra 1 ms makes sure
		// it has played.
		run(10001);
	}

	private String text(int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int color(int id)
	{
		return ((TextView) activity.findViewById(id)).getCurrentTextColor();
	}

	private void assertTones(String... tones)
	{
		assertEquals(Arrays.asList(tones), played);
		// Clearing lets each check cover only the tones since the last one.
		played.clear();
	}

	@Test public void timerScreenOpens()
	{
		for (int id : new int[] {R.id.time_display_1, R.id.time_display_2})
		{
			assertEquals(" 0.00", text(id));
			assertEquals(Color.WHITE, color(id));
		}
		assertEquals("", text(R.id.status_display_1));
		assertEquals("", text(R.id.status_display_2));
		assertEquals(Color.BLACK, ((ColorDrawable) activity.findViewById(R.id.app_layout).getBackground()).getColor());

		// Closing the screen (as a rotation does) ends its ticks and frees its players.
		run(5);
		controller.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// ZERO here means the main looper has no task left queued.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		for (MediaPlayer player : players)
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	@Test public void holdingAPedalSevenSecondsStartsItsLane()
	{
		pedals(PEDAL_1);
		run(6999);
		assertEquals("READY", text(R.id.status_display_1));
		// At 6999 ms READY shows but no tone has played; releasing then clears the lane rather
		// than counting a false start.
		pedals(0);
		run(5000);
		assertEquals("", text(R.id.status_display_1));
		assertTones();

		pedals(PEDAL_1);
		run(7001);
		assertTones("prepare");
		run(2000);
		assertTones("prepare", "prepare");
		assertEquals("READY", text(R.id.status_display_1));
		run(1000);
		assertTones("start");
		assertEquals("GO", text(R.id.status_display_1));
		run(500);
		assertEquals(" 0.50", text(R.id.time_display_1));

		// Pedal 2's press also drops pedal 1, yet lane 1 keeps timing: 0.50 + 10.001 + 0.25 s
		// reads 10.75.
		armAndHold(PEDAL_2);
		assertEquals("GO", text(R.id.status_display_2));
		run(250);
		assertEquals(" 0.25", text(R.id.time_display_2));
		assertEquals("10.75", text(R.id.time_display_1));
	}

	@Test public void releasingBeforeTheStartToneIsAFalseStart()
	{
		pedals(PEDAL_1);
		run(7500);
		pedals(0);
		run(3000);
		// Releasing at 7.5 s does not stop the countdown: the remaining prepare tones still play
		// and false_start takes the place of start.
		assertTones("prepare", "prepare", "prepare", "false_start");
		assertEquals("FALSE START", text(R.id.status_display_1));
		assertEquals(Color.RED, color(R.id.status_display_1));
		assertEquals(" 0.00", text(R.id.time_display_1));
	}

	@Test public void aFreshPressAfterThreeSecondsStopsTheLane()
	{
		armAndHold(PEDAL_1);
		played.clear();
		run(1000);
		pedals(0);
		run(1000);
		// This press comes about 2 s after the start and leaves the time running; the later one,
		// past 3 s, stops it.
		pedals(PEDAL_1);
		run(1000);
		assertTones();
		assertEquals(" 3.00", text(R.id.time_display_1));
		pedals(0);
		run(1567);
		pedals(PEDAL_1);
		run(1000);
		assertTones("stop");
		// At least 4.567 s have passed at the stop press, so the time is cut to hundredths, not
		// rounded.
		assertEquals(" 4.56", text(R.id.time_display_1));
	}

	/** Arms both lanes, then holds only the given pedals over the start tone. */
	private void falseStartBoth(int held)
	{
		// Releasing first makes the BOTH below a press even when the previous call left pedals
		// held.
		pedals(0);
		run(1);
		pedals(BOTH);
		run(8000);
		// held is within BOTH, so this releases the other pedals 8 s in, before the start tone at
		// 10 s.
		pedals(held);
		run(2001);
		// Only one false_start tone plays, however many lanes false-started.
		assertTones("prepare", "prepare", "prepare", "false_start");
	}

	@Test public void bothPedalsArmBothLanesTogether()
	{
		falseStartBoth(PEDAL_2);
		assertEquals("FALSE START", text(R.id.status_display_1));
		// The lane still held at the start reads OK rather than GO.
		assertEquals("OK", text(R.id.status_display_2));

		falseStartBoth(PEDAL_1);
		assertEquals("OK", text(R.id.status_display_1));
		assertEquals("FALSE START", text(R.id.status_display_2));
		run(1000);
		// Neither lane's time runs after a false start in the pair.
		assertEquals(" 0.00", text(R.id.time_display_1));
		assertEquals(" 0.00", text(R.id.time_display_2));

		falseStartBoth(0);
		assertEquals("FALSE START", text(R.id.status_display_1));
		assertEquals("FALSE START", text(R.id.status_display_2));

		armAndHold(BOTH);
		assertTones("prepare", "prepare", "prepare", "start");
		assertEquals("GO", text(R.id.status_display_1));
		assertEquals("GO", text(R.id.status_display_2));
		run(1234);
		assertEquals(" 1.23", text(R.id.time_display_1));
		assertEquals(" 1.23", text(R.id.time_display_2));
	}

	@Test public void aDualRaceColoursTheTimes()
	{
		armAndHold(BOTH);
		run(1000);
		pedals(0);
		run(3000);
		pedals(PEDAL_1);
		run(1);
		assertEquals(Color.GREEN, color(R.id.time_display_1));
		assertEquals(Color.RED, color(R.id.time_display_2));
		run(999);
		// From PEDAL_1 to BOTH only pedal 2 is new, so this stops lane 2 at 5.00 while lane 1
		// keeps its 4.00.
		pedals(BOTH);
		run(1);
		assertEquals(" 4.00", text(R.id.time_display_1));
		assertEquals(" 5.00", text(R.id.time_display_2));
		assertEquals(Color.GREEN, color(R.id.time_display_1));
		assertEquals(Color.RED, color(R.id.time_display_2));

		// both still held: 7 s after pedal 1's stop press the next dual race arms
		run(6000);
		assertEquals(" 0.00", text(R.id.time_display_2));
		assertEquals(Color.WHITE, color(R.id.time_display_2));
		run(4000);
		pedals(0);
		run(3000);
		pedals(BOTH);
		run(1);
		// Both stop on the same press, 4 s after the start tone at 10 s past pedal 1's stop press,
		// so neither time is coloured.
		assertEquals(" 4.00", text(R.id.time_display_1));
		assertEquals(" 4.00", text(R.id.time_display_2));
		assertEquals(Color.WHITE, color(R.id.time_display_1));
		assertEquals(Color.WHITE, color(R.id.time_display_2));
	}

	@Test public void timesShowMinutesAndHours()
	{
		armAndHold(PEDAL_1);
		run(7520);
		assertEquals(" 7.52", text(R.id.time_display_1));
		pedals(0);
		// Moves the clock without running the queued ticks, so the stop press alone must read the
		// new time: 7.52 + 67.71 = 75.23 s, shown as 1:15.23.
		ShadowSystemClock.advanceBy(Duration.ofMillis(67710));
		pedals(PEDAL_1);
		run(1000);
		assertEquals("1:15.23", text(R.id.time_display_1));

		armAndHold(PEDAL_2);
		ShadowSystemClock.advanceBy(Duration.ofMinutes(62));
		run(1);
		// Past an hour the display shows hours, minutes and seconds with no hundredths.
		assertEquals(" 1:02:00", text(R.id.time_display_2));
	}

	private boolean key(int keyCode, int source)
	{
		// Only action, key code and source are set; times, repeat count and meta state are zero.
		return activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, 0, 0, source));
	}

	@Test public void pedalKeysAreSwallowed()
	{
		// True means the activity consumed the key; these codes are consumed only from a mouse
		// source.
		assertTrue(key(KeyEvent.KEYCODE_FORWARD, InputDevice.SOURCE_MOUSE));
		assertTrue(key(KeyEvent.KEYCODE_BACKSLASH, InputDevice.SOURCE_MOUSE));
		assertFalse(key(KeyEvent.KEYCODE_FORWARD, InputDevice.SOURCE_KEYBOARD));
		assertFalse(key(KeyEvent.KEYCODE_BACKSLASH, InputDevice.SOURCE_KEYBOARD));

		// the back button from any device: down and up
		key(KeyEvent.KEYCODE_BACK, InputDevice.SOURCE_KEYBOARD);
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0, 0, 0, 0, InputDevice.SOURCE_KEYBOARD));
		assertFalse(activity.isFinishing());
	}
}
