/*
 * Loads two raw CSVs of stage enemy rows, one for normal games and one for special games, into a
 * singleton that holds one SparseArray for each. Rows are keyed by their 1-based position in the
 * file rather than by any column, so rows that repeat a stage id are all kept. getStageItem and
 * getStageItemSp filter those maps by stage id into new arrays.
 */
package com.norreto.game.db.csv;

import android.content.Context;
import android.util.SparseArray;

import com.norreto.hamster.R;
import com.norreto.lib.CSVReader;

import java.io.IOException;
import java.util.List;

public class StageDetailCSV extends AbstractCSV {

	/** インスタンス */
	private static StageDetailCSV sInstance = null;

	//CSVから一行分のデータを保持する内部クラス
	public final class _StageDetail {

		public final int stageId;
		public final int enemyId;
		public final int appear;
		public final int lv;

		public _StageDetail(int stageId,int enemyId,int appear,int lv){
			this.stageId = stageId;
			this.enemyId = enemyId;
			this.appear = appear;
			this.lv = lv;
		}

	}

	private SparseArray<_StageDetail> mMap = new SparseArray<_StageDetail>();
	private SparseArray<_StageDetail> mMapSp = new SparseArray<_StageDetail>();

	/** コンストラクタ */
	private StageDetailCSV(Context context) {
		loadConfig(context);
	}

	/** インスタンス取得 */
	public static StageDetailCSV getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new StageDetailCSV(context);
		}
		return sInstance;
	}

	public SparseArray<_StageDetail> getAll(){
		return mMap;
	}

	/**
	 * Scans the rows in file order and gives the matches keys 0, 1, 2 and so on. If rows 2 and 5
	 * have this stage id, the result holds them under keys 0 and 1. With no match the result is an
	 * empty array, not null.
	 */
	public SparseArray<_StageDetail> getStageItem(int stageid){
		SparseArray<_StageDetail> rtn = new SparseArray<_StageDetail>();
		for(int i = 0;i < this.mMap.size();i++){
			_StageDetail sd = this.mMap.valueAt(i);
			if(sd.stageId == stageid){
				rtn.put(rtn.size(), sd);
			}
		}
		return rtn;
	}

	public SparseArray<_StageDetail> getAllSp(){
		return mMapSp;
	}

	/**
	 * Same filter as getStageItem, applied to the special-game rows.
	 */
	public SparseArray<_StageDetail> getStageItemSp(int stageid){
		SparseArray<_StageDetail> rtn = new SparseArray<_StageDetail>();
		for(int i = 0;i < this.mMapSp.size();i++){
			_StageDetail sd = this.mMapSp.valueAt(i);
			if(sd.stageId == stageid){
				rtn.put(rtn.size(), sd);
			}
		}
		return rtn;

	}

	@Override
	protected void loadConfig(Context context) {

		//通常のゲームの敵データ入れ込み
		List<String[]> array = null;
		try {
			array = CSVReader.read(context, R.raw.stage_detail);
		} catch (IOException e) {
			e.printStackTrace();
		}
		int length = array == null ? 0 : array.size();
		for (int i = 0; i < length ; i++) {
			String[] values = array.get(i);
			int num = 0;
			// Columns are read in the order stage id, enemy id, appear, lv.
			_StageDetail s = new _StageDetail(
					Integer.parseInt(values[num++]),
					Integer.parseInt(values[num++]),
					Integer.parseInt(values[num++]),
					Integer.parseInt(values[num++]));
			// Key i + 1 numbers rows from 1, so the valueAt order matches the file order.
			mMap.put(i + 1, s);
		}

		//スペシャルゲームの敵データ入れ込み
		array = null;
		// array was set back to null just above, so a failed second read leaves the special map
		// empty instead of loading the normal rows into it again.
		try {
			array = CSVReader.read(context, R.raw.sp_stage_detail);
		} catch (IOException e) {
			e.printStackTrace();
		}
		length = array == null ? 0 : array.size();
		for (int i = 0; i < length ; i++) {
			String[] values = array.get(i);
			int num = 0;
			_StageDetail s = new _StageDetail(Integer.parseInt(values[num++]),Integer.parseInt(values[num++]),Integer.parseInt(values[num++]),Integer.parseInt(values[num++]));
			mMapSp.put(i + 1, s);
		}
	}


}
