/*
 * Runs the whole app once, in order: Splash, then ActivityMain built from the intent Splash
 * started, then a 480x800 surface with three frames, then the activity's end. Afterwards it prints
 * what the engine log and the statistics server received.
 */
package com.tq.env;

import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubs.StatsServer;

/**
 * Starts the app from its launcher activity and does the device's part that Robolectric lacks:
 * the GL surface, its frames and the end, with the statistics server's replacement listening. Not a test: the README's start command runs it.
 */
@RunWith( RobolectricTestRunner.class )
public class Start
{
	@Test
	public void start() throws Exception
	{
		EngineLog.clear();
		// The server's proxy listens on the port that the https.proxyPort property names, which is
		// where the app's https requests are sent.
		StatsServer stats = new StatsServer( Integer.getInteger( "https.proxyPort" ) );
		ActivityController< Splash > splash = Robolectric.buildActivity( Splash.class ).setup();
		ShadowLooper.idleMainLooper( 2, TimeUnit.SECONDS );
		// Built from the intent Splash started, so ActivityMain starts as Splash asked rather than
		// from a blank intent.
		ActivityController< ActivityMain > main = Robolectric.buildActivity( ActivityMain.class, shadowOf( splash.get() ).getNextStartedActivity() ).setup();
		GLSurfaceView.Renderer gl = EngineLog.renderer( (GameView) ReflectionHelpers.getField( main.get(), "mGameView" ) );
		// Created, then changed, in the order a GL thread calls them. The GL objects are passed as
		// null.
		gl.onSurfaceCreated( null, null );
		gl.onSurfaceChanged( null, 480, 800 );
		for ( int i = 0; i < 3; ++i )
			gl.onDrawFrame( null );
		main.pause().stop().destroy();
		// Waiting here makes sure the printed log already holds DestroyEngine.
		EngineLog.await( "DestroyEngine" );
		System.out.println( "The engine stand-in received:" );
		for ( String line : EngineLog.lines() )
			System.out.println( "  " + line );
		// Waits up to 3 s (60 x 50 ms) for a first report. An empty list after that is printed,
		// not failed.
		for ( int i = 0; i < 60 && stats.reports.isEmpty(); ++i )
			Thread.sleep( 50 );
		System.out.println( "The statistics server received:" );
		for ( StatsServer.Report report : stats.reports )
			System.out.println( "  " + report );
		// Closes the proxy socket and stops the HTTPS server, so a later run can bind the same
		// port.
		stats.stop();
	}
}
