/*
 * Builds one grid cell per owned character ID: thumbnail, name with level, and a marker when the
 * ID is in mPartyEditView.editIds. A tap on the cell background passes the ID to
 * PartyEditView.onCharaSelected. That method changes editIds and calls notifyDataSetChanged, so
 * each cell's marker is bound again from the new party. mPartyEditView is read during every bind,
 * not only on a tap. PartyEditView sets it before it attaches the adapter to the grid.
 */
package com.norreto.game.view.listview.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.csv.ItemCSV;
import com.norreto.game.view.gallery.GalleryView;
import com.norreto.game.view.myroom.PartyEditView;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.view.AdapterBase;

import java.util.List;

/**
 * Grid adapter for the party edit. Each item is an item ID; a tap hands it to mPartyEditView,
 * which must be set before any cell is tapped.
 */
public class PartyEditAdapter extends AdapterBase<Integer> {

	public PartyEditView mPartyEditView;

	/* コンストラクタ */
	public PartyEditAdapter(Context context, int textViewResourceId,
			List<Integer> items) {
		super(context, textViewResourceId, items);

		// The cell background is decoded once and reused for every cell through mBitmapList.
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_item_cell2);
		mBitmapList.put(R.drawable.bg_item_cell2, bm);
	}

	/* セルを描画するたびに呼ばれるメソッド */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Activity act = (Activity) mContext;
		View v = convertView;
		// A reused cell has every view set again below, including the marker label and the click
		// listener.
		if (v == null) {
			v = mInflater.inflate(R.layout.listview_party_edit_list, null);
		}

		// データを取得
		final int itemId = mItems.get(position);
		ItemCSV._Item it = ItemCSV.getInstance(mContext).get(itemId);
		int lv = PrefDAO.getCharaLv(mContext, itemId);

		// 背景(タップで編成)
		Bitmap bm = mBitmapList.get(R.drawable.bg_item_cell2);
		ImageView background = (ImageView) v.findViewById(R.id.background_party_edit_listview);
		background.setImageBitmap(bm);
		Util.setPosition(act, background, 5, 5);
		Util.setImageSize(act, background, 150, 190);
		// The contains check stops a recycled cell's ImageView from being added to mImageViewList
		// twice.
		if (!mImageViewList.contains(background)) {
			mImageViewList.add(background);
		}
		// The listener is replaced on every bind so a recycled cell picks the character it now shows.
		background.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPartyEditView.onCharaSelected(itemId);
			}
		});

		// キャラ画像 (img_itemNN_thumb)
		bm = Util.getBitmap(mContext, mBitmapList, GalleryView.thumbResId(mContext, itemId));
		ImageView img = (ImageView) v.findViewById(R.id.party_edit_thumb_image);
		img.setImageBitmap(bm);
		Util.setPosition(act, img, 20, 15);
		Util.setImageSize(act, img, 120, 120);
		if (!mImageViewList.contains(img)) {
			mImageViewList.add(img);
		}

		// 名前とレベル
		TextView label = (TextView) v.findViewById(R.id.party_edit_list_title_label);
		// The newline puts the level on a second line inside the same label, for example
		// "name\nLv.3".
		label.setText(it.getItemName() + "\nLv." + String.valueOf(lv));
		Util.setPosition(act, label, 5, 135);
		Util.setImageSize(act, label, 150, 60);

		// 編成中の印
		label = (TextView) v.findViewById(R.id.party_edit_list_selected_label);
		// The marker follows editIds as it is at bind time. An ID that editIds holds is marked,
		// and every other cell, including a recycled cell that was marked before, has its text
		// cleared.
		if (mPartyEditView.editIds.contains(itemId)) {
			label.setText("编入中");
		} else {
			label.setText("");
		}
		Util.setPosition(act, label, 5, 5);
		Util.setImageSize(act, label, 150, 40);

		return v;
	}
}
