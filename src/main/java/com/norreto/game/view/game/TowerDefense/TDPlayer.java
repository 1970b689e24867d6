/*
 * Models one unit on the battlefield as a per-frame state machine driven by onFrame. Each frame
 * first runs the hit-reaction face timer, then a knockback if one is active, then death once hp
 * drops below zero. If none of these apply, the unit attacks when its reach touches the opposing
 * front line in TDData, or else walks toward it. Friends move toward +x and enemies toward −x, and
 * enemies freeze while the shared stop timer is positive. The parent surface is called back on the
 * hit frame of each attack and on death; huttobi is the entry point when the unit is struck.
 */
package com.norreto.game.view.game.TowerDefense;

import android.graphics.PointF;

import com.norreto.game.view.game.GameSurface;

public class TDPlayer {

	// 横幅を割る係数
	public static final int W_DIV_KEISU = 2;

	public GameSurface parent;
	public PointF pos = new PointF();

	public float _w;
	public float _h;
	/**
	 * Horizontal knockback distance per frame; the constructor sets it to 4.
	 */
	public float _x;//Hutobi用
	
	
	public int type;

	public int imageIndex;
	public int lane;

	public int playerId;

	// ステータス的要素
	public int hp;
	public int atk;
	/**
	 * Wind-up frames before the attack image shows.
	 */
	public int atkTaikiDuration;
	public float moveSpeed;
	public int defensePoint;
	public boolean isFriend;
	public int defenseCountMax;
	public int defenseCount;
	public int atkRange;
	public int colorId;
	public float mScale;

	public int atkedImageState;

	// 内部的処理用
	public int huttobiCounter;
	public int walkTimer;
	public int walkDuration;
	public int atkTimer;
	public int atkDuration;
	public int atkedCounter;

	// 問合用
	public TDData tdData;

	// Constructor
	public TDPlayer(GameSurface parent, int playerId, // player要素
			int hp, int atk, int atkTaikiDuration, boolean isFriend, float moveSpeed, int defensePoint, int defenseCount, int atkRange, int type, 
			TDData tdData, float _w, float _h, int lane, float mScale, int colorId) {
		
		this.mScale = mScale;
		this.parent = parent;
		this.playerId = playerId;

		this.hp = hp;
		this.atk = atk;
		this.atkTaikiDuration = atkTaikiDuration;
		this.isFriend = isFriend;
		this.moveSpeed = moveSpeed;
		this.defensePoint = defensePoint;
		this.defenseCountMax = defenseCount;
		// Assigned from the field set on the line above, so the unit starts with a full count of
		// absorbed hits.
		this.defenseCount = defenseCountMax;
		this.atkRange = atkRange;
		this.type = type;
		this._w = _w;
		this._h = _h;
		this.lane = lane;
		this.tdData = tdData;
		this.colorId = colorId;

		// アニメーション設定
		this.walkDuration = 5;
		this.atkDuration = 10;

		this.huttobiCounter = 0;
		this._x = 4;
		
		this.imageIndex = 0;
		this.atkedImageState = 0;//0..NORMAL 1..IKARI 2..ODOROKI
		
	}

	/**
	 * The order matters: an active knockback runs before the death check, so a unit finishes being
	 * knocked back before parent.onPlayerDead is called.
	 */
	public void onFrame() {

		//被害時のアニメーション
		if(this.atkedCounter > 0){
			atkedImageAnim();							
		}

		// Player Frendの場合--------------------------------
		if (isFriend) {
			if (huttobiCounter > 0) {
				huttobiAnim();
			} else if (this.hp < 0) {
				parent.onPlayerDead(this);
			} else {
				// Example: pos.x 100, _w 40, atkRange 2 gives 100 + 20 + 40 = 160, so the unit
				// attacks once enemyLinePx is 160 or less.
				if ( (this.pos.x + (_w / W_DIV_KEISU) + (atkRange * (_w / W_DIV_KEISU)) >= tdData.enemyLinePx)) {
					atkAnim();// 攻撃アニメーション
				} else {
					// フレームループでアクションを切り替える
					walkAnim();
					// pos is replaced with a new PointF rather than changed in place. After
					// walking, atkTimer is reset only if a full wind-up had passed, so a partial
					// wind-up carries over.
					this.pos = new PointF(this.pos.x + moveSpeed, pos.y);

					if (atkTimer >= atkTaikiDuration)
						atkTimer = 0;

				}
			}
		} else {
			// Player Enemyの場合------------------------------------------------
			if (huttobiCounter > 0) {
				huttobiAnim();// アニメーション実行
			} else if (this.hp < 0) {
				parent.onPlayerDead(this);
			}
			else {
				//tdData.enemyStopTimer > 0 の間はEnemyの動きを止める
				if (tdData.enemyStopTimer <= 0) {
					if ( (this.pos.x - (_w / W_DIV_KEISU) - (atkRange * (_w / W_DIV_KEISU))) <= tdData.friendLinePx ) {
						atkAnim();// 攻撃アニメーション
					} else {
						// フレームループでアクションを切り替える
						walkAnim();
						this.pos = new PointF(this.pos.x - moveSpeed, pos.y);
						if (atkTimer >= atkTaikiDuration)
							atkTimer = 0;
					}
				}
			}//hutobiAnimElse
		}//friendElse
	}//onFrame

