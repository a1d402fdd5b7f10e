/*
 * Checks the rules the jobs depend on against a running game. These are the shape of a freshly
 * made level, whether a pushed piece moves, breaks or stays, how a push carries an egg's spawn,
 * that the diamond bonus starts only once a level, and the time limit on the level-clear bonus.
 * Each test sets up a row through GameHarness and then watches the grid, the spawn queue, the
 * state or the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;

/*
 * The rules the jobs rest on: the maze, pushing against breaking, the bonus and the time bonus.
 */
public class GameRulesTest extends GameHarness{

	@Test
	public void newLevelIsAPerfectMazeFromEveryEvenCell() throws Exception{
		newGame();
		pause();
		int[][] grid = game.canvas.grid;
		int open = 0;
		for (int col = 0; col < 13; col++) for (int row = 0; row < 15; row++){
			// Every cell with an even column and even row is a room and must be open: 7 columns
			// times 8 rows gives 56.
			if (col % 2 == 0 && row % 2 == 0) assertEquals(0, grid[col][row]);
			if (grid[col][row] == 0) open++;
		}
		// 56 rooms joined by 55 passages, all reached from (0,12): a tree
		assertEquals(56 + 55, open);
		// A flood fill from (0,12) over open cells. If it reaches every open cell, the open cells
		// form one connected tree.
		boolean[][] seen = new boolean[13][15];
		Deque<int[]> todo = new ArrayDeque<int[]>();
		todo.add(new int[]{ 0, 12 });
		int reached = 0;
		while (!todo.isEmpty()){
			int[] cell = todo.poll();
			int col = cell[0], row = cell[1];
			if (col < 0 || col > 12 || row < 0 || row > 14 || seen[col][row] || grid[col][row] != 0) continue;
			seen[col][row] = true;
			reached++;
			todo.add(new int[]{ col + 1, row });
			todo.add(new int[]{ col - 1, row });
			todo.add(new int[]{ col, row + 1 });
			todo.add(new int[]{ col, row - 1 });
		}
		assertEquals(open, reached);
		resume();
	}

	@Test
	public void blockedDiamondNeitherMovesNorBreaks() throws Exception{
		newGame();
		// The diamond at column 3 has a block behind it. players[5] carries the sliding block in
		// the egg-push test, so its staying inactive here shows that nothing slid.
		layRow(2, 1);
		resume();
		press(fire());
		Thread.sleep(500);
		release();
		assertEquals(2, game.canvas.grid[3][ROW]);
		assertEquals(1, game.canvas.grid[4][ROW]);
		assertFalse(game.players[5].active);
	}

	@Test
	public void pushedEggBlockTakesItsSpawnAlong() throws Exception{
		newGame();
		// The egg block slides from column 3 to column 5, stopping before the block at column 6.
		// Exactly one spawn must end up at the landing cell.
		layRow(1, 0, 0, 1);
		game.canvas.spawnQueue[0][0] = 3;
		game.canvas.spawnQueue[0][1] = ROW;
		resume();
		press(fire());
		waitFor(() -> game.canvas.grid[5][ROW] == 1);
		release();
		waitFor(() -> !game.players[5].active);
		int spawnsAtLanding = 0;
		for (int[] spawn : game.canvas.spawnQueue) if (spawn[0] == 5 && spawn[1] == ROW) spawnsAtLanding++;
		assertEquals(1, spawnsAtLanding);
	}

	@Test
	public void diamondBonusStartsOnlyOnceALevel() throws Exception{
		newGame();
		layRow(2, 0, 0, 0, 0, 2, 2, 1);
		// With the flag already set, the same three diamonds in a row must leave the game in play.
		game.canvas.diamondBonusUsed = true;
		resume();
		press(fire());
		waitFor(() -> game.canvas.grid[7][ROW] == 2);
		release();
		Thread.sleep(300);
		assertEquals(1, game.state);
	}

	@Test
	public void levelClearAfterAMinutePaysNoTimeBonus() throws Exception{
		// 60 * 20 ticks, counted as a minute, earns no time bonus.
		clearLevelOne(60 * 20);
		assertEquals(0, game.score);
	}
}
