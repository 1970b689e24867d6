/*
 * Keeps a current child view and an optional front view over it, and passes destroy, resume and
 * pause on to both.
 */
package com.norreto.lib.view;

/**
 * A view that holds a current view and, over it, at most one front view.
 */
public abstract class ViewGroupBase extends ViewBase implements IViewGroup {
	protected ViewBase mCurrentView;
	protected ViewBase mFrontView;
	protected int mCurrentScene = 0;

	public int getCurrentScene() {
		return mCurrentScene;
	}

	@Override
	public void destroy() {
		// The children go first, front before current, because super.destroy then clears this
		// group's own container and bitmaps.
		if (mFrontView != null) {
			mFrontView.destroy();
			mFrontView = null;
		}
		if (mCurrentView != null) {
			mCurrentView.destroy();
			mCurrentView = null;
		}
		super.destroy();
	}

	@Override
	public void onResume() {
		if (mCurrentView != null) mCurrentView.onResume();
		if (mFrontView != null) mFrontView.onResume();
	}

	@Override
	public void onPause() {
		if (mCurrentView != null) mCurrentView.onPause();
		if (mFrontView != null) mFrontView.onPause();
	}
}
