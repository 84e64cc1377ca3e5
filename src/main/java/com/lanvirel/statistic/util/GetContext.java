/*
 * Builds the form-encoded body posted with every report. getContent assembles a device profile
 * once from the manifest channel, the game id, Build fields, telephony identifiers, the Wi-Fi MAC
 * address and screen size. It caches that profile in a static field and then appends the per-user
 * fields from XyContext on each call. The channel id is likewise read once from the application's
 * meta-data and kept in a static field.
 */
package com.lanvirel.statistic.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.lanvirel.statistic.XyContext;

public class GetContext {

	/**
	 * Cached profile shared by all instances. Once set it is never rebuilt, so the game id
	 * captured on the first call is reused even if XyContext.gameid changes later.
	 */
	private static String content = null; 
	private static String metaData = null;
	
	/**
	 * Yields only the parts that are set, each with a leading '&'. For example, userid "42", an
	 * empty username and serverid 3 give "&userid=42&server=3". User values are URI-encoded, and a
	 * serverid of zero or less is left out.
	 */
	private String getOther(){
		StringBuffer returnStr = new StringBuffer();
		if(XyContext.userid != null && !XyContext.userid.equals("")){
			returnStr.append("&userid=" + Uri.encode(XyContext.userid));
		}
		if(XyContext.username != null && ! XyContext.username.equals("")){
			returnStr.append("&username=" + Uri.encode(XyContext.username));
		}
		if(XyContext.serverid > 0){
			returnStr.append("&server=" + XyContext.serverid);
		}
		return returnStr.toString();
	}
	
	public String getContent(Context context) {
		try {
			if (content == null) {
				int res = context.getPackageManager().checkPermission(
						Manifest.permission.READ_PHONE_STATE, context.getPackageName());
				// Without the phone-state permission no profile is built and null is returned;
				// content stays null, so the check runs again next time.
				if (res == PackageManager.PERMISSION_DENIED) {
					Log.e("xy", "Don't have permission to read phone state!");
					return null;
				}
				StringBuffer returnStr = new StringBuffer();
				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				returnStr.append("channelID=" + getChannelID(context));
				returnStr.append("&game=" + XyContext.gameid);
				returnStr.append("&board=" + Build.BOARD);
				returnStr.append("&brand=" + Build.BRAND);
				returnStr.append("&device=" + Build.DEVICE);
				returnStr.append("&display=" + Build.DISPLAY);
				returnStr.append("&manufacturer=" + Build.MANUFACTURER);
				returnStr.append("&deviceID=" + telephonyManager.getDeviceId());
				returnStr.append("&subscriberID="
						+ telephonyManager.getSubscriberId());
				returnStr.append("&NetworkOperatorName="
						+ telephonyManager.getNetworkOperatorName());
				returnStr.append("&lineNumber="
						+ telephonyManager.getLine1Number());
				returnStr.append("&simSerial="
						+ telephonyManager.getSimSerialNumber());
				returnStr.append("&macAddress=" + getMacAddress(context));
				returnStr.append("&metrics=" + getMetrics(context));
				returnStr.append("&phoneSystem=Android");
				content = returnStr.toString();
			}
		} catch (Exception e) {
			Log.d("xy", "Fail to get phone profile!");
			return null;
		}
		// The user part is recomputed on every call, so ids fetched after the first report still
		// appear.
		return content + getOther();
	}
	
	/**
	 * 获取CHANNELID
	 * 需要在游戏XML里设置的内容如下
	 * <meta-data 
     *		android:name="51WAN_CHANNEL_ID" 
     *		android:value="6"/>
	 */
	public static String getChannelID(Context context){
		try {
			if(metaData == null){
				ApplicationInfo appInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				if(appInfo != null){
					// If the manifest has no meta-data, appInfo.metaData is null; the resulting
					// exception is caught and null is returned, with nothing cached.
					Object o = appInfo.metaData.get("51WAN_CHANNEL_ID");
					if(o != null){
						metaData = o.toString(); 
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return metaData;
	}
	
	private static String getMetrics(Context context) {
		String metrics = null;
		try {
			DisplayMetrics displayMetrics = new DisplayMetrics();
			WindowManager winMan = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = winMan.getDefaultDisplay();
			display.getMetrics(displayMetrics);
			// Formatted as width, 'X', height in pixels, e.g. "720X1280". Any failure yields null,
			// which appears as "null" in the profile.
			metrics = displayMetrics.widthPixels + "X" + displayMetrics.heightPixels;
		} catch (Exception e) {
		}
		return metrics;
	}
	
	public static String getMacAddress(Context context) {
		String macAddress = null;
		try {
			WifiManager wm = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wi = wm.getConnectionInfo();
			// Colons are stripped, so "aa:bb:cc:dd:ee:ff" becomes "aabbccddeeff"; a missing
			// service or address gives null.
			macAddress = wi.getMacAddress().replaceAll(":", "");
		} catch (Exception e) {
		}
		return macAddress;
	}
}
