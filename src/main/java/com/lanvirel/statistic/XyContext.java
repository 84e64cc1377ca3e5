/*
 * Process-wide static state shared by the statistics classes. It holds the report endpoints and
 * the relogin interval, plus the context, ids, token and user fields. The Statistic entry points
 * write these fields under a lock on this class, and the sender threads read them when building a
 * report.
 */
package com.lanvirel.statistic;

import android.content.Context;
import android.widget.TextView;

public class XyContext {

	public static final String active_url = "https://stats.example/market_mobile_active_0.html";
	public static final String reg_url = "https://stats.example/market_mobile_reglog_0.html";
	public static final String login_url = "https://stats.example/market_mobile_loginlog_0.html";
	/**
	 * Milliseconds a TimerThread waits before posting ReLogin to the handler.
	 */
	public static final int waitTime = 72000000;

	public static boolean isCreate = false;
	public static Context context = null;
	public static long timeMillis = 0;
	public static long timeStop = 0;
	public static boolean check = false;
	public static boolean isTrans = false;

	public static String username = "";
	public static String userid = "";
	public static int gameid = 0;
	public static int serverid = 0;
	public static int type = 0;
	public static String logcontent = "";
	public static String token = "";
	public static String channel = "";
	public static TextView tv = null;


}
