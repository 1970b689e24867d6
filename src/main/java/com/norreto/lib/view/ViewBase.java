package com.norreto.lib.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norreto.lib.Util;

import java.util.ArrayList;

/**
 * Base of every view: setup inflates its layout into the container, and destroy frees the
 * bitmaps it decoded and takes the layout away again.
 */
public abstract class ViewBase {
	protected Activity mActivity;
	protected IViewGroup mParent;
	protected ViewGroup mContainer;
	/** decoded bitmaps keyed by drawable resource id */
	protected SparseArray<Bitmap> mBitmapList = new SparseArray<Bitmap>();
	protected ArrayList<ImageView> mImageViewList = new ArrayList<ImageView>();
	protected boolean mDestroyed = false;

	public abstract void setup(Activity act, IViewGroup parent, ViewGroup container);

	public void destroy() {
		for (ImageView iv : mImageViewList) {
			iv.setImageDrawable(null);
		}
		mImageViewList.clear();
		for (int i = 0; i < mBitmapList.size(); i++) {
			Bitmap bm = mBitmapList.valueAt(i);
			if (bm != null && !bm.isRecycled()) bm.recycle();
		}
		mBitmapList.clear();
		if (mContainer != null) {
			mContainer.removeAllViews();
		}
		mDestroyed = true;
	}

	/**
	 * Shows the drawable (decoded once into mBitmapList) in the ImageView, placed at x, y and
	 * sized w x h in design units.
	 */
	protected ImageView setImage(int viewId, int drawableId, int x, int y, int w, int h) {
		ImageView iv = (ImageView) mActivity.findViewById(viewId);
		iv.setImageBitmap(Util.getBitmap(mActivity, mBitmapList, drawableId));
		mImageViewList.add(iv);
		Util.setPosition(mActivity, iv, x, y);
		Util.setImageSize(mActivity, iv, w, h);
		return iv;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public SparseArray<Bitmap> getBitmapList() {
		return mBitmapList;
	}
}
