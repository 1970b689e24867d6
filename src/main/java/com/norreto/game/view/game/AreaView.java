/*
 * Builds the area-selection map. setup inflates the layout and decodes the backgrounds, the ball
 * button states, the status bar and thirteen area button images into mBitmapList. It places every
 * view through Util in a 640-wide design space and fills stageBorders from StageCSV. It then calls
 * checkCanGoStage to hide areas the player cannot reach yet. It also shows the stamina text and
 * gauge and two IconCells, sets up the controller after all views exist, and shows a one-time
 * tutorial dialog. destroy releases the controller before the base teardown.
 */
package com.norreto.game.view.game;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.norreto.game.controller.game.AreaViewController;
import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.csv.StageCSV;
import com.norreto.hamster.MainActivity;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.norreto.lib.controller.ControllerBase;
import com.norreto.lib.view.IViewGroup;
import com.norreto.lib.view.ViewBase;

import jp.maru.mrd.IconCell;

import java.util.Locale;

//------------------------------------------------------------------------------
// エリア選択ルート画面
//------------------------------------------------------------------------------
public class AreaView extends ViewBase
{
    /**
     * Created at the start of setup, set up only after every view is placed and its visibility
     * decided, and released in destroy.
     */
    private ControllerBase mController;

    // ------------------------------
    // 各エリアでのステージ数を設定
    // ------------------------------
    private int[] stageBorders = { 0, 1, 1, 1, 1,
                                      1, 1, 1, 1,
                                      1, 1, 1, 1 };


