/*
 * Runs a two-lane pedal-start timer. The pedals arrive as mouse buttons, and a generic motion
 * listener turns their press and release edges into hold, run and stop flags. A runnable that
 * posts itself again reads those flags on each tick. Holding a pedal for 7 seconds arms that lane,
 * or both lanes together, and queues three prepare tones 1 second apart followed by a main tone at
 * 3 seconds. At the main tone a held pedal starts the lane's clock and a released one marks a
 * false start; a later release and re-press stops the clock. All state lives in activity fields
 * that the listener and the runnable share on the main thread.
 */
package com.norbevan.climbingtimer;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity
{
	private View mContentView;
	private TextView time_display1;
	private TextView time_display2;
	private TextView status1;
	private TextView status2;

	private Handler handler = new Handler();

	/**
	 * Scratch text for the formatted time, rebuilt for each lane on every tick.
	 */
	private String stringTime;
	/**
	 * Set while a pedal has been held since resetTime1, in elapsedRealtime milliseconds; the
	 * runnable arms lane 1 once the hold reaches 7000 ms.
	 */
	private boolean resetTimeRunning1;
	private long resetTime1;
	private boolean resetTimeRunning2;
	private long resetTime2;
	/**
	 * True from arming until the main tone decides between a start and a false start.
	 */
	private boolean startSequence1;
	private boolean startSequence2;
	private boolean run1;
	/**
	 * start_time values are elapsedRealtime milliseconds, while finish_time values are hundredths
	 * of a second, so 12345 ms elapsed stores 1234.
	 */
	private long start_time1;
	private int finish_time1;
	private boolean run2;
	private long start_time2;
	private int finish_time2;
	private boolean false_start1;
	private boolean false_start2;
	/**
	 * Set once the pedal has been released after a start; a stop needs a fresh press after this,
	 * so the pedal still held from the start cannot stop the run.
	 */
	private boolean pedalReleased1;
	private boolean pedalReleased2;
	/**
	 * Button state from the last mouse event; the listener compares it with the previous value to
	 * find edges, and the runnable reads it for the pedals currently held.
	 */
	private int mouse_buttons;
	/**
	 * Bit masks of getButtonState().
	 */
	private static final int BUTTON_PEDAL_1 = MotionEvent.BUTTON_BACK;
	private static final int BUTTON_PEDAL_2 = MotionEvent.BUTTON_FORWARD;

	private static final int BUTTON_STOP_1 = MotionEvent.BUTTON_SECONDARY;
	private static final int BUTTON_STOP_2 = MotionEvent.BUTTON_PRIMARY;

	private MediaPlayer tonePrepare;
	private MediaPlayer toneStart;
	/**
	 * The lanes get separate stop players on the same sound, so each lane's stop starts on its own
	 * player.
	 */
	private MediaPlayer toneStop1;
	private MediaPlayer toneStop2;
	private MediaPlayer toneFalseStart;
	/**
	 * True when both lanes were armed together; it makes the main tone judge both pedals as one
	 * start and colours the time displays by which lane is ahead.
	 */
	private boolean dualTimer;
	
	/**
	 * Countdown entries with absolute elapsedRealtime due times; every arming clears and refills
	 * this list, so arming one lane restarts the shared countdown.
	 */
	private List<ToneSchedule> schedules;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		tonePrepare = MediaPlayer.create(this, R.raw.prepare);
		toneStart = MediaPlayer.create(this, R.raw.start);
		toneStop1 = MediaPlayer.create(this, R.raw.stop);
		toneStop2 = MediaPlayer.create(this, R.raw.stop);
		toneFalseStart = MediaPlayer.create(this, R.raw.false_start);

		mContentView = findViewById(R.id.app_layout);

		// the pedals are read as mouse buttons
		mContentView.setOnGenericMotionListener(new View.OnGenericMotionListener()
		{
			@Override
			public boolean onGenericMotion(View view, MotionEvent event)
			{
				boolean used = false;
				// Only mouse-source events are handled; others return false so the view can pass
				// them on.
				if (event.getSource() == InputDevice.SOURCE_MOUSE)
				{
					int previous_mouse_buttons = mouse_buttons;
					mouse_buttons = event.getButtonState();
					long now = SystemClock.elapsedRealtime();
					// A pedal going from up to down starts the 7-second hold and clears a shown
					// false start, but only when no countdown is pending and no hold is already
					// being timed.
					if (!startSequence1 && !resetTimeRunning1 && ((previous_mouse_buttons & BUTTON_PEDAL_1) == 0) && ((mouse_buttons & BUTTON_PEDAL_1) > 0))
					{
						resetTimeRunning1 = true;
						false_start1 = false;
						resetTime1 = now;
					}
					// Letting go before 7000 ms cancels the hold, so the runnable never arms the
					// lane.
					if (!startSequence1 && resetTimeRunning1 && ((previous_mouse_buttons & BUTTON_PEDAL_1) > 0) && ((mouse_buttons & BUTTON_PEDAL_1) == 0))
					{
						resetTimeRunning1 = false;
					}
					if (run1 && ((previous_mouse_buttons & BUTTON_PEDAL_1) > 0) && ((mouse_buttons & BUTTON_PEDAL_1) == 0))
					{
						pedalReleased1 = true;
					}
					// A stop needs a release, then a new press, and more than 3000 ms since the
					// start; a press at 2500 ms is ignored and the run continues.
					if (run1 && pedalReleased1 && ((previous_mouse_buttons & BUTTON_PEDAL_1) == 0) && ((mouse_buttons & BUTTON_PEDAL_1) > 0) && now - start_time1 > 3000)
					{
						run1 = false;
						finish_time1 = (int) ((now - start_time1) / 10);
						toneStop1.start();
					}
					// Lane 2 repeats the same edge rules with its own pedal bit and fields.
					if (!startSequence2 && !resetTimeRunning2 && ((previous_mouse_buttons & BUTTON_PEDAL_2) == 0) && ((mouse_buttons & BUTTON_PEDAL_2) > 0))
					{
						resetTimeRunning2 = true;
						false_start2 = false;
						resetTime2 = now;
					}
					if (!startSequence2 && resetTimeRunning2 && ((previous_mouse_buttons & BUTTON_PEDAL_2) > 0) && ((mouse_buttons & BUTTON_PEDAL_2) == 0))
					{
						resetTimeRunning2 = false;
					}
					if (run2 && ((previous_mouse_buttons & BUTTON_PEDAL_2) > 0) && ((mouse_buttons & BUTTON_PEDAL_2) == 0))
					{
						pedalReleased2 = true;
					}
					if (run2 && pedalReleased2 && ((previous_mouse_buttons & BUTTON_PEDAL_2) == 0) && ((mouse_buttons & BUTTON_PEDAL_2) > 0) && now - start_time2 > 3000)
					{
						run2 = false;
						finish_time2 = (int) ((now - start_time2) / 10);
						toneStop2.start();
					}
					used = true;
				}
				return used;
			}
		});

		// Keys are consumed only when the event comes from the mouse, so the same keys from a
		// keyboard are not consumed here.
		mContentView.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event)
			{
				return (
						(keyCode == KeyEvent.KEYCODE_BACK) || // swallow the back key
						(keyCode == KeyEvent.KEYCODE_HOME) || // swallow the home key
						(keyCode == KeyEvent.KEYCODE_FORWARD) || // swallow the forward key
						(keyCode == KeyEvent.KEYCODE_BACKSLASH) // swallow the backslash key
					) && (event.getSource() == InputDevice.SOURCE_MOUSE);
			}
		});

		time_display1 = findViewById(R.id.time_display_1);
		time_display2 = findViewById(R.id.time_display_2);
		status1 = findViewById(R.id.status_display_1);
		status2 = findViewById(R.id.status_display_2);

		status1.setTextColor(Color.WHITE);
		status2.setTextColor(Color.WHITE);
		status1.setText("");
		status2.setText("");
		status1.setTextSize(30);
		status2.setTextSize(30);
		resetTimeRunning1 = false;
		resetTimeRunning2 = false;
		startSequence1 = false;
		startSequence2 = false;
		run1 = false;
		run2 = false;
		false_start1 = false;
		false_start2 = false;
		dualTimer = false;

		time_display1.setText("00.00");
		time_display2.setText("00.00");
		time_display1.setTextColor(Color.WHITE);
		time_display2.setTextColor(Color.WHITE);
		time_display1.setTextSize(60);
		time_display2.setTextSize(60);
		
		schedules = new ArrayList<ToneSchedule>();

		// updateDisplay is set up when the activity is constructed, so it exists here; posting it
		// with no delay starts the tick loop that onDestroy removes.
		handler.postDelayed(updateDisplay, 0);
	}

	@Override protected void onDestroy()
	{
		// Ends the ticks and frees the players, so a closed or recreated screen leaves nothing running.
		handler.removeCallbacks(updateDisplay);
		tonePrepare.release();
		toneStart.release();
		toneStop1.release();
		toneStop2.release();
		toneFalseStart.release();
		super.onDestroy();
	}

	public Runnable updateDisplay = new Runnable()
	{
		@Override
		public void run()
		{
			long now = SystemClock.elapsedRealtime();
			// holding a pedal for 7 seconds arms the start sequence; both pedals arm the dual timer
			if (((resetTimeRunning1 && (now - resetTime1) >= 7000) || (resetTimeRunning2 && (now - resetTime2) >= 7000)) && ((mouse_buttons & BUTTON_PEDAL_1) > 0) && ((mouse_buttons & BUTTON_PEDAL_2) > 0))
			{
				// Dual arming needs one lane's hold to reach 7000 ms while both pedals are down;
				// it resets both lanes, clears both finish times and queues one countdown for
				// both.
				dualTimer = true;
				
				resetTimeRunning1 = false;
				resetTimeRunning2 = false;
				startSequence1 = true;
				startSequence2 = true;
				run1 = false;
				run2 = false;
				false_start1 = false;
				false_start2 = false;

				finish_time1 = 0;
				finish_time2 = 0;
				time_display1.setText("00.00");
				time_display1.setTextColor(Color.WHITE);
				time_display2.setText("00.00");
				time_display2.setTextColor(Color.WHITE);
				
				schedules.clear();
				// Prepare tones are due at 0, 1000 and 2000 ms, then the main tone at 3000 ms with
				// start and false start as its players; arming at now = 50000 makes the main tone
				// fire on the first tick after 53000.
				schedules.add(new ToneSchedule(0 + now, false, tonePrepare, tonePrepare));
				schedules.add(new ToneSchedule(1000 + now, false,tonePrepare, tonePrepare));
				schedules.add(new ToneSchedule(2000 + now, false, tonePrepare, tonePrepare));
				schedules.add(new ToneSchedule(3000 + now, true, toneStart, toneFalseStart));
			}
			else if ((resetTimeRunning1 && (now - resetTime1) >= 7000) && ((mouse_buttons & BUTTON_PEDAL_1) > 0))
			{
				// Single arming of lane 1 leaves lane 2's flags alone but turns dual mode off and
				// replaces any pending countdown.
				resetTimeRunning1 = false;
				startSequence1 = true;
				run1 = false;
				false_start1 = false;
				
				dualTimer = false;

				time_display1.setText("00.00");
				time_display1.setTextColor(Color.WHITE);

				schedules.clear();
				schedules.add(new ToneSchedule(0 + now, false, tonePrepare, tonePrepare));
				schedules.add(new ToneSchedule(1000 + now, false,tonePrepare, tonePrepare));
				schedules.add(new ToneSchedule(2000 + now, false, tonePrepare, tonePrepare));
				schedules.add(new ToneSchedule(3000 + now, true, toneStart, toneFalseStart));
			}
			// This check is separate from the one above, so lane 2 can arm on the same tick as
			// lane 1; it clears the list again, and both armed lanes are then judged at the same
			// main tone. After dual arming resetTimeRunning2 is already false, so this branch does
			// not run then.
			if ((resetTimeRunning2 && (now - resetTime2) >= 7000) && ((mouse_buttons & BUTTON_PEDAL_2) > 0))
			{
				resetTimeRunning2 = false;
				startSequence2 = true;
				run2 = false;
				false_start2 = false;

				dualTimer = false;

				time_display2.setText("00.00");
				time_display2.setTextColor(Color.WHITE);

				schedules.clear();
				schedules.add(new ToneSchedule(0 + now, false, tonePrepare, tonePrepare));
				schedules.add(new ToneSchedule(1000 + now, false,tonePrepare, tonePrepare));
				schedules.add(new ToneSchedule(2000 + now, false, tonePrepare, tonePrepare));
				schedules.add(new ToneSchedule(3000 + now, true, toneStart, toneFalseStart));
			}
			long time;
			int hours, total_seconds, mins, secs, hundredths;
			// A running lane shows live elapsed hundredths; a stopped lane shows its stored finish
			// time, which stays 0 until a stop or dual arming sets it.
			if (run1)
			{
				time = (now - start_time1) / 10;
			}
			else
			{
				time = finish_time1;
			}
			hours = 0;
			total_seconds = (int) (time / 100);
			mins = total_seconds / 60;
			// Minutes wrap into hours from 60 minutes on; for example 360000 hundredths is 3600 s,
			// which gives hours 1 and mins 0.
			if (mins > 59)
			{
				hours = mins / 60;
				mins = mins % 60;
			}
			secs = total_seconds % 60;
			hundredths = (int) (time % 100);
			// Under a minute the seconds are space padded, so 523 hundredths shows " 5.23" and
			// 7523 shows "1:15.23"; with hours the hundredths are dropped, giving " 1:00:00".
			if (hours == 0)
			{
				if (mins == 0)
					stringTime = String.format("%2d", secs) + "." + String.format("%02d", hundredths);
				else
					stringTime = mins + ":" + String.format("%02d", secs) + "." + String.format("%02d", hundredths);
			}
			else
			{
				stringTime = String.format("%2d", hours) + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs);
			}
			time_display1.setText(stringTime);

			// Lane 2 uses the same formatting on its own time.
			if (run2)
			{
				time = (now - start_time2) / 10;
			}
			else
			{
				time = finish_time2;
			}
			hours = 0;
			total_seconds = (int) (time / 100);
			mins = total_seconds / 60;
			if (mins > 59)
			{
				hours = mins / 60;
				mins = mins % 60;
			}
			secs = total_seconds % 60;
			hundredths = (int) (time % 100);
			if (hours == 0)
			{
				if (mins == 0)
					stringTime = String.format("%2d", secs) + "." + String.format("%02d", hundredths);
				else
					stringTime = mins + ":" + String.format("%02d", secs) + "." + String.format("%02d", hundredths);
			}
			else
			{
				stringTime = String.format("%2d", hours) + ":" + String.format("%02d", mins) + ":" + String.format("%02d", secs);
			}
			time_display2.setText(stringTime);
			
			for (ToneSchedule ts : schedules)
			{
				// An entry fires on the first tick after its due time and is marked played only by
				// playSuccess or playFail; a main tone that matches no branch stays unplayed and
				// is checked again on the next tick.
				if (!ts.isPlayed() && now > ts.getStartTime())
				{
					// Entries other than the main tone play their prepare sound through
					// playSuccess; that sound is also their fail player.
					if (ts.isMainTone())
					{
						if (dualTimer)
						{
							// With both pedals held, both clocks start from the same now, so the
							// dual race has one start time.
							if (((mouse_buttons & BUTTON_PEDAL_1) > 0) && startSequence1 && ((mouse_buttons & BUTTON_PEDAL_2) > 0) && startSequence2)
							{
								startSequence1 = false;
								startSequence2 = false;
								resetTimeRunning1 = false;
								resetTimeRunning2 = false;
								run1 = true;
								run2 = true;
								false_start1 = false;
								false_start2 = false;
								pedalReleased1 = false;
								pedalReleased2 = false;
								start_time1 = now;
								start_time2 = now;
								ts.playSuccess();
								status1.setText("GO");
								status1.setTextColor(Color.WHITE);
								status2.setText("GO");
								status2.setTextColor(Color.WHITE);
							}
							else if (((mouse_buttons & BUTTON_PEDAL_1) == 0) && startSequence1 && ((mouse_buttons & BUTTON_PEDAL_2) == 0) && startSequence2)
							{
								// Both pedals released means both lanes are marked as false starts
								// and neither clock runs.
								startSequence1 = false;
								startSequence2 = false;
								resetTimeRunning1 = false;
								resetTimeRunning2 = false;
								run1 = false;
								run2 = false;
								false_start1 = true;
								false_start2 = true;
								pedalReleased1 = true;
								pedalReleased2 = true;
								ts.playFail();
								status1.setText("FALSE START");
								status1.setTextColor(Color.RED);
								status2.setText("FALSE START");
								status2.setTextColor(Color.RED);
							}
							else if (((mouse_buttons & BUTTON_PEDAL_1) == 0) && startSequence1)
							{
								// With lane 1 released and lane 2 held, lane 1 gets a false start
								// and lane 2 is stopped without a run and shown OK; startSequence2
								// is now false, so the lane 2 check below is skipped.
								startSequence1 = false;
								startSequence2 = false;
								resetTimeRunning1 = false;
								resetTimeRunning2 = false;
								run1 = false;
								run2 = false;
								false_start1 = true;
								false_start2 = false;
								pedalReleased1 = true;
								ts.playFail();
								status1.setText("FALSE START");
								status1.setTextColor(Color.RED);
								status2.setText("OK");
								status2.setTextColor(Color.WHITE);
							}
							// Reached with startSequence2 still true only when none of the
							// branches above ran, which with both lanes armed means lane 1 held
							// and lane 2 released; it ends the sequence for both lanes.
							if (((mouse_buttons & BUTTON_PEDAL_2) == 0) && startSequence2)
							{
								startSequence1 = false;
								startSequence2 = false;
								resetTimeRunning1 = false;
								resetTimeRunning2 = false;
								run1 = false;
								run2 = false;
								false_start1 = false;
								false_start2 = true;
								pedalReleased2 = true;
								ts.playFail();
								status2.setText("FALSE START");
								status2.setTextColor(Color.RED);
								status1.setText("OK");
								status1.setTextColor(Color.WHITE);
							}
						}
						else
						{
							// In single mode each lane is judged on its own; clearing
							// startSequence in the start branch keeps the false-start check after
							// it from also firing on the same tick.
							if (((mouse_buttons & BUTTON_PEDAL_1) > 0) && startSequence1)
							{
								startSequence1 = false;
								resetTimeRunning1 = false;
								run1 = true;
								false_start1 = false;
								pedalReleased1 = false;
								start_time1 = now;
								ts.playSuccess();
								status1.setText("GO");
								status1.setTextColor(Color.WHITE);
							}
							if (((mouse_buttons & BUTTON_PEDAL_1) == 0) && startSequence1)
							{
								startSequence1 = false;
								resetTimeRunning1 = false;
								run1 = false;
								false_start1 = true;
								pedalReleased1 = true;
								ts.playFail();
								status1.setText("FALSE START");
								status1.setTextColor(Color.RED);
							}
							if (((mouse_buttons & BUTTON_PEDAL_2) > 0) && startSequence2)
							{
								startSequence2 = false;
								resetTimeRunning2 = false;
								run2 = true;
								false_start2 = false;
								pedalReleased2 = false;
								start_time2 = now;
								ts.playSuccess();
								status2.setText("GO");
								status2.setTextColor(Color.WHITE);
							}
							if (((mouse_buttons & BUTTON_PEDAL_2) == 0) && startSequence2)
							{
								startSequence2 = false;
								resetTimeRunning2 = false;
								run2 = false;
								false_start2 = true;
								pedalReleased2 = true;
								ts.playFail();
								status2.setText("FALSE START");
								status2.setTextColor(Color.RED);
							}
						}
					}
					else 
						ts.playSuccess();
				}
			}

			// Status lines are recomputed each tick from the flags and the live pedal state; a
			// false start stays shown until the pedal is pressed again, which clears false_start
			// in the listener.
			if ((resetTimeRunning1 || startSequence1) && !run1 && ((mouse_buttons & BUTTON_PEDAL_1) > 0))
			{
				status1.setText("READY");
				status1.setTextColor(Color.WHITE);
			}
			if (!run1 && !false_start1 && ((mouse_buttons & BUTTON_PEDAL_1) == 0))
			{
				status1.setText("");
			}
			if (!run1 && false_start1 && ((mouse_buttons & BUTTON_PEDAL_1) == 0))
			{
				status1.setText("FALSE START");
				status1.setTextColor(Color.RED);
			}

			if ((resetTimeRunning2 || startSequence2) && !run2 && ((mouse_buttons & BUTTON_PEDAL_2) > 0))
			{
				status2.setText("READY");
				status2.setTextColor(Color.WHITE);
			}
			if (!run2 && !false_start2 && ((mouse_buttons & BUTTON_PEDAL_2) == 0))
			{
				status2.setText("");
			}
			if (!run2 && false_start2 && ((mouse_buttons & BUTTON_PEDAL_2) == 0))
			{
				status2.setText("FALSE START");
				status2.setTextColor(Color.RED);
			}
			// In dual mode the lane still running is red and the finished one green. Once both
			// stop, the lower finish time is green and equal times are white, including both 0
			// after a double false start.
			if (dualTimer)
			{
				if (run1 && !run2)
				{
					time_display1.setTextColor(Color.RED);
					time_display2.setTextColor(Color.GREEN);
				}
				if (!run1 && run2)
				{
					time_display1.setTextColor(Color.GREEN);
					time_display2.setTextColor(Color.RED);
				}
				if (!run1 && !run2)
				{
					if (finish_time1 > finish_time2)
					{
						time_display1.setTextColor(Color.RED);
						time_display2.setTextColor(Color.GREEN);
					}
					else if (finish_time1 < finish_time2)
					{
						time_display1.setTextColor(Color.GREEN);
						time_display2.setTextColor(Color.RED);
					}
					else
					{
						time_display1.setTextColor(Color.WHITE);
						time_display2.setTextColor(Color.WHITE);
					}
				}
			}
			// Re-posts itself every 1 ms until onDestroy, driving the display, arming and tone
			// schedule from the main thread's looper.
			handler.postDelayed(this, 1);
		}
	};

	/**
	 * One countdown step: an absolute due time, whether it decides start or false start, and the
	 * two players to choose from; only the played flag changes after construction.
	 */
	public class ToneSchedule
	{
		private final long startTime;
		private final MediaPlayer soundSuccess;
		private final MediaPlayer soundFail;
		private boolean played;
		private boolean mainTone;

		ToneSchedule(long startTime, boolean mainTone, MediaPlayer soundSuccess, MediaPlayer soundFail)
		{
			this.startTime = startTime;
			this.soundSuccess = soundSuccess;
			this.soundFail = soundFail;
			played = false;
			this.mainTone = mainTone;
		}

		/**
		 * playSuccess and playFail both mark the entry played, so the loop never sounds it again.
		 */
		public void playSuccess()
		{
			played = true;
			soundSuccess.start();
		}

		public void playFail()
		{
			played = true;
			soundFail.start();
		}

		public long getStartTime()
		{
			return startTime;
		}

		public boolean isPlayed()
		{
			return played;
		}

		public boolean isMainTone()
		{
			return mainTone;
		}
	}

	/**
	 * Does nothing and skips the superclass call, so the back button never closes the timer.
	 */
	@Override
	public void onBackPressed()
	{
		return;
	}
}
