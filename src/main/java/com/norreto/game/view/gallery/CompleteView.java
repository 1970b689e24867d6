/*
 * Shows a completion image and a full-width close button. Closing plays the negative sound and
 * asks the parent to switch to GalleryViewGroup's list scene, passing this view.
 */
package com.norreto.game.view.gallery;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norreto.game.db.Sound;
import com.norreto.hamster.R;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

/**
 * 図鑑コンプリート画面。閉じると一覧に戻る。
 */
public class CompleteView extends ViewBase {

	@Override
	public void setup(Activity act, IViewGroup parent, ViewGroup container) {
		mActivity = act;
		mParent = parent;
		mContainer = container;

		View.inflate(act, R.layout.complete, container);

		setImage(R.id.complete_image1, R.drawable.complete1, 0, 320, 640, 240);

		// The close button spans the full 640 width at y=890, the same place as the close buttons
		// on the other screens.
		ImageView iv = setImage(R.id.complete_close_button, R.drawable.btn_close, 0, 890, 640, 70);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.seBtnNegative.start();
				mParent.changeToView(GalleryViewGroup.SCENE_LIST, CompleteView.this);
			}
		});
	}
}
