/*
 * Static bridge between Java and the native engine. The native methods are engine entry points for
 * lifecycle, frames, input, login and payment events. The do* methods forward requests either to
 * the NDCommplatformLib platform or to the ActivityMain stored by setActivityMain. Requests bound
 * to the activity are dropped while no activity has been set.
 */
package com.tq.impt;

import com.tq.env.ActivityMain;
import com.tq.env.NDCommplatformLib;

public class RelayNative {

	/**
	 * Held statically and replaced on each setActivityMain call; it stays null until the first
	 * call.
	 */
	private static ActivityMain mActivityMain = null;
	public static void setActivityMain(ActivityMain act)
	{
		mActivityMain = act;
	}
	
    public static native void Resize(int nWidth, int nHeight);  
    public static native void Render(); 
    public static native int  InitEngine(int nEngWidth, int nEngHeight, int nBitDepth,
			                             boolean bFullScreen, String strCapPath, String strConfigPath, String strIpaPath);
    public static native void Process();
    public static native void EnterGame();
    public static native void DestroyEngine();
    public static native int GetFrameInterval();
    public static native int GetMaxFrameRate();
    
    public static native int NDBGWebUrlError(String strURL);
    public static native boolean NDBGWebLoginServerResult(String strRedirectURL);
    
    public static native void OnInputString(String strInput);
    
    public static native void OnLongPress(int pid, float x, float y, long eventTime, long downTime);
    public static native boolean OnSingleTap(int pid, float x, float y, long eventTime, long downTime);
    public static native boolean OnTouchEvent(int pid, float x, float y, long eventTime, long downTime);
    public static native boolean OnDoubleTap(int pid, float x, float y, long eventTime, long downTime);
	public static native boolean OnFling(int pid,  float x1, float y1, long eventTime1, long downTime1,
    		int pid2, float x2, float y2, long eventTime2, long downTime2,
            float velocityX, float velocityY);
	public static native void OnScale(float mdx, float mdy, long eventTime, long downTime, float dDistance);
	
	public static native boolean IsLogin();
	public static native void OpenWebPay();
    
    public static native void SetChannelId(String strChannelId);
    public static native void SetTotalMemery(long nSize);
    public static native void OnAutoPatch(int nType);
    public static native void OnLogin(int nUin, String strDesc);
    public static native void OnLogout();
    
    public static void doEnterPlatform(int nFlag)
	{
		NDCommplatformLib.enter(nFlag);
	}
    
	public static void doLogin()
	{
		NDCommplatformLib.login();
	}
	
	/**
	 * Reconnects an existing platform session, or starts a fresh login when no session is logged
	 * in.
	 */
	public static void doReconnect()
	{
		if(NDCommplatformLib.isLogined())
	    {  
			NDCommplatformLib.ReConnect();
      	}
		else				
      	{
			NDCommplatformLib.login();
      	}
	}
	
	public static void doLogout()
	{	
		// The platform session is closed before the engine is told through OnLogout.
		NDCommplatformLib.logout();
		OnLogout();
	}
	
	public static void doExit()
	{
		 // Ends the whole process at once, so no activity lifecycle callbacks run afterwards.
		 android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	public static void doProcPay(String strDesc, int nSrvId)
	{
		// Both arguments are ignored; payment always opens through the native OpenWebPay.
		OpenWebPay();		
	}

	public static void doEditFocusChg(String strContent, int nMaxLen, int nMode, int nFocus)
	{
		if (mActivityMain != null)
		{
			// Any nonzero nFocus gives text input focus with the content, length limit and mode;
			// zero releases the focus.
			if (0 != nFocus)
			{
				mActivityMain.doSetFocus(strContent, nMaxLen, nMode);
			}
			else
			{
				mActivityMain.doReleaseFocus();
			}
		}
	}

	public static void doEditChgPos(int nLeft, int nTop, int nWidth, int nHeight)
	{
		return;
	}

	public static void doOpenURL(String strURL)
	{
		if (mActivityMain != null)
		{
			mActivityMain.doOpenURL(strURL);
		}
	}
	
	public static void doOpenHtml(String strURL)
	{
		if (mActivityMain != null)
		{
			mActivityMain.doOpenHtml(strURL);
		}
	}
	
	public static void doRegSdk(String strToken) 
	{
		if (mActivityMain != null) 
		{
			// The token is handed unchanged to the activity's reg method, and doLoginSdk does the
			// same with LoginSdk and the server id.
			mActivityMain.reg(strToken);
		}
	}
	
	public static void doLoginSdk(String strToken,int nServerId){
		if(mActivityMain != null){
			mActivityMain.LoginSdk(strToken,nServerId);
		}
		
	}
}
