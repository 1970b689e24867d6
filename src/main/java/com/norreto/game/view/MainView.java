/*
 * Builds the title screen: a 640x960 background, start and recommend buttons, and an ad web view
 * 100 px high at y=860. A MainViewController is set up after all these views exist, receiving this
 * view. destroy releases the controller before the base cleanup.
 */
package com.norreto.game.view;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.norreto.game.controller.MainViewController;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.AdWebView;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

/**
 * タイトル画面
 */
public class MainView extends ViewBase {

	private ControllerBase mController;

	@Override
	public void setup(Activity act, IViewGroup parent, ViewGroup container) {
		mActivity = act;
		mParent = parent;
		mContainer = container;

		View.inflate(act, R.layout.main, container);

		setImage(R.id.bg_main, R.drawable.title, 0, 0, 640, 960);
		setImage(R.id.start_button, R.drawable.btn_start, 120, 560, 400, 120);
		setImage(R.id.recommend_button, R.drawable.btn_recommend, 120, 700, 400, 100);

		AdWebView wv = (AdWebView) act.findViewById(R.id.webview_main);
		Util.setupWebView(act, wv, R.string.ad01, 640);
		Util.setImageSize(act, wv, 640, 100);
		Util.setPosition(act, wv, 0, 860);

		// Created last, so every view it is given has already been inflated and placed.
		mController = new MainViewController();
		mController.setup(act, parent, this);
	}

	@Override
	public void destroy() {
		if (mController != null) {
			mController.destroy();
			mController = null;
		}
		super.destroy();
	}
}
