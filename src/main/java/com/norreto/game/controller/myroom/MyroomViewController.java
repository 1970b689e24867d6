/*
 * Handles the two room buttons. Each handler plays the positive button sound, casts the stored
 * parent to MyroomViewGroup and asks it to switch to the item-table or party-edit scene, passing
 * this controller's view as the source. setup must run before either handler.
 */
package com.norreto.game.controller.myroom;

import android.app.Activity;

import com.norreto.game.db.Sound;
import com.norreto.game.view.myroom.MyroomViewGroup;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

/**
 * Controller for the room: MyroomSurface's two buttons open the training list and the party edit.
 */
public class MyroomViewController extends ControllerBase {

	/**
	 * Stores the activity, the parent group and the view that the handlers use later.
	 */
	@Override
	public void setup(Activity act, IViewGroup parent, ViewBase view) {
		mActivity = act;
		mParent = parent;
		mView = view;
	}

	/**
	 * 訓練リストを開く
	 */
	public void onItemTableShow() {
		Sound.seBtnPositive.start();
		((MyroomViewGroup) mParent).changeToView(MyroomViewGroup.SCENE_ITEM_TABLE, mView);
	}

	/**
	 * パーティー編成を開く
	 */
	public void onPartyEditShow() {
		Sound.seBtnPositive.start();
		((MyroomViewGroup) mParent).changeToView(MyroomViewGroup.SCENE_PARTY_EDIT, mView);
	}
}
