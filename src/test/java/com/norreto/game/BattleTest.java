/*
 * Drives the battle tab from start to end under Robolectric. Each test starts the activity through
 * Host, taps views by their id names, answers the latest AlertDialog, runs GameSurface frames
 * through the HostSurface shadow and checks the values saved in PrefDAO. The helpers reach private
 * game state by reflection through f, set and field. The board helpers treat the puzzle as 30
 * pieces in rows of six, placed by their index field. Saved values last across open calls within a
 * test, so an earlier battle or a PrefDAO write shapes what the next open shows.
 */
package com.norreto.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.norreto.game.db.PrefDAO;
import com.norreto.game.view.game.GameSurface;
import com.norreto.game.view.game.TowerDefense.TDData;
import com.norreto.game.view.game.TowerDefense.TDPlayer;
import com.norreto.hamster.Host;
import com.norreto.hamster.HostSurface;
import com.norreto.hamster.MainActivity;
import com.norreto.hamster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The battle tab from the start: area map, ham ball, area dialogs, stage list, starting a stage,
 * the battle (GameSurface driven through HostSurface frames and touches) and the result.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BattleTest {
	/**
	 * open sets a. frames fills host and gs, keeping the last GameSurface it runs, so any helper
	 * that uses gs needs frames to have run after the battle started.
	 */
	private MainActivity a;
	private HostSurface host;
	private GameSurface gs;

	// ---- jobs ----

	@Test
	public void areaMapShowsReachableAreasStaminaAndHintOnce() throws Exception {
		open();
		assertEquals("记住操作方式", title());
		tick();
		// A new save starts at full stamina, so the label reads 10/10 and the gauge has its full
		// width of 119.
		assertEquals("10/10", text("area_stamina_label"));
		assertEquals("MAX", text("area_ato_label"));
		assertEquals(119, Host.view(a, "area_stamina_gauge").getLayoutParams().width);
		// the map is twice the screen wide and scrolls to its right half
		HorizontalScrollView s = (HorizontalScrollView) Host.view(a, "area_scroll");
		assertEquals(320, s.getWidth());
		s.scrollTo(320, 0);
		assertEquals(320, s.getScrollX());
		// The tab is left and entered again after the dialog record is reset, which proves the
		// hint dialog is not shown a second time.
		Host.tap(a, "tab_2");
		ShadowAlertDialog.reset();
		Host.tap(a, "tab_1");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void hamBallNeedsBallsAndIsSetOnce() throws Exception {
		open();
		Host.tap(a, "area_ham_ball_btn");
		assertEquals("没有仓鼠球。", title());
		// With two balls, the prompt counts them. Confirming uses one and marks the ball as in
		// use, and after that the button ignores taps.
		PrefDAO.setValueWithKey(a, "SAVED_KEY_ITEM_0", 2);
		Host.tap(a, "area_ham_ball_btn");
		assertEquals("仓鼠球剩余2个", title());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, PrefDAO.getValueWithKey(a, "SAVED_KEY_ITEM_0"));
		assertEquals(1, PrefDAO.getValueWithKey(a, "SAVED_KEY_IS_USE_HAMBALL"));
		assertEquals("×1", text("area_ham_ball_count_lbl"));
		assertTrue(shows("area_ham_ball_btn", R.drawable.btn_ball_on));
		ShadowAlertDialog.reset();
		Host.tap(a, "area_ham_ball_btn");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void unfinishedBattleIsOfferedAgain() throws Exception {
		open();
		startStage(1, 0);
		// The running battle left CURRENT_FUEL at 1, which is what makes the new start offer to
		// resume. The negative answer drops it to 0, so the test sets it back to 1 to get the
		// offer again.
		open(); // started again while the battle was running
		assertEquals("战斗中断了。", title());
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, PrefDAO.getValueWithKey(a, "SAVED_KEY_CURRENT_FUEL"));
		PrefDAO.setValueWithKey(a, "SAVED_KEY_CURRENT_FUEL", 1);
		revisit();
		press(AlertDialog.BUTTON_POSITIVE);
		frames(10);
		assertEquals(1, f(gs, "stageId"));
	}

	@Test
	public void reviewPromptEveryThirdVisitGivesTheRareCharacter() throws Exception {
		// The prompt needs a player who can reach stage 7 and has zukan items 1 to 3 shown. It
		// appears on the third visit to the tab: the open and then two revisits.
		canGo(7);
		for (int i = 1; i <= 3; i++) PrefDAO.setShowZukanItem(app(), i, true);
		open();
		assertNotEquals("★获得稀有角色★", title());
		revisit();
		assertNotEquals("★获得稀有角色★", title());
		revisit();
		assertEquals("★获得稀有角色★", title());
		press(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(997, r.requestCode);
		assertEquals(a.getString(R.string.review_url), r.intent.getDataString());
		assertEquals(View.INVISIBLE, Host.view(a, "zukan_new_image").getVisibility());
		// Feeding back the result for request 997 runs MainActivity.onActivityResult, which grants
		// item 8 and turns on the new mark on the home screen.
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		assertEquals(1, PrefDAO.getValueWithKey(a, "SAVED_KEY_REVIEWD"));
		assertEquals(1, PrefDAO.getCharaLv(a, 8));
		assertTrue(PrefDAO.isSavedItem(a, 8));
		assertEquals(View.VISIBLE, Host.view(a, "zukan_new_image").getVisibility());
	}

	@Test
	public void stageListShowsTheAreasReachableStages() throws Exception {
		open();
		Host.tap(a, "map_button1");
		assertEquals("1/3", text("stage_list_header_progress"));
		// A fresh save reaches only stage 1, so area 1 lists one row out of its three stages.
		assertEquals(1, list().getChildCount());
		assertRow(0, "PRACTICE", "先来练习一下拼图吧。", false, true, false);
		assertEquals("耐力:1", ((TextView) list().findViewById(R.id.stage_stamina_label)).getText().toString());
		Host.tap(a, "stage_list_close_button");
		assertNull(Host.view(a, "listview_stage_list"));
	}

	@Test
	public void tutorialStageSpendsStaminaAndShowsItsHelpBeforeTheBattle() throws Exception {
		open();
		Host.tap(a, "map_button1");
		row(0).performClick();
		Host.idle();
		assertEquals("PRACTICE", title());
		press(AlertDialog.BUTTON_POSITIVE);
		// Confirming costs the row's one stamina, from 10 to 9, and records the stage as the
		// current battle before the help pages appear.
		assertEquals(9, PrefDAO.getValueWithKey(a, "SAVED_KEY_CURRENT_STAMINA"));
		assertEquals(1, PrefDAO.getValueWithKey(a, "SAVED_KEY_CURRENT_FUEL"));
		assertEquals(1, PrefDAO.getValueWithKey(a, "SAVED_KEY_CURRENT_STAGE_ID"));
		assertTrue(PrefDAO.isStageChallenged(a, 1));
		assertTrue(shows("help_full_image1", R.drawable.help1_1));
		// Three taps take the help past its last page and remove the image.
		Host.tap(a, "help_full_image1");
		assertTrue(shows("help_full_image1", R.drawable.help1_2));
		Host.tap(a, "help_full_image1");
		Host.tap(a, "help_full_image1");
		assertNull(Host.view(a, "help_full_image1"));
		frames(10);
		assertEquals(1, f(gs, "stageId"));
	}

	@Test
	public void battleCountsDownChainsSpawnUnitsAndTheFallenBaseEndsIt() throws Exception {
		open();
		startStage(1, 0);
		frames(100);
		chain(nodes().subList(0, 2));
		// touchedCount stays -1 while the countdown runs, so the drag after 100 frames picks up no
		// piece.
		assertEquals("no pieces during the countdown", -1, f(gs, "touchedCount"));
		frames(250);
		List<Object> path = longest();
		// Shorter chains are played until the board offers a path of at least three pieces,
		// waiting 210 frames after each chain.
		for (; path.size() < 3; path = longest()) {
			chain(path);
			frames(210);
		}
		int colour = colour(path.get(0));
		chain(path);
		frames(2);
		List<?> units = (List<?>) f(gs, "players");
		assertFalse(units.isEmpty());
		// Every unit on the field after the chain carries the colour of the chained pieces.
		for (Object u : units) assertEquals(colour, ((TDPlayer) u).playerId);
		boolean[] seen = play();
		assertTrue("an enemy came", seen[0]);
		assertTrue("a unit died", seen[1]);
		assertEquals(1, PrefDAO.getValueWithKey(a, "SAVED_KEY_CURRENT_STAGE_WIN"));
		assertTrue(text("result_description").startsWith("[PRACTICE]，战胜此对手！"));
		// Winning stage 1 raises the reachable stage from 1 to 2 and marks the stage as cleared.
		assertEquals(2, reachable());
		assertTrue(PrefDAO.isStageClear(a, 1));
		// the fallen base still shakes and smokes
		assertFalse(gs.smokes.isEmpty());
		assertNotEquals(760f, ((PointF) f(f(gs, "enemyBase"), "pos")).x, 0.1f);
	}

	@Test
	public void lostBattlePaysRewardShowsHintAndReturnsToTheMap() throws Exception {
		open();
		startStage(1, 0);
		frames(10);
		// The touch at 150,10 opens the pause menu, and the touch at 240,460 then brings up the
		// give-up question.
		touch(MotionEvent.ACTION_DOWN, 150, 10);
		touch(MotionEvent.ACTION_DOWN, 240, 460);
		assertEquals("要放弃吗？", title());
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, PrefDAO.getValueWithKey(a, "SAVED_KEY_CURRENT_STAGE_WIN"));
		// A new save holds 3000 money, so the reward for the lost battle lies between 80 and 99.
		int money = PrefDAO.getMoney(a) - 3000;
		assertTrue(money + "", money >= 80 && money < 100);
		assertTrue(text("result_description").startsWith("将圆球以横向"));
		assertEquals(0, PrefDAO.getValueWithKey(a, "SAVED_KEY_CURRENT_FUEL"));
		assertEquals(1, reachable());
		assertFalse(PrefDAO.isStageClear(a, 1));
		Host.tap(a, "game_result_close_button");
		assertNull(Host.view(a, "result_description"));
		// Closing the result returns to the map. The map's music is the tab view's mBgm, read
		// through group, and it plays again.
		assertTrue(((android.media.MediaPlayer) f(group(), "mBgm")).isPlaying());
	}

	@Test
	public void areaMusicComesBackAfterAPauseAndTheBattleKeepsItsPaceAfterTheAppWasAway() throws Exception {
		open();
		android.app.Instrumentation in = new android.app.Instrumentation();
		// Instrumentation calls the activity's onPause and onResume directly, and MainActivity
		// passes them on to its current view.
		in.callActivityOnPause(a);
		assertFalse(((android.media.MediaPlayer) f(group(), "mBgm")).isPlaying());
		in.callActivityOnResume(a);
		assertTrue(((android.media.MediaPlayer) f(group(), "mBgm")).isPlaying());
		startStage(1, 0);
		frames(10);
		// After 5000 ms away, 50 frames must still take at least 490 ms, so the game does not run
		// the missed time in one burst.
		Host.idleFor(5000);
		long t = SystemClock.uptimeMillis();
		frames(50);
		assertTrue("50 frames of 10 ms, not a burst", SystemClock.uptimeMillis() - t >= 490);
	}

	// ---- rules ----

	@Test
	public void areasAppearWhenTheirFirstStageIsReachable() throws Exception {
		open();
		// Each pair is a reachable stage and the highest area button shown. For example, stage 6
		// shows buttons 1 to 3 and hides 4 to 12, and button 0 appears only past stage 15.
		int[][] cases = { { 3, 1 }, { 4, 2 }, { 6, 3 }, { 15, 12 }, { 16, 12 } };
		for (int[] c : cases) {
			canGo(c[0]);
			Host.tap(a, "map_button1");
			Host.tap(a, "stage_list_close_button");
			for (int i = 1; i <= 12; i++)
				assertEquals(c[0] + "/" + i, i <= c[1] ? View.VISIBLE : View.GONE, Host.view(a, "map_button" + i).getVisibility());
			assertEquals(c[0] > 15 ? View.VISIBLE : View.GONE, Host.view(a, "map_button0").getVisibility());
		}
	}

	@Test
	public void staminaRecoversPerIntervalKeepsTheRestAndStopsAtMax() throws Exception {
		open();
		tick();
		// the game's clock: a full gauge keeps the last recovery at now
		double now = PrefDAO.getLastStaminaRecoverTime(a);
		PrefDAO.setValueWithKey(a, "SAVED_KEY_CURRENT_STAMINA", 3);
		// 750000 ms is two intervals of 300000 plus 150000. That fits the asserted 5/10 and about
		// 02:30 left, and the gauge drops from 119 to 59.
		PrefDAO.setLastStaminaRecoverTime(a, now - 750000);
		tick();
		assertEquals("5/10", text("area_stamina_label"));
		assertTrue(text("area_ato_label").matches("还剩 02:(2\\d|30)"));
		assertEquals(59, Host.view(a, "area_stamina_gauge").getLayoutParams().width);
		PrefDAO.setValueWithKey(a, "SAVED_KEY_CURRENT_STAMINA", 9);
		// 1050000 ms would give three more points, but stamina stops at 10 and the label goes back
		// to MAX.
		PrefDAO.setLastStaminaRecoverTime(a, now - 1050000);
		tick();
		tick();
		assertEquals("10/10", text("area_stamina_label"));
		assertEquals("MAX", text("area_ato_label"));
	}

	@Test
	public void stageListMarksClearedNewWeakAndJoinedStagesAndTheIslandListsAllSpecialStages() throws Exception {
		canGo(16);
		PrefDAO.setStageClear(app(), 1, true);
		PrefDAO.setStageChallenged(app(), 1, true);
		PrefDAO.setSavedItem(app(), 4, true);
		open();
		Host.tap(a, "map_button1");
		assertEquals("3/3", text("stage_list_header_progress"));
		assertRow(0, "PRACTICE", "先来练习一下拼图吧。", true, false, false);
		assertRow(2, "草原深处", "※已经成为伙伴了。", false, true, false);
		Host.tap(a, "stage_list_close_button");
		Host.tap(a, "map_button2");
		assertRow(0, "向日葵田", "学习属性相克吧。", false, true, true);
		Host.tap(a, "stage_list_close_button");
		// Button 0 opens the special stages, whose header shows no progress count.
		Host.tap(a, "map_button0");
		assertEquals("奖励诸岛", text("stage_list_header_title"));
		assertEquals("", text("stage_list_header_progress"));
		assertEquals(2, list().getChildCount());
		assertRow(1, "西之岛", "强敌出没的小岛。", false, false, true);
	}

	@Test
	public void shortStaminaOffersTheShareAndOtherStagesStartWithoutHelp() throws Exception {
		open();
		PrefDAO.setValueWithKey(a, "SAVED_KEY_CURRENT_STAMINA", 0);
		Host.tap(a, "map_button1");
		row(0).performClick();
		Host.idle();
		// With no stamina, starting the stage asks for one point. Its positive button starts the
		// share activity with request code 999, and that result refills stamina to the maximum of
		// 10.
		assertEquals("需要1耐力", title());
		press(AlertDialog.BUTTON_POSITIVE);
		ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(999, r.requestCode);
		assertTrue(r.intent.getDataString().startsWith("twitter://post?message="));
		shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
		assertEquals(10, PrefDAO.getValueWithKey(a, "SAVED_KEY_CURRENT_STAMINA"));
		PrefDAO.setValueWithKey(a, "SAVED_KEY_CURRENT_STAMINA", 0);
		// checkActivities(true) makes Robolectric fail a start that no activity resolves, so the
		// second share attempt ends in the error dialog.
		shadowOf(a.getApplication()).checkActivities(true);
		row(0).performClick();
		Host.idle();
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("错误", title());
		// a special stage: no help, no challenged mark
		PrefDAO.setValueWithKey(a, "SAVED_KEY_CURRENT_STAMINA", 10);
		canGo(16);
		Host.tap(a, "stage_list_close_button");
		startStage(0, 0);
		assertNull(Host.view(a, "help_full_image1"));
		// A special stage costs 3 stamina, from 10 to 7, and leaves stage 1 unchallenged.
		assertEquals(7, PrefDAO.getValueWithKey(a, "SAVED_KEY_CURRENT_STAMINA"));
		assertFalse(PrefDAO.isStageChallenged(a, 1));
		frames(10);
		assertTrue((boolean) f(gs, "isSp"));
	}

	@Test
	public void chainNeedsSameColourNeighboursAndRefillsFromAbove() throws Exception {
		open();
		startStage(1, 0);
		frames(350);
		Object[] g = grid();
		// a piece with a same-colour piece apart from it and a neighbour of another colour
		int c = -1, far = -1, other = -1;
		// Finds the first piece c that has both a same-colour piece out of reach and a neighbour
		// of another colour. Those three pieces make a chain that the game must reject.
		for (int i = 0; i < 30 && (far < 0 || other < 0); i++) {
			c = i;
			far = other = -1;
			for (int j = 0; j < 30; j++) {
				if (j != i && !near(i, j) && colour(g[j]) == colour(g[i])) far = j;
				if (near(i, j) && colour(g[j]) != colour(g[i])) other = j;
			}
		}
		String before = board();
		chain(Arrays.asList(g[c], g[far], g[other]));
		frames(2);
		assertEquals("a lone piece stays", before, board());
		List<Object> path = longest();
		int top = 30;
		for (Object n : path) top = Math.min(top, (int) f(n, "index"));
		// This is the piece one row above the path's topmost piece. After the chain it must have
		// fallen, so its index grows.
		Object above = top >= 6 ? g[top - 6] : null;
		Object td = f(gs, "tdData");
		int col = colour(path.get(0));
		chain(path);
		frames(2);
		// The chain spends the gauge and charges, by one turn, the skill stored under the key
		// colour minus 1.
		assertTrue((int) f(td, "friendAtkGauge") < 3);
		assertEquals(1, f(skills(td).get(col - 1), "skillCurrentTurn"));
		if (above != null) assertTrue((int) f(above, "index") > top - 6);
		// Refilled pieces start above their target and settle on it within 80 frames.
		for (Object n : path) assertTrue(((PointF) f(n, "currentPos")).y < ((PointF) f(n, "targetPos")).y);
		frames(80);
		for (Object n : nodes()) assertEquals(f(n, "targetPos"), f(n, "currentPos"));
	}

	@Test
	public void damageFollowsColourWeakPointsOnlyWhereTheStageHasThem() throws Exception {
		canGo(4);
		open();
		// Area 2's stage has weak points, so the three colours take different damage. Area 1's
		// stage takes the same 8 from each.
		assertArrayEquals(new int[] { 18, 0, 8 }, hits(2));
		open();
		assertArrayEquals(new int[] { 8, 8, 8 }, hits(1));
	}

	@Test
	public void chargedSkillsRecolourHealHoldTheGaugeStopAndHitEnemies() throws Exception {
		canGo(2);
		PrefDAO.setCharaLv(app(), 4, 1);
		PrefDAO.setCharaLv(app(), 5, 1);
		PrefDAO.setPartyIds(app(), new ArrayList<>(Arrays.asList(1, 2, 3, 4, 5)));
		open();
		startStage(1, 1);
		frames(350);
		Object td = f(gs, "tdData");
		assertFalse("not charged yet", skill(0));
		// Every skill is charged by setting its current turn to the turn it needs.
		for (int i = 0; i < 5; i++) set(skills(td).get(i), "skillCurrentTurn", f(skills(td).get(i), "skillNeedTurn"));
		set(td, "friendHp", 100);
		TDPlayer e = enemy(td, 600);
		assertTrue(skill(0));
		for (Object n : nodes()) assertEquals(1, f(n, "puzzleId"));
		assertTrue(skill(1));
		// Skill 1 heals 50 here, from 100 to 150.
		assertEquals(150, f(td, "friendHp"));
		assertTrue(skill(2));
		set(td, "friendAtkGauge", 0);
		frames(4);
		// Skill 2 brings the zeroed gauge back to its maximum within 4 frames.
		assertEquals(f(td, "friendAtkGaugeMax"), f(td, "friendAtkGauge"));
		assertTrue(skill(3));
		// Skill 3 holds the enemy placed at 600 still for 20 frames. Skill 4 then hits it for 9 of
		// its 30 hp.
		float x = e.pos.x;
		frames(20);
		assertEquals(x, e.pos.x, 0.01);
		assertTrue(skill(4));
		assertEquals(30 - 9, e.hp);
	}

	@Test
	public void pauseFreezesDoubleSpeedAndAutoCameraActAndDraggingScrolls() throws Exception {
		open();
		startStage(1, 0);
		frames(130);
		Object td = f(gs, "tdData");
		assertEquals(-200f, f(td, "currentPosX"));
		touch(MotionEvent.ACTION_DOWN, 100, 50);
		// A drag of 50 screen units to the right moves currentPosX by the same 50.
		touch(MotionEvent.ACTION_MOVE, 150, 50);
		assertEquals(-150f, f(td, "currentPosX"));
		touch(MotionEvent.ACTION_DOWN, 150, 10);
		int g = (int) f(td, "friendAtkGauge");
		// While the game is paused, the gauge does not move for 20 frames.
		frames(20);
		assertEquals(g, f(td, "friendAtkGauge"));
		touch(MotionEvent.ACTION_DOWN, 120, 130);
		touch(MotionEvent.ACTION_DOWN, 200, 130);
		touch(MotionEvent.ACTION_DOWN, 50, 460);
		frames(20);
		int updates = (int) f(td, "friendAtkGauge") - g;
		assertEquals(20, updates);
		// After the menu taps, the gauge rose 20 in 20 frames and the camera moved 2 for each
		// rise, from -150 to -110.
		assertEquals(-150f + 2 * updates, f(td, "currentPosX"));
	}

	@Test
	public void hamBallWinSurelyGainsTheCharacterAndSpecialStagesNeverAdvance() throws Exception {
		canGo(3);
		PrefDAO.setValueWithKey(app(), "SAVED_KEY_ITEM_0", 1);
		for (int i = 1; i <= 3; i++) PrefDAO.setShowZukanItem(app(), i, true);
		open();
		Host.tap(a, "area_ham_ball_btn");
		press(AlertDialog.BUTTON_POSITIVE);
		// Row 2 of area 1 is stage 3, and the ball makes sure its character 4 joins.
		startStage(1, 2);
		frames(350);
		play();
		assertTrue(text("result_description").endsWith("G入手！\n黄仓鼠成为了伙伴。"));
		assertEquals("黄仓鼠成为了伙伴！", text("result_get_comment"));
		assertEquals(1, PrefDAO.getCharaLv(a, 4));
		assertTrue(PrefDAO.isSavedItem(a, 4));
		assertEquals(0, PrefDAO.getValueWithKey(a, "SAVED_KEY_IS_USE_HAMBALL"));
		assertEquals(View.VISIBLE, Host.view(a, "zukan_new_image").getVisibility());
		assertTrue(PrefDAO.isStageClear(a, 3));
		Host.tap(a, "game_result_close_button");
		assertEquals(View.VISIBLE, Host.view(a, "map_button2").getVisibility());
		canGo(16);
		for (int i = 1; i <= 3; i++) PrefDAO.setCharaLv(a, i, 5);
		startStage(0, 0);
		frames(350);
		play();
		assertTrue(text("result_description").startsWith("[东之岛]，战胜此对手！"));
		assertEquals(16, reachable());
		assertFalse(PrefDAO.isStageClear(a, 1));
	}

	// ---- helpers ----

	private static android.content.Context app() {
		return org.robolectric.RuntimeEnvironment.getApplication();
	}

	private void open() {
		// Clears the host left by an earlier activity; gs keeps its old value until frames runs.
		// start_button leaves the title and tab_1 opens the battle tab.
		host = null;
		a = Host.start();
		Host.tap(a, "start_button");
		Host.tap(a, "tab_1");
	}

	private static void canGo(int stage) {
		PrefDAO.setValueWithKey(app(), "SAVED_KEY_CURRENT_CAN_GO_STAGE_ID", stage);
	}

	private static int reachable() {
		return PrefDAO.getValueWithKey(app(), "SAVED_KEY_CURRENT_CAN_GO_STAGE_ID");
	}

	/** leaves the battle tab and comes back */
	private void revisit() {
		Host.tap(a, "tab_2");
		Host.tap(a, "tab_1");
	}

	private String title() {
		// Returns null when no dialog has been shown since the last ShadowAlertDialog.reset.
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return d == null ? null : shadowOf(d).getTitle().toString();
	}

	private void press(int which) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(which).performClick();
		Host.idle();
	}

	private String text(String id) {
		return ((TextView) Host.view(a, id)).getText().toString();
	}

	private boolean shows(String id, int drawable) {
		// sameAs compares pixels, so a freshly decoded copy of the drawable matches the shown
		// bitmap.
		return ((BitmapDrawable) ((ImageView) Host.view(a, id)).getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeResource(a.getResources(), drawable));
	}

	/** the stamina labels update on a 500 ms timer of their own */
	private void tick() throws InterruptedException {
		// Sleeping 600 ms covers one 500 ms tick of the label timer.
		Thread.sleep(600);
		Host.idle();
	}

	private ListView list() {
		// The list is laid out before use so that its child rows can be read.
		Host.layout(a);
		return (ListView) Host.view(a, "listview_stage_list");
	}

	private View row(int i) {
		return list().getChildAt(i).findViewById(R.id.background_stage_listview);
	}

	private void assertRow(int i, String title, String desc, boolean clear, boolean isNew, boolean weak) {
		View r = list().getChildAt(i);
		assertEquals(title, ((TextView) r.findViewById(R.id.stage_title_label)).getText().toString());
		assertEquals(desc, ((TextView) r.findViewById(R.id.stage_desc_label)).getText().toString());
		// A mark counts as shown when its layout width is above 0.
		assertEquals(clear, r.findViewById(R.id.stage_list_clear_image).getLayoutParams().width > 0);
		assertEquals(isNew, r.findViewById(R.id.stage_list_new_image).getLayoutParams().width > 0);
		assertEquals(weak, r.findViewById(R.id.stage_list_weak_point).getLayoutParams().width > 0);
	}

	/** taps an area and one of its rows, confirms, and closes a tutorial's help */
	private void startStage(int area, int i) {
		Host.tap(a, "map_button" + area);
		row(i).performClick();
		Host.idle();
		press(AlertDialog.BUTTON_POSITIVE);
		// Only tutorial stages show the help, so the close button is tapped only when it is
		// present.
		if (Host.view(a, "help_full_close_button") != null) Host.tap(a, "help_full_close_button");
	}

	private Object group() throws Exception {
		// MainActivity.mCurrentView is the home group, and that group's own mCurrentView is the
		// tab view that holds mBgm.
		return f(f(a, "mCurrentView"), "mCurrentView");
	}

	/** shows the given frames of the battle, then hides the surface (as when the app goes to the background) */
	private void frames(int n) {
		// Each run gets 10 ms per frame plus 1000 as its second argument. For example, 25 frames
		// give 1250.
		for (HostSurface h : Host.runSurfaces(a, n, 10L * n + 1000))
			if (h.holder.callbacks.get(0) instanceof GameSurface) {
				host = h;
				gs = (GameSurface) h.holder.callbacks.get(0);
			}
	}

	private void touch(int action, float x, float y) {
		// The down time and the event time are both now. The event goes straight to the surface
		// and is recycled afterwards.
		MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
		gs.dispatchTouchEvent(e);
		e.recycle();
	}

	/** drags over the pieces (centres in design units, the screen is half of them) */
	private void chain(List<?> path) throws Exception {
		// The first piece is pressed and each later piece is dragged to. The release at 0,0 ends
		// the chain wherever the finger was.
		int action = MotionEvent.ACTION_DOWN;
		for (Object n : path) {
			PointF p = (PointF) f(n, "currentPos");
			touch(action, p.x / 2, p.y / 2);
			action = MotionEvent.ACTION_MOVE;
		}
		touch(MotionEvent.ACTION_UP, 0, 0);
	}

	private List<?> nodes() throws Exception {
		return (List<?>) f(gs, "puzzleNodes");
	}

	private static int colour(Object node) throws Exception {
		return (int) f(node, "puzzleId");
	}

	private Object[] grid() throws Exception {
		Object[] g = new Object[30];
		// Each node goes to the slot of its index, so g[6 * row + column] is the piece at that
		// cell.
		for (Object n : nodes()) g[(int) f(n, "index")] = n;
		return g;
	}

	private String board() throws Exception {
		StringBuilder b = new StringBuilder();
		// Writes one digit per cell in index order, so two boards can be compared as strings.
		for (Object n : grid()) b.append(colour(n));
		return b.toString();
	}

	/** the longest same-colour path of neighbours on the board (up to six pieces) */
	private List<Object> longest() throws Exception {
		Object[] g = grid();
		List<Object> best = new ArrayList<>();
		// Starts a depth-first search from every piece. best keeps the first path found with the
		// greatest length.
		for (int i = 0; i < 30; i++) longest(g, i, new ArrayList<>(Arrays.asList(g[i])), best);
		return best;
	}

	private void longest(Object[] g, int at, List<Object> p, List<Object> best) throws Exception {
		if (p.size() > best.size()) {
			best.clear();
			best.addAll(p);
		}
		// Six pieces is the cap: a path that reaches it is kept but not extended.
		if (p.size() >= 6) return;
		for (int j = 0; j < 30; j++) {
			if (p.contains(g[j]) || !near(at, j) || colour(g[j]) != colour(g[at])) continue;
			p.add(g[j]);
			longest(g, j, p, best);
			p.remove(p.size() - 1);
		}
	}

	/** double speed (pause menu), then the longest chain whenever the gauge is full, until the result */
	private boolean[] play() throws Exception {
		touch(MotionEvent.ACTION_DOWN, 150, 10);
		touch(MotionEvent.ACTION_DOWN, 120, 130);
		touch(MotionEvent.ACTION_DOWN, 50, 460);
		boolean[] seen = new boolean[2];
		// Frames run in steps of 25 up to 20000. The flags record whether an enemy or a dead unit
		// was ever seen.
		for (int n = 0; Host.view(a, "result_description") == null; n += 25) {
			assertTrue(n < 20000);
			frames(25);
			for (Object o : (List<?>) f(gs, "players")) seen[0] |= !((TDPlayer) o).isFriend;
			seen[1] |= !gs.deads.isEmpty();
			Object td = f(gs, "tdData");
			if ((int) f(gs, "mStatus") == 1 && (int) f(td, "friendAtkGauge") >= (int) f(td, "friendAtkGaugeMax")) chain(longest());
		}
		return seen;
	}

	/** an enemy (hp 30, green) at x on the battle field */
	private TDPlayer enemy(Object td, float x) throws Exception {
		// The unit is built on gs and tdData and then placed at y 100. Adding it to players puts
		// it on the field.
		TDPlayer e = new TDPlayer(gs, 1, 30, 5, 40, false, 0.8f, 0, 0, 0, 1, (TDData) td, 100, 100, 0, 0.5f, 3);
		e.pos = new PointF(x, 100);
		@SuppressWarnings("unchecked")
		List<Object> players = (List<Object>) f(gs, "players");
		players.add(e);
		return e;
	}

	/** hp lost by green, blue and red enemies (defence 12) hit by a red unit of attack 20 */
	private int[] hits(int area) throws Exception {
		startStage(area, 0);
		frames(10);
		Object td = f(gs, "tdData");
		int[] lost = new int[3];
		int[] colours = { 3, 2, 1 };
		// The attacker is made once. Each of the three enemies is placed at enemyLinePx with
		// defence 12 and hp 100, so the hp lost reads straight from e.hp.
		TDPlayer red = new TDPlayer(gs, 1, 40, 20, 30, true, 1f, 0, 0, 0, 1, (TDData) td, 100, 100, 0, 0.5f, 1);
		for (int k = 0; k < 3; k++) {
			TDPlayer e = enemy(td, (float) f(td, "enemyLinePx"));
			e.colorId = colours[k];
			e.defensePoint = 12;
			e.hp = 100;
			gs.onPlayerAtk(red);
			lost[k] = 100 - e.hp;
			assertEquals("knocked back", 20, e.huttobiCounter);
			((List<?>) f(gs, "players")).remove(e);
		}
		return lost;
	}

	/** taps party slot i's skill; true when it was used and the battle went on after the cut-in */
	private boolean skill(int i) throws Exception {
		// Slot i's skill button sits at x = 64 * i + 32 and y = 148, so slot 0 is at 32 and slot 4
		// at 288.
		touch(MotionEvent.ACTION_DOWN, 64 * i + 32, 148);
		touch(MotionEvent.ACTION_UP, 64 * i + 32, 148);
		boolean used = (int) f(gs, "mStatus") == 4;
		// 62 frames let the cut-in end before the status is read again.
		frames(62);
		return used && (int) f(gs, "mStatus") == 1;
	}

	private static android.util.SparseArray<?> skills(Object td) throws Exception {
		return (android.util.SparseArray<?>) f(td, "skills");
	}

	private static boolean near(int i, int j) {
		// The neighbours are the eight cells around i in a six-column grid. near(7, 0) is true,
		// and near(5, 6) is false because their columns differ by 5.
		return i != j && Math.abs(i / 6 - j / 6) <= 1 && Math.abs(i % 6 - j % 6) <= 1;
	}

	private static Object f(Object o, String name) throws Exception {
		return field(o, name).get(o);
	}

	private static void set(Object o, String name, Object v) throws Exception {
		field(o, name).set(o, v);
	}

	private static Field field(Object o, String name) {
		// Walks from the object's class up through its superclasses. A name found on none of them
		// ends in a NullPointerException once the walk passes Object.
		for (Class<?> c = o.getClass(); ; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				// setAccessible lets the tests read and write private fields.
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
	}
}