	// うごくアニメーション　ループ
	private void walkAnim() {
		// With walkDuration 5, frames 0–4 show image 0, frames 5–9 show image 1, and an eleventh
		// frame resets the timer, so the cycle is 11 frames.
		if (walkTimer < walkDuration) {
			this.imageIndex = 0;
			walkTimer++;
		} else if (walkTimer < walkDuration * 2) {
			this.imageIndex = 1;
			walkTimer++;
		} else {
			walkTimer = 0;
		}
	}

	//　攻撃時のアニメーション
	private void atkAnim() {
		// Example with wind-up 20 and atkDuration 10: image 0 for 20 frames, then image 2 for 10.
		// At timer 30 onPlayerAtk fires once and image 3 shows until 39, and the next call resets
		// the timer.
		if (atkTimer < this.atkTaikiDuration) {
			this.imageIndex = 0;
			atkTimer++;
		} else if (atkTimer < this.atkDuration + this.atkTaikiDuration) {
			this.imageIndex = 2;
			atkTimer++;
		} else if (atkTimer < this.atkDuration * 2 + this.atkTaikiDuration) {
			
			if (atkTimer == this.atkDuration + this.atkTaikiDuration) {
				parent.onPlayerAtk(this);
			}
			
			this.imageIndex = 3;
			atkTimer++;
		} else {
			atkTimer = 0;
		}
	}

	//　攻撃された時の画像アニメ
	private void atkedImageAnim() {
		// Counts down from 10: state 1 at 10, state 2 at 6, back to 0 at 1.
		if (atkedCounter > 5) {
			if(atkedCounter == 10){
				atkedImageState = 1;
			}
			if(atkedCounter == 6){
				atkedImageState = 2;
			}
			atkedCounter--;
		} else if (atkedCounter > 0) {
			if(atkedCounter == 1){
				atkedImageState = 0;
			}	
			atkedCounter--;
		} 
	}

	// 攻撃された時
	public void huttobi() {
		// A new hit face starts only when none is running. Example with defenseCount 3: hits 1 to
		// 3 bring it to 0, and hit 4 refills it and starts a 20-frame knockback unless one is
		// already active.
		if(atkedCounter==0){
			this.atkedCounter = 10;
		}
		if (this.defenseCount > 0) {
			this.defenseCount--;
		} else {
			this.defenseCount = this.defenseCountMax;
			if (huttobiCounter == 0) {
				this.huttobiCounter = 20;
			}
		}
	}

	// 吹っ飛ぶアニメーション
	private void huttobiAnim() {
		// Over 20 frames the unit is pushed _x away from the enemy side each frame while y goes
		// +1, −1, +1, −1 in blocks of five, ending level. With _x 4 the total push is 80; the
		// first frame also resets the walk image.
		if (huttobiCounter > 15) {

			if (huttobiCounter == 20) {
				this.imageIndex = 0;
				this.walkTimer = 0;
			}

			if (isFriend)
				pos = new PointF(pos.x - this._x, pos.y + 1);
			else
				pos = new PointF(pos.x + this._x, pos.y + 1);

			huttobiCounter--;
		} else if (huttobiCounter > 10) {
			if (isFriend)
				pos = new PointF(pos.x - this._x, pos.y - 1);
			else
				pos = new PointF(pos.x + this._x, pos.y - 1);

			huttobiCounter--;
		} else if (huttobiCounter > 5) {
			if (isFriend)
				pos = new PointF(pos.x - this._x, pos.y + 1);
			else
				pos = new PointF(pos.x + this._x, pos.y + 1);
			huttobiCounter--;
		} else if (huttobiCounter > 0) {
			if (isFriend)
				pos = new PointF(pos.x - this._x, pos.y - 1);
			else
				pos = new PointF(pos.x + this._x, pos.y - 1);
			huttobiCounter--;
		}

	}

}
