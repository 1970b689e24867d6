package com.norreto.hamster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: stands in for the device's display behind a SurfaceView. lockCanvas hands out
 * a canvas on a bitmap of the view's size while the display has frames left to show (a real
 * display paces the loop; here the test grants the frames it wants drawn).
 */
@Implements(SurfaceView.class)
public class HostSurface extends ShadowSurfaceView {
	@RealObject SurfaceView real;
	public final Holder holder = new Holder();

	@Implementation
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** as on a device, the window has a hole where the surface shows its frame */
	@Implementation
	protected void dispatchDraw(Canvas canvas) {
		if (holder.frame != null) canvas.drawColor(0, PorterDuff.Mode.CLEAR);
	}

	/** as on a device, a surface taken off the window is destroyed */
	@Implementation
	protected void onDetachedFromWindow() {
		for (SurfaceHolder.Callback c : new ArrayList<>(holder.callbacks)) c.surfaceDestroyed(holder);
	}

	public class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
		public Bitmap frame;
		public int framesLeft = 0;
		public final List<Callback> callbacks = new ArrayList<>();

		@Override
		public void addCallback(Callback c) {
			callbacks.add(c);
		}

		@Override
		public Canvas lockCanvas() {
			if (framesLeft <= 0) return null;
			framesLeft--;
			int w = Math.max(1, real.getWidth()), h = Math.max(1, real.getHeight());
			if (frame == null || frame.getWidth() != w || frame.getHeight() != h)
				frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			return new Canvas(frame);
		}
	}
}
