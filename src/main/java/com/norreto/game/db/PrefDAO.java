/*
 * Saves game progress in one private SharedPreferences file through static getters and setters.
 * Every accessor goes through pref(), which records the application context and, on the first
 * access in a fresh install, writes default levels and album entries for characters 1–3 and the
 * default party. Per-item values use a key prefix with the id appended. The party and room lists
 * are stored as delimited strings: they are parsed on each read and rebuilt whole on each write.
 * Every write uses commit, so it finishes before the method returns.
 */
package com.norreto.game.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.norreto.game.db.csv.StageCSV;
import com.norreto.game.db.data.ItemData;
import com.norreto.hamster.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * 保存データ（SharedPreferences）へのアクセス。全て static。
 * The first use on a new install writes the new player's data (see initDefaults).
 */
public class PrefDAO {
	private static final String PREF_NAME = "hamster_pref";
	private static final String KEY_INITIALIZED = "SAVED_KEY_INITIALIZED";
	private static final String KEY_MONEY = "SAVED_KEY_MONEY";
	/**
	 * Keys ending in an underscore are prefixes, and the caller's id is appended to them, so the
	 * level of item 7 is stored under SAVED_KEY_CHARA_LV_7.
	 */
	private static final String KEY_CHARA_LV = "SAVED_KEY_CHARA_LV_";
	private static final String KEY_SAVED_ITEM = "SAVED_KEY_SAVED_ITEM_";
	private static final String KEY_SHOW_ZUKAN_ITEM = "SAVED_KEY_SHOW_ZUKAN_ITEM_";
	private static final String KEY_SHOP_ITEM = "SAVED_KEY_SHOP_ITEM_";
	private static final String KEY_TUTORIAL = "SAVED_KEY_TUTORIAL_";
	private static final String KEY_IS_SP_STAGE = "SAVED_KEY_IS_SP_STAGE";
	private static final String KEY_STAGE_CLEAR = "SAVED_KEY_STAGE_CLEAR_";
	private static final String KEY_STAGE_CHALLENGED = "SAVED_KEY_STAGE_CHALLENGED_";
	private static final String KEY_PARTY_IDS = "SAVED_KEY_PARTY_IDS";
	private static final String KEY_MYROOM_DATA = "SAVED_KEY_MYROOM_DATA";
	private static final String KEY_LAST_STAMINA_RECOVER_TIME = "SAVED_KEY_LAST_STAMINA_RECOVER_TIME";
	private static final String KEY_LAST_CUSTOMER_APPEAR_TIME = "SAVED_KEY_LAST_CUSTOMER_APPEAR_TIME";
	private static final String KEY_SOUND_ENABLED = "SAVED_KEY_SOUND_ENABLED";
	private static final String KEY_LAST_LOGIN_DAY = "SAVED_KEY_LAST_LOGIN_DAY";

	/**
	 * Index 0 is a blank placeholder so that an area id indexes its name directly, which makes
	 * 1..12 the valid ids.
	 */
	private static final String[] AREA_NAMES = { "",
		"新手草原", "向日葵田", "松鼠森林", "清流溪谷", "沙漠绿洲", "冰雪山脉",
		"火山地带", "海边小镇", "古城遗迹", "迷雾沼泽", "天空之城", "暗王城" };

	/** The application context given last (one per process in the app); used by canGoSp(). */
	private static Context sContext = null;

	/**
	 * Stores the application context, or ctx itself when that is null, in sContext for canGoSp and
	 * getDefaultValue, then returns the preferences file.
	 */
	private static SharedPreferences pref(Context ctx) {
		Context app = ctx.getApplicationContext();
		sContext = (app != null) ? app : ctx;
		SharedPreferences p = sContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// KEY_INITIALIZED is committed together with the defaults, so this block runs only once
		// unless the preferences are cleared.
		if (!p.getBoolean(KEY_INITIALIZED, false)) {
			// 初回起動：初期パーティ（1,2,3）はレベル付きでアルバムに登録する
			int lv = sContext.getResources().getInteger(R.integer.DEFAULT_CHAR_LV);
			SharedPreferences.Editor e = p.edit();
			// Characters 1, 2 and 3 get the level from resources and are marked as in the album;
			// they match the first three slots of the default party below.
			for (int id = 1; id <= 3; id += 1) {
				e.putInt(KEY_CHARA_LV + id, lv);
				e.putBoolean(KEY_SAVED_ITEM + id, true);
			}
			// Five comma-separated slots, with 0 for an empty slot; getPartyIds uses the same
			// fallback string.
			e.putString(KEY_PARTY_IDS, "1,2,3,0,0");
			e.putBoolean(KEY_INITIALIZED, true);
			e.commit();
		}
		return p;
	}

