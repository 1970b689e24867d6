/*
 * Handles the title screen's two buttons. The start button plays the positive sound and asks the
 * parent MainActivity to switch to its home scene. The recommend button opens the URL held in the
 * ad_recommend string through an ACTION_VIEW intent. setup attaches both listeners and destroy
 * detaches them before the base cleanup.
 */
package com.norreto.game.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.norreto.game.db.Sound;
import com.norreto.hamster.MainActivity;
import com.norreto.hamster.R;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

public class MainViewController extends ControllerBase {

	@Override
	public void setup(Activity act, IViewGroup parent, ViewBase view) {
		mActivity = act;
		mParent = parent;
		mView = view;
		setupStartButton();
		setupRecommendButton();
	}


	@Override
	public void destroy() {
		releaseStartButton();
		releaseRecommendButton();
		super.destroy();
	}

	//--------------------------------------------------------------------------
	// スタートボタン
	// 
	private void setupStartButton() {
		View v = mActivity.findViewById(R.id.start_button);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.seBtnPositive.start();
				((MainActivity)mParent).changeToView(MainActivity.SCENE_HOME, mView);
			}
		});
	}
	
	private void releaseStartButton() {
		View v = mActivity.findViewById(R.id.start_button);
		if ( v != null ) {
			try { v.setOnClickListener(null); } catch(Exception e) {}
		}
	}

	private void setupRecommendButton() {
		View v = mActivity.findViewById(R.id.recommend_button);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.seBtnPositive.start();
				// Any failure in parsing the string or starting the activity, such as no app being
				// able to handle the intent, is swallowed, so the tap then only plays the sound.
				try {
					Uri uri = Uri.parse(mActivity.getString(R.string.ad_recommend));
					//URLを開くためのIntentを作成
					Intent i = new Intent(Intent.ACTION_VIEW, uri);
					//Intentを発行して目的の画面へ遷移
					mActivity.startActivity(i);
				} catch (Exception e) {}
			}
		});
	}
	
	private void releaseRecommendButton() {
		View v = mActivity.findViewById(R.id.recommend_button);
		if ( v != null ) {
			try { v.setOnClickListener(null); } catch(Exception e) {}
		}
	}
}
