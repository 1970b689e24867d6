package com.norreto.game.view.myroom;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.norreto.game.view.HomeViewGroup;
import com.norreto.hamster.R;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;
import com.norreto.lib.view.ViewGroupBase;

/**
 * The room tab. The room (MyroomView) is the current view; the training list and the party edit
 * open over it as the front view, in the parent's front container.
 */
public class MyroomViewGroup extends ViewGroupBase {
	/**
	 * Scene ids accepted by changeToView. SCENE_MYROOM closes the front view and rebuilds the room.
	 */
	public static final int SCENE_MYROOM = 10;
	public static final int SCENE_ITEM_TABLE = 20;
	public static final int SCENE_PARTY_EDIT = 30;

	@Override
	public void setup(Activity act, IViewGroup parent, ViewGroup container) {
		mActivity = act;
		mParent = parent;
		mContainer = container;

		// The layout must be inflated first, because getChildContainer() looks up
		// container_myroom through the activity.
		View.inflate(act, R.layout.myroom_group, mContainer);

		mCurrentView = new MyroomView();
		mCurrentView.setup(act, this, getChildContainer());
		mCurrentScene = SCENE_MYROOM;
	}

	public void setNewIcon() {
		((HomeViewGroup) mParent).setNewIcon();
	}

	@Override
	public void changeToView(int scene, ViewBase fromView) {
		// 前の画面を破棄する
		if (mFrontView != null) {
			mFrontView.destroy();
			mFrontView = null;
		}

		switch (scene) {
		case SCENE_MYROOM:
			// ルームを作り直す(新しく訓練を始めたキャラを表示するため)
			if (mCurrentView != null) {
				mCurrentView.destroy();
			}
			mCurrentView = new MyroomView();
			mCurrentView.setup(mActivity, this, getChildContainer());
			break;
		case SCENE_ITEM_TABLE:
			mFrontView = new ItemTableView();
			break;
		case SCENE_PARTY_EDIT:
			mFrontView = new PartyEditView();
			break;
		}

		if (mFrontView != null) {
			mFrontView.setup(mActivity, this, getFrontContainer());
		}
		mCurrentScene = scene;
	}

	@Override
	public ViewGroup getChildContainer() {
		return mActivity == null ? null : (ViewGroup) mActivity.findViewById(R.id.container_myroom);
	}

	@Override
	public ViewGroup getFrontContainer() {
		return mParent == null ? null : mParent.getFrontContainer();
	}
}
