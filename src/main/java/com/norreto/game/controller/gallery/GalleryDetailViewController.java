/*
 * Gives the gallery detail screen a close button that plays the negative sound and asks the parent
 * GalleryViewGroup to return to its list scene, passing this view along; setup attaches that
 * listener and destroy removes it.
 */
package com.norreto.game.controller.gallery;

import android.app.Activity;
import android.view.View;

import com.norreto.game.db.Sound;
import com.norreto.game.view.gallery.GalleryViewGroup;
import com.norreto.hamster.R;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

public class GalleryDetailViewController extends ControllerBase {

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

	private void setupCloseButton() {
		View v = mActivity.findViewById(R.id.detail_close_button);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.seBtnNegative.start();
				((GalleryViewGroup)mParent).changeToView(GalleryViewGroup.SCENE_LIST, mView);
			}
		});
	}
	
	private void releaseCloseButton() {
		View v = mActivity.findViewById(R.id.detail_close_button);
		if ( v != null ) {
			// Errors while clearing are ignored so the base destroy still runs.
			try { v.setOnClickListener(null); } catch(Exception e) {}
		}
	}

}
