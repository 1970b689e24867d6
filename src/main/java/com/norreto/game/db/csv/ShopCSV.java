/*
 * Loads the shop raw CSV into a singleton keyed by item id and, on first access, decodes one
 * shop_item drawable per row into a static bitmap array. The array is filled while walking the map
 * by position, and SparseArray orders its positions by ascending key, so bitmap slot i belongs to
 * the i-th smallest item id. getShopImage depends on that alignment. Rows have seven columns, with
 * no second description.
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

public class ShopCSV extends AbstractCSV {

	/** インスタンス */
	private static ShopCSV sInstance = null;
	public final class _Shop {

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

		private final int mItemId;
		private final String mItemName;
		private final int mItemType;
		private final String mDescription;
		private final int mPrice;
		private final int mNeedItemId;
		private final int mToSetValue;

		//アイテムID	アイテム名	アイテムタイプ	説明	価格	ｘが必要	修正値
		public _Shop(int itemId,String itemName,int itemType,String description,int price,int needItemid,int toSetValue){
			this.mItemId = itemId;
			this.mItemName = itemName;
			this.mItemType = itemType;
			this.mDescription = description;
			this.mPrice = price;
			this.mNeedItemId = needItemid;
			this.mToSetValue = toSetValue;
		}

	}


	/** ショップアイテム画像ビットマップ */
	private static Bitmap[] sShopImages = null;
	private SparseArray<_Shop> mMap = new SparseArray<_Shop>();

	/** インスタンス取得 */
	public static ShopCSV getInstance(Context context) {
		if (sInstance == null) {
			// ショップアイテム画像作成
			sInstance = new ShopCSV(context);
			// The array is sized from the loaded rows; zero rows give an empty array and no
			// decoding.
			sShopImages = new Bitmap[sInstance.getAll().size()];
			String fname;
			_Shop shop;
			for (int i = 0; i < sInstance.getAll().size(); i++) {
				// ショップデータ取得
				shop = sInstance.getAll().valueAt(i);
				// 画像ファイル名生成
				fname = "shop_item" + String.format(Locale.US, "%1$d", shop.mItemId);

				BitmapFactory.Options opt = new BitmapFactory.Options();
				// Decodes without alpha at two bytes per pixel.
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
	private ShopCSV(Context context) {
		loadConfig(context);
	}

	/**
	 * Walks the positions until the item id matches and returns the bitmap stored at the same
	 * position, or null when no row has that id.
	 */
	public Bitmap getShopImage(int itemId) {
		Bitmap bmp = null;
		int i;
		for (i = 0; i < sInstance.getAll().size(); i++) {
			// ショップデータ取得
			_Shop shop = sInstance.getAll().valueAt(i);
			// 該当アイテムの画像取得
			if (shop.mItemId == itemId) {
				bmp = sShopImages[i];
				break;
			}
		}
		return bmp;
	}

	public SparseArray<_Shop> getAll() {
		return mMap;
	}

	public _Shop get(int id) {
		return mMap.get(id, null);
	}

	@Override
	protected void loadConfig(Context context) {

		List<String[]> array = null;
		try {
			array = CSVReader.read(context, R.raw.shop);
		} catch (IOException e) {
			e.printStackTrace();
		}
		int length = array == null ? 0 : array.size();
		for (int i = 0; i < length; i++) {
			String[] values = array.get(i);
			int num = 0;
			// Fields are consumed left to right by num, in the order id, name, type, description,
			// price, needed item, modifier; a non-numeric numeric field throws
			// NumberFormatException.
			_Shop s = new _Shop(Integer.parseInt(values[num++]),
								values[num++],
								Integer.parseInt(values[num++]),
								values[num++],
								Integer.parseInt(values[num++]),
								Integer.parseInt(values[num++]),
								Integer.parseInt(values[num++])
								);
			// Rows are keyed by item id, so a duplicate id keeps only the last row read.
			mMap.put(s.getItemId(), s);
		}
	}
}
