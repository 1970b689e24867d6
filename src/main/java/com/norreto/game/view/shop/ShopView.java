package com.norreto.game.view.shop;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.csv.ShopCSV;
import com.norreto.game.view.listview.adapter.ShopArrayAdapter;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

import java.util.ArrayList;
import java.util.List;

/**
 * ショップ画面: ヘッダー、所持金、ShopCSV の全アイテムのリスト
 */
public class ShopView extends ViewBase {

	private List<Integer> items;
	private ShopArrayAdapter mAdapter;

	@Override
	public void setup(Activity act, IViewGroup parent, ViewGroup container) {
		mActivity = act;
		mParent = parent;
		mContainer = container;

		View.inflate(act, R.layout.shop, container);

		Resources res = act.getResources();

		// ヘッダー
		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.header_shop);
		mBitmapList.put(R.drawable.header_shop, bm);
		ImageView iv = (ImageView) act.findViewById(R.id.header_shop_title);
		iv.setImageBitmap(bm);
		mImageViewList.add(iv);
		Util.setImageSize(act, iv, 640, 100);
		Util.setPosition(act, iv, 0, 0);

		// 所持金
		TextView tv = (TextView) act.findViewById(R.id.shop_money_label);
		Util.setImageSize(act, tv, 220, 60);
		Util.setPosition(act, tv, 400, 20);
		setMoneyLabel();

		// アイテム一覧 (ID 昇順)
		SparseArray<ShopCSV._Shop> shops = ShopCSV.getInstance(act).getAll();
		items = new ArrayList<Integer>();
		for (int i = 0; i < shops.size(); i++) {
			items.add(shops.keyAt(i));
		}

		mAdapter = new ShopArrayAdapter(act, R.layout.listview_shop_list, items);
		// 購入時に所持金ラベルを更新してもらう
		mAdapter.mShopView = this;

		ListView lv = (ListView) act.findViewById(R.id.listview_shop);
		lv.setAdapter(mAdapter);
		Util.setImageSize(act, lv, 640, 760);
		Util.setPosition(act, lv, 0, 100);
	}

	/** 所持金ラベルを現在の所持金にする */
	public void setMoneyLabel() {
		TextView tv = (TextView) mActivity.findViewById(R.id.shop_money_label);
		tv.setText(Util.toMoneyFormat(PrefDAO.getMoney(mActivity)) + "G");
	}
}
