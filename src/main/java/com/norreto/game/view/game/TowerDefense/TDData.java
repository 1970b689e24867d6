/*
 * Holds the mutable state of one tower-defense battle in public fields: both sides' HP, base and
 * front-line positions, attack gauge, timers, display flags, puzzle counters and the skill gauges.
 * TDPlayer reads the front lines and the enemy stop timer from it each frame. Skill keeps a gauge
 * entry whose paint pulses its alpha when onFrame is called once per frame.
 */
package com.norreto.game.view.game.TowerDefense;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.SparseArray;

public class TDData {
	public int enemyHp;
	public int enemyHpMax;
	public int friendHp;
	public int friendHpMax;
	
	public float enemyBasePx;
	public float friendBasePx;	
	
	public float currentPosX;
	public float fieldWidth;// フィールドの横幅
	public int fieldCount;// フィールドの数

	public  int friendAtkGauge;
	public  int friendAtkGaugeMax;
	public int gaugeSkipTimer;
	public int enemyStopTimer;// 0より大きい間はEnemyが止まる
		
	
	public boolean isDoubleSpeed;// 2倍速
	public boolean isPaused;
	public boolean isSkillEnable;
	public boolean isWeakPointEnable;
	public boolean isAutoCamera;
	/**
	 * Front-line x positions; TDPlayer compares a unit's reach against the opposing one to decide
	 * whether it attacks or walks.
	 */
	public float friendLinePx;
	public float enemyLinePx;
	
	public int puzzle1;
	public int puzzle2;
	public int puzzle3;
	public int puzzle4;
	public int puzzle5;

	/**
	 * Created in the constructor, so it is never null on a new instance.
	 */
	public SparseArray<Skill> skills;

	/**
	 * One skill gauge: its source and destination rectangles, owning player, turn counters and a
	 * paint used to draw it.
	 */
	public static class Skill {
		public int skillId;
		public Rect skillGaugeRectSrc;
		public RectF skillGaugeRectDest;
		public int playerId;
		public int playerIndex;
		public int skillNeedTurn;
		public int skillCurrentTurn;

		private int alphaTimer;
		public int filter;
		public Paint filterPaint;

		public Skill(int playerId, int playerIndex, int skillId, int skillNeedTurn, int skillCurrentTurn) {
			this.playerId = playerId;
			this.playerIndex = playerIndex;
			this.skillId = skillId;
			this.skillNeedTurn = skillNeedTurn;
			this.skillCurrentTurn = skillCurrentTurn;

			this.filterPaint = new Paint();
			
			filterPaint.setAntiAlias(true);
			filterPaint.setAlpha(0xFF);
			filterPaint.setColorFilter(null);
			
			this.alphaTimer = 0;
			// LightingColorFilter multiplies by white and then adds white, and the sum is clamped,
			// so everything drawn with this paint turns fully white.
			filter = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
			filterPaint.setColorFilter(new LightingColorFilter(0xFFFFFFFF, filter));

		}

		/**
		 * Steps the paint alpha 0, 12, 24 … 252. The next frame pushes the timer to 264, which
		 * resets it to 0, so the pulse repeats every 22 frames.
		 */
		public void onFrame() {

			// 透明度を0から255まで繰り返し上げる
			if (alphaTimer < 0xFF) {
				int alpha = alphaTimer;
				if (alpha > 0xFF)
					alpha = 0xFF;
				this.filterPaint.setAlpha(alpha);
				alphaTimer += 12;
			}

			if (alphaTimer >= 0xFF)
				alphaTimer = 0;

		}

	}

	public TDData() {
		this.skills = new SparseArray<Skill>();

	}

}
