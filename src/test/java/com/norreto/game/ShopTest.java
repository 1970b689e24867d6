package com.norreto.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norreto.game.db.PrefDAO;
import com.norreto.game.db.Sound;
import com.norreto.game.db.csv.ShopCSV;
import com.norreto.hamster.Host;
import com.norreto.hamster.HostSurface;
import com.norreto.hamster.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: the shop tab, from the title (start_button → tab_3). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
public class ShopTest {

	private static MainActivity openShop() {
		MainActivity a = Host.start();
		Host.tap(a, "start_button");
		Host.tap(a, "tab_3");
		return a;
	}

	/** the list row showing shop item {@code id} (ids 1..8 are positions 0..7), scrolled into view */
	private static View row(Activity a, int id) {
		ListView lv = (ListView) Host.view(a, "listview_shop");
		lv.setSelection(id - 1);
		Host.layout(a);
		return lv.getChildAt(id - 1 - lv.getFirstVisiblePosition());
	}

	private static void buy(Activity a, int id) {
		row(a, id).findViewById(Host.id(a, "shop_buy_button")).performClick();
		Host.idle();
	}

	/** the drawable resource an ImageView shows ("btn_buy", "shop_item3" …) */
	private static String art(View row, String viewName) {
		ImageView iv = (ImageView) row.findViewById(Host.id((Activity) row.getContext(), viewName));
		String d = shadowOf(((BitmapDrawable) iv.getDrawable()).getBitmap()).getDescription();
		return d.substring(d.indexOf("drawable/") + 9).split("[^a-z_0-9]")[0];
	}

	private static String text(View row, String viewName) {
		return ((TextView) row.findViewById(Host.id((Activity) row.getContext(), viewName))).getText().toString();
	}

	private static String moneyLabel(Activity a) {
		return ((TextView) Host.view(a, "shop_money_label")).getText().toString();
	}

	// ---- job 1: the list ----
	@Test
	public void shopListsEveryItemWithItsButtonAndTheMoney() {
		MainActivity a = Host.start();
		PrefDAO.setSavedShopItem(a, 3, true);
		Host.tap(a, "start_button");
		Host.tap(a, "tab_3");

		assertEquals("3,000G", moneyLabel(a));
		assertEquals(8, ((ListView) Host.view(a, "listview_shop")).getAdapter().getCount());
		String[][] rows = { // id, name, price, button
				{ "1", "强化大炮", "1,000", "btn_buy" }, { "2", "超级大炮", "5,000", "btn_buy" },
				{ "3", "通行证", "4,000", "btn_sumi" }, { "8", "仓鼠球", "500", "btn_buy" } };
		for (String[] r : rows) {
			View row = row(a, Integer.parseInt(r[0]));
			assertEquals(r[1], text(row, "shop_title_label"));
			assertFalse(text(row, "shop_desc_label").isEmpty());
			assertEquals(r[2], text(row, "shop_price_label"));
			assertEquals("shop_item" + r[0], art(row, "shop_image"));
			assertEquals(r[1], r[3], art(row, "shop_buy_button"));
		}
	}

	// ---- job 2: buying, and the effect shown where it is used ----
	@Test
	public void buyingPaysUpdatesTheRowSavesAndTheAreaMapShowsTheBall() {
		MainActivity a = openShop();
		buy(a, 1);
		assertEquals(2000, PrefDAO.getMoney(a));
		assertEquals("2,000G", moneyLabel(a));
		assertEquals("btn_sumi", art(row(a, 1), "shop_buy_button"));
		assertTrue(PrefDAO.isSavedShopItem(a, 1));
		assertEquals(20, PrefDAO.getValueWithKey(a, "SAVED_KEY_CURRENT_ATK_POINT"));

		buy(a, 8);
		assertEquals("1,500G", moneyLabel(a));
		Host.tap(a, "tab_1");
		assertEquals("×1", ((TextView) Host.view(a, "area_ham_ball_count_lbl")).getText().toString());
	}

