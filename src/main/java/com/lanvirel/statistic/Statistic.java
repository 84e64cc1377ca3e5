/*
 * Entry points a game calls to report activation, registration and login to a statistics server.
 * Each call stores the activity's application context and the given ids in XyContext's static
 * fields, under a lock on that class. It then starts a short thread that posts a message to the
 * XyHandleMessage singleton, whose own threads do the network work. Activation is reported only
 * once per install: a marker file is written after a successful report, and its presence makes
 * later calls return early.
 */
package com.lanvirel.statistic;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.lanvirel.statistic.util.GetContext;
import com.lanvirel.statistic.util.XyHandleMessage;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class Statistic{

	/**
	 * Private app file used as the activation marker; XyHandleMessage writes '@' into it once the
	 * server answers an activation report.
	 */
	public static final String FileName = "isActive.txt";

	/**
	 * 激活统计函数
	 * act 为进入游戏的activity
	 * gameid 为统计平台提供的gameid
	 * 调用方法 Statistic.staticsActive(GameActivity, gameid);
	 */
	public static void staticsActive(final Activity act, int gameid) {
		// Only a missing marker file sets check. An existing file, whatever its first character,
		// or any other read error leaves activation unreported.
		boolean check = false;
		try {
			FileInputStream fin = act.openFileInput(FileName);
			char c = (char) fin.read();
			if(c == '@'){
				fin.close();
				Log.v("xy", "file exists and return !! ");
			}
		} catch (FileNotFoundException e) {
			check = true;
			Log.v("xy", "filenotfound and active !! ");
		}catch (Exception e) {
			e.printStackTrace();
		}
		if(check){
			synchronized (XyContext.class) {
				XyContext.context = act.getApplicationContext();
				XyContext.gameid = gameid;
			}
			// GetInstance creates the handler thread on first use, so it is called off the
			// caller's thread; any failure is dropped silently.
			Thread t = new Thread(){
				public void run(){
					try {
						Handler h = XyHandleMessage.GetInstance();
						h.sendMessage(h.obtainMessage(XyHandleMessage.Active));
					} catch (Exception e) {

					}
				}
			};
			t.start();
		}
	}

	/**
	 * 玩家注册统计函数
	 * act 为进入游戏的activity对象
	 * token oauth 授权后传出来的token
	 * gameid 为统计平台提供的gameid
	 * 调用方法 Statistic.staticsReg(GameActivity, token, gameid);
	 */
	public static void staticsReg(Activity act,String token, int gameid) {
		synchronized (XyContext.class) {
			XyContext.context = act.getApplicationContext();
			XyContext.gameid = gameid;
			XyContext.token = token;
		}
		Thread t = new Thread(){
			public void run(){
				try {
					Handler h = XyHandleMessage.GetInstance();
					h.sendMessage(h.obtainMessage(XyHandleMessage.Reg));
				} catch (Exception e) {
				}
			}
		};
		t.start();
	}

	/**
	 * 玩家登陆统计函数
	 * act 为进入游戏的activity对象
	 * token oauth 授权后传出来的token
	 * gameid 为统计平台提供的gameid
	 * server 服务器id
	 * 调用方法 Statistic.staticsLogin(GameActivity, token, gameid, server);
	 */
	public static void staticsLogin(final Activity act,final String token, final int gameid, final int serverid) {
		synchronized (XyContext.class) {
			XyContext.context = act.getApplicationContext();
			XyContext.gameid = gameid;
			XyContext.token = token;
			XyContext.serverid = serverid;
		}
		Thread t = new Thread(){
			public void run(){
				try {
					Handler h = XyHandleMessage.GetInstance();
					h.sendMessage(h.obtainMessage(XyHandleMessage.Login));
				} catch (Exception e) {

				}
			}
		};
		t.start();
	}

	/**
	 * 获取CHANNELID
	 * 需要在游戏XML里设置的内容如下
	 * <meta-data
	 * android:name="51WAN_CHANNEL_ID"
	 * android:value="6"/>
	 * 调用方法 Statistic.getChannelID(GameActivity)
	 */
	public static String getChannelID(Activity act){
		synchronized (XyContext.class) {
			// A null result from GetContext.getChannelID leaves the field null, so the lookup is
			// tried again on the next call.
			if(XyContext.channel == null || XyContext.channel.equals("")){
				XyContext.context = act.getApplicationContext();
				XyContext.channel = GetContext.getChannelID(act.getApplicationContext());
			}
		}
		return XyContext.channel;
	}
}
