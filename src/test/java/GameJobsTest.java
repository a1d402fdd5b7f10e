/*
 * Drives each job a player can start through the one running MIDlet, using key presses and direct
 * writes to its fields, then checks state, score, grid and tables. Every test in the class shares
 * the game that GameHarness starts, so each one first goes back to the menu or starts a new game.
 * The states the tests wait for are 1 play, 2 diamond bonus, 4 level start or clear, 6 life lost,
 * 7 and 9 game over, 10 menu, 11 paused and 12 boot cover.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/*
 * One test for each job the player starts, through the running MIDlet.
 */
public class GameJobsTest extends GameHarness{

	@Test
	public void startShowsBootCoverThenMenu(){
		// bootStates is static and grows each time a test class starts the MIDlet, so only its
		// last two entries belong to this start.
		assertEquals(Arrays.asList(12, 10), bootStates.subList(bootStates.size() - 2, bootStates.size()));
		assertEquals(0, game.canvas.imageSet);
	}

	@Test
	public void menuShowsTableAndOptionsAndRepeats() throws Exception{
		toMenu();
		// Jumping the frame counter to 220 moves the menu forward, where the buffer is expected to
		// be 90 wide. Key -7 is then pressed until frame 450, where the width becomes 96.
		game.frame = 220;
		waitFor(() -> game.frame > 226);
		assertEquals(90, game.canvas.bufferWidth);
		press(-7, () -> game.frame >= 450);
		waitFor(() -> game.frame > 452);
		assertEquals(96, game.canvas.bufferWidth);
		// The text moves until it is no further right than centred: with boardWidth 120 it stops
		// at x <= 12.
		waitFor(() -> game.canvas.textX <= (game.canvas.boardWidth - 96) / 2);
		// From frame 625 the counter must wrap back under 30, so the menu cycle repeats.
		game.frame = 625;
		waitFor(() -> game.frame < 30);
	}

	@Test
	public void newGameCarvesLevelOne() throws Exception{
		toMenu();
		// A nonzero score shows that a new game resets it.
		game.score = 1234;
		press('1', () -> game.state != 10);
		waitFor(() -> game.state == 4);
		assertEquals(0, game.score);
		assertEquals(0, game.levelNumber);
		assertEquals(2, game.lives);
		waitFor(() -> game.state == 1);
		// Pausing keeps the loop from changing the grid while its cells are counted.
		pause();
		int diamonds = 0;
		for (int[] column : game.canvas.grid) for (int cell : column) if (cell == 2) diamonds++;
		assertEquals(3, diamonds);
		assertEquals(7, game.canvas.levelSpawnCount);
		resume();
	}

	@Test
	public void playerWalksUntilBlockOrEdge() throws Exception{
		newGame();
		// The player starts at column 2 (x 24) and the block is at column 7, so walking right
		// stops at column 6 (x 72). The sleep then shows that it stays there.
		layRow(0, 0, 0, 0, 1);
		resume();
		press(pad(Canvas.RIGHT));
		waitFor(() -> game.player.x == 72);
		Thread.sleep(300);
		assertEquals(72, game.player.x);
		release();
		press(pad(Canvas.LEFT));
		waitFor(() -> game.player.x == 0);
		Thread.sleep(300);
		assertEquals(0, game.player.x);
		assertEquals(ROW * 12, game.player.y);
		release();
	}

	@Test
	public void pushedBlockSlidesAndCrushesEnemy() throws Exception{
		newGame();
		// The block at column 3 slides through the enemy at column 6 and stops at column 8, next
		// to the block at column 9. The crush pays 100 and lowers the enemy count from the 4 that
		// layRow set.
		layRow(1, 0, 0, 0, 0, 0, 1);
		enemyAt(6, ROW);
		resume();
		press(fire());
		waitFor(() -> game.canvas.grid[8][ROW] == 1);
		release();
		assertEquals(0, game.canvas.grid[3][ROW]);
		waitFor(() -> game.score == 100);
		assertFalse(game.players[1].active);
		assertEquals(3, game.canvas.enemyCount);
	}

	@Test
	public void breakingEggBlockRemovesSpawn() throws Exception{
		newGame();
		// Spawn entry 0 marks an egg in the block at column 3. Column 4 is blocked, so firing
		// breaks that block: its cell passes through 10 and then becomes 0.
		layRow(1, 1);
		game.canvas.spawnQueue[0][0] = 3;
		game.canvas.spawnQueue[0][1] = ROW;
		resume();
		press(fire());
		waitFor(() -> game.canvas.grid[3][ROW] == 10);
		waitFor(() -> game.canvas.grid[3][ROW] == 0);
		release();
		assertEquals(-1, game.canvas.spawnQueue[0][0]);
		assertEquals(1, game.canvas.grid[4][ROW]);
		waitFor(() -> game.score == 100);
	}

	@Test
	public void enemiesHatchChaseSpeedUpAndCostALife() throws Exception{
		newGame();
		waitFor(() -> game.players[1].hatchStep == 6);
		Player enemy = game.players[1];
		// Targets are cell corners: a player x of 30 gives 30 / 12 * 12 = 24.
		waitFor(() -> enemy.targetX == game.player.x / 12 * 12 && enemy.targetY == game.player.y / 12 * 12);
		// With an interval of 0 the speed-up comes at once, bringing speed 4 at level 2.
		game.canvas.speedUpInterval = 0;
		waitFor(() -> Player.speed == 4 && Player.speedLevel == 2);
		enemy.setPosition(game.player.x, game.player.y);
		waitFor(() -> game.state == 6);
	}

