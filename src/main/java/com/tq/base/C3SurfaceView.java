/*
 * Wraps GLSurfaceView's GL-thread callbacks in a Renderer that takes no GL arguments. The
 * renderer's creation waits for the first size report of each new surface, so onSurfaceCreated
 * always gets a width and height. Pausing puts the renderer's onFinish in the GL thread's queue
 * ahead of the pause itself.
 */
package com.tq.base;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A GLSurfaceView whose GL thread drives a C3SurfaceView.Renderer: onSurfaceCreated with the
 * surface's size at its first size, onSurfaceChanged at each size, onDrawFrame each frame, and
 * onFinish on the GL thread when the view is paused.
 */
public class C3SurfaceView extends GLSurfaceView
{
	public interface Renderer
	{
		public void onSurfaceCreated( int width, int height );

		public void onSurfaceChanged( int width, int height );

		public void onDrawFrame();

		public void onFinish();
	}

	/**
	 * Kept only for onPause. The GL callbacks below use the captured renderer parameter instead.
	 */
	private Renderer	mRenderer	= null;

	public C3SurfaceView( Context context )
	{
		super( context );
	}

	public void setRenderer( final Renderer renderer )
	{
		mRenderer = renderer;
		super.setRenderer( new GLSurfaceView.Renderer()
		{
			// Touched only on the GL thread. It is reset by each new EGL surface and set by the
			// first size report after it, so a lost and recreated context makes
			// renderer.onSurfaceCreated run again with the new size.
			private boolean	mbCreated	= false;

			public void onSurfaceCreated( GL10 gl, EGLConfig config )
			{
				// A new surface: the renderer is created again once its size is known.
				mbCreated = false;
			}

			public void onSurfaceChanged( GL10 gl, int width, int height )
			{
				if ( !mbCreated )
				{
					mbCreated = true;
					renderer.onSurfaceCreated( width, height );
				}
				// Runs on every size report, the first included, so a new surface reaches the
				// renderer as created and then changed, with the same size.
				renderer.onSurfaceChanged( width, height );
			}

			public void onDrawFrame( GL10 gl )
			{
				renderer.onDrawFrame();
			}
		} );
	}

	@Override
	public void onPause()
	{
		queueEvent( new Runnable()
		{
			public void run()
			{
				mRenderer.onFinish();
			}
		} );
		// onFinish is queued before super.onPause, so the request is already in the GL thread's
		// queue when pausing begins, and its GL work runs on the GL thread.
		super.onPause();
	}
}
