/*
 * Checks the UI side of RelayNative's calls on a set-up ActivityMain: the text field with its
 * input types and keyboard, and the login web page with its spinner, error tips and result
 * forwarding. It also covers fetching a login server page over HTTP, the back key's exit dialog
 * and page history, and the platform library's results before and after Splash runs. Results that
 * go to the engine are checked only as lines in the engine log.
 */
package com.tq.env;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Process;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.tq.impt.RelayNative;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The engine's calls into the UI through RelayNative, and the back key. */
@RunWith( RobolectricTestRunner.class )
public class EngineUiTest
{
	/**
	 * Only a prefix for URLs given to the WebView and its client. Nothing is served there, and the
	 * shadow WebView just records each load.
	 */
	private static final String	PAGE	= "http://login.example/";
	private ActivityMain		activity;

	@Before
	public void start()
	{
		activity = Robolectric.buildActivity( ActivityMain.class ).setup().get();
		// Called ahead of clear, so whatever it logs is wiped and each test starts with an empty
		// engine log.
		RelayNative.OnLogout();
		EngineLog.clear();
	}

	private < T > T field( String name )
	{
		// Idling first runs work posted by a preceding RelayNative call, so the field read
		// reflects that call.
		shadowOf( Looper.getMainLooper() ).idle();
		return ReflectionHelpers.getField( activity, name );
	}

	private boolean keyboardShown()
	{
		// Reads the shadow input-method manager's record of show and hide requests.
		return shadowOf( (InputMethodManager) activity.getSystemService( Context.INPUT_METHOD_SERVICE ) ).isSoftInputVisible();
	}

