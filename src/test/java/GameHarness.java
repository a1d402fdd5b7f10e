import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Starts the MIDlet headless in MicroEmulator once for each test class (Player ids come from a
 * static counter) and drives it with keys as the phone does.
 */
public abstract class GameHarness{
	static final int ROW = 7;
	static IceBlox7650 game;
	static List<Integer> bootStates = new ArrayList<Integer>();

	interface Condition{
		boolean holds();
	}

	@BeforeClass
	public static void startMidlet() throws Exception{
		// The "memory" record store option keeps stored tables only for the life of this JVM,
		// which is where the tests reload them from.
		Headless.main(new String[]{ "--usesystemclassloader", "--rms", "memory", "IceBlox7650" });
		waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof IceBlox7650);
		game = (IceBlox7650)MIDletBridge.getCurrentMIDlet();
		waitFor(() -> {
			// Each state is recorded once per run of equal values, so the boot test can check the
			// last two states seen.
			if (bootStates.isEmpty() || bootStates.get(bootStates.size() - 1) != game.state) bootStates.add(game.state);
			return game.state == 10;
		});
	}

	static void waitFor(Condition condition) throws InterruptedException{
		// Every wait fails after 20 seconds instead of hanging the build.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()){
			if (System.currentTimeMillis() > end) fail("timed out");
			Thread.sleep(2);
		}
	}

	static void press(int keyCode){
		game.canvas.keyPressed(keyCode);
	}

	/*
	 * Presses the key again every few frames until it has taken effect, since states that clear
	 * the keys every frame can drop a press that arrives just before the clearing.
	 */
	static void press(int keyCode, Condition effect) throws InterruptedException{
		long end = System.currentTimeMillis() + 20000;
		while (!effect.holds()){
			if (System.currentTimeMillis() > end) fail("key " + keyCode + " had no effect");
			press(keyCode);
			Thread.sleep(150);
		}
	}

	static void release(){
		game.canvas.keyReleased(0);
	}

	static int pad(int gameAction){
		return game.canvas.getKeyCode(gameAction);
	}

	static void toMenu() throws InterruptedException{
		// A paused game (state 11) is resumed first, and only then is the cancel key -7 sent.
		if (game.state == 11) resume();
		press(-7, () -> game.state == 10);
	}

	static void newGame() throws InterruptedException{
		toMenu();
		// The state leaves 10 at once and passes through 4 before play (state 1) begins.
		press('1', () -> game.state != 10);
		waitFor(() -> game.state == 1);
	}

	static void pause() throws InterruptedException{
		game.pauseApp();
		waitFor(() -> game.state == 11);
	}

	static void resume() throws InterruptedException{
		press('0');
		waitFor(() -> game.state != 11);
	}

	/*
	 * Pauses play, takes the enemies and spawns off, then lays out row ROW: the player at
	 * column 2 facing right, empty cells to its left and the given cells from column 3 on.
	 */
	static void layRow(int... cells) throws InterruptedException{
		pause();
		// Players 1 to 5 are reset so nothing else moves while the row is laid out.
		for (int i = 1; i < 6; i++) game.players[i].reset();
		// These two values keep the level from ending on an empty board; clearLevelOne overrides
		// both to let it end.
		game.canvas.enemyCount = 4;
		game.canvas.spawnsExhausted = true;
		// A column of -1 marks an empty spawn slot.
		for (int[] spawn : game.canvas.spawnQueue) spawn[0] = -1;
		// Columns 0 to 12. For example, layRow(1, 1) puts cells of value 1 in columns 3 and 4 and
		// clears the rest.
		for (int col = 0; col < 13; col++) game.canvas.setCell(col, ROW, col > 2 && col - 3 < cells.length ? cells[col - 3] : 0);
		// Cells are 12 pixels, so x 24 is column 2.
		game.player.setPosition(24, ROW * 12);
		game.player.direction = Player.RIGHT;
		game.player.moving = false;
	}

	/*
	 * Starts a new game and has level one cleared at the given game time, up to the next level.
	 */
	static void clearLevelOne(int elapsedTicks) throws InterruptedException{
		newGame();
		layRow();
		game.canvas.enemyCount = 0;
		game.canvas.spawnsExhausted = false;
		game.elapsedTicks = elapsedTicks;
		resume();
		waitFor(() -> game.state == 4);
	}

	/*
	 * Puts enemy 1, hatched and standing still, on the given cell.
	 */
	static Player enemyAt(int col, int row){
		Player enemy = game.players[1];
		enemy.setPosition(col * 12, row * 12);
		enemy.active = true;
		// A hatchStep of 6 counts as hatched, as the hatching test waits for it.
		enemy.hatchStep = 6;
		enemy.moving = false;
		return enemy;
	}

	static int fire(){
		return pad(Canvas.FIRE);
	}
}
