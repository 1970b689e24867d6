/*
 * Drives the home screen's five tab buttons. setup stores the activity, parent group and view,
 * then gives each tab a click listener that calls one onClick method. That method plays the
 * positive sound, repaints all five tabs with their normal bitmaps, paints the tapped tab with its
 * selected bitmap, and asks the HomeViewGroup to change to that tab's scene. destroy detaches the
 * five listeners before the base cleanup.
 */
package com.norreto.game.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.norreto.game.db.Sound;
import com.norreto.game.view.HomeViewGroup;
import com.norreto.hamster.R;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;
import com.norreto.lib.view.ViewGroupBase;

public final class HomeViewController extends ControllerBase {
	@Override
	public void setup(Activity act, IViewGroup parent, ViewBase view) {
		mActivity = act;
		mParent = parent;
		mView = view;
		// The tab views are used without a null check, so setup must run after the layout holding
		// tab_1 to tab_5 is in the activity.
		setupTab1Button();
		setupTab2Button();
		setupTab3Button();
		setupTab4Button();
		setupTab5Button();
	}

	@Override
	public void destroy() {
		releaseTab1Button();
		releaseTab2Button();
		releaseTab3Button();
		releaseTab4Button();
		releaseTab5Button();
		super.destroy();
	}

	/**
	 * Takes the bitmap from the view's preloaded list, keyed by drawable resource id (for example
	 * R.drawable.btn_tab_1_selected), so that list must already hold every tab image; the view
	 * found by viewId is cast unchecked and must be an ImageView.
	 */
	public void setImageBitmap(int viewId, int drawableId) {
		Bitmap bm = mView.getBitmapList().get(drawableId);
		ImageView v = (ImageView)mActivity.findViewById(viewId);
		v.setImageBitmap(bm);
	}

	/**
	 * Returns all five tabs to their unselected images, so a caller only has to mark the one new
	 * selection afterwards.
	 */
	public void resetButtonImage() {
		setImageBitmap(R.id.tab_1, R.drawable.btn_tab_1);
		setImageBitmap(R.id.tab_2, R.drawable.btn_tab_2);
		setImageBitmap(R.id.tab_3, R.drawable.btn_tab_3);
		setImageBitmap(R.id.tab_4, R.drawable.btn_tab_4);
		setImageBitmap(R.id.tab_5, R.drawable.btn_tab_5);
	}


	/**
	 * Tab 1 maps to scene 10; tabs 2 to 5 follow in steps of ten (20, 30, 40, 50).
	 */
	public void onClickGame() {
		// Tapping the tab whose scene is already showing does nothing: no sound, no repaint and no
		// scene change.
		if ( ((ViewGroupBase)mView).getCurrentScene() != 10 ) {
			Sound.seBtnPositive.start();
			// The reset must come before the selected image is set, otherwise the old and the new
			// tab would both look selected.
			resetButtonImage();
			setImageBitmap(R.id.tab_1, R.drawable.btn_tab_1_selected);
			((HomeViewGroup)mView).changeToView(10, null);
		}
	}

	public void onClickMyroom() {
		if ( ((ViewGroupBase)mView).getCurrentScene() != 20 ) {
			Sound.seBtnPositive.start();
			resetButtonImage();
			setImageBitmap(R.id.tab_2, R.drawable.btn_tab_2_selected);
			((HomeViewGroup)mView).changeToView(20, null);
		}
	}

	public void onClickShop() {
		if ( ((ViewGroupBase)mView).getCurrentScene() != 30 ) {
			Sound.seBtnPositive.start();
			resetButtonImage();
			setImageBitmap(R.id.tab_3, R.drawable.btn_tab_3_selected);
			((HomeViewGroup)mView).changeToView(30, null);
		}
	}

	public void onClickGallery() {
		if ( ((ViewGroupBase)mView).getCurrentScene() != 40 ) {
			Sound.seBtnPositive.start();
			resetButtonImage();
			setImageBitmap(R.id.tab_4, R.drawable.btn_tab_4_selected);
			((HomeViewGroup)mView).changeToView(40, null);
		}
	}

	public void onClickHelp() {
		if ( ((ViewGroupBase)mView).getCurrentScene() != 50 ) {
			Sound.seBtnPositive.start();
			resetButtonImage();
			setImageBitmap(R.id.tab_5, R.drawable.btn_tab_5_selected);
			((HomeViewGroup)mView).changeToView(50, null);
		}
	}

	//--------------------------------------------------------------------------
	// タブボタン
	// 
	private void setupTab1Button() {
		View v = mActivity.findViewById(R.id.tab_1);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickGame();
			}
		});
	}
	
	private void releaseTab1Button() {
		View v = mActivity.findViewById(R.id.tab_1);
		if ( v != null ) {
			// Clearing the listener drops the anonymous class's reference to this controller; any
			// exception is ignored so the remaining releases in destroy still run.
			try { v.setOnClickListener(null); } catch(Exception e) {}
		}
	}

	private void setupTab2Button() {
		View v = mActivity.findViewById(R.id.tab_2);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickMyroom();
			}
		});
	}
	
	private void releaseTab2Button() {
		View v = mActivity.findViewById(R.id.tab_2);
		if ( v != null ) {
			try { v.setOnClickListener(null); } catch(Exception e) {}
		}
	}

	private void setupTab3Button() {
		View v = mActivity.findViewById(R.id.tab_3);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickShop();
			}
		});
	}
	
	private void releaseTab3Button() {
		View v = mActivity.findViewById(R.id.tab_3);
		if ( v != null ) {
			try { v.setOnClickListener(null); } catch(Exception e) {}
		}
	}

	private void setupTab4Button() {
		View v = mActivity.findViewById(R.id.tab_4);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickGallery();
			}
		});
	}
	
	private void releaseTab4Button() {
		View v = mActivity.findViewById(R.id.tab_4);
		if ( v != null ) {
			try { v.setOnClickListener(null); } catch(Exception e) {}
		}
	}

	private void setupTab5Button() {
		View v = mActivity.findViewById(R.id.tab_5);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickHelp();
			}
		});
	}
	
	private void releaseTab5Button() {
		View v = mActivity.findViewById(R.id.tab_5);
		if ( v != null ) {
			try { v.setOnClickListener(null); } catch(Exception e) {}
		}
	}
}