    // ------------------------------------------------------------------------
    // 初期化
    // ------------------------------------------------------------------------
    @Override
    public void setup( Activity act, IViewGroup parent, ViewGroup container )
    {
        mActivity = act;
        mParent = parent;
        mContainer = container;

        mController = new AreaViewController();

        View.inflate( act, R.layout.area, container );

        Resources res = act.getResources();

        // 全体
        HorizontalScrollView area_scroll = (HorizontalScrollView)(act.findViewById( R.id.area_scroll ));
        // The scroll view is one screen wide; its content is two 640-wide backgrounds placed side
        // by side at x 0 and 640, so it scrolls across 1280.
        Util.setImageSize( act, area_scroll, 640, 860 );
        Util.setPosition( act, area_scroll, 0, 0 );

        // 背景1(左)
        BitmapFactory.Options optionsL = new BitmapFactory.Options();
        // RGB_565 drops the alpha channel and uses two bytes per pixel instead of four.
        optionsL.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bm = BitmapFactory.decodeResource( res, R.drawable.bg_game_l, optionsL );
        // Bitmaps are stored under their drawable id. setHamBall later fetches the two ball images
        // with the same keys.
        mBitmapList.put( R.drawable.bg_game_l, bm );
        ImageView bg = (ImageView)(act.findViewById( R.id.bg_area ));
        bg.setImageBitmap( bm );
        mImageViewList.add( bg );
        Util.setImageSize( act, bg, 640, 960 );
        Util.setPosition( act, bg, 0, 0 );

        // 背景2(右)
        BitmapFactory.Options optionsR = new BitmapFactory.Options();
        optionsR.inPreferredConfig = Bitmap.Config.RGB_565;
        bm = BitmapFactory.decodeResource( res, R.drawable.bg_game_r, optionsR );
        mBitmapList.put( R.drawable.bg_game_r, bm );
        bg = (ImageView)(act.findViewById( R.id.bg_area2 ));
        bg.setImageBitmap( bm );
        mImageViewList.add( bg );
        Util.setImageSize( act, bg, 640, 960 );
        // The right background starts at x 640, directly after the left one, which gives the
        // 1280-wide strip the scroll view pans across.
        Util.setPosition( act, bg, 640, 0 );

        // ハムボールボタン
        bm = BitmapFactory.decodeResource( res, R.drawable.btn_ball_off );
        // Both ball states are decoded up front, so setHamBall only has to swap which bitmap the
        // button shows.
        mBitmapList.put( R.drawable.btn_ball_off, bm );
        bm = BitmapFactory.decodeResource( res, R.drawable.btn_ball_on );
        mBitmapList.put( R.drawable.btn_ball_on, bm );

        ImageView hamBallBtn = (ImageView)(act.findViewById( R.id.area_ham_ball_btn ));
        // Clears any color filter on the button, so the chosen bitmap is shown untinted.
        hamBallBtn.setColorFilter( null );
        mImageViewList.add( hamBallBtn );
        Util.setPosition( act, hamBallBtn, 480, 4);
        Util.setImageSize( act, hamBallBtn, 150, 84);

        TextView hamBallCount = (TextView)(act.findViewById(R.id.area_ham_ball_count_lbl));
        Util.setPosition( act, hamBallCount, 556, 10);
        Util.setImageSize( act, hamBallCount, 80, 40);
        int hamBallStock = PrefDAO.getValueWithKey( mActivity, "SAVED_KEY_ITEM_0" );
        hamBallCount.setText("×" + String.valueOf(hamBallStock));
        // This must come after both ball bitmaps are in mBitmapList. It sets the button image and
        // rewrites the count label from preferences.
        setHamBall();

        // ステータス画面
        BitmapFactory.Options optionsS = new BitmapFactory.Options();
        optionsS.inPreferredConfig = Bitmap.Config.RGB_565;
        bm = BitmapFactory.decodeResource( res, R.drawable.img_area_statusbar, optionsS );
        mBitmapList.put( R.drawable.img_area_statusbar, bm );
        bg = (ImageView)(act.findViewById( R.id.area_status_bg ));
        bg.setImageBitmap( bm );
        mImageViewList.add( bg );
        Util.setImageSize( act, bg, 640, 120 );
        Util.setPosition( act, bg, 0, 0 );


        // ----------------------------------
        // ボタン画像の配置
        // ----------------------------------
        Point[] pos = {
                new Point( 258, 330 ),
                new Point(  40, 312 ),
                new Point(  14, 188 ),
                new Point( 122, 176 ),
                new Point( 224, 188 ),
                new Point(  56,  52 ),
                new Point( 210,  48 ),
                new Point( 360,  50 ),
                new Point( 522,  46 ),
                new Point( 332, 170 ),
                new Point( 444, 160 ),
                new Point( 544, 182 ),
                new Point( 518, 310 ),
                new Point( 310, 308 ),
        };
        // pos is indexed by button number and holds half-scale coordinates, which are doubled at
        // placement. For example, button 0 at (258, 330) is placed at (516, 660). Every button is
        // 160 design units square.
        int size = 160;

        // ----------------------------------
        // 各エリアにあるステージ数を埋める
        // ----------------------------------
        SparseArray<StageCSV._Stage> stageInfos = StageCSV.getInstance(mActivity).getAll();
        // Stages are read by keys 1 through size. Because the cases below fall through, a stage in
        // area a adds one to every stageBorders entry from a to 12. Each entry k therefore ends up
        // as 1 plus the number of stages in areas 1 to k. For example, with three stages in area 1
        // and two in area 2, entry 1 becomes 4 and entries 2 to 12 become 6. An areaId outside
        // 1–12 adds nothing.
        for ( int i = 1; i <= stageInfos.size(); ++i )
        {
            StageCSV._Stage stage = stageInfos.get( i );

            switch ( stage.areaId )
            {
            case 1:
                stageBorders[1]++;
            case 2:
                stageBorders[2]++;
            case 3:
                stageBorders[3]++;
            case 4:
                stageBorders[4]++;
            case 5:
                stageBorders[5]++;
            case 6:
                stageBorders[6]++;
            case 7:
                stageBorders[7]++;
            case 8:
                stageBorders[8]++;
            case 9:
                stageBorders[9]++;
            case 10:
                stageBorders[10]++;
            case 11:
                stageBorders[11]++;
            case 12:
                stageBorders[12]++;
            }
        }

        // 各ボタンの画像とPOSITION、状態変数を設定
        for ( int i = 0; i <= 12; ++i )
        {
            // id取得
            int id = 0;
            // Button 0 shows img_area13. Buttons 1 to 12 show img_area01 to img_area12, using
            // two-digit zero padding with Locale.US so the digits stay ASCII.
            if (i == 0) {
                id = res.getIdentifier( "img_area13", "drawable", mActivity.getPackageName() );
            }else {
                id = res.getIdentifier( "img_area" + String.format(Locale.US, "%1$02d", i), "drawable", mActivity.getPackageName() );
            }

            // BitmapをMapに登録
            bm = BitmapFactory.decodeResource( res, id );
            mBitmapList.put( id, bm );

            // View ids map_button0 to map_button12 are looked up by name, so the layout must
            // define all thirteen.
            id = res.getIdentifier( "map_button" + String.format(Locale.US, "%d", i), "id", mActivity.getPackageName() );
            bg = (ImageView)(act.findViewById( id ));
            bg.setImageBitmap( bm );
            mImageViewList.add( bg );
            // The design coordinates are doubled here, as described for pos.
            Util.setPosition( act, bg, pos[i].x*2, pos[i].y*2 );
            Util.setImageSize( act, bg, size, size );
        }

        // エリアへ移動できるかをチェックする
        checkCanGoStage();

        // ------------------------------
        // スタミナとアトムを更新
        // ------------------------------
        int current = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_CURRENT_STAMINA");  // 現在値
        int max = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_STAMINA_MAX");          // MAX値

        // スタミナ数値
        TextView staminaLabel = (TextView)(act.findViewById( R.id.area_stamina_label ));
        staminaLabel.setText( current + "/" + max );
        Util.setPosition( act, staminaLabel, 120, 0 );
        Util.setImageSize( act, staminaLabel, 160, 76 );

        // アトム数値
        TextView atoLabel = (TextView)(act.findViewById( R.id.area_ato_label ));
        atoLabel.setText( "00:00" );
        Util.setPosition( act, atoLabel, 300, 20 );
        Util.setImageSize( act, atoLabel, 240, 80 );

        // ------------------------------
        // スタミナゲージ
        // ------------------------------
        // 全体
        bm = BitmapFactory.decodeResource( res, R.drawable.img_meter1 );
        mBitmapList.put( R.drawable.img_meter1, bm );
        bg = (ImageView)(act.findViewById( R.id.area_stamina_gauge ));
        bg.setImageBitmap( bm );
        bg.setColorFilter( null );
        mImageViewList.add( bg );
        Util.setPosition( act, bg, 44, 60 );
        Util.setImageSize( act, bg, 238, 8 );

        // 現在値
        float per = ((float)current/(float)max);
        // The width is reset to the stamina ratio times 238. For example, 30 of 60 gives a width
        // of 119. A current value above max makes the gauge wider than its 238 frame.
        Util.setImageSize( act, bg, (int)(238*per), 8 );

        // ------------------------------
        // アイコン
        // ------------------------------
        IconCell myCell1 = ( IconCell )mActivity.findViewById( R.id.myCell1 );
        // The cast requires the hosting activity to be a MainActivity, whose icon loader feeds
        // both cells.
        myCell1.addToIconLoader( ((MainActivity)mActivity).myIconLoader );
        myCell1.setTitleColor( Color.WHITE );
        Util.setPosition( act, myCell1, 318, 572 );
        Util.setImageSize( act, myCell1, 124, 124 );
        IconCell myCell2 = ( IconCell )mActivity.findViewById( R.id.myCell2 );
        myCell2.addToIconLoader( ((MainActivity)mActivity).myIconLoader );
        myCell2.setTitleColor( Color.WHITE );
        // x 832 lies inside the right background's span of 640 to 1280.
        Util.setPosition( act, myCell2, 832, 572 );
        Util.setImageSize( act, myCell2, 124, 124 );


        // The controller is set up after all views are laid out and their visibility is decided.
        mController.setup(act, parent, this);


        // ------------------------------
        // 操作説明
        // ------------------------------
        boolean isShow = PrefDAO.isShowTutorial(mActivity, 1001);
        // The tutorial flag for 1001 is saved before the dialog is shown, so the dialog appears
        // only once, however it is dismissed.
        if ( !isShow )
        {
            PrefDAO.setShowTutorial(mActivity, 1001, true);
            AlertDialog.Builder builder  = new AlertDialog.Builder(mActivity);
            builder.setTitle("记住操作方式");
            builder.setMessage("首先点击「PRACTICE」试试吧。");
            builder.setNegativeButton("OK", null);

            // AlertDialogを作成
            AlertDialog alert = builder.create();

            // 表示
            alert.show();
        }

    }

