/*
 * Turns two-finger touch movement into pinch callbacks. newInstance picks the implementation by
 * SDK level. Below Eclair every event is simply consumed; otherwise EclairDetector tracks the
 * distance between the first two pointers and reports its change to the listener set at creation.
 */
package com.tq.env;

import android.os.Build;
import android.view.MotionEvent;

public abstract class VersionedScaleDetector {
	public interface IMyScaleEventListener
	{
	    public void onScale(float mdx, float mdy, long eventTime, float dDistance);
	}
	
	IMyScaleEventListener mListener;
	
	private static class CupcakeDetector extends VersionedScaleDetector {
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return true;
		}
	}
	
	private static class EclairDetector extends CupcakeDetector {
		private float mPointMidX;
		private float mPointMidY;
		int mLastDistance;
		boolean mbScale;
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch(event.getAction() & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_DOWN:
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				mPointMidX = (event.getX() + event.getX(1)) / 2;
				mPointMidY = (event.getY() + event.getY(1)) / 2;
				mbScale = true;
				// The distance is truncated to whole pixels. The midpoint is fixed here and reused
				// for every scale callback until the gesture ends.
				int nowDistance = (int) Math.sqrt(Math.pow(Math.abs(event.getX() - event.getX(1)), 2) + Math.pow(Math.abs(event.getY() - event.getY(1)), 2));
				mLastDistance = nowDistance;
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				mbScale = false;
				mLastDistance = 0;
			    break;
			    
			case MotionEvent.ACTION_UP:
				mbScale = false;
				break;
				
			case MotionEvent.ACTION_MOVE:
				if(event.getPointerCount() == 1)
					mbScale = false;
				if(mbScale)
				{
					nowDistance = (int) Math.sqrt(Math.pow(Math.abs(event.getX() - event.getX(1)), 2) + Math.pow(Math.abs(event.getY() - event.getY(1)), 2));
					// Positive when the fingers move closer: a last distance of 300 px and a new
					// one of 250 px give 50, reported as 0.5. A zero last distance or no change
					// sends nothing, but the new distance is still recorded.
					int dDistance = mLastDistance - nowDistance;
					if(mLastDistance != 0 && dDistance != 0)
						mListener.onScale(mPointMidX, mPointMidY, event.getEventTime(), dDistance / 100.0f);
					mLastDistance = nowDistance;
				}
				break;
			}
			// Falls through to CupcakeDetector, so every event is reported as handled.
			return super.onTouchEvent(event);
		}
	}
	
	public static VersionedScaleDetector newInstance(IMyScaleEventListener l) {
		VersionedScaleDetector detector;
		int sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		if (sdkVersion < Build.VERSION_CODES.ECLAIR) {
			detector = new CupcakeDetector();
		} else {
			detector = new EclairDetector();
		}
		detector.mListener = l;
		return detector;
	}
	
	public abstract boolean onTouchEvent(MotionEvent event);
}
