/*
 * Feeds built MotionEvents to ActivityMain and checks, through the engine log, which gesture
 * callbacks reach the engine and with what coordinates and times. The gestures are tap, double
 * tap, long press, fling and two-finger scale.
 */
package com.tq.env;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith( RobolectricTestRunner.class )
public class TouchTest
{
	private ActivityMain	activity;
	/**
	 * Down time shared by a gesture's events. Each event's time is down plus the offset given to
	 * touch.
	 */
	private long			down;

	@Before
	public void start()
	{
		activity = Robolectric.buildActivity( ActivityMain.class ).setup().get();
		EngineLog.clear();
		down = SystemClock.uptimeMillis();
	}

	private void touch( int action, long at, float... xy )
	{
		// xy holds x,y pairs, one pair per pointer, with ids 0, 1 and so on in order. For example,
		// (100,100,200,100) makes two pointers at x 100 and 200.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for ( int i = 0; i < count; ++i )
		{
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Precision is 1 on both axes, and meta state, buttons, device id, edge flags, source and
		// flags are all 0.
		activity.dispatchTouchEvent( MotionEvent.obtain( down, down + at, action, count, ids, coords, 0, 0, 1, 1, 0, 0, 0, 0 ) );
	}

	@Test
	public void tapReachesTouchAndSingleTap() throws Exception
	{
		touch( MotionEvent.ACTION_DOWN, 0, 10, 20 );
		touch( MotionEvent.ACTION_UP, 50, 10, 20 );
		// Idling a second lets the double-tap timeout pass, so the tap is confirmed as single.
		ShadowLooper.idleMainLooper( 1, TimeUnit.SECONDS );
		// The touch line ends with the down time, and the single-tap line holds it twice.
		assertTrue( EngineLog.await( "OnTouchEvent 0 10.0 20.0" ).endsWith( " " + down ) );
		assertEquals( "OnSingleTap 0 10.0 20.0 " + down + " " + down, EngineLog.await( "OnSingleTap" ) );
		assertFalse( EngineLog.lines().toString().contains( "OnDoubleTap" ) );
	}

	@Test
	public void doubleTapReachesDoubleTap() throws Exception
	{
		touch( MotionEvent.ACTION_DOWN, 0, 10, 20 );
		touch( MotionEvent.ACTION_UP, 50, 10, 20 );
		// The second down comes 100 ms after the first, inside the double-tap timeout.
		down += 100;
		touch( MotionEvent.ACTION_DOWN, 0, 10, 20 );
		EngineLog.await( "OnDoubleTap 0 10.0 20.0" );
	}

	@Test
	public void longPressReachesLongPress() throws Exception
	{
		touch( MotionEvent.ACTION_DOWN, 0, 10, 20 );
		// Holding down for a second with no up passes the long-press timeout.
		ShadowLooper.idleMainLooper( 1, TimeUnit.SECONDS );
		EngineLog.await( "OnLongPress 0 10.0 20.0" );
	}

	@Test
	public void flingReachesFling() throws Exception
	{
		touch( MotionEvent.ACTION_DOWN, 0, 100, 100 );
		touch( MotionEvent.ACTION_MOVE, 20, 300, 100 );
		touch( MotionEvent.ACTION_UP, 40, 500, 100 );
		// The fling line holds the first down (x 100, with the down time twice) and the up event
		// (x 500 at down+40), which makes 400 px in 40 ms.
		EngineLog.await( "OnFling 0 100.0 100.0 " + down + " " + down + " 0 500.0 100.0 " + ( down + 40 ) );
	}

	@Test
	public void pinchReachesScale() throws Exception
	{
		touch( MotionEvent.ACTION_DOWN, 0, 100, 100 );
		// Pointer index 1 goes down at x 200, so the fingers start 100 apart.
		touch( MotionEvent.ACTION_POINTER_DOWN | ( 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT ), 10, 100, 100, 200, 100 );
		touch( MotionEvent.ACTION_MOVE, 20, 100, 100, 230, 100 );
		// Moving the second finger to 230 widens the span from 100 to 130. The expected focus x of
		// 150 equals the midpoint before the move, (100+200)/2, not the midpoint after it, which
		// is 165.
		assertEquals( "OnScale 150.0 100.0 " + ( down + 20 ) + " " + down + " -0.3", EngineLog.await( "OnScale" ) );
	}
}
