/*
 * Runs the room tab end to end under Robolectric with native graphics. Each test seeds preferences
 * through PrefDAO, starts the app and taps the title's start button, then steps the room surface
 * frame by frame. It touches the room at design coordinates and reads back its dialogs, training
 * list and party grid. Private surface fields are read by reflection through field. The latest
 * alert dialog or toast is taken as what the player last saw, so each check must follow the action
 * that raised it.
 */
package com.norreto.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.data.ItemData;
import com.norreto.game.view.game.FadeImageView;
import com.norreto.game.view.game.GameSurface;
import com.norreto.game.view.myroom.MyroomSurface;
import com.norreto.hamster.Host;
import com.norreto.hamster.HostSurface;
import com.norreto.hamster.MainActivity;
import com.norreto.hamster.R;
import com.norreto.lib.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The room tab (issue 4): the room surface, its dialogs, the training list and the party edit,
 * each run from the title as a player would. The room's surface decodes RGB_565 bitmaps, which
 * only the native graphics draw.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RoomTest {

	// ---------------------------------------------------------------- jobs

	/** Job 1: characters walk, a finished one blinks, then leaves a level up; the buttons open the screens. */
	@Test
	public void roomShowsTrainingAndItsButtonsOpenTheScreens() throws Exception {
		long now = System.currentTimeMillis();
		// The training spans 60000 ms and ended one second before the room opens, so it is already
		// finished on arrival.
		PrefDAO.addMyroomData(app(), new ItemData(1, now - 61000, now - 1000, 1.0f, 1)); // ended a second ago
		// This training ends 180000 ms from now, so the character keeps walking for the whole
		// test.
		PrefDAO.addMyroomData(app(), new ItemData(2, now, now + 180000, 1.2f, 1));
		MainActivity a = startRoom();

		MyroomSurface s = frames(a, 1);
		Bitmap frame = ((HostSurface) Shadow.extract(s)).holder.frame;
		// An opaque pixel at the left edge, halfway down, shows that the background was drawn into
		// the frame.
		assertEquals("background drawn", 255, Color.alpha(frame.getPixel(1, frame.getHeight() / 2)));
		assertEquals(2, field(s, "mItemCount"));
		assertEquals(3, field(s, "mItemMax"));
		assertEquals(3000, s.mMoney);
		FadeImageView done = item(s, 1), walker = item(s, 2);
		float x = walker._px;
		Set<Integer> doneAlpha = new HashSet<Integer>(), walkAlpha = new HashSet<Integer>();
		// Over 20 frames the walker cycles through two alpha values and the finished character
		// blinks between two.
		for (int i = 0; i < 20; i++) {
			frames(a, 1);
			doneAlpha.add(done._paint1.getAlpha());
			walkAlpha.add(walker._paint1.getAlpha());
		}
		assertTrue(done._isDead && !walker._isDead);
		assertTrue("walks", walker._px != x);
		assertEquals("two-frame walk", 2, walkAlpha.size());
		assertEquals("blinks", 2, doneAlpha.size());
		// The finished character is still the same object in the room, and its level has not yet
		// been raised.
		assertSame(done, item(s, 1));
		assertEquals(1, PrefDAO.getCharaLv(a, 1));

		// After 80 more frames it has left: its level goes from 1 to 2 and its saved row is
		// removed, leaving only item 2's row.
		frames(a, 80);
		assertNull("left the room", item(s, 1));
		assertEquals(2, PrefDAO.getCharaLv(a, 1));
		assertEquals(1, PrefDAO.getMyroomData(a).size());
		assertEquals(1, field(s, "mItemCount"));

		// Both points are in the button band; x 480 opens the training list and x 160 opens party
		// edit.
		touch(a, 480, 720);
		assertNotNull(Host.view(a, "listview_item_table"));
		// The list is closed first so that the next touch reaches the room.
		Host.tap(a, "close_button");
		touch(a, 160, 720);
		assertNotNull(Host.view(a, "party_edit_grid"));
	}

	/** Job 2: welcome, then the level-up hint, then the day's login bonus, then nothing. */
	@Test
	public void roomDialogsComeOneAVisit() {
		MainActivity a = startRoom();
		assertEquals("欢迎来到\n仓鼠大战争的世界。", title(dialog()));
		// Each visit brings the next dialog in turn: welcome, then the level-up hint, then the
		// bonus.
		visit(a);
		assertEquals("做好战斗准备吧！", title(dialog()));
		visit(a);
		assertEquals("合计登录1天", title(dialog()));
		assertEquals("获得1000G！", message(dialog()));
		// The bonus is added to the starting 3000, giving 4000, both in the saved money and in the
		// room's own count.
		assertEquals(4000, PrefDAO.getMoney(a));
		assertEquals(4000, room(a).mMoney);
		AlertDialog last = dialog();
		visit(a);
		// On the same day the latest dialog is still the previous one and money is unchanged.
		assertSame("same day: no dialog", last, dialog());
		assertEquals(4000, PrefDAO.getMoney(a));
	}

	/** Job 3: the list shows the owned characters; add trains one, and the rebuilt room shows it. */
	@Test
	public void trainingListStartsTrainingThatTheRoomShows() {
		MainActivity a = startRoom();
		MyroomSurface before = room(a);
		touch(a, 480, 720);
		assertEquals("通过训练提升等级吧。", title(dialog()));
		ListView lv = (ListView) Host.view(a, "listview_item_table");
		assertEquals(Arrays.asList(1, 2, 3), ids(lv));
		View row = lv.getChildAt(0);
		assertEquals("红仓鼠 Lv.1 稀有度 1 训练时间 1分钟 100G", text(row, R.id.title_label) + " " + text(row, R.id.item_tabel_atk_label)
				+ " " + text(row, R.id.item_tabel_rare_label) + " " + text(row, R.id.lifespan_label) + " " + text(row, R.id.count_label));

		// Adding charges the row's price: 3000 − 100 = 2900. The one-minute training time gives a
		// dead time 60000 ms after creation.
		row.findViewById(R.id.add_button).performClick();
		Host.idle();
		assertEquals(2900, PrefDAO.getMoney(a));
		assertEquals("训练中 1 / 3", text(a, "item_table_count_label"));
		assertEquals("2,900G", text(a, "item_table_money_label"));
		ItemData d = PrefDAO.getMyroomData(a).get(0);
		assertEquals(1, d.getItemId());
		assertEquals(60000, d.getDeadTime() - d.getCreateTime());

		// Closing the list rebuilds the room, so the visible surface is a new instance.
		Host.tap(a, "close_button");
		assertNull(Host.view(a, "listview_item_table"));
		assertEquals("开始训练！", title(dialog()));
		MyroomSurface s = frames(a, 1);
		assertNotSame("rebuilt", before, s);
		FadeImageView t = item(s, 1);
		float x = t._px;
		// Forty frames are well inside the one-minute training, so the character is still walking
		// and its level is unchanged.
		frames(a, 40);
		assertTrue("still training", !t._isDead && item(s, 1) == t && t._px != x);
		assertEquals(1, PrefDAO.getCharaLv(a, 1));
	}

	/** Job 4: party edit takes one out, puts one in, saves on close, and the battle brings that party. */
	@Test
	public void partyEditSavesThePartyTheNextBattleUses() throws Exception {
		// Giving character 4 a level makes it owned, so it appears in the grid.
		PrefDAO.setCharaLv(app(), 4, 1);
		MainActivity a = startRoom();
		touch(a, 160, 720);
		assertEquals("红仓鼠,蓝仓鼠,绿仓鼠,,", slots(a));
		// Picking a member removes it and closes the gap; picking a non-member appends it to the
		// first free slot.
		pick(a, 1);
		pick(a, 4);
		assertEquals("蓝仓鼠,绿仓鼠,黄仓鼠,,", slots(a));
		Host.tap(a, "party_edit_close_button");
		assertNull(Host.view(a, "party_edit_grid"));
		// The party is saved on close, with empty slots stored as 0.
		assertEquals(Arrays.asList(2, 3, 4, 0, 0), PrefDAO.getPartyIds(a));

		Host.tap(a, "tab_1");
		// Opens map 1, starts its first stage, confirms the dialog and closes the help screen
		// shown before the battle.
		Host.tap(a, "map_button1");
		Host.layout(a);
		((ListView) Host.view(a, "listview_stage_list")).getChildAt(0).findViewById(R.id.background_stage_listview).performClick();
		Host.idle();
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Host.tap(a, "help_full_close_button");
		GameSurface g = null;
		// Keeps the GameSurface among the surfaces' first callbacks, if any.
		for (HostSurface h : Host.runSurfaces(a, 3, 100)) {
			if (h.holder.callbacks.get(0) instanceof GameSurface) g = (GameSurface) h.holder.callbacks.get(0);
		}
		// The battle receives only the three filled slots; the zeros are not passed on.
		assertEquals(Arrays.asList(2, 3, 4), field(g, "playerIds"));
	}

	// ---------------------------------------------------------------- rules

	/** A finished training at level 99 leaves the room without going past 99. */
	@Test
	public void levelStopsAt99() {
		long now = System.currentTimeMillis();
		PrefDAO.setCharaLv(app(), 3, 99);
		// A 120000 ms training that ended a second ago, so it is finished as soon as the room
		// opens.
		PrefDAO.addMyroomData(app(), new ItemData(3, now - 121000, now - 1000, 0.8f, 1));
		MainActivity a = startRoom();
		// Running 120 frames gives the finished character time to leave the room.
		MyroomSurface s = frames(a, 120);
		assertNull(item(s, 3));
		assertEquals(0, PrefDAO.getMyroomData(a).size());
		assertEquals(99, PrefDAO.getCharaLv(a, 3));
	}

	/** Below 1000 money no hint; rows of type 2 and 0 (new / owned), no row, and the 50,000 cap. */
	@Test
	public void loginBonusBranches() {
		Context c = app();
		// With tutorial 1 marked seen, the welcome is skipped, and money below 1000 means no hint;
		// login count 1 makes this visit the second day.
		PrefDAO.setShowTutorial(c, 1, true);
		PrefDAO.setMoney(c, 500);
		PrefDAO.setValueWithKey(c, "SAVED_KEY_LOGIN_COUNT", 1);
		for (int id = 1; id <= 3; id++) PrefDAO.setShowZukanItem(c, id, true); // album seen: no badge
		MainActivity a = startRoom();
		View badge = Host.view(a, "zukan_new_image");
		assertEquals("合计登录2天", title(dialog()));
		assertEquals("获得仓鼠球×1！", message(dialog()));
		assertEquals(1, PrefDAO.getValueWithKey(a, "SAVED_KEY_ITEM_0"));
		assertEquals(500, PrefDAO.getMoney(a));
		assertEquals(View.INVISIBLE, badge.getVisibility());

		// newDay moves the last login back to yesterday, so the next visit counts as a new day.
		newDay(a);
		assertEquals("力士仓鼠成为了伙伴！", message(dialog()));
		assertEquals(1, PrefDAO.getCharaLv(a, 7));
		assertTrue(PrefDAO.isSavedItem(a, 7));
		// The new character is saved but not seen, so the album badge appears.
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals(500, PrefDAO.getMoney(a));

		PrefDAO.setValueWithKey(a, "SAVED_KEY_LOGIN_COUNT", 2);
		newDay(a);
		assertEquals("合计登录3天", title(dialog()));
		assertEquals("9,000G入手！", message(dialog()));
		// 500 + 9000 = 9500, in the saved money and in the room's count.
		assertEquals(9500, PrefDAO.getMoney(a));
		assertEquals(9500, room(a).mMoney);

		PrefDAO.setShowTutorial(a, 6, true); // the level-up hint was seen
		newDay(a);
		assertEquals("12,000G入手！", message(dialog()));
		PrefDAO.setValueWithKey(a, "SAVED_KEY_LOGIN_COUNT", 19);
		newDay(a);
		assertEquals("合计登录20天", title(dialog()));
		assertEquals("50,000G入手！", message(dialog()));
		// 9500 + 12000 + 50000 = 71500; 50000 is the capped amount for day 20.
		assertEquals(71500, PrefDAO.getMoney(a));
	}

	/** A full room and short money refuse without paying; trash asks and stops all training. */
	@Test
	public void addRefusalsAndTrash() {
		MainActivity a = startRoom();
		touch(a, 480, 720);
		View add = ((ListView) Host.view(a, "listview_item_table")).getChildAt(0).findViewById(R.id.add_button);
		// Four adds: three fit the room (3000 − 3 × 100 = 2700), and the fourth is refused as full
		// with nothing charged.
		for (int i = 0; i < 4; i++) {
			add.performClick();
			Host.idle();
		}
		assertEquals("训练室已经满了。", title(dialog()));
		assertEquals(3, PrefDAO.getMyroomData(a).size());
		assertEquals(2700, PrefDAO.getMoney(a));

		Host.tap(a, "trash_button");
		assertEquals("要中止训练吗？", message(dialog()));
		// The negative button keeps all three trainings.
		press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(3, PrefDAO.getMyroomData(a).size());
		Host.tap(a, "trash_button");
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, PrefDAO.getMyroomData(a).size());
		assertEquals("训练中止。", ShadowToast.getTextOfLatestToast());
		assertEquals("训练中 0 / 3", text(a, "item_table_count_label"));

		PrefDAO.setMoney(a, 99);
		// The add view from before the trash is still in the open list; 99 is below the row's
		// price of 100, so nothing is charged.
		add.performClick();
		Host.idle();
		assertEquals("钱不够哦。", title(dialog()));
		assertEquals(0, PrefDAO.getMyroomData(a).size());
		assertEquals(99, PrefDAO.getMoney(a));
	}

	/** With no character in the album the list sends the player back to the room. */
	@Test
	public void noAlbumCharacterSendsBackToTheRoom() {
		for (int id = 1; id <= 3; id++) PrefDAO.setSavedItem(app(), id, false);
		MainActivity a = startRoom();
		touch(a, 480, 720);
		assertEquals("好像还没有巨人。", title(dialog()));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertNull(Host.view(a, "listview_item_table"));
		assertNotNull(room(a));
	}

	/** A full party refuses a sixth; taking one out closes the gap; fewer than three are not saved. */
	@Test
	public void partySlotsAndThreeMemberRule() {
		for (int id = 4; id <= 6; id++) PrefDAO.setCharaLv(app(), id, 1);
		MainActivity a = startRoom();
		touch(a, 160, 720);
		// 1, 2 and 3 plus 4 and 5 fill all five slots, so picking 6 is refused with a toast.
		pick(a, 4);
		pick(a, 5);
		pick(a, 6);
		assertEquals("队伍已经满了。", ShadowToast.getTextOfLatestToast());
		assertEquals("红仓鼠,蓝仓鼠,绿仓鼠,黄仓鼠,紫仓鼠", slots(a));
		// Removing 2, 1 and 4 leaves 3 and 5, moved to the front.
		pick(a, 2);
		pick(a, 1);
		pick(a, 4);
		assertEquals("绿仓鼠,紫仓鼠,,,", slots(a));
		Host.tap(a, "party_edit_close_button");
		// Fewer than three members are rejected: the grid stays open and the stored party keeps
		// its earlier value.
		assertEquals("选择3名以上角色", title(dialog()));
		assertNotNull("stays", Host.view(a, "party_edit_grid"));
		assertEquals(Arrays.asList(1, 2, 3, 0, 0), PrefDAO.getPartyIds(a));
	}

	/** Number, rare (high first) and life span (short first) orders, in the list and in the grid. */
	@Test
	public void sortOrders() {
		PrefDAO.setCharaLv(app(), 4, 1);
		PrefDAO.setCharaLv(app(), 8, 1);
		MainActivity a = startRoom();
		touch(a, 480, 720);
		ListView lv = (ListView) Host.view(a, "listview_item_table");
		assertEquals(Arrays.asList(1, 2, 3, 4, 8), ids(lv));
		Host.tap(a, "sort2_button");
		// Rare order puts the highest rarity first.
		assertEquals(Arrays.asList(8, 4, 1, 2, 3), ids(lv));
		// The active sort button shows its plain image and the others show their _on image.
		assertTrue(shows(a, "sort2_button", R.drawable.btn_sort_rare) && shows(a, "sort1_button", R.drawable.btn_sort_no_on));
		Host.tap(a, "sort3_button");
		// Life-span order puts the shortest training first.
		assertEquals(Arrays.asList(1, 3, 4, 2, 8), ids(lv));
		assertTrue(shows(a, "sort3_button", R.drawable.btn_sort_life) && shows(a, "sort2_button", R.drawable.btn_sort_rare_on));
		Host.tap(a, "sort1_button");
		assertEquals(Arrays.asList(1, 2, 3, 4, 8), ids(lv));
		assertTrue(shows(a, "sort1_button", R.drawable.btn_sort_no));
		Host.tap(a, "close_button");

		touch(a, 160, 720);
		AdapterView<?> grid = (AdapterView<?>) Host.view(a, "party_edit_grid");
		Host.tap(a, "sort2_button");
		assertEquals(Arrays.asList(8, 4, 1, 2, 3), ids(grid));
		Host.tap(a, "sort3_button");
		assertEquals(Arrays.asList(1, 3, 4, 2, 8), ids(grid));
		Host.tap(a, "sort1_button");
		assertEquals(Arrays.asList(1, 2, 3, 4, 8), ids(grid));
	}

	// ---------------------------------------------------------------- helpers

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** title → start: the home opens on the room */
	private static MainActivity startRoom() {
		MainActivity a = Host.start();
		Host.tap(a, "start_button");
		return a;
	}

	/** leaves the room for the shop and comes back */
	private static void visit(Activity a) {
		Host.tap(a, "tab_3");
		Host.tap(a, "tab_2");
	}

	/** the last login was yesterday, then a visit */
	private static void newDay(Activity a) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		// Packs the date as year × 10000 + month × 100 + day; Calendar.MONTH counts from 0, hence
		// the +1, and Calendar.add rolls back across month and year ends.
		int day = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
		// Writes the preference file directly, bypassing PrefDAO; commit stores it synchronously
		// before the visit reads it.
		a.getSharedPreferences("hamster_pref", Context.MODE_PRIVATE).edit().putInt("SAVED_KEY_LAST_LOGIN_DAY", day).commit();
		visit(a);
	}

	private static MyroomSurface room(Activity a) {
		return find(a.getWindow().getDecorView());
	}

	private static MyroomSurface find(View v) {
		// isShown skips surfaces that are not visible, so a replaced room is passed over; the
		// search is depth first and returns the first match.
		if (v instanceof MyroomSurface && v.isShown()) return (MyroomSurface) v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				MyroomSurface s = find(((ViewGroup) v).getChildAt(i));
				if (s != null) return s;
			}
		}
		return null;
	}

	/** the display shows the room n more frames, then hides it (as when the app goes to the background) */
	private static MyroomSurface frames(Activity a, int n) {
		Host.idleFor(5);
		// The surface is looked up before the frames run, so the returned one is the surface that
		// ran, even after it is hidden.
		MyroomSurface s = room(a);
		Host.runSurfaces(a, n, 0);
		return s;
	}

	/** the character of that item in the room, or null */
	private static FadeImageView item(MyroomSurface s, int itemId) {
		try {
			for (Object o : (List<?>) field(s, "tempItems")) {
				if (((FadeImageView) o)._itemData.getItemId() == itemId) return (FadeImageView) o;
			}
			return null;
		} catch (Exception e) {
			// Reflection failures become an AssertionError because this helper declares no checked
			// exception.
			throw new AssertionError(e);
		}
	}

	/** a finger on the room at design point (x, y); the two buttons sit at y 690..760 */
	private static void touch(Activity a, int x, int y) {
		Host.layout(a);
		MyroomSurface s = room(a);
		// Design coordinates are scaled to the screen. Down and up land on the same point, then
		// idling lets the resulting dialog or view appear.
		float k = Util.getScaleSize(a);
		s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * k, y * k, 0));
		s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x * k, y * k, 0));
		Host.idle();
	}

	/** taps the party edit grid cell of that item */
	private static void pick(Activity a, int itemId) {
		Host.layout(a);
		AdapterView<?> grid = (AdapterView<?>) Host.view(a, "party_edit_grid");
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Child i is adapter position first-visible + i; the item is compared with the boxed
			// id through equals. Only laid-out cells are searched, so a cell that is not laid out
			// ends in the AssertionError below.
			if (grid.getItemAtPosition(grid.getFirstVisiblePosition() + i).equals(itemId)) {
				grid.getChildAt(i).findViewById(R.id.background_party_edit_listview).performClick();
				Host.idle();
				return;
			}
		}
		throw new AssertionError("no cell " + itemId);
	}

	private static String slots(Activity a) {
		StringBuilder sb = new StringBuilder();
		// Joins the five slot names with commas, so an empty slot adds an empty field, as in
		// "…,,".
		for (int i = 1; i <= 5; i++) sb.append(i > 1 ? "," : "").append(text(a, "party_edit_char_name" + i));
		return sb.toString();
	}

	private static List<Object> ids(AdapterView<?> v) {
		List<Object> l = new ArrayList<Object>();
		// Reads every adapter position, not only the cells on screen.
		for (int i = 0; i < v.getCount(); i++) l.add(v.getItemAtPosition(i));
		return l;
	}

	private static boolean shows(Activity a, String view, int drawable) {
		Bitmap shown = ((BitmapDrawable) ((ImageView) Host.view(a, view)).getDrawable()).getBitmap();
		// Compares pixels with a freshly decoded copy of the resource, because the view keeps no
		// resource id.
		return shown.sameAs(BitmapFactory.decodeResource(a.getResources(), drawable));
	}

	private static String text(Activity a, String name) {
		return ((TextView) Host.view(a, name)).getText().toString();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(AlertDialog d) {
		// String.valueOf turns a missing title into "null" instead of throwing.
		return String.valueOf(shadowOf(d).getTitle());
	}

	private static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	private static void press(AlertDialog d, int which) {
		// The click is followed by idling so the effects of the button run before the next check.
		d.getButton(which).performClick();
		Host.idle();
	}

	private static Object field(Object o, String name) throws Exception {
		// Walks up the class chain, so fields declared in a superclass are found; the first class
		// that declares the name wins.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}
}
