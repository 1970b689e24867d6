/*
 * Edits a five-slot party held in editIds, a copy of the saved party IDs in which 0 means an empty
 * slot. setup lays out the five slots and shows the owned characters, sorted by ID, in a
 * PartyEditAdapter grid. A tap on a cell calls onCharaSelected, which adds or removes the
 * character in editIds and then redraws both the slots and the grid markers. updateSlots reads
 * editIds entries 0 to 4, so the copied list must hold at least five entries.
 */
package com.norreto.game.view.myroom;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norreto.game.controller.myroom.PartyEditViewController;
import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.Sound;
import com.norreto.game.db.csv.ItemCSV;
import com.norreto.game.view.gallery.GalleryView;
import com.norreto.game.view.listview.adapter.PartyEditAdapter;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

import java.util.ArrayList;

/**
 * Party edit: five slots over a grid of the owned characters. A tap on a character puts it in the
 * first empty slot, or takes it out when it is already in the party. PartyEditViewController saves
 * editIds on close.
 */
public class PartyEditView extends ViewBase {

	/**
	 * The four arrays run in parallel: index i holds the frame, thumbnail, name and status views
	 * of slot i, from 0 to 4.
	 */
	private static final int[] FRM_IDS = { R.id.party_edit_charas_frm1, R.id.party_edit_charas_frm2,
			R.id.party_edit_charas_frm3, R.id.party_edit_charas_frm4, R.id.party_edit_charas_frm5 };
	private static final int[] THUMB_IDS = { R.id.party_edit_charas_thumb1, R.id.party_edit_charas_thumb2,
			R.id.party_edit_charas_thumb3, R.id.party_edit_charas_thumb4, R.id.party_edit_charas_thumb5 };
	private static final int[] NAME_IDS = { R.id.party_edit_char_name1, R.id.party_edit_char_name2,
			R.id.party_edit_char_name3, R.id.party_edit_char_name4, R.id.party_edit_char_name5 };
	private static final int[] STATUS_IDS = { R.id.party_edit_char_status1, R.id.party_edit_char_status2,
			R.id.party_edit_char_status3, R.id.party_edit_char_status4, R.id.party_edit_char_status5 };

	/**
	 * 編集中のパーティー(5枠、0 は空き)
	 */
	public ArrayList<Integer> editIds;

	private ControllerBase mController;
	private PartyEditAdapter mAdapter;
	private ArrayList<Integer> mItems;

	@Override
	public void setup(Activity act, IViewGroup parent, ViewGroup container) {
		mActivity = act;
		mParent = parent;
		mContainer = container;

		mController = new PartyEditViewController();

		// A copy, so the saved party changes only when the controller stores it.
		editIds = new ArrayList<Integer>(PrefDAO.getPartyIds(act));

		View.inflate(act, R.layout.party_edit, container);

		// ヘッダ
		setImage(R.id.party_edit_header, R.drawable.header_party, 0, 0, 640, 88);
		// パーティー枠の背景
		setImage(R.id.party_edit_charas_bg, R.drawable.bg_party, 0, 88, 640, 212);

		// 5つの枠
		for (int i = 0; i < 5; i++) {
			// Slots are 120 wide and start 126 apart. Example: slot 4 starts at x = 8 + 4 × 126 =
			// 512 and ends at 632, inside the 640-wide screen.
			int x = 8 + i * 126;
			setImage(FRM_IDS[i], R.drawable.bg_item_cell1, x, 100, 120, 120);

			ImageView iv = (ImageView) act.findViewById(THUMB_IDS[i]);
			// Each thumbnail is added here once. setup runs once for each view instance.
			mImageViewList.add(iv);
			Util.setPosition(act, iv, x + 5, 105);
			Util.setImageSize(act, iv, 110, 110);

			TextView tv = (TextView) act.findViewById(NAME_IDS[i]);
			Util.setPosition(act, tv, x, 224);
			Util.setImageSize(act, tv, 120, 32);

			tv = (TextView) act.findViewById(STATUS_IDS[i]);
			Util.setPosition(act, tv, x, 258);
			Util.setImageSize(act, tv, 120, 32);
		}
		// The slots are filled from editIds before the grid exists, because updateSlots uses only
		// editIds and the slot views.
		updateSlots();

		// ソートボタン
		setImage(R.id.sort1_button, R.drawable.btn_sort_no_on, 10, 310, 150, 60);
		setImage(R.id.sort2_button, R.drawable.btn_sort_rare_on, 170, 310, 150, 60);
		setImage(R.id.sort3_button, R.drawable.btn_sort_life_on, 330, 310, 150, 60);

		// 所持キャラ(レベル1以上)のグリッド
		mItems = ItemTableView.ownedIds(act);
		sortItems(1);

		mAdapter = new PartyEditAdapter(act, R.layout.listview_party_edit_list, mItems);
		// This link is set before setAdapter because the adapter reads editIds while it binds the
		// first cells.
		mAdapter.mPartyEditView = this;
		GridView grid = (GridView) act.findViewById(R.id.party_edit_grid);
		grid.setAdapter(mAdapter);
		Util.setImageSize(act, grid, 640, 500);
		Util.setPosition(act, grid, 0, 380);

		// 閉じるボタン
		setImage(R.id.party_edit_close_button, R.drawable.btn_close, 0, 890, 640, 70);

		mController.setup(act, parent, this);
	}

