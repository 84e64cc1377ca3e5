/*
 * Calls the GameView's GL renderer by hand, as a device's GL thread would, and checks through the
 * engine log what the engine receives. That covers initialization with the surface size, total
 * memory, game entry, resize, a frame, and destruction when the activity ends. It also checks that
 * a failed initialization skips game entry.
 */
package com.tq.env;

import static org.junit.Assert.*;

import android.opengl.GLSurfaceView;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith( RobolectricTestRunner.class )
public class EngineTest
{
	private ActivityController< ActivityMain >	controller;
	private GLSurfaceView.Renderer				gl;

	@Before
	public void start() throws Exception
	{
		EngineLog.clear();
		controller = Robolectric.buildActivity( ActivityMain.class ).setup();
		// setup creates, starts and resumes ActivityMain. The renderer is read once per test from
		// its mGameView field.
		gl = EngineLog.renderer( (GameView) ReflectionHelpers.getField( controller.get(), "mGameView" ) );
	}

	@Test
	public void portraitSurfaceInitsTheEngineInLandscapeThenResizesRendersAndDestroys() throws Exception
	{
		gl.onSurfaceCreated( null, null );
		gl.onSurfaceChanged( null, 480, 800 );
		String path = GameRender.RESFILE_PATH + "/";
		// A 480x800 surface reaches InitEngine as 800 480, with the larger side first, while the
		// later Resize keeps 480 800.
		assertEquals( "InitEngine 800 480 32820 1 " + path + " " + path + " " + GameRender.SO_PATH, EngineLog.await( "InitEngine" ) );
		BufferedReader meminfo = new BufferedReader( new FileReader( "/proc/meminfo" ) );
		// The first line of /proc/meminfo is MemTotal in kB, so for example 16384000 kB / 1024
		// gives an expected 16000.
		long mb = Long.parseLong( meminfo.readLine().split( "\\s+" )[1] ) / 1024;
		meminfo.close();
		assertEquals( "SetTotalMemery " + mb, EngineLog.await( "SetTotalMemery" ) );
		EngineLog.await( "EnterGame" );
		assertEquals( "Resize 480 800", EngineLog.await( "Resize" ) );
		gl.onDrawFrame( null );
		EngineLog.await( "Render" );
		controller.pause().stop().destroy();
		EngineLog.await( "DestroyEngine" );
	}

	@Test
	public void failedInitEngineEntersNoGame() throws Exception
	{
		// A resource path that doesn't exist makes InitEngine fail. Resize is still awaited, and
		// EnterGame must not appear.
		GameRender.RESFILE_PATH = "/nonexistent";
		gl.onSurfaceCreated( null, null );
		gl.onSurfaceChanged( null, 480, 800 );
		EngineLog.await( "Resize" );
		assertFalse( EngineLog.lines().toString().contains( "EnterGame" ) );
	}
}