    // ------------------------------------------------------------------------
    // ボールの状態をセットする
    // ------------------------------------------------------------------------
    public void setHamBall()
    {
        // ハムボールの状態を設定する
        int isHamballUse = PrefDAO.getValueWithKey(mActivity, "SAVED_KEY_IS_USE_HAMBALL");
        // A stored flag of 0 shows the off image; any other value shows the on image. The bitmaps
        // come from mBitmapList, so this works only after setup has decoded them. The stock label
        // is refreshed at the same time.
        ImageView bg = (ImageView)(mActivity.findViewById( R.id.area_ham_ball_btn ));
        if (isHamballUse == 0) {
            bg.setImageBitmap( mBitmapList.get( R.drawable.btn_ball_off ) );
        }else {
            bg.setImageBitmap( mBitmapList.get( R.drawable.btn_ball_on ) );
        }
        TextView hamBallCount = (TextView)(mActivity.findViewById(R.id.area_ham_ball_count_lbl));
        int hamBallStock = PrefDAO.getValueWithKey( mActivity, "SAVED_KEY_ITEM_0" );
        hamBallCount.setText("×" + String.valueOf(hamBallStock));
    }

    // ------------------------------------------------------------------------
    // それぞれのボタンを見せるか隠す
    // ------------------------------------------------------------------------
    public void checkCanGoStage()
    {
        // ボタンの状態を変えたい
        // 現在のステージを取得
        int canGoStageId = PrefDAO.getValueWithKey( mActivity, "SAVED_KEY_CURRENT_CAN_GO_STAGE_ID" );
        // Button i is shown when canGoStageId is at least stageBorders[i-1]. Using the example
        // above (3 stages in area 1, 2 in area 2): entry 0 is 0, so area 1 shows for any
        // non-negative id. Area 2 shows once the id reaches 4, and area 3 once it reaches 6.
        ImageView bg;
        int id;
        // 配列に対応
        for ( int i = 1; i <= 12; ++i )
        {
            // map_buttonIdを回す
            id = mActivity.getResources().getIdentifier( "map_button" + String.format(Locale.US, "%d", i), "id", mActivity.getPackageName() );
            bg = (ImageView)(mActivity.findViewById( id ));
            //　エリアを超えた状態だったら表示
            // 未到達だったら非表示
            if ( canGoStageId < stageBorders[i-1] ) bg.setVisibility( View.GONE );
            else bg.setVisibility( View.VISIBLE );
        }

        // エクストラステージができるかどうかをチェックする
        boolean isSp = PrefDAO.canGoSp();
        // map_button0を取得
        id = mActivity.getResources().getIdentifier( "map_button" + String.format(Locale.US, "%d", 0), "id", mActivity.getPackageName() );
        // The extra-area button 0 depends only on PrefDAO.canGoSp(), not on stage progress.
        bg = (ImageView)(mActivity.findViewById( id ));
        // 行けない状態だったら非表示
        if ( !isSp ) bg.setVisibility( View.GONE );
        else bg.setVisibility( View.VISIBLE );

        // ハムボールの状態を設定する
        setHamBall();
    }

    // ------------------------------------------------------------------------
    // 破棄
    // ------------------------------------------------------------------------
    @Override
    public void destroy()
    {
        // Repeated calls return early. The controller is destroyed before the base class tears
        // down the view.
        if ( mDestroyed ) return;

        if ( mController != null )
        {
            mController.destroy();
            mController = null;
        }

        super.destroy();
    }
}
