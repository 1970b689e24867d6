/*
 * Reads an item table and an enemy table from raw CSV files into two SparseArrays keyed by id,
 * both using the same 22-column _Item layout. The single instance loads both tables on first use.
 * Queries over the item map combine with PrefDAO's per-item saved and shown flags to report new
 * entries, completion percentage and whether any or all items are saved. The enemy map is
 * reachable only through getEnemy.
 */
package com.norreto.game.db.csv;

import android.content.Context;
import android.util.SparseArray;

import com.norreto.game.db.PrefDAO;
import com.norreto.hamster.R;
import com.norreto.lib.CSVReader;

import java.io.IOException;
import java.util.List;

/**
* アイテム情報定義(ハムスター情報を扱う)
*/
public class ItemCSV extends AbstractCSV {
	/**
	 * Created on the first getInstance call; later calls ignore their ctx argument.
	 */
	private static ItemCSV sInstance = null;
	private SparseArray<_Item> mMap = new SparseArray<_Item>();
	/**
	 * ユーザが戦う対象のハムスターの情報(別定義のため専用のMapで定義する)
	 */
	private SparseArray<_Item> mEnemyMap = new SparseArray<_Item>();
	public static ItemCSV getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new ItemCSV(ctx);
		}
		return sInstance;
	}
	private ItemCSV(Context ctx) {
		loadConfig(ctx);
	}
	/**
	 * Returns null for an unknown id. The enemy lookup below behaves the same way.
	 */
	public _Item get(int id) {
		return mMap.get(id, null);
	}
	public _Item getEnemy(int id) {
		return mEnemyMap.get(id, null);
	}
	/**
	 * Returns the live item map, not a copy.
	 */
	public SparseArray<_Item> getAll() {
		return mMap;
	}
	/**
	 * Renumbers matches to keys 0 to n-1 in ascending id order, because SparseArray keeps its keys
	 * sorted. For example, items 3, 7 and 9 in area aid get keys 0, 1 and 2.
	 */
	public SparseArray<_Item> getAreaItem(int aid) {
		SparseArray<_Item> rtn = new SparseArray<ItemCSV._Item>();
		for (int i = 0;  i < mMap.size(); i += 1) {
			_Item _it = mMap.valueAt(i);
			if (_it.getAppearArea() == aid) {
				rtn.put(rtn.size(), _it);
			}
		}
		return rtn;
	}
	/**
	 * 一番ＩＤが大きいアイテムを返す
	 */
	public _Item getLast() {
		// Keys are kept sorted, so the last index holds the largest id. The map must not be empty.
		final int key = mMap.keyAt(mMap.size() - 1);
		return mMap.get(key, null); 
	}
	/**
	 * This getter and the ones below require a known id; an unknown id makes get return null and
	 * the call throws NullPointerException.
	 */
	public String getItemName(int id) {
		return mMap.get(id, null).getItemName();
	}
	public int getType(int id) {
		return mMap.get(id, null).getType();
	}
	public int getAppearArea(int id) {
		return mMap.get(id, null).getAppearArea();
	}
	public int getRare(int id) {
		return mMap.get(id, null).getRare();
	}
	public String getDescription(int id) {
		return mMap.get(id, null).getDescription();
	}
	/**
	 * Returns true as soon as one item is saved but its isShowZukanItem flag is still unset.
	 */
	public boolean isNewItem(Context ctx) {
		_Item _it = null;
		for (int i = 0; i < mMap.size(); i += 1) {
			_it = mMap.valueAt(i);
			if (PrefDAO.isSavedItem(ctx, _it.getItemId()) && !PrefDAO.isShowZukanItem(ctx, _it.getItemId())) {
				return true;
			}
		}
		return false;
	}
	//% 計算
	public int getCompPer(Context ctx) {
		// The result is truncated toward zero: 7 saved of 30 gives 23.33, which becomes 23. An
		// empty map gives 0/0 = NaN, which casts to 0.
		_Item _it = null;
		int cnt = 0;
		for (int i = 0; i < mMap.size(); i += 1) {
			_it = mMap.valueAt(i);
			if (PrefDAO.isSavedItem(ctx, _it.getItemId())) {
				cnt += 1;
			}
		}
		return (int)(((float)cnt / (float)mMap.size()) * 100);
	}
	/**
	 * True for an empty map. Enemies in mEnemyMap never count here or in the other saved-item checks.
	 */
	public boolean isComplete(Context ctx) {
		_Item _it = null;
		for (int i = 0; i < mMap.size(); i += 1) {
			_it = mMap.valueAt(i);
			// Stops at the first unsaved item.
			if (!PrefDAO.isSavedItem(ctx, _it.getItemId())) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns true when no item is saved, and also when the map is empty.
	 */
	public boolean isNoItem(Context ctx) {
		_Item _it = null;
		for (int i = 0; i < mMap.size(); i += 1) {
			_it = mMap.valueAt(i);
			if (PrefDAO.isSavedItem(ctx, _it.getItemId())) {
				return false;
			}
		}
		return true;
	}
	@Override
	protected void loadConfig(Context ctx) {
		List<String[]> l = null;
		try {
			// A read failure is only printed and leaves the item map empty.
			l = CSVReader.read(ctx, R.raw.item);
		} catch (IOException e) {
			e.printStackTrace();
		}
		_Item _i = null;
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
			// Cells 6 to 8 are floats, and cells 1, 2, 18, 20 and 21 stay strings. A short row or
			// a bad number throws uncaught out of getInstance.
			_i = new _Item(
					Integer.parseInt(tmpStr[0]),
					tmpStr[1],
					tmpStr[2],
					Integer.parseInt(tmpStr[3]),
					Integer.parseInt(tmpStr[4]),
					Integer.parseInt(tmpStr[5]),
					Float.parseFloat(tmpStr[6]),
					Float.parseFloat(tmpStr[7]),
					Float.parseFloat(tmpStr[8]),
					Integer.parseInt(tmpStr[9]),
					Integer.parseInt(tmpStr[10]),
					Integer.parseInt(tmpStr[11]),
					Integer.parseInt(tmpStr[12]),
					Integer.parseInt(tmpStr[13]),
					Integer.parseInt(tmpStr[14]),
					Integer.parseInt(tmpStr[15]),
					Integer.parseInt(tmpStr[16]),
					Integer.parseInt(tmpStr[17]),
					tmpStr[18],
					Integer.parseInt(tmpStr[19]),
					tmpStr[20],
					tmpStr[21]
					);
			// If two rows share an id, the later row replaces the earlier one.
			mMap.put(_i.getItemId(), _i);
		}
		
		//敵情報
		l = null;
		try {
			l = CSVReader.read(ctx, R.raw.enemy);
		} catch (IOException e) {
			e.printStackTrace();
		}
		_i = null;
		if (l == null) {
			endi = 0;
		} else {
			endi = l.size();
		}
		// i must restart at 0, because the item loop left it at that table's size.
		for (i = 0; i < endi; i+=1) {
			tmpStr = l.get(i);
			_i = new _Item(
					Integer.parseInt(tmpStr[0]),
					tmpStr[1],
					tmpStr[2],
					Integer.parseInt(tmpStr[3]),
					Integer.parseInt(tmpStr[4]),
					Integer.parseInt(tmpStr[5]),
					Float.parseFloat(tmpStr[6]),
					Float.parseFloat(tmpStr[7]),
					Float.parseFloat(tmpStr[8]),
					Integer.parseInt(tmpStr[9]),
					Integer.parseInt(tmpStr[10]),
					Integer.parseInt(tmpStr[11]),
					Integer.parseInt(tmpStr[12]),
					Integer.parseInt(tmpStr[13]),
					Integer.parseInt(tmpStr[14]),
					Integer.parseInt(tmpStr[15]),
					Integer.parseInt(tmpStr[16]),
					Integer.parseInt(tmpStr[17]),
					tmpStr[18],
					Integer.parseInt(tmpStr[19]),
					tmpStr[20],
					tmpStr[21]
					);
			// Enemy ids are a separate key space, so the same id may appear in both maps without
			// clashing.
			mEnemyMap.put(_i.getItemId(), _i);
		}
	}
	/**
	 * Holds one immutable CSV row, used for both items and enemies.
	 */
	public final class _Item {
		private final int mItemId;
		private final String mItemName;
		private final String mDescription;
		private final int mAppearArea;
		private final int mRare;
		private final int mType;
		private final float mSize;
		private final float mSpeed;
		private final float mLifeSpan;
		private final int mBattleSpeed;
		private final int mHp;
		private final int mAtkPoint;
		private final int mAtkRange;
		private final int mDefense;
		private final int mTaikiDuration;
		private final int mSkill;
		private final int mNeedSkillTurn;
		private final int mAtkType;
		private final String mCityId;
		private final int mTrainPoint;
		private final String mGetComment;
		private final String mZukanUrl;
		public int getItemId() {
			return mItemId;
		}
		public String getItemName() {
			return mItemName;
		}
		public String getDescription() {
			return mDescription;
		}
		public int getAppearArea() {
			return mAppearArea;
		}
		public int getRare() {
			return mRare;
		}
		public int getType() {
			return mType;
		}
		public float getSize() {
			return mSize;
		}
		public float getSpeed() {
			return mSpeed;
		}
		public float getLifeSpan() {
			return mLifeSpan;
		}
		public int getBattleSpeed() {
			return mBattleSpeed;
		}
		public int getHp() {
			return mHp;
		}
		public int getAtkPoint() {
			return mAtkPoint;
		}
		public int getAtkRange() {
			return mAtkRange;
		}
		public int getDefense() {
			return mDefense;
		}
		public int getTaikiDuration() {
			return mTaikiDuration;
		}
		public int getSkill() {
			return mSkill;
		}
		public int getNeedSkillTurn() {
			return mNeedSkillTurn;
		}
		public int getAtkType() {
			return mAtkType;
		}
		public String getCityId() {
			return mCityId;
		}
		public int getTrainPoint() {
			return mTrainPoint;
		}
		public String getGetComment() {
			return mGetComment;
		}
		public String getZukanUrl() {
			return mZukanUrl;
		}
		public _Item(int itemId, String itemName, String description, int appearArea, int rare, int type, float size,
				float speed, float lifeSpan, int battleSpeed, int hp, int atkPoint, int atkRange, int defense,
				int taikiDuration, int skill, int needSkillTurn, int atkType, String cityId, int trainPoint,
				String getComment, String zukanUrl) {
			super();
			this.mItemId = itemId;
			this.mItemName = itemName;
			this.mDescription = description;
			this.mAppearArea = appearArea;
			this.mRare = rare;
			this.mType = type;
			this.mSize = size;
			this.mSpeed = speed;
			this.mLifeSpan = lifeSpan;
			this.mBattleSpeed = battleSpeed;
			this.mHp = hp;
			this.mAtkPoint = atkPoint;
			this.mAtkRange = atkRange;
			this.mDefense = defense;
			this.mTaikiDuration = taikiDuration;
			this.mSkill = skill;
			this.mNeedSkillTurn = needSkillTurn;
			this.mAtkType = atkType;
			this.mCityId = cityId;
			this.mTrainPoint = trainPoint;
			this.mGetComment = getComment;
			this.mZukanUrl = zukanUrl;
		}
	}
}
