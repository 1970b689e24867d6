/*
 * Builds each row of the stage selection list and starts a battle when a row's background is
 * tapped. The constructor decodes four bitmaps once into mBitmapList. getView picks the stage from
 * StageCSV's normal or special table according to a PrefDAO flag, then shows title, description,
 * stamina cost and overlay badges at fixed layout coordinates. Badges are hidden by sizing them to
 * zero, not by changing visibility. stageListView must be assigned before any row is tapped.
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
import com.norreto.game.db.csv.StageCSV;
import com.norreto.game.view.game.StageListView;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.view.AdapterBase;

import java.util.List;

public class StageListAdapter extends AdapterBase<Integer> {

	// 行タップ時にバトルを開始するビュー
	public StageListView stageListView = null;

	/**
	 * コンストラクタ
	 * @param context
	 * @param textViewResourceId
	 * @param items
	 */
	public StageListAdapter(Context context, int textViewResourceId,
			List<Integer> items) {
		super(context, textViewResourceId, items);

		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		// リストに使う背景画像を読み込む
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bg_stage_cell2, opt);
		mBitmapList.put(R.drawable.bg_stage_cell2, bm);

		bm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.img_clear, opt);
		mBitmapList.put(R.drawable.img_clear, bm);

		bm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.img_new, opt);
		mBitmapList.put(R.drawable.img_new, bm);

		bm = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.bg_stage_cell3, opt);
		mBitmapList.put(R.drawable.bg_stage_cell3, bm);
	}

	/* 行を描画するたびに呼ばれるメソッド */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Activity act = (Activity) mContext;
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.listview_stage_list, null);
		}

		// データを取得
		int id = mItems.get(position);
		// The special-stage flag is read on every bind, so the same id can map to a different
		// table once the flag changes; special stages never show the clear or new badges.
		boolean isSp = PrefDAO.isSpStage(mContext);
		final StageCSV._Stage s = (isSp) ? StageCSV.getInstance(mContext).getSp(id) : StageCSV.getInstance(mContext).get(id);

		// .csvから取得したデータを分割
		final String title = s.title;
		final String desc = s.desc;
		final int stamina = s.needStamina;
		// Progress is looked up by the stage row's own id.
		final boolean isClear = PrefDAO.isStageClear(mContext, s.id);
		final boolean isChallenged = PrefDAO.isStageChallenged(mContext, s.id);
		final int getBushoId = s.getBushoId;
		// Any nonzero value counts as enabled.
		final boolean isWeakPointEnable = (s.isWeakPointEnable == 0) ? false : true;

		// リストの背景画像
		Bitmap bm = mBitmapList.get(R.drawable.bg_stage_cell2);
		ImageView background = (ImageView) v.findViewById(R.id.background_stage_listview);
		background.setImageBitmap(bm);
		Util.setImageSize(act, background, 640, 170);
		if (!mImageViewList.contains(background)) {
			mImageViewList.add(background);
		}
		// A new listener replaces the old one on every bind, so a recycled row starts the battle
		// for the stage it now shows.
		background.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				stageListView.goBattle(s);
			}
		});

		TextView label = (TextView) v.findViewById(R.id.stage_title_label);
		label.setText(title);
		Util.setImageSize(act, label, 400, 40);
		Util.setPosition(act, label, 108, 52);

		// データの描画 説明
		TextView descLabel = (TextView) v.findViewById(R.id.stage_desc_label);
		// A getBushoId of zero or less means the stage grants no companion. If the companion it
		// grants is already owned, a note replaces the description.
		if (getBushoId > 0 && PrefDAO.isSavedItem(mContext, getBushoId)) {
			descLabel.setText("※已经成为伙伴了。");
		} else {
			descLabel.setText(desc);
		}
		Util.setImageSize(act, descLabel, 420, 40);
		Util.setPosition(act, descLabel, 110, 92);

		TextView staminaLabel = (TextView) v
				.findViewById(R.id.stage_stamina_label);
		staminaLabel.setText("耐力:" + String.valueOf(stamina));
		Util.setImageSize(act, staminaLabel, 200, 40);
		Util.setPosition(act, staminaLabel, 360, 50);

		bm = mBitmapList.get(R.drawable.img_clear);
		ImageView clear = (ImageView) v
				.findViewById(R.id.stage_list_clear_image);
		clear.setImageBitmap(bm);
		// A zero size hides the badge while it stays in the layout; for example, a cleared normal
		// stage gets 480x128, but the same stage in special mode gets 0x0.
		if (isClear && !isSp) {
			Util.setImageSize(act, clear, 480, 128);
		} else {
			Util.setImageSize(act, clear, 0, 0);
		}
		if (!mImageViewList.contains(clear)) {
			mImageViewList.add(clear);
		}

		bm = mBitmapList.get(R.drawable.img_new);
		ImageView newImage = (ImageView) v
				.findViewById(R.id.stage_list_new_image);
		newImage.setImageBitmap(bm);
		// The new badge uses the challenged flag, not the clear flag, so it shows only for stages
		// never attempted.
		if (!isChallenged && !isSp) {
			Util.setImageSize(act, newImage, 480, 128);
		} else {
			Util.setImageSize(act, newImage, 0, 0);
		}
		if (!mImageViewList.contains(newImage)) {
			mImageViewList.add(newImage);
		}

		// 弱点が有効なステージなら表示
		bm = mBitmapList.get(R.drawable.bg_stage_cell3);
		// The variable is reused for the weak-point overlay, which covers the full 640x170 cell
		// like the background.
		newImage = (ImageView) v.findViewById(R.id.stage_list_weak_point);
		newImage.setImageBitmap(bm);
		if (isWeakPointEnable) {
			Util.setImageSize(act, newImage, 640, 170);
		} else {
			Util.setImageSize(act, newImage, 0, 0);
		}
		if (!mImageViewList.contains(newImage)) {
			mImageViewList.add(newImage);
		}

		return v;
	}
}
