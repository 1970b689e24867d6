package com.norreto.game.view.gallery;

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

		Resources res = act.getResources();

		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.complete1);
		mBitmapList.put(R.drawable.complete1, bm);
		ImageView iv = (ImageView) act.findViewById(R.id.complete_image1);
		iv.setImageBitmap(bm);
		mImageViewList.add(iv);
		Util.setImageSize(act, iv, 640, 240);
		Util.setPosition(act, iv, 0, 320);

		bm = BitmapFactory.decodeResource(res, R.drawable.btn_close);
		mBitmapList.put(R.drawable.btn_close, bm);
		iv = (ImageView) act.findViewById(R.id.complete_close_button);
		iv.setImageBitmap(bm);
		mImageViewList.add(iv);
		Util.setImageSize(act, iv, 640, 70);
		Util.setPosition(act, iv, 0, 890);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.seBtnNegative.start();
				mParent.changeToView(GalleryViewGroup.SCENE_LIST, CompleteView.this);
			}
		});
	}
}
