/*
 * Loads the login_bonus raw CSV once into a singleton and serves its rows by id. The first
 * getInstance call reads every row into a SparseArray keyed by the first column, and later calls
 * return the cached instance and ignore their context.
 */
package com.norreto.game.db.csv;

import android.content.Context;
import android.util.SparseArray;

import com.norreto.hamster.R;
import com.norreto.lib.CSVReader;

import java.io.IOException;
import java.util.List;

public class LoginBonusCSV extends AbstractCSV{

	public final class _LoginBonus {

		public final int id;
		public final int type;
		public final int value;
		public final String comment;

		public _LoginBonus(int id,int type ,int value,String comment){
			this.id = id;
			this.type = type;
			this.value = value;
			this.comment = comment;
		}


	}
	/** インスタンス */
	private static LoginBonusCSV sInstance = null;
	private SparseArray<_LoginBonus> mMap = new SparseArray<_LoginBonus>();

	/** コンストラクタ */
	private LoginBonusCSV(Context context) {
		loadConfig(context);
	}

	/** インスタンス取得 */
	public static LoginBonusCSV getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new LoginBonusCSV(context);
		}
		return sInstance;
	}

	/**
	 * Returns null when no row has this id, and also for every id when the CSV could not be read.
	 */
	public _LoginBonus get(int id){
		return this.mMap.get(id,null);
	}

	@Override
	protected void loadConfig(Context context) {

		List<String[]> array = null;
		try {
			array = CSVReader.read(context, R.raw.login_bonus);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A failed read leaves array null, so the length is 0 and the map stays empty.
		int length = array == null ? 0 : array.size();
		for (int index = 0; index < length ; index++) {
			String[] values = array.get(index);
	    	// Columns are read as id, type, value, comment, and a non-numeric value in one of the
	    	// first three throws NumberFormatException.
	    	int num = 0;
			_LoginBonus s = new _LoginBonus(
					Integer.parseInt(values[num++]),
					Integer.parseInt(values[num++]),
					Integer.parseInt(values[num++]),
					values[num++]
					);
			// If two rows share an id, the later row replaces the earlier one.
			this.mMap.put(s.id, s);
		}
	}
}
