package com.norreto.lib.controller;

import android.app.Activity;

import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

/**
 * Base of every screen controller: it holds the activity, the parent group and the view it drives.
 */
public abstract class ControllerBase {
	protected Activity mActivity;
	protected IViewGroup mParent;
	protected ViewBase mView;

	public abstract void setup(Activity act, IViewGroup parent, ViewBase view);

	/**
	 * Drops the references to the screen. Subclasses release their listeners first and then call
	 * this. The activity outlives its screens, so a handler may still use it after its screen
	 * has been left.
	 */
	public void destroy() {
		mParent = null;
		mView = null;
	}
}
