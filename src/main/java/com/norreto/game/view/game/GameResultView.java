/*
 * Builds the result screen after a stage ends and applies its rewards to saved data in the same
 * pass. It reads the outcome and current stage from PrefDAO and looks the stage up in the normal
 * or special stage table. Before any view is drawn, it updates stage progress, rolls for a
 * character joining and adds prize money. The win, lose and character-won cases then decide which
 * background, character image, text and ad are shown or shrunk to zero size. The controller is set
 * up last, once every view has been placed.
 */
package com.norreto.game.view.game;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.norreto.game.controller.game.GameResultViewController;
import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.Sound;
import com.norreto.game.db.csv.ItemCSV;
import com.norreto.game.db.csv.StageCSV;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.AdWebView;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.Locale;
import java.util.Random;

/**
 * result画面
 */
public class GameResultView extends ViewBase {
	private ControllerBase mController;

	@Override
	public void setup(Activity activity, IViewGroup parent, ViewGroup container) {
		mActivity = activity;
		mParent = parent;
		mContainer = container;

		mController = new GameResultViewController();

		// 画面の View を設定する
		View.inflate(activity, R.layout.game_result, container);

		Resources res = mActivity.getResources();

		// ロードに必要な変数
		Bitmap bmp;
		ImageView imageView;
		String tmp;

		// create new random
		Random randomGenerator = new Random();

		// Special stages come from a separate table via getSp and never advance the unlocked-stage
		// counter below.
		boolean isSp = PrefDAO.isSpStage(mActivity);
		// 1 means the stage was won; any other value is handled as a loss throughout this method.
		int current_stage_result =PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_CURRENT_STAGE_WIN");
		// 所持金をゲット
		int moneyStock = PrefDAO.getMoney(mActivity);
		// 現在の処理のステージIDを取得
		int currentStageId = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_CURRENT_STAGE_ID");

		final StageCSV._Stage stage = isSp ? StageCSV.getInstance(mActivity)
				.getSp(currentStageId) : StageCSV.getInstance(mActivity)
				.get(currentStageId);
		int gameReward = stage.getMoney; // 報酬金
		int itemBushoId = stage.getBushoId; // 武将
		int bushoGetRate = stage.getBushoPer; // 武将出現率
		String stageTitle = stage.title; // タイトル

		// アイテムをゲットするかどうかのチェック
		int random = randomGenerator.nextInt(100) + 1;

		int bushoLevel = PrefDAO.getCharaLv(mActivity, itemBushoId); // 武将レベル
		boolean isRewardGet = false; // 武将ゲットするかどうか

		boolean isSmallAdShow = true;
		String rewardText = "";
		String rewardMessage = "";

		Log.v("TEST", "成为伙伴" + String.valueOf(itemBushoId) + "  几率"
				+ String.valueOf(bushoGetRate) + "%   这次"
				+ String.valueOf(random));
		// The fuel value is cleared every time a result is shown, win or lose.
		PrefDAO.setValueWithKey(mActivity,
				"SAVED_KEY_CURRENT_FUEL", 0);
		
		// ステージをクリアをセットs
		if (!PrefDAO.isStageClear(mActivity, currentStageId)
				&& current_stage_result == 1 && !isSp) {
			// Runs only on the first win of a normal stage, so replaying a cleared stage does not
			// raise the reachable-stage limit again; the limit grows by one from its saved value,
			// not from this stage's ID.
			int clear_stage_max = PrefDAO.getValueWithKey(mActivity,
					"SAVED_KEY_CURRENT_CAN_GO_STAGE_ID");
			// 現在のクリア可能ステージIDを保存
			PrefDAO.setValueWithKey(mActivity,
					"SAVED_KEY_CURRENT_CAN_GO_STAGE_ID",
					clear_stage_max + 1);
			PrefDAO.setStageClear(mActivity, currentStageId, true);
		}
		
		int is_use_hamball = PrefDAO.getValueWithKey(mActivity,
				"SAVED_KEY_IS_USE_HAMBALL");
		
		// The roll above is 1 to 100 and must be below the stage rate, so with rate 30 a normal
		// roll succeeds only on 1 to 29; a ball flag of 1 forces the roll to 0, which beats any
		// rate above 0.
		if (is_use_hamball == 1) {
			random = 0; // ボルをを使う場合
		}
		// 武将がゲット出来るかどうかのチェック
		if (bushoLevel == 0 && random < bushoGetRate
				&& itemBushoId != 0 && current_stage_result == 1) { // 武将を取れたとき
			// The ball flag is cleared only when a character actually joins; after a failed roll
			// it stays set for the next result.
			PrefDAO.setValueWithKey(mActivity,
					"SAVED_KEY_IS_USE_HAMBALL", 0);
			// Drives the later layout choices: the large background, the character image and
			// comment, and hiding the small ad.
			isRewardGet = true;
			
			Log.v("TEST", "成为伙伴！！！" + String.valueOf(itemBushoId)
					+ "  几率" + String.valueOf(bushoGetRate) + "%   这次"
					+ String.valueOf(random));
			// Level 1 marks the character as owned, which is what the bushoLevel == 0 check above
			// tests, so a character can join only once.
			PrefDAO.setCharaLv(mActivity, itemBushoId, 1);
			// アルバムフラグを立てる
			PrefDAO.setSavedItem(mActivity, itemBushoId, true);
			((GameViewGroup) mParent).setNewIcon();
			Sound.seCorrect4.start();
			tmp = ItemCSV.getInstance(mActivity).get(itemBushoId)
					.getItemName();

			rewardText = tmp + "成为了伙伴。";
			rewardMessage = ItemCSV.getInstance(mActivity).get(
					itemBushoId).getGetComment();

			{
				// Reports the character gain as an ItemGet event labelled with the item ID, e.g.
				// ItemId12.
				final String ITEM_TOUCH_LABEL = "ItemId" + itemBushoId;
				final Tracker tracker = GoogleAnalytics.getInstance(
						mActivity).getTracker(
						mActivity.getString(R.string.ga_traking_id));
				tracker.send(MapBuilder.createEvent(
						mActivity.getPackageName(), "ItemGet",
						ITEM_TOUCH_LABEL, null).build());
			}
		}
		// Prize is 80% of the stage reward plus a random part below the remaining 20%: a reward of
		// 100 gives 80 + 0..19, so 80 to 99 gold. It is paid on a loss as well as a win.
		int returnMoney = (int) (gameReward * 0.8) + new Random().nextInt((int) (gameReward*0.2));
		PrefDAO.setMoney(mActivity, moneyStock+returnMoney);
		Log.v("TEST", "钱" + String.valueOf(moneyStock) +" + "+String.valueOf( returnMoney)+"  = " +  String.valueOf(returnMoney+moneyStock));

		// 背景画像を設定
		int bgId;
		// Three backgrounds: a win with a new character, a plain win, and a loss; only the first
		// also turns the small ad off.
		if (current_stage_result == 1) {
			if (isRewardGet) {
				bgId = R.drawable.bg_result_win;
				isSmallAdShow = false;
			} else {
				bgId = R.drawable.bg_result_win2;
			}
		} else {
			bgId = R.drawable.bg_result_lose;
		}
		bmp = BitmapFactory.decodeResource(res, bgId);
		// Each decoded bitmap and its ImageView are recorded in the ViewBase lists.
		mBitmapList.put(bgId, bmp);
		imageView = (ImageView) activity.findViewById(R.id.bg_resut);
		imageView.setImageBitmap(bmp);
		mImageViewList.add(imageView);
		Util.setPosition(activity, imageView, 0, 0);
		Util.setImageSize(activity, imageView, 640, 960);

		// 入手した武将の背景
		bmp = BitmapFactory.decodeResource(res, R.drawable.bg_result_win3);
		mBitmapList.put(R.drawable.bg_result_win3, bmp);
		imageView = (ImageView) activity
				.findViewById(R.id.resut_get_item_image_bg);
		mImageViewList.add(imageView);
		if (isRewardGet) {
			imageView.setImageBitmap(bmp);
			Util.setPosition(activity, imageView, 0, 380);
			Util.setImageSize(activity, imageView, 640, 500);
		} else {
			// Without a reward the character backdrop stays in the layout but is sized to zero,
			// which hides it.
			Util.setImageSize(activity, imageView, 0, 0);
			Util.setPosition(activity, imageView, 0, 0);
		}

		// 入手した武将の画像とコメント
		int thumbId = res.getIdentifier("img_item"
				+ String.format(Locale.US, "%1$02d", itemBushoId)
				+ "_thumb", "drawable", mActivity.getPackageName());
		// The thumbnail is looked up by resource name with the ID zero-padded to two digits, e.g.
		// ID 7 gives img_item07_thumb; it is decoded even when no character joined.
		bmp = BitmapFactory.decodeResource(res, thumbId);
		mBitmapList.put(thumbId, bmp);
		imageView = (ImageView) activity
				.findViewById(R.id.resut_get_item_image);
		mImageViewList.add(imageView);
		if (isRewardGet) {
			imageView.setImageBitmap(bmp);
			Util.setPosition(activity, imageView, 140, 480);
			Util.setImageSize(activity, imageView, 360, 360);
			TextView commentTextView = (TextView) mActivity
					.findViewById(R.id.result_get_comment);
			commentTextView.setText(rewardMessage);
			Util.setPosition(activity, commentTextView, 60, 410);
			Util.setImageSize(activity, commentTextView, 520, 88);
		} else {
			Util.setImageSize(activity, imageView, 0, 0);
			Util.setPosition(activity, imageView, 640, 960);
		}

		// リザルトテキストを設定
		TextView descriptionTextView = (TextView) mActivity
				.findViewById(R.id.result_description);
		// A win shows the stage title, the money actually paid and, if a character joined, its
		// join line.
		if (current_stage_result == 1) { // 成功
			tmp = "[" + stageTitle + "]，战胜此对手！\n" + String.valueOf(returnMoney)
					+ "G入手！\n" + rewardText;
			descriptionTextView.setText(tmp);
		} else {
			// 負け
			String[] hintTexts = { 
					"将圆球以横向・纵向・斜向三方向连接之后\n角色会出击。" + "\n" + "连接更多圆球之后能力会增强！", 
					"每名角色能够攻击的距离\n都有所不同！", 
					"通关之后$能够获得金钱。\n说不定还会有角色\n加入的关卡!?", 
					"在无论如何都赢不了的时候，\n就在之前的关卡中攒钱\n训练角色吧。", 
					"在攒够钱，\n在商店中购买道具之后，\n能够让游戏更加有利的进行哦。", 
					"拥有技能的角色在消除圆球之后\n能够积攒技能量表。", 
					"攻击距离较长的角色\n无法保护城池哦。", 
					"在连接多个圆球之后，\n角色的能力值会提升！\n尽量多连接一些吧。", 
					"每天都登录之后\n能够获得奖励!!\n不要忘记启动游戏哦。", 
					"在训练时分享画面的话，\n可以跳过训练时间哦。", 
					"每个角色\n技能累积的速度都不同哦。\n在队伍组编画面进行确认吧！", 
					"如果只消掉两个圆球的话，\n角色是无法出击的，请多加注意。\n技能量表会累积哦！", 
					"每个角色\n技能累积的速度都不同哦。\n在队伍组编画面进行确认吧！" };

			// From stage 5 on a random hint is chosen; stages 1 to 4 get a fixed hint at index ID
			// minus one, e.g. stage 3 shows the third hint.
			if (currentStageId >= 5) {
				descriptionTextView.setText(hintTexts[(randomGenerator
						.nextInt(hintTexts.length))]);
			} else {
				descriptionTextView.setText(hintTexts[currentStageId-1]);
			}
		}

		Util.setPosition(activity, descriptionTextView, 60, 124);
		Util.setImageSize(activity, descriptionTextView, 560, 252);

		AdWebView wv = (AdWebView) activity.findViewById(R.id.webview_game_result);
		
		// The ad uses the area where the character image goes, so it is shown only when no
		// character joined and is otherwise zero-sized and moved aside.
		if (isSmallAdShow) {
			Util.setupWebView(activity, wv, R.string.ad09, 600);
			Util.setImageSize(activity, wv, 600, 500);
			Util.setPosition(activity, wv, 20, 390);
		} else {
			Util.setImageSize(activity, wv, 0, 0);
			Util.setPosition(activity, wv, 640, 960);
		}

		bmp = BitmapFactory.decodeResource(res, R.drawable.btn_close);
		mBitmapList.put(R.drawable.btn_close, bmp);
		imageView = (ImageView) activity
				.findViewById(R.id.game_result_close_button);
		imageView.setImageBitmap(bmp);
		imageView.setColorFilter(null);
		mImageViewList.add(imageView);
		Util.setPosition(activity, imageView, 0,
				890);
		Util.setImageSize(activity, imageView, 640, 70);

		// ボタンのコントローラをセットアップ
		mController.setup(activity, parent, this);
	}
}
