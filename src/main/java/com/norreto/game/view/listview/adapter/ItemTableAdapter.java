/*
 * Builds one row per owned character ID. Each bind looks up the character's CSV record and saved
 * level, then lays out the background, thumbnail, labels and add button at fixed positions in
 * 640-wide design units. The add button's listener checks training capacity, then money. On
 * success it charges the price, saves a training record that ends lifeSpan minutes later, and asks
 * mItemTableView to redraw its header. The bitmaps shared by all rows are kept in mBitmapList,
 * keyed by resource ID. Image views are kept in mImageViewList.
 */
package com.norreto.game.view.listview.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.Sound;
import com.norreto.game.db.csv.ItemCSV;
import com.norreto.game.db.data.ItemData;
import com.norreto.game.view.gallery.GalleryView;
import com.norreto.game.view.myroom.ItemTableView;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.view.AdapterBase;

import java.util.Date;
import java.util.List;

/**
 * List adapter for the training list. Each item is an item ID looked up in ItemCSV on every bind;
 * mItemTableView must be set before any add button is tapped.
 */
public class ItemTableAdapter extends AdapterBase<Integer> {

	public ItemTableView mItemTableView;

	/* コンストラクタ */
	public ItemTableAdapter(Context context, int textViewResourceId,
			List<Integer> items) {
		super(context, textViewResourceId, items);

		// Both fixed bitmaps are decoded once here and taken from mBitmapList in every bind, so
		// scrolling does not decode them again.
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_item_cell);
		mBitmapList.put(R.drawable.bg_item_cell, bm);

		bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_levelup);
		mBitmapList.put(R.drawable.btn_levelup, bm);
	}

	/* 行を描画するたびに呼ばれるメソッド */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Activity act = (Activity) mContext;
		View v = convertView;
		// A recycled row keeps its old text, images and listener, so every field below is set
		// again on each bind.
		if (v == null) {
			v = mInflater.inflate(R.layout.listview_item_table_list, null);
		}

		// データを取得
		final int itemId = mItems.get(position);
		// These values are final because the click listener created further down captures them for
		// this row's character.
		final ItemCSV._Item it = ItemCSV.getInstance(mContext).get(itemId);
		final String name = it.getItemName();
		final int price = it.getTrainPoint();
		final float lifeSpan = it.getLifeSpan();
		int lv = PrefDAO.getCharaLv(mContext, itemId);

		// 背景
		Bitmap bm = mBitmapList.get(R.drawable.bg_item_cell);
		ImageView background = (ImageView) v.findViewById(R.id.background_listview);
		background.setImageBitmap(bm);
		Util.setImageSize(act, background, 640, 160);
		// A recycled row brings back the same ImageView, and the contains check keeps it in the
		// list only once.
		if (!mImageViewList.contains(background)) {
			mImageViewList.add(background);
		}

		// キャラ画像 (img_itemNN_thumb)
		bm = Util.getBitmap(mContext, mBitmapList, GalleryView.thumbResId(mContext, itemId));
		ImageView img = (ImageView) v.findViewById(R.id.item_image);
		img.setImageBitmap(bm);
		Util.setImageSize(act, img, 120, 120);
		Util.setPosition(act, img, 20, 20);
		if (!mImageViewList.contains(img)) {
			mImageViewList.add(img);
		}

		// 名前
		TextView label = (TextView) v.findViewById(R.id.title_label);
		label.setText(name);
		Util.setPosition(act, label, 156, 14);
		Util.setImageSize(act, label, 310, 44);

		// レベル
		label = (TextView) v.findViewById(R.id.item_tabel_atk_label);
		label.setText("Lv." + String.valueOf(lv));
		Util.setPosition(act, label, 156, 62);
		Util.setImageSize(act, label, 140, 36);

		// レア度
		label = (TextView) v.findViewById(R.id.item_tabel_rare_label);
		label.setText("稀有度 " + String.valueOf(it.getRare()));
		Util.setPosition(act, label, 300, 62);
		Util.setImageSize(act, label, 170, 36);

		// 寿命(訓練時間、分)
		label = (TextView) v.findViewById(R.id.lifespan_label);
		// Example: a lifeSpan of 1.5 shows as "1.5", and 3.0 shows as "3" (see toMinuteText).
		label.setText("训练时间 " + toMinuteText(lifeSpan) + "分钟");
		Util.setPosition(act, label, 156, 104);
		Util.setImageSize(act, label, 320, 40);

		// 値段
		label = (TextView) v.findViewById(R.id.count_label);
		label.setText(Util.toMoneyFormat(price) + "G");
		Util.setPosition(act, label, 470, 14);
		Util.setImageSize(act, label, 150, 44);

		// 訓練開始ボタン
		bm = mBitmapList.get(R.drawable.btn_levelup);
		img = (ImageView) v.findViewById(R.id.add_button);
		img.setImageBitmap(bm);
		Util.setPosition(act, img, 484, 74);
		Util.setImageSize(act, img, 140, 80);
		if (!mImageViewList.contains(img)) {
			mImageViewList.add(img);
		}
		// The listener is replaced on every bind so a recycled row trains the character it now shows.
		img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int count = PrefDAO.getMyroomData(mContext).size();
				int max = PrefDAO.getValueWithKey(mContext, "SAVED_KEY_ITEM_DISPLAY_COUNT_MAX");
				int money = PrefDAO.getMoney(mContext);
				// Capacity is checked before money. A full room therefore shows the full dialog
				// even when the player also cannot pay. count equal to max already counts as full.
				if (count >= max) {
					// 訓練場が満員
					Sound.seBtnError.start();
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("训练室已经满了。");
					builder.setMessage("请等训练结束之后再来吧。");
					builder.setNegativeButton("关闭", null);
					AlertDialog alert = builder.create();
					alert.show();
				}
				else if (money < price) {
					// お金が足りない
					Sound.seBtnError.start();
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setTitle("钱不够哦。");
					builder.setNegativeButton("关闭", null);
					AlertDialog alert = builder.create();
					alert.show();
				}
				else {
					// 支払って訓練開始。寿命(分)が過ぎると訓練が終わる
					Sound.seUp.start();
					// The price is taken from the money read at the tap. With 500 money and a
					// price of 120, 380 is stored before the training record is added.
					PrefDAO.setMoney(mContext, money - price);
					long createTime = (new Date()).getTime();
					// The length is in minutes and is turned into milliseconds. Example: lifeSpan
					// 1.5 gives 1.5 × 60 × 1000 = 90000 ms after createTime. The long cast drops
					// any fraction of a millisecond.
					long deadTime = createTime + (long) (lifeSpan * 60 * 1000);
					PrefDAO.addMyroomData(mContext, new ItemData(itemId, createTime, deadTime, it.getSpeed(), it.getRare()));
					Toast.makeText(mContext, name + "开始训练了！", Toast.LENGTH_SHORT).show();
					// updateCountLabel reads the count and money from PrefDAO again, so the header
					// shows the record and payment just saved. ItemTableView sets mItemTableView
					// in its setup.
					mItemTableView.updateCountLabel();
				}
			}
		});

		return v;
	}

	/**
	 * 1.0 は "1"、1.5 は "1.5" と表示する
	 */
	private String toMinuteText(float value) {
		// This is true only for whole values. Example: 2.0f equals (int) 2, so "2" is returned.
		// 2.5f differs from 2, so String.valueOf gives "2.5".
		if (value == (int) value) {
			return String.valueOf((int) value);
		}
		return String.valueOf(value);
	}
}