	/**
	 * 初回起動時のデータを書き込む。何度呼んでも一度しか書かない（どのgetterからも自動で行われる）。
	 */
	public static void initDefaults(Context ctx) {
		pref(ctx);
	}

	//------------------------------
	// 数値（SAVED_KEY_*）
	//------------------------------
	public static int getValueWithKey(Context ctx, String key) {
		SharedPreferences p = pref(ctx);
		// A key that was never saved falls back to getDefaultValue, so unsaved stamina reads as
		// the resource default and not as 0.
		return p.getInt(key, getDefaultValue(key));
	}
	public static void setValueWithKey(Context ctx, String key, int value) {
		pref(ctx).edit().putInt(key, value).commit();
	}
	/**
	 * Maps the known numeric keys to integer resources; any other key defaults to 0. Current
	 * stamina and maximum stamina share one default. It reads resources through sContext, which
	 * pref() has already set, because getValueWithKey calls pref() first.
	 */
	private static int getDefaultValue(String key) {
		int resId = 0;
		if ("SAVED_KEY_CURRENT_CAN_GO_STAGE_ID".equals(key)) {
			resId = R.integer.DEFAULT_STAGE;
		} else if ("SAVED_KEY_PUZZE_GAUGE_SPEED".equals(key)) {
			resId = R.integer.DEFAULT_PUZZLE_GAUGE_SPEED;
		} else if ("SAVED_KEY_ITEM_DISPLAY_COUNT_MAX".equals(key)) {
			resId = R.integer.DEFAULT_ITEM_DISPLAY_COUNT_MAX;
		} else if ("SAVED_KEY_BASE_LV".equals(key)) {
			resId = R.integer.DEFAULT_BASE_LV;
		} else if ("SAVED_KEY_CURRENT_ATK_POINT".equals(key)) {
			resId = R.integer.DEFAULT_ATK_POINT;
		} else if ("SAVED_KEY_CURRENT_STAMINA".equals(key) || "SAVED_KEY_STAMINA_MAX".equals(key)) {
			resId = R.integer.DEFAULT_STAMINA;
		} else {
			return 0;
		}
		return sContext.getResources().getInteger(resId);
	}

	//------------------------------
	// お金
	//------------------------------
	public static int getMoney(Context ctx) {
		// An unsaved balance reads as the DEFAULT_MONEY resource.
		return pref(ctx).getInt(KEY_MONEY, ctx.getResources().getInteger(R.integer.DEFAULT_MONEY));
	}
	public static void setMoney(Context ctx, int money) {
		pref(ctx).edit().putInt(KEY_MONEY, money).commit();
	}

	//------------------------------
	// キャラクター（0 = 未所持）
	//------------------------------
	public static int getCharaLv(Context ctx, int itemId) {
		// An id whose level was never written reads as level 0.
		return pref(ctx).getInt(KEY_CHARA_LV + itemId, 0);
	}
	public static void setCharaLv(Context ctx, int itemId, int lv) {
		pref(ctx).edit().putInt(KEY_CHARA_LV + itemId, lv).commit();
	}

	/** アルバム（図鑑）に登録済みか */
	public static boolean isSavedItem(Context ctx, int itemId) {
		return pref(ctx).getBoolean(KEY_SAVED_ITEM + itemId, false);
	}
	public static void setSavedItem(Context ctx, int itemId, boolean saved) {
		pref(ctx).edit().putBoolean(KEY_SAVED_ITEM + itemId, saved).commit();
	}

	/** 図鑑で詳細を見たか（見ていなければNEW表示） */
	public static boolean isShowZukanItem(Context ctx, int itemId) {
		return pref(ctx).getBoolean(KEY_SHOW_ZUKAN_ITEM + itemId, false);
	}
	public static void setShowZukanItem(Context ctx, int itemId, boolean shown) {
		pref(ctx).edit().putBoolean(KEY_SHOW_ZUKAN_ITEM + itemId, shown).commit();
	}

