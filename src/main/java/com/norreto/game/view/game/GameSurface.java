/*
 * Runs one stage of a combined tower-defense battle and tile-chaining puzzle on a translucent
 * SurfaceView, keeping coordinates in a 640-wide design space that mScale turns into pixels. The
 * constructor reads the stage, party and spawn schedule from preferences and CSV tables and
 * decodes the bitmaps through setUpUi. surfaceCreated then posts a Handler loop that, on each 10
 * ms frame, advances state in setView and paints in doDraw; surfaceDestroyed stops that loop and
 * the music. A released chain of two or more same-colored adjacent pieces is flagged, and the next
 * battle tick drops replacement pieces, spawns matching party units for chains of three or more,
 * and adds skill turns to party members of that color. Both sides' units live in players, with HP,
 * front lines, gauges and camera offset held in tdData, and a base whose HP falls below zero
 * starts endTimer, whose last tick stores the result and closes the controller.
 */
package com.norreto.game.view.game;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.norreto.game.controller.game.GameViewController;
import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.Sound;
import com.norreto.game.db.csv.ItemCSV;
import com.norreto.game.db.csv.StageCSV;
import com.norreto.game.db.csv.StageDetailCSV;
import com.norreto.game.view.game.TowerDefense.TDBase;
import com.norreto.game.view.game.TowerDefense.TDData;
import com.norreto.game.view.game.TowerDefense.TDPlayer;
import com.norreto.hamster.R;
import com.norreto.lib.Util;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

/**
 * Field positions are in design units and are shifted by tdData.currentPosX and then multiplied by
 * mScale when drawn. Board, bar and overlay positions skip the shift, and button _px/_py values
 * are already in pixels.
 */
public class GameSurface extends SurfaceView implements SurfaceHolder.Callback {

	/*
	 * 定数
	 */
	// レーン数
	private static int lanes=5;
	// 味方画像大きさ
	private static int playerBaseSize = 100;
	// 味方座標
	private static float playerPy = 100.0f;
	// レーンによる座標間隔
	private static float laneSpan= 15.0f;
	// 表示最大数
	private static int playerMaxCount = 49;
	// 表示最大数
	private static int enemyMaxCount = 56;
	
	// アニメコマ数
	private static int playerComaCount = 4;
	// 出現管理時間
	private static int itemAppearTime = 0;
	// 出現管理時間
	private static int itemAppearSpan = 0;
    // コンテキスト
    private Context mContext = null;
    // ホルダファクトリ
    private SurfaceHolder mHolder = null;
    // ハンドラファクトリ(移動制御)
    private Handler mHandler = new Handler();
    // ランナブルファクトリ
    private Runnable mRunnable = null;
    // 描画用Canvas
    private Canvas mCanvas = null;
    // 更新周期
    private long mWaitTime = 0;
    /**
     * Frame n is due FRAME * n ms after mStart. A frame that runs late makes the next wait
     * negative, which is posted with no delay so the loop catches up.
     */
    private final long FRAME = 10L;// 10ミリ秒に１回更新

    /**
     * The schedule starts again each time the surface appears (surfaceCreated).
     */
    private long mStart = System.currentTimeMillis();

	// フレームカウント数
    private int mCnt = 1;

    // スケールサイズ
    private float mScale = 1.0f;

    // センタ座標
    private PointF mCenter = null;

    // リソースファクトリ
    private Resources mRes = null;

    /**
     * Receives the ad show/hide calls and close(), which ends the screen after a result is written
     * to preferences.
     */
    private GameViewController mSVC = null;

    /**
     * Every resource decode except the button bitmaps uses these options. RGB_565 stores two bytes
     * per pixel.
     */
    private BitmapFactory.Options opt = null;

    /**
     * Created only on the winning end tick, just before the stage-clear event is sent.
     */
    private Tracker mTracker = null;

    /*
     * 定数区切り
     */
	// ゲーム状態制御
	// 戦闘開始前
	private final int STATUS_WAIT_FOR_START = 0;
	// 戦闘中
	private final int STATUS_IN_BATTLE = 1;
	// 勝利
	private final int STATUS_WIN = 2;
	// 敗北
	private final int STATUS_LOSE = 3;
	// スキル演出
	private final int STATUS_SKILL = 4;

	/**
	 * Length, in processed battle ticks, of skill 4's timer. The remaining fraction of it sets the
	 * width of stopEnemyRectDest.
	 */
	private final int ENEMY_STOP_TIME=300;

	/**
	 * Length, in processed battle ticks, of skill 3, during which the attack gauge is held at its
	 * maximum and no skill turns are gained.
	 */
	private final int GAUGE_SKIP_TIME=180;
	//　カウントタイマー
	private int cdTimer=-30;
	//　状態制御
	private int mStatus = STATUS_WAIT_FOR_START;

	/**
	 * Battle state shared with both TDBase objects and every TDPlayer through their constructors:
	 * HP, front-line and base x positions, camera offset, field width, gauges, timers and the
	 * per-slot skills.
	 */
	private TDData tdData= new TDData();

	//　終了タイマー
	private int endTimer = 0;

	//　勝負結果
	private boolean isWin = false;

	//　各表示制御
	private boolean cd1Hidden = true;

	/**
	 * Chosen together with cd1Hidden in the countdown branch of setView; doDraw shows each
	 * full-screen image while its flag is false.
	 */
	private boolean cd2Hidden = true;

	/**
	 * end1Hidden and end2Hidden are cleared only when endTimer is still 0, so one result image
	 * appears per game.
	 */
	private boolean end1Hidden = true;

	/**
	 * Cleared when the friendly base falls, together with isWin = false.
	 */
	private boolean end2Hidden = true;

	/**
	 * Counts down the skill cutscene. onSkill sets it to 60, doDraw shows the cutscene while it is
	 * above 0, and setView applies the effect on the tick it reaches 0.
	 */
	private int skillTimer = 0;

	// 全体攻撃量
	private int allAtkPoint = 0;

	/**
	 * Item id of the unit whose skill is running. It indexes playerSkillImgs in the cutscene and
	 * selects the item row for the effect.
	 */
	private int usedSkillPlayerId = 0;

	/**
	 * Party slot of the unit whose skill is running, recorded by onSkill.
	 */
	private int usedSkillPlayerIndex = 0;

	/**
	 * The skill user's color type. Skill 1 repaints every piece with it.
	 */
	private int usedSkillColorId = 0;

	/**
	 * Selects both the effect in setView and the cutscene art in doDraw. Ids 1, 2, 3, 4 and 6 have
	 * effects and art; any other id does nothing.
	 */
	private int usedSkillId = 0;

	/**
	 * Top of the skill bar in design units, set to topMargin - 60. With the 5x6 grid, topMargin is
	 * 326.67, so the bar sits at 266.67 and the two timer gauges sit 16 units above it.
	 */
	private float skillBtnPy = 0;

	/**
	 * At normal speed it flips between 0 and 1 every frame, and battle logic runs only on the
	 * frames where it was 1. Double speed runs every frame.
	 */
	private int speedTimer = 0;

	/**
	 * Stage read from preferences. It selects the CSV rows and labels the stage-clear event.
	 */
	private int stageId = 0;

	private StageCSV._Stage stageInfo = null;

	/**
	 * Spawn schedule read entry by entry from key 0. An entry with enemyId 0 spawns nothing but
	 * still sets the wait before the next entry.
	 */
	private SparseArray<StageDetailCSV._StageDetail> stageDetailInfos = new SparseArray<StageDetailCSV._StageDetail>();

	/**
	 * Next schedule entry to spawn. It wraps to 0 after the last entry, so the schedule repeats
	 * for the whole battle.
	 */
	private int enemyIndex = 0;

	/**
	 * Remembers which track setUpUi started, so surfaceDestroyed can stop the same one. Values 2
	 * to 6 pick tracks, and any other value uses the default track.
	 */
	private int mBgmId = 1;

	/**
	 * Chooses between the sp stage tables and the normal ones in setUpUi.
	 */
	private boolean isSp = false;
	
	/**
	 * When true, ACTION_MOVE scrolls the field instead of extending a chain. It is set when a
	 * press lands on no piece or while the gauge is still filling.
	 */
	private boolean isFieldTouch = false;
	/**
	 * Finger position at the previous event. Each move scrolls by the x difference from it and
	 * then replaces it.
	 */
	private PointF fieldTouchPos = new PointF();
	// ゲーム共通のフィールド
	private int puzzleMaxCount;// 数量
	/**
	 * Rows and columns come from setPuzzleSize, and slot index = row * puzzleColCount + column.
	 */
	private int puzzleRowCount;// ピース数（縦）
	private int puzzleColCount;// ピース数（横）
	/**
	 * puzzleW and puzzleH are both 640 / puzzleColCount, so cells are square.
	 */
	private float puzzleW;// ピース幅
	private float puzzleH;// ピース高さ
	/**
	 * Design y of the grid's top edge, chosen so the bottom row ends at y 860.
	 */
	private float topMargin;

	/**
	 * Enabled color ids 1 to 5, taken from the stage flags. Every new piece color is drawn
	 * uniformly from it, so it must not be empty because Random.nextInt(0) throws.
	 */
	private ArrayList<Integer> types = new ArrayList<Integer>();

	/**
	 * List order is fixed by setUpPuzzles, but each node's index (its grid slot) changes as pieces
	 * fall. Slot lookups go through getPuzzleByIndex, not list position.
	 */
	private ArrayList<PuzzleNode> puzzleNodes = new ArrayList<PuzzleNode>();

	/**
	 * Length of the chain being dragged, or -1 when there is none. Chains of 2 or more are
	 * resolved on release, and chains of 3 or more also spawn units.
	 */
	private int touchedCount = -1;

	/**
	 * Color of the current chain, or -1. After release it also picks which party members spawn and
	 * gain skill turns.
	 */
	private int touchedId = -1;

	/**
	 * touchedPosX and touchedPosY are the grid cell of the chain's last piece; adjacency for the
	 * next piece is measured from there.
	 */
	private int touchedPosX = -1;

	private int touchedPosY = -1;

	/**
	 * Set to 1 by ACTION_UP for chains of 2 or more. The next processed battle tick resolves the
	 * chain and sets it back to -1.
	 */
	private int checkPuzzleDelete = -1;
	
	/**
	 * Maps grid slot to 1 when the slot should flash in the disappear effect, otherwise 0. Every
	 * slot key is created in setUpPuzzles.
	 */
	private SparseArray<Integer> mDisappearIds = new SparseArray<Integer>();

	/**
	 * Frames left in the disappear flash. It is set to 8 when a chain resolves and is counted down
	 * in doDraw, so it runs on drawn frames.
	 */
	private int disappearImageTimer = 0;

	/**
	 * Side length of both base bitmaps in design units. Bases are drawn centered on their pos.x.
	 */
	public float baseSize = 180;

	/**
	 * friendBase and enemyBase are updated each battle tick, and a call to setAtked marks the one
	 * that takes a hit.
	 */
	private TDBase friendBase;

	private TDBase enemyBase;

	private Bitmap friendBaseImage = null;

	private Bitmap enemyBaseImage = null;
	
	/**
	 * Smoke effects that setView advances each tick and removes once their timer reaches 0.
	 */
	public ArrayList<TDBase.Smoke> smokes =  new ArrayList<TDBase.Smoke>();

	/**
	 * Death effects added by onPlayerDead and removed by setView once their timer reaches 0.
	 */
	public ArrayList<Dead> deads = new ArrayList<GameSurface.Dead>();
	
	// パーティ
	private ArrayList<Integer> playerIds = new ArrayList<Integer>();

	/**
	 * Parallel to playerIds: entry i is the color type of party slot i, and the same i keys
	 * tdData.skills, mSkillThumbImg and mSkillFrmImg.
	 */
	private ArrayList<Integer> playerColors = new ArrayList<Integer>();

	/**
	 * Friendly and enemy units in one list, re-sorted by lane after every spawn, so lower lanes
	 * are drawn first.
	 */
	private ArrayList<TDPlayer> players = new ArrayList<TDPlayer>();
	
	/**
	 * Indexed by id, so ids run 0 to playerMaxCount; only the first four frames per id are filled.
	 */
	private Bitmap[][] playerImgs = new Bitmap[playerMaxCount+1][playerComaCount + 1];
	
	/**
	 * Skill portrait per friendly item id, loaded by setPlayerImage and drawn mirrored during the
	 * cutscene.
	 */
	private Bitmap[] playerSkillImgs = new Bitmap[playerMaxCount+1];
	
	/**
	 * Walk frames per enemy id, indexed like playerImgs but through the enemy table.
	 */
	private Bitmap[][] enemyImgs = new Bitmap[enemyMaxCount+1][playerComaCount + 1];

	// 画像ペイント
	private Paint mBitmapPaint = new Paint();
	/**
	 * Alpha 77 of 255, used for the crest drawn over a selected piece.
	 */
	private Paint mAlphaBitmapPaint = new Paint();

	// 文字ペイント
	private Paint mTextPaint = new Paint();

	/**
	 * Alpha 127 while the attack gauge fills and 255 once it is full, which shows when the board
	 * accepts chains.
	 */
	private Paint mPuzzlePaint = new Paint();

	/**
	 * Built in setUpUi to double 320-wide overlay art to the full 640-wide screen. Its translation
	 * works out to zero because mCenter is (320, 480) * mScale.
	 */
	private Matrix fullImgMatrix = new Matrix();

	private Paint mDisappearPaint = new Paint();

	// 背景
	private Bitmap mBg = null;
	// mPauseBg
	private Bitmap mPauseBg = null;

	/**
	 * Pause banner drawn at (110, 92) design units over the dimmed screen.
	 */
	private Bitmap mPauseImg = null;

	/**
	 * Board backdrop drawn at design y 300.
	 */
	private Bitmap mPuzzleBg = null;

	/**
	 * Entry 0 is the overlay drawn on top of every piece, and entries 1 to 5 are the piece colors,
	 * indexed by puzzleId.
	 */
	private Bitmap [] mPuzzleImg = new Bitmap[6];

	/**
	 * Crest per color, indexed by puzzleId - 1.
	 */
	private Bitmap [] mKamonImg = new Bitmap[5];

	/**
	 * Skill button image per party slot. Its pixel size also serves as the button's touch area.
	 */
	private Bitmap [] mSkillThumbImg = new Bitmap[5];

	/**
	 * Frame per party slot, picked by that member's color. It is drawn a second time with the
	 * skill's filterPaint when the skill is ready.
	 */
	private Bitmap [] mSkillFrmImg = new Bitmap[5];

	private Bitmap mDamageImg = null;

	private Bitmap mSmokeImg = null;

	private Bitmap mDeadImg = null;

	/**
	 * bgMeter is the top bar behind both HP gauges, which are drawn over it.
	 */
	private Bitmap bgMeter = null;
	private Bitmap friendHpGauge1 = null;
	private Bitmap enemyHpGauge1 = null;

