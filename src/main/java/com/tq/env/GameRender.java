/*
 * Bridges C3SurfaceView's renderer callbacks to RelayNative. The engine is initialized when the
 * surface is created, resized on change, rendered on each frame and destroyed on finish. The
 * static paths must be set by ActivityMain before the surface is created.
 */
package com.tq.env;

import android.content.Context;
import android.util.Log;

import com.tq.base.C3SurfaceView;
import com.tq.impt.RelayNative;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class GameRender implements C3SurfaceView.Renderer
{
	/**
	 * Set by ActivityMain.onInitResPath; REC_DAT_PATH is not read in this class.
	 */
	public static String	RESFILE_PATH	= "";
	public static String	SO_PATH	= "";
	public static String	REC_DAT_PATH	= "";

	public GameRender( Context context )
	{

	}

	@Override
	public void onSurfaceCreated( int width, int height )
	{
		// check screen orientation
		if ( width < height )
		{
			int tem = width;
			width = height;
			height = tem;
		}
        // The resource path is passed twice with a trailing "/". A return value of 1 means
        // success; only then is memory reported and the game entered.
        int ret = RelayNative.InitEngine( width, height, 0x8034, true, RESFILE_PATH + "/", RESFILE_PATH + "/", SO_PATH);

        if(1 != ret)
        {
        		Log.d("EnvRelay", "InitEngine failed!");
        }
        else
        {
                setTotalMemery();
        		RelayNative.EnterGame();
        }
	}
	
	/**
	 * The first line of /proc/meminfo, such as "MemTotal: 2048000 kB", splits into three tokens.
	 * The second token, 2048000 kB, becomes 2097152000 bytes and is reported as 2000 MB. An
	 * IOException is swallowed.
	 */
	public void setTotalMemery()
	{
		      String memoryLine="";
		       try {
			       BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"), 8192);
			       memoryLine = reader.readLine();
			       memoryLine = memoryLine.split("\\s+")[1];
			       long initial_memory = Integer.parseInt(memoryLine) * 1024L;
			       reader.close();
			       RelayNative.SetTotalMemery(initial_memory/1024/1024);
		       } catch (IOException e) {
		       } 
	}

	@Override
	public void onSurfaceChanged( int width, int height )
	{
		RelayNative.Resize( width, height );
	}

	@Override
	public void onDrawFrame()
	{
		RelayNative.Render();
	}

	@Override
	public void onFinish()
	{
		RelayNative.DestroyEngine();
	}

}
