/*
 * Shows one help topic as a series of drawables looked up by name at runtime, keeping only the
 * current page's bitmap. setup builds the page and close-button views and shows page 1. The page
 * tap asks getPageId whether a next page exists, then either advances or closes. helpId and
 * isTutorial must be set before setup, because page lookup and the close target read them. destroy
 * detaches both click listeners before the base cleanup.
 */
package com.norreto.game.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norreto.game.db.Sound;
import com.norreto.game.view.game.GameViewGroup;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

/**
 * Full-screen help: the pages help{helpId}_1, help{helpId}_2 … one after another. A tap on the
 * page shows the next one (on the last page it closes). Closing a tutorial starts the battle;
 * otherwise it goes back to the help list.
 */
public class HelpFullView extends ViewBase {

	public int helpId = 0;
	public boolean isTutorial = false;

	// 表示中のページ（1から）
	private int mPage = 1;

	@Override
	public void setup(Activity act, IViewGroup parent, ViewGroup container) {
		mActivity = act;
		mParent = parent;
		mContainer = container;

		View.inflate(act, R.layout.help_full, container);

		// ページ
		ImageView page = (ImageView) act.findViewById(R.id.help_full_image1);
		page.setScaleType(ImageView.ScaleType.FIT_XY);
		mImageViewList.add(page);
		Util.setImageSize(act, page, 640, 890);
		Util.setPosition(act, page, 0, 0);
		// If help{helpId}_1 does not exist, showPage returns and the image stays empty.
		showPage(1);
		page.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A lookup result of 0 means the next drawable does not exist, so a tap on the
				// last page closes the view.
				if (getPageId(mPage + 1) != 0) {
					Sound.seBtnPositive.start();
					showPage(mPage + 1);
				} else {
					close();
				}
			}
		});

		// 閉じるボタン
		ImageView closeButton = setImage(R.id.help_full_close_button, R.drawable.btn_close, 0, 890, 640, 70);
		closeButton.setScaleType(ImageView.ScaleType.FIT_XY);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	// help{helpId}_{page} のid、無ければ0
	private int getPageId(int page) {
		// getIdentifier returns 0 for a name that does not exist; helpId 3 and page 4 look up
		// help3_4.
		return mActivity.getResources().getIdentifier("help" + helpId + "_" + page, "drawable",
				mActivity.getPackageName());
	}

	private void showPage(int page) {
		int id = getPageId(page);
		if (id == 0) {
			return;
		}
		// 前のページは解放する
		Bitmap old = mBitmapList.get(getPageId(mPage));
		mBitmapList.remove(getPageId(mPage));
		Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), id);
		mBitmapList.put(id, bm);
		ImageView iv = (ImageView) mActivity.findViewById(R.id.help_full_image1);
		iv.setImageBitmap(bm);
		// The old bitmap is recycled only after the ImageView holds the new one, so the view never
		// draws a recycled bitmap.
		if (old != null && old != bm && !old.isRecycled()) {
			old.recycle();
		}
		mPage = page;
	}

	private void close() {
		Sound.seBtnNegative.start();
		// A tutorial goes on to the game scene; otherwise control returns to HelpView's list
		// scene.
		mParent.changeToView(isTutorial ? GameViewGroup.SCENE_GAME : HelpView.SCENE_LIST, this);
	}

	@Override
	public void destroy() {
		// The mDestroyed guard makes a second destroy do nothing.
		if (mDestroyed) return;
		if (mActivity != null) {
			View v = mActivity.findViewById(R.id.help_full_image1);
			if (v != null) v.setOnClickListener(null);
			v = mActivity.findViewById(R.id.help_full_close_button);
			if (v != null) v.setOnClickListener(null);
		}
		super.destroy();
	}
}