	private Bitmap cd1 = null;//カウント開始
	private Bitmap cd2 = null;//カウント終了

	private Bitmap end1 = null;// 勝ち
	private Bitmap end2 = null;// 負け

	/**
	 * Full-screen cutscene backgrounds for skill ids 1, 2, 3, 4 and 6, chosen by usedSkillId.
	 */
	private Bitmap skillImg1 = null;
	private Bitmap skillImg2 = null;
	private Bitmap skillImg3 = null;
	private Bitmap skillImg4 = null;
	private Bitmap skillImg6 = null;

	/**
	 * 40-unit icons shown at the right of each skill button; skillIcon3 and skillIcon4 also mark
	 * the two timer gauges.
	 */
	private Bitmap skillIcon1 = null;
	private Bitmap skillIcon2 = null;
	private Bitmap skillIcon3 = null;
	private Bitmap skillIcon4 = null;
	private Bitmap skillIcon6 = null;

	private Bitmap mBgSkill = null;

	/**
	 * Attack gauge bar drawn while friendAtkGauge is below its maximum. Its destination right edge
	 * tracks the fill fraction.
	 */
	private Bitmap statusGauge = null;

	/**
	 * Turn progress bar drawn under each skill button that has a skill and is not yet ready.
	 */
	private Bitmap skillGauge = null;
	
	private Bitmap mDisappearImage = null;

	/**
	 * Skill 4 timer bar, built from the same art as the enemy HP gauge.
	 */
	private Bitmap stopEnemyGauge = null;

	/**
	 * Skill 3 timer bar, built from the same art as the friendly HP gauge.
	 */
	private Bitmap gaugeSkipGauge = null;

	// ボタンメニュー
	private  ButtonView mMenuBtn = null;
	/**
	 * The four pause-screen buttons are hit-tested only while tdData.isPaused is true.
	 */
	private  ButtonView mPauseCloseBtn = null;
	private  ButtonView mPauseEscapeBtn = null;
	private  ButtonView mPauseSpeedBtn = null;
	private  ButtonView mPauseAutoCameraBtn = null;

	/**
	 * In each src/dest pair below, src covers the whole scaled bitmap. Narrowing dest therefore
	 * squeezes the image instead of cropping it.
	 */
	private Rect friendHpGaugeRectSrc = null;
	private RectF friendHpGaugeRectDest = null;

	private Rect enemyHpGaugeRectSrc = null;
	private RectF enemyHpGaugeRectDest = null;

	private Rect statusGaugeRectSrc = null;
	private RectF statusGaugeRectDest = null;

	private Rect stopEnemyRectSrc = null;
	private RectF stopEnemyRectDest = null;

	private Rect gaugeSkipGaugeRectSrc = null;
	private RectF gaugeSkipGaugeRectDest = null;

	/**
	 * Set by stopGame. Bitmaps are recycled in surfaceDestroyed only when it is true, so a surface
	 * destroyed without stopGame keeps its images.
	 */
	private boolean isForceDestroy = false;

	/**
	 * Everything the game draws is loaded here, so construction decodes every bitmap before the
	 * first frame.
	 */
	public GameSurface(Context context, GameViewController svc) {
		super(context);

		// Putting the surface above the window and using a translucent format lets cleared pixels
		// show the views underneath.
		setZOrderOnTop(true);

		mHolder = getHolder();
		mHolder.setFormat(PixelFormat.TRANSLUCENT);
		// Registering as the callback is what starts and stops the frame loop through
		// surfaceCreated and surfaceDestroyed.
		mHolder.addCallback(this);

		mContext = context;
		mSVC = svc;
		// リソースファクトリ
		mRes = mContext.getResources();

		// サイズ調整
		mScale = Util.getScaleSize(context);
		// Center of the 640x960 design screen in pixels.
		mCenter = new PointF(320 * mScale, 480 * mScale);

		// デコード設定
		opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		Log.v("TEST","规模："+String.valueOf(mScale));
		// 待ち状態に設定
		mStatus = STATUS_WAIT_FOR_START;
		
		// Must run after mScale, mRes and opt are set, because every size and decode in it depends
		// on them.
		setUpUi();
	}

	/**
	 * Restarts the frame schedule from now, so frames due while no surface existed are not
	 * replayed.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		mStart = System.currentTimeMillis();
		mCnt = 1;
		// ランナブルファクトリ
		mRunnable = new Runnable(){
			public void run(){
				// An exception anywhere in a frame (no canvas yet, for one) skips this frame's
				// drawing; the canvas is still handed back and the loop goes on a frame later.
				try {
					// The wait is taken at the start of the frame: for frame 5 with 42 ms elapsed
					// it is 50 - 42 = 8 ms, and it becomes the post delay after drawing.
					mWaitTime = FRAME * mCnt - (System.currentTimeMillis() - mStart);
					
					// State is advanced before the canvas is locked, so the picture shows this
					// frame's result.
					setView();
					
					// キャンバス
					mCanvas = mHolder.lockCanvas();
					try {
						// The surface is translucent, so the canvas is cleared to transparent
						// before drawing; without this, earlier frames would show through.
						mCanvas.drawColor(Color.TRANSPARENT ,PorterDuff.Mode.CLEAR);

						doDraw();
					} finally {
						if (mCanvas != null) mHolder.unlockCanvasAndPost(mCanvas);
					}
					
					mCnt++;
					// ディレイ調整とUI待ち受け
					if(mWaitTime > 0){
						// Reposting itself keeps the loop running on the same Handler until
						// surfaceDestroyed removes it.
						mHandler.postDelayed(this, mWaitTime);
					}
					else{
						mHandler.postDelayed(this, 0);
					}

				} catch (Exception e) {
					e.printStackTrace();
					mHandler.postDelayed(this, FRAME);
				}
			}
		};
		// The Handler was made when the view was built, so the loop runs on that thread's looper.
		mHandler.postDelayed(mRunnable, 1);// 描画メイン
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Removing the runnable first means no frame draws after this point.
		mHandler.removeCallbacks(mRunnable);
		// Mirrors the track choice in setUpUi, so the same mBgmId stops the track that was
		// started.
		switch (mBgmId) {
		case 2:
			Sound.bgmGame2.stop();
			break;

		case 3:
			Sound.bgmGame3.stop();
			break;

		case 4:
			Sound.bgmGame4.stop();
			break;

		case 5:
			Sound.bgmGame5.stop();
			break;

		case 6:
			Sound.bgmGame6.stop();
			break;

		default:
			Sound.bgmGame.stop();
			break;
		}
		Log.v("TEST", "surfaceDestroyed");
		// Recycling waits for stopGame, because a surface can be destroyed and recreated while the
		// view is still in use.
		if (isForceDestroy) {
			Log.v("TEST", "surface releaseBitmap ------");
			this.releaseBitmap();
		}
	}

	/**
	 * Sizes come from mScale, so a surface size change needs no handling.
	 */
	public void surfaceChanged(SurfaceHolder holder,int format,int surface_w,int surface_h) {

	}

	/**
	 * Only raises the flag; the bitmaps are released by the next surfaceDestroyed.
	 */
	public void stopGame() {
		isForceDestroy = true;
	}

	/**
	 * タッチ処理
	 */
    @Override
    public boolean onTouchEvent(MotionEvent pMotionEvent){
        // Pause buttons are checked first, then the menu button, then skill buttons and the board.
        // A press starts a chain or a scroll, moves extend it, and a release resolves it.
        switch(pMotionEvent.getAction()){
        case MotionEvent.ACTION_DOWN:
            // While paused only the four pause buttons react. _px, _py and the bitmap size are
            // already in pixels, so the raw touch coordinates compare directly.
            if(tdData.isPaused) {
            	if (pMotionEvent.getX() >= mPauseCloseBtn._px && pMotionEvent.getX() < mPauseCloseBtn._px + mPauseCloseBtn._normal.getWidth() &&
            			pMotionEvent.getY() >= mPauseCloseBtn._py && pMotionEvent.getY() < mPauseCloseBtn._py + mPauseCloseBtn._normal.getHeight()) {
            		tdData.isPaused = false;
            		Sound.seBtnNegative.start();
            		// Closing the pause screen swaps the large ad back for the normal one.
            		mSVC.showAd();
            		mSVC.hideLargeAd();
            	} else if (pMotionEvent.getX() >= mPauseSpeedBtn._px && pMotionEvent.getX() < mPauseSpeedBtn._px + mPauseSpeedBtn._normal.getWidth() &&
            			pMotionEvent.getY() >= mPauseSpeedBtn._py && pMotionEvent.getY() < mPauseSpeedBtn._py + mPauseSpeedBtn._normal.getHeight()) {
            		// The button's highlight mirrors the new speed flag, and setView reads the
            		// flag on its next tick.
            		tdData.isDoubleSpeed = !tdData.isDoubleSpeed;
            		if (tdData.isDoubleSpeed) {
            			Sound.seUp.start();
            			mPauseSpeedBtn._isHighlighted = true;
            		} else {
            			Sound.seDown.start();
            			mPauseSpeedBtn._isHighlighted = false;
            		}
            	} else if (pMotionEvent.getX() >= mPauseAutoCameraBtn._px && pMotionEvent.getX() < mPauseAutoCameraBtn._px + mPauseAutoCameraBtn._normal.getWidth() &&
            			pMotionEvent.getY() >= mPauseAutoCameraBtn._py && pMotionEvent.getY() < mPauseAutoCameraBtn._py + mPauseAutoCameraBtn._normal.getHeight()) {
            		// setView reads the flag each battle tick and steers currentPosX toward the
            		// friendly front when it is on.
            		tdData.isAutoCamera = !tdData.isAutoCamera;
            		if (tdData.isAutoCamera) {
            			Sound.seUp.start();
            			mPauseAutoCameraBtn._isHighlighted = true;
            		} else {
            			Sound.seDown.start();
            			mPauseAutoCameraBtn._isHighlighted = false;
            		}
            	} else if (pMotionEvent.getX() >= mPauseEscapeBtn._px && pMotionEvent.getX() < mPauseEscapeBtn._px + mPauseEscapeBtn._normal.getWidth() &&
            			pMotionEvent.getY() >= mPauseEscapeBtn._py && pMotionEvent.getY() < mPauseEscapeBtn._py + mPauseEscapeBtn._normal.getHeight()) {

            		// Leaving asks for confirmation. Yes records a loss and closes, and No leaves
            		// the game paused.
            		Sound.seBtnPositive.start();

            		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            		builder.setTitle("要放弃吗？");

            		builder.setMessage("耐力无法复原。");

            		builder.setPositiveButton("是",new DialogInterface.OnClickListener() {
          	          public void onClick(DialogInterface dialog,int which) {
          	        	  // Records a loss before closing, as the losing end of a battle does.
          	        	  PrefDAO.setValueWithKey(mContext, "SAVED_KEY_CURRENT_STAGE_WIN", 0);
          	        	  mSVC.close();
          	          }
            		});

            		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
          	          public void onClick(DialogInterface dialog, int which) {

          	          }
            		});

            		builder.create().show();

            	}
            } else if (pMotionEvent.getX() >= mMenuBtn._px && pMotionEvent.getX() < mMenuBtn._px + mMenuBtn._normal.getWidth() &&
            		pMotionEvent.getY() >= mMenuBtn._py && pMotionEvent.getY() < mMenuBtn._py + mMenuBtn._normal.getHeight()) {
            	// setView returns at once while paused, so the battle freezes but doDraw keeps
            	// painting the pause overlay.
            	tdData.isPaused = true;

        		Sound.seBtnPositive.start();
        		mSVC.hideAd();
        		mSVC.showLargeAd();
            }
            else{
            	// スキル
            	for (int i = 0; i < playerIds.size(); i++) {
            		// Slot i's button starts at design x 128 * i on the skill bar. onSkill does
            		// its own state and turn checks, and the event then continues into the board
            		// logic below.
            		float _px = (0 + 128 * i) * mScale;
                    float _py = (skillBtnPy) * mScale;
                    float _pw = _px + mSkillThumbImg[i].getWidth();
                    float _ph = _py + mSkillThumbImg[i].getHeight();
                    if (pMotionEvent.getX() >= _px && pMotionEvent.getX() < _pw &&
                    		pMotionEvent.getY() >= _py && pMotionEvent.getY() < _ph) {
                    	onSkill(i);
                    }
            	}

            	// While the gauge is filling, the board ignores presses and any press starts a
            	// field scroll.
            	if (tdData.friendAtkGauge < tdData.friendAtkGaugeMax) {
            		isFieldTouch = true;
            		fieldTouchPos = new PointF(pMotionEvent.getX(), pMotionEvent.getY());
            		break;
            	}
            	// Each press starts a new chain, so any earlier chain state is dropped.
            	touchedCount = -1;
            	touchedId = -1;
            	touchedPosX = -1;
            	touchedPosY = -1;
            	
            	for(int i = 0;i < puzzleNodes.size();++i){

            		PuzzleNode puzzle= puzzleNodes.get(i);
            		// ピースタッチ判定
            		PointF pos= puzzle.currentPos;
            		// A piece is hit when the touch lies within half a cell of its center. With a
            		// 106.67-unit cell and mScale 1, that is 53.3 pixels.
            		PointF mainDot= new PointF(pos.x * mScale, pos.y * mScale);
            		// 距離計算
            		PointF touchDot = new PointF(pMotionEvent.getX(), pMotionEvent.getY());
            		double distance = Util.getDistance(mainDot, touchDot);
            		if(!puzzle.selected && distance < puzzleW / 2 * mScale){
            			touchedId = puzzle.puzzleId;
            			touchedPosX = puzzle.posX;
                    	touchedPosY = puzzle.posY;
            			touchedCount = 1;
            			puzzle.selected = true;

            			Sound.puzzleTouch.play();

            			// Marks the piece's current slot to flash when a chain next resolves.
            			mDisappearIds.put(puzzle.index, 1);
            		}
            	}
            	
            	// A press on empty board area scrolls the field instead.
            	if (touchedCount == -1) {
            		isFieldTouch = true;
            		fieldTouchPos = new PointF(pMotionEvent.getX(), pMotionEvent.getY());
            		break;
            	} else {
            		isFieldTouch = false;
            	}
            }
            break;

        case MotionEvent.ACTION_UP:
        	if (tdData.isPaused)  {
        		break;
        	} else if (tdData.friendAtkGauge < tdData.friendAtkGaugeMax) {
        		break;
        	}
        	// Every selected piece is deselected. A chain of 2 or more also gives each piece a new
        	// random color and marks it toDeleted for setView to drop, while a single piece is
        	// only released.
        	Random rnd = new Random();
            for (int i = 0; i < puzzleNodes.size(); i++) {
            	PuzzleNode puzzle= puzzleNodes.get(i);
            	if (puzzle.selected) {
            		puzzle.selected = false;
            		//　2個以上の場合、元の色を捨てて、新たな色を宣言する
            		if (touchedCount > 1) {
            			int rand = rnd.nextInt(types.size());
            			int puzzleId = types.get(rand);
            			puzzle.puzzleId = puzzleId;
            			puzzle.kamonId = puzzleId;
            			puzzle.toDeleted = true;
        			}
            	}
        	}
            // Hands the chain to the next processed battle tick, which also reads touchedCount and
            // touchedId.
            if (touchedCount > 1) {
            	checkPuzzleDelete = 1;
            }
            break;

