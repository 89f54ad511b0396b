package org.welrerio.android.cmplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The surface the native library renders to. The video size comes from the opened file, in pixels.
 */
public class NativeSurfaceView extends SurfaceView {
	SurfaceHolder holder;

	public NativeSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = getHolder();
	}

	public static native int getVideoWidth();
	public static native int getVideoHeight();
}
