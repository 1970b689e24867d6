/*
 * Holds a button for a SurfaceView: normal and highlighted bitmaps, a highlight flag, a position,
 * and an antialiased, filtered, opaque Paint. releaseBitmap drops both bitmap references without
 * recycling them, asks for a garbage collection, and prints the used Java heap and the native heap
 * allocation to standard output.
 */
package com.norreto.game.view.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Debug;
import android.view.SurfaceView;

import com.norreto.lib.Util;

public class ButtonView {
    public Bitmap _normal;
    public Bitmap _highlight;
    public boolean _isHighlighted;
    public float _px;
    public float _py;
    public Paint _paint = new Paint();

    private SurfaceView mSurface = null;
    private float mScale = 0;

    public ButtonView( Context context, SurfaceView surface )
    {
        mSurface = surface;
        mScale = Util.getScaleSize(context);
        _isHighlighted = false;
        _paint.setAntiAlias(true);
        _paint.setFilterBitmap(true);
        _paint.setAlpha(255);
    }

    /**
     * The bitmaps are only dereferenced, not recycled, so their memory is freed only once no other
     * reference to them remains.
     */
    public void releaseBitmap() {
        _normal = null;
        _highlight = null;
        System.gc();
        Runtime rt = Runtime.getRuntime();

        System.out.println("usedMemory = "+(int)(rt.totalMemory()-rt.freeMemory()));
        System.out.println("native = " + Debug.getNativeHeapAllocatedSize());
    }
}
