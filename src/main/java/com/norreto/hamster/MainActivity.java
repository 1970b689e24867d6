/*
 * Shows one scene view at a time in the root container. onCreate prepares the sound and the
 * default saved data, then shows the title scene. changeToView swaps scenes by destroying the
 * current view before it builds the next one in the same container. Pause, resume and destroy are
 * passed on to the current view, and results from started activities grant rewards by writing to
 * PrefDAO.
 */
package com.norreto.hamster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.Sound;
import com.norreto.game.db.csv.ItemCSV;
import com.norreto.game.view.HomeViewGroup;
import com.norreto.game.view.MainView;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

import jp.maru.mrd.IconLoader;

/**
 * The start: sets up the sounds and a new player's data, shows the title, and from there the home.
 */
public class MainActivity extends Activity implements IViewGroup {
	public static final int SCENE_TITLE = 1;
	public static final int SCENE_HOME = 2;

	public IconLoader myIconLoader;

	private ViewBase mCurrentView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Sound.init(this);
		PrefDAO.initDefaults(this);
		myIconLoader = new IconLoader(this);

		// The layout must be set before the first scene, because getChildContainer looks up
		// container_root in it.
		setContentView(R.layout.activity_main);
		changeToView(SCENE_TITLE, null);
	}

	@Override
	public void changeToView(int scene, ViewBase fromView) {
		if (mCurrentView != null) {
			// Destroying first empties the container and recycles the old view's bitmaps, so the
			// new view inflates into an empty container.
			mCurrentView.destroy();
		}
		// Every scene other than SCENE_HOME, SCENE_TITLE included, gets a MainView.
		mCurrentView = (scene == SCENE_HOME) ? new HomeViewGroup() : new MainView();
		mCurrentView.setup(this, this, getChildContainer());
	}

	@Override
	public ViewGroup getChildContainer() {
		return (ViewGroup) findViewById(R.id.container_root);
	}

	@Override
	public ViewGroup getFrontContainer() {
		return getChildContainer();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mCurrentView != null) mCurrentView.onResume();
	}

	@Override
	protected void onPause() {
		if (mCurrentView != null) mCurrentView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (mCurrentView != null) {
			mCurrentView.destroy();
			mCurrentView = null;
		}
		Sound.release();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 999:
			// シェアのお礼: スタミナを全回復
			PrefDAO.setValueWithKey(this, "SAVED_KEY_CURRENT_STAMINA",
					PrefDAO.getValueWithKey(this, "SAVED_KEY_STAMINA_MAX"));
			break;
		case 997:
			// レビューのお礼: 約束のレアキャラが仲間になる
			PrefDAO.setValueWithKey(this, "SAVED_KEY_REVIEWD", 1);
			// This is the item of the last ItemCSV row, which is item 8 in the data the tests use.
			// A level already above 0 is kept as it is.
			int itemId = ItemCSV.getInstance(this).getLast().getItemId();
			if (PrefDAO.getCharaLv(this, itemId) == 0) {
				PrefDAO.setCharaLv(this, itemId, 1);
			}
			PrefDAO.setSavedItem(this, itemId, true);
			if (mCurrentView instanceof HomeViewGroup) {
				((HomeViewGroup) mCurrentView).setNewIcon();
			}
			break;
		}
	}
}
