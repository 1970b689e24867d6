/*
 * Checks the saved-data, CSV and layout rules straight against the application context, with an
 * activity built only for the layout test. Each preference test reads PrefDAO's fallbacks or
 * writes through PrefDAO and reads the value back, so the asserted numbers are those a fresh
 * preference store gives. The layout test turns design units into pixels through Util's scale
 * factor.
 */
package com.norreto.game.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;

import com.norreto.game.db.data.ItemData;
import com.norreto.hamster.R;
import com.norreto.lib.CSVReader;
import com.norreto.lib.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the start rests on: saved data, CSV reading, the design-space layout. */
@RunWith(RobolectricTestRunner.class)
public class FoundationRulesTest {
	/**
	 * PrefDAO and CSVReader only need a Context, so the application serves and no activity has to
	 * start.
	 */
	private final Context c = RuntimeEnvironment.getApplication();

	@Test
	public void newPlayerDefaultsComeFromTheIntegerResources() {
		// Nothing has been saved yet, so each getter returns its default; 3000 is also the money
		// ShopTest starts with.
		assertEquals(3000, PrefDAO.getMoney(c));
		assertEquals(1, PrefDAO.getValueWithKey(c, "SAVED_KEY_CURRENT_CAN_GO_STAGE_ID"));
		assertEquals(100, PrefDAO.getValueWithKey(c, "SAVED_KEY_PUZZE_GAUGE_SPEED"));
		assertEquals(3, PrefDAO.getValueWithKey(c, "SAVED_KEY_ITEM_DISPLAY_COUNT_MAX"));
		assertEquals(10, PrefDAO.getValueWithKey(c, "SAVED_KEY_CURRENT_ATK_POINT"));
		assertEquals(10, PrefDAO.getValueWithKey(c, "SAVED_KEY_STAMINA_MAX"));
		assertEquals(0, PrefDAO.getValueWithKey(c, "SAVED_KEY_ITEM_0"));
		// The party has five slots; the first three hold characters 1 to 3 and 0 marks an empty
		// slot.
		assertEquals(Arrays.asList(1, 2, 3, 0, 0), PrefDAO.getPartyIds(c));
		for (int id = 1; id <= 3; id++) {
			assertEquals(1, PrefDAO.getCharaLv(c, id));
			assertTrue(PrefDAO.isSavedItem(c, id));
		}
		// A character that is not owned reads as level 0, not 1.
		assertEquals(0, PrefDAO.getCharaLv(c, 4));
		assertTrue(PrefDAO.getSoundEnabled(c));
		// the base grows with its level
		int hp = PrefDAO.getFriendBaseHp(c);
		// Only the direction is checked: raising the base level must raise the friendly base's hp,
		// whatever the formula.
		PrefDAO.setValueWithKey(c, "SAVED_KEY_BASE_LV", 2);
		assertTrue(PrefDAO.getFriendBaseHp(c) > hp);
	}

	@Test
	public void newDayIsTrueOncePerCalendarDay() {
		// The first call stores today, so a second call on the same day returns false.
		assertTrue(PrefDAO.isNewDay(c));
		assertFalse(PrefDAO.isNewDay(c));
		// the day recorded is yesterday's
		c.getSharedPreferences("hamster_pref", Context.MODE_PRIVATE).edit()
				.putInt("SAVED_KEY_LAST_LOGIN_DAY", 20000101).commit();
		// After the stored day is replaced with an earlier one, the next call sees a new day again
		// and stores today.
		assertTrue(PrefDAO.isNewDay(c));
		assertFalse(PrefDAO.isNewDay(c));
	}

	@Test
	public void specialStagesOpenOnlyPastTheLastNormalStage() {
		// canGoSp takes no Context, so initDefaults is called first here.
		PrefDAO.initDefaults(c);
		assertFalse(PrefDAO.canGoSp());
		// 15 still gives false and 16 gives true, so special stages open above 15.
		PrefDAO.setValueWithKey(c, "SAVED_KEY_CURRENT_CAN_GO_STAGE_ID", 15);
		assertFalse(PrefDAO.canGoSp());
		PrefDAO.setValueWithKey(c, "SAVED_KEY_CURRENT_CAN_GO_STAGE_ID", 16);
		assertTrue(PrefDAO.canGoSp());
	}

	@Test
	public void partyAndTrainingRoundTrip() {
		// The ids come back in the order they were saved, zeros included.
		PrefDAO.setPartyIds(c, new ArrayList<Integer>(Arrays.asList(4, 1, 0, 0, 0)));
		assertEquals(Arrays.asList(4, 1, 0, 0, 0), PrefDAO.getPartyIds(c));

		PrefDAO.addMyroomData(c, new ItemData(1, 1000L, 61000L, 1.5f, 2));
		PrefDAO.addMyroomData(c, new ItemData(2, 2000L, 62000L, 1f, 1));
		// Removal matches on the second constructor value, so only the entry built with 1000L
		// goes.
		PrefDAO.removeMyroomData(c, 1000L);
		List<ItemData> left = PrefDAO.getMyroomData(c);
		assertEquals(1, left.size());
		ItemData d = left.get(0);
		assertEquals(2, d.getItemId());
		assertEquals(62000L, d.getDeadTime());
		assertEquals(1, d.getRare());
		// Without a key, every stored entry is removed.
		PrefDAO.removeMyroomData(c);
		assertTrue(PrefDAO.getMyroomData(c).isEmpty());
	}

	@Test
	public void csvReaderSkipsTheHeaderAndEmptyLines() throws Exception {
		// The first row read starts with "1", so the header line was skipped.
		List<String[]> rows = CSVReader.read(c, R.raw.stage_detail);
		assertEquals("1", rows.get(0)[0]);
		for (String[] r : rows) {
			// Every row has four fields and a numeric first field, so no empty line came through
			// as a row.
			assertEquals(4, r.length);
			Integer.parseInt(r[0]);
		}
	}

	@Test
	public void designUnitsScaleToTheScreenWidth() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The screen is 320 px wide against a 640-unit design, giving a scale of 0.5.
		assertEquals(320 / 640f, Util.getScaleSize(a), 0.0001f);
		View v = new View(a);
		((ViewGroup) a.findViewById(android.R.id.content)).addView(v);
		// At scale 0.5, 640×100 units become 320×50 px, and the position (20, 860) becomes margins
		// 10 and 430.
		Util.setImageSize(a, v, 640, 100);
		Util.setPosition(a, v, 20, 860);
		ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		assertEquals(320, lp.width);
		assertEquals(50, lp.height);
		assertEquals(10, lp.leftMargin);
		assertEquals(430, lp.topMargin);
		// A 3-4-5 triangle gives a distance of exactly 5.
		assertEquals(5f, Util.getDistance(new PointF(0, 0), new PointF(3, 4)), 0.0001f);
		assertEquals("12,345", Util.toMoneyFormat(12345));
		assertEquals("0", Util.toMoneyFormat(0));
	}
}
