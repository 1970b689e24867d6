/*
 * Builds the my-room screen: it inflates the layout and puts a MyroomSurface in a 640×760
 * container, with an ad web view below it at y 760 and an icon cell at the right. It then sets up
 * the controller and shows at most one dialog: a first-run welcome, a prompt to strengthen once
 * money reaches 1000, or otherwise the daily login bonus. destroy tears down the controller and
 * base view before freeing the surface's bitmaps.
 */
package com.norreto.game.view.myroom;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norreto.game.controller.myroom.MyroomViewController;
import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.csv.LoginBonusCSV;
import com.norreto.hamster.MainActivity;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.AdWebView;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

import jp.maru.mrd.IconCell;

public class MyroomView extends ViewBase {
    private ControllerBase mController;
    private MyroomSurface mSurface = null;

    public void setup(Activity act, IViewGroup parent, ViewGroup container) {
        mActivity = act;
        mParent = parent;
        mContainer = container;
        mController = new MyroomViewController();
        View.inflate(act, R.layout.myroom, container);

        LinearLayout surfaceContainer = (LinearLayout) act.findViewById(R.id.surface_view);
        mSurface = new MyroomSurface(act,(MyroomViewController)mController);
        // This reverses the setZOrderOnTop(true) made in the MyroomSurface constructor.
        mSurface.setZOrderOnTop(false);
        Util.setImageSize(act, surfaceContainer, 640, 760);
        surfaceContainer.addView(mSurface);

        AdWebView  adWebView = (AdWebView)act.findViewById(R.id.webview_myroom);
        Util.setupWebView(act, adWebView, R.string.ad02, 640);
        Util.setImageSize(act, adWebView, 640, 100);
        Util.setPosition(act, adWebView, 0, 760);
        
        // 以下マルクロ系のアイコン調整
        final IconCell icon1 = (IconCell) mActivity.findViewById(R.id.myCell1);
        // Detaches the cell from any loader before attaching it to the activity's shared
        // myIconLoader.
        icon1.removeFromIconLoader();
        icon1.addToIconLoader(((MainActivity) mActivity).myIconLoader);
        icon1.setTitleColor(0xffffffff);
        Util.setPosition(act, icon1, 486, 258);
        Util.setImageSize(act, icon1, 148, 148);
        
        // The surface is created before this, since the controller is set up with the view already
        // built.
        mController.setup(act, parent, this);

        // チュートリアルチェック
        boolean isShow = PrefDAO.isShowTutorial(mActivity,1);
    	int currentMoney = PrefDAO.getMoney(mActivity);
        boolean isShow6 = PrefDAO.isShowTutorial(mActivity,6);
    	
        // 初回起動
        if (!isShow) {
			AlertDialog.Builder builder;
	        // ダイアログの生成と出現
	        PrefDAO.setShowTutorial(mActivity, 1, true);
			builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("欢迎来到\n仓鼠大战争的世界。");
			builder.setMessage("在各地同伴的帮助之下，\n消灭邪恶帝王暗王吧！\n请先点击“战斗”哦。");
			builder.setNegativeButton("OK", null);
	    	AlertDialog alert = builder.create();
			alert.show();
        }
        else 
        // チュートリアル：強化を促す
        if(	! isShow6 && currentMoney>=1000){
			PrefDAO.setShowTutorial(mActivity,6, true);
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(mActivity);
			builder.setTitle("做好战斗准备吧！");
			builder.setMessage("攒够钱之后，\n点击强化仓鼠按键，提升等级吧！");
			builder.setNegativeButton("OK", null);
	    	AlertDialog alert = builder.create();
			alert.show();
        }
        else {
            // ログインボーナス
            checkLogin();
        }
    }
    /**
     * ログインボーナスをチェック。
     */
    private void checkLogin() {
        // ログイン報酬チェック
        if (PrefDAO.isNewDay(mActivity)) {
        	int login = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_LOGIN_COUNT");
        	login += 1;
        	PrefDAO.setValueWithKey(mActivity, "SAVED_KEY_LOGIN_COUNT", login);
        	
        	LoginBonusCSV._LoginBonus loginInfo = LoginBonusCSV.getInstance(mActivity).get(login);

			// タイトル
			String title = "合计登录"+String.valueOf(login)+"天";
			String message = "";
			boolean isNoSpecify = false;
			
			if(loginInfo==null){
				// 登録されていない場合
				isNoSpecify = true;
			}
			else{
	        	int type = loginInfo.type;
	        	int value = loginInfo.value;
	        	message = loginInfo.comment;
				// Type 0 grants a character at level 1, or falls back to the base reward if it is
				// already owned; type 1 adds money; type 2 adds to SAVED_KEY_ITEM_0.
				switch (type) {
					case 0:
			        	// 仲間
			        	int lv = PrefDAO.getCharaLv(mActivity, value);
			        	if(lv>0){
			        		isNoSpecify = true;
			        	}
			        	else{
				        	PrefDAO.setCharaLv(mActivity, value, 1);
				        	PrefDAO.setSavedItem(mActivity, value, true);
			        		}
						break;
					case 1:
						// お金
			        	PrefDAO.setMoney(mActivity,PrefDAO.getMoney(mActivity)+value);
						break;
					case 2:
						// アイテム
			        	PrefDAO.setValueWithKey(mActivity,"SAVED_KEY_ITEM_0" ,PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_ITEM_0")+value);
						break;
					default:
						break;
				}
			}
			if(isNoSpecify){
				// 基本報酬
				int get = login*3000;
				if(get>50000)	get = 50000;
	        	message = Util.toMoneyFormat(get)+"G入手！";
	        	PrefDAO.setMoney(mActivity,PrefDAO.getMoney(mActivity)+get);
	        }

            // 画面の各情報の更新
            if (mSurface != null) {
                // The surface holds its own copy of money from construction, so it must be
                // refreshed for the header to show the bonus.
                mSurface.mMoney = PrefDAO.getMoney(mActivity);
            }
            ((MyroomViewGroup) mParent).setNewIcon();

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton("OK", null);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    public void destroy() {

        // The mDestroyed guard keeps a second call from freeing twice; the bitmaps are released
        // only after super.destroy, once the draw loop has stopped.
        if (!mDestroyed) {
            if (mController != null) {
                mController.destroy();
                mController = null;
            }
            super.destroy();
            // 描画ループが止まってからBitmapの解放処理を行う
            mSurface.releaseBitmap();
        }
    }
	
}