	// ---- refusals ----
	@Test
	public void refusalsTakeNoMoneyAndSaveNothing() {
		MainActivity a = Host.start();
		PrefDAO.setSavedShopItem(a, 3, true);
		PrefDAO.setMoney(a, 999);
		Host.tap(a, "start_button");
		Host.tap(a, "tab_3");

		// already bought (the row bound as bought)
		buy(a, 3);
		assertEquals("通行证已经买过了哦。", ShadowToast.getTextOfLatestToast());

		// money short by one: dialog and the error sound
		buy(a, 1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("钱不够哦。", shadowOf(d).getTitle().toString());
		assertTrue(d.isShowing());
		assertTrue(Sound.seBtnError.mp.isPlaying());
		assertFalse(PrefDAO.isSavedShopItem(a, 1));
		d.dismiss();

		// prerequisite (item 2 needs item 1) not bought, though money is enough
		PrefDAO.setMoney(a, 9000);
		buy(a, 2);
		d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("要先买强化大炮哦。", shadowOf(d).getTitle().toString());
		assertFalse(PrefDAO.isSavedShopItem(a, 2));
		assertEquals(10, PrefDAO.getValueWithKey(a, "SAVED_KEY_CURRENT_ATK_POINT"));
		assertEquals(9000, PrefDAO.getMoney(a));
		d.dismiss();

		// exactly the price is enough; a second tap on the row just bought only toasts
		PrefDAO.setMoney(a, 1000);
		buy(a, 1);
		assertEquals(0, PrefDAO.getMoney(a));
		ShadowAlertDialog.reset();
		buy(a, 1);
		assertEquals("强化大炮已经买过了哦。", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, PrefDAO.getMoney(a));
		assertEquals("0G", moneyLabel(a));
	}

	// ---- every item type's effect ----
	@Test
	public void eachItemTypeStoresItsEffect() {
		MainActivity a = Host.start();
		PrefDAO.setMoney(a, 100000);
		Host.tap(a, "start_button");
		Host.tap(a, "tab_3");
		Object[][] table = { // shop id bought (0: same buy), key, value after it, saved
				{ 1, "SAVED_KEY_CURRENT_ATK_POINT", 20, true },
				{ 0, "SAVED_KEY_GUN_LV", 1, true },
				{ 2, "SAVED_KEY_CURRENT_ATK_POINT", 30, true }, // type 1 again, after its prerequisite
				{ 0, "SAVED_KEY_GUN_LV", 2, true },
				{ 3, "SAVED_KEY_CURRENT_CAN_GO_STAGE_ID", 6, true },
				{ 4, "SAVED_KEY_PUZZE_GAUGE_SPEED", 70, true },
				{ 5, "SAVED_KEY_ITEM_DISPLAY_COUNT_MAX", 5, true },
				{ 6, "SAVED_KEY_BASE_LV", 3, true },
				{ 7, "SAVED_KEY_STAMINA_MAX", 15, true },
				{ 0, "SAVED_KEY_CURRENT_STAMINA", 15, true },
				{ 8, "SAVED_KEY_ITEM_0", 1, false }, // type 7 is not saved …
				{ 8, "SAVED_KEY_ITEM_0", 2, false }, // … so it can be bought again
		};
		int money = 100000, id = 0;
		for (Object[] r : table) {
			if ((Integer) r[0] != 0) {
				id = (Integer) r[0];
				buy(a, id);
				money -= ShopCSV.getInstance(a).get(id).getPrice();
			}
			assertEquals(r[1].toString(), ((Integer) r[2]).intValue(), PrefDAO.getValueWithKey(a, (String) r[1]));
			assertEquals("saved " + id, r[3], PrefDAO.isSavedShopItem(a, id));
			assertEquals(money, PrefDAO.getMoney(a));
		}
		assertEquals(1000, PrefDAO.getFriendBaseHp(a)); // the base the battle builds at level 3

		// where they show: the area map's stamina, balls and the area reachable with the pass
		Host.tap(a, "tab_1");
		assertEquals("15/15", ((TextView) Host.view(a, "area_stamina_label")).getText().toString());
		assertEquals("×2", ((TextView) Host.view(a, "area_ham_ball_count_lbl")).getText().toString());
		assertEquals(View.VISIBLE, Host.view(a, "map_button3").getVisibility());
		assertEquals(View.GONE, Host.view(a, "map_button4").getVisibility());
	}
}
