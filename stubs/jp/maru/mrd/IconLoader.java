/*
 * Stand-in for the icon-ad service's loader (an outside ad SDK that is not rebuilt here).
 * It only keeps the cells that were added to it; it fetches and shows no ads.
 */
package jp.maru.mrd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class IconLoader {
	final List<IconCell> cells = new ArrayList<IconCell>();

	public IconLoader(Context context) {
	}
}