	/**
	 * Called by PartyEditAdapter when a character is tapped. Taking one out moves the later
	 * members forward, so the party stays packed from slot 1 (the battle reads slots 1 to 3
	 * without checks).
	 */
	public void onCharaSelected(int itemId) {
		// indexOf finds the first slot holding this ID. If the ID is absent it returns -1, which
		// selects the add branch.
		int index = editIds.indexOf(itemId);
		if (index >= 0) {
			// 外す
			Sound.seBtnNegative.start();
			// remove(int) removes by position, not by value. Example: [3, 7, 9, 0, 0] with 7
			// tapped becomes [3, 9, 0, 0] and then, after add(0), [3, 9, 0, 0, 0].
			editIds.remove(index);
			// Appending a 0 keeps the list at five entries, which updateSlots needs.
			editIds.add(0);
		}
		else {
			// 最初の空き枠に入れる
			int empty = -1;
			for (int i = 0; i < editIds.size(); i++) {
				// Any entry of 0 or below counts as an empty slot.
				if (editIds.get(i) <= 0) {
					empty = i;
					break;
				}
			}
			// With no empty slot the method returns early, and editIds, the slots and the grid
			// stay as they were.
			if (empty < 0) {
				Sound.seBtnError.start();
				Toast.makeText(mActivity, "队伍已经满了。", Toast.LENGTH_SHORT).show();
				return;
			}
			Sound.seBtnPositive.start();
			editIds.set(empty, itemId);
		}
		updateSlots();
		// The grid is notified so every cell binds its marker again from the changed editIds.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * 5つの枠の表示を editIds に合わせる
	 */
	private void updateSlots() {
		ItemCSV csv = ItemCSV.getInstance(mActivity);
		for (int i = 0; i < 5; i++) {
			int id = editIds.get(i);
			ImageView iv = (ImageView) mActivity.findViewById(THUMB_IDS[i]);
			TextView name = (TextView) mActivity.findViewById(NAME_IDS[i]);
			TextView status = (TextView) mActivity.findViewById(STATUS_IDS[i]);
			// Only IDs above 0 are looked up in the CSV. An empty slot gets its thumbnail, name
			// and level cleared, so a removed character does not stay on screen.
			if (id > 0) {
				iv.setImageBitmap(Util.getBitmap(mActivity, mBitmapList, GalleryView.thumbResId(mActivity, id)));
				name.setText(csv.get(id).getItemName());
				status.setText("Lv." + String.valueOf(PrefDAO.getCharaLv(mActivity, id)));
			}
			else {
				iv.setImageBitmap(null);
				name.setText("");
				status.setText("");
			}
		}
	}

	/**
	 * 1 番号順, 2 レア度の高い順, 3 寿命(訓練時間)の短い順。同じ値は番号順。
	 */
	public void sortByType(int type) {
		sortItems(type);
		mAdapter.notifyDataSetChanged();
	}

	private void sortItems(int type) {
		// mItems is the list shared with the grid adapter, so sortByType only needs to notify it
		// after this call.
		ItemTableView.sortIds(mActivity, mItems, type);
	}

	@Override
	public void destroy() {
		// The same guard as in ItemTableView: a repeated destroy call does nothing, and the
		// controller is released before the base class.
		if (!mDestroyed) {
			if (mController != null) {
				mController.destroy();
				mController = null;
			}
			super.destroy();
		}
	}
}