	//------------------------------
	// ショップ
	//------------------------------
	public static boolean isSavedShopItem(Context ctx, int itemId) {
		return pref(ctx).getBoolean(KEY_SHOP_ITEM + itemId, false);
	}
	public static void setSavedShopItem(Context ctx, int itemId, boolean saved) {
		pref(ctx).edit().putBoolean(KEY_SHOP_ITEM + itemId, saved).commit();
	}

	//------------------------------
	// チュートリアル
	//------------------------------
	public static boolean isShowTutorial(Context ctx, int id) {
		return pref(ctx).getBoolean(KEY_TUTORIAL + id, false);
	}
	public static void setShowTutorial(Context ctx, int id, boolean shown) {
		pref(ctx).edit().putBoolean(KEY_TUTORIAL + id, shown).commit();
	}

	//------------------------------
	// ステージ
	//------------------------------
	public static boolean isSpStage(Context ctx) {
		return pref(ctx).getBoolean(KEY_IS_SP_STAGE, false);
	}
	public static void setSpStage(Context ctx, boolean isSp) {
		pref(ctx).edit().putBoolean(KEY_IS_SP_STAGE, isSp).commit();
	}
	public static boolean isStageClear(Context ctx, int stageId) {
		return pref(ctx).getBoolean(KEY_STAGE_CLEAR + stageId, false);
	}
	public static void setStageClear(Context ctx, int stageId, boolean clear) {
		pref(ctx).edit().putBoolean(KEY_STAGE_CLEAR + stageId, clear).commit();
	}
	public static boolean isStageChallenged(Context ctx, int stageId) {
		return pref(ctx).getBoolean(KEY_STAGE_CHALLENGED + stageId, false);
	}
	public static void setStageChallenged(Context ctx, int stageId, boolean challenged) {
		pref(ctx).edit().putBoolean(KEY_STAGE_CHALLENGED + stageId, challenged).commit();
	}

	/**
	 * スペシャルステージ（奖励诸岛）に行けるか：通常ステージを全てクリアして、
	 * 行けるステージIDが最大の通常ステージIDを超えたとき。
	 */
	public static boolean canGoSp() {
		// Only pref() sets sContext, so this returns false until some accessor has run in this
		// process.
		if (sContext == null) {
			return false;
		}
		// Only normal stages are checked; special stages play no part in the test.
		SparseArray<StageCSV._Stage> stages = StageCSV.getInstance(sContext).getAll();
		if (stages.size() == 0) {
			return false;
		}
		// SparseArray keeps its keys in ascending order, so this is the largest normal stage id.
		// With normal stages 1..30, the reachable stage id must be 31 or more.
		int lastId = stages.keyAt(stages.size() - 1);
		return getValueWithKey(sContext, "SAVED_KEY_CURRENT_CAN_GO_STAGE_ID") > lastId;
	}

	public static String getAreaName(int areaId) {
		if (areaId < 1 || areaId >= AREA_NAMES.length) {
			return "";
		}
		return AREA_NAMES[areaId];
	}

