/*
 * Runs the area map screen. It has thirteen map buttons that open the stage list for an area, a
 * hamster-ball button that spends one stored ball and sets a use flag, and a stamina readout
 * refreshed on a timer. setup may first show one dialog: a resume offer when saved fuel is above
 * zero, otherwise possibly a review prompt. It then starts a 500 ms timer whose ticks post
 * updateLabels to mHandler. updateLabels recovers stamina from elapsed time and redraws the
 * labels, and destroy stops the timer and detaches the listeners.
 */
package com.norreto.game.controller.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.Sound;
import com.norreto.game.view.game.AreaView;
import com.norreto.game.view.game.GameViewGroup;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("DefaultLocale")
public class AreaViewController extends ControllerBase {

	private static Resources res;
	private Timer timer = new Timer();
	final int INTERVAL_PERIOD = 500;
	/**
	 * Created with no Looper argument, so it posts to the looper of the thread that constructs
	 * this controller; timer ticks use it to move updateLabels off the timer thread.
	 */
	Handler mHandler = new Handler();
	/**
	 * Set first in destroy; updateLabels checks it, so a refresh already posted to the handler
	 * does nothing once the controller is torn down.
	 */
	boolean isDestroy = false;
	
	int count = 0;

	@Override
	public void setup(Activity act, IViewGroup parent, ViewBase view) {
		mActivity = act;
		mParent = parent;
		mView = view;
		res = mActivity.getResources();
		setupMapButton();
		setupHamBallButton();
		// A saved fuel above zero marks a battle left unfinished and decides which of the two
		// dialogs, if any, appears.
		int fuel = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_CURRENT_FUEL");
		// 戦闘続きから再開
		final int stage = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_CURRENT_STAGE_ID");
		if ( fuel > 0 ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("战斗中断了。");
			builder.setCancelable(false);
			builder.setMessage("要挑战上次的战斗吗？\n※数据不会复原，\n将会从最初开始。");
			builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Sound.seBtnNegative.start();
					// Answering no clears the saved fuel, so the resume offer does not come back
					// on the next setup.
					PrefDAO.setValueWithKey(mActivity, "SAVED_KEY_CURRENT_FUEL", 0);
				}
			});
			builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Sound.seBtnNegative.start();
					// Writes back the stage id read when setup started, then goes straight to the
					// game scene.
					PrefDAO.setValueWithKey(mActivity, "SAVED_KEY_CURRENT_STAGE_ID", stage);
					((GameViewGroup)mParent).changeToView(GameViewGroup.SCENE_GAME, mView);
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			// 未レビューで一定ステージ以上なら、起動回数に応じてレビューを依頼
			int canGoStageId = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_CURRENT_CAN_GO_STAGE_ID");
			int isReviewed = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_REVIEWD");
			// The review prompt only considers players who have not reviewed and whose reachable
			// stage id is above 6.
			if ( isReviewed == 0 && canGoStageId > 6 ) {
				int launchCount = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_LAUNCH_COUNT");
				launchCount++;
				// On successive qualifying setups the stored count goes 0, 1, 2; on the third it
				// would reach 3, so it is reset to 0 and the prompt shows, giving one prompt per
				// three entries.
				if ( launchCount < 3 ) {
					PrefDAO.setValueWithKey(mActivity, "SAVED_KEY_LAUNCH_COUNT", launchCount);
				} else {
					PrefDAO.setValueWithKey(mActivity, "SAVED_KEY_LAUNCH_COUNT", 0);
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle("★获得稀有角色★");
					builder.setMessage("只要写下评价，\n均可以获得稀有角色！");
					builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Sound.seBtnNegative.start();
						}
					});
					builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								Uri uri = Uri.parse(mActivity.getString(R.string.review_url));
								//URLを開くためのIntentを作成
								Intent i = new Intent(Intent.ACTION_VIEW, uri);
								//Intentを発行して目的の画面へ遷移
								mActivity.startActivityForResult(i, 997);
							} catch (Exception e) {}
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}

		
		// The first tick runs at once (delay 0), then every INTERVAL_PERIOD ms at a fixed rate, on
		// the Timer's own background thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {	

				count = 0;
				
				// destroy may null the handler while this tick runs on the timer thread
				Handler handler = mHandler;
				if (handler == null) return;
				handler.post(new Runnable() {
					@Override
					public void run() {
						updateLabels();
					}
				});
			}
		}, 0, INTERVAL_PERIOD);  // スレッド処理設定
		
	}
	
	public void updateLabels() {
		if ( isDestroy == false ) {
			double currentTimeStamp = System.currentTimeMillis();
			// スタミナのラベル
			int current   = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_CURRENT_STAMINA");
			int max       = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_STAMINA_MAX");
			// 回復まで
			TextView ato = (TextView)mActivity.findViewById(R.id.area_ato_label);
			if ( ato != null ) {
				// Below max, stamina is recovered from wall-clock time. With a recover time of 300
				// s (300000 ms), a diff of 650000 gives loop 2 and amari 50000. Current 3 of max
				// 10 becomes 5, the last-recover time moves to now minus 50000, and 250 s are
				// left, shown as 04:10. If max is reached first, the leftover loops are dropped.
				if ( current < max ) {
					double lastStaminaRecoverTime = PrefDAO.getLastStaminaRecoverTime(mActivity);
					// 回復時間を取得
					double staminaRecoverTime = (res.getInteger(R.integer.STAMINA_RECOVER_TIME) * 1000);
					// 差を取得
					double diff = currentTimeStamp - lastStaminaRecoverTime;
					// 回復回数
					int loop = (int)(diff / staminaRecoverTime);
					// 現時点の溢れ
					double amari = (diff - loop * staminaRecoverTime);
					
					// 元気を回復する
					while ( loop > 0 && current < max ) {
						current ++;
						PrefDAO.setValueWithKey(mActivity, "SAVED_KEY_CURRENT_STAMINA", current);
						loop--;
					}
					
					// 元気溢れ時間を戻す
					PrefDAO.setLastStaminaRecoverTime(mActivity, currentTimeStamp - amari);
					
					// Seconds until the next point: one full period minus the part already
					// elapsed, truncated toward zero.
					int atoL = (int)((staminaRecoverTime - amari) / 1000);
					ato.setText("还剩 " + getTimerFormat(atoL));
				} else {
					// MAXにしてるため、最後の回復時間を保存する。
					PrefDAO.setLastStaminaRecoverTime(mActivity, currentTimeStamp);
					ato.setText("MAX");
				}
				
				TextView label = (TextView)mActivity.findViewById(R.id.area_stamina_label);
				if ( label != null ) {
					label.setText(String.valueOf(current) + "/" + String.valueOf(max));
					ImageView v = (ImageView)mActivity.findViewById(R.id.area_stamina_gauge);
					if ( v != null ) {
						// Gauge width scales with the fill ratio, 238 at full, so 5 of 10 gives
						// 119; the height stays 8.
						float per = (float)current / (float)max;						
						Util.setImageSize(mActivity, v, (int)(238.0f * per), 8);
					}
				}
			}
		}
	}

	
	private String getTimerFormat(int time) {
		// Splits whole seconds into minutes and remainder, e.g. 250 gives 4 and 10; minutes are
		// not capped at 59.
		int minute  = time / 60;
		int second = time - (minute * 60);
		return String.format("%02d:%02d", minute, second);
	}
	
	@Override
	public void destroy() {
		isDestroy = true;
		// Cancelling stops future ticks; a tick already running may still post, and the null check
		// on mHandler and the isDestroy flag absorb that.
		if ( timer != null ) {
			timer.cancel();
		}
		if ( mHandler != null ) {
			mHandler = null;
		}
		
		releaseMapButton();
		releaseHamBallButton();
		super.destroy();
	}

	/**
	 * Stores the tapped area id on the parent group and switches to the stage list (view 40).
	 */
	private void showStageList(final int areaId) {
		Sound.seBtnPositive.start();
		((GameViewGroup)mParent).selectedAreaId = areaId;
		((GameViewGroup)mParent).changeToView(GameViewGroup.SCENE_STAGE_LIST, mView);
	}

	//--------------------------------------------------------------------------
	private void setupMapButton() {
		// Buttons are found by name, map_button0 through map_button12, with Locale.US keeping the
		// digits ASCII; each listener captures its own final copy of the index as the area id.
		for ( int i = 0; i <= 12; i++ ) {
			final int areaId = i;
			int id = res.getIdentifier("map_button"+ String.format(Locale.US, "%d", i), "id", mActivity.getPackageName());
			ImageView v = (ImageView)mActivity.findViewById(id);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showStageList(areaId);
				}
			});
		}
	}
	
	private void releaseMapButton() {
		for ( int i = 0; i <= 12; i++ ) {
			int id = res.getIdentifier("map_button"+ String.format(Locale.US, "%d", i), "id", mActivity.getPackageName());
			ImageView v = (ImageView)mActivity.findViewById(id);
			if ( v != null ) {
				try { v.setOnClickListener(null); } catch(Exception e) {}
			}
		}
	}
	
	//-----------------------------------------------------------------------------------
	// 仓鼠球
	private void setupHamBallButton() {
		ImageView v = (ImageView)mActivity.findViewById(R.id.area_ham_ball_btn);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing happens while the use flag is already 1, so a second ball cannot be
				// spent while that flag stays set.
				if ( PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_IS_USE_HAMBALL") != 1 ) {
					int hamBallCount = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_ITEM_0");
					if ( hamBallCount == 0 ) {
						// 0個
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setTitle("没有仓鼠球。");
						builder.setCancelable(false);
						builder.setMessage("仓鼠球可以在登录后获得或者在商店中购买！");
						builder.setNegativeButton("OK", null);
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						PrefDAO.setValueWithKey(mActivity, "SAVED_KEY_LAUNCH_COUNT", 0);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setTitle("仓鼠球剩余" + String.valueOf(hamBallCount) + "个");
						builder.setMessage("使用仓鼠球之后，在胜利时一定能够成为伙伴。要使用吗？");
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Sound.seBtnNegative.start();
							}
						});
						builder.setPositiveButton("使用", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								Sound.seUp.start();
								// カウントダウン
								PrefDAO.setValueWithKey(mActivity, "SAVED_KEY_ITEM_0", PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_ITEM_0") - 1);
								PrefDAO.setValueWithKey(mActivity, "SAVED_KEY_IS_USE_HAMBALL", 1);
										
								// ボールセット
								((AreaView)mView).setHamBall();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
			}
		});
	}
	
	private void releaseHamBallButton() {
		ImageView v = (ImageView)mActivity.findViewById(R.id.area_ham_ball_btn);
		if ( v != null ) {
			try { v.setOnClickListener(null); } catch(Exception e) {}
		}
	}

}
