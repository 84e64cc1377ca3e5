/*
 * Checks the launch sequence: Splash inflates a layout with imageView1 and starts nothing at once.
 * After two seconds of main-looper time, it starts ActivityMain and is finishing.
 */
package com.tq.env;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tq.daming.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith( RobolectricTestRunner.class )
public class LaunchTest
{
	@Test
	public void splashShowsItsLayoutThenStartsActivityMainAfterTwoSeconds()
	{
		Splash splash = Robolectric.buildActivity( Splash.class ).setup().get();
		assertNotNull( splash.findViewById( R.id.imageView1 ) );
		// peek leaves the started intent queued, so the later getNextStartedActivity still finds
		// it.
		assertNull( shadowOf( splash ).peekNextStartedActivity() );
		ShadowLooper.idleMainLooper( 2, TimeUnit.SECONDS );
		Intent next = shadowOf( splash ).getNextStartedActivity();
		assertEquals( ActivityMain.class.getName(), next.getComponent().getClassName() );
		assertTrue( splash.isFinishing() );
	}
}
