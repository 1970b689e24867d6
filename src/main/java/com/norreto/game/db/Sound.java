/*
 * Keeps all game audio in static state. init(Context) stores the context and reads the music
 * stream's maximum volume. It then rebuilds a SoundPool, creates six looping background players
 * and a set of one-shot effect players, and loads the remaining effects into the pool as _SP
 * handles. init(Context) must run before anything else, since init() and _SP reuse the stored
 * context, AudioManager and pool. Wrapper and _SP calls catch and print exceptions rather than
 * throw them. release() frees the MediaPlayers, but the pool is only released when init(Context)
 * runs again.
 */
package com.norreto.game.db;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.norreto.hamster.R;

public class Sound {
	/**
	 * Set by init and read by _SP.play to get the current music-stream volume.
	 */
	private static AudioManager audio;
	/**
	 * Overwritten by init and by each _SP.play call. The ratio systemVolume / maxVolume becomes
	 * the pool playback volume.
	 */
	public static int systemVolume = 1;
	public static int maxVolume = 1;
	@SuppressWarnings("deprecation")
	public static void init(Context ctx) {
		// Stored so that init() can rebuild everything and _SP can check the sound preference
		// without a context argument.
		sContext = ctx;
		audio = (AudioManager)sContext.getSystemService(Context.AUDIO_SERVICE);
		// The maximum comes from STREAM_MUSIC even though the pool below plays on STREAM_SYSTEM,
		// so effect loudness follows the music volume setting.
		maxVolume = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Frees the previous pool before replacing it, so that calling init again does not keep
		// the old pool's loaded samples alive.
		if (SP != null) {
			SP.release();
		}
		// Allows at most 30 simultaneous streams, and the pool plays on the system stream.
		SP = new SoundPool(30,AudioManager.STREAM_SYSTEM, 0);
		// MediaPlayer.create returns null when creation fails. The wrapper then holds null, and
		// its methods only print the resulting exception.
		bgmGame = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.bgm_battle1));
		bgmGame.setLoop();
		bgmGame2 = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.bgm_battle2));
		bgmGame2.setLoop();
		bgmGame3 = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.bgm_battle3));
		bgmGame3.setLoop();
		bgmGame4 = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.bgm_battle4));
		bgmGame4.setLoop();
		bgmGame5 = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.bgm_battle5));
		bgmGame5.setLoop();
		bgmGame6 = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.bgm_battle6));
		bgmGame6.setLoop();
		
		// These effect players are not looped. Because start() rewinds first, retriggering a
		// playing sound restarts it rather than overlapping it.
		seBtnPositive = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_btn_positive));
		seBtnNegative = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_btn_negative));
		seBtnError = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_btn_error));
		seCoin = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_coin1));
		seUp = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_up));
		seDown = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_down));
		seStart = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_start));
		seCountDown = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_count_down));
		
		seCorrect = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_correct));
		seCorrect1 = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_correct1));
		seCorrect2 = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_correct2));
		seCorrect3 = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_correct3));
		seCorrect4 = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_correct4));
		seCorrect5 = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_correct5));
		seCorrect6 = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_correct6));
		seCorrect7 = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_correct7));
		seCorrect8 = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_correct8));
		seCorrect9 = new MediaPlayerWrapper(MediaPlayer.create(ctx, R.raw.se_correct9));
		
		// SoundPool.load is asynchronous and returns the sample id at once, so playing before
		// loading finishes may be silent. The se_correct, se_correct6 and se_up clips are also
		// loaded here, in addition to the MediaPlayers above.
		op = new _SP(SP.load(ctx, R.raw.bgm_main, 1));
		puzzleTouch = new _SP(SP.load(ctx, R.raw.se_correct, 1));
		puzzleDisappear = new _SP(SP.load(ctx, R.raw.se_correct6, 1));
		
		atkToBaseSound = new _SP(SP.load(ctx, R.raw.se_base_hit1, 1));
		atkToBaseSound2 = new _SP(SP.load(ctx, R.raw.se_base_hit2, 1));
		atkToBaseSound3 = new _SP(SP.load(ctx, R.raw.se_base_hit3, 1));
		atkSound0 = new _SP(SP.load(ctx, R.raw.se_atk0, 1));
		atkSound1 = new _SP(SP.load(ctx, R.raw.se_atk1, 1));
		atkSound2 = new _SP(SP.load(ctx, R.raw.se_atk2, 1));
		atkSound3 = new _SP(SP.load(ctx, R.raw.se_atk3, 1));
		atkSound4 = new _SP(SP.load(ctx, R.raw.se_atk4, 1));
		atkSound5 = new _SP(SP.load(ctx, R.raw.se_atk5, 1));
		atkSound6 = new _SP(SP.load(ctx, R.raw.se_atk6, 1));
		atkSound7 = new _SP(SP.load(ctx, R.raw.se_atk7, 1));
		atkSound8 = new _SP(SP.load(ctx, R.raw.se_atk8, 1));
		atkSound9 = new _SP(SP.load(ctx, R.raw.se_atk9, 1));
		atkSound10 = new _SP(SP.load(ctx, R.raw.se_atk10, 1));
		atkSound11 = new _SP(SP.load(ctx, R.raw.se_atk11, 1));
		atkSound12 = new _SP(SP.load(ctx, R.raw.se_atk12, 1));
		atkSound13 = new _SP(SP.load(ctx, R.raw.se_atk13, 1));
		atkSound14 = new _SP(SP.load(ctx, R.raw.se_atk14, 1));
		
		seSkillUse = new _SP(SP.load(ctx, R.raw.se_up, 1));
		seSkill1 = new _SP(SP.load(ctx, R.raw.se_skill_1, 1));
		seSkill2 = new _SP(SP.load(ctx, R.raw.se_skill_2, 1));
		seSkill3 = new _SP(SP.load(ctx, R.raw.se_skill_3, 1));
		seSkill4 = new _SP(SP.load(ctx, R.raw.se_skill_4, 1));
		seSkill6 = new _SP(SP.load(ctx, R.raw.se_skill_6, 1));
		seDisappear = new _SP(SP.load(ctx, R.raw.se_clash_large, 1));
	}
	/**
	 * Rebuilds everything from the stored context, and does nothing if init(Context) has never
	 * run.
	 */
	public static void init() {
		if (sContext != null) {
			init(sContext);
		}
	}
	/**
	 * Requires that init(Context) has run, because a null wrapper throws outside releaseMp's try
	 * blocks. The pool and its _SP handles are left untouched.
	 */
	public static void release() {
		releaseMp(bgmGame.mp);
		releaseMp(bgmGame2.mp);
		releaseMp(bgmGame3.mp);
		releaseMp(bgmGame4.mp);
		releaseMp(bgmGame5.mp);
		releaseMp(bgmGame6.mp);
		releaseMp(seBtnPositive.mp);
		releaseMp(seBtnNegative.mp);
		releaseMp(seBtnError.mp);
		releaseMp(seCoin.mp);
		releaseMp(seUp.mp);
		releaseMp(seDown.mp);
		releaseMp(seStart.mp);
		releaseMp(seCountDown.mp);
		releaseMp(seCorrect.mp);
		releaseMp(seCorrect1.mp);
		releaseMp(seCorrect2.mp);
		releaseMp(seCorrect3.mp);
		releaseMp(seCorrect4.mp);
		releaseMp(seCorrect5.mp);
		releaseMp(seCorrect6.mp);
		releaseMp(seCorrect7.mp);
		releaseMp(seCorrect8.mp);
		releaseMp(seCorrect9.mp);
	}
	/**
	 * reset and release sit in separate try blocks, so a failing reset, for example on a null
	 * player, still lets release be attempted.
	 */
	private static void releaseMp(MediaPlayer mp) {
		try {
			mp.reset();
		} catch (Exception e) {
		}
		try {
			mp.release();
		} catch (Exception e) {
		}
	}
	private static Context sContext = null;
	
	public static SoundPool SP = null;
	
	public static MediaPlayerWrapper bgmGame;
	public static MediaPlayerWrapper bgmGame2;
	public static MediaPlayerWrapper bgmGame3;
	public static MediaPlayerWrapper bgmGame4;
	public static MediaPlayerWrapper bgmGame5;
	public static MediaPlayerWrapper bgmGame6;
	public static MediaPlayerWrapper seBtnPositive;
	public static MediaPlayerWrapper seBtnNegative;
	public static MediaPlayerWrapper seBtnError;
	public static MediaPlayerWrapper seCoin;
	public static MediaPlayerWrapper seUp;
	public static MediaPlayerWrapper seDown;
	public static MediaPlayerWrapper seStart;
	public static MediaPlayerWrapper seCountDown;
	public static MediaPlayerWrapper seCorrect1;
	public static MediaPlayerWrapper seCorrect2;
	public static MediaPlayerWrapper seCorrect3;
	public static MediaPlayerWrapper seCorrect4;
	public static MediaPlayerWrapper seCorrect5;
	public static MediaPlayerWrapper seCorrect6;
	public static MediaPlayerWrapper seCorrect7;
	public static MediaPlayerWrapper seCorrect8;
	public static MediaPlayerWrapper seCorrect9;
	public static MediaPlayerWrapper seCorrect;
	
	public static _SP op;
	public static _SP puzzleTouch;
	public static _SP puzzleDisappear;
	
	public static _SP atkToBaseSound;
	public static _SP atkToBaseSound2;
	public static _SP atkToBaseSound3;
	public static _SP atkSound0;
	public static _SP atkSound1;
	public static _SP atkSound2;
	public static _SP atkSound3;
	public static _SP atkSound4;
	public static _SP atkSound5;
	public static _SP atkSound6;
	public static _SP atkSound7;
	public static _SP atkSound8;
	public static _SP atkSound9;
	public static _SP atkSound10;
	public static _SP atkSound11;
	public static _SP atkSound12;
	public static _SP atkSound13;
	public static _SP atkSound14;
	
	public static _SP seSkillUse;
	public static _SP seSkill1;
	public static _SP seSkill2;
	public static _SP seSkill3;
	public static _SP seSkill4;
	public static _SP seSkill6;
	public static _SP seDisappear;
	
	/**
	 * Holds one MediaPlayer; every method catches and prints any exception, including the one from
	 * a null player.
	 */
	public static class MediaPlayerWrapper {
		public MediaPlayer mp = null;
		public MediaPlayerWrapper(MediaPlayer mp) {
			this.mp = mp;
		}
		public void setLoop() {
			try {
				mp.setLooping(true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Seeking to 0 first makes every start play from the beginning, even if the clip is paused
		 * or mid-play.
		 */
		public void start() {
			try {
				mp.seekTo(0);
				mp.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void stop() {
			try {
				// A stopped MediaPlayer must be prepared again before it can start. Preparing
				// here, synchronously, keeps start() usable on the next call.
				mp.stop();
				mp.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		public void pause() {
			try {
				// pause is only called while playing, which avoids pausing a player that is
				// already stopped or finished.
				if (mp.isPlaying()) {
					mp.pause();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * After reset the player has no data source, so start() and stop() fail and only print
		 * until the player is set up again.
		 */
		public void reset() {
			try {
				mp.reset();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Wraps one pool sample id returned by SoundPool.load.
	 */
	public static final class _SP {
		private int mSoundId;
		public _SP(int soundId) {
			mSoundId = soundId;
		}
		/**
		 * Scales the volume by the current music volume: at 5 of a maximum of 15, both channels
		 * get 0.333. Plays at priority 1 with no loop and normal rate. Returns the pool's stream
		 * id, or 0 when sound is off or playback fails.
		 */
		public int play() {
			if (PrefDAO.getSoundEnabled(sContext)) {
				try{
					systemVolume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
					float rate = ((float)systemVolume) / ((float)maxVolume);
					return SP.play(mSoundId, rate, rate, 1, 0, 1f);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return 0;
		}
		/**
		 * Steps the volume of stream playId down through 0.8, 0.6, 0.4, 0.2 and 0.0 with a 50 ms
		 * sleep after each step, then pauses the stream. This blocks the calling thread for about
		 * 250 ms, and the method always returns 0.
		 */
		public int playFade(int playId) {
			if (PrefDAO.getSoundEnabled(sContext)) {
				try{
					for (int i = 1; i <= 5; i += 1) {
						SP.setVolume(playId, ((float)(10 - (i*2))) / 10,((float)(10 - (i*2))) / 10);
						Thread.sleep(50);
					}
					SP.pause(playId);
					return 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return 0;
		}
		/**
		 * Skipped entirely when the sound preference is off.
		 */
		public void pause(int playId) {
			if (PrefDAO.getSoundEnabled(sContext)) {
				try{
					SP.pause(playId);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
