package com.norreto.lib.view;

import android.view.ViewGroup;

/**
 * A screen that switches between scenes and offers containers for its child and front views.
 */
public interface IViewGroup {
	public void changeToView(int scene, ViewBase fromView);

	public ViewGroup getChildContainer();

	public ViewGroup getFrontContainer();
}
