/*
 * Pages through all items from ItemCSV in a 3×3 grid, nine cells per page, in the table's index
 * order. setup places the fixed cell views once, preloads the shared cell backgrounds and the NEW
 * badge, wires the cell and arrow taps, then draws page 0. setPage redraws every cell: it releases
 * the previous page's thumbnails and loads new ones through Util.getBitmap into mBitmapList.
 * mCellItemIds ties each drawn cell to an item id, and onClickCell, updateNewIcons and the next
 * setPage all read it. Opening a detail sets the parent GalleryViewGroup's selectedItemId and
 * requests SCENE_DETAIL.
 */
package com.norreto.game.view.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.Sound;
import com.norreto.game.db.csv.ItemCSV;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

import java.util.Locale;

/**
 * 図鑑一覧: 1ページ9マス。アルバムに入ったキャラはサムネイルと名前、それ以外は「？」。
 */
public class GalleryView extends ViewBase {

	/** 1ページのマス数 */
	public static final int CELL_COUNT = 9;

	/**
	 * The four id arrays are parallel: index i in each belongs to cell i, counted left to right
	 * and top to bottom.
	 */
	private static final int[] BG_IDS = { R.id.gallery_list_bg1, R.id.gallery_list_bg2,
			R.id.gallery_list_bg3, R.id.gallery_list_bg4, R.id.gallery_list_bg5,
			R.id.gallery_list_bg6, R.id.gallery_list_bg7, R.id.gallery_list_bg8,
			R.id.gallery_list_bg9 };
	private static final int[] IMAGE_IDS = { R.id.gallery_list_image1, R.id.gallery_list_image2,
			R.id.gallery_list_image3, R.id.gallery_list_image4, R.id.gallery_list_image5,
			R.id.gallery_list_image6, R.id.gallery_list_image7, R.id.gallery_list_image8,
			R.id.gallery_list_image9 };
	private static final int[] LABEL_IDS = { R.id.gallery_list_label1, R.id.gallery_list_label2,
			R.id.gallery_list_label3, R.id.gallery_list_label4, R.id.gallery_list_label5,
			R.id.gallery_list_label6, R.id.gallery_list_label7, R.id.gallery_list_label8,
			R.id.gallery_list_label9 };
	private static final int[] NEW_IDS = { R.id.gallery_list_new1, R.id.gallery_list_new2,
			R.id.gallery_list_new3, R.id.gallery_list_new4, R.id.gallery_list_new5,
			R.id.gallery_list_new6, R.id.gallery_list_new7, R.id.gallery_list_new8,
			R.id.gallery_list_new9 };

	/** 現在のページ (0 から) */
	private int mPage = 0;
	/** 各マスに表示中のアイテムID (0 = 空きマス) */
	private int[] mCellItemIds = new int[CELL_COUNT];

	@Override
	public void setup(Activity act, IViewGroup parent, ViewGroup container) {
		mActivity = act;
		mParent = parent;
		mContainer = container;

		View.inflate(act, R.layout.gallery, container);

		Resources res = act.getResources();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		// 背景
		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.bg_dic, opt);
		mBitmapList.put(R.drawable.bg_dic, bm);
		ImageView iv = (ImageView) act.findViewById(R.id.background_gallery);
		iv.setImageBitmap(bm);
		mImageViewList.add(iv);
		Util.setImageSize(act, iv, 640, 860);
		Util.setPosition(act, iv, 0, 0);

		// ヘッダー
		setImage(R.id.header_gallery_title, R.drawable.header_dictionary, 0, 0, 640, 100);

		// コンプリート率
		TextView tv = (TextView) act.findViewById(R.id.gallery_comp_label);
		// The percentage comes from ItemCSV and is computed once here, not on each page change.
		tv.setText(String.valueOf(ItemCSV.getInstance(act).getCompPer(act)) + "%");
		Util.setImageSize(act, tv, 160, 60);
		Util.setPosition(act, tv, 460, 20);

