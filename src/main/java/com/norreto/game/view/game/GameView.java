/*
 * Hosts the in-game screen: it inflates the game layout, places a GameSurface driven by the
 * GameViewController inside the surface container, and sets up two ad web views before handing
 * itself to the controller. It also switches between two game music tracks, remembering the last
 * one so it can restart after the app resumes, and pauses both on pause and on destroy.
 */
package com.norreto.game.view.game;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norreto.game.controller.game.GameViewController;
import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.Sound;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.AdWebView;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

/**
 * ゲームの画面
 */
public class GameView extends ViewBase {

	private ControllerBase mController;

	// ゲーム用のSurfaceView
    private GameSurface mSurface = null;
    /**
     * 0 means no track started yet; 1 and 2 pick which track startGameBgm resumes.
     */
    private int bgmId = 0;

	public GameView() {
		super();
	}

	@Override
	public void setup(Activity activity, IViewGroup parent, ViewGroup container) {
		mActivity = activity;
		mParent = parent;
		mContainer = container;

		mController = new GameViewController();

		// 画面の View を設定する
		View.inflate(activity, R.layout.game, container);
		
		LinearLayout llayout = (LinearLayout)activity.findViewById(R.id.surface_view);
        
        // The surface receives the same controller instance that is set up further down.
        mSurface = new GameSurface(activity, (GameViewController) mController);
        mSurface.setZOrderOnTop(false);
        
        Util.setImageSize(activity, llayout, 640, 960);
        llayout.addView(mSurface);
        
        AdWebView webView = (AdWebView)activity.findViewById(R.id.webview_game);
        Util.setupWebView(activity, webView, R.string.ad08, 640);
		Util.setImageSize(activity, webView, 640, 100);
		Util.setPosition(activity, webView, 0, 860);
         
        AdWebView wv = (AdWebView)activity.findViewById(R.id.webview_game_large);
        Util.setupWebView(activity, wv, R.string.ad09, 600);
		Util.setImageSize(activity, wv, 600, 500);
		Util.setPosition(activity, wv, 20, 390);
        
		// コントローラをセットアップ
		mController.setup(activity, parent, this);

		// Tutorial 2 is marked as shown once this screen opens.
		boolean isShow = PrefDAO.isShowTutorial(mActivity, 2);
		if (isShow == false) {
			PrefDAO.setShowTutorial(mActivity, 2, true);
		}
	}
	
	public void removeSurface()
    {
        // Stops the game before the surface is detached from its container.
        mSurface.stopGame();
        LinearLayout v = (LinearLayout)mActivity.findViewById(R.id.surface_view);
        v.removeView(mSurface);
        v.invalidate();
    }

	public void setNewIcon() {
		((GameViewGroup)mParent).setNewIcon();
	}

	/**
	 * Starting one track pauses the other so only one plays at a time.
	 */
	public void startGameBgm1() {
		bgmId = 1;
		Sound.bgmGame.start();
		Sound.bgmGame2.pause();
	}
	public void startGameBgm2() {
		bgmId = 2;
		Sound.bgmGame2.start();
		Sound.bgmGame.pause();
	}
	public void stopGameBgm() {
		Sound.bgmGame.pause();
		Sound.bgmGame2.pause();
	}
	public void startGameBgm() {
		if (bgmId == 1) {Sound.bgmGame.start();}
		if (bgmId == 2) {Sound.bgmGame2.start();}
	}

    @Override
    public void onResume() {
        super.onResume();
        // Audio errors are ignored so a lifecycle callback never fails because of sound.
        try {
        	startGameBgm();
        }catch(Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
        	stopGameBgm();
        }catch(Exception e) {
        }
    }
    
    @Override
	public void destroy() {
		// mDestroyed guards against repeat calls so the controller and music are torn down once;
		// the controller is destroyed before the base class cleans up.
		if (!mDestroyed) {
			Log.v("TEST", "#3-1 gameview");
			if (mController != null) {
				mController.destroy();
				mController = null;
			}
			try {
				stopGameBgm();
			} catch (Exception e) {
			}
			super.destroy();
		}
	}
}
