/*
 * Hosts the home screen: five tab images along the bottom, a NEW badge on the fourth tab, and one
 * content view at a time in the contents container. setup preloads the normal and selected bitmap
 * for each tab, creates a HomeViewController for this group, marks tab 2 and opens scene 20.
 * changeToView destroys the front view and the current content view, then creates the view for
 * scene code 10, 20, 30, 40 or 50. An unknown code leaves the content area empty but is still
 * recorded as the current scene. destroy releases the controller before the base cleanup.
 */
package com.norreto.game.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norreto.game.controller.HomeViewController;
import com.norreto.game.db.csv.ItemCSV;
import com.norreto.game.view.gallery.GalleryViewGroup;
import com.norreto.game.view.game.GameViewGroup;
import com.norreto.game.view.myroom.MyroomViewGroup;
import com.norreto.game.view.shop.ShopView;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;
import com.norreto.lib.view.ViewGroupBase;

/**
 * ホーム画面: 下のタブで 10 バトル / 20 部屋 / 30 ショップ / 40 図鑑 / 50 ヘルプ を切り替える
 */
public class HomeViewGroup extends ViewGroupBase {
	private static final int[] TAB_IDS = { R.id.tab_1, R.id.tab_2, R.id.tab_3, R.id.tab_4, R.id.tab_5 };
	private static final int[] TAB_IMAGES = { R.drawable.btn_tab_1, R.drawable.btn_tab_2,
			R.drawable.btn_tab_3, R.drawable.btn_tab_4, R.drawable.btn_tab_5 };
	private static final int[] TAB_SELECTED_IMAGES = { R.drawable.btn_tab_1_selected,
			R.drawable.btn_tab_2_selected, R.drawable.btn_tab_3_selected,
			R.drawable.btn_tab_4_selected, R.drawable.btn_tab_5_selected };

	private ControllerBase mController;

	@Override
	public void setup(Activity act, IViewGroup parent, ViewGroup container) {
		mActivity = act;
		mParent = parent;
		mContainer = container;

		View.inflate(act, R.layout.home_group, container);
		// The content area is 860 high, so it ends exactly where the tab row starts at y=860.
		Util.setImageSize(act, getChildContainer(), 640, 860);

		// タブの画像を読み込んでおく (HomeViewController が切り替えに使う)
		for (int i = 0; i < TAB_IDS.length; i++) {
			// Both states of each tab are decoded once and kept, keyed by drawable id, so a tab
			// can change state without decoding again.
			mBitmapList.put(TAB_IMAGES[i], BitmapFactory.decodeResource(act.getResources(), TAB_IMAGES[i]));
			mBitmapList.put(TAB_SELECTED_IMAGES[i],
					BitmapFactory.decodeResource(act.getResources(), TAB_SELECTED_IMAGES[i]));
			ImageView tab = (ImageView) act.findViewById(TAB_IDS[i]);
			tab.setImageBitmap(mBitmapList.get(TAB_IMAGES[i]));
			Util.setImageSize(act, tab, 128, 100);
			// Each tab is 128 px wide, so the five tabs fill x=0..640.
			Util.setPosition(act, tab, 128 * i, 860);
			mImageViewList.add(tab);
		}
		Bitmap bm = BitmapFactory.decodeResource(act.getResources(), R.drawable.btn_tab_new);
		mBitmapList.put(R.drawable.btn_tab_new, bm);
		ImageView newIcon = (ImageView) act.findViewById(R.id.zukan_new_image);
		newIcon.setImageBitmap(bm);
		Util.setImageSize(act, newIcon, 48, 32);
		// x = 128*3 + 76 = 460, so the 48-px badge spans 460..508, inside the fourth tab's range
		// of 384..512.
		Util.setPosition(act, newIcon, 128 * 3 + 76, 860);
		mImageViewList.add(newIcon);
		setNewIcon();

		mController = new HomeViewController();
		// The controller receives this group's parent as its parent and this group as its view.
		mController.setup(act, parent, this);

		// 最初は部屋から (初回のあいさつがバトルへの案内)
		((HomeViewController) mController).setImageBitmap(R.id.tab_2, R.drawable.btn_tab_2_selected);
		changeToView(20, null);
	}

	/** 図鑑タブの NEW は、まだ見ていない仲間がいる間だけ出す */
	public void setNewIcon() {
		View v = mActivity.findViewById(R.id.zukan_new_image);
		// Re-reads the saved data each time it is called, so it reflects the latest seen flags; it
		// needs the activity stored by setup.
		v.setVisibility(ItemCSV.getInstance(mActivity).isNewItem(mActivity) ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void changeToView(int scene, ViewBase fromView) {
		// The front view is removed before the content view, so no front view is left over the new
		// content.
		if (mFrontView != null) {
			mFrontView.destroy();
			mFrontView = null;
		}
		if (mCurrentView != null) {
			mCurrentView.destroy();
			mCurrentView = null;
		}
		switch (scene) {
		case 10:
			mCurrentView = new GameViewGroup();
			break;
		case 20:
			mCurrentView = new MyroomViewGroup();
			break;
		case 30:
			mCurrentView = new ShopView();
			break;
		case 40:
			mCurrentView = new GalleryViewGroup();
			break;
		case 50:
			mCurrentView = new HelpView();
			break;
		}
		// Recorded even when the code matched no case.
		mCurrentScene = scene;
		if (mCurrentView != null) {
			mCurrentView.setup(mActivity, this, getChildContainer());
		}
	}

	@Override
	public void destroy() {
		if (mController != null) {
			mController.destroy();
			mController = null;
		}
		super.destroy();
	}

	@Override
	public ViewGroup getChildContainer() {
		// Returns null before setup has stored the activity.
		return mActivity == null ? null : (ViewGroup) mActivity.findViewById(R.id.container_home_contents);
	}

	@Override
	public ViewGroup getFrontContainer() {
		return mActivity == null ? null : (ViewGroup) mActivity.findViewById(R.id.container_home_front_contents);
	}
}
