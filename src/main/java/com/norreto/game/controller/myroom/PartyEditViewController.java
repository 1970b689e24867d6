/*
 * Drives the party edit screen. Three sort buttons pass types 1 to 3 to PartyEditView, and a close
 * button saves the party only when enough slots are filled. The close handler counts the positive
 * ids among the first five editIds entries. Below three it shows an error dialog and the screen
 * stays open; otherwise it saves the list through PrefDAO and returns to the my-room scene. setup
 * attaches the listeners and destroy detaches them before the base cleanup.
 */
package com.norreto.game.controller.myroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.Sound;
import com.norreto.game.view.myroom.MyroomViewGroup;
import com.norreto.game.view.myroom.PartyEditView;
import com.norreto.hamster.R;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

public class PartyEditViewController extends ControllerBase {

	@Override
	public void setup(Activity act, IViewGroup parent, ViewBase view) {
		mActivity = act;
		mParent = parent;
		mView = view;

		setupCloseButton();
		setupSort1Button();
		setupSort2Button();
		setupSort3Button();
	}

	@Override
	public void destroy() {
		releaseCloseButton();
		releaseSort1Button();
		releaseSort2Button();
		releaseSort3Button();
		super.destroy();
	}

	/**
	 * Plays the sound and switches scenes but saves nothing. Callers that need the party kept must
	 * store editIds first, as the close button handler does.
	 */
	public void close() {
		Sound.seBtnNegative.start();
		((MyroomViewGroup) mParent).changeToView(MyroomViewGroup.SCENE_MYROOM, mView);
	}

	private void setupCloseButton() {
		View v = mActivity.findViewById(R.id.party_edit_close_button);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An id above zero counts as a filled slot. For example, ids 4,0,7,2,0 give a
				// count of 3 and are saved, while 4,0,7,0,0 give 2 and raise the error. editIds
				// needs at least five entries or get(i) throws.
				int count = 0;
				for(int i=0; i<5; i++) {
					int _id = ((PartyEditView)mView).editIds.get(i);
					if(_id > 0) {
						count++;
					}
				}
				if(count < 3) {
					Sound.seBtnError.start();
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle("选择3名以上角色");
					builder.setNegativeButton("OK", null);
					AlertDialog alert = builder.create();
					alert.show();
				} else {
					// The whole editIds list is saved, not only the filled slots, and it is
					// written before close switches the scene.
					PrefDAO.setPartyIds(mActivity, ((PartyEditView)mView).editIds);
					close();
				}
			}
		});
	}

	private void releaseCloseButton() {
		View v = mActivity.findViewById(R.id.party_edit_close_button);
		// The null check and the empty catch let destroy still reach super.destroy if a button is
		// missing or detaching fails.
		if (v != null) {
			try {
				v.setOnClickListener(null);
			}
			catch (Exception e) {
			}
		}
	}

	private void setupSort1Button() {
		View v = mActivity.findViewById(R.id.sort1_button);
		// Unlike the item table screen, these sort buttons only re-sort the view and do not change
		// their own images.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.seBtnNegative.start();
				((PartyEditView)mView).sortByType(1);
			}
		});
	}

	private void releaseSort1Button() {
		View v = mActivity.findViewById(R.id.sort1_button);
		if (v != null) {
			try {
				v.setOnClickListener(null);
			}
			catch (Exception e) {
			}
		}
	}
	
	private void setupSort2Button() {
		View v = mActivity.findViewById(R.id.sort2_button);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.seBtnNegative.start();
				((PartyEditView)mView).sortByType(2);
			}
		});
	}

	private void releaseSort2Button() {
		View v = mActivity.findViewById(R.id.sort2_button);
		if (v != null) {
			try {
				v.setOnClickListener(null);
			}
			catch (Exception e) {
			}
		}
	}
	
	private void setupSort3Button() {
		View v = mActivity.findViewById(R.id.sort3_button);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.seBtnNegative.start();
				((PartyEditView)mView).sortByType(3);
			}
		});
	}

	private void releaseSort3Button() {
		View v = mActivity.findViewById(R.id.sort3_button);
		if (v != null) {
			try {
				v.setOnClickListener(null);
			}
			catch (Exception e) {
			}
		}
	}
}
