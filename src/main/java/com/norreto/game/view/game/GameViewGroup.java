/*
 * Runs the game section as one persistent area view in its own container plus at most one front
 * view in the parent's front container, swapped by scene ID. changeToView destroys the old front
 * view, records the scene, builds the new one and sets it up. A looping background track plays
 * around the area and stage-list scenes; the game, result and tutorial scenes stop it. Lifecycle
 * callbacks stop it or restart it based on the recorded scene.
 */
package com.norreto.game.view.game;

import android.app.Activity;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.norreto.game.db.PrefDAO;
import com.norreto.game.view.HelpFullView;
import com.norreto.game.view.HomeViewGroup;
import com.norreto.hamster.R;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;
import com.norreto.lib.view.ViewGroupBase;

/**
 * ゲームの画面
 */
public class GameViewGroup extends ViewGroupBase {
	public static final int SCENE_AREA = 10;
	public static final int SCENE_GAME = 20;
	public static final int SCENE_RESULT = 30;
	public static final int SCENE_STAGE_LIST = 40;
	public static final int SCENE_TUTORIAL = 50;

	// Local variables
	private MediaPlayer mBgm;
	private boolean mIsFromHistory;
	/**
	 * Read by onResume so the track restarts only while the area scene is current.
	 */
	private int mScene = SCENE_AREA;

	public int selectedAreaId = 0;

	public GameViewGroup() {
		super();
	}

	@Override
	public void setup(Activity activity, IViewGroup parent, ViewGroup container) {
		mActivity = activity;
		mParent = parent;
		mContainer = container;

		// 画面の View を設定する
		View.inflate(activity, R.layout.game_group, mContainer);

		// The area view stays alive as mCurrentView for the whole group; other scenes are layered
		// above it.
		mCurrentView = new AreaView();
		mCurrentView.setup(activity, this, getChildContainer());

		// setup BGM
		mBgm = MediaPlayer.create(activity, R.raw.bgm_game2);
		try {
			if (mBgm != null) {
				mBgm.setLooping(true);
				mBgm.start();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void changeToView(int scene, ViewBase fromView) {

		// 古いViewをきれいさっぱり削除する
		if (mFrontView != null) {
			// Teardown runs under the group's lock, and a failure is only logged, so the new scene
			// is still built.
			synchronized (this) {
				try {
					mFrontView.destroy();
					mFrontView = null;

				} catch (Exception e) {
					Log.v("TEST", e.getLocalizedMessage());
				}
			}
		}

		mScene = scene;

		// 新しい画面をセットアップする
		switch (scene) {
		// No front view is created here, so the area view underneath shows again; after stop() a
		// MediaPlayer must be prepared again before start, hence prepare and then seek to the
		// beginning.
		case SCENE_AREA:
			((AreaView) mCurrentView).checkCanGoStage();
			try {
				if (mBgm != null && !mBgm.isPlaying()) {
					mBgm.prepare();
					mBgm.seekTo(0);
					mBgm.start();
				}
			} catch (Exception e) {
			}
			break;
		case SCENE_GAME:
			mFrontView = new GameView();
			try {
				if (mBgm != null && mBgm.isPlaying()) {
					mBgm.stop();
				}
			} catch (Exception e) {
			}
			break;
		case SCENE_RESULT:
			mFrontView = new GameResultView();
			try {
				if (mBgm != null && mBgm.isPlaying()) {
					mBgm.stop();
				}
			} catch (Exception e) {
			}
			break;
		case SCENE_STAGE_LIST:
			((StageListView) (mFrontView = new StageListView())).selectedAreaId = selectedAreaId;
			break;
		case SCENE_TUTORIAL:
			
			((HelpFullView) (mFrontView = new HelpFullView())).helpId = PrefDAO.getValueWithKey(
					mActivity, "SAVED_KEY_CURRENT_STAGE_ID");
			((HelpFullView) (mFrontView)).isTutorial =true;
			try {
				if (mBgm != null && mBgm.isPlaying()) {
					mBgm.stop();
				}
			} catch (Exception e) {
			}
			break;
		}

		// Stays null for the area scene or an unknown scene ID, so nothing is set up on top.
		if (mFrontView != null) {
			mFrontView.setup(mActivity, this, getFrontContainer());
		}
	}

	public boolean fromHistory() {
		return mIsFromHistory;
	}

	public void setNewIcon() {
		((HomeViewGroup) mParent).setNewIcon();
	}

	@Override
    public void onResume() {
        super.onResume();
        try {
	        // Restarts the track only when the area scene is current; prepare is needed because
	        // onPause stopped it.
	        if (!mBgm.isPlaying()&&mScene==SCENE_AREA) {
	        	mBgm.prepare();
	        	mBgm.start();
			}
        }catch(Exception e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
	        if (mBgm != null && mBgm.isPlaying()) {
				mBgm.stop();
			}
        }catch(Exception e) {
        }
    }
    
    @Override
	public void destroy() {
    	try {
			if (mBgm != null) {
				// Reset and then release free the player before the base teardown.
				mBgm.reset();
				mBgm.release();
			}
		} catch (Exception e) {
		}
		super.destroy();
	}
    
    @Override
	public ViewGroup getChildContainer() {
		// Returns null before setup has stored an activity.
		return mActivity == null ? null : (ViewGroup) mActivity.findViewById(R.id.container_game);
	}

	@Override
	public ViewGroup getFrontContainer() {
		return mParent == null ? null : mParent.getFrontContainer();
	}
}