	private void back()
	{
		// onKeyDown must return true, meaning the activity consumes back in every state used here.
		// Idling then runs what it posted.
		assertTrue( activity.onKeyDown( KeyEvent.KEYCODE_BACK, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) ) );
		shadowOf( Looper.getMainLooper() ).idle();
	}

	@Test
	public void textInputShowsTheFieldAndSendsItsTextOnEnterOrBack() throws Exception
	{
		// The three calls below differ only in their arguments: the first gives a password field
		// holding secret, the second a number field, and the all-zero one hides the field.
		RelayNative.doEditFocusChg( "secret", 16, 1, 1 );
		EditText edit = field( "mEditText" );
		assertEquals( "secret", edit.getText().toString() );
		assertTrue( edit.getTransformationMethod() instanceof PasswordTransformationMethod );
		assertTrue( edit.isShown() && edit.hasFocus() && keyboardShown() );
		// Back is sent to the field as a down and up pair. The pair must lead to exactly one
		// OnInputString line with the text, and must hide the keyboard.
		edit.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		edit.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK ) );
		assertEquals( "[OnInputString secret]", EngineLog.lines().toString() );
		assertFalse( keyboardShown() );

		EngineLog.clear();
		RelayNative.doEditFocusChg( "42", 4, 2, 1 );
		edit = field( "mEditText" );
		assertEquals( InputType.TYPE_CLASS_NUMBER, edit.getInputType() );
		// Only a down Enter is sent, and its line is awaited rather than read at once.
		edit.dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER ) );
		assertEquals( "OnInputString 42", EngineLog.await( "OnInputString" ) );

		RelayNative.doEditFocusChg( "", 0, 0, 0 );
		shadowOf( Looper.getMainLooper() ).idle();
		// The same EditText stays in place and is only made invisible.
		assertEquals( View.INVISIBLE, edit.getVisibility() );
	}

	@Test
	public void webLoginPageGivesEachUrlToTheEngine() throws Exception
	{
		RelayNative.doOpenURL( PAGE );
		WebView web = field( "mWebView" );
		assertTrue( web.isShown() );
		// Opening the page switches to portrait. Closing it, as the end of the test shows, returns
		// to landscape.
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation() );
		assertEquals( PAGE, shadowOf( web ).getLastLoadedUrl() );
		Dialog spinner = ShadowDialog.getLatestDialog();
		assertTrue( spinner instanceof ProgressDialog && spinner.isShowing() );
		// The spinner survives progress 87 and is dismissed at 88, so the cut-off lies between
		// those two values.
		shadowOf( web ).getWebChromeClient().onProgressChanged( web, 87 );
		assertTrue( spinner.isShowing() );
		shadowOf( web ).getWebChromeClient().onProgressChanged( web, 88 );
		assertFalse( spinner.isShowing() );

		WebViewClient client = shadowOf( web ).getWebViewClient();
		Set< CharSequence > messages = new HashSet< CharSequence >();
		// Each of these six error codes shows a tip dialog, and the set reaching 6 proves that
		// every message differs. shouldOverrideUrlLoading returns false for all of them.
		for ( int code : new int[] { 2, 3, 100, -1, -2, -3 } )
		{
			assertFalse( client.shouldOverrideUrlLoading( web, PAGE + "r?error=" + code ) );
			AlertDialog tip = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue( tip.isShowing() );
			messages.add( shadowOf( tip ).getMessage() );
			tip.dismiss();
		}
		assertEquals( 6, messages.size() );
		// Code 100 is also reported to the engine with its full URL.
		assertTrue( EngineLog.lines().contains( "NDBGWebUrlError " + PAGE + "r?error=100" ) );

		// 1000: not a login result, so the page loads it with the spinner.
		assertTrue( client.shouldOverrideUrlLoading( web, PAGE + "next" ) );
		assertEquals( PAGE + "next", shadowOf( web ).getLastLoadedUrl() );
		// This load gets a new spinner dialog rather than showing the first one again.
		assertNotSame( spinner, ShadowDialog.getLatestDialog() );
		assertTrue( ShadowDialog.getLatestDialog().isShowing() );
		assertFalse( client.shouldOverrideUrlLoading( web, PAGE + "done?access_token=t" ) );
		// A URL with access_token goes whole to the engine as the newest log line, and is not
		// loaded by the page.
		assertEquals( "NDBGWebLoginServerResult " + PAGE + "done?access_token=t", EngineLog.lines().get( EngineLog.lines().size() - 1 ) );

		// error=-5 closes the page: the WebView becomes invisible and landscape returns.
		assertFalse( client.shouldOverrideUrlLoading( web, PAGE + "r?error=-5" ) );
		assertEquals( View.INVISIBLE, web.getVisibility() );
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation() );
	}

	@Test
	public void loginServerPageGivesTheBodyOf200AndErrorOtherwise() throws Exception
	{
		// Port 0 lets the system pick a free loopback port. The handler sends the same body for
		// every path, with status 200 only for /ok and 404 otherwise.
		HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
		server.createContext( "/", exchange -> {
			byte[] body = "access_token=abc".getBytes();
			exchange.sendResponseHeaders( exchange.getRequestURI().getPath().equals( "/ok" ) ? 200 : 404, body.length );
			exchange.getResponseBody().write( body );
			exchange.close();
		} );
		server.start();
		String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
		RelayNative.doOpenURL( PAGE );
		WebView web = field( "mWebView" );
		// The requests run off the main thread, which is idled only at the end.
		RelayNative.doOpenHtml( base + "/missing" );
		// A 404 gives the engine the word Error instead of the body, and leaves the page up.
		assertEquals( "NDBGWebLoginServerResult Error", EngineLog.await( "NDBGWebLoginServerResult" ) );
		assertTrue( web.isShown() );
		RelayNative.doOpenHtml( base + "/ok" );
		// A 200 passes the body itself to the engine.
		EngineLog.await( "NDBGWebLoginServerResult access_token=abc" );
		server.stop( 0 );
		// The log is cleared because await returns the first match, and without clearing it the
		// earlier Error line would satisfy the next check. With the server stopped, the request
		// cannot connect and also yields Error. By the end the game view is shown, the page hidden
		// and landscape back.
		EngineLog.clear();
		RelayNative.doOpenHtml( base + "/ok" );
		assertEquals( "NDBGWebLoginServerResult Error", EngineLog.await( "NDBGWebLoginServerResult" ) );
		GameView game = field( "mGameView" );
		assertTrue( game.isShown() );
		assertEquals( View.INVISIBLE, web.getVisibility() );
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation() );
	}

	@Test
	public void backKeyOpensTheExitDialogOrStepsBackThroughThePage() throws Exception
	{
		back();
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue( exit.isShowing() );
		// The negative button only dismisses the dialog. ShadowProcess records kills instead of
		// ending the JVM, so the check below can read it.
		exit.getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		assertFalse( exit.isShowing() );
		assertFalse( ShadowProcess.wasKilled( Process.myPid() ) );

		RelayNative.doOpenURL( PAGE );
		WebView web = field( "mWebView" );
		// Two history entries let the first back call goBack once and keep the page. The second
		// back then closes the page and restores landscape.
		shadowOf( web ).pushEntryToHistory( PAGE );
		shadowOf( web ).pushEntryToHistory( PAGE + "2" );
		back();
		assertEquals( 1, shadowOf( web ).getGoBackInvocations() );
		assertTrue( web.isShown() );
		back();
		assertEquals( View.INVISIBLE, web.getVisibility() );
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation() );

		RelayNative.doOpenURL( PAGE );
		field( "mWebView" );
		// After a login result, back shows the exit dialog again, and its positive button kills
		// the process.
		RelayNative.NDBGWebLoginServerResult( "access_token=t" );
		back();
		exit = ShadowAlertDialog.getLatestAlertDialog();
		exit.getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		assertTrue( ShadowProcess.wasKilled( Process.myPid() ) );
	}

	@Test
	public void platformCallsReachThePlatformAndTheEngine() throws Exception
	{
		// With no current activity, login, logout, pay and enter all return -1 and isLogined is
		// false. After Splash's setup they return 0 and isLogined is true.
		NDCommplatformLib.setCurrentActivity( null );
		assertArrayEquals( new int[] { -1, -1, -1, -1 }, new int[] { NDCommplatformLib.login(), NDCommplatformLib.logout(), NDCommplatformLib.pay( "gold", 1 ), NDCommplatformLib.enter( 0 ) } );
		assertFalse( NDCommplatformLib.isLogined() );
		Robolectric.buildActivity( Splash.class ).setup();
		assertArrayEquals( new int[] { 0, 0, 0, 0 }, new int[] { NDCommplatformLib.login(), NDCommplatformLib.logout(), NDCommplatformLib.pay( "gold", 1 ), NDCommplatformLib.enter( 0 ) } );
		assertTrue( NDCommplatformLib.isLogined() );

		// Only logout and pay are checked through their engine lines, OnLogout and OpenWebPay.
		// doExit is the call that must kill the process.
		RelayNative.doLogin();
		RelayNative.doReconnect();
		RelayNative.doEnterPlatform( 0 );
		RelayNative.doLogout();
		EngineLog.await( "OnLogout" );
		RelayNative.doProcPay( "gold", 1 );
		EngineLog.await( "OpenWebPay" );
		assertFalse( ShadowProcess.wasKilled( Process.myPid() ) );
		RelayNative.doExit();
		assertTrue( ShadowProcess.wasKilled( Process.myPid() ) );
	}
}