        case MotionEvent.ACTION_MOVE:
        	// Moves are ignored while paused, so no scrolling or chain growth happens behind the
        	// pause screen.
        	if (tdData.isPaused) {
        		break;
        	}
        	if (isFieldTouch) {
    			// The field moves by the finger's horizontal change since the last event. The
    			// offset is then kept within -fieldWidth to 0.
    			float diff = fieldTouchPos.x - pMotionEvent.getX();
    			tdData.currentPosX = tdData.currentPosX - diff ;
            		fieldTouchPos = new PointF(pMotionEvent.getX(), pMotionEvent.getY());

    			if (tdData.currentPosX < -tdData.fieldWidth) {
    				tdData.currentPosX = -tdData.fieldWidth;
    			}
    			if (tdData.currentPosX > 0) {
    				tdData.currentPosX = 0;
    			}

    			break;
        	} else if (tdData.friendAtkGauge < tdData.friendAtkGaugeMax) {
        		break;
        	}

        	//　ピースを動かす
        	for(int i = 0;i < puzzleNodes.size();++i){
        		// A piece joins the chain only if it is unselected, under the finger, the chain's
        		// color, and one of the eight cells around the last piece. From (2,3), both (3,4)
        		// and (1,3) qualify, but (4,3) does not.
        		PuzzleNode puzzle= puzzleNodes.get(i);
        		// ピースタッチ判定
        		PointF pos= puzzle.currentPos;

        		PointF mainDot= new PointF(pos.x * mScale, pos.y * mScale);
        		// 距離計算
        		PointF touchDot = new PointF(pMotionEvent.getX(), pMotionEvent.getY());
        		double distance = Util.getDistance(mainDot, touchDot);
    			if(!puzzle.selected&& distance < puzzleW / 2 * mScale) {// 選択
    				// touchedId is -1 when the press found no piece, so nothing can match and no
    				// chain starts during the move.
    				if (puzzle.puzzleId == touchedId) { // 同じピースで
    					if (isNear(touchedPosX, puzzle.posX, touchedPosY, puzzle.posY)) { // 隣接
    						puzzle.selected = true;

    						touchedPosX = puzzle.posX;
    						touchedPosY = puzzle.posY;
    						touchedCount++;

    						Sound.puzzleTouch.play();

    						mDisappearIds.put(puzzle.index, 1);
    					}
    				}
    			}
        	}
            break;
        }
        return true;
    }

	/**
	 * Leaves a fading marker at the unit's position and drops the unit from players.
	 */
	public void onPlayerDead(TDPlayer player) {
		deads.add(new Dead(new PointF(player.pos.x, player.pos.y)));
		players.remove(player);

		Sound.seDown.start();
	}

	/**
	 * Looks through players in lane order for opposing units at the current front line and damages
	 * them. If none is hit, the attacker's atk goes to a base instead. Each call also plays one
	 * sound chosen by the attacker's type.
	 */
	public void onPlayerAtk(TDPlayer player) {
		boolean isAtked = false;
		for (int i = 0; i < players.size(); i++) {
			TDPlayer tempPlayer = players.get(i);
			if (player.isFriend) {
				if (!tempPlayer.isFriend) {
					// An enemy is in reach when its front edge, pos.x - _w / W_DIV_KEISU, is at or
					// behind enemyLinePx, which setView set to the foremost enemy edge.
					if (tempPlayer.pos.x - tempPlayer._w / TDPlayer.W_DIV_KEISU <= tdData.enemyLinePx) {
						isAtked = true;
						float keisu = 1;
						if (tdData.isWeakPointEnable) {
							keisu = getWeakPoint(player.colorId, tempPlayer.colorId);
						}
						// Damage is atk times the color factor minus the target's defensePoint,
						// floored at 0. For atk 30, factor 1.5 and defense 10 it is 45 - 10 = 35.
						int damage = (int)(player.atk * keisu) - tempPlayer.defensePoint;
						if (damage < 0) {
							damage = 0;
						}

						tempPlayer.hp -= damage;

						tempPlayer.huttobi();

						// Types of 100 or more keep going and hit every unit in reach; lower types
						// stop after the first hit.
						if (player.type >= 100) {
							continue;
						} else {
							break;
						}
					}
				}
			} else {
				if (tempPlayer.isFriend) {
					if (tempPlayer.pos.x + tempPlayer._w / TDPlayer.W_DIV_KEISU >= tdData.friendLinePx) {
						isAtked = true;
						int atkPoint = player.atk;

						// An enemy's attack is tripled once the friendly front line has reached
						// the enemy base position.
						if (tdData.friendLinePx >= tdData.enemyBasePx) {
							atkPoint = atkPoint * 3;
						}
						float keisu = 1;
						if (tdData.isWeakPointEnable) {
							keisu = getWeakPoint(player.colorId, tempPlayer.colorId);
						}
						int damage = (int)(atkPoint * keisu) - tempPlayer.defensePoint;
						if (damage < 0) {
							damage = 0;
						}
						tempPlayer.hp -= damage;

						tempPlayer.huttobi();

						if (player.type >= 100) {
							continue;
						} else {
							break;
						}
					}
				}
			}
		}
		// Types n and 100 + n share a sound for n from 1 to 14; any other type uses atkSound0.
		switch (player.type) {
			case 1:
			case 101:
				Sound.atkSound1.play();
				break;

			case 2:
			case 102:
				Sound.atkSound2.play();
				break;

			case 3:
			case 103:
				Sound.atkSound3.play();
				break;

			case 4:
			case 104:
				Sound.atkSound4.play();
				break;

			case 5:
			case 105:
				Sound.atkSound5.play();
				break;

			case 6:
			case 106:
				Sound.atkSound6.play();
				break;

			case 7:
			case 107:
				Sound.atkSound7.play();
				break;

			case 8:
			case 108:
				Sound.atkSound8.play();
				break;

			case 9:
			case 109:
				Sound.atkSound9.play();
				break;

			case 10:
			case 110:
				Sound.atkSound10.play();
				break;

			case 11:
			case 111:
				Sound.atkSound11.play();
				break;

			case 12:
			case 112:
				Sound.atkSound12.play();
				break;

			case 13:
			case 113:
				Sound.atkSound13.play();
				break;

			case 14:
			case 114:
				Sound.atkSound14.play();
				break;

			default:
				Sound.atkSound0.play();
				break;
		}

		if (!isAtked) {
			//　攻击基地
			if (player.isFriend && tdData.enemyLinePx == tdData.enemyBasePx) {
				// A miss damages the enemy base only when no enemy stands ahead of it, which is
				// when enemyLinePx still equals enemyBasePx.
				enemyBase.setAtked();
				tdData.enemyHp = tdData.enemyHp - player.atk;
				// The end is triggered only below zero, so HP exactly 0 does not end the game. The
				// endTimer check keeps the first result and its sound.
				if (tdData.enemyHp < 0) {
					mSVC.hideAd();
					tdData.enemyHp = 0;
					if (endTimer == 0) {
						Sound.seCorrect3.start();
						isWin = true;
						// 160 battle ticks of base-shake before setView records the result.
						endTimer = 160;
						end1Hidden = false;
					}
				}
				setHpGauge(false);
			} else if (tdData.friendLinePx == tdData.friendBasePx) {
				// Otherwise, when friendLinePx still equals friendBasePx, the friendly base takes
				// player.atk and the same end check follows.
				friendBase.setAtked();
				tdData.friendHp = tdData.friendHp - player.atk;
				if (tdData.friendHp < 0) {
					mSVC.hideAd();
					tdData.friendHp = 0;
					if (endTimer == 0) {
						Sound.seCorrect5.start();
						isWin = false;
						endTimer = 160;
						end2Hidden = false;
					}
				}
				setHpGauge(true);
			}
			Random rnd = new Random();
			// nextInt(3) gives 0, 1 or 2, and 0 falls to the default sound.
			int r = rnd.nextInt(3);
			switch (r) {
			case 1:
				Sound.atkToBaseSound2.play();
				break;

			case 2:
				Sound.atkToBaseSound3.play();
				break;

			default:
				Sound.atkToBaseSound.play();
				break;
			}
		}
	}
	/**
	 * UI等各種設定する
	 */
	private void setUpUi() {
		// プレファレス
		stageId = PrefDAO.getValueWithKey(mContext, "SAVED_KEY_CURRENT_STAGE_ID");
		// Read before the stage lookup, because it decides which table the stage and its spawn
		// schedule come from.
		isSp = PrefDAO.isSpStage(mContext);

		StageDetailCSV._StageDetail _sd = null;
		if (isSp) {
			stageInfo = StageCSV.getInstance(mContext).getSp(stageId);
			stageDetailInfos = StageDetailCSV.getInstance(mContext).getStageItemSp(stageId);
		} else {
			stageInfo = StageCSV.getInstance(mContext).get(stageId);
			stageDetailInfos = StageDetailCSV.getInstance(mContext).getStageItem(stageId);
			Log.v("TEST","这里");
		}
		// The schedule must have an entry at key 0, whose appear value is the wait before the
		// first spawn.
		_sd = stageDetailInfos.get(0);

		Log.v("TEST","setUpUi"+String.valueOf(stageDetailInfos.size()));

		itemAppearSpan = _sd.appear;

		// Stage values copied into locals here are written into tdData below.
		int bgId = stageInfo.bgId;
		int enemyBaseHp = stageInfo.baseHp;
		int enemyBaseId = stageInfo.baseId;
		int friendBaseHp = PrefDAO.getFriendBaseHp(mContext);
		int baseLv = PrefDAO.getValueWithKey(mContext, "SAVED_KEY_BASE_LV");
		int fieldWidth = stageInfo.fieldWidth;

		int red = stageInfo.puzzle1;
		int blue = stageInfo.puzzle2;
		int green = stageInfo.puzzle3;
		int yellow = stageInfo.puzzle4;
		int purple = stageInfo.puzzle5;

		boolean isWeakPointEnable = false;
		// A nonzero stage value turns color factors on in onPlayerAtk.
		if (stageInfo.isWeakPointEnable ==0) {
			isWeakPointEnable = false;
		} else {
			isWeakPointEnable = true;
		}

		boolean isSkillEnable = true;
		// The value is read the other way round here: 0 enables skills and any nonzero value
		// disables them.
		if (stageInfo.isSkillEnable ==0) {
			isSkillEnable = true;
		} else {
			isSkillEnable = false;
		}

		// A color is enabled only when its flag is exactly 1. Colors are added in id order 1 to 5.
		if (red ==1) {
			types.add(1);
		}

		if (blue ==1) {
			types.add(2);
		}

		if (green ==1) {
			types.add(3);
		}

		if (yellow ==1) {
			types.add(4);
		}

		if (purple ==1) {
			types.add(5);
		}

		int friendBaseId = 1;

		// Base level maps to base art: 2 gives 2, 3 and 4 give 3, 5 and 6 give 4, 7 gives 5, and
		// any other level gives 1.
		switch (baseLv) {
			case 2:
				friendBaseId = 2;
				break;

			case 3:
			case 4:
				friendBaseId = 3;
				break;

			case 5:
			case 6:
				friendBaseId = 4;
				break;

			case 7:
				friendBaseId = 5;
				break;

			default:
				friendBaseId = 1;
				break;
			}

		// Whatever is started here is stopped by the matching branch in surfaceDestroyed.
		mBgmId = stageInfo.bgmId;
		switch (mBgmId) {
		case 2:
			Sound.bgmGame2.start();
			break;

		case 3:
			Sound.bgmGame3.start();
			break;

		case 4:
			Sound.bgmGame4.start();
			break;

		case 5:
			Sound.bgmGame5.start();
			break;

		case 6:
			Sound.bgmGame6.start();
			break;

		default:
			Sound.bgmGame.start();
			break;
		}

		// Both bases start at full HP; only the friendly maximum comes from player preferences.
		tdData.enemyHpMax = enemyBaseHp;
		tdData.friendHpMax = friendBaseHp;
		tdData.enemyHp = tdData.enemyHpMax;
		tdData.friendHp = tdData.friendHpMax;

		//　味方：敵方
		tdData.enemyLinePx = 560 + fieldWidth * 2;
		// Each front line starts at its own base, so with a stage fieldWidth of 350 the enemy base
		// and line are at 1260 and the friendly ones at 80.
		tdData.friendLinePx = 80;

		tdData.enemyBasePx = 560 + fieldWidth * 2;
		tdData.friendBasePx = 80;

		// The number of processed battle ticks the attack gauge needs to fill. A maximum of 0 or
		// less counts as full from the first tick.
		tdData.friendAtkGaugeMax = PrefDAO.getValueWithKey(mContext, "SAVED_KEY_PUZZE_GAUGE_SPEED");
		tdData.friendAtkGauge = 0;
		tdData.isDoubleSpeed = false;
		tdData.isPaused = false;
		tdData.isAutoCamera = false;

		tdData.currentPosX = 0;
		// Twice the stage value, used as the scroll range: currentPosX stays between -fieldWidth
		// and 0.
		tdData.fieldWidth = fieldWidth * 2;
		tdData.fieldCount = 1;
		tdData.gaugeSkipTimer = 0;
		tdData.enemyStopTimer = 0;

		tdData.puzzle1 = red;
		tdData.puzzle2 = blue;
		tdData.puzzle3 = green;
		tdData.puzzle4 = yellow;
		tdData.puzzle5 = purple;

		tdData.isWeakPointEnable = isWeakPointEnable;
		tdData.isSkillEnable = isSkillEnable;

		if (tdData.fieldWidth > 0) {
			// One background tile is always drawn, plus one per started 320 units of scroll.
			// fieldWidth 700 gives ceil(2.19) = 3 extra, so 4 tiles of 640.
			int count = (int)Math.ceil(tdData.fieldWidth / (320.00));
			tdData.fieldCount += count;
		}

		Log.v("TEST","所需张数 :" +String.valueOf(tdData.fieldCount));

		// The list must hold five ids. The first three are always used, and slots 4 and 5 only
		// when their id is above 0.
		ArrayList<Integer> temp = PrefDAO.getPartyIds(mContext);

		int _id = 0;
		int playerId1 = temp.get(0);
		int playerId2 = temp.get(1);
		int playerId3 = temp.get(2);
		int playerId4 = temp.get(3);
		int playerId5 = temp.get(4);

		playerIds.add(playerId1);
		setPlayerImage(playerId1, playerBaseSize);
		_id = playerId1;
		playerColors.add(ItemCSV.getInstance(mContext).get(_id).getType());

		// With skills off the slot still gets an entry, passing zeros in place of the item's skill
		// values.
		if (tdData.isSkillEnable) {
			tdData.skills.put(0, new TDData.Skill(ItemCSV.getInstance(mContext).get(_id).getItemId(),
					0, ItemCSV.getInstance(mContext).get(_id).getSkill(), ItemCSV.getInstance(mContext).get(_id).getNeedSkillTurn(), 0));
		} else {
			tdData.skills.put(0, new TDData.Skill(ItemCSV.getInstance(mContext).get(_id).getItemId(), 0, 0, 0, 0));
		}

		// Source rect sized like the scaled skillGauge bitmap, 128 by 20 units.
		int width = (int)(128 * mScale);
		int height = (int)(20 * mScale);
		float px = 0 * mScale;
		// skillBtnPy is still 0 at this point; the loop after setPuzzleSize moves every gauge rect
		// into the real skill bar.
		float py = (skillBtnPy + 40) * mScale;

		tdData.skills.get(0).skillGaugeRectSrc  = new Rect(0, 0, width, height);
		tdData.skills.get(0).skillGaugeRectDest = new RectF(px, py, px + 128 * mScale, py + 20 * mScale);

		playerIds.add(playerId2);
		setPlayerImage(playerId2, playerBaseSize);
		_id = playerId2;
		playerColors.add(ItemCSV.getInstance(mContext).get(_id).getType());
		if (tdData.isSkillEnable) {
			tdData.skills.put(1, new TDData.Skill(ItemCSV.getInstance(mContext).get(_id).getItemId(),
					1, ItemCSV.getInstance(mContext).get(_id).getSkill(), ItemCSV.getInstance(mContext).get(_id).getNeedSkillTurn(), 0));
		} else {
			tdData.skills.put(1, new TDData.Skill(ItemCSV.getInstance(mContext).get(_id).getItemId(), 1, 0, 0, 0));
		}

		tdData.skills.get(1).skillGaugeRectSrc  = new Rect(0, 0, width, height);
		// Slot i's gauge spans x 128 * i to 128 * (i + 1) design units, under its button.
		tdData.skills.get(1).skillGaugeRectDest = new RectF(128 * mScale, py, 128 * mScale + 128 * mScale, py + 20 * mScale);

		playerIds.add(playerId3);
		setPlayerImage(playerId3, playerBaseSize);
		_id = playerId3;
		playerColors.add(ItemCSV.getInstance(mContext).get(_id).getType());
		if (tdData.isSkillEnable) {
			tdData.skills.put(2, new TDData.Skill(ItemCSV.getInstance(mContext).get(_id).getItemId(),
					2, ItemCSV.getInstance(mContext).get(_id).getSkill(), ItemCSV.getInstance(mContext).get(_id).getNeedSkillTurn(), 0));
		} else {
			tdData.skills.put(2, new TDData.Skill(ItemCSV.getInstance(mContext).get(_id).getItemId(), 2, 0, 0, 0));
		}

		tdData.skills.get(2).skillGaugeRectSrc  = new Rect(0, 0, width, height);
		tdData.skills.get(2).skillGaugeRectDest = new RectF(256 * mScale, py, 256 * mScale + 128 * mScale, py + 20 * mScale);

		// An id of 0 or less leaves the slot empty, so playerIds and tdData.skills have three to
		// five entries.
		if (playerId4>0) {
			playerIds.add(playerId4);
			setPlayerImage(playerId4, playerBaseSize);
			_id = playerId4;
			playerColors.add(ItemCSV.getInstance(mContext).get(_id).getType());
			if (tdData.isSkillEnable) {
				tdData.skills.put(3, new TDData.Skill(ItemCSV.getInstance(mContext).get(_id).getItemId(),
						3, ItemCSV.getInstance(mContext).get(_id).getSkill(), ItemCSV.getInstance(mContext).get(_id).getNeedSkillTurn(), 0));
			} else {
				tdData.skills.put(3, new TDData.Skill(ItemCSV.getInstance(mContext).get(_id).getItemId(), 3, 0, 0, 0));
			}

			tdData.skills.get(3).skillGaugeRectSrc  = new Rect(0, 0, width, height);
			tdData.skills.get(3).skillGaugeRectDest = new RectF(384 * mScale, py, 384 * mScale + 128 * mScale, py + 20 * mScale);
		}

		if (playerId5>0) {
			playerIds.add(playerId5);
			setPlayerImage(playerId5, playerBaseSize);
			_id = playerId5;
			playerColors.add(ItemCSV.getInstance(mContext).get(_id).getType());
			if (tdData.isSkillEnable) {
				tdData.skills.put(4, new TDData.Skill(ItemCSV.getInstance(mContext).get(_id).getItemId(),
						4, ItemCSV.getInstance(mContext).get(_id).getSkill(), ItemCSV.getInstance(mContext).get(_id).getNeedSkillTurn(), 0));
			} else {
				tdData.skills.put(4, new TDData.Skill(ItemCSV.getInstance(mContext).get(_id).getItemId(), 4, 0, 0, 0));
			}

			tdData.skills.get(4).skillGaugeRectSrc  = new Rect(0, 0, width, height);
			tdData.skills.get(4).skillGaugeRectDest = new RectF(512 * mScale, py, 512 * mScale + 128 * mScale, py + 20 * mScale);
		}

		// Loads frames for each enemy in the schedule up front. Repeated ids are skipped because
		// setEnemyImage checks for frames already loaded.
		for (int i = 0; i < stageDetailInfos.size(); i++) {
			StageDetailCSV._StageDetail _tempSd = stageDetailInfos.get(i);
			if (_tempSd.enemyId!=0) {
				setEnemyImage(_tempSd.enemyId, playerBaseSize);
			}
		}

		friendBase = new TDBase(this, friendBaseId, true, tdData);
		friendBase.pos = new PointF(tdData.friendBasePx, 0);

		// Two-digit ids: base 3 gives img_base03. A missing name makes getIdentifier return 0.
		String name = "img_base" + String.format(Locale.US, "%1$02d", friendBaseId);

		_id = getResources().getIdentifier(name, "drawable", mContext.getPackageName());
		friendBaseImage = BitmapFactory.decodeResource(getResources(), _id, opt);
		friendBaseImage = Bitmap.createScaledBitmap(friendBaseImage, (int) (baseSize * mScale), (int) (baseSize * mScale), true);

		// The enemy base is built with the same arguments as the friendly one, apart from its id,
		// and is placed at enemyBasePx.
		enemyBase = new TDBase(this, enemyBaseId, true, tdData);
		enemyBase.pos = new PointF(tdData.enemyBasePx, 0);
		name = "img_base" + String.format(Locale.US, "%1$02d", enemyBaseId);

		_id = getResources().getIdentifier(name, "drawable", mContext.getPackageName());
		enemyBaseImage = BitmapFactory.decodeResource(getResources(), _id, opt);
		enemyBaseImage = Bitmap.createScaledBitmap(enemyBaseImage, (int) (baseSize * mScale), (int) (baseSize * mScale), true);

		mBitmapPaint= new Paint();
		mBitmapPaint.setAntiAlias(true);

		mAlphaBitmapPaint = new Paint();
		mAlphaBitmapPaint.setAntiAlias(true);
		// Used for the faint crest over a selected piece.
		mAlphaBitmapPaint.setAlpha(77);

		mTextPaint= new Paint();
		mTextPaint.setColor(Color.WHITE);

		mPuzzlePaint= new Paint();
		mPuzzlePaint.setAntiAlias(true);
		mPuzzlePaint.setAlpha(255);

		fullImgMatrix = new Matrix();
		// preScale doubles each pixel, so 320-unit overlays fill the 640-unit screen.
		fullImgMatrix.preScale(2, 2);
		fullImgMatrix.postTranslate(mCenter.x - 320 * mScale, mCenter.y - 480 * mScale);

		//　パズル設定
		setPuzzleSize(1);

		//　スキル発動ボタンのポジションy
		skillBtnPy = topMargin - 60;

		// Now that skillBtnPy is known, each skill gauge moves into the skill bar and collapses to
		// zero width at its slot's left edge. setSkillGauge widens it as turns build up.
		for (int i = 0; i < tdData.skills.size(); i++) {
			tdData.skills.get(i).skillGaugeRectDest.top = (skillBtnPy + 40) * mScale ;
			tdData.skills.get(i).skillGaugeRectDest.bottom = (skillBtnPy + 40) * mScale + 20 * mScale;

			tdData.skills.get(i).skillGaugeRectDest.right =  128 * i * mScale + 0 * mScale;
		}

		name = "bg_game" + bgId;
		_id = getResources().getIdentifier(name, "drawable", mContext.getPackageName());
		mBg = BitmapFactory.decodeResource(getResources(), _id, opt);
		// One background tile is 640 by 550 units; doDraw lays fieldCount copies 640 apart.
		mBg = Bitmap.createScaledBitmap(mBg, (int) (640 * mScale), (int) (550 * mScale), true);

		_id = R.drawable.bg_pause;
		mPauseBg = BitmapFactory.decodeResource(getResources(), _id, opt);
		mPauseBg = Bitmap.createScaledBitmap(mPauseBg, (int) (320 * mScale), (int) (480 * mScale), true);

		_id = R.drawable.img_pause;
		mPauseImg = BitmapFactory.decodeResource(getResources(), _id, opt);
		mPauseImg = Bitmap.createScaledBitmap(mPauseImg, (int) (420 * mScale), (int) (100 * mScale), true);

		// gauge1
		bgMeter = BitmapFactory.decodeResource(getResources(), R.drawable.img_gage1, opt);
		bgMeter = Bitmap.createScaledBitmap(bgMeter, (int) (640 * mScale), (int) (40 * mScale), true);

		friendHpGauge1 = BitmapFactory.decodeResource(getResources(), R.drawable.img_gage2, opt);
		friendHpGauge1 = Bitmap.createScaledBitmap(friendHpGauge1, (int) (226 * mScale), (int) (16 * mScale), true);
		// Source rect equals the scaled bitmap size, so an unshrunk dest draws it 1:1.
		friendHpGaugeRectSrc = new Rect(0, 0, (int) (226 * mScale), (int) (16 * mScale));

		// Friendly HP bar spans design x 50 to 276; setHpGauge shrinks it toward the right end.
		friendHpGaugeRectDest = new RectF(50 * mScale, 13.5f * mScale, 50 * mScale + 226 * mScale, 13.5f * mScale + 16 * mScale);

		enemyHpGauge1 = BitmapFactory.decodeResource(getResources(), R.drawable.img_gage3, opt);
		enemyHpGauge1 = Bitmap.createScaledBitmap(enemyHpGauge1, (int) (226 * mScale), (int) (16 * mScale), true);
		enemyHpGaugeRectSrc = new Rect(0, 0, (int) (226 * mScale), (int) (16 * mScale));

		// Enemy HP bar spans design x 367 to 593; setHpGauge shrinks it toward the left end.
		enemyHpGaugeRectDest = new RectF(367 * mScale, 13.5f * mScale, 367 * mScale + 226 * mScale, 13.5f * mScale + 16 * mScale);

		statusGauge = BitmapFactory.decodeResource(getResources(), R.drawable.img_meter1, opt);
		statusGauge = Bitmap.createScaledBitmap(statusGauge, (int) (640 * mScale), (int) (20 * mScale), true);
		statusGaugeRectSrc = new Rect(0, 0, (int) (640 * mScale), (int) (20 * mScale));

		// Starts with zero width at y 840 to 860 and widens as the attack gauge fills.
		statusGaugeRectDest = new RectF(0 * mScale, 840 * mScale,  0 * mScale, 860 * mScale);

		stopEnemyGauge = BitmapFactory.decodeResource(getResources(), R.drawable.img_gage3, opt);
		stopEnemyGauge = Bitmap.createScaledBitmap(stopEnemyGauge, (int) (226 * mScale), (int) (16 * mScale), true);
		stopEnemyRectSrc = new Rect(0, 0, (int) (226 * mScale), (int) (16 * mScale));
		// Placed at x 399, 16 units above the skill bar, so it depends on skillBtnPy having been
		// set.
		stopEnemyRectDest = new RectF(399 * mScale, (skillBtnPy - 16) * mScale, 399 * mScale + 226 * mScale, (skillBtnPy - 16) * mScale + 16 * mScale);


		gaugeSkipGauge = BitmapFactory.decodeResource(getResources(), R.drawable.img_gage2, opt);
		gaugeSkipGauge = Bitmap.createScaledBitmap(gaugeSkipGauge, (int) (226 * mScale), (int) (16 * mScale), true);
		gaugeSkipGaugeRectSrc = new Rect(0, 0, (int) (226 * mScale), (int) (16 * mScale));
		gaugeSkipGaugeRectDest = new RectF(50 * mScale, (skillBtnPy - 16) * mScale, 50 * mScale + 226 * mScale, (skillBtnPy - 16) * mScale + 16 * mScale);

		skillGauge = BitmapFactory.decodeResource(getResources(), R.drawable.img_meter2, opt);
		skillGauge = Bitmap.createScaledBitmap(skillGauge, (int) (128 * mScale), (int) (20 * mScale), true);

		_id = R.drawable.img_kirakira2;
		mDisappearImage = BitmapFactory.decodeResource(getResources(), _id, opt);
		// One cell in size, because each flash is drawn over one grid slot.
		mDisappearImage = Bitmap.createScaledBitmap(mDisappearImage, (int) (puzzleW * mScale), (int) (puzzleH * mScale), true);
        // カウント背景
		cd1 = BitmapFactory.decodeResource(getResources(), R.drawable.img_count1, opt);
		// These overlays are built at half width, 320 by 568, and fullImgMatrix doubles them when
		// drawn.
		cd1 = Bitmap.createScaledBitmap(cd1, (int) (320 * mScale), (int) (568 * mScale), true);
		cd2 = BitmapFactory.decodeResource(getResources(), R.drawable.img_count2, opt);
		cd2 = Bitmap.createScaledBitmap(cd2, (int) (320 * mScale), (int) (568 * mScale), true);
		end1 = BitmapFactory.decodeResource(getResources(), R.drawable.img_get, opt);
		end1 = Bitmap.createScaledBitmap(end1, (int) (320 * mScale), (int) (568 * mScale), true);
		end2 = BitmapFactory.decodeResource(getResources(), R.drawable.img_miss, opt);
		end2 = Bitmap.createScaledBitmap(end2, (int) (320 * mScale), (int) (568 * mScale), true);

		skillImg1 = BitmapFactory.decodeResource(getResources(), R.drawable.bg_skill1, opt);
		skillImg1 = Bitmap.createScaledBitmap(skillImg1, (int) (320 * mScale), (int) (480 * mScale), true);

		skillImg2 = BitmapFactory.decodeResource(getResources(), R.drawable.bg_skill2, opt);
		skillImg2 = Bitmap.createScaledBitmap(skillImg2, (int) (320 * mScale), (int) (480 * mScale), true);

		skillImg3 = BitmapFactory.decodeResource(getResources(), R.drawable.bg_skill3, opt);
		skillImg3 = Bitmap.createScaledBitmap(skillImg3, (int) (320 * mScale), (int) (480 * mScale), true);

		skillImg4 = BitmapFactory.decodeResource(getResources(), R.drawable.bg_skill4, opt);
		skillImg4 = Bitmap.createScaledBitmap(skillImg4, (int) (320 * mScale), (int) (480 * mScale), true);

		skillImg6 = BitmapFactory.decodeResource(getResources(), R.drawable.bg_skill6, opt);
		skillImg6 = Bitmap.createScaledBitmap(skillImg6, (int) (320 * mScale), (int) (480 * mScale), true);

		skillIcon1 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_skill1, opt);
		skillIcon1 = Bitmap.createScaledBitmap(skillIcon1, (int) (40 * mScale), (int) (40 * mScale), true);

		skillIcon2 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_skill2, opt);
		skillIcon2 = Bitmap.createScaledBitmap(skillIcon2, (int) (40 * mScale), (int) (40 * mScale), true);

		skillIcon3 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_skill3, opt);
		skillIcon3 = Bitmap.createScaledBitmap(skillIcon3, (int) (40 * mScale), (int) (40 * mScale), true);

		skillIcon4 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_skill4, opt);
		skillIcon4 = Bitmap.createScaledBitmap(skillIcon4, (int) (40 * mScale), (int) (40 * mScale), true);

		skillIcon6 = BitmapFactory.decodeResource(getResources(), R.drawable.icon_skill6, opt);
		skillIcon6 = Bitmap.createScaledBitmap(skillIcon6, (int) (40 * mScale), (int) (40 * mScale), true);

		mBgSkill = BitmapFactory.decodeResource(getResources(), R.drawable.bg_skill, opt);
		mBgSkill = Bitmap.createScaledBitmap(mBgSkill, (int) (640 * mScale), (int) (60 * mScale), true);

		// 背景選択
		name = "bg_puzzle_" + String.valueOf(1);
		_id = getResources().getIdentifier(name, "drawable", mContext.getPackageName());
		mPuzzleBg = BitmapFactory.decodeResource(getResources(), _id, opt);
		mPuzzleBg = Bitmap.createScaledBitmap(mPuzzleBg, (int) (640 * mScale), (int) (560 * mScale), true);

		// Loads indexes 0 to 5 inclusive, filling all six entries of mPuzzleImg.
		for (int i = 0; i <= 5; i++) {
			name = "puzzle" + i;
			_id = getResources().getIdentifier(name, "drawable", mContext.getPackageName());
			mPuzzleImg[i] = BitmapFactory.decodeResource(getResources(), _id, opt);
			// Cells are square, so puzzleW serves for both sides.
			mPuzzleImg[i] = Bitmap.createScaledBitmap(mPuzzleImg[i], (int) (puzzleW * mScale), (int) (puzzleW * mScale), true);
		}

        // Needs types and the grid size, so it must follow the color flags and setPuzzleSize.
        setUpPuzzles();

        // Crests kamon_1 to kamon_5 fill indexes 0 to 4.
        for (int i = 0; i < 5; i++) {
        	name = "kamon_" + (i + 1);
			_id = getResources().getIdentifier(name, "drawable", mContext.getPackageName());
			mKamonImg[i] = BitmapFactory.decodeResource(getResources(), _id, opt);
			mKamonImg[i] = Bitmap.createScaledBitmap(mKamonImg[i], (int) (puzzleW * mScale), (int) (puzzleW * mScale), true);
        }

        for (int i = 0; i < playerIds.size(); i++) {
        	int playerId = playerIds.get(i);
        	// The thumbnail name uses the item id, as in image_skill07; the frame below uses the
        	// color.
        	name = "image_skill" + String.format(Locale.US, "%1$02d", playerId);
			_id = getResources().getIdentifier(name, "drawable", mContext.getPackageName());
			mSkillThumbImg[i] = BitmapFactory.decodeResource(getResources(), _id, opt);
			mSkillThumbImg[i] = Bitmap.createScaledBitmap(mSkillThumbImg[i], (int) (128 * mScale), (int) (60 * mScale), true);
        }

        for (int i = 0; i < playerIds.size(); i++) {
        	int colorId = playerColors.get(i);
        	name = "frm_skill" + String.valueOf(colorId);
			_id = getResources().getIdentifier(name, "drawable", mContext.getPackageName());
			mSkillFrmImg[i] = BitmapFactory.decodeResource(getResources(), _id, opt);
			mSkillFrmImg[i] = Bitmap.createScaledBitmap(mSkillFrmImg[i], (int) (128 * mScale), (int) (60 * mScale), true);
        }

        mDamageImg = BitmapFactory.decodeResource(getResources(), R.drawable.img_attacked, opt);
        mDamageImg = Bitmap.createScaledBitmap(mDamageImg, (int) (50 * mScale), (int) (50 * mScale), true);

        mSmokeImg = BitmapFactory.decodeResource(getResources(), R.drawable.img_smoke, opt);
        mSmokeImg = Bitmap.createScaledBitmap(mSmokeImg, (int) (50 * mScale), (int) (50 * mScale), true);

        mDeadImg = BitmapFactory.decodeResource(getResources(), R.drawable.img_dead, opt);
        mDeadImg = Bitmap.createScaledBitmap(mDeadImg, (int) (50 * mScale), (int) (50 * mScale), true);
        // button

        mMenuBtn = new ButtonView(mContext,this);
		// Button images are decoded without opt, so they keep the default bitmap config.
		mMenuBtn._normal = BitmapFactory.decodeResource(getResources(), R.drawable.btn_pause);
		mMenuBtn._normal = Bitmap.createScaledBitmap(mMenuBtn._normal, (int)(100 * mScale), (int)(50 * mScale), true);
		mMenuBtn._highlight = BitmapFactory.decodeResource(getResources(), R.drawable.btn_shoot_highlighted);
		mMenuBtn._highlight = Bitmap.createScaledBitmap(mMenuBtn._highlight, (int)(100 * mScale), (int)(50 * mScale), true);
		// The pause button sits at design x 270 on the top row.
		mMenuBtn._px = (int) ((640 - 370) * mScale);
		mMenuBtn._py = 0;

        // pause
		mPauseCloseBtn = new ButtonView(mContext,this);
		mPauseCloseBtn._normal = BitmapFactory.decodeResource(getResources(), R.drawable.btn_close2);
		mPauseCloseBtn._normal = Bitmap.createScaledBitmap(mPauseCloseBtn._normal, (int)(320 * mScale), (int)(70 * mScale), true);
		mPauseCloseBtn._px = 0;
		// Close and Leave split the bottom row at y 890, each 320 units wide.
		mPauseCloseBtn._py = (int)(890 * mScale);

        // pause
		mPauseEscapeBtn = new ButtonView(mContext,this);
		mPauseEscapeBtn._normal = BitmapFactory.decodeResource(getResources(), R.drawable.btn_esc);
		mPauseEscapeBtn._normal = Bitmap.createScaledBitmap(mPauseEscapeBtn._normal, (int)(320 * mScale), (int)(70 * mScale), true);
		mPauseEscapeBtn._px = (int)(320 * mScale);
		mPauseEscapeBtn._py = (int)(890 * mScale);

		// Speed and camera toggles share one row at design y 220.
		float _sy = 220;
		mPauseSpeedBtn = new ButtonView(mContext, this);
		mPauseSpeedBtn._normal = BitmapFactory.decodeResource(getResources(), R.drawable.btn_speed_off);
		mPauseSpeedBtn._normal = Bitmap.createScaledBitmap(mPauseSpeedBtn._normal, (int)(130 * mScale), (int)(80 * mScale), true);
		mPauseSpeedBtn._highlight = BitmapFactory.decodeResource(getResources(), R.drawable.btn_speed_on);
		mPauseSpeedBtn._highlight = Bitmap.createScaledBitmap(mPauseSpeedBtn._highlight, (int)(130 * mScale), (int)(80 * mScale), true);
		mPauseSpeedBtn._px = (int)(175 * mScale);
		mPauseSpeedBtn._py = (int)(_sy * mScale);

		mPauseAutoCameraBtn = new ButtonView(mContext,this);
		mPauseAutoCameraBtn._normal = BitmapFactory.decodeResource(getResources(), R.drawable.btn_autocamera_off);
		mPauseAutoCameraBtn._normal = Bitmap.createScaledBitmap(mPauseAutoCameraBtn._normal, (int)(130 * mScale), (int)(80 * mScale), true);
		mPauseAutoCameraBtn._highlight = BitmapFactory.decodeResource(getResources(), R.drawable.btn_autocamera_on);
		mPauseAutoCameraBtn._highlight = Bitmap.createScaledBitmap(mPauseAutoCameraBtn._highlight, (int)(130 * mScale), (int)(80 * mScale), true);
		mPauseAutoCameraBtn._px = (int)(335 * mScale);
		mPauseAutoCameraBtn._py = (int)(_sy * mScale);
	}

	/**
	 * Type 1 gives 5 rows by 6 columns with 106.67-unit cells and topMargin 860 - 533.33 = 326.67.
	 * Type 2 gives 6 by 7, and any other type gives 4 by 5 with 128-unit cells and topMargin 348.
	 */
	private void setPuzzleSize(int sizeType) {
        switch(sizeType){
        case 1:
        	puzzleRowCount = 5;// ピース数（縦）
        	puzzleColCount = 6;// ピース数（横）
        	break;

        case 2:
        	puzzleRowCount = 6;// ピース数（縦）
        	puzzleColCount = 7;// ピース数（横）
        	break;

        default:
        	puzzleRowCount = 4;// ピース数（縦）
        	puzzleColCount = 5;// ピース数（横）
        	break;
        }
        puzzleMaxCount = puzzleRowCount*puzzleColCount;// 数量
    	// Cell width always divides the 640-unit screen width evenly.
    	puzzleW = 640.0f / puzzleColCount;// ピース幅
    	puzzleH = 640.0f / puzzleColCount;// ピース高さ
    	topMargin = 860 - puzzleRowCount * puzzleH;
	}

	/**
	 * Fills the grid row by row with random enabled colors. Slot index runs row * columns +
	 * column.
	 */
	private void setUpPuzzles() {
		puzzleNodes.clear();
        int rand;
        int puzzleId;
        int kamonId;
        // 乱数生成
        Random rnd = new Random();
        // ピース配置
        int index = 0;
        for(int i = 0;i < puzzleRowCount;++i){
            for(int j = 0;j < puzzleColCount;++j){
            	// Colors are drawn uniformly from types, so every enabled color is equally likely.
            	rand = rnd.nextInt(types.size());
            	puzzleId = types.get(rand);
            	// The crest id stored here is the row number plus 1, but drawing picks crests by
            	// puzzleId.
            	kamonId = i+1;
            	PuzzleNode	puzzle = new PuzzleNode(this, puzzleId, kamonId, j, i, index, puzzleW, puzzleH);
            	PointF pos= getPoint(puzzle);
            	// currentPos and targetPos are given the same PointF instance.
            	puzzle.currentPos = pos;
            	puzzle.targetPos = pos;
            	puzzleNodes.add(puzzle);
            	// Every slot gets a 0 entry, so the flash loop in doDraw finds a value for each
            	// slot; SparseArray.get returns null for a missing key, which would fail when
            	// unboxed.
            	mDisappearIds.put(index, 0);
            	index++;
            }
        }
	}

	/**
	 * Besides returning the slot's center, it writes the piece's posX and posY from its current
	 * index. Index 8 with 6 columns gives column 2, row 1.
	 */
	private PointF getPoint(PuzzleNode puzzle) {
		int _index= puzzle.index;
		int rowN= _index/puzzleColCount;
		int colN= _index-rowN*puzzleColCount;
		PointF pt = getPoint(_index);

		puzzle.posX = colN;
		puzzle.posY = rowN;

		return pt;
	}

	private PointF getPoint(int _index) {
		float w = puzzleW;
		float h = puzzleH;
		int rowN = _index/puzzleColCount;
		int colN = _index-rowN*puzzleColCount;
        // Center of the cell. Index 8 with 106.67-unit cells and topMargin 326.67 gives x = 213.33
        // + 53.33 = 266.67 and y = 106.67 + 326.67 + 53.33 = 486.67.
        return new PointF(colN*w + w / 2, rowN * h + topMargin + h / 2);
	}

	// 属性相性による攻撃係数
	private float getWeakPoint(int sourceType, int destType) {
		// Colors 1, 2 and 3 form a cycle in which 2 beats 1, 1 beats 3 and 3 beats 2: the stronger
		// side gets 1.5 and the weaker 0.5. Colors 4 and 5 each get 1.5 against the other, and
		// every other pair gets 1.
		float keisu = 1;
		switch (sourceType) {
			case 1:
				switch (destType) {
					case 2:
						keisu = 0.5f;
						break;

					case 3:
						keisu = 1.5f;
						break;

					default:
						break;
					}
				break;

			case 2:
				switch (destType) {
				case 1:
					keisu = 1.5f;
					break;

				case 3:
					keisu = 0.5f;
					break;

				default:
					break;
				}
			break;

			case 3:
				switch (destType) {
				case 1:
					keisu = 0.5f;
					break;

				case 2:
					keisu = 1.5f;
					break;

				default:
					break;
				}
			break;

			case 4:
				switch (destType) {
				case 5:
					keisu = 1.5f;
					break;

				default:
					break;
				}
			break;

			case 5:
				switch (destType) {
				case 4:
					keisu = 1.5f;
					break;

				default:
					break;
				}
			break;

			default:
				break;
		}
		return keisu;
	}

	private boolean isNear(int posX, int dposX, int posY, int dposY) {
		// True for the eight cells around (posX, posY) and false for that cell itself, so diagonal
		// moves extend a chain.
		return ((posX - 1) == dposX && posY == dposY)
				|| ((posX + 1) == dposX && posY == dposY)
				|| (posX == dposX && (posY - 1) == dposY)
				|| (posX == dposX && (posY + 1) == dposY)
				|| ((posX + 1) == dposX && (posY + 1) == dposY)
				|| ((posX + 1) == dposX && (posY - 1) == dposY)
				|| ((posX - 1) == dposX && (posY + 1) == dposY)
				|| ((posX - 1) == dposX && (posY - 1) == dposY);
	}

	/**
	 * Finds the piece currently in grid slot index by linear search, returning null if no piece
	 * holds it.
	 */
	private PuzzleNode getPuzzleByIndex(int index) {
		PuzzleNode puzzle = null;
		for (int i = 0; i < puzzleNodes.size(); i++) {
			puzzle = puzzleNodes.get(i);
			if (puzzle.index == index) {
	              return puzzle;
				}
			}
		return null;
	}

	// 味方の画像設定
	private void setPlayerImage(int playerId, int size) {
		// Frames are widened by the unit's attack range plus 1. Size 100 at mScale 1.5 with range
		// 1 gives 300 by 150 pixels.
		int range= 1;
		// 未設定のplayetIdの場合
		if (playerImgs[playerId][0] ==null) {
			// Loads playerComaCount frames once per id; later calls for the same id find frame 0
			// set and skip.
			for (int i = 0; i < playerComaCount; i++) {
				range = ItemCSV.getInstance(mContext).get(playerId).getAtkRange() + 1;

				// Frame names are the two-digit id plus a frame number from 1: id 7 gives
				// img_item07_1 to img_item07_4.
				String name = "img_item" + String.format(Locale.US, "%1$02d", playerId) + "_" + String.valueOf(i + 1);
				int _id = getResources().getIdentifier(name, "drawable", mContext.getPackageName());
				playerImgs[playerId][i] = BitmapFactory.decodeResource(getResources(), _id, opt);
				playerImgs[playerId][i] = Bitmap.createScaledBitmap(playerImgs[playerId][i], (int) (size * mScale) * range, (int) (size * mScale), true);
			}

			// スキル用
			String name = "img_item" + String.format(Locale.US, "%1$02d", playerId) + "_" + "thumb";
			// Skill portrait, drawn 160 units square and enlarged in the cutscene.
			int _id = getResources().getIdentifier(name, "drawable", mContext.getPackageName());
			playerSkillImgs[playerId] = BitmapFactory.decodeResource(getResources(), _id, opt);
			playerSkillImgs[playerId] = Bitmap.createScaledBitmap(playerSkillImgs[playerId], (int) (160 * mScale), (int) (160 * mScale), true);
		}
	 }

	private void setEnemyImage(int playerId, int size) {
		// Like setPlayerImage, but uses the enemy table through getEnemy, ids below 57, and no skill
		// portrait.
		int range= 1;
		// 未設定のplayetIdの場合
		if (enemyImgs[playerId][0] ==null) {
			for (int i = 0; i < playerComaCount; i++) {
				// The enemy table is read through getEnemy, so enemy ids need rows there, not in
				// the item table.
				range = ItemCSV.getInstance(mContext).getEnemy(playerId).getAtkRange() + 1;

				String name = "img_enemy" + String.format(Locale.US, "%1$02d", playerId) + "_" + String.valueOf(i + 1);
				int _id = getResources().getIdentifier(name, "drawable", mContext.getPackageName());
				enemyImgs[playerId][i] = BitmapFactory.decodeResource(getResources(), _id, opt);
				enemyImgs[playerId][i] = Bitmap.createScaledBitmap(enemyImgs[playerId][i], (int) (size * mScale) * range, (int) (size * mScale), true);
			}
		}
	 }

	/**
	 * Advances game state once per loop frame. Nothing moves while paused; otherwise the
	 * countdown, battle or skill-cutscene branch runs, depending on mStatus.
	 */
	private void setView() {
		if (tdData.isPaused) {
			return;
		}
		// フィールドの背景をずらす
		switch (mStatus) {
		case STATUS_WAIT_FOR_START:
			// 3,2,1のカウント時に背景を少しずつずらす
			if (cdTimer == 0) {
				// cdTimer starts at -30, so this sound waits 30 frames after the first frame.
				Sound.seCountDown.start();
			}

			// The view pans by fieldWidth / 90 per tick and stops at -fieldWidth. It reaches the
			// far end after 90 of the 120 countdown ticks.
			if (cdTimer < 90) {
				tdData.currentPosX = tdData.currentPosX - tdData.fieldWidth / 90.0F;
	            if (tdData.currentPosX < -tdData.fieldWidth) {
	            	tdData.currentPosX = -tdData.fieldWidth;
				}

			}

			// cd1 shows while cdTimer runs from -30 to 29 (60 frames) and cd2 from 30 to 89. At 90
			// both hide and the battle starts.
			if (cdTimer < 30) {
				cd1Hidden = false;
				cd2Hidden = true;
				cdTimer++;
			} else if (cdTimer < 90) {
				cd1Hidden = true;
				cd2Hidden = false;
				cdTimer++;
			} else if (cdTimer == 90) {
				cd1Hidden = true;
				cd2Hidden = true;
				cdTimer++;
 	            itemAppearTime = 0;
				// The gauge starts empty, so the board starts dimmed.
				mPuzzlePaint.setAlpha(127);
				mStatus = STATUS_IN_BATTLE;//　戦闘開始
			}
			break;

		case STATUS_IN_BATTLE:
			// 通常速度では1フレームおきに処理する
			if (!tdData.isDoubleSpeed) {
				// At normal speed this returns on every other frame, so gauges, timers and units
				// move half as often as at double speed.
				if (speedTimer ==0) {
					speedTimer = 1;
					break;
				}  else {
					speedTimer = 0;
				}
			}

			// Counts 160 down to 1 with a base shake each tick. Units keep moving until 40; from
			// 39 down the rest of the tick is skipped, and at 1 the game pauses, stores the result
			// and closes.
			if (endTimer >0) {
				// 基地攻撃演出
				if (tdData.friendHp <= 0) {
					friendBase.setAtked();
				} else {
					enemyBase.setAtked();
				}
				// Handled before the under-40 check, so the result is written once, on the last
				// tick.
				if (endTimer == 1) {
					// Pausing stops setView, so nothing after the close can change state.
					tdData.isPaused = true;
					if (isWin) {
			            // ここでイベント送信（ステージクリアイベント）
						String label = "StageId" + stageId;
						mTracker = GoogleAnalytics.getInstance(mContext).getTracker(mContext.getString(R.string.ga_traking_id));
						mTracker.send(MapBuilder.createEvent(mContext.getPackageName(),
								"StageClear", label, null).build());

						mStatus = STATUS_WIN;
						Log.v("TEST", "胜利");
						// Stored as 1 for a win and 0 for a loss, the same key the leave dialog
						// sets to 0.
						PrefDAO.setValueWithKey(mContext, "SAVED_KEY_CURRENT_STAGE_WIN", 1);
						mSVC.close();
					} else {
						mStatus = STATUS_LOSE;
						Log.v("TEST", "败北");
						PrefDAO.setValueWithKey(mContext, "SAVED_KEY_CURRENT_STAGE_WIN", 0);
						mSVC.close();
					}
					endTimer--;
					break;
				} else if (endTimer <40) {
					// Counting down without running the rest of the tick freezes units and gauges
					// for the last frames.
					endTimer--;
					break;
				} else {
					endTimer--;
				}
			}

			// Resolves the chain released by ACTION_UP: it starts the flash, drops pieces, spawns
			// units, adds skill turns and empties the gauge.
			if (checkPuzzleDelete > 0) {
				disappearImageTimer = 8;// 消えるアニメーションの為
				Sound.seDisappear.play();
				checkPuzzleDelete = -1;
				// 位置交換
           		for(int i=0; i< puzzleNodes.size(); ++i){
           			// Walks slots from the bottom right to the top left. Each deleted piece jumps
           			// above the screen and swaps slots with the nearest intact piece above it in
           			// the same column.
           			int index = (puzzleNodes.size() - 1) - i;
           			// Lookup is by slot, so a deleted piece that an earlier swap moved up is
           			// handled again when its new slot is reached.
           			PuzzleNode puzzle= getPuzzleByIndex(index);
           			if (puzzle.toDeleted) {
           				puzzle.toMove = true;
           				puzzle.currentPos.y = -200;
           				for (int j = 1; j < puzzleRowCount; j++) {
           					int upIndex = puzzle.index - puzzleColCount * j;
           					if (upIndex < 0) {
           						break;
           					}
           					// With 6 columns, if slot 20 and slot 14 are deleted and slot 8 is
           					// intact, the piece at 8 falls to 20 and the deleted piece takes slot
           					// 8.
           					PuzzleNode upPuzzle = getPuzzleByIndex(upIndex);
           					if (!upPuzzle.toDeleted) {
           						int temp2 = upPuzzle.index;
           						upPuzzle.index = puzzle.index;
           						upPuzzle.toMove = true;
           						puzzle.index = temp2;
           						break;
           					}
           				}
           			}
           		}

           		// 味方登場
           		for (int i = 0; i< playerColors.size();i++) {
           			// Every party member whose color matches the chain is handled, so two members
           			// of one color both act.
           			int color = playerColors.get(i);
           			if (color == touchedId) {
           				int playerId = playerIds.get(i);
           				int lv = PrefDAO.getCharaLv(mContext, playerId);
               			// Chains of 3 or more spawn a unit with a bonus of length - 2, so a chain
               			// of 5 gives 3. Chains of 2 only add turns.
               			if (touchedCount >=3 ) {
               				createPlayer(playerId, touchedCount - 2, lv, true);
               			}
               			// スキルターン
               			if (tdData.gaugeSkipTimer <= 0) {
	               			// While skill 3 keeps the gauge full, chains give no skill turns.
	               			TDData.Skill skill  = tdData.skills.get(i);
	               			skill.skillCurrentTurn += 1;
               			}
               			setSkillGauge();
           			}
           		}

           		// Emptying the gauge blocks new chains until it refills, and the dimmed board
           		// shows this.
           		tdData.friendAtkGauge = 0;
           		mPuzzlePaint.setAlpha(127);
           		touchedCount = -1;
           		touchedId = -1;
           		touchedPosX = -1;
           		touchedPosY = -1;
			}

			//　pazzleアニメ
        	for(int i = 0;i < puzzleNodes.size();++i){
        		PuzzleNode puzzle= puzzleNodes.get(i);
        		if (puzzle.toMove) {
        			// getPoint also updates posX and posY to the piece's new slot, so adjacency
        			// checks use the slot it is moving to.
        			puzzle.setMove(getPoint(puzzle));
        			puzzle.toDeleted = false;
        			puzzle.toMove = false;
        		}
        		// Every piece's onFrame is called each battle tick, whether it is moving or not.
        		puzzle.onFrame();
        	}

        	//　キャラ登場
 			itemAppearTime++;
            // A spawn comes on the first tick after the span is exceeded, so a span of 100 spawns
            // on tick 101.
            if(itemAppearTime >itemAppearSpan){
  				itemAppearTime = 0;

  				StageDetailCSV._StageDetail _sd = stageDetailInfos.get(enemyIndex);
  				if (_sd.enemyId!=0) {
  					createPlayer(_sd.enemyId, 0, _sd.lv, false);
  				}
  				enemyIndex++;
  				if (enemyIndex >= stageDetailInfos.size()) {
  					enemyIndex = 0;
  				}
  				// The next entry's appear value becomes the new wait, so each entry sets the gap
  				// before the one after it.
  				itemAppearSpan = stageDetailInfos.get(enemyIndex).appear;
  			}
  			// 敌人停止
  			if (tdData.enemyStopTimer>0) {
  				tdData.enemyStopTimer--;
  				if (tdData.enemyStopTimer == 0) {
  					Sound.seDown.start();
  				}
  				// The bar shows the remaining fraction: 150 of 300 ticks leaves half of its
  				// 226-unit width.
  				float per = (float)tdData.enemyStopTimer / (float)ENEMY_STOP_TIME;
  	            stopEnemyRectDest.right = 399 * mScale + stopEnemyRectSrc.width() * per;
  			}

  			// ゲージ満タン維持
  			if (tdData.gaugeSkipTimer>0) {
  				tdData.gaugeSkipTimer--;
  				if (tdData.gaugeSkipTimer == 0) {
  		  			Sound.seDown.start();
  				}
  				// Re-filling the gauge each tick keeps chains allowed for the whole timer.
  				tdData.friendAtkGauge = tdData.friendAtkGaugeMax;
  				mPuzzlePaint.setAlpha(255);
	  			float per = (float)tdData.gaugeSkipTimer / (float)GAUGE_SKIP_TIME;
	  			gaugeSkipGaugeRectDest.right = 50 * mScale + gaugeSkipGaugeRectSrc.width() * per;
  			}

			// ゲージを増やす、上限は超えない
  			if (tdData.friendAtkGauge < tdData.friendAtkGaugeMax) {
  				tdData.friendAtkGauge++;
  				// With a maximum of 200, a gauge of 100 puts the bar's right edge at 320 units.
  				float per = (float) tdData.friendAtkGauge / (float) tdData.friendAtkGaugeMax;
  				statusGaugeRectDest.right = 640 * mScale * per;
  				// per equals exactly 1 only on the tick the gauge reaches its maximum, so the
  				// sound and full opacity come once per fill.
  				if (per == 1) {
  					Sound.seCorrect.start();

  					mPuzzlePaint.setAlpha(255);
  				}
  			}

			// Front lines start at the bases each tick. The friendly line takes the largest front
			// edge of any friend, capped at the enemy base, and the enemy line the smallest,
			// floored at the friendly base. With no units on a side, its line stays at its base.
			float _friendX= tdData.friendBasePx;
			float _enemyX = tdData.enemyBasePx;
			for (int i= 0; i< players.size(); i++) {
				TDPlayer player = players.get(i);
				if (player.isFriend) {
					//　上一个友方位置
					if (_friendX < player.pos.x + player._w / TDPlayer.W_DIV_KEISU) {
						_friendX = player.pos.x + player._w / TDPlayer.W_DIV_KEISU;
						if (_friendX > tdData.enemyBasePx) {
							_friendX = tdData.enemyBasePx;
						}
					}
				} else {
					// 现在这次敌方位置
					if (_enemyX > player.pos.x - player._w / TDPlayer.W_DIV_KEISU) {
						_enemyX = player.pos.x - player._w / TDPlayer.W_DIV_KEISU;
						if (_enemyX < tdData.friendBasePx) {
							_enemyX = tdData.friendBasePx;
						}
					}

					//　计算敌人的
					if (allAtkPoint > 0) {
						// A skill 6 hit lands on every enemy this tick, and defenseCount is reset
						// to 0 for each target.
						player.defenseCount = 0;
						player.hp -= allAtkPoint;

						player.huttobi();
					}
				}
				// Units update while the lines from the previous tick are still stored; the new
				// lines are written after the loop.
				player.onFrame();
			}
			tdData.friendLinePx = _friendX;
			tdData.enemyLinePx =  _enemyX;

			// Cleared after the loop, so a skill 6 hit lands on exactly one tick.
			allAtkPoint = 0;

			if (tdData.isAutoCamera) {
				float autoPosX = -(tdData.friendLinePx - 240);

				if (tdData.currentPosX > autoPosX + 20) {
					autoPosX = tdData.currentPosX - 2.0F;
					tdData.currentPosX = autoPosX;
				} else if (tdData.currentPosX < autoPosX - 20) {
					autoPosX = tdData.currentPosX + 2.0F;
					tdData.currentPosX = autoPosX;
				}
				if (tdData.currentPosX > 0) {
					tdData.currentPosX = 0;
				}

	            if (tdData.currentPosX < -tdData.fieldWidth) {
	            	tdData.currentPosX = -tdData.fieldWidth;
				}
			}

			if (friendBase !=null) {
				friendBase.onBaseFrame();
			}
			if (enemyBase !=null) {
				enemyBase.onBaseFrame();
			}

			// An entry is removed without advancing i, so the entry that moves into that place is
			// not skipped.
			int i = 0;
			while (i < smokes.size()) {
				smokes.get(i).onFrame();
				if (smokes.get(i).timer == 0) {
					smokes.remove(i);
					continue;
				}
				i++;
			}

			i = 0;
			while (i < deads.size()) {
				deads.get(i).onFrame();
				if (deads.get(i).timer == 0) {
					deads.remove(i);
					continue;
				}
				i++;
			}

			// Only skills with an id above 0 are advanced each tick.
			for (i = 0; i < tdData.skills.size(); i++) {
				if (tdData.skills.get(i).skillId > 0) {
					tdData.skills.get(i).onFrame();
				}
			}

			break;
		case STATUS_SKILL:// スキル発動
			// The cutscene has no speed halving, so its 60 ticks last the same at both speeds. The
			// effect is applied on the tick the timer reaches 0, and then the battle resumes.
			if (skillTimer > 0) {
				skillTimer--;
				if (skillTimer == 0) {
					// スキル処理
					ItemCSV._Item _item = ItemCSV.getInstance(mContext).get(usedSkillPlayerId);
					// The user's stored level scales skills 2 and 6.
					int lv = PrefDAO.getCharaLv(mContext, _item.getItemId());
					// 攻撃量算出式
					int atk = _item.getAtkPoint();
					// Ids outside 1, 2, 3, 4 and 6 apply nothing but still return to battle.
					switch (usedSkillId) {
					case 1:
						Sound.seSkill1.play();
						for (int j = 0; j < puzzleNodes.size(); j++) {
							PuzzleNode puzzle= puzzleNodes.get(j);
							// Repaints every piece the user's color, so any chain can then use the
							// whole board.
							puzzle.puzzleId = usedSkillColorId;
							puzzle.kamonId = usedSkillColorId;
						}
						break;

					case 2:
						Sound.seSkill2.play();

						// Heals lv tenths of the maximum HP, capped at the maximum. Max 1000 at
						// level 3 heals 300.
						int curePoint = (int)(tdData.friendHpMax * (lv / 10.0f));
						Log.v("TEST", "回复:"+ String.valueOf(curePoint) + "    HP:" + String.valueOf(tdData.friendHp) + "   ->" + String.valueOf(tdData.friendHp + curePoint));
						tdData.friendHp = tdData.friendHp + curePoint;
						if (tdData.friendHp > tdData.friendHpMax) {
							tdData.friendHp = tdData.friendHpMax;
						}
						setHpGauge(true);
						break;

					case 3:
						Sound.seSkill3.play();
						// The timers counted down in the battle branch start from their full
						// length here.
						tdData.gaugeSkipTimer = GAUGE_SKIP_TIME;
						break;

					case 4:
						Sound.seSkill4.play();
						tdData.enemyStopTimer = ENEMY_STOP_TIME;
						break;

					case 6:
						Sound.seSkill6.play();
			 			// Applied to each enemy on the next battle tick: base attack 20 at level 5
			 			// takes 100 HP from every enemy.
			 			allAtkPoint = atk * lv;
						break;

					default:
						break;
					}
					mStatus = STATUS_IN_BATTLE;//　戦闘中に戻る
				}
			}
			break;
		}
	}

	/**
	 * The skill fires only during battle, only once enough turns have built up, and only if the
	 * slot has a skill; each failed check just logs and returns. On success the turns reset and
	 * the cutscene starts.
	 */
	private void onSkill(int playerIndex) {
		TDData.Skill _s = tdData.skills.get(playerIndex);
		// 戦中しかダメ
		if (mStatus != STATUS_IN_BATTLE) {
			Log.v("TEST", "战斗中意外");
			return;
		}
		// ターン足りない
		if (_s.skillNeedTurn > _s.skillCurrentTurn) {
			Log.v("TEST", "不够:" + String.valueOf(_s.skillCurrentTurn) + "/" + String.valueOf(_s.skillNeedTurn));
			return;
		}
		if (_s.skillId == 0) {
			Log.v("TEST", "没有技能");
			return;
		}

		// Turns are spent before the cutscene starts, so a second tap finds too few turns.
		_s.skillCurrentTurn = 0;
		setSkillGauge();

		usedSkillPlayerId = _s.playerId;
		// Color comes from the item table so skill 1 can repaint the board.
		usedSkillColorId = ItemCSV.getInstance(mContext).get(usedSkillPlayerId).getType();
		usedSkillPlayerIndex = playerIndex;
		usedSkillId = _s.skillId;

		Sound.seSkillUse.play();

		// 60 frames of cutscene before setView applies the effect.
		skillTimer = 60;

		mStatus = STATUS_SKILL;
	}


	/**
	 * The friendly bar shrinks toward its right end: at half HP with mScale 1, left moves from 50
	 * to 163 and right stays at 276. The enemy bar keeps its left end at 367 and shrinks from the
	 * right.
	 */
	private void setHpGauge(boolean isFriend) {
		if (isFriend) {
			float per = (float) tdData.friendHp / (float) tdData.friendHpMax;

			float srcRight = 50 * mScale + 226 * mScale;
			float currentRight = 50 * mScale + 226.0f * mScale * per;
			float diff = srcRight - currentRight;
			// left is cut to a whole pixel, and right is set from it.
			friendHpGaugeRectDest.left = (int)( 50 * mScale + diff);
			friendHpGaugeRectDest.right = friendHpGaugeRectDest.left + 226 * mScale * per;
		} else {
			float per = (float) tdData.enemyHp / (float) tdData.enemyHpMax;
			enemyHpGaugeRectDest.right = 367 * mScale + 226 * mScale * per;
		}
	}

	private void setSkillGauge() {
		for (int i = 0; i < tdData.skills.size(); i++) {
			// Only skills still short of their goal are redrawn, which also keeps a goal of 0 from
			// being divided by. Ready skills keep their last width.
			if (tdData.skills.get(i).skillCurrentTurn < tdData.skills.get(i).skillNeedTurn) {
				float per = (float)tdData.skills.get(i).skillCurrentTurn / (float)tdData.skills.get(i).skillNeedTurn;
				// Slot 2 with 3 of 6 turns at mScale 1 ends at 256 + 64 = 320.
				tdData.skills.get(i).skillGaugeRectDest.right = i * 128.0f * mScale + 128.0F * per * mScale;
			}
		}
	}

	/**
	 * Builds one unit from the item table for friends or the enemy table for enemies, places it in
	 * a random lane, adds it to players and re-sorts by lane.
	 */
	private void createPlayer(int playerId, int count, int lv, boolean setFriend) {
		ItemCSV._Item itemInfo = null;
		if (setFriend) {
			itemInfo = ItemCSV.getInstance(mContext).get(playerId);
		} else {
			itemInfo = ItemCSV.getInstance(mContext).getEnemy(playerId);
		}
		// 攻撃量算出式
		int hp = (itemInfo.getHp() + count) * lv;
		// hp and atk both add the chain bonus before multiplying by level: base 50, bonus 2, level
		// 3 gives 156. Enemies are spawned with a bonus of 0.
		int atk = (itemInfo.getAtkPoint() + count) * lv;
		// A longer chain shortens the pause after each attack, down to a minimum of 0.
		int atkTaikiDuration = itemInfo.getTaikiDuration() - count;//攻撃の時の硬直
		if (atkTaikiDuration < 0) {
			atkTaikiDuration = 0; // 最低それも０
		}
		boolean isFriend = setFriend;
		// Battle speed 5 with bonus 2 gives 5 * 2 / 10 + 0.2 = 1.2 units per tick.
		float moveSpeed = itemInfo.getBattleSpeed() * 2 / 10.0f + count / 10.0f;
		int defensePoint = itemInfo.getDefense() * lv;//防御力
		int defenseCount = itemInfo.getDefense();
		int atkRange = itemInfo.getAtkRange();
		int type = itemInfo.getAtkType();
		int _w = playerBaseSize;
		int _h = playerBaseSize;
        Random rnd = new Random();
        // Lanes 0 to 4 place units at y 100 to 160 in steps of 15.
        int lane = rnd.nextInt(lanes);
        int colorId = itemInfo.getType();

        TDPlayer player = new TDPlayer(this, playerId, hp, atk, atkTaikiDuration, isFriend,
        		moveSpeed, defensePoint, defenseCount, atkRange, type, tdData, _w ,_h, lane, mScale, colorId);
        if (isFriend) {
        	// Friendly units enter at x 0, 80 units behind the friendly base.
        	player.pos = new PointF(0, playerPy + laneSpan * lane);
        } else {
        	// Enemies enter 80 units beyond the enemy base at 560 + fieldWidth. Friends enter 80
        	// units behind the friendly base.
        	player.pos = new PointF(640 + tdData.fieldWidth, playerPy + laneSpan * lane);
        }

		players.add(player);
		// Collections.sort is stable, so units in the same lane keep their spawn order while lanes
		// draw from low to high.
		Collections.sort(players, new TDPlayerComparator());
	}

	/**
	 * A fading marker left where a unit died.
	 */
	public class Dead {
		public int timer = 0;
		public PointF pos = new PointF(0, 0);
		public Paint alpha = new Paint();

		public Dead(PointF pos) {
			this.pos = pos;
			// Lasts 120 ticks, rising 1 unit and losing 2 alpha per tick, so it ends at alpha 15
			// and is removed by setView once timer is 0.
			timer = 120;
			alpha.setAlpha(255);
			alpha.setAntiAlias(true);
		}

		public void onFrame() {
			if (timer > 0) {
				pos.y = pos.y - 1;
				int newAlpha = this.alpha.getAlpha() - 2;
				if (newAlpha < 0) {
					newAlpha = 0;
				}
				this.alpha.setAlpha(newAlpha);
				timer--;
			}
		}
	}

	//キャラをレーンで昇順に並べる
	public class TDPlayerComparator implements Comparator<TDPlayer> {
	    /**
	     * Orders by lane only; units in the same lane compare equal.
	     */
	    public int compare(TDPlayer left, TDPlayer right) {
	        return left.lane < right.lane ? -1 : (left.lane > right.lane ? 1 : 0);
	    }
	}

	/**
	 * Paints back to front: field tiles, board, flash, attack gauge, bases, smoke, units, skill
	 * bar, skill timers, death markers, top HP bar, menu button, countdown and result art, skill
	 * cutscene, then the pause screen.
	 */
	private void doDraw() {
			for(int i=0; i< tdData.fieldCount; ++i){
				// Tile i starts at currentPosX + 640 * i, so scrolling shifts every tile by the
				// same offset.
				mCanvas.drawBitmap(mBg, (tdData.currentPosX + 640.0f * i) * mScale, 0, mBitmapPaint);//背景
			}

			mCanvas.drawBitmap(mPuzzleBg, 0, 300 * mScale, mBitmapPaint);

        	for(int i = 0;i < puzzleNodes.size();++i){
        		PuzzleNode puzzle = puzzleNodes.get(i);
        		PointF pos = puzzle.currentPos;
        		// ピースのサイズ
        		if (puzzle.selected) {
        			float _px = (pos.x - puzzleW * 1.2f / 2) * mScale;
        			float _py = (pos.y - puzzleH * 1.2f / 2) * mScale;
        			Matrix matrix = new Matrix();
        			matrix.preScale(1.2f, 1.2f);
        			matrix.postTranslate(_px, _py);

        			mCanvas.drawBitmap(mPuzzleImg[puzzle.puzzleId], matrix, mPuzzlePaint);
                    // Crest index is puzzleId - 1, so puzzleId must stay between 1 and 5.
                    mCanvas.drawBitmap(mKamonImg[puzzle.puzzleId - 1], matrix, mAlphaBitmapPaint);
                    mCanvas.drawBitmap(mPuzzleImg[0], matrix, mPuzzlePaint);
        		} else {
    				float _px = (pos.x - puzzleW / 2) * mScale;
    				float _py = (pos.y - puzzleH / 2) * mScale;

         			mCanvas.drawBitmap(mPuzzleImg[puzzle.puzzleId], _px, _py, mPuzzlePaint);
         			mCanvas.drawBitmap(mKamonImg[puzzle.puzzleId - 1], _px, _py, mPuzzlePaint);
         			mCanvas.drawBitmap(mPuzzleImg[0], _px, _py, mPuzzlePaint);
       		}
            }

			// 延時効果
			if (disappearImageTimer > 0) {
				// Counted on drawn frames, which continue while paused. Alpha stays at 255 for the
				// first two frames, then drops by 51 per frame until it reaches 0 at a timer of 1.
				disappearImageTimer--;

				float scale = 1.0f;
				if (disappearImageTimer > 5) {
					mDisappearPaint.setAlpha(255);
				} else {
					mDisappearPaint.setAlpha(mDisappearPaint.getAlpha() - 51);
				}

				// mDisappearIds is keyed by grid slot, not by piece. Every marked slot flashes at
				// its cell, and all flags clear on the last tick.
				for (int i = 0; i < mDisappearIds.size(); i++) {
					int _status = mDisappearIds.get(i);
					if (_status == 1) {
						PointF pt = getPoint(i);
						float _px = (pt.x - puzzleW / 2) * mScale;
						float _py = (pt.y - puzzleH / 2) * mScale;

						Matrix matrix = new Matrix();
						matrix.preScale(scale, scale);
						matrix.postTranslate(_px, _py);

						mCanvas.drawBitmap(mDisappearImage, matrix, mDisappearPaint);
					}

					if (disappearImageTimer < 1) {
						mDisappearIds.put(i, 0);
					}
				}

			}

			// 状態ゲージ
			if (tdData.friendAtkGauge < tdData.friendAtkGaugeMax) {
				// Shown only while the gauge fills; a full gauge hides the bar.
				mCanvas.drawBitmap(statusGauge, statusGaugeRectSrc, statusGaugeRectDest, mBitmapPaint);
			}

			// Bases are centered on pos.x and moved by the camera offset.
			mCanvas.drawBitmap(friendBaseImage, (friendBase.pos.x - baseSize / 2 + tdData.currentPosX) * mScale, friendBase.pos.y * mScale, mBitmapPaint);
			mCanvas.drawBitmap(enemyBaseImage, (enemyBase.pos.x - baseSize / 2 + tdData.currentPosX) * mScale, enemyBase.pos.y * mScale, mBitmapPaint);

			for (int i = 0; i < smokes.size(); i++) {
				mCanvas.drawBitmap(mSmokeImg, (smokes.get(i).pos.x - mSmokeImg.getWidth() / 2 + tdData.currentPosX) * mScale, (smokes.get(i).pos.y - mSmokeImg.getHeight() / 2) * mScale, smokes.get(i).alpha);
			}

//画面座標＝キャラクターの中心座標-キャラクターの幅÷２
			for (int i= 0; i< players.size(); i++) {
				TDPlayer player = players.get(i);
				// For a friend, preScale(-1, 1) mirrors the sprite across x = 0, so the
				// translation moves it to the sprite's right edge. The extra width for attack
				// range then reaches forward: right for friends, left for enemies.
				float _px = player.pos.x - (player._w / 2.0f);
				float _py = player.pos.y;

				int atkRange = player.atkRange;

				Matrix matrix = new Matrix();
				if (player.isFriend) {
					matrix.preScale(-1, 1);
					_px += (player._w);
					_px += player._h * atkRange;
					matrix.postTranslate(_px * mScale +  tdData.currentPosX * mScale, _py * mScale);
				} else {
					matrix.preScale(1, 1);
					_px -= player._h * atkRange;
					matrix.postTranslate(_px * mScale +  tdData.currentPosX * mScale, _py * mScale);
				}

				if (player.isFriend) {
					// Friends use playerImgs and enemies use enemyImgs, both indexed by unit id
					// and imageIndex.
					mCanvas.drawBitmap(playerImgs[player.playerId][player.imageIndex], matrix, mBitmapPaint);
				} else {
					mCanvas.drawBitmap(enemyImgs[player.playerId][player.imageIndex], matrix, mBitmapPaint);
				}

				Matrix dmgMatrix = new Matrix();
				// State 1 draws the hit mark at half size and state 2 at full size, both centered
				// on the unit's x.
				if (player.atkedImageState == 1) {
					dmgMatrix.preScale(0.5f, 0.5f);
					dmgMatrix.postTranslate(player.pos.x * mScale - mDamageImg.getWidth() / 4 + tdData.currentPosX * mScale,  _py * mScale  - mDamageImg.getHeight() / 4+ playerBaseSize / 2  + mDamageImg.getHeight() / 2);
					mCanvas.drawBitmap(mDamageImg, dmgMatrix, mBitmapPaint);
				} else if (player.atkedImageState == 2) {
					dmgMatrix.preScale(1.0f, 1.0f);
					dmgMatrix.postTranslate(player.pos.x * mScale - mDamageImg.getWidth() / 2 + tdData.currentPosX * mScale,  _py * mScale  - mDamageImg.getHeight() / 2+ playerBaseSize / 2  + mDamageImg.getHeight() / 2);
					mCanvas.drawBitmap(mDamageImg, dmgMatrix, mBitmapPaint);
				}
			}

			// skillBlock
			mCanvas.drawBitmap(mBgSkill, 0, skillBtnPy * mScale, mBitmapPaint);
			for (int i = 0; i < playerIds.size(); i++) {
				boolean isSkillFull = true;

				// Party slot i uses skill entry i, which setUpUi filled for every party member.
				TDData.Skill _skill =  tdData.skills.get(i);

				int skillId = _skill.skillId;
				// isSkillFull stays true when the slot has no skill or enough turns. The button
				// image is the same either way.
				if (_skill.skillId != 0 && _skill.skillNeedTurn > _skill.skillCurrentTurn) {
					mCanvas.drawBitmap(mSkillThumbImg[i], (0 + 128 * i) * mScale, skillBtnPy * mScale, mBitmapPaint);
					isSkillFull = false;
				} else {
					 mCanvas.drawBitmap(mSkillThumbImg[i], (0 + 128 * i) * mScale, skillBtnPy * mScale, mBitmapPaint);
				}
				mCanvas.drawBitmap(mSkillFrmImg[i], 0 + 128 * i * mScale, skillBtnPy * mScale, mBitmapPaint);

				// A ready skill gets its frame drawn a second time through that skill's
				// filterPaint.
				if (isSkillFull && skillId > 0) {
					mCanvas.drawBitmap(mSkillFrmImg[i], 0 + 128 * i * mScale, skillBtnPy * mScale, tdData.skills.get(i).filterPaint);
				}

				// Each skill id has its own icon in the bottom right of the button, at x 88 + 128
				// * i.
				if (skillId == 1) {
					mCanvas.drawBitmap(skillIcon1, (88 + 128 * i) * mScale, (skillBtnPy + 60 - 40) * mScale, mBitmapPaint);
				}

				if (skillId == 2) {
					mCanvas.drawBitmap(skillIcon2, (88 + 128 * i) * mScale, (skillBtnPy + 60 - 40) * mScale, mBitmapPaint);
				}

				if (skillId == 3) {
					mCanvas.drawBitmap(skillIcon3, (88 + 128 * i) * mScale, (skillBtnPy + 60 - 40) * mScale, mBitmapPaint);
				}

				if (skillId == 4) {
					mCanvas.drawBitmap(skillIcon4, (88 + 128 * i) * mScale, (skillBtnPy + 60 -40) * mScale, mBitmapPaint);
				}

				if (skillId == 6) {
					mCanvas.drawBitmap(skillIcon6, (88 + 128 * i) * mScale, (skillBtnPy + 60 -40) * mScale, mBitmapPaint);
				}

				// The turn bar is drawn only for a skill that is still building.
				if (!isSkillFull && skillId > 0) {
					mCanvas.drawBitmap(skillGauge, tdData.skills.get(i).skillGaugeRectSrc, tdData.skills.get(i).skillGaugeRectDest, mBitmapPaint);
				}
			}

			//　敵停める
			if (tdData.enemyStopTimer > 0) {
				// Each timer bar sits 16 units above the skill bar with its skill's icon at its
				// left end.
				mCanvas.drawBitmap(stopEnemyGauge, stopEnemyRectSrc, stopEnemyRectDest, mBitmapPaint);
				mCanvas.drawBitmap(skillIcon4, (399 - 16) * mScale, (skillBtnPy - 22) * mScale, mBitmapPaint);
			}

			if (tdData.gaugeSkipTimer > 0) {
				mCanvas.drawBitmap(gaugeSkipGauge, gaugeSkipGaugeRectSrc, gaugeSkipGaugeRectDest, mBitmapPaint);
				mCanvas.drawBitmap(skillIcon3, (34 - 16) * mScale, (skillBtnPy - 22) * mScale, mBitmapPaint);
			}
			for (int i = 0; i < deads.size(); i++) {
				mCanvas.drawBitmap(mDeadImg, (deads.get(i).pos.x - mDeadImg.getWidth() / 2 + tdData.currentPosX) * mScale, deads.get(i).pos.y * mScale, deads.get(i).alpha);
			}

			// topBlock
			mCanvas.drawBitmap(bgMeter, 0, 0, mBitmapPaint);
			// The HP bars are drawn after the units, so units never cover them.
			mCanvas.drawBitmap(friendHpGauge1, friendHpGaugeRectSrc, friendHpGaugeRectDest, mBitmapPaint);

			mCanvas.drawBitmap(enemyHpGauge1, enemyHpGaugeRectSrc, enemyHpGaugeRectDest, mBitmapPaint);

			// 表示
			if (!mMenuBtn._isHighlighted) {
				// Menu art switches on _isHighlighted.
				this.mCanvas.drawBitmap(mMenuBtn._normal, mMenuBtn._px, mMenuBtn._py, mMenuBtn._paint);
			} else {
				this.mCanvas.drawBitmap(mMenuBtn._highlight, mMenuBtn._px, mMenuBtn._py, mMenuBtn._paint);
			}

			if (!cd1Hidden) {
				// Full-screen overlays are drawn late, so they cover the field and board.
				mCanvas.drawBitmap(cd1, fullImgMatrix, mBitmapPaint);
			}

			if (!cd2Hidden) {
				mCanvas.drawBitmap(cd2, fullImgMatrix, mBitmapPaint);
			}

			if (!end1Hidden) {
				mCanvas.drawBitmap(end1, fullImgMatrix, mBitmapPaint);
			}

			if (!end2Hidden) {
				mCanvas.drawBitmap(end2, fullImgMatrix, mBitmapPaint);
			}

			if (skillTimer > 0) {
				// skillTimer is above 0 only during the cutscene, which shows the skill's
				// background and then the user's portrait.
				switch (usedSkillId) {
				case 1:
					mCanvas.drawBitmap(skillImg1, fullImgMatrix, mBitmapPaint);
					break;

				case 2:
					mCanvas.drawBitmap(skillImg2, fullImgMatrix, mBitmapPaint);
					break;

				case 3:
					mCanvas.drawBitmap(skillImg3, fullImgMatrix, mBitmapPaint);
					break;

				case 4:
					mCanvas.drawBitmap(skillImg4, fullImgMatrix, mBitmapPaint);
					break;

				case 6:
					mCanvas.drawBitmap(skillImg6, fullImgMatrix, mBitmapPaint);
					break;

				default:
					break;
				}

				Matrix mtrx = new Matrix();
				// The negative x scale mirrors the portrait; 160 units times 1.7 is 272, so after
				// the translation it spans x 8 to 280.
				mtrx.preScale(-1.7f, 1.7f);
				mtrx.postTranslate(280.0f * mScale, 280.0f * mScale);
				mCanvas.drawBitmap(playerSkillImgs[usedSkillPlayerId], mtrx, mBitmapPaint);
			}

			if (tdData.isPaused) {
				// A Paint is built each paused frame: black at alpha 180 over the whole 640x960
				// screen.
				Paint p = new Paint();

		        p.setColor(Color.BLACK);
		        p.setAlpha(180);

		        mCanvas.drawRect(0, 0, 640 * mScale, 960 * mScale, p);
		        // The close and leave buttons have no highlight art, while the two toggles switch
		        // on _isHighlighted.
		        mCanvas.drawBitmap(mPauseBg, fullImgMatrix, mBitmapPaint);
		        mCanvas.drawBitmap(mPauseImg, 110 * mScale, 92 * mScale, mBitmapPaint);
		        mCanvas.drawBitmap(mPauseCloseBtn._normal, mPauseCloseBtn._px, mPauseCloseBtn._py, mPauseCloseBtn._paint);
		        mCanvas.drawBitmap(mPauseEscapeBtn._normal, mPauseEscapeBtn._px, mPauseEscapeBtn._py, mPauseEscapeBtn._paint);

		        if (mPauseSpeedBtn._isHighlighted) {
		        	mCanvas.drawBitmap(mPauseSpeedBtn._highlight, mPauseSpeedBtn._px, mPauseSpeedBtn._py, mPauseSpeedBtn._paint);
		        } else {
		        	mCanvas.drawBitmap(mPauseSpeedBtn._normal, mPauseSpeedBtn._px, mPauseSpeedBtn._py, mPauseSpeedBtn._paint);
		        }

		        if (mPauseAutoCameraBtn._isHighlighted) {
		        	mCanvas.drawBitmap(mPauseAutoCameraBtn._highlight, mPauseAutoCameraBtn._px, mPauseAutoCameraBtn._py, mPauseAutoCameraBtn._paint);
		        } else {
		        	mCanvas.drawBitmap(mPauseAutoCameraBtn._normal, mPauseAutoCameraBtn._px, mPauseAutoCameraBtn._py, mPauseAutoCameraBtn._paint);
		        }
			}
	}

	private void releaseBitmap(Bitmap bitmap) {
		// Tolerates null, since some arrays hold empty slots.
		if (bitmap != null) {
			bitmap.recycle();
		}
	}
	/**
	 * ビットマップ解放
	 */
	public void releaseBitmap() {
		// Recycles the bitmaps this view loaded. A recycled bitmap cannot be drawn, so this must
		// run only once no frame will draw again, as it does in surfaceDestroyed after the loop is
		// removed.
		Log.v("TEST","releaseBitmap-------------------");
        // Clearing the text paint is part of the teardown.
        mTextPaint = null;

        releaseBitmap(mBg);
        releaseBitmap(mPauseBg);
        releaseBitmap(mPauseImg);
        releaseBitmap(mPuzzleBg);
        releaseBitmap(friendBaseImage);
        releaseBitmap(enemyBaseImage);
        releaseBitmap(mDamageImg);
        releaseBitmap(mSmokeImg);
        releaseBitmap(mDeadImg);
        releaseBitmap(bgMeter);
        releaseBitmap(friendHpGauge1);
        releaseBitmap(enemyHpGauge1);
        releaseBitmap(gaugeSkipGauge);
        releaseBitmap(stopEnemyGauge);
        releaseBitmap(cd1);
        releaseBitmap(cd2);
        releaseBitmap(end1);
        releaseBitmap(end2);
        releaseBitmap(mBgSkill);
        releaseBitmap(skillIcon1);
        releaseBitmap(skillIcon2);
        releaseBitmap(skillIcon3);
        releaseBitmap(skillIcon4);
        releaseBitmap(skillIcon6);
        releaseBitmap(skillImg1);
        releaseBitmap(skillImg2);
        releaseBitmap(skillImg3);
        releaseBitmap(skillImg4);
        releaseBitmap(skillImg6);
        releaseBitmap(statusGauge);
        releaseBitmap(skillGauge);
        releaseBitmap(mDisappearImage);


        // Each button frees its own images and is then dropped, so a second call skips it.
        if (mMenuBtn != null) {
        	mMenuBtn.releaseBitmap();
        	mMenuBtn = null;
        }

        if (mPauseCloseBtn != null) {
        	mPauseCloseBtn.releaseBitmap();
        	mPauseCloseBtn = null;
        }

        if (mPauseEscapeBtn != null) {
        	mPauseEscapeBtn.releaseBitmap();
        	mPauseEscapeBtn = null;
        }

        if (mPauseSpeedBtn != null) {
        	mPauseSpeedBtn.releaseBitmap();
        	mPauseSpeedBtn = null;
        }

        if (mPauseAutoCameraBtn != null) {
        	mPauseAutoCameraBtn.releaseBitmap();
        	mPauseAutoCameraBtn = null;
        }

        for (int i = 0; i< mPuzzleImg.length; i++) {
        	releaseBitmap(mPuzzleImg[i]);
        }

        for (int i = 0; i< mKamonImg.length; i++) {
        	releaseBitmap(mKamonImg[i]);
        }

        for (int i = 0; i< mSkillThumbImg.length; i++) {
        	releaseBitmap(mSkillThumbImg[i]);
        }

        for (int i = 0; i< mSkillFrmImg.length; i++) {
        	releaseBitmap(mSkillFrmImg[i]);
        }

        // Frames 0 to 3 per id match the four frames that setPlayerImage and setEnemyImage load.
        for (int i = 0; i< playerImgs.length; i++) {
        	releaseBitmap(playerImgs[i][0]);
        	releaseBitmap(playerImgs[i][1]);
        	releaseBitmap(playerImgs[i][2]);
        	releaseBitmap(playerImgs[i][3]);
        }

        for (int i = 0; i< playerSkillImgs.length; i++) {
        	releaseBitmap(playerSkillImgs[i]);
        }

        for (int i = 0; i< enemyImgs.length; i++) {
        	releaseBitmap(enemyImgs[i][0]);
        	releaseBitmap(enemyImgs[i][1]);
        	releaseBitmap(enemyImgs[i][2]);
        	releaseBitmap(enemyImgs[i][3]);
        }
        // Asks the runtime to collect what the recycling freed.
        System.gc();
	}
}
