package com.norreto.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norreto.lib.view.AdWebView;

import java.text.DecimalFormat;

/**
 * Layout helpers for the 640 x 960 design space, and small formatting helpers.
 */
public class Util {
	public static final int DESIGN_WIDTH = 640;

	/** screen pixels for one design unit */
	public static float getScaleSize(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels / (float) DESIGN_WIDTH;
	}

	/** sets the view's layout size, given in design units */
	public static void setImageSize(Activity act, View v, int w, int h) {
		float scale = getScaleSize(act);
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp == null) {
			lp = new FrameLayout.LayoutParams(0, 0, Gravity.LEFT | Gravity.TOP);
		}
		lp.width = (int) (w * scale);
		lp.height = (int) (h * scale);
		v.setLayoutParams(lp);
	}

	/** sets the view's left-top margins, given in design units */
	public static void setPosition(Activity act, View v, int x, int y) {
		float scale = getScaleSize(act);
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		ViewGroup.MarginLayoutParams mlp;
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			mlp = (ViewGroup.MarginLayoutParams) lp;
		} else if (lp == null) {
			mlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
		} else {
			mlp = new FrameLayout.LayoutParams(lp.width, lp.height, Gravity.LEFT | Gravity.TOP);
		}
		mlp.leftMargin = (int) (x * scale);
		mlp.topMargin = (int) (y * scale);
		v.setLayoutParams(mlp);
	}

	public static float getDistance(PointF p1, PointF p2) {
		return (float) Math.hypot(p1.x - p2.x, p1.y - p2.y);
	}

	/** the drawable, decoded into cache the first time and taken from it after that */
	public static Bitmap getBitmap(Context context, SparseArray<Bitmap> cache, int resId) {
		Bitmap bm = cache.get(resId);
		if (bm == null) {
			bm = BitmapFactory.decodeResource(context.getResources(), resId);
			cache.put(resId, bm);
		}
		return bm;
	}

	/** 12345 -> "12,345" */
	public static String toMoneyFormat(int money) {
		return new DecimalFormat("#,##0").format(money);
	}

	/** loads the ad page named by urlStringId, laid out for a width of the given design units */
	public static void setupWebView(Activity act, AdWebView wv, int urlStringId, int width) {
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.setInitialScale((int) (100 * getScaleSize(act)));
		wv.loadUrl(act.getString(urlStringId));
	}
}
