package com.norreto.hamster;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the game as the device would (MediaPlayer given its short clips, the display given by
 * HostSurface) and lets tests and the launcher tap, run frames and take pictures.
 */
public final class Host {
	private Host() {
	}

	public static MainActivity start() {
		// every clip plays for ten minutes: the stand-in player would pile up events on each loop of a short clip
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(600000, 0));
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return a;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public static int id(Activity a, String name) {
		return a.getResources().getIdentifier(name, "id", a.getPackageName());
	}

	public static View view(Activity a, String name) {
		return a.findViewById(id(a, name));
	}

	/** lays the window out and taps the named view */
	public static void tap(Activity a, String name) {
		layout(a);
		View v = view(a, name);
		if (v == null) throw new AssertionError("no view " + name);
		v.performClick();
		idle();
	}

	public static void layout(Activity a) {
		View d = a.getWindow().getDecorView();
		d.measure(View.MeasureSpec.makeMeasureSpec(d.getWidth() > 0 ? d.getWidth() : 320, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(d.getHeight() > 0 ? d.getHeight() : 480, View.MeasureSpec.EXACTLY));
		d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
	}

	/**
	 * The display shows the surfaces again (surfaceCreated, as when a surface comes back) for the
	 * given frames, at most the given ms of the main looper, and hides them once their frames have
	 * run out (surfaceDestroyed, as when the app goes to the background).
	 */
	public static List<HostSurface> runSurfaces(Activity a, int frames, long ms) {
		layout(a);
		List<HostSurface> hosts = new ArrayList<>();
		collect(a.getWindow().getDecorView(), hosts);
		for (HostSurface h : hosts) {
			h.holder.framesLeft = frames;
			for (android.view.SurfaceHolder.Callback c : new ArrayList<>(h.holder.callbacks)) c.surfaceCreated(h.holder);
		}
		idle();
		for (long t = 0; t < ms && hosts.stream().anyMatch(h -> h.holder.framesLeft > 0); t++) idleFor(1);
		for (HostSurface h : hosts) {
			h.holder.framesLeft = 0;
			for (android.view.SurfaceHolder.Callback c : new ArrayList<>(h.holder.callbacks)) c.surfaceDestroyed(h.holder);
		}
		return hosts;
	}

	private static void collect(View v, List<HostSurface> out) {
		if (v instanceof SurfaceView && v.isShown()) out.add((HostSurface) Shadow.extract(v));
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
		}
	}

	/** the surfaces' last frames with the window drawn over them (a surface shows through its hole), into a PNG */
	public static File screenshot(Activity a, File file) throws Exception {
		layout(a);
		View d = a.getWindow().getDecorView();
		Bitmap window = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		d.draw(new Canvas(window));
		Bitmap bm = Bitmap.createBitmap(d.getWidth(), d.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		List<HostSurface> hosts = new ArrayList<>();
		collect(d, hosts);
		for (HostSurface h : hosts) {
			if (h.holder.frame == null) continue;
			int[] at = new int[2];
			h.real.getLocationInWindow(at);
			c.drawBitmap(h.holder.frame, at[0], at[1], null);
		}
		c.drawBitmap(window, 0, 0, null);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
