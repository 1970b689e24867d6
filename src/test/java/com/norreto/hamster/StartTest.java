/*
 * Starts MainActivity through Host and drives it by tapping views by name, checking the title, the
 * home tabs, the gallery badge, the CSV lookups, numbered art under a Persian locale and sound
 * playback. Which tab is selected is read from a pixel of its drawable, so the class runs in
 * native graphics mode, where bitmaps hold real pixels. Reflection clears cached CSV singletons
 * and lists Sound's static fields.
 */
package com.norreto.hamster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.norreto.game.db.Sound;
import com.norreto.game.db.csv.CharCSV;
import com.norreto.game.db.csv.ItemCSV;
import com.norreto.game.db.csv.LoginBonusCSV;
import com.norreto.game.db.csv.Shop2CSV;
import com.norreto.game.db.csv.ShopCSV;
import com.norreto.game.db.csv.StageCSV;
import com.norreto.game.db.csv.StageDetailCSV;
import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.data.ItemData;
import com.norreto.game.view.game.GameSurface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

/** Issue 2's jobs, each from the start: title, home tabs, data tables, sounds. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/** the colour a tab shows: selected tabs are yellow, the others brown */
	private static boolean selected(MainActivity a, String tab) {
		ImageView v = (ImageView) Host.view(a, tab);
		// Pixel (2, 2) lies inside the tab's colour, away from the edge.
		int c = ((BitmapDrawable) v.getDrawable()).getBitmap().getPixel(2, 2);
		// Only the red channel is compared: the yellow of a selected tab has red above 0xc0, the
		// brown of the others below it.
		return (c & 0xff0000) > 0xc00000;
	}

	@Test
	public void titleStartOpensHomeOnTheRoomAndRecommendOpensItsLink() {
		MainActivity a = Host.start();
		assertNotNull(Host.view(a, "start_button"));

		Host.tap(a, "recommend_button");
		// Robolectric records the started intent instead of opening anything, so the test can read
		// it back.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals(a.getString(R.string.ad_recommend), i.getDataString());

		Host.tap(a, "start_button");
		// The title view is gone after start, and the home opens on the room with tab_2 alone
		// selected.
		assertEquals(null, Host.view(a, "start_button"));
		assertNotNull(Host.view(a, "container_myroom"));
		assertTrue(selected(a, "tab_2"));
		assertFalse(selected(a, "tab_1"));
	}

	@Test
	public void eachTabSwitchesItsSceneAndAloneShowsSelected() {
		MainActivity a = Host.start();
		Host.tap(a, "start_button");
		// tab_2 comes last so the loop ends back on the room, and each second entry is a view
		// found only in that tab's scene.
		String[][] tabs = { { "tab_1", "container_game" }, { "tab_3", "listview_shop" },
				{ "tab_4", "container_gallery" }, { "tab_5", "container_help" }, { "tab_2", "container_myroom" } };
		for (String[] t : tabs) {
			Host.tap(a, t[0]);
			assertNotNull(t[1], Host.view(a, t[1]));
			for (int n = 1; n <= 5; n++) {
				// For each tab tapped, exactly one of the five shows selected: the one just
				// tapped.
				assertEquals(t[0] + " tab_" + n, t[0].equals("tab_" + n), selected(a, "tab_" + n));
			}
		}
		// a tap on the tab already shown does not rebuild it
		Host.tap(a, "tab_1");
		View game = Host.view(a, "container_game");
		Host.tap(a, "tab_1");
		// Comparing by identity shows the same container object stayed, so the second tap rebuilt
		// nothing.
		assertTrue(game == Host.view(a, "container_game"));
	}

	@Test
	public void galleryBadgeFollowsUnseenAlbumCharacters() {
		MainActivity a = Host.start();
		Host.tap(a, "start_button");
		// Characters 1 to 3 are owned from the start but not yet seen, so the badge shows.
		assertEquals(View.VISIBLE, Host.view(a, "zukan_new_image").getVisibility());
		for (int id = 1; id <= 3; id++) PrefDAO.setShowZukanItem(a, id, true);
		// A fresh start reads the seen flags again; with all three set, the badge hides.
		a = Host.start();
		Host.tap(a, "start_button");
		assertEquals(View.INVISIBLE, Host.view(a, "zukan_new_image").getVisibility());
	}

	@Test
	public void dataTablesLoadAndAnswerLookups() {
		// MainActivity is itself a Context, and starting it first lets the tables load as the game
		// loads them.
		Context c = Host.start();
		assertEquals(8, ItemCSV.getInstance(c).getAll().size());
		assertNotNull(ItemCSV.getInstance(c).getEnemy(1));
		assertEquals(1, StageCSV.getInstance(c).get(1).areaId);
		// Special stage 1 reports area 0, unlike normal stage 1 in area 1.
		assertEquals(0, StageCSV.getInstance(c).getSp(1).areaId);
		assertTrue(StageDetailCSV.getInstance(c).getStageItem(1).size() > 0);
		assertTrue(StageDetailCSV.getInstance(c).getStageItemSp(1).size() > 0);
		assertEquals(1, LoginBonusCSV.getInstance(c).get(1).type);
		assertEquals(1, ShopCSV.getInstance(c).get(1).getItemType());
		assertNotNull(ShopCSV.getInstance(c).getShopImage(1));
		assertNotNull(Shop2CSV.getInstance(c).getShop2Image(2));
		assertEquals(1, CharCSV.getInstance(c).get(1).getItemId());
	}

	/** a device whose language writes other digits (Persian) still finds the numbered art */
	@Test
	public void numberedArtIsFoundUnderPersianDigits() throws Exception {
		Locale before = Locale.getDefault();
		try {
			Locale.setDefault(new Locale("fa"));
			for (Class<?> c : new Class<?>[] { ShopCSV.class, Shop2CSV.class }) {
				// Both singletons are cleared so they are rebuilt under the Persian locale rather
				// than reused from an earlier test.
				Field f = c.getDeclaredField("sInstance");
				f.setAccessible(true);
				f.set(null, null);
			}
			long now = System.currentTimeMillis();
			// A training entry ending a minute from now gives the room a character to draw.
			PrefDAO.addMyroomData(org.robolectric.RuntimeEnvironment.getApplication(), new ItemData(1, now, now + 60000, 1f, 1));
			MainActivity a = Host.start();
			assertNotNull(ShopCSV.getInstance(a).getShopImage(1));
			assertNotNull(Shop2CSV.getInstance(a).getShop2Image(2));
			Host.tap(a, "start_button"); // the room draws the character in training
			Host.tap(a, "tab_1"); // the area map finds its buttons
			Host.tap(a, "map_button1");
			// The stage list only has child rows after a layout pass, so the first row can be
			// clicked.
			Host.layout(a);
			((ListView) Host.view(a, "listview_stage_list")).getChildAt(0).findViewById(R.id.background_stage_listview).performClick();
			Host.idle();
			((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.idle();
			Host.tap(a, "help_full_close_button");
			// Three frames within 100 ms are enough for the battle to build; a surface whose first
			// callback is a GameSurface means the battle scene came up.
			for (HostSurface h : Host.runSurfaces(a, 3, 100)) {
				if (h.holder.callbacks.get(0) instanceof GameSurface) return; // the battle built its bases and units
			}
			throw new AssertionError("no battle");
		} finally {
			// The default locale is process-wide, so it is restored even when an assertion fails.
			Locale.setDefault(before);
		}
	}

	@Test
	public void soundsAreBuiltAndPlayOnlyWhileEnabled() throws Exception {
		MainActivity a = Host.start();
		// Every static field holding a MediaPlayerWrapper must have its player, and every _SP
		// field must be set.
		for (Field f : Sound.class.getFields()) {
			if (!Modifier.isStatic(f.getModifiers())) continue;
			Object v = f.get(null);
			if (v instanceof Sound.MediaPlayerWrapper) assertNotNull(f.getName(), ((Sound.MediaPlayerWrapper) v).mp);
			if (f.getType() == Sound._SP.class) assertNotNull(f.getName(), v);
		}
		Sound.seUp.start();
		assertTrue(Sound.seUp.mp.isPlaying());

		Sound.atkSound0.play();
		// The SoundPool shadow records which resources were played.
		assertTrue(shadowOf(Sound.SP).wasResourcePlayed(R.raw.se_atk0));
		a.getSharedPreferences("hamster_pref", Context.MODE_PRIVATE).edit()
				.putBoolean("SAVED_KEY_SOUND_ENABLED", false).commit();
		// The flag written just above turns sound off, so this play must not reach se_atk1.
		Sound.atkSound1.play();
		assertFalse(shadowOf(Sound.SP).wasResourcePlayed(R.raw.se_atk1));
	}
}
