/*
 * Surface view that requests an OpenGL ES 2 context and draws through a GameRender.
 */
package com.tq.env;

import android.content.Context;

import com.tq.base.C3SurfaceView;

public class GameView extends C3SurfaceView
{

	private GameRender	mRender	= null;

	public GameView( Context context )
	{
		super( context );

		setEGLContextClientVersion( 2 );

		// 选择配置
		setEGLConfigChooser( 8, 8, 8, 0, 0, 8 );

		// 设置渲染器
		mRender = new GameRender( context );
		setRenderer( mRender );
	}

}
