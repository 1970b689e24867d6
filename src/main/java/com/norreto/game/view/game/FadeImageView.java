/*
 * Animates a sprite by alternating two frames through paint alpha. Each call to animation() is one
 * tick: image 1 is shown for _anime_duration ticks, then image 2, then the timer wraps. fadeOut
 * shifts one frame's alpha and clamps it to 0–255. setIcon loads a heart and an angry icon, scaled
 * by the screen scale and starting invisible. releaseBitmap recycles the owned bitmaps, but keeps
 * the two main frames when _canReleaseBm is false.
 */
package com.norreto.game.view.game;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.view.SurfaceView;

import com.norreto.game.db.data.ItemData;
import com.norreto.hamster.R;
import com.norreto.lib.Util;

//------------------------------------------------------------------------------
// フェードアウトイン画像クラス
//------------------------------------------------------------------------------
public class FadeImageView {

    public Bitmap _image1;
    public Bitmap _image2;

    public int _imageId1;
    public int _imageId2;

    public int _currentImageId;

    public Bitmap _nightImage1;
    public Bitmap _nightImage2;

    public Bitmap _iconImage1;
    public Bitmap _iconImage2;

    public Paint _paint1 = new Paint();
    public Paint _paint2 = new Paint();

    public int _timer;
    public int _anime_duration = 25;

    public float _px;
    public float _py;

    public boolean _isNightMode;
    public boolean _isLeftDirection;

    public boolean _isDead;
    // 死んでからのカウント
    public int _dead_timer = 0;

    public int _atkRange;

    public int _moveTimer;

    /**
     * When false, releaseBitmap leaves _image1 and _image2 alone.
     */
    public boolean _canReleaseBm = true;

    // 商品データ
    public ItemData _itemData = null;

    private SurfaceView mSurface = null;
    private float mScale = 0;
    private Context mContext = null;

    public Paint _iconPaint1 = new Paint();
    public Paint _iconPaint2 = new Paint();

    public boolean _isLike = false;

    // コンストラクタ //
    public FadeImageView( Context context, SurfaceView surface ) {
        mSurface = surface;
        mScale = Util.getScaleSize(context);
        mContext = context;
        _timer = 0;
        _moveTimer = 0;

        // -1 marks that no image id has been assigned yet.
        _imageId1 = -1;
        _imageId2 = -1;

        _currentImageId = 1;

        _paint1.setAntiAlias(true);
        _paint1.setFilterBitmap(true);
        _paint1.setAlpha(255);

        _paint2.setAntiAlias(true);
        _paint2.setFilterBitmap(true);
        _paint2.setAlpha(255);

        _isNightMode = false;

        _isLeftDirection = true;

        _isDead = false;

        _dead_timer = 0;
    }

    public void setIcon() {
        Resources res = mContext.getResources();

        _iconPaint1.setAntiAlias(true);
        _iconPaint1.setFilterBitmap(true);
        // Both icon paints start at alpha 0, so the icons stay invisible until something raises
        // their alpha.
        _iconPaint1.setAlpha(0);

        _iconPaint2.setAntiAlias(true);
        _iconPaint2.setFilterBitmap(true);
        _iconPaint2.setAlpha(0);

        // 読み込み
        _iconImage1 = BitmapFactory.decodeResource( res, R.drawable.icon_heart );
        // サイズ変換
        _iconImage1 = Bitmap.createScaledBitmap( _iconImage1, (int)(mScale*40), (int)(mScale*40), true );

        _iconImage2 = BitmapFactory.decodeResource( res, R.drawable.icon_angry );
        _iconImage2 = Bitmap.createScaledBitmap( _iconImage2, (int)(mScale*40), (int)(mScale*40), true );

        _isLike = false;
    }

    // 画像点滅 //
    public void animation() {

        // With a duration of 25: timer values 0–24 show image 1, values 25–49 show image 2, and at
        // 50 the timer resets to 0 without touching alpha. One full cycle therefore takes 51
        // calls, with image 2 visible for 26 of them.
        if ( _timer < _anime_duration ) {
            _paint1.setAlpha(255);
            _paint2.setAlpha(0);
            _timer++;
        }
        else if( _timer < _anime_duration*2 ) {
            _paint1.setAlpha(0);
            _paint2.setAlpha(255);
            _timer++;
        }
        else _timer = 0;

        // Counts 0 through 199 and resets to 0 on the call that finds 200, so it repeats every 201
        // calls.
        if ( _moveTimer < 200 ) _moveTimer++;
        else _moveTimer = 0;
    }

    public void fadeOut( int image, int value ) {
        Paint paint;

        // Because default shares case 1, any image number other than 2 fades _paint1.
        switch ( image ) {
            default:
            case 1:
                paint = _paint1;
                break;
            case 2:
                paint = _paint2;
                break;
        }

        // The alpha is shifted by value and clamped. For example, 200 + 80 gives 280, which
        // becomes 255; 30 − 50 gives −20, which becomes 0.
        int at = paint.getAlpha();
        at += value;

        if ( at > 255 ) at = 255;
        if ( at < 0 ) at = 0;

        paint.setAlpha(at);
    }

    public void releaseBitmap() {
        // Only the main frames are guarded by _canReleaseBm and an isRecycled check. Icon and
        // night images are recycled whenever they are non-null.
        if ( _canReleaseBm ) {
            if ( _image1 != null ) {
                if (!_image1.isRecycled()) _image1.recycle();
                _image1 = null;
            }
            if ( _image2 != null ) {
                if (!_image2.isRecycled()) _image2.recycle();
                _image2 = null;
            }
        }

        if ( _iconImage1 != null ) {
            _iconImage1.recycle();
            _iconImage1 = null;
        }
        if ( _iconImage2 != null ) {
            _iconImage2.recycle();
            _iconImage2 = null;
        }

        if ( _nightImage1 != null ) {
            _nightImage1.recycle();
            _nightImage1 = null;
        }
        if ( _nightImage2 != null ) {
            _nightImage2.recycle();
            _nightImage2 = null;
        }

        System.gc();
    }

}