	//------------------------------
	// パーティ（5枠、0 = 空き）
	//------------------------------
	public static ArrayList<Integer> getPartyIds(Context ctx) {
		// Parses each comma-separated field as an int, then pads the list with 0 up to five slots.
		// A stored string with more than five fields gives a longer list, and a non-numeric field
		// throws NumberFormatException.
		String s = pref(ctx).getString(KEY_PARTY_IDS, "1,2,3,0,0");
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (String v : s.split(",")) {
			ids.add(Integer.parseInt(v));
		}
		while (ids.size() < 5) {
			ids.add(0);
		}
		return ids;
	}
	public static void setPartyIds(Context ctx, ArrayList<Integer> ids) {
		// Always writes exactly five slots: missing entries become 0 and entries after the fifth
		// are dropped, so [4, 2] is stored as "4,2,0,0,0".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 5; i += 1) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(i < ids.size() ? ids.get(i) : 0);
		}
		pref(ctx).edit().putString(KEY_PARTY_IDS, sb.toString()).commit();
	}

	//------------------------------
	// マイルーム（訓練中のキャラ）
	// 1件 = "itemId:createTime:deadTime:speed:rare"、";"区切り
	//------------------------------
	public static ArrayList<ItemData> getMyroomData(Context ctx) {
		// An empty stored string gives an empty list. Otherwise every row must hold the five
		// fields in the order saveMyroomData writes them, or parsing throws.
		ArrayList<ItemData> list = new ArrayList<ItemData>();
		String s = pref(ctx).getString(KEY_MYROOM_DATA, "");
		if (s.length() == 0) {
			return list;
		}
		// Rows are split on ";" and fields on ":"; field order is itemId, createTime, deadTime,
		// speed, rare.
		for (String row : s.split(";")) {
			String[] v = row.split(":");
			list.add(new ItemData(Integer.parseInt(v[0]), Long.parseLong(v[1]), Long.parseLong(v[2]),
					Float.parseFloat(v[3]), Integer.parseInt(v[4])));
		}
		return list;
	}
	public static void addMyroomData(Context ctx, ItemData data) {
		// Read-modify-write of the whole stored string; a duplicate createTime is not checked, so
		// both entries are kept.
		ArrayList<ItemData> list = getMyroomData(ctx);
		list.add(data);
		saveMyroomData(ctx, list);
	}
	/** 全件削除 */
	public static void removeMyroomData(Context ctx) {
		pref(ctx).edit().remove(KEY_MYROOM_DATA).commit();
	}
	/** createTimeが一致するものを削除 */
	public static void removeMyroomData(Context ctx, long createTime) {
		// Walks backwards so that removing index i does not skip the entry after it. Every entry
		// with a matching createTime is removed, and the list is rewritten even when none matched.
		ArrayList<ItemData> list = getMyroomData(ctx);
		for (int i = list.size() - 1; i >= 0; i -= 1) {
			if (list.get(i).getCreateTime() == createTime) {
				list.remove(i);
			}
		}
		saveMyroomData(ctx, list);
	}
	/**
	 * The float speed is written with its standard string form, which Float.parseFloat reads back.
	 * An empty list stores "", which getMyroomData treats as no entries.
	 */
	private static void saveMyroomData(Context ctx, ArrayList<ItemData> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.size(); i += 1) {
			ItemData d = list.get(i);
			if (i > 0) {
				sb.append(";");
			}
			sb.append(d.getItemId()).append(":").append(d.getCreateTime()).append(":")
				.append(d.getDeadTime()).append(":").append(d.getSpeed()).append(":").append(d.getRare());
		}
		pref(ctx).edit().putString(KEY_MYROOM_DATA, sb.toString()).commit();
	}

	//------------------------------
	// 時間
	//------------------------------
	public static double getLastStaminaRecoverTime(Context ctx) {
		// The value is stored as a long and widened to double here; it reads 0 when never saved.
		return pref(ctx).getLong(KEY_LAST_STAMINA_RECOVER_TIME, 0L);
	}
	public static void setLastStaminaRecoverTime(Context ctx, double time) {
		// The cast truncates any fraction, so 1.9 is stored as 1.
		pref(ctx).edit().putLong(KEY_LAST_STAMINA_RECOVER_TIME, (long) time).commit();
	}
	public static Long getLastCustomerAppearTime(Context ctx) {
		// Reads 0 when never stored.
		return Long.valueOf(pref(ctx).getLong(KEY_LAST_CUSTOMER_APPEAR_TIME, 0L));
	}

	/**
	 * その日最初の呼び出しだけtrue（日付を記録する）。
	 */
	public static boolean isNewDay(Context ctx) {
		Calendar c = Calendar.getInstance();
		// Packs the local date as year*10000 + month*100 + day. Calendar's zero-based month is
		// shifted by one, so every calendar day gives a distinct number.
		int today = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
		SharedPreferences p = pref(ctx);
		if (p.getInt(KEY_LAST_LOGIN_DAY, 0) == today) {
			return false;
		}
		// Recording today's number makes later calls on the same day return false.
		p.edit().putInt(KEY_LAST_LOGIN_DAY, today).commit();
		return true;
	}

	//------------------------------
	// その他
	//------------------------------
	public static boolean getSoundEnabled(Context ctx) {
		// Sound counts as enabled until a value has been saved.
		return pref(ctx).getBoolean(KEY_SOUND_ENABLED, true);
	}

	/** 味方の城のHP：城レベル1で500、1上がるごとに+250 */
	public static int getFriendBaseHp(Context ctx) {
		int lv = getValueWithKey(ctx, "SAVED_KEY_BASE_LV");
		// Base level 3 gives 500 + 2*250 = 1000. An unsaved level uses the DEFAULT_BASE_LV
		// resource.
		return 500 + (lv - 1) * 250;
	}
}
