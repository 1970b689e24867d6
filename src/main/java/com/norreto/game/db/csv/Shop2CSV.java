/*
 * Loads the shop2 raw CSV into a singleton keyed by item id and decodes one drawable per row the
 * first time the singleton is requested. getInstance lets the constructor fill the map through
 * loadConfig, then walks the map in SparseArray order, which is ascending item id, and stores each
 * bitmap in a static array at the same index. getShop2Image maps an item id back to its bitmap
 * through that shared index order, so the map must not change once the images are built.
 */
package com.norreto.game.db.csv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import com.norreto.hamster.R;
import com.norreto.lib.CSVReader;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class Shop2CSV extends AbstractCSV {

	/** インスタンス */
	private static Shop2CSV sInstance = null;
	public final class _Shop2 {

		public int getItemId(){
			return this.mItemId;
		}
		public String getItemName(){
			return this.mItemName;
		}
		public int getItemType() {
			return mItemType;
		}
		public String getDescription() {
			return mDescription;
		}
		public int getPrice() {
			return mPrice;
		}
		public int getNeedItemId() {
			return mNeedItemId;
		}
		public int getToSetValue() {
			return mToSetValue;
		}
		public String getDescription2() {
			return mDescription2;
		}

		private final int mItemId;
		private final String mItemName;
		private final int mItemType;
		private final String mDescription;
		private final int mPrice;
		private final int mNeedItemId;
		private final int mToSetValue;
		private final String mDescription2;

		//アイテムID	アイテム名	アイテムタイプ	説明	価格	ｘが必要	修正値	説明２
		public _Shop2(int itemId,String itemName,int itemType,String description,int price,int needItemid,int toSetValue,String description2){
			this.mItemId = itemId;
			this.mItemName = itemName;
			this.mItemType = itemType;
			this.mDescription = description;
			this.mPrice = price;
			this.mNeedItemId = needItemid;
			this.mToSetValue = toSetValue;
			this.mDescription2 = description2;
		}

	}


	/** ショップアイテム画像ビットマップ */
	private static Bitmap[] sShopImages = null;
	private SparseArray<_Shop2> mMap = new SparseArray<_Shop2>();

	/** インスタンス取得 */
	public static Shop2CSV getInstance(Context context) {
		if (sInstance == null) {
			// ショップアイテム画像作成
			sInstance = new Shop2CSV(context);
			// One bitmap slot per loaded row; with an unreadable CSV this array has length zero
			// and the loop below does nothing.
			sShopImages = new Bitmap[sInstance.getAll().size()];
			String fname;
			_Shop2 shop;
			for (int i = 0; i < sInstance.getAll().size(); i++) {
				// ショップデータ取得
				shop = sInstance.getAll().valueAt(i);
				// 画像ファイル名生成
				fname = "shop_item" + String.format(Locale.US, "%1$d", shop.mItemId);

				BitmapFactory.Options opt = new BitmapFactory.Options();
				// RGB_565 uses two bytes per pixel and has no alpha channel.
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				// リソースIDの取得
				int resId = context.getResources().getIdentifier(fname, "drawable", context.getPackageName());
				Bitmap bm = BitmapFactory.decodeResource(context.getResources(), resId, opt);
				sShopImages[i] = bm;
			}
		}
		return sInstance;
	}

	/** コンストラクタ */
	private Shop2CSV(Context context) {
		loadConfig(context);
	}

	/**
	 * A linear search over the map: position i is both the map position and the bitmap slot filled
	 * in getInstance, and an id that is not in the map returns null.
	 */
	public Bitmap getShop2Image(int itemId) {
		Bitmap bmp = null;
		int i;
		_Shop2 shop;
		for (i = 0; i < sInstance.getAll().size(); i++) {
			// ショップデータ取得
			shop = sInstance.getAll().valueAt(i);
			// 該当アイテムの画像取得
			if (shop.mItemId == itemId) {
				bmp = sShopImages[i];
				break;
			}
		}
		return bmp;
	}

	public SparseArray<_Shop2> getAll() {
		return mMap;
	}

	public _Shop2 get(int id) {
		return mMap.get(id, null);
	}

	@Override
	protected void loadConfig(Context context) {

		List<String[]> array = null;
		try {
			array = CSVReader.read(context, R.raw.shop2);
		} catch (IOException e) {
			e.printStackTrace();
		}
		int length = array == null ? 0 : array.size();
		for (int i = 0; i < length; i++) {
			String[] values = array.get(i);
			// Columns follow the constructor comment: id, name, type, description, price, needed
			// item, modifier, second description. A numeric field that fails to parse throws
			// NumberFormatException.
			int num = 0;
			_Shop2 s = new _Shop2(Integer.parseInt(values[num++]),
								values[num++],
								Integer.parseInt(values[num++]),
								values[num++],
								Integer.parseInt(values[num++]),
								Integer.parseInt(values[num++]),
								Integer.parseInt(values[num++]),
								values[num++]
								);
			// Keyed by item id, so a later row with the same id replaces the earlier one.
			mMap.put(s.getItemId(), s);
		}
	}
}
