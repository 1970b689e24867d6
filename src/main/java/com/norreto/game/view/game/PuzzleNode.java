package com.norreto.game.view.game;

import android.graphics.PointF;

/**
 * One piece of the battle puzzle. Positions are the piece's centre in design units (640 wide).
 * GameSurface places it, recolours it and sets its slot; onFrame slides currentPos to targetPos.
 */
public class PuzzleNode {

	// 1フレームで動く距離（ピース高さに対する割合）
	private static final float MOVE_PER_FRAME = 0.25f;

	// 色（1..5）
	public int puzzleId;
	// 家紋（色と同じ番号で描かれる）
	public int kamonId;
	// グリッド上の列・行
	public int posX;
	public int posY;
	// グリッド上の番号（行 × 列数 + 列）
	public int index;

	public PointF currentPos = new PointF();
	public PointF targetPos = new PointF();

	public boolean selected;
	// 消されて次の更新で入れ替えるピース
	public boolean toDeleted;
	// 次の更新で新しいマスへ動かすピース
	public boolean toMove;

	private float h;

	public PuzzleNode(GameSurface parent, int puzzleId, int kamonId, int posX, int posY, int index, float w, float h) {
		this.puzzleId = puzzleId;
		this.kamonId = kamonId;
		this.posX = posX;
		this.posY = posY;
		this.index = index;
		this.h = h;

		this.selected = false;
		this.toDeleted = false;
		this.toMove = false;
	}

	/**
	 * Sets the slot the piece moves to. currentPos gets its own copy, because GameSurface starts a
	 * piece with one PointF shared by currentPos and targetPos.
	 */
	public void setMove(PointF target) {
		this.currentPos = new PointF(currentPos.x, currentPos.y);
		this.targetPos = new PointF(target.x, target.y);
	}

	/**
	 * Moves currentPos toward targetPos by a quarter of a piece height per update and stops
	 * exactly on it. A cleared piece, put at y −200 by GameSurface, falls into its slot this way.
	 */
	public void onFrame() {
		float dx = targetPos.x - currentPos.x;
		float dy = targetPos.y - currentPos.y;
		float distance = (float) Math.hypot(dx, dy);
		float step = h * MOVE_PER_FRAME;

		if (distance <= step) {
			currentPos = new PointF(targetPos.x, targetPos.y);
		} else {
			currentPos = new PointF(currentPos.x + dx / distance * step, currentPos.y + dy / distance * step);
		}
	}
}
