/*
 * Drives the gallery and help tabs under Robolectric as a player would: each test starts the app,
 * taps the title's start button and a tab, then reads back labels, visibilities and the drawable
 * names that image views show. Saved and seen flags are written through PrefDAO before the tab
 * opens, because the complete view is decided when the tab is entered. The helpers share no state.
 * art names an image by the resource name in its bitmap's shadow description, so the checks do not
 * depend on pixels.
 */
package com.norreto.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.csv.ItemCSV;
import com.norreto.hamster.Host;
import com.norreto.hamster.HostSurface;
import com.norreto.hamster.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Issue 6: the gallery tab (tab_4) and the help tab (tab_5), from the title. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class GalleryHelpTest {

	private static final int V = View.VISIBLE, I = View.INVISIBLE;

	private static String text(Activity a, String name) {
		return ((TextView) Host.view(a, name)).getText().toString();
	}

	private static int vis(Activity a, String name) {
		return Host.view(a, name).getVisibility();
	}

	/** the drawable resource an ImageView shows ("help2_1" …) */
	private static String art(Activity a, String name) {
		ImageView iv = (ImageView) Host.view(a, name);
		String d = shadowOf(((BitmapDrawable) iv.getDrawable()).getBitmap()).getDescription();
		// "drawable/" is nine characters long, so the +9 skips it. The split then cuts the name at
		// the first character that is not a lowercase letter, digit or underscore, which drops any
		// suffix after the name; a description ending "drawable/help2_1.png" gives "help2_1".
		return d.substring(d.indexOf("drawable/") + 9).split("[^a-z_0-9]")[0];
	}

	/**
	 * Returns the same activity so the call can wrap Host.start directly.
	 */
	private static MainActivity openGallery(MainActivity a) {
		Host.tap(a, "start_button");
		Host.tap(a, "tab_4");
		return a;
	}

	// ---- job 1: the album ----
	@Test
	public void albumShowsNineCellsThumbsUnknownsBadgesAndPercent() {
		MainActivity a = openGallery(Host.start());
		// The percentage is truncated: 3 × 100 / 8 = 37.5, shown as 37.
		assertEquals("37%", text(a, "gallery_comp_label")); // 3 of 8
		assertEquals("1/1", text(a, "gallery_page_label"));
		String[] names = { "红仓鼠", "蓝仓鼠", "绿仓鼠", "？？？", "？？？", "？？？", "？？？", "？？？" };
		// Cells 1 to 3 hold the three characters saved at start. Cells 4 to 8 are unknown and show
		// the placeholder name, the unknown background, a hidden thumbnail and no badge.
		for (int c = 1; c <= 8; c++) {
			boolean saved = c <= 3;
			assertEquals(names[c - 1], text(a, "gallery_list_label" + c));
			assertEquals(saved ? "bg_dic_list0" : "bg_dic_unknown", art(a, "gallery_list_bg" + c));
			assertEquals(saved ? V : I, vis(a, "gallery_list_image" + c));
			if (saved) assertEquals("img_item0" + c + "_thumb", art(a, "gallery_list_image" + c));
			assertEquals("new " + c, saved ? V : I, vis(a, "gallery_list_new" + c));
		}
		// There are only eight characters, so the ninth cell of the single page is hidden.
		assertEquals(I, vis(a, "gallery_list_bg9"));
		assertEquals(V, vis(a, "zukan_new_image"));
	}

	// ---- job 2: the detail ----
	@Test
	public void savedCellOpensItsDetailMarksItSeenAndClosesBack() {
		MainActivity a = openGallery(Host.start());
		// The close button exists only while a detail is open, so a null lookup means the unknown
		// cell opened nothing.
		Host.tap(a, "gallery_list_bg4"); // unknown: nothing opens
		assertNull(Host.view(a, "detail_close_button"));

		Host.tap(a, "gallery_list_bg1");
		assertEquals("红仓鼠", text(a, "gallery_detail_name_label"));
		assertEquals("★", text(a, "gallery_detail_rare_label"));
		assertEquals("出现地区：新手草原", text(a, "gallery_appear_are_label"));
		assertEquals(ItemCSV.getInstance(a).getDescription(1), text(a, "gallery_detail_description"));
		assertEquals("img_item01_1", art(a, "gallery_detail_image"));
		// The seen flag is already set while the detail is still open.
		assertEquals(true, PrefDAO.isShowZukanItem(a, 1));

		Host.tap(a, "detail_close_button");
		assertNull(Host.view(a, "detail_close_button"));
		// After closing, cell 1 loses its badge while cell 2, still unseen, keeps it.
		assertEquals(I, vis(a, "gallery_list_new1"));
		assertEquals(V, vis(a, "gallery_list_new2"));
		assertEquals("红仓鼠", text(a, "gallery_list_label1"));
	}

	// ---- job 3: the complete view ----
	@Test
	public void fullAlbumOpensTheCompleteViewWhichClosesToTheList() {
		MainActivity a = Host.start();
		// The flags are set before the tab opens, because the complete view is chosen on entering
		// the tab.
		for (int id = 1; id <= 8; id++) PrefDAO.setSavedItem(a, id, true);
		openGallery(a);
		assertEquals("complete1", art(a, "complete_image1"));
		assertEquals("100%", text(a, "gallery_comp_label"));

		Host.tap(a, "complete_close_button");
		// Closing removes the complete view and uncovers the list, where cell 8 now shows a name
		// instead of the placeholder.
		assertNull(Host.view(a, "complete_image1"));
		assertEquals("仓鼠王子", text(a, "gallery_list_label8"));
	}

	// ---- job 4: help ----
	@Test
	public void helpTopicOpensItsPagesAndClosesBackToTheTopics() {
		MainActivity a = Host.start();
		Host.tap(a, "start_button");
		Host.tap(a, "tab_5");
		for (int t = 1; t <= 6; t++) assertEquals("btn_help" + t, art(a, "help_image" + t));

		Host.tap(a, "help_image2");
		assertEquals("help2_1", art(a, "help_full_image1"));
		// Each tap on the full image moves to the next page of the topic, and topic 2 has two
		// pages.
		Host.tap(a, "help_full_image1");
		assertEquals("help2_2", art(a, "help_full_image1"));
		Host.tap(a, "help_full_image1"); // past the last page: closes
		assertNull(Host.view(a, "help_full_image1"));

		Host.tap(a, "help_image6");
		assertEquals("help6_1", art(a, "help_full_image1"));
		Host.tap(a, "help_full_close_button");
		assertNull(Host.view(a, "help_full_image1"));
		// After closing, the topic images are attached to the layout again.
		assertNotNull(Host.view(a, "help_image1").getParent());
	}

	// ---- rules ----
	@Test
	public void pagingStopsAtTheFirstAndLastPage() {
		MainActivity a = Host.start();
		ItemCSV csv = ItemCSV.getInstance(a);
		SparseArray<ItemCSV._Item> all = csv.getAll();
		// 8 existing plus 11 added gives 19 characters; at 9 per page that is 3 pages, and the
		// last holds 19 − 18 = 1.
		for (int id = 9; id <= 19; id++) // 19 characters: pages of 9, 9 and 1
			all.put(id, csv.new _Item(id, "测试" + id, "", 1, 1, 1, 1f, 1f, 1f, 1, 1, 1, 1, 1, 1, 1, 1, 1, "", 1, "", ""));
		try {
			openGallery(a);
			assertEquals("1/3", text(a, "gallery_page_label"));
			assertEquals(I, vis(a, "button_gallery_pre"));
			// The previous button is hidden on page 1, and tapping it leaves the page unchanged.
			Host.tap(a, "button_gallery_pre");
			assertEquals("1/3", text(a, "gallery_page_label"));

			Host.tap(a, "button_gallery_next");
			Host.tap(a, "button_gallery_next");
			assertEquals("3/3", text(a, "gallery_page_label"));
			assertEquals(I, vis(a, "button_gallery_next"));
			assertEquals(V, vis(a, "gallery_list_bg1"));
			assertEquals(I, vis(a, "gallery_list_bg2"));
			Host.tap(a, "button_gallery_next");
			assertEquals("3/3", text(a, "gallery_page_label"));

			Host.tap(a, "button_gallery_pre");
			Host.tap(a, "button_gallery_pre");
			assertEquals("1/3", text(a, "gallery_page_label"));
			// Returning to page 1 shows its thumbnails again after pages 2 and 3 replaced them.
			assertEquals("img_item01_thumb", art(a, "gallery_list_image1")); // decoded again
			assertEquals("红仓鼠", text(a, "gallery_list_label1"));
		} finally {
			// The rows went straight into the map from getAll, so they are removed whether or not
			// an assertion failed.
			for (int id = 9; id <= 19; id++) all.remove(id);
		}
	}

	@Test
	public void newBadgeIsForSavedUnseenCharactersAndTheTabBadgeGoesWithTheLast() {
		MainActivity a = Host.start();
		PrefDAO.setSavedItem(a, 5, true);
		PrefDAO.setShowZukanItem(a, 2, true);
		PrefDAO.setShowZukanItem(a, 6, true); // seen flag on a character not in the album
		openGallery(a);
		// A badge means saved and not seen. Saved are 1, 2, 3 and 5, seen are 2 and 6, so only 1,
		// 3 and 5 show one; 6 is seen but not saved and stays hidden.
		int[] expect = { V, I, V, I, V, I, I, I };
		for (int c = 1; c <= 8; c++) assertEquals("new " + c, expect[c - 1], vis(a, "gallery_list_new" + c));

		// The tab badge stays while any cell badge remains, and it goes only after the third
		// detail is closed.
		for (int c : new int[] { 1, 3, 5 }) {
			assertEquals(V, vis(a, "zukan_new_image"));
			Host.tap(a, "gallery_list_bg" + c);
			Host.tap(a, "detail_close_button");
		}
		assertEquals(I, vis(a, "zukan_new_image"));
	}

	@Test
	public void completeViewOnlyWhenEveryCharacterIsSavedOnEnteringTheTab() {
		MainActivity a = Host.start();
		for (int id = 1; id <= 7; id++) PrefDAO.setSavedItem(a, id, true);
		openGallery(a);
		assertNull(Host.view(a, "complete_image1"));
		// 7 × 100 / 8 = 87.5, truncated to 87.
		assertEquals("87%", text(a, "gallery_comp_label"));

		PrefDAO.setSavedItem(a, 8, true);
		// Leaving for the help tab and coming back enters the gallery again, and that is when the
		// complete view is chosen.
		Host.tap(a, "tab_5");
		Host.tap(a, "tab_4");
		assertNotNull(Host.view(a, "complete_image1"));
	}
}