		// マスの画像 (サムネイルはページごとに読み込む)
		mBitmapList.put(R.drawable.bg_dic_list0, BitmapFactory.decodeResource(res, R.drawable.bg_dic_list0));
		mBitmapList.put(R.drawable.bg_dic_unknown, BitmapFactory.decodeResource(res, R.drawable.bg_dic_unknown));
		mBitmapList.put(R.drawable.bg_dic_new, BitmapFactory.decodeResource(res, R.drawable.bg_dic_new));

		for (int i = 0; i < CELL_COUNT; i++) {
			// Cell 4 is in column 1, row 1: x = 20 + 205 = 225 and y = 120 + 230 = 350. Cells are
			// 190 wide with 15 px gaps and 220 high with 10 px gaps.
			int x = 20 + (i % 3) * 205;
			int y = 120 + (i / 3) * 230;

			// The background view is the tap target for the whole cell.
			iv = (ImageView) act.findViewById(BG_IDS[i]);
			mImageViewList.add(iv);
			Util.setImageSize(act, iv, 190, 220);
			Util.setPosition(act, iv, x, y);
			final int cell = i;
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onClickCell(cell);
				}
			});

			iv = (ImageView) act.findViewById(IMAGE_IDS[i]);
			mImageViewList.add(iv);
			Util.setImageSize(act, iv, 150, 150);
			Util.setPosition(act, iv, x + 20, y + 10);

			tv = (TextView) act.findViewById(LABEL_IDS[i]);
			Util.setImageSize(act, tv, 190, 50);
			Util.setPosition(act, tv, x, y + 165);

			iv = (ImageView) act.findViewById(NEW_IDS[i]);
			// The badge bitmap is set once here; later updates only change its visibility.
			iv.setImageBitmap(mBitmapList.get(R.drawable.bg_dic_new));
			mImageViewList.add(iv);
			Util.setImageSize(act, iv, 70, 40);
			Util.setPosition(act, iv, x + 120, y);
		}

		// ページ送り
		iv = setImage(R.id.button_gallery_pre, R.drawable.left_arrow, 20, 805, 120, 50);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the first page a tap does nothing and plays no sound.
				if (mPage > 0) {
					Sound.seBtnPositive.start();
					setPage(mPage - 1);
				}
			}
		});

		iv = setImage(R.id.button_gallery_next, R.drawable.right_arrow, 500, 805, 120, 50);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On the last page a tap does nothing and plays no sound.
				if (mPage < getPageCount() - 1) {
					Sound.seBtnPositive.start();
					setPage(mPage + 1);
				}
			}
		});

		tv = (TextView) act.findViewById(R.id.gallery_page_label);
		Util.setImageSize(act, tv, 200, 50);
		Util.setPosition(act, tv, 220, 805);

		// Runs last because setPage updates the page label and arrows that are set up above.
		setPage(0);
	}

	/** ページ数 (最低1) */
	public int getPageCount() {
		int count = ItemCSV.getInstance(mActivity).getAll().size();
		// Rounds up: 20 items give (20 + 8) / 9 = 3 pages, and 0 items still give 1 page so the
		// label reads "1/1".
		return Math.max(1, (count + CELL_COUNT - 1) / CELL_COUNT);
	}

	public int getPage() {
		return mPage;
	}

	/** 指定ページの9マスを描き直す */
	public void setPage(int page) {
		// The page is not clamped; a page past the last shows every cell as empty.
		mPage = page;
		SparseArray<ItemCSV._Item> all = ItemCSV.getInstance(mActivity).getAll();

		for (int i = 0; i < CELL_COUNT; i++) {
			ImageView bg = (ImageView) mActivity.findViewById(BG_IDS[i]);
			ImageView img = (ImageView) mActivity.findViewById(IMAGE_IDS[i]);
			TextView label = (TextView) mActivity.findViewById(LABEL_IDS[i]);
			ImageView newIcon = (ImageView) mActivity.findViewById(NEW_IDS[i]);

			// 前のページのサムネイルを解放
			int oldThumbId = thumbResId(mActivity, mCellItemIds[i]);
			if (mCellItemIds[i] != 0 && oldThumbId != 0) {
				// The drawable is cleared before recycling so the view never draws a recycled
				// bitmap.
				img.setImageDrawable(null);
				Bitmap old = mBitmapList.get(oldThumbId);
				mBitmapList.remove(oldThumbId);
				if (old != null && !old.isRecycled()) old.recycle();
			}
			// Reset first, so a cell that ends up empty keeps 0 and its taps and badge are
			// ignored.
			mCellItemIds[i] = 0;

			// Page 1, cell 2 maps to index 1*9 + 2 = 11 in the table.
			int index = page * CELL_COUNT + i;
			if (index >= all.size()) {
				// 空きマス
				bg.setVisibility(View.INVISIBLE);
				img.setVisibility(View.INVISIBLE);
				label.setVisibility(View.INVISIBLE);
				newIcon.setVisibility(View.INVISIBLE);
				continue;
			}

			// Cells are filled by position in the SparseArray, which is ordered by ascending item
			// id, so gaps in the ids never leave blank cells.
			ItemCSV._Item item = all.valueAt(index);
			int itemId = item.getItemId();
			mCellItemIds[i] = itemId;
			bg.setVisibility(View.VISIBLE);
			label.setVisibility(View.VISIBLE);

			// Items in the album show their thumbnail and name; all others show the unknown
			// background and "？？？".
			if (PrefDAO.isSavedItem(mActivity, itemId)) {
				bg.setImageBitmap(mBitmapList.get(R.drawable.bg_dic_list0));
				img.setImageBitmap(Util.getBitmap(mActivity, mBitmapList, thumbResId(mActivity, itemId)));
				img.setVisibility(View.VISIBLE);
				label.setText(item.getItemName());
			}
			else {
				bg.setImageBitmap(mBitmapList.get(R.drawable.bg_dic_unknown));
				img.setVisibility(View.INVISIBLE);
				label.setText("？？？");
			}
		}

		TextView tv = (TextView) mActivity.findViewById(R.id.gallery_page_label);
		// Shows a 1-based page number, such as "2/3" for page index 1 of 3.
		tv.setText(String.valueOf(mPage + 1) + "/" + String.valueOf(getPageCount()));

		mActivity.findViewById(R.id.button_gallery_pre)
				.setVisibility(mPage > 0 ? View.VISIBLE : View.INVISIBLE);
		mActivity.findViewById(R.id.button_gallery_next)
				.setVisibility(mPage < getPageCount() - 1 ? View.VISIBLE : View.INVISIBLE);

		// Runs after mCellItemIds has been rewritten above, so the badges follow the new page.
		updateNewIcons();
	}

	/** アルバムに入っていてまだ詳細を見ていないキャラに NEW を出す */
	public void updateNewIcons() {
		for (int i = 0; i < CELL_COUNT; i++) {
			int itemId = mCellItemIds[i];
			// A badge shows only for a cell whose item is in the album and has not yet been seen;
			// an empty cell (id 0) never shows one.
			boolean isNew = itemId != 0 && PrefDAO.isSavedItem(mActivity, itemId)
					&& !PrefDAO.isShowZukanItem(mActivity, itemId);
			mActivity.findViewById(NEW_IDS[i]).setVisibility(isNew ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/** マスのタップ: アルバムに入ったキャラだけ詳細を開く */
	private void onClickCell(int cell) {
		int itemId = mCellItemIds[cell];
		// Taps on empty or unknown cells are ignored and play no sound.
		if (itemId == 0 || !PrefDAO.isSavedItem(mActivity, itemId)) {
			return;
		}
		Sound.seBtnPositive.start();
		((GalleryViewGroup) mParent).selectedItemId = itemId;
		// The item id is stored on the parent first, because this request carries only the scene
		// code.
		mParent.changeToView(GalleryViewGroup.SCENE_DETAIL, this);
		// 詳細を開くと「見た」になるので NEW を消す
		updateNewIcons();
	}

	/** the character's thumbnail, img_itemNN_thumb, shared with the room's lists */
	public static int thumbResId(Context context, int itemId) {
		// Uses the same two-digit padding as the detail image, so id 5 gives img_item05_thumb.
		// Returns 0 when the drawable does not exist, which setPage treats as nothing to release.
		return context.getResources().getIdentifier(
				"img_item" + String.format(Locale.US, "%1$02d", itemId) + "_thumb", "drawable",
				context.getPackageName());
	}
}
