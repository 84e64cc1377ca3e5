/*
 * Checks the reports that the statistics library sends to a StatsServer. Activation goes out on
 * first start, only once and only after the server accepts it, and carries the phone profile.
 * Registration and login reports carry the passport's user, and the login timer repeats its
 * report. The channel id also reaches the engine. Each test gets a fresh server whose passport
 * knows token tok-7 as user 7007, named seven.
 */
package com.tq.env;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.TelephonyManager;

import com.lanvirel.statistic.XyContext;
import com.lanvirel.statistic.util.GetContext;
import com.lanvirel.statistic.util.XyHandleMessage;
import com.tq.impt.RelayNative;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import stubs.StatsServer;

@RunWith( RobolectricTestRunner.class )
public class StatisticsTest
{
	private StatsServer	server;

	@Before
	public void start() throws Exception
	{
		// XyContext.userid is static, so without this it would keep a value set in an earlier test
		// in this JVM.
		XyContext.userid = "";
		server = new StatsServer( Integer.getInteger( "https.proxyPort" ) );
		server.passport.add( "tok-7", "7007", "seven" );
	}

	@After
	public void stop() throws Exception
	{
		server.stop();
	}

	/**
	 * Returns the fields of the count-th report of this kind in arrival order, polling for up to 5
	 * s. For example, count 2 skips the first loginlog and returns the second.
	 */
	private Map< String, String > await( String kind, int count ) throws Exception
	{
		for ( int i = 0; i < 100; ++i )
		{
			int seen = 0;
			for ( StatsServer.Report report : server.reports )
				if ( report.kind.equals( kind ) && ++seen == count )
					return report.fields;
			Thread.sleep( 50 );
		}
		fail( "no " + kind + " report #" + count + " in " + server.reports );
		return null;
	}

	private boolean marked() throws Exception
	{
		// Polls up to 2 s (40 x 50 ms) for the activation marker in the app's files folder, so
		// false means it was not written within that time.
		for ( int i = 0; i < 40 && !RuntimeEnvironment.getApplication().getFileStreamPath( "isActive.txt" ).exists(); ++i )
			Thread.sleep( 50 );
		return RuntimeEnvironment.getApplication().getFileStreamPath( "isActive.txt" ).exists();
	}

	@Test
	public void firstStartReportsActivationOnceTheServerTakesIt() throws Exception
	{
		// The phone profile is kept once read: start as a new process does.
		ReflectionHelpers.setStaticField( GetContext.class, "content", null );
		ShadowTelephonyManager phone = shadowOf( RuntimeEnvironment.getApplication().getSystemService( TelephonyManager.class ) );
		// Without permission to read the phone state, no activation is sent and no marker is
		// written.
		phone.setReadPhoneStatePermission( false );
		Robolectric.buildActivity( ActivityMain.class ).setup();
		assertFalse( marked() );
		assertTrue( server.reports.isEmpty() );
		phone.setReadPhoneStatePermission( true );
		phone.setNetworkOperatorName( "中国移动" );
		// With permission but the server down, activation fails and there is still no marker: the
		// marker only appears once the server has taken the report.
		server.stop();
		Robolectric.buildActivity( ActivityMain.class ).setup();
		assertFalse( marked() );
		server = new StatsServer( Integer.getInteger( "https.proxyPort" ) );
		Robolectric.buildActivity( ActivityMain.class ).setup();
		Map< String, String > profile = await( "active", 1 );
		// Fields expected in the activation form: channel 6 (the same id the last test expects the
		// engine to get), the operator name set above, game 159, and Android.
		assertEquals( "6", profile.get( "channelID" ) );
		assertEquals( "中国移动", profile.get( "NetworkOperatorName" ) );
		assertEquals( "159", profile.get( "game" ) );
		assertEquals( "Android", profile.get( "phoneSystem" ) );
		assertTrue( marked() );
		// A later start with the marker present sends nothing more. Half a second later the server
		// still holds one report.
		Robolectric.buildActivity( ActivityMain.class ).setup();
		Thread.sleep( 500 );
		assertEquals( 1, server.reports.size() );
	}

	@Test
	public void registrationReportsThePassportsUser() throws Exception
	{
		Robolectric.buildActivity( ActivityMain.class ).setup();
		// Registering with token tok-7 must give a reglog report naming the passport's user for
		// that token.
		RelayNative.doRegSdk( "tok-7" );
		Map< String, String > reg = await( "reglog", 1 );
		assertEquals( "7007", reg.get( "userid" ) );
		assertEquals( "seven", reg.get( "username" ) );
	}

	@Test
	public void loginReportsTheServerAndAgainWhenItsTimerEnds() throws Exception
	{
		Robolectric.buildActivity( ActivityMain.class ).setup();
		// 12 is the server number given with the login. The report carries it together with the
		// passport's userid.
		RelayNative.doLoginSdk( "tok-7", 12 );
		assertEquals( "12", await( "loginlog", 1 ).get( "server" ) );
		assertEquals( "7007", await( "loginlog", 1 ).get( "userid" ) );
		// The wait of XyContext.waitTime is cut short: the timer reports the login again.
		wake( ReflectionHelpers.getField( XyHandleMessage.GetInstance(), "timer" ) );
		assertEquals( "12", await( "loginlog", 2 ).get( "server" ) );
		// A stopped timer ends with no report.
		Object timer = ReflectionHelpers.getField( XyHandleMessage.GetInstance(), "timer" );
		// stopThread followed by a wake ends the timer thread. join waits up to 2 s for it, and
		// the short sleep lets any late report arrive before counting.
		ReflectionHelpers.callInstanceMethod( timer, "stopThread" );
		wake( timer );
		( (Thread) timer ).join( 2000 );
		Thread.sleep( 300 );
		assertEquals( 2, server.reports.stream().filter( r -> r.kind.equals( "loginlog" ) ).count() );
	}

	/**
	 * Waits up to 2 s for the timer to be in a timed wait, then notifies its lock so that the wait
	 * ends early. A notify sent before the timer waits would be lost.
	 */
	private static void wake( Object timer ) throws Exception
	{
		Object lock = ReflectionHelpers.getField( timer, "lock" );
		for ( int i = 0; i < 40 && ( (Thread) timer ).getState() != Thread.State.TIMED_WAITING; ++i )
			Thread.sleep( 50 );
		synchronized ( lock )
		{
			lock.notifyAll();
		}
	}

	@Test
	public void startGivesTheEngineTheManifestsChannelId() throws Exception
	{
		EngineLog.clear();
		Robolectric.buildActivity( ActivityMain.class ).setup();
		// 6 is also the channelID that the activation report carries.
		assertEquals( "SetChannelId 6", EngineLog.await( "SetChannelId" ) );
	}
}
