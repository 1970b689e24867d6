/*
 * Bridges the game scene and its view. setup shows the small game web view and hides the large
 * one. close removes the view's surface, plays the negative sound and switches the parent
 * GameViewGroup to the result scene. The other methods toggle the two web views or pass icon and
 * music calls unchanged to the GameView.
 */
package com.norreto.game.controller.game;

import android.app.Activity;
import android.view.View;

import com.norreto.game.db.Sound;
import com.norreto.game.view.game.GameView;
import com.norreto.game.view.game.GameViewGroup;
import com.norreto.hamster.R;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

public class GameViewController extends ControllerBase {

	@Override
	public void setup(Activity act, IViewGroup parent, ViewBase view) {
		mActivity = act;
		mParent = parent;
		mView = view;
		showAd();
		hideLargeAd();
	}


	/**
	 * Holds no listeners of its own, so only the base cleanup runs.
	 */
	@Override
	public void destroy() {
		super.destroy();
	}

	public void close() {
		((GameView)mView).removeSurface();
		Sound.seBtnNegative.start();
		((GameViewGroup)mParent).changeToView(GameViewGroup.SCENE_RESULT, mView);
	}
	
	public void showAd() {
		mActivity.findViewById(R.id.webview_game).setVisibility(View.VISIBLE);
	}
	
	public void hideAd() {
		mActivity.findViewById(R.id.webview_game).setVisibility(View.GONE);
	}

	public void showLargeAd() {
		mActivity.findViewById(R.id.webview_game_large).setVisibility(View.VISIBLE);
	}
	
	public void hideLargeAd() {
		mActivity.findViewById(R.id.webview_game_large).setVisibility(View.GONE);
	}

	public void setNewIcon() {
		((GameView)mView).setNewIcon();
	}
	
	public void startGameBgm1() {
		((GameView)mView).startGameBgm1();
	}
	
	public void startGameBgm2() {
		((GameView)mView).startGameBgm2();
	}

	
	public void stopGameBgm() {
		((GameView)mView).stopGameBgm();
	}

	public void startGameBgm() {
		((GameView)mView).startGameBgm();
	}
}
