/*
 * Shows the splash layout and registers itself with NDCommplatformLib. After two seconds it starts
 * ActivityMain and finishes, so Back does not return to the splash.
 */
package com.tq.env;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.tq.daming.R;

public class Splash extends Activity {
	private Activity sContext = null;

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
		requestWindowFeature( Window.FEATURE_NO_TITLE ); // 去除标题栏
		setContentView(R.layout.splash);
		sContext = this;
		NDCommplatformLib.setCurrentActivity( sContext );
		NDCommplatformLib.initSDK();
		// Bound to the main looper, so the delayed runnable runs on the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(new splashhandler(), 2000);

	}

	class splashhandler implements Runnable
	{
		public void run()
		{
			startActivity(new Intent(getApplication(), ActivityMain.class));

			// Finishing removes the splash from the back stack.
			Splash.this.finish();

		}

	}
}
