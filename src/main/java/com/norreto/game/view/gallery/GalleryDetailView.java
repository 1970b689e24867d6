/*
 * Builds the detail page for the item in selectedItemId, which the caller must set before setup.
 * The page shows a background, the name, one star per rarity point, a large image looked up by
 * name, the appear-area label and a scrolling description. It then marks the item as seen in
 * PrefDAO and asks the parent, which must be a GalleryViewGroup, to refresh its NEW icon. A
 * GalleryDetailViewController is created first, set up after all views exist, and destroyed before
 * the base cleanup.
 */
package com.norreto.game.view.gallery;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.norreto.game.controller.gallery.GalleryDetailViewController;
import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.csv.ItemCSV;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

import java.util.Locale;

/**
 * 図鑑の詳細: selectedItemId のキャラの画像、名前、レア度、説明、出現エリア。
 * 開いた時点でそのキャラを「見た」にする。
 */
public class GalleryDetailView extends ViewBase {

	public int selectedItemId;

	private ControllerBase mController;

	@Override
	public void setup(Activity act, IViewGroup parent, ViewGroup container) {
		mActivity = act;
		mParent = parent;
		mContainer = container;

		mController = new GalleryDetailViewController();

		View.inflate(act, R.layout.gallery_detail, container);

		Resources res = act.getResources();
		ItemCSV._Item item = ItemCSV.getInstance(act).get(selectedItemId);

		// 背景
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.img_dic_detail, opt);
		mBitmapList.put(R.drawable.img_dic_detail, bm);
		ImageView iv = (ImageView) act.findViewById(R.id.bg_gallery_detail);
		iv.setImageBitmap(bm);
		mImageViewList.add(iv);
		Util.setImageSize(act, iv, 640, 960);
		Util.setPosition(act, iv, 0, 0);

		// 名前
		TextView tv = (TextView) act.findViewById(R.id.gallery_detail_name_label);
		tv.setText(item.getItemName());
		Util.setImageSize(act, tv, 560, 60);
		Util.setPosition(act, tv, 40, 40);

		// レア度
		tv = (TextView) act.findViewById(R.id.gallery_detail_rare_label);
		StringBuilder stars = new StringBuilder();
		// Rarity 3 gives "★★★"; a rarity of 0 or less gives an empty label.
		for (int i = 0; i < item.getRare(); i++) {
			stars.append("★");
		}
		tv.setText(stars.toString());
		Util.setImageSize(act, tv, 560, 50);
		Util.setPosition(act, tv, 40, 100);

		// 画像
		int imgId = res.getIdentifier("img_item" + String.format(Locale.US, "%1$02d", selectedItemId) + "_1",
				"drawable", act.getPackageName());
		setImage(R.id.gallery_detail_image, imgId, 170, 160, 300, 300);

		// 出現エリア
		tv = (TextView) act.findViewById(R.id.gallery_appear_are_label);
		// getAreaName returns "" for an area outside 1..12, which leaves only the prefix.
		tv.setText("出现地区：" + PrefDAO.getAreaName(item.getAppearArea()));
		Util.setImageSize(act, tv, 560, 50);
		Util.setPosition(act, tv, 40, 480);

		// 説明
		ScrollView sv = (ScrollView) act.findViewById(R.id.gallery_detail_scroll);
		Util.setImageSize(act, sv, 560, 330);
		Util.setPosition(act, sv, 40, 540);
		tv = (TextView) act.findViewById(R.id.gallery_detail_description);
		tv.setText(item.getDescription());

		// 閉じる
		setImage(R.id.detail_close_button, R.drawable.btn_close, 0, 890, 640, 70);

		// Set up only after every view on the page exists.
		mController.setup(act, parent, this);

		// 見たことにして、タブの NEW を更新
		PrefDAO.setShowZukanItem(act, selectedItemId, true);
		((GalleryViewGroup) mParent).setNewIcon();
	}

	@Override
	public void destroy() {
		// A second destroy does nothing, so the controller is released only once.
		if (mDestroyed) return;

		if (mController != null) {
			mController.destroy();
			mController = null;
		}

		super.destroy();
	}
}
