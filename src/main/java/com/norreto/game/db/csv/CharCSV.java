/*
 * Loads the char_data CSV once into a SparseArray keyed by the first column and serves lookups
 * from it. The single instance is built on the first getInstance call, which parses every row.
 * Each row needs 13 cells: an int id, a name, and 11 more ints that map in order to seido and atk1
 * through atk10.
 */
package com.norreto.game.db.csv;

import android.content.Context;
import android.util.SparseArray;

import com.norreto.hamster.R;
import com.norreto.lib.CSVReader;

import java.io.IOException;
import java.util.List;

public class CharCSV extends AbstractCSV {
	/**
	 * Created on the first getInstance call; later calls ignore their ctx argument.
	 */
	private static CharCSV sInstance = null;
	private SparseArray<_Char> mMap = new SparseArray<_Char>();
	public static CharCSV getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new CharCSV(ctx);
		}
		return sInstance;
	}
	private CharCSV(Context ctx) {
		loadConfig(ctx);
	}
	/**
	 * Returns the live map, so changes made by a caller affect every later lookup.
	 */
	public SparseArray<_Char> getAll() {
		return mMap;
	}
	/**
	 * Returns null for an id that no row defined.
	 */
	public _Char get(int id) {
		return mMap.get(id, null);
	}
	@Override
	protected void loadConfig(Context ctx) {
		List<String[]> l = null;
		// A read failure is only printed and leaves the map empty, so every later get returns
		// null.
		try {
			l = CSVReader.read(ctx, R.raw.char_data);
		} catch (IOException e) {
			e.printStackTrace();
		}
		_Char _c = null;
		int i = 0;
		int endi = 0;
		String[] tmpStr = null;
		if (l == null) {
			endi = 0;
		} else {
			endi = l.size();
		}
		for (; i < endi; i+=1) {
			tmpStr = l.get(i);
			// A row with fewer than 13 cells, or a non-numeric cell, throws out of this
			// constructor. The exception is not caught and surfaces from getInstance.
			_c = new _Char(
					Integer.parseInt(tmpStr[0]),
					tmpStr[1],
					Integer.parseInt(tmpStr[2]),
					Integer.parseInt(tmpStr[3]),
					Integer.parseInt(tmpStr[4]),
					Integer.parseInt(tmpStr[5]),
					Integer.parseInt(tmpStr[6]),
					Integer.parseInt(tmpStr[7]),
					Integer.parseInt(tmpStr[8]),
					Integer.parseInt(tmpStr[9]),
					Integer.parseInt(tmpStr[10]),
					Integer.parseInt(tmpStr[11]),
					Integer.parseInt(tmpStr[12])
					);
			// If two rows share an id, the later row replaces the earlier one.
			mMap.put(_c.getItemId(), _c);
		}
	}
	/**
	 * Holds one immutable CSV row. As an inner class, each instance is tied to the CharCSV that
	 * created it.
	 */
	public final class _Char {
		private final int mItemId;
		private final String mItemName;
		private final int mSeido;
		private final int mAtk1;
		private final int mAtk2;
		private final int mAtk3;
		private final int mAtk4;
		private final int mAtk5;
		private final int mAtk6;
		private final int mAtk7;
		private final int mAtk8;
		private final int mAtk9;
		private final int mAtk10;
		public int getItemId() {
			return mItemId;
		}
		public String getItemName() {
			return mItemName;
		}
		public int getSeido() {
			return mSeido;
		}
		public int getAtk1() {
			return mAtk1;
		}
		public int getAtk2() {
			return mAtk2;
		}
		public int getAtk3() {
			return mAtk3;
		}
		public int getAtk4() {
			return mAtk4;
		}
		public int getAtk5() {
			return mAtk5;
		}
		public int getAtk6() {
			return mAtk6;
		}
		public int getAtk7() {
			return mAtk7;
		}
		public int getAtk8() {
			return mAtk8;
		}
		public int getAtk9() {
			return mAtk9;
		}
		public int getAtk10() {
			return mAtk10;
		}
		public _Char(int itemId, String itemName, int seido, int atk1, int atk2, int atk3, int atk4, int atk5,
				int atk6, int atk7, int atk8, int atk9, int atk10) {
			super();
			this.mItemId = itemId;
			this.mItemName = itemName;
			this.mSeido = seido;
			this.mAtk1 = atk1;
			this.mAtk2 = atk2;
			this.mAtk3 = atk3;
			this.mAtk4 = atk4;
			this.mAtk5 = atk5;
			this.mAtk6 = atk6;
			this.mAtk7 = atk7;
			this.mAtk8 = atk8;
			this.mAtk9 = atk9;
			this.mAtk10 = atk10;
		}
	}
}
