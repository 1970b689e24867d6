/*
 * Loads two stage tables from raw CSV resources into a singleton that is created on first use,
 * keying each parsed row by its id. get and getSp look up one stage and return null for an unknown
 * id. getAll and getAllSp return the internal maps themselves, so any change a caller makes to
 * them changes the shared data. The context passed to the first getInstance call is the one used
 * for loading.
 */
package com.norreto.game.db.csv;

import android.content.Context;
import android.util.SparseArray;

import com.norreto.hamster.R;
import com.norreto.lib.CSVReader;

import java.io.IOException;
import java.util.List;

/**
 * ステージ情報定義。通常ステージ(R.raw.stage)とスペシャルステージ(R.raw.sp_stage)を別のMapで持つ。
 * Both maps are keyed by stage id; normal ids must run 1..n without gaps (AreaView reads them so).
 */
public class StageCSV extends AbstractCSV {

	/**
	 * One CSV row, read column by column in field order. A row with fewer than 20 columns throws
	 * ArrayIndexOutOfBoundsException, and a non-numeric value in an integer column throws
	 * NumberFormatException.
	 */
	public final class _Stage {
		public final int id;
		public final int areaId;
		public final String title;
		public final String desc;
		public final int needStamina;
		public final int getMoney;
		public final int getBushoId;
		public final int getBushoPer;
		public final int bgId;
		public final int baseHp;
		public final int baseId;
		public final int fieldWidth;
		public final int puzzle1;
		public final int puzzle2;
		public final int puzzle3;
		public final int puzzle4;
		public final int puzzle5;
		public final int isWeakPointEnable;
		public final int isSkillEnable;
		public final int bgmId;

		public _Stage(String[] v) {
			int n = 0;
			this.id = Integer.parseInt(v[n++]);
			this.areaId = Integer.parseInt(v[n++]);
			this.title = v[n++];
			this.desc = v[n++];
			this.needStamina = Integer.parseInt(v[n++]);
			this.getMoney = Integer.parseInt(v[n++]);
			this.getBushoId = Integer.parseInt(v[n++]);
			this.getBushoPer = Integer.parseInt(v[n++]);
			this.bgId = Integer.parseInt(v[n++]);
			this.baseHp = Integer.parseInt(v[n++]);
			this.baseId = Integer.parseInt(v[n++]);
			this.fieldWidth = Integer.parseInt(v[n++]);
			this.puzzle1 = Integer.parseInt(v[n++]);
			this.puzzle2 = Integer.parseInt(v[n++]);
			this.puzzle3 = Integer.parseInt(v[n++]);
			this.puzzle4 = Integer.parseInt(v[n++]);
			this.puzzle5 = Integer.parseInt(v[n++]);
			this.isWeakPointEnable = Integer.parseInt(v[n++]);
			this.isSkillEnable = Integer.parseInt(v[n++]);
			this.bgmId = Integer.parseInt(v[n++]);
		}
	}

	/** インスタンス */
	private static StageCSV sInstance = null;
	private SparseArray<_Stage> mMap = new SparseArray<_Stage>();
	private SparseArray<_Stage> mMapSp = new SparseArray<_Stage>();

	/**
	 * Once the instance exists, later contexts are ignored and the tables are never reloaded.
	 */
	public static StageCSV getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new StageCSV(ctx);
		}
		return sInstance;
	}
	private StageCSV(Context ctx) {
		loadConfig(ctx);
	}
	public _Stage get(int id) {
		return mMap.get(id, null);
	}
	public _Stage getSp(int id) {
		return mMapSp.get(id, null);
	}
	public SparseArray<_Stage> getAll() {
		return mMap;
	}
	public SparseArray<_Stage> getAllSp() {
		return mMapSp;
	}

	@Override
	protected void loadConfig(Context ctx) {
		load(ctx, R.raw.stage, mMap);
		load(ctx, R.raw.sp_stage, mMapSp);
	}
	/**
	 * If the read fails, the stack trace is printed and this map stays empty. A row that repeats
	 * an id replaces the earlier one, because put overwrites.
	 */
	private void load(Context ctx, int rawId, SparseArray<_Stage> map) {
		List<String[]> l = null;
		try {
			l = CSVReader.read(ctx, rawId);
		} catch (IOException e) {
			e.printStackTrace();
		}
		int endi = l == null ? 0 : l.size();
		// 20 columns, all integers but title and desc
		for (int i = 0; i < endi; i += 1) {
			_Stage s = new _Stage(l.get(i));
			map.put(s.id, s);
		}
	}
}
