package com.tq.env;

import android.app.Activity;

public class NDCommplatformLib {

	public static int APP_ID = 0;
	public static String APP_KEY = "YOUR_APP_KEY";
	public static boolean bNeedLogin = false;
	public static boolean bCheckVersion =  false;
	private static Activity sContext = null;
		
	public static void setCurrentActivity( Activity aActivity )
	{
		sContext = aActivity;
	}
	
	public static void initSDK()
	{
	}
	
	/**
	 * Reports logged in whenever an Activity has been registered.
	 */
	public static boolean isLogined()
	{
		if ( sContext == null )
		{
			return false;
		}
		return true;
	}

	public static void ReConnect()
	{
		login();
	}

	public static int login()
	{
		if ( sContext == null )
			return -1;
		return 0;
	}
	public static int logout()
	{
		if ( sContext == null )
			return -1;

		
		return 0;
	}

	public static int pay( String description, int nId )
	{
		if ( sContext == null )
			return -1;

		return 0;
	}

	public static int enter( int flag )
	{
		if ( sContext == null )
		{
			return -1;
		}

		Thread enterCenter = new Thread()
		{
		};
		enterCenter.start();
		return 0;
	}

}
