/*
 * Shows the owned characters (level above 0) in a ListView of training rows, under a header with
 * the training count, the maximum and the money. setup builds the list, sorts it by ID and passes
 * it to ItemTableAdapter, then links the adapter back to this view, which lets the adapter refresh
 * the header after a purchase. sortByType sorts that same list in place and redraws it. ownedIds
 * and sortIds are package-level helpers that PartyEditView also uses for its grid.
 */
package com.norreto.game.view.myroom;

import android.app.Activity;
import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.norreto.game.controller.myroom.ItemTableViewController;
import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.csv.ItemCSV;
import com.norreto.game.view.listview.adapter.ItemTableAdapter;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The training list: every owned character (level above 0) with its add button. The add button's
 * logic lives in ItemTableAdapter; the sort, trash and close buttons in ItemTableViewController.
 */
public class ItemTableView extends ViewBase {

	private ControllerBase mController;
	private ItemTableAdapter mAdapter;
	private ArrayList<Integer> mItems;

	@Override
	public void setup(Activity act, IViewGroup parent, ViewGroup container) {
		mActivity = act;
		mParent = parent;
		mContainer = container;

		mController = new ItemTableViewController();

		View.inflate(act, R.layout.item_table, container);

		// ヘッダ
		setImage(R.id.header_item_table, R.drawable.header_fish, 0, 0, 640, 88);

		TextView tv = (TextView) act.findViewById(R.id.item_table_count_label);
		Util.setImageSize(act, tv, 240, 88);
		Util.setPosition(act, tv, 10, 0);

		tv = (TextView) act.findViewById(R.id.item_table_money_label);
		Util.setImageSize(act, tv, 255, 88);
		Util.setPosition(act, tv, 340, 0);

		// updateCountLabel reads only PrefDAO and the two header labels, so it can run before the
		// list exists.
		updateCountLabel();

		// ソートボタン(初期状態は番号順)
		setImage(R.id.sort1_button, R.drawable.btn_sort_no, 10, 98, 150, 60);
		setImage(R.id.sort2_button, R.drawable.btn_sort_rare_on, 170, 98, 150, 60);
		setImage(R.id.sort3_button, R.drawable.btn_sort_life_on, 330, 98, 150, 60);

		// 訓練中止ボタン
		setImage(R.id.trash_button, R.drawable.icon_trash, 550, 98, 80, 60);

		// 所持キャラ(レベル1以上)のリスト
		mItems = ownedIds(act);
		sortItems(1);

		mAdapter = new ItemTableAdapter(act, R.layout.listview_item_table_list, mItems);
		// This link must exist before any add button is tapped, because the adapter's click
		// handler calls updateCountLabel through it.
		mAdapter.mItemTableView = this;
		ListView lv = (ListView) act.findViewById(R.id.listview_item_table);
		lv.setAdapter(mAdapter);
		Util.setImageSize(act, lv, 640, 712);
		Util.setPosition(act, lv, 0, 168);

		// 閉じるボタン
		setImage(R.id.close_button, R.drawable.btn_close, 0, 890, 640, 70);

		// The controller is set up last, after every button and the list are in the layout.
		mController.setup(act, parent, this);
	}

	/**
	 * 訓練中の数 / 最大数 と所持金を表示する
	 */
	public void updateCountLabel() {
		int count = PrefDAO.getMyroomData(mActivity).size();
		int max = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_ITEM_DISPLAY_COUNT_MAX");
		TextView tv = (TextView) mActivity.findViewById(R.id.item_table_count_label);
		tv.setText("训练中 " + String.valueOf(count) + " / " + String.valueOf(max));
		tv = (TextView) mActivity.findViewById(R.id.item_table_money_label);
		tv.setText(Util.toMoneyFormat(PrefDAO.getMoney(mActivity)) + "G");
	}

	/**
	 * 1 番号順, 2 レア度の高い順, 3 寿命(訓練時間)の短い順。同じ値は番号順。
	 */
	public void sortByType(int type) {
		// mItems is the list handed to the adapter, so sorting it in place and then notifying the
		// adapter redraws the rows in the new order.
		sortItems(type);
		mAdapter.notifyDataSetChanged();
	}

	private void sortItems(int type) {
		sortIds(mActivity, mItems, type);
	}

	/** 所持キャラ(レベル1以上)のID (パーティー編成と共通) */
	static ArrayList<Integer> ownedIds(Context ctx) {
		// Only characters with a saved level above 0 are kept. An empty CSV, or no owned
		// character, gives an empty list.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		SparseArray<ItemCSV._Item> all = ItemCSV.getInstance(ctx).getAll();
		for (int i = 0; i < all.size(); i++) {
			int id = all.valueAt(i).getItemId();
			if (PrefDAO.getCharaLv(ctx, id) > 0) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** 所持キャラのIDの並べ替え (パーティー編成と共通) */
	static void sortIds(Context ctx, ArrayList<Integer> ids, int type) {
		final ItemCSV csv = ItemCSV.getInstance(ctx);
		Comparator<Integer> comparator;
		switch (type) {
		case 2:
			comparator = new Comparator<Integer>() {
				public int compare(Integer id1, Integer id2) {
					// Rarity goes from high to low. Example: rare 3 vs rare 1 gives 1 - 3 = -2, so
					// the rare-3 ID comes first. Equal rarity falls back to the smaller ID first.
					int r = csv.get(id2).getRare() - csv.get(id1).getRare();
					return r != 0 ? r : id1 - id2;
				}
			};
			break;
		case 3:
			comparator = new Comparator<Integer>() {
				public int compare(Integer id1, Integer id2) {
					// Float.compare puts the shorter training time first. Example: 1.5 vs 2.0
					// gives a negative result. Equal times fall back to ID order.
					int r = Float.compare(csv.get(id1).getLifeSpan(), csv.get(id2).getLifeSpan());
					return r != 0 ? r : id1 - id2;
				}
			};
			break;
		// Type 1, and any type other than 2 or 3, sorts by ascending ID.
		default:
			comparator = new Comparator<Integer>() {
				public int compare(Integer id1, Integer id2) {
					return id1 - id2;
				}
			};
			break;
		}
		// Collections.sort sorts the caller's list in place and is stable. Every comparator
		// already breaks ties by ID.
		Collections.sort(ids, comparator);
	}

	@Override
	public void destroy() {
		// The mDestroyed flag makes a second destroy call do nothing. The controller is destroyed
		// before the base class releases the views.
		if (!mDestroyed) {
			if (mController != null) {
				mController.destroy();
				mController = null;
			}
			super.destroy();
		}
	}
}
