/*
 * Builds the shop screen inside the given container. It inflates the shop layout, places the
 * header image, the money label and the item list in design units, and fills the list with the id
 * of every ShopCSV row. The adapter gets a reference to this view so that a purchase can refresh
 * the label through setMoneyLabel. setMoneyLabel reads the money from PrefDAO each time, so setup
 * must have set mActivity before it is called.
 */
package com.norreto.game.view.shop;

import android.app.Activity;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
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

		// ヘッダー
		setImage(R.id.header_shop_title, R.drawable.header_shop, 0, 0, 640, 100);

		// 所持金
		TextView tv = (TextView) act.findViewById(R.id.shop_money_label);
		Util.setImageSize(act, tv, 220, 60);
		Util.setPosition(act, tv, 400, 20);
		setMoneyLabel();

		// アイテム一覧 (ID 昇順)
		SparseArray<ShopCSV._Shop> shops = ShopCSV.getInstance(act).getAll();
		// SparseArray keeps its keys sorted, so reading keyAt from 0 upward lists the ids in
		// ascending order.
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
