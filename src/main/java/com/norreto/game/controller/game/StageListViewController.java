/*
 * Connects the stage list's close button so that a tap plays a sound and switches the game view
 * group back to its area scene. setup attaches the click listener, and destroy removes it before
 * handing off to the base class.
 */
package com.norreto.game.controller.game;

import android.app.Activity;
import android.view.View;

import com.norreto.game.db.Sound;
import com.norreto.game.view.game.GameViewGroup;
import com.norreto.hamster.R;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

/**
 * Only the activity, parent and view references from setup are needed, because close uses them
 * later.
 */
public class StageListViewController extends ControllerBase {

	@Override
	public void setup(Activity act, IViewGroup parent, ViewBase view) {
		mActivity = act;
		mParent = parent;
		mView = view;

		setupCloseButton();
	}

	@Override
	public void destroy() {
		releaseCloseButton();
		super.destroy();
	}

	public void close() {
		Sound.seBtnNegative.start();
		((GameViewGroup) mParent).changeToView(GameViewGroup.SCENE_AREA, mView);
	}

	/**
	 * The layout that holds stage_list_close_button must already be in the activity when setup
	 * runs, since the lookup result is used directly.
	 */
	private void setupCloseButton() {
		View v = mActivity.findViewById(R.id.stage_list_close_button);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				close();
			}
		});
	}

	private void releaseCloseButton() {
		View v = mActivity.findViewById(R.id.stage_list_close_button);
		// The null check and the empty catch let destroy still reach super.destroy if the button
		// is already gone or detaching fails.
		if (v != null) {
			try {
				v.setOnClickListener(null);
			}
			catch (Exception e) {
			}
		}
	}
}
