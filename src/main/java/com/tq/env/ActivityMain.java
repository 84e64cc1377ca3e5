/*
 * Hosts the game. A static block loads the "EnvRelay" native library, and onCreate reads
 * platformcfg.xml from assets, which may trigger asset extraction. onInitResPath runs before
 * GameView is created, so the static paths in GameRender are set before the renderer reads them.
 * Touches go through MyTouchEventListener, which forwards raw events, gestures and scaling to
 * RelayNative. The public methods post their UI work to the main looper, so they can be called
 * from other threads. They add an input box or a WebView over the game, and back-key handling and
 * URL results decide when the WebView is hidden and landscape is restored.
 */
package com.tq.env;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.tq.base.C3LocationUtils;
import com.tq.impt.RelayNative;
import com.lanvirel.statistic.Statistic;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ActivityMain extends Activity
{
	private GameView	mGameView			= null;

	/**
	 * Created by MyTouchEventListener's constructor; it serves only as the monitor that
	 * onTouchEvent waits on.
	 */
	private Object		mObjDelay			= null;
	/**
	 * Milliseconds the UI thread pauses after each touch event.
	 */
	private final long	mTouchDelayTime		= 50;
	// 将so加到android库中，该库的名字叫做EnvRelay
	static
	{
		// Runs when the class is initialized, so the library is loaded before onCreate calls any
		// RelayNative method.
		System.loadLibrary( "EnvRelay" );
	}

	private ProgressDialog							progressDialog			= null;	// 默认加载圈
	private MyTouchEventListener					mTouchEventListener		= null;
	private EditText								mEditText				= null;
	private WebView									mWebView				= null;
	/**
	 * Always this activity once onCreate has run; the posted runnables use it as their Context.
	 */
	private Activity								sContext				= null;
	/**
	 * This field, ResType and ResCopyDir are filled from platformcfg.xml by onInitResPath; they
	 * keep these defaults if parsing fails.
	 */
	private long									ResVersion				= 0;
	private String									ResType					= "";
	private String									ResCopyDir				= "";

	private String token = "YOUR_TOKEN";
	private int gameid = 159;
	
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Window flags and the no-title feature are requested before any content is set, which
		// requestWindowFeature requires.
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		requestWindowFeature( Window.FEATURE_NO_TITLE ); // 去除标题栏
		super.onCreate( savedInstanceState );
		onInitResPath();
		mTouchEventListener = new MyTouchEventListener();
		mGameView = new GameView( this );
		setContentView( mGameView );
		Statistic.staticsActive(this, gameid);
		sContext = this;
		RelayNative.setActivityMain( this );
		RelayNative.SetChannelId(Statistic.getChannelID(this));
	}
	
	/**
	 * reg and LoginSdk forward to Statistic with the fixed gameid.
	 */
	public void reg(String strToken)
	{
		Statistic.staticsReg(this, strToken, gameid);
	}
	public void LoginSdk(String token,int serverid)
	{
		Statistic.staticsLogin(this, token, gameid, serverid);
	}
	/**
	 * Reads only the root element's direct children, matching names case-insensitively and taking
	 * each child's first text node as its value. IO, SAX or parser-configuration errors are
	 * swallowed, so values read up to that point stay and the rest keep their defaults.
	 */
	protected void onInitResPath()
	{
		try
		{
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
			InputStream in = getResources().getAssets().open( "platformcfg.xml" );
			Document document = documentBuilder.parse( in );
			in.close();
			Element rootElement = document.getDocumentElement();
			NodeList properLst = rootElement.getChildNodes();
			for ( int i = 0; i < properLst.getLength(); ++i )
			{
				Node property = properLst.item( i );
				String name = property.getNodeName();
				if ( name.equalsIgnoreCase( "RES_VERSION" ) )
				{
					ResVersion = Long.valueOf( property.getFirstChild().getNodeValue() );
				}
				else if ( name.equalsIgnoreCase( "RES_TYPE" ) )
				{
					ResType = property.getFirstChild().getNodeValue();
				}
				else if ( name.equalsIgnoreCase( "RESFILE_PATH" ) )
				{
					// Both resource paths receive the same configured value.
					GameRender.RESFILE_PATH = property.getFirstChild().getNodeValue();
					GameRender.REC_DAT_PATH = property.getFirstChild().getNodeValue();
				}
				else if ( name.equalsIgnoreCase( "SO_PATH" ) )
				{
					GameRender.SO_PATH = property.getFirstChild().getNodeValue();
				}
				else if ( name.equalsIgnoreCase( "RES_COPY_DIR" ) )
				{
					ResCopyDir = property.getFirstChild().getNodeValue();
				}
			}

		}
		catch ( IOException e )
		{

		}
		catch ( SAXException e )
		{

		}
		catch ( ParserConfigurationException e )
		{
		}
		// The "sdcard" type skips extraction and clears SO_PATH. Any other value, including an
		// empty or missing RES_TYPE, extracts assets into RESFILE_PATH.
		if ( ResType.equalsIgnoreCase( "sdcard" ) )
		{
				GameRender.SO_PATH = "";
		}
		else
		{
			Log.d( "RESFILE_PATH", GameRender.RESFILE_PATH );
			// RES_COPY_DIR is a comma-separated prefix list: "assets/a,assets/b" gives two flags.
			// Spaces are not trimmed, so "assets/a, assets/b" yields a second flag that begins
			// with a space.
			String[] strFlags = ResCopyDir.split( "," );
			Log.d( "getPackageResourcePath()", getPackageResourcePath() );
			// The APK path is opened as a zip. The boolean result of CopyAssets is ignored.
			C3LocationUtils.CopyAssets( getPackageResourcePath(), GameRender.RESFILE_PATH, strFlags, ResVersion );
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		mGameView.onPause();
	}

	@Override
	public boolean onTouchEvent( MotionEvent event )
	{
		// Every touch on the activity goes to the listener, which always reports it as consumed.
		return mTouchEventListener.onTouchEvent( event );
	}

	/**
	 * The back key is always consumed, so the activity never finishes from it directly. With a
	 * visible WebView and a logged-in state it asks to exit. Without a login it steps back in the
	 * page history, or hides the WebView and returns to landscape when there is no history. With
	 * no WebView shown it asks to exit. Other keys return false and get default handling.
	 */
	@Override
	public boolean onKeyDown( int keyCode, KeyEvent event )
	{
		boolean bHandled = true;
		if ( KeyEvent.KEYCODE_BACK == keyCode )
		{
			if ( mWebView != null && mWebView.isShown() )
			{ 
				if(RelayNative.IsLogin()) {
					showExitDialog();

				} else {
					if( mWebView.canGoBack())	//  判断是否可以后退
						mWebView.goBack();	// 后退
					else {
						mWebView.setVisibility( View.INVISIBLE );
						sContext.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
					}
				}
			} else {
				showExitDialog();
			}
		}
		else
		{
			bHandled = false;
		}
		return bHandled;
	}

	/**
	 * Cancels any earlier dialog before creating a new one, so at most one spinner is shown by
	 * this field; the user can cancel it.
	 */
	public void showLoading() {
		if ( progressDialog != null )
			progressDialog.cancel();
		progressDialog = new ProgressDialog( this );
		progressDialog.setMessage( "正在加载,请稍等..." );
		progressDialog.setIndeterminate( true );
		progressDialog.setCancelable( true );
		progressDialog.show();
	}

	public void hideLoading() {
		if ( progressDialog != null )
			progressDialog.cancel();
	}

	// 弹出输入框
	public void doSetFocus( final String strText, final int nLenLimit, final int nKeyboardType )
	{
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				mEditText = new EditText( sContext );
				sContext.addContentView( mEditText, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
				mEditText.setVisibility( View.VISIBLE );
				if ( 1 == nKeyboardType )
				{
					mEditText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
				}
				else if ( 2 == nKeyboardType || 3 == nKeyboardType )
				{
					mEditText.setInputType( InputType.TYPE_CLASS_NUMBER );
				}
				else
				{
					mEditText.setInputType( InputType.TYPE_CLASS_TEXT );
				}
				mEditText.setText( strText );
				// Removing the background lets the game show through the full-screen box.
				mEditText.setBackgroundDrawable( null );
				mEditText.setFocusable( true );
				mEditText.setFocusableInTouchMode( true );
				mEditText.requestFocus();
				InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
				imm.showSoftInput( mEditText, 0 );
				mEditText.setOnKeyListener( new View.OnKeyListener()
				{

					// Back and Enter send the current text to native code and hide the keyboard.
					// The listener always returns false, so the EditText and the activity still
					// receive the key.
					public boolean onKey( View v, int keyCode, KeyEvent event )
					{
						// Each key press sends the text once, on its key down.
						if ( event.getAction() != KeyEvent.ACTION_DOWN )
							return false;
						switch ( keyCode )
						{
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_ENTER:
							// 往C++传入字符串
							RelayNative.OnInputString( mEditText.getText().toString() );
							InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
							imm.hideSoftInputFromWindow( mEditText.getWindowToken(), 0 );
						default:
							break;
						}

						return false;
					}

				} );
			}
		} );

	}

	// 释放焦点 输入框
	public void doReleaseFocus()
	{
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				mEditText.setFocusable( false );
				mEditText.setFocusableInTouchMode( false );
				mEditText.setVisibility( View.INVISIBLE );
			}
		} );
	}

	/**
	 * Confirming kills the process immediately rather than finishing the activity; cancelling only
	 * closes the dialog.
	 */
	public void showExitDialog() {
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder( sContext );
				builder.setMessage( "确定要退出吗?" );
				builder.setTitle( "提示" );
				builder.setPositiveButton( "确认", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						dialog.dismiss();
						android.os.Process.killProcess( android.os.Process.myPid() );
					}

				} );
				builder.setNegativeButton( "取消", new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface dialog, int which )
					{
						dialog.dismiss();
					}
				} );
				builder.create().show();
			}
		} );
	}

	public void doOpenURL( final String strURL )
	{
		new Handler( Looper.getMainLooper() ).post( new Runnable()
		{
			public void run()
			{
				// Every call creates a fresh WebView. An earlier one is hidden, removed from the
				// layout and destroyed.
				if ( mWebView == null )
					mWebView = new WebView( sContext );
				else
				{
					mWebView.setVisibility( View.INVISIBLE );
					( (ViewGroup) mWebView.getParent() ).removeView( mWebView );
					mWebView.destroy();
					mWebView = new WebView( sContext );
				}
				sContext.addContentView( mWebView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
				mWebView.setVisibility( View.VISIBLE );
				mWebView.getSettings().setJavaScriptEnabled( true );
				mWebView.setScrollBarStyle( WebView.SCROLLBARS_INSIDE_OVERLAY );

				WebSettings webSettings = mWebView.getSettings();
				webSettings.setAllowFileAccess( true );
				webSettings.setBuiltInZoomControls( true );

				// The page is shown in portrait; the paths that hide the WebView switch back to
				// landscape.
				sContext.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
				mWebView.requestFocus();

				mWebView.loadUrl( strURL );
				showLoading();

				mWebView.setWebChromeClient( new WebChromeClient()
				{
					@Override
					public void onProgressChanged( WebView view, int newProgress )
					{
						// WebChromeClient reports progress from 0 to 100, so the spinner closes at
						// 88 or above, before the load fully completes.
						if ( newProgress >= 88 )
						{
							hideLoading();
						}
					}

				} );

				mWebView.setWebViewClient( new WebViewClient()
				{

					// Native code classifies every URL, and 1000 is the code for the normal path.
					// A known error code shows an OK-only, non-cancellable alert, -5 hides the
					// WebView silently, and other codes do nothing. In each case the method
					// returns false, so the WebView still loads the URL. On the 1000 path, a false
					// login result makes this code load the URL itself with a spinner and return
					// true.
					public boolean shouldOverrideUrlLoading( WebView view, String url )
					{
						boolean bHandled = false;
						if ( null != url )
						{
							int nCode = RelayNative.NDBGWebUrlError( url );
							if ( 1000 != nCode )
							{
								boolean bShowTip = true;
								String message = "";
								if ( 2 == nCode )
								{
									message = "用户授权失败，请重试！";
								}
								else if ( 3 == nCode )
								{
									message = "用户名或密码错误，请重新输入！";
								}
								else if ( 100 == nCode )
								{
									message = "很遗憾，该邮箱账号已经被注册，请您更换一个新邮箱！";
								}
								else if ( -1 == nCode )
								{
									message = "注册失败，请重试！";
								}
								else if ( -2 == nCode )
								{
									message = "校验错误，失败请返回重试！";
								}
								else if ( -3 == nCode )
								{
									message = "用户名或密码不能为空！";
								}
								else if ( -5 == nCode )
								{
									bShowTip = false;
									if ( mWebView != null )
									{
										mWebView.setVisibility( View.INVISIBLE );
										sContext.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
									}
								}
								else
								{
									bShowTip = false;
								}
								if ( bShowTip )
								{
									AlertDialog.Builder alertTip = new AlertDialog.Builder( sContext ).setTitle( "错误提示:" ).setMessage( message )
											.setPositiveButton( "OK", new DialogInterface.OnClickListener()
											{
												public void onClick( DialogInterface dialog, int id )
												{
													dialog.cancel();
												}
											} );
									alertTip.setCancelable( false );
									alertTip.create();
									alertTip.show();
								}
							}
							else
							{
								if ( !RelayNative.NDBGWebLoginServerResult( url ) )
								{
									view.loadUrl( url );
									showLoading();
									bHandled = true;
								}
							}
						}

						return bHandled;
					}
				} );
			}
		} );
	}

	// 普通方式
	public void doOpenHtml( final String strURL )
	{
		// The request runs on its own thread. A 200 response body is passed to native code. On
		// acceptance the main looper hides the page and re-adds the game view if it has no parent.
		// Any other status, and a failed request, report "Error".
		new Thread( new Runnable()
		{
			public void run()
			{
				HttpGet httpRequest = new HttpGet( strURL );
				try
				{
					// Each request uses a fresh client.
					HttpClient httpclient = new DefaultHttpClient();
					// 发起请求
					HttpResponse httpResponse = httpclient.execute( httpRequest );
					// 判断是否请求成功
					if ( httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK ) // 200为成功
					{// 接收返回值
						String strResult = EntityUtils.toString( httpResponse.getEntity() );
						// When native code rejects a 200 body, nothing further happens and no
						// "Error" is sent.
						if ( RelayNative.NDBGWebLoginServerResult( strResult ) )
						{
							new Handler( Looper.getMainLooper() ).post( new Runnable()
							{
								public void run()
								{
									if ( mWebView != null )
									{
										mWebView.setVisibility( View.INVISIBLE );
										sContext.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
									}
									// The game view is re-added only when it has no parent, since
									// adding a view that already has one throws
									// IllegalStateException.
									if ( mGameView != null && sContext != null && mGameView.getParent() == null )
										sContext.addContentView( mGameView, new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ) );
								}
							} );
						}

					}
					else
					{// 服务器请求失败
						RelayNative.NDBGWebLoginServerResult( "Error" );
					}
				}
				catch ( ClientProtocolException e )
				{
					RelayNative.NDBGWebLoginServerResult( "Error" );
				}
				catch ( IOException e )
				{
					RelayNative.NDBGWebLoginServerResult( "Error" );
				}
				catch ( Exception e )
				{
					RelayNative.NDBGWebLoginServerResult( "Error" );
				}
			}
		} ).start();
	}

	// 触摸事件: 原始触摸, 手势和双指缩放都交给引擎
	class MyTouchEventListener extends GestureDetector.SimpleOnGestureListener implements VersionedScaleDetector.IMyScaleEventListener
	{
		/**
		 * Built with this listener as the callback target for taps, long presses and flings.
		 */
		private GestureDetector			mGestureDetector	= new GestureDetector( ActivityMain.this, this );
		private VersionedScaleDetector	mScaleDetector		= VersionedScaleDetector.newInstance( this );
		/**
		 * Down time of the latest event, reused by onScale because the scale callback does not
		 * carry one.
		 */
		private long					mDownTime			= 0;

		public MyTouchEventListener()
		{
			// Sets the outer monitor that onTouchEvent synchronizes on, so this object must be
			// constructed before any touch arrives.
			mObjDelay = new Object();
		}

		/**
		 * Sends the raw event first, using only the first pointer's id and coordinates, then feeds
		 * both detectors, which may fire the callbacks below. It then blocks the UI thread for up
		 * to 50 ms; an interrupted wait is ignored.
		 */
		public boolean onTouchEvent( MotionEvent event )
		{
			mDownTime = event.getDownTime();
			RelayNative.OnTouchEvent( event.getPointerId( 0 ), event.getX(), event.getY(), event.getEventTime(), mDownTime );
			mScaleDetector.onTouchEvent( event );
			mGestureDetector.onTouchEvent( event );
			// 每个触摸事件后停顿mTouchDelayTime毫秒, 以免事件过多
			synchronized ( mObjDelay )
			{
				try
				{
					mObjDelay.wait( mTouchDelayTime );
				}
				catch ( InterruptedException e )
				{
				}
			}
			return true;
		}

		/**
		 * Fires only once the double-tap window has passed, so a double tap sends OnDoubleTap
		 * without a single tap first.
		 */
		@Override
		public boolean onSingleTapConfirmed( MotionEvent e )
		{
			return RelayNative.OnSingleTap( e.getPointerId( 0 ), e.getX(), e.getY(), e.getEventTime(), e.getDownTime() );
		}

		@Override
		public boolean onDoubleTap( MotionEvent e )
		{
			return RelayNative.OnDoubleTap( e.getPointerId( 0 ), e.getX(), e.getY(), e.getEventTime(), e.getDownTime() );
		}

		@Override
		public void onLongPress( MotionEvent e )
		{
			RelayNative.OnLongPress( e.getPointerId( 0 ), e.getX(), e.getY(), e.getEventTime(), e.getDownTime() );
		}

		@Override
		public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY )
		{
			return RelayNative.OnFling( e1.getPointerId( 0 ), e1.getX(), e1.getY(), e1.getEventTime(), e1.getDownTime(),
					e2.getPointerId( 0 ), e2.getX(), e2.getY(), e2.getEventTime(), e2.getDownTime(), velocityX, velocityY );
		}

		/**
		 * Pairs the scale values with the down time of the most recent touch event.
		 */
		public void onScale( float mdx, float mdy, long eventTime, float dDistance )
		{
			RelayNative.OnScale( mdx, mdy, eventTime, mDownTime, dDistance );
		}
	}

}
