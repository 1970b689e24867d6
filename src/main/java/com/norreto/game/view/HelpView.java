/*
 * Builds the help tab: a background, a header and six topic buttons in one column. A button tap
 * stores its 1-based topic number in selectedHelpId and calls this group's own changeToView with
 * SCENE_DETAIL. That call destroys any open detail, creates a non-tutorial HelpFullView for the
 * topic and sets it up in the parent's front container. Any other scene, such as SCENE_LIST sent
 * when the detail closes, only destroys the front view and records the scene.
 */
package com.norreto.game.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norreto.game.db.Sound;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;
import com.norreto.lib.view.ViewGroupBase;

/**
 * ヘルプタブ: 6つの項目ボタン。タップすると親のフロントにその項目の HelpFullView を開く。
 */
public class HelpView extends ViewGroupBase {
	public static final int SCENE_LIST = 10;
	public static final int SCENE_DETAIL = 20;

	private static final int[] BUTTON_IDS = { R.id.help_image1, R.id.help_image2, R.id.help_image3,
			R.id.help_image4, R.id.help_image5, R.id.help_image6 };
	private static final int[] BUTTON_IMAGES = { R.drawable.btn_help1, R.drawable.btn_help2,
			R.drawable.btn_help3, R.drawable.btn_help4, R.drawable.btn_help5, R.drawable.btn_help6 };

	/** 開くヘルプの番号 (1〜6)。SCENE_DETAIL の前にセットする */
	public int selectedHelpId = 0;

	@Override
	public void setup(Activity act, IViewGroup parent, ViewGroup container) {
		mActivity = act;
		mParent = parent;
		mContainer = container;

		View.inflate(act, R.layout.help, container);

		Resources res = act.getResources();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The background is decoded without alpha, at 2 bytes per pixel instead of 4.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		// 背景
		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.help, opt);
		mBitmapList.put(R.drawable.help, bm);
		ImageView iv = (ImageView) act.findViewById(R.id.help_bg);
		iv.setImageBitmap(bm);
		mImageViewList.add(iv);
		Util.setImageSize(act, iv, 640, 860);
		Util.setPosition(act, iv, 0, 0);

		// ヘッダー
		setImage(R.id.help_header, R.drawable.header_help, 0, 0, 640, 100);

		// 項目ボタン
		for (int i = 0; i < BUTTON_IDS.length; i++) {
			// Buttons are spaced 120 px apart starting at y=130: the sixth (i=5) sits at y=730 and
			// ends at 840, inside the 860-high background.
			iv = setImage(BUTTON_IDS[i], BUTTON_IMAGES[i], 40, 130 + i * 120, 560, 110);
			// A final copy gives each listener its own topic number from 1 to 6.
			final int helpId = i + 1;
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Sound.seBtnPositive.start();
					selectedHelpId = helpId;
					changeToView(SCENE_DETAIL, HelpView.this);
				}
			});
		}

		mCurrentScene = SCENE_LIST;
	}

	@Override
	public void changeToView(int scene, ViewBase fromView) {
		// フロントは1つだけ
		if (mFrontView != null) {
			mFrontView.destroy();
			mFrontView = null;
		}

		if (scene == SCENE_DETAIL) {
			HelpFullView v = new HelpFullView();
			// Set before setup, because HelpFullView reads helpId while it builds its first page.
			v.helpId = selectedHelpId;
			v.isTutorial = false;
			mFrontView = v;
			mFrontView.setup(mActivity, this, getFrontContainer());
		}
		mCurrentScene = scene;
	}

	@Override
	public ViewGroup getChildContainer() {
		if (mActivity == null) return null;
		// Returns null before setup has stored the activity.
		return (ViewGroup) mActivity.findViewById(R.id.container_help);
	}

	@Override
	public ViewGroup getFrontContainer() {
		// Details open in the parent's front container and not in container_help; returns null
		// when there is no parent.
		return (mParent == null) ? null : mParent.getFrontContainer();
	}
}
