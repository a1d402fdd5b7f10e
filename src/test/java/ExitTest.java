/*
 * Checks that menu key 5 ends the MIDlet: the state drops to 0 and the emulator stops reporting it
 * as current.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHarness{

	@Test
	public void menuKeyFiveEndsTheMidlet() throws Exception{
		toMenu();
		press('5', () -> game.state == 0);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != game);
		assertEquals(0, game.state);
	}
}
