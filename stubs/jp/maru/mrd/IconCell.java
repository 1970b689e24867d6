/*
 * Stand-in for the icon-ad service's cell view (an outside ad SDK that is not rebuilt here).
 * It is an empty view that joins and leaves an IconLoader; it shows no ad.
 */
package jp.maru.mrd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class IconCell extends View {
	private IconLoader mLoader;
	private int mTitleColor;

	public IconCell(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addToIconLoader(IconLoader loader) {
		removeFromIconLoader();
		mLoader = loader;
		loader.cells.add(this);
	}

	public void removeFromIconLoader() {
		if (mLoader != null) mLoader.cells.remove(this);
		mLoader = null;
	}

	public void setTitleColor(int color) {
		mTitleColor = color;
	}
}
