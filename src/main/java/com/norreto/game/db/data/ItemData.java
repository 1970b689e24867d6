/*
 * Immutable value for one room entry. PrefDAO writes its five fields, in constructor order, into
 * the stored string, rebuilds the object on read, and matches entries for removal by create time.
 */
package com.norreto.game.db.data;

/**
 * 訓練中のキャラクター一体分のデータ（マイルームに表示される）。
 * Times are epoch milliseconds; createTime also identifies the entry.
 */
public class ItemData {
	private final int mItemId;
	private final long mCreateTime;
	private final long mDeadTime;
	private final float mSpeed;
	private final int mRare;

	public ItemData(int itemId, long createTime, long deadTime, float speed, int rare) {
		this.mItemId = itemId;
		this.mCreateTime = createTime;
		this.mDeadTime = deadTime;
		this.mSpeed = speed;
		this.mRare = rare;
	}
	public int getItemId() {
		return mItemId;
	}
	public long getCreateTime() {
		return mCreateTime;
	}
	public long getDeadTime() {
		return mDeadTime;
	}
	public float getSpeed() {
		return mSpeed;
	}
	public int getRare() {
		return mRare;
	}
}
