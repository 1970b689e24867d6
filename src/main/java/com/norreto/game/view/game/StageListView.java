/*
 * Builds the stage-select screen for one area and starts a battle from it. setup must run after
 * selectedAreaId is set: it inflates the layout, writes the special-stage flag to preferences,
 * lists the stage ids in that area that the player has unlocked, shows an unlocked/total count,
 * and then hands the view to its controller. goBattle opens one dialog per tap. If stamina is too
 * low, the dialog offers a share intent. Otherwise confirming spends stamina, resets fuel, records
 * the stage and switches the parent scene.
 */
package com.norreto.game.view.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norreto.game.controller.game.StageListViewController;
import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.Sound;
import com.norreto.game.db.csv.StageCSV;
import com.norreto.game.db.csv.StageCSV._Stage;
import com.norreto.game.view.listview.adapter.StageListAdapter;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class StageListView extends ViewBase{

	/**
	 * Stage ids the adapter shows, in ascending key order of the stage SparseArray, filtered to
	 * the selected area and to ids no higher than the unlocked limit.
	 */
	private List<Integer> items;
	private StageListAdapter mAdapter;
	private ControllerBase mController;

	/**
	 * Area 0 is the bonus area: setup then loads the special stage table, overrides the name and
	 * unlocks every id up to 99.
	 */
	public int selectedAreaId = 0;
	/**
	 * Set while a goBattle dialog is open so repeated taps cannot stack dialogs; every dialog
	 * button handler clears it.
	 */
	private boolean isShowAlert = false;
	
	public void setup(Activity act, IViewGroup parent, ViewGroup container) {
		
		mActivity = act;
		mParent = parent;
		mContainer = container;

		mController = new StageListViewController();
		
		View.inflate(act, R.layout.stage_list, container);
		
		Resources res = act.getResources();

		Log.v("TEST", "选择地区:" + String.valueOf(selectedAreaId));
		boolean isSp = false;
		String areaName = PrefDAO.getAreaName(selectedAreaId);		
		// The special flag is stored in preferences rather than a field because the confirm
		// handler in goBattle reads it back from there.
		if(selectedAreaId == 0){
			areaName = "奖励诸岛";
			isSp = true;
			PrefDAO.setSpStage(mActivity, true);
		}else{
			PrefDAO.setSpStage(mActivity, false);
		}					
		
		// The header bitmap is decoded as RGB_565, which has no alpha and uses two bytes per
		// pixel; the close button below uses default options and keeps its alpha.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		Bitmap bm = BitmapFactory.decodeResource(res, R.drawable.bg_stage_cell1, opt);
		// Each decoded bitmap and its ImageView go into the lists inherited from ViewBase.
		mBitmapList.put(R.drawable.bg_stage_cell1, bm);
		ImageView iv = (ImageView) act.findViewById(R.id.stage_list_header);
		iv.setImageBitmap(bm);
		mImageViewList.add(iv);
		Util.setImageSize(act , iv , 480 , 80);
		Util.setPosition(act , iv , 0 , 120);
		
		//--
		
		TextView tv = (TextView) mActivity.findViewById(R.id.stage_list_header_title);
		tv.setText(areaName);
		Util.setPosition(act , tv , 20 , 120);
		Util.setImageSize(act , tv ,440 ,  80);

		//--
		
		int stageAllCount = 0;
		int stageChallengedCount = 0;			
		// Highest stage id the player may enter; for the bonus area it is replaced by 99 below.
		int maxChallengedStageId = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_CURRENT_CAN_GO_STAGE_ID");

		SparseArray<_Stage> stages;
		if(isSp){
			stages = StageCSV.getInstance(mActivity).getAllSp();
			maxChallengedStageId = 99;
		}else{
			stages = StageCSV.getInstance(mActivity).getAll();		
		}
		
		int len = stages.size();
		items = new ArrayList<Integer>();
		// Example: area 2 holds stages 11 to 20 and the saved limit is 14, so items becomes 11,
		// 12, 13, 14 and the header later reads "4/10".
		for (int i = 0; i < len; i++) {
			int key = stages.keyAt(i);
			int id = stages.get(key).id;
			int areaId = stages.get(key).areaId;
			//地域ごとの情報を絞る
			if(selectedAreaId == areaId){
				//挑戦できる部分を表示
				if(id <= maxChallengedStageId){					
					Log.v("TEST", "ADD :" + String.valueOf(id) + "    现在能去的关卡" + String.valueOf(maxChallengedStageId));
					items.add(stages.get(key).id);
				}
			}

			//战役过的数量，用于显示
			if(selectedAreaId == areaId){
				stageAllCount++;				
				if(id <= maxChallengedStageId){
					stageChallengedCount++;					
				}
			}			
		}
		
		//--
		
		tv = (TextView) mActivity.findViewById(R.id.stage_list_header_progress);
		// The bonus area shows no progress count.
		if(isSp){
			tv.setText("");			
		}else{
			tv.setText(String.valueOf(stageChallengedCount) + "/" + String.valueOf(stageAllCount));	
		}
		Util.setPosition(act , tv , 12 , 106);
		Util.setImageSize(act , tv ,440 , 80);
		
		//--
		
		mAdapter = new StageListAdapter(mActivity, R.layout.listview_stage_list, items);
		// The adapter gets a back-reference to this view.
		mAdapter.stageListView = this;

		ListView sv = (ListView) act.findViewById(R.id.listview_stage_list);
		sv.setAdapter(mAdapter);
		Util.setImageSize(act , sv ,640,  676);
		Util.setPosition(act , sv , 0 , 202);
		
		//--
		
		bm = BitmapFactory.decodeResource(res, R.drawable.btn_close);
		mBitmapList.put(R.drawable.btn_close, bm);
		iv = (ImageView) act.findViewById(R.id.stage_list_close_button);
		iv.setImageBitmap(bm);
		// Clears any colour filter so the button is drawn with its own colours.
		iv.setColorFilter(null);
		
		mImageViewList.add(iv);
		Util.setPosition(act , iv , 0 , 890);
		Util.setImageSize(act , iv ,640,  70);

		//--
		
		mController.setup(act, parent, this);
		

	}
	
	/**
	 * Shows a dialog for the tapped stage; does nothing while another dialog from here is open.
	 */
	public void goBattle(final _Stage stage) {

		if (!isShowAlert) {

			Sound.seBtnPositive.start();
			isShowAlert = true;
			// Stamina is read once here only to pick which dialog to show.
			final int currentStamina = PrefDAO.getValueWithKey(mActivity , "SAVED_KEY_CURRENT_STAMINA");
			
			//------------------------------
			// 耐力不足
			//------------------------------
			if(currentStamina < stage.needStamina){

				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setCancelable(false);
				builder.setTitle("需要"+String.valueOf(stage.needStamina)+"耐力");
				builder.setMessage("分享此游戏之后，\n能够回复耐力。");
				builder.setPositiveButton("twitter", new OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						isShowAlert = false;
						// A random number from 0 to 99 is appended to the share text before it is
						// URL-encoded as UTF-8; if encoding throws, the raw text is used.
						int ran = new Random().nextInt(100);
						String text = mActivity.getString(R.string.SHARE_TEXT) + mActivity.getString(R.string.SHARE_TAG) + " " + String.valueOf(ran);
						try {
							text = URLEncoder.encode(text, "UTF-8");
						} catch (UnsupportedEncodingException e) {							
							e.printStackTrace();
						}
                        String url = "twitter://post?message=" + text;
                        Log.v("TEST" , url);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        try{
                        	// Request code 999 identifies the result. If no installed app handles
                        	// the twitter: scheme, the exception is caught and an error dialog
                        	// appears instead.
                        	mActivity.startActivityForResult(intent, 999);
                        }catch(Exception e){
                			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    		builder.setTitle("错误");
                    		builder.setMessage("没有安装twitter");
                    		builder.setNegativeButton("关闭", null);
                    		AlertDialog alert = builder.create();
                    		alert.show();
                        }			                    	
					}
				});
				builder.setNegativeButton("不要", new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isShowAlert = false;
						Sound.seBtnNegative.start();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				
			}else{
				//------------------------------
				// 足够的耐力
				//------------------------------
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle(stage.title);
				builder.setCancelable(false);
				builder.setMessage("要" + String.valueOf(stage.needStamina) + "消耗耐力" + stage.title + "，向它发起挑战吗？");
				builder.setPositiveButton("是", new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Sound.seBtnPositive.start();
						isShowAlert = false;
						boolean isSpStage = PrefDAO.isSpStage(mActivity);

						//---------------------------
						// 耐力変更・燃料設定
						//---------------------------
						int t = PrefDAO.getValueWithKey(mActivity , "SAVED_KEY_CURRENT_STAMINA");
						PrefDAO.setValueWithKey(mActivity, "SAVED_KEY_CURRENT_STAMINA", t - stage.needStamina);
						// Fuel is reset to the HUNT_FUEL resource value at the start of every
						// battle.
						PrefDAO.setValueWithKey(mActivity , "SAVED_KEY_CURRENT_FUEL" , mActivity.getResources().getInteger(R.integer.HUNT_FUEL));					
						// Only normal stages are marked as challenged; bonus stages leave that
						// record alone.
						if(!isSpStage){
							PrefDAO.setStageChallenged(mActivity, stage.id, true);
						}
						PrefDAO.setValueWithKey(mActivity , "SAVED_KEY_CURRENT_STAGE_ID" , stage.id);
					
						//---------------------------
						// バトル画面へ遷移
						//---------------------------
						if(stage.id <= 5 && !isSpStage){
							((GameViewGroup) mParent).changeToView(GameViewGroup.SCENE_TUTORIAL, StageListView.this);							
						}else{
							((GameViewGroup) mParent).changeToView(GameViewGroup.SCENE_GAME, StageListView.this);
						}
					}
				});
				builder.setNegativeButton("否", new OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						isShowAlert = false;
						Sound.seBtnNegative.start();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				
			}
		}

	}

}
