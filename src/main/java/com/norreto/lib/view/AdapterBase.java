package com.norreto.lib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list adapters: the items, an inflater for the rows and the bitmaps the rows share.
 */
public class AdapterBase<T> extends ArrayAdapter<T> {
	protected Context mContext;
	protected LayoutInflater mInflater;
	protected List<T> mItems;
	/** decoded bitmaps keyed by drawable resource id */
	protected SparseArray<Bitmap> mBitmapList = new SparseArray<Bitmap>();
	protected ArrayList<ImageView> mImageViewList = new ArrayList<ImageView>();

	public AdapterBase(Context context, int textViewResourceId, List<T> items) {
		super(context, textViewResourceId, items);
		mContext = context;
		mItems = items;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
}