	@Test
	public void threeDiamondsStartBonusAndMakeEnemiesVulnerable() throws Exception{
		newGame();
		// The diamond at column 3 slides to column 7, next to the diamonds at 8 and 9, and the
		// three in a row start the bonus. The enemy waits in the far corner, out of the way.
		layRow(2, 0, 0, 0, 0, 2, 2, 1);
		Player enemy = enemyAt(0, 0);
		resume();
		press(fire());
		waitFor(() -> game.state == 2);
		release();
		waitFor(() -> game.state == 1);
		assertEquals(9900, game.score);
		assertEquals(4, enemy.mode);
		assertTrue(Player.vulnerableTicks > 0);
		enemy.setPosition(game.player.x, game.player.y);
		// Touching the vulnerable enemy adds 100, taking the score from 9900 to 10000, and play
		// goes on.
		waitFor(() -> game.score == 10000);
		assertFalse(enemy.active);
		assertEquals(1, game.state);
	}

	@Test
	public void levelClearPaysTimeBonusAndLoadsNextLevel() throws Exception{
		// 19 * 20 + 10 = 390 ticks, well under the 1200 that the rules test counts as a minute.
		// The bonus is 5000, and level two queues 8 spawns.
		clearLevelOne(19 * 20 + 10);
		assertEquals(5000, game.score);
		assertEquals(1, game.levelNumber);
		waitFor(() -> game.state == 1);
		assertEquals(8, game.canvas.levelSpawnCount);
	}

	@Test
	public void lastLifeLostEndsInMenuWhenScoreIsLow() throws Exception{
		newGame();
		layRow();
		// An enemy on the player's own cell costs a life straight away. The enemy is then reset to
		// the top-left cell.
		enemyAt(2, ROW);
		resume();
		waitFor(() -> game.state == 6);
		waitFor(() -> game.state == 1);
		assertEquals(1, game.lives);
		assertTrue(game.players[1].active);
		assertTrue(game.players[1].x < 12 && game.players[1].y < 12);
		layRow();
		// With no lives left and a score of 0, the game over returns to the menu without name
		// entry.
		game.lives = 0;
		enemyAt(2, ROW);
		resume();
		waitFor(() -> game.state == 7);
		waitFor(() -> game.state == 10);
	}

	@Test
	public void highScoreIsEnteredAndKept() throws Exception{
		newGame();
		layRow();
		game.lives = 0;
		game.score = 4321;
		enemyAt(2, ROW);
		resume();
		waitFor(() -> game.state == 9);
		// Each key is repeated until it takes effect. The letter picks expected here give the name
		// b9aaaa.
		press(pad(Canvas.UP), () -> game.letterPicks[0] == 11);
		press(pad(Canvas.RIGHT), () -> game.cursorPos == 1);
		press(pad(Canvas.DOWN), () -> game.letterPicks[1] == 9);
		press(fire(), () -> game.state == 10);
		assertEquals("b9aaaa", game.hiscores.getName(0));
		assertEquals(4321, game.hiscores.getScore(0));
		// The table is built again from the in-memory record store, so the entry must have been
		// saved, not only kept in the game.
		ScoreTable reloaded = new ScoreTable(10, "iceblox", "nobody");
		assertEquals("b9aaaa", reloaded.getName(0));
		assertEquals(4321, reloaded.getScore(0));
	}

	@Test
	public void pauseAndResumeKeepStateAndFrame() throws Exception{
		newGame();
		Thread.sleep(200);
		press(-6);
		waitFor(() -> game.state == 11);
		// The frame must stay within 5 of the paused value, so the counter does not run during the
		// 300 ms pause.
		int frame = game.pausedFrame;
		assertEquals(1, game.pausedState);
		Thread.sleep(300);
		resume();
		assertEquals(1, game.state);
		assertTrue(game.frame >= frame && game.frame < frame + 5);

		toMenu();
		game.frame = 700;
		pause();
		assertEquals(10, game.pausedState);
		resume();
		assertTrue(game.frame >= 700);

		// The host resumes a paused MIDlet with startApp: the one loop stays in state 11 until a key
		newGame();
		MIDletAccess host = MIDletBridge.getMIDletAccess(game);
		for (int i = 0; i < 2; i++){
			host.pauseApp();
			waitFor(() -> game.state == 11);
			host.startApp();
		}
		Thread.sleep(300);
		assertEquals(11, game.state);
		resume();
		assertEquals(1, game.state);
		// Repeated host pause and start calls must leave exactly one game-loop thread running.
		assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof IceBlox7650.GameLoop).count());
	}

	@Test
	public void cancelReturnsToMenu() throws Exception{
		newGame();
		press(-7);
		waitFor(() -> game.state == 10);
	}

	@Test
	public void soundKeyFlipsSoundAndGatesNotes() throws Exception{
		toMenu();
		// Clearing the sound object shows that a game started with sound off never creates it,
		// while key 2 turns sound on and a new game then does.
		game.canvas.noteSound = null;
		assertFalse(game.canvas.soundOn);
		newGame();
		assertNull(game.canvas.noteSound);
		toMenu();
		press('2', () -> game.canvas.soundOn);
		newGame();
		assertNotNull(game.canvas.noteSound);
		toMenu();
		press('2', () -> !game.canvas.soundOn);
	}

	@Test
	public void directionOnlyControlFiresOnFacedDirection() throws Exception{
		toMenu();
		// In direction-only mode, pressing RIGHT toward the blocked pair breaks the block at
		// column 3 (cell 10 or more). The setting is switched back off at the end because later
		// tests share the game.
		press('3', () -> game.directionOnly);
		newGame();
		layRow(1, 1);
		resume();
		press(pad(Canvas.RIGHT));
		waitFor(() -> game.canvas.grid[3][ROW] >= 10);
		release();
		toMenu();
		press('3', () -> !game.directionOnly);
	}
}
