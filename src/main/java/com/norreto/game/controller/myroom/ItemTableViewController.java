/*
 * Runs the item table screen in the my-room area with five buttons: close, trash and three sort
 * buttons. setup loads the sort button images, attaches every listener, and then shows one
 * tutorial dialog. With no items, that dialog sends the user back to the my-room scene; otherwise
 * it is a one-time hint. Sort taps switch the button images and re-sort the ItemTableView. Trash
 * clears the stored training data after the user confirms. destroy detaches the listeners in the
 * same set of buttons before the base cleanup.
 */
package com.norreto.game.controller.myroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.Sound;
import com.norreto.game.db.csv.ItemCSV;
import com.norreto.game.view.myroom.ItemTableView;
import com.norreto.game.view.myroom.MyroomViewGroup;
import com.norreto.hamster.R;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

public class ItemTableViewController extends ControllerBase {
	
	/**
	 * There is one On/Off bitmap pair per sort button. They are decoded once in setup, so a sort
	 * tap only swaps images and does not read resources again.
	 */
	private Bitmap s1On;
	private Bitmap s1Off;
	private Bitmap s2On;
	private Bitmap s2Off;
	private Bitmap s3On;
	private Bitmap s3Off;

	@Override
	public void setup(Activity act, IViewGroup parent, ViewBase view) {
		mActivity = act;
		mParent = parent;
		mView = view;
		
		// Preloads of the images
		this.s1On  = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.btn_sort_no_on);
		this.s1Off = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.btn_sort_no);
		this.s2On  = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.btn_sort_rare_on);
		this.s2Off = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.btn_sort_rare);
		this.s3On  = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.btn_sort_life_on);
		this.s3Off = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.btn_sort_life);

		// All buttons are wired before the tutorial check. The empty-item dialog below can leave
		// this screen at once, and destroy expects every listener to be in place.
		setupTrashButton();
		setupCloseButton();
		setupSort1Button();
		setupSort2Button();
		setupSort3Button();
		
		// チュートリアル
		boolean isNoItem = ItemCSV.getInstance(mActivity).isNoItem(mActivity);
		// When there are no items, the only way out of the dialog is OK, which returns to the
		// my-room scene. Otherwise tutorial flag 4 decides whether the hint appears.
		if(isNoItem) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("好像还没有巨人。");
			builder.setMessage("点击左下方的“探索”按钮，\n去俘获巨人吧！");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Sound.seBtnNegative.start();
						((MyroomViewGroup)mParent).changeToView(MyroomViewGroup.SCENE_MYROOM, mView);
					}
				});
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			boolean isShow = PrefDAO.isShowTutorial(mActivity, 4);
			if(!isShow) {
				// The flag is saved before the dialog is built, so the hint counts as shown even
				// if the dialog is dismissed or the screen is left.
				PrefDAO.setShowTutorial(mActivity, 4, true);
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("通过训练提升等级吧。");
				builder.setMessage("等级提升之后，\n角色的能力也会提升！");
				builder.setNegativeButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	@Override
	public void destroy() {
		// Release calls cover the same five buttons that setup wired, so no listener that holds
		// this controller is left on a view.
		releaseTrashButton();
		releaseCloseButton();
		releaseSort1Button();
		releaseSort2Button();
		releaseSort3Button();
		super.destroy();
	}

	private void setupCloseButton() {
		View v = mActivity.findViewById(R.id.close_button);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The scene switch happens before the tutorial check, so the training dialog opens
				// over the my-room scene instead of over the list.
				Sound.seBtnNegative.start();
				((MyroomViewGroup)mParent).changeToView(MyroomViewGroup.SCENE_MYROOM, mView);
				
				// チュートリアル
				int count = PrefDAO.getMyroomData(mActivity).size();
				// Flag 5 is read only once the data size is known. A close with no stored my-room
				// data neither shows the dialog nor sets the flag, so the hint stays pending.
				boolean isShow = PrefDAO.isShowTutorial(mActivity, 5);
				// The hint shows once, the first time the list closes with training under way.
				if(!isShow && count > 0) {
					PrefDAO.setShowTutorial(mActivity, 5, true);
					
					AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
					builder.setTitle("开始训练！");
					builder.setMessage("在训练结束之前稍等一下哦！");
					builder.setPositiveButton("打发时间", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Sound.seBtnPositive.start();
							// The positive button opens whatever URI the ad_recommend string
							// resource holds, using an ACTION_VIEW intent. The negative button
							// only dismisses.
							Uri uri = Uri.parse(mActivity.getString(R.string.ad_recommend));
							Intent i = new Intent(Intent.ACTION_VIEW, uri);
							mActivity.startActivity(i);
						}
					});
					builder.setNegativeButton("关闭", null);
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		});
	}

	private void releaseCloseButton() {
		View v = mActivity.findViewById(R.id.close_button);
		if (v != null) {
			try {
				v.setOnClickListener(null);
			}
			catch (Exception e) {
			}
		}
	}

	private void setupTrashButton() {
		View v = mActivity.findViewById(R.id.trash_button);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Nothing is removed on the first tap. Only the dialog's positive button clears
				// the data, so "no" or dismissing leaves training intact.
				Sound.seBtnPositive.start();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage("要中止训练吗？");
				builder.setNegativeButton("否", null);
				builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// After the stored data is removed, the view's count label is refreshed so
						// the list shows the cleared state without being rebuilt.
						PrefDAO.removeMyroomData(mActivity);
						Toast.makeText(mActivity, "训练中止。", Toast.LENGTH_SHORT).show();
						Sound.seDown.start();
						((ItemTableView)mView).updateCountLabel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	private void releaseTrashButton() {
		View v = mActivity.findViewById(R.id.trash_button);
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
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Sound.seBtnNegative.start();
				// The image is switched before sorting. The same type number is passed to both
				// calls so the highlighted button matches the order in the list.
				changeSortImage(1);
				((ItemTableView)mView).sortByType(1);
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
				changeSortImage(2);
				((ItemTableView)mView).sortByType(2);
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
				changeSortImage(3);
				((ItemTableView)mView).sortByType(3);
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
	
	/**
	 * The tapped button gets its Off image and the other two get On. For example, type 2 gives
	 * s1On, s2Off, s3On. Any value other than 2 or 3, including 1, falls to the default branch and
	 * highlights button 1.
	 */
	private void changeSortImage(int type) {
		// The casts need these three ids to be ImageViews in the current layout.
		ImageView s1 = (ImageView)mActivity.findViewById(R.id.sort1_button);
		ImageView s2 = (ImageView)mActivity.findViewById(R.id.sort2_button);
		ImageView s3 = (ImageView)mActivity.findViewById(R.id.sort3_button);
		
		switch(type) {
		case 2:
			s1.setImageBitmap(s1On);
			s2.setImageBitmap(s2Off);
			s3.setImageBitmap(s3On);
			break;
		case 3:
			s1.setImageBitmap(s1On);
			s2.setImageBitmap(s2On);
			s3.setImageBitmap(s3Off);
			break;
		default:
			s1.setImageBitmap(s1Off);
			s2.setImageBitmap(s2On);
			s3.setImageBitmap(s3On);
			break;
		}
	}
}
