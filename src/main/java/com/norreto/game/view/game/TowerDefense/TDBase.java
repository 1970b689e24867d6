package com.norreto.game.view.game.TowerDefense;

import android.graphics.Paint;
import android.graphics.PointF;

import com.norreto.game.view.game.GameSurface;

import java.util.Random;

/**
 * A base at one end of the field. GameSurface draws it at pos (design units, x its centre, y its
 * top). A hit makes it shake for a few updates and puts a puff of smoke on it.
 */
public class TDBase {

	// 揺れる更新数
	private static final int SHAKE_DURATION = 10;
	// 揺れ幅
	private static final float SHAKE_WIDTH = 4.0f;

	public PointF pos = new PointF();

	private GameSurface parent;

	// 内部的処理用
	private int shakeCounter = 0;
	private int shakeTimer = 0;
	// 揺れる前のx
	private float shakeOriginX;
	private Random rnd = new Random();

	// Constructor (the base's look comes from GameSurface, which draws img_base{baseId})
	public TDBase(GameSurface parent, int baseId, boolean isEnable, TDData tdData) {
		this.parent = parent;
	}

	// 攻撃された時
	public void setAtked() {
		// A hit during the shake restarts it around the same resting x.
		if (shakeCounter == 0) {
			shakeOriginX = pos.x;
		}
		shakeCounter = SHAKE_DURATION;

		// 煙はベースの画像の中に出す
		float size = parent.baseSize;
		float x = pos.x - size / 2 + rnd.nextFloat() * size;
		float y = pos.y + size / 4 + rnd.nextFloat() * size / 2;
		parent.smokes.add(new Smoke(new PointF(x, y)));
	}

	// 揺れるアニメーション
	public void onBaseFrame() {
		// Alternates left and right of the resting x on every update, also while hits keep
		// restarting the shake, and ends exactly on it.
		if (shakeCounter > 0) {
			shakeCounter--;
			shakeTimer++;
			if (shakeCounter == 0) {
				pos = new PointF(shakeOriginX, pos.y);
			} else if (shakeTimer % 2 == 0) {
				pos = new PointF(shakeOriginX - SHAKE_WIDTH, pos.y);
			} else {
				pos = new PointF(shakeOriginX + SHAKE_WIDTH, pos.y);
			}
		}
	}

	/**
	 * Smoke puff. It rises one unit and fades 8 alpha per update for 30 updates; setView removes
	 * it when timer reaches 0.
	 */
	public static class Smoke {
		public int timer = 0;
		public PointF pos = new PointF(0, 0);
		public Paint alpha = new Paint();

		public Smoke(PointF pos) {
			this.pos = pos;
			timer = 30;
			alpha.setAlpha(255);
			alpha.setAntiAlias(true);
		}

		public void onFrame() {
			if (timer > 0) {
				pos.y = pos.y - 1;
				int newAlpha = this.alpha.getAlpha() - 8;
				if (newAlpha < 0) {
					newAlpha = 0;
				}
				this.alpha.setAlpha(newAlpha);
				timer--;
			}
		}
	}
}
