/*
 * Test helpers around a log file named by the ENVRELAY_LOG environment variable: clear deletes it,
 * lines reads it, and await polls it. renderer takes the GL renderer out of a GameView so that
 * tests can call the surface callbacks themselves.
 */
package com.tq.env;

import static org.junit.Assert.fail;

import android.opengl.GLSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Reads the lines that the engine stand-in writes to ENVRELAY_LOG, and reaches a GameView's GL renderer. */
final class EngineLog
{
	static final File	FILE	= new File( System.getenv( "ENVRELAY_LOG" ) );

	static void clear()
	{
		FILE.delete();
	}

	static List< String > lines() throws Exception
	{
		// An absent file reads as no lines, so a read right after clear gives an empty list rather
		// than an exception.
		return FILE.exists() ? Files.readAllLines( FILE.toPath() ) : new ArrayList< String >();
	}

	/** The first line that starts with call, waited for up to 5 s, as calls can come from other threads. */
	static String await( String call ) throws Exception
	{
		// 100 tries at 50 ms make the 5 s. Each try rereads the whole file, so the earliest
		// matching line wins, even one written before the call awaited.
		for ( int i = 0; i < 100; ++i )
		{
			for ( String line : lines() )
				if ( line.startsWith( call ) )
					return line;
			Thread.sleep( 50 );
		}
		fail( "the engine did not get " + call + ": " + lines() );
		return null;
	}

	/** The renderer that the GL thread drives, for doing the device's part of the surface. */
	static GLSurfaceView.Renderer renderer( GameView view ) throws Exception
	{
		// The field is looked up on GLSurfaceView.class and not on the view's class, so a
		// same-named private field in a subclass, such as C3SurfaceView's, is not the one read.
		java.lang.reflect.Field field = GLSurfaceView.class.getDeclaredField( "mRenderer" );
		field.setAccessible( true );
		return (GLSurfaceView.Renderer) field.get( view );
	}
}
