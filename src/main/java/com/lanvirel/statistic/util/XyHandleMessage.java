/*
 * Singleton Handler on its own HandlerThread that turns Active, Reg, Login and ReLogin messages
 * into network reports. Each message starts a fresh SendToThread that builds the body with
 * GetContext and posts it with Net, so the handler thread never blocks on the network. A login
 * also replaces the TimerThread, which posts ReLogin back here after XyContext.waitTime, so login
 * reports repeat on that interval while the process lives. A successful activation writes the
 * marker file that Statistic checks.
 */
package com.lanvirel.statistic.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.lanvirel.statistic.Statistic;
import com.lanvirel.statistic.XyContext;

import java.io.FileOutputStream;

/**
 * 定义了发送消息的处理逻辑
 *
 */
public class XyHandleMessage extends Handler {
	
	private SendToThread send;
	private TimerThread timer;
	private static XyHandleMessage Instance = null;
	
	public static final int Active = 0;
	public static final int Reg = 1;
	public static final int Login = 2;
	public static final int ReLogin = 3;
	
	/**
	 * Synchronized so that concurrent first calls from the Statistic threads create only one
	 * HandlerThread and one handler.
	 */
	public static synchronized XyHandleMessage GetInstance(){
		if(Instance == null){
			HandlerThread hth=new HandlerThread("statlib_handler");
			hth.start();
			Instance = new XyHandleMessage(hth.getLooper());
		}
		return Instance;
	}
	
	private XyHandleMessage(Looper l){
		super(l);
	}
	
	public final void handleMessage(Message message){
		try {
			switch (message.what) {
				case Active:
					active();
					break;
				case Reg:
					reg();
					break;
				case Login:
					Log.v("xy", "login ! ");
					login();
					break;
				case ReLogin:
					Log.v("xy", "relogin ! ");
					login();
					break;
				default:
					super.handleMessage(message);
			}
		} catch (Exception e) {
			Log.d("statlib", "handleMessage error!");
		}
	}

	/**
	 * The previous timer is flagged before the new one starts. It still wakes at its own time but
	 * posts nothing, so only the newest login schedules a ReLogin.
	 */
	private void login(){
		send = new SendToThread(Login);
		send.start();
		// 登陆后定时再次发送登陆统计, 之前的定时不再发送
		if(timer != null){
			timer.stopThread();
		}
		timer = new TimerThread(new Object());
		timer.start();
	}

	private void reg(){
		send = new SendToThread(Reg);
		send.start();
	}

	private void active(){
		send = new SendToThread(Active);
		send.start();
	}
	
	/**
	 * Runs one report of the given type. ReLogin is never passed in, because relogins are sent
	 * here as Login.
	 */
	class SendToThread extends Thread{
		
		private int type = 0;
		public SendToThread(int t){
			super();
			type = t;
		}
		
		public void run(){
			switch (type) {
				case Active:
					active();
					break;
				case Reg:
					reg();
					break;
				case Login:
					login();
					break;
				default:
					break;
			}
		}
		
		private void active(){
			try {
				String str = new GetContext().getContent(XyContext.context);
				String log = Net.sendPost(XyContext.active_url, str);
				XyContext.logcontent = log;

				Log.v("xy", str);
				Log.v("xy", "active :: " + log);
				// Any response containing "200" or "301" as text counts as success. An empty
				// response from a failed post writes no marker, so activation is retried on the
				// next staticsActive call.
				if(log.indexOf("200")>=0 || log.indexOf("301")>=0){
					FileOutputStream fout = XyContext.context.openFileOutput(Statistic.FileName, Context.MODE_PRIVATE);
					fout.write('@');
					fout.flush();
					fout.close();
				}
			} catch (Exception e) {
				Log.v("Exception::", "3login");
			}
		}

		private void reg(){
			try {
				// The user lookup runs only when a token exists and no userid is known yet; after
				// one successful lookup, later reports reuse the stored ids.
				if(XyContext.token != null && !XyContext.token.equals("")){
					if(XyContext.userid == null || XyContext.userid.equals("")){
						Net.getJson("https://passport.example/index.php?action=getuserinfo&access_token=");
					}
				}
				String str = new GetContext().getContent(XyContext.context);
				Log.v("xy", str);
				String log = Net.sendPost(XyContext.reg_url, str);
				Log.v("xy", "reg :: " + log);
				XyContext.logcontent = log;
			} catch (Exception e) {
				Log.v("Exception::", "2login");
			}
		}
		
		private void login(){
			try {
				if(XyContext.token != null && !XyContext.token.equals("")){
					if(XyContext.userid == null || XyContext.userid.equals("")){
						Net.getJson("https://passport.example/index.php?action=getuserinfo&access_token=");
					}
				}
				String str = new GetContext().getContent(XyContext.context);
				Log.v("xy", str);
				String log = Net.sendPost(XyContext.login_url, str);
				Log.v("xy", "login :: " + log);
				XyContext.logcontent = log;
			} catch (Exception e) {
				Log.v("Exception::", "1login");
			}
		}
	}
	
	class TimerThread extends Thread{
		
		private boolean isrun=true;
		private Object lock;
		
		public TimerThread(Object lock){
			this.lock = lock;
		}
		
		public void stopThread(){
			isrun = false;
		}
		
		public void run(){
			try {
				synchronized (lock) {
					/**
					 * 72000000 为设定的唤醒间隔（20小时）（毫秒值）
					 */
					lock.wait(XyContext.waitTime);
				}
				if(isrun){
					sendMessage(obtainMessage(ReLogin));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
