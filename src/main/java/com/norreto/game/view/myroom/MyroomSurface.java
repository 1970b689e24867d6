/*
 * Draws a scrolling "my room" scene on a translucent SurfaceView: a background, one walking sprite
 * per stored item, a header with the item count and money, and two buttons. The constructor loads
 * the saved items from PrefDAO, builds one FadeImageView per item keyed by creation time, and
 * copies them into a list sorted by the Y of their bottom edge. A Handler runnable repeats
 * setView, which moves items and ages them, then doDraw on the locked canvas. Items past their
 * dead time blink, are deleted from storage after a countdown, and raise their character's level
 * up to 99. surfaceDestroyed stops the loop, and releaseBitmap frees images afterwards.
 */
package com.norreto.game.view.myroom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.os.Debug;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.norreto.game.controller.myroom.MyroomViewController;
import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.Sound;
import com.norreto.game.db.csv.ItemCSV;
import com.norreto.game.db.data.ItemData;
import com.norreto.game.view.game.ButtonView;
import com.norreto.game.view.game.FadeImageView;
import com.norreto.hamster.R;
import com.norreto.lib.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class MyroomSurface extends SurfaceView implements SurfaceHolder.Callback {
    private Context mContext = null;
    private SurfaceHolder mHolder = null;
    private Handler mHandler = new Handler();
    private Runnable mRunnable = null;
    private Canvas mCanvas = null;
    /**
     * Factor from Util.getScaleSize that multiplies every coordinate and size, all given for a
     * 640-wide design layout.
     */
    private float mScale = 0;
    private long mWaitTime = 0;
    private final long FRAME = 40;
    private long mStart = 0;
    private int mCnt = 1;

    private MyroomViewController mMVC = null;
    private Resources mRes = null;
    /**
     * Keyed by the item's creation time as a string; the same key is parsed back to a Long to
     * delete the item from PrefDAO.
     */
    private HashMap<String, FadeImageView> mItems = null;
    /**
     * Holds the same views as mItems, sorted by bottom edge, and fixes the draw order; it must be
     * rebuilt whenever mItems loses entries.
     */
    private ArrayList<FadeImageView> tempItems = null;
    private Bitmap mBg = null;
    private Bitmap mDeadImg = null;
    private Bitmap mHeader = null;
    private ButtonView mItemTableBtn = null;
    private ButtonView mPartyBtn = null;

    /**
     * Public so MyroomView can refresh it after a login bonus; otherwise it is read only once, in
     * the constructor.
     */
    public int mMoney = 0;
    /**
     * Recomputed on every frame in setView as the sum of all item rarities.
     */
    public int mRare = 0;
    private int mItemCount = 0;
    private int mItemMax = 0;
    private Paint mTextPaint = new Paint();
    private Paint mPaint = new Paint();

	private final float ITEM_SPEED = 1.0f;
	private Long lastCustomerAppearTime;

	public MyroomSurface(Context context,MyroomViewController mvc) {
        super(context);

        setZOrderOnTop(true);
        mHolder = getHolder();
        // The translucent format lets the CLEAR fill in the draw loop leave transparent pixels.
        mHolder.setFormat(PixelFormat.TRANSLUCENT);

        mHolder.addCallback(this);
        mContext = context;
        mMVC = mvc;

        // 必要なオブジェクトの生成
        mRes = mContext.getResources();
        mScale = Util.getScaleSize(context);
        mTextPaint = new Paint();
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextSize(28 * mScale);
        mTextPaint.setColor(0xff000000);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setAlpha(255);
        mMoney = PrefDAO.getMoney(mContext);
        lastCustomerAppearTime = PrefDAO.getLastCustomerAppearTime(mContext);
        // Read once here and used only as the denominator of the "count / max" header text.
        mItemMax = PrefDAO.getValueWithKey(mContext, "SAVED_KEY_ITEM_DISPLAY_COUNT_MAX");

        // RGB_565で読み込む
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 has no alpha channel and uses half the memory of ARGB_8888; the header and
        // buttons are decoded without these options, so they keep the default config.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        mBg = BitmapFactory.decodeResource(getResources(), R.drawable.bg_myroom,options);
        mBg = Bitmap.createScaledBitmap(mBg, (int) (640 * mScale), (int) (1136 * mScale), true);
        mDeadImg = BitmapFactory.decodeResource(getResources(), R.drawable.img_dead2,options);
        mDeadImg = Bitmap.createScaledBitmap(mDeadImg, (int)(150*mScale), (int)(150*mScale), true);
        mHeader = BitmapFactory.decodeResource(getResources(), R.drawable.header_fish);
        mHeader = Bitmap.createScaledBitmap(mHeader, (int) (640 * mScale), (int) (88 * mScale), true);


        mItemTableBtn = new ButtonView(context, this);
        mItemTableBtn._normal = BitmapFactory.decodeResource(getResources(), R.drawable.btn_suisou);
        mItemTableBtn._normal = Bitmap.createScaledBitmap(mItemTableBtn._normal, (int) (320 * mScale), (int) (70 * mScale), true);
        mItemTableBtn._highlight = BitmapFactory.decodeResource(getResources(), R.drawable.btn_suisou);
        mItemTableBtn._highlight = Bitmap.createScaledBitmap(mItemTableBtn._highlight, (int) (320 * mScale), (int) (70 * mScale), true);
        mItemTableBtn._px = (int)(320 * mScale);
        mItemTableBtn._py = (int)(690 * mScale);

        mPartyBtn = new ButtonView(context, this);
        mPartyBtn._normal = BitmapFactory.decodeResource(getResources(), R.drawable.btn_party);
        mPartyBtn._normal = Bitmap.createScaledBitmap(mPartyBtn._normal, (int) (320 * mScale), (int) (70 * mScale), true);
        mPartyBtn._highlight = BitmapFactory.decodeResource(getResources(), R.drawable.btn_party);
        mPartyBtn._highlight = Bitmap.createScaledBitmap(mPartyBtn._highlight, (int) (320 * mScale), (int) (70 * mScale), true);
        mPartyBtn._px = (int)(0 * mScale);
        mPartyBtn._py = (int)(690 * mScale);

        // イメージを作成
        mItems = new HashMap<String, FadeImageView>();
        tempItems =  new ArrayList<FadeImageView>();
        ArrayList<ItemData> itemDatas = PrefDAO.getMyroomData(mContext);
        for (int i = 0; i < itemDatas.size(); i++) {
            ItemData itemData = itemDatas.get(i);
            int itemId = itemData.getItemId();
            float size = 240;
            // Attack range from the item CSV plus one; the sprite width is multiplied by it, so
            // range 1 gives 2 × 240 × mScale wide by 240 × mScale high.
            int atkRange = ItemCSV.getInstance(mContext).get(itemId).getAtkRange()+1;
            Random r = new Random();
            FadeImageView item = new FadeImageView(mContext, this);

            // アニメーション間隔（速度が大きいものほど、アニメーションスピードが速くなる）
            item._anime_duration = 30-(int)(10.f*itemData.getSpeed());
            if(item._anime_duration<10)	item._anime_duration = 10;	//スピードMAXは間隔10
            item._isNightMode = false;
            // The id is zero-padded to two digits, so id 7 becomes "img_item07_1"; the _1 and _2
            // images are the two animation frames.
            String fileName = "img_item" + String.format(Locale.US, "%1$02d", itemId) + "_1";
            String fileName2 = "img_item" + String.format(Locale.US, "%1$02d", itemId) + "_2";
            int resId = mRes.getIdentifier(fileName, "drawable", mContext.getPackageName());
            int resId2 = mRes.getIdentifier(fileName2, "drawable", mContext.getPackageName());
            item._image1 = BitmapFactory.decodeResource(getResources(), resId, options);
            item._image1 = Bitmap.createScaledBitmap(item._image1, (int) (mScale * size)*atkRange, (int) (mScale * size), true);
            item._image2 = BitmapFactory.decodeResource(getResources(), resId2, options);
            item._image2 = Bitmap.createScaledBitmap(item._image2, (int) (mScale * size)*atkRange, (int) (mScale * size), true);
            // Starting X is 40 to 439 design units.
            item._px = (int)((r.nextInt(400) + 40) * mScale);
            item._atkRange = atkRange;
            float floorY = 200;
            int range = 264;
            // Y is 200 to 463 design units; it is then clamped so the bottom edge stays at or
            // above 680. For example, a 240-high image at 463 ends at 703 and is moved up to 440.
            float posY = (floorY + (r.nextInt(range)))*mScale;
            float bottomLimit = 680*mScale;
            if(item._image1.getHeight()+posY>bottomLimit)	posY = bottomLimit-item._image1.getHeight();
            item._py = posY;
            // Half the items are set to face right; the others keep FadeImageView's initial
            // _isLeftDirection.
            if (r.nextInt(2) == 0) {
                item._isLeftDirection = false;
            }
            // The random move timer and animation timer keep the items from starting and stepping
            // in sync.
            item._moveTimer = r.nextInt(200);	//移動開始のずれをつける
            item._timer = r.nextInt(item._anime_duration);
            item._itemData = itemData;
            // Items with the same creation time share a key, so the later one replaces the earlier
            // one.
            mItems.put(String.valueOf(itemData.getCreateTime()), item);
        }

        tempItems = new ArrayList<FadeImageView>();
        Iterator<Map.Entry<String, FadeImageView>> iterator = mItems.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, FadeImageView> entry = iterator.next();
            tempItems.add(entry.getValue());
        }

        // 足元のY値順にソート

        // 比較に使う匿名クラス
        Collections.sort(tempItems, new Comparator<FadeImageView>(){
            // Orders by bottom edge in ascending order, so items lower on screen are drawn later
            // and overlap those above them.
            public int compare (FadeImageView obj1, FadeImageView obj2)
            {
                int val1 = (int)(obj1._py+obj1._image1.getHeight());
                int val2 = (int)(obj2._py+obj2._image1.getHeight());
                return val1 - val2;
            }
        });

        // Each pass runs the update, clears and redraws the whole surface, then reposts itself
        // with no delay. The pace is therefore set only by lockCanvas and the main looper. Any
        // exception, such as a null canvas when no surface exists, is printed and ends the loop
        // until surfaceCreated posts it again.
        mRunnable = new Runnable() {
            // 描画ループ
            public void run() {
                try {
                    setView();
                    mCanvas = mHolder.lockCanvas();
                    // 背景を透明にする
                    mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
                    doDraw();
                    mHolder.unlockCanvasAndPost(mCanvas);
                    mHandler.postDelayed(this, 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        mHandler.postDelayed(mRunnable, 1);
    }

    /**
     * Resets the counters and restarts the frame loop each time the surface comes back.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        mCnt = 1;
        mStart = System.currentTimeMillis();
        mHandler.postDelayed(mRunnable, 0);
    }
    public void surfaceChanged(SurfaceHolder holder, int format, int surface_w, int surface_h) {
    }
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The bitmaps stay for the surface to come back (surfaceCreated); MyroomView releases
        // them when the room itself is destroyed.
        mHandler.removeCallbacks(mRunnable);

    }

    /**
     * Hit tests use the normal bitmap's rectangle. A DOWN on a button highlights it and calls the
     * controller at once, and any UP clears both highlights. Returning true keeps the UP events
     * coming to this view.
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (event.getX() >= mItemTableBtn._px && event.getX() < mItemTableBtn._px + mItemTableBtn._normal.getWidth() && event.getY() >= mItemTableBtn._py && event.getY() < mItemTableBtn._py + mItemTableBtn._normal.getHeight()) {
                    mItemTableBtn._isHighlighted = true;
                    mMVC.onItemTableShow();
                }
                else if (event.getX() >= mPartyBtn._px && event.getX() < mPartyBtn._px + mPartyBtn._normal.getWidth() && event.getY() >= mPartyBtn._py && event.getY() < mPartyBtn._py + mPartyBtn._normal.getHeight()) {
                    mPartyBtn._isHighlighted = true;
                    mMVC.onPartyEditShow();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mItemTableBtn != null)mItemTableBtn._isHighlighted = false;
                if (mPartyBtn != null)mPartyBtn._isHighlighted = false;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Per-frame update. Keys to delete are only collected during the loop, because removing from
     * mItems while iterating its entry set would throw ConcurrentModificationException. delKeys
     * and lvupKeys grow together, so index i in each refers to the same item.
     */
    private void setView() {
        // 位置情報更新
        mRare = 0;
        mItemCount = 0;
        ArrayList<String> delKeys = new ArrayList<String>();
        ArrayList<Integer> lvupKeys = new ArrayList<Integer>();
        Iterator<Map.Entry<String, FadeImageView>> iterator = mItems.entrySet().iterator();
        while(iterator.hasNext()){
            Map.Entry<String, FadeImageView> entry = iterator.next();
            String key = entry.getKey();
            FadeImageView item = entry.getValue();
            mRare += item._itemData.getRare();

            mItemCount++;
            if(item._isDead){
                // 寿命が来てたら表示状態とタイマーの更新に留める
                item._dead_timer++;
                // Alpha toggles every 6 frames, so a dead item blinks.
                if(item._dead_timer%6==0){
                    if(item._paint1.getAlpha()>0)	item._paint1.setAlpha(0);
                    else item._paint1.setAlpha(255);
                }
                // With the check "> 100", an item is removed on its 101st dead frame.
                if(item._dead_timer>100){
                    delKeys.add(key);
                    lvupKeys.add(item._itemData.getItemId());
                }
            }
            else{
                // 生きていれば通常通り移動
                if (item._isLeftDirection) {
                    // Moves by speed × mScale each frame and turns right once its right edge
                    // passes 100 design units; the other branch turns left past 580.
                    item._px -= (item._itemData.getSpeed()*ITEM_SPEED * mScale);
                    if (item._px + item._image1.getWidth() < (100 * mScale)) {
                        item._isLeftDirection = false;
                    }
                    item.animation();
                }
                else {
                    item._px +=(item._itemData.getSpeed()*ITEM_SPEED * mScale);
                    if (item._px > (580 * mScale)) {
                        item._isLeftDirection = true;
                    }
                    item.animation();
                }
            }

            //寿命チェック
            long currentTimeStamp = (new Date()).getTime();
            // Dead time is compared with epoch milliseconds; the flag is set after this frame's
            // move, so blinking starts on the next frame.
            if(!item._isDead && currentTimeStamp>item._itemData.getDeadTime()){
                item._isDead = true;
            }

        }
        //寿命が来たアイテムを片付ける
        for(int i=0;i<delKeys.size();i++){
            String key = delKeys.get(i);
            // The string key is parsed back to the creation time that PrefDAO uses to find the
            // stored entry.
            PrefDAO.removeMyroomData(mContext,Long.valueOf(key));
            mItems.remove(key);

            //レベルが上がる
            int itemId = lvupKeys.get(i);
        	// The character level rises by one per expired item, capped at 99; the sound plays
        	// only when the level actually rises.
        	int lv = PrefDAO.getCharaLv(mContext,itemId);
            if(lv<99){
            	PrefDAO.setCharaLv(mContext, itemId, lv+1);
	            Sound.seCorrect4.start();
            }
        }
        //寿命が来たアイテムがいたらtempItemsを初期化
        if(delKeys.size()>0){
            tempItems =  new ArrayList<FadeImageView>();
            iterator = mItems.entrySet().iterator();
            while(iterator.hasNext()){
                Map.Entry<String, FadeImageView> entry = iterator.next();
                tempItems.add(entry.getValue());
            }
            Collections.sort(tempItems, new Comparator<FadeImageView>(){
                public int compare (FadeImageView obj1, FadeImageView obj2)
                {
                    int val1 = (int)(obj1._py+obj1._image1.getHeight());
                    int val2 = (int)(obj2._py+obj2._image1.getHeight());
                    return val1 - val2;
                }
            });
        }
    }

    /**
     * Later draws cover earlier ones, so the order is background, items, header, then buttons.
     */
    private void doDraw() {
    	//背景
        mCanvas.drawBitmap(mBg, 0, 0, mPaint);
        //アイテム
        for(int i=0;i<tempItems.size();i++){
            FadeImageView item = tempItems.get(i);
            if (item._isLeftDirection) {
            	// Each image is atkRange × height wide, so this shift moves the left edge back by
            	// the extra width. With atkRange 2 and height 240, the image spans _px - 240 to
            	// _px + 240.
            	mCanvas.drawBitmap(item._image1, item._px - (item._atkRange-1) * item._image1.getHeight(), item._py, item._paint1);
            	mCanvas.drawBitmap(item._image2, item._px - (item._atkRange-1) * item._image2.getHeight(), item._py, item._paint2);
            }
            else {
                // The matrix mirrors horizontally and then shifts by _px + width + (atkRange - 1)
                // × height. With atkRange 2 and height 240, the flipped image spans _px + 240 to
                // _px + 720.
                Matrix matrix = new Matrix();
                matrix.preScale(-1, 1);
                matrix.postTranslate(item._px + item._image1.getWidth() + (item._atkRange-1) * item._image1.getHeight(), item._py);
            	mCanvas.drawBitmap(item._image1, matrix, item._paint1);
            	mCanvas.drawBitmap(item._image2, matrix, item._paint2);
            }
            //寿命が来てたらついでに貼り付ける
            if(item._isDead){
            	if (item._isLeftDirection) {
                    // The dead marker sits 50 design units above the sprite's top; in the
                    // right-facing case it is shifted by the same (atkRange - 1) × height.
                    mCanvas.drawBitmap(mDeadImg, item._px, item._py-mScale*50, mPaint);
                }
                else {
                    mCanvas.drawBitmap(mDeadImg, item._px + (item._atkRange-1) * item._image2.getHeight() , item._py-mScale*50, mPaint);
                }
            }

        }

        //ヘッダ
        mCanvas.drawBitmap(mHeader, 0, 0, mPaint);
        // header content
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mCanvas.drawText(String.valueOf(mItemCount)+" / "+String.valueOf(mItemMax), 130 * mScale, 48 * mScale, mTextPaint);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
        mCanvas.drawText(Util.toMoneyFormat(mMoney), 595 * mScale, 48 * mScale, mTextPaint);

        // 副ボタン
        if (!mItemTableBtn._isHighlighted) {
            mCanvas.drawBitmap(mItemTableBtn._normal, mItemTableBtn._px, mItemTableBtn._py, mItemTableBtn._paint);
        }
        else {
            mCanvas.drawBitmap(mItemTableBtn._highlight, mItemTableBtn._px, mItemTableBtn._py, mItemTableBtn._paint);
        }

        // パーティー編成
        if (!mPartyBtn._isHighlighted) {
            mCanvas.drawBitmap(mPartyBtn._normal, mPartyBtn._px, mPartyBtn._py, mPartyBtn._paint);
        }
        else {
            mCanvas.drawBitmap(mPartyBtn._highlight, mPartyBtn._px, mPartyBtn._py, mPartyBtn._paint);
        }

    }

    /**
     * Must run only after the frame loop has stopped, because setView reads mItems and doDraw
     * reads the background and buttons that this nulls. The header is only dropped, while the
     * other images are recycled.
     */
    public void releaseBitmap() {
		if (mItems != null) {
		    Iterator<Map.Entry<String, FadeImageView>> iterator = mItems.entrySet().iterator();
		    while(iterator.hasNext()){
		        Map.Entry<String, FadeImageView> entry = iterator.next();
		        FadeImageView item = entry.getValue();
		        item.releaseBitmap();
		    }
		    mItems = null;
		}
        if (mBg != null) {
            mBg.recycle();
            mBg = null;
        }
        if (mDeadImg != null) {
            mDeadImg.recycle();
            mDeadImg = null;
        }

        mHeader = null;
        if (mItemTableBtn != null) {
            mItemTableBtn.releaseBitmap();
            mItemTableBtn = null;
        }
        if (mPartyBtn != null) {
            mPartyBtn.releaseBitmap();
            mPartyBtn = null;
        }

        // for Nativeメモリ解放
        System.gc();
	}
    
    /**
     * Reports Java heap figures in units of 1000 bytes and native heap figures in MB, both to
     * standard output and in a long toast.
     */
    private void showMemory(){
		//メモリの確認
	    Runtime runtime = Runtime.getRuntime();
	    int max = (int)runtime.maxMemory()/1000;
	    int totalMem = (int)runtime.totalMemory()/1000;
	    int freeMem = (int)runtime.freeMemory()/1000;
	    String maxstr = "MAX:"+String.valueOf(max);
	    String message = "used = "+Util.toMoneyFormat(totalMem-freeMem)+"="+Util.toMoneyFormat(totalMem)+"-"+Util.toMoneyFormat(freeMem);
	    System.out.println(message);

	    //ネイティブメモリの確認
	    float allocateMB = Debug.getNativeHeapAllocatedSize() / 1000f / 1000f;
	    String message2 = "使用中 = "+String.format("%,2f", allocateMB)+ "MB";
	    System.out.println(message2);

	    //ネイティブメモリの確認
	    float freeMB = Debug.getNativeHeapFreeSize() / 1000f / 1000f;
	    String message3 = "空位 = "+String.format("%,2f", freeMB)+ "MB";
	    System.out.println(message3);

	    Debug.getNativeHeapFreeSize();

	    Toast.makeText(mContext, maxstr+"\n"+message+"\n"+message2+"\n"+message3, Toast.LENGTH_LONG).show();
    }
}
