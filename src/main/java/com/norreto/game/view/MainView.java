package com.norreto.game.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norreto.game.controller.MainViewController;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.AdWebView;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

/**
 * タイトル画面
 */
public class MainView extends ViewBase {

	private ControllerBase mController;

	@Override
	public void setup(Activity act, IViewGroup parent, ViewGroup container) {
		mActivity = act;
		mParent = parent;
		mContainer = container;

		View.inflate(act, R.layout.main, container);

		setImage(R.id.bg_main, R.drawable.title, 640, 960, 0, 0);
		setImage(R.id.start_button, R.drawable.btn_start, 400, 120, 120, 560);
		setImage(R.id.recommend_button, R.drawable.btn_recommend, 400, 100, 120, 700);

		AdWebView wv = (AdWebView) act.findViewById(R.id.webview_main);
		Util.setupWebView(act, wv, R.string.ad01, 640);
		Util.setImageSize(act, wv, 640, 100);
		Util.setPosition(act, wv, 0, 860);

		mController = new MainViewController();
		mController.setup(act, parent, this);
	}

	private void setImage(int viewId, int drawableId, int w, int h, int x, int y) {
		Bitmap bm = BitmapFactory.decodeResource(mActivity.getResources(), drawableId);
		mBitmapList.put(drawableId, bm);
		ImageView iv = (ImageView) mActivity.findViewById(viewId);
		iv.setImageBitmap(bm);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		Util.setImageSize(mActivity, iv, w, h);
		Util.setPosition(mActivity, iv, x, y);
		mImageViewList.add(iv);
	}

	@Override
	public void destroy() {
		if (mController != null) {
			mController.destroy();
			mController = null;
		}
		super.destroy();
	}
}
