/*
 * Builds each row of a shop list and handles buying from it. The constructor decodes the cell
 * background and the two button bitmaps once into mBitmapList, keyed by drawable id, so getView
 * reuses them for every row. getView looks up the row's shop entry in ShopCSV by the id stored in
 * mItems. It lays out the image, title, description and price at fixed coordinates and then wires
 * the buy button. A purchase reads and writes money, owned flags and upgrade values through
 * PrefDAO, then calls mShopView to refresh the money label, so mShopView must be assigned before
 * any purchase can succeed.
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
import com.norreto.game.db.csv.ShopCSV;
import com.norreto.game.view.shop.ShopView;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.view.AdapterBase;

import java.util.List;

public class ShopArrayAdapter extends AdapterBase<Integer> {

	/**
	 * Owner view whose money label is refreshed after each successful purchase; it is assigned
	 * from outside and must be set before a buy goes through.
	 */
	public ShopView mShopView;

	/* コンストラクタ */
	public ShopArrayAdapter(Context context, int textViewResourceId,
			List<Integer> items) {
		super(context, textViewResourceId, items);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and has no alpha channel, so these shared bitmaps use
		// half the memory of ARGB_8888.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bg_shop_cell, opt);
		mBitmapList.put(R.drawable.bg_shop_cell, bm);

		bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_buy, opt);
		mBitmapList.put(R.drawable.btn_buy, bm);

		bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.btn_sumi, opt);
		mBitmapList.put(R.drawable.btn_sumi, bm);
	}

	/* 行を描画するたびに呼ばれるメソッド */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Activity act = (Activity) mContext;
		View v = convertView;
		if (v == null) {
			// A recycled row is reused as is and only a null convertView inflates a new layout, so
			// every view below must be reset on each call or it keeps the previous item's data.
			v = mInflater.inflate(R.layout.listview_shop_list, null);
		}

		// データを取得
		int id = mItems.get(position);
		// The list holds shop ids, not positions; for example, mItems [4, 9] makes position 1 show
		// shop entry 9.
		final ShopCSV._Shop s = ShopCSV.getInstance(mContext).get(id);

		final int itemId = s.getItemId();
		final String title = s.getItemName();
		final String desc = s.getDescription();

		final int price = s.getPrice();

		final int itemType = s.getItemType();
		final int toSetValue = s.getToSetValue();
		final int needItemId = s.getNeedItemId();

		Bitmap bm = null;

		bm = mBitmapList.get(R.drawable.bg_shop_cell);
		ImageView background = (ImageView) v
				.findViewById(R.id.shop_background_listview);
		background.setImageBitmap(bm);
		Util.setImageSize(act, background, 640, 160);
		// The contains check keeps each view recorded once in the inherited mImageViewList, even
		// when the same row is bound many times.
		if (!mImageViewList.contains(background)) {
			mImageViewList.add(background);
		}

		// 画像
		ImageView img = (ImageView) v.findViewById(R.id.shop_image);
		img.setImageBitmap(ShopCSV.getInstance(mContext)
				.getShopImage(itemId));
		Util.setImageSize(act, img, 120, 120);
		Util.setPosition(act, img, 20, 20);
		if (!mImageViewList.contains(img)) {
			mImageViewList.add(img);
		}

		// データの描画 タイトル
		TextView label = (TextView) v.findViewById(R.id.shop_title_label);
		label.setText(title);
		Util.setPosition(act, label, 156, 18);
		Util.setImageSize(act, label, 260, 40);

		// データの描画 説明
		TextView descLabel = (TextView) v.findViewById(R.id.shop_desc_label);
		descLabel.setText(desc);
		Util.setPosition(act, descLabel, 160, 70);
		Util.setImageSize(act, descLabel, 300, 60);

		// データの描画 値段
		TextView priceLabel = (TextView) v.findViewById(R.id.shop_price_label);
		priceLabel.setText(Util.toMoneyFormat(price));
		Util.setPosition(act, priceLabel, 470, 19);
		Util.setImageSize(act, priceLabel, 150, 40);

		// 画像
		img = (ImageView) v.findViewById(R.id.shop_buy_button);
		// The owned flag chooses both the button bitmap and the listener, so a row bound while
		// owned keeps the bought-only listener until it is bound again.
		boolean check = PrefDAO.isSavedShopItem(mContext, itemId);
		if (check) {
			bm = mBitmapList.get(R.drawable.btn_sumi);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 購入済みかチェック
					boolean check = PrefDAO.isSavedShopItem(mContext, itemId);
					if (check) {
						Toast.makeText(mContext, title + "已经买过了哦。", Toast.LENGTH_SHORT)
								.show();
					}
				}
			});
		}
		else {
			bm = mBitmapList.get(R.drawable.btn_buy);
			img.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 購入できるかチェック
					boolean check = PrefDAO.isSavedShopItem(mContext, itemId);
					if (check) {
						Toast.makeText(mContext, title + "已经买过了哦。", Toast.LENGTH_SHORT)
								.show();
					}
					else {
						int money = PrefDAO.getMoney(mContext);
						// Equal money is enough: with 500 coins, an item priced 500 is bought and
						// leaves 0.
						if (money < price) {
							AlertDialog.Builder buy = new AlertDialog.Builder(mContext);
							buy.setTitle("钱不够哦。");
							buy.setNegativeButton("关闭", null);
							AlertDialog alert = buy.create();
							alert.show();
							Sound.seBtnError.start();
						}
						else if (needItemId != 0
								&& !PrefDAO.isSavedShopItem(mContext,
										needItemId)) {
							ShopCSV._Shop s = ShopCSV.getInstance(mContext)
									.get(needItemId);
							String needTitle = s.getItemName();
							AlertDialog.Builder buy = new AlertDialog.Builder(mContext);
							buy.setTitle("要先买"+needTitle+"哦。");
							buy.setNegativeButton("关闭", null);
							AlertDialog alert = buy.create();
							alert.show();
							Sound.seBtnError.start();
						}
						else {
							Sound.seUp.start();
							ImageView img = (ImageView) v
									.findViewById(R.id.shop_buy_button);
							Bitmap bm = mBitmapList.get(R.drawable.btn_sumi);
							// 消費アイテム(7)は買えるままなので「購入済み」にしない
							if(itemType != 7){
								img.setImageBitmap(bm);
							}
							// Money is deducted and saved before the item's effect is written.
							money = money - price;
							PrefDAO.setMoney(mContext, money);
							
							mShopView.setMoneyLabel();

							// 消費アイテム(7)は何度でも購入できる
							if(itemType != 7){
								PrefDAO.setSavedShopItem(mContext, itemId, true);
							}

							// Most types write toSetValue to a fixed preference key as an absolute
							// value. Type 1 also adds one to the gun level, and type 7 only adds
							// one to the item count, so buying it twice from a count of 3 leaves
							// 5. Unknown types just spend money and mark the item owned.
							switch (itemType) {
							case 1:
								PrefDAO.setValueWithKey(mContext,
										"SAVED_KEY_CURRENT_ATK_POINT", toSetValue);
								PrefDAO.setValueWithKey(mContext,
										"SAVED_KEY_GUN_LV",
										PrefDAO.getValueWithKey(mContext,
												"SAVED_KEY_GUN_LV") + 1);
								break;
							case 2:
								PrefDAO.setValueWithKey(mContext,
										"SAVED_KEY_CURRENT_CAN_GO_STAGE_ID",
										toSetValue);
								break;
							case 3:
								PrefDAO.setValueWithKey(mContext,
										"SAVED_KEY_PUZZE_GAUGE_SPEED",
										toSetValue);
								break;
							case 4:
								PrefDAO.setValueWithKey(mContext,
										"SAVED_KEY_ITEM_DISPLAY_COUNT_MAX",
										toSetValue);
								break;
							case 5:
								PrefDAO.setValueWithKey(mContext,
										"SAVED_KEY_BASE_LV",
										toSetValue);
								break;
							case 7:
								PrefDAO.setValueWithKey(mContext,
										"SAVED_KEY_ITEM_0",
										PrefDAO.getValueWithKey(mContext,
												"SAVED_KEY_ITEM_0") + 1);
								break;
							// Type 6 sets current and maximum stamina to the same value, refilling
							// stamina while it raises the cap.
							case 6:
								PrefDAO.setValueWithKey(mContext,
										"SAVED_KEY_CURRENT_STAMINA",
										toSetValue);
								PrefDAO.setValueWithKey(mContext,
										"SAVED_KEY_STAMINA_MAX",
										toSetValue);
								break;
							default:
								break;
							}
						}
					}
				}
			});
		}
		// The bitmap chosen in either branch is applied here, so a recycled row switches correctly
		// between the buy and bought images.
		img.setImageBitmap(bm);
		Util.setPosition(act, img, 484, 74);
		Util.setImageSize(act, img, 140, 80);
		if (!mImageViewList.contains(img)) {
			mImageViewList.add(img);
		}

		return v;
	}
}
