/*
 * Checks how ScoreTable exchanges entries with a local HTTP hiscore server, and how the table
 * itself orders, stores and reloads them. The HTTP proxy properties send the game's requests to
 * that server. The private confirmed flags are read through reflection to see which ranks the
 * server has acknowledged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.URL;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/*
 * Synchronising the table with the hiscore server stand-in, and the table's own rules.
 */
public class HighScoresTest extends GameHarness{
	static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception{
		server = HiScoreServer.start(0);
		// Any HTTP request that honours these properties goes to the local server, whatever host
		// its URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	static boolean[] confirmed(ScoreTable table) throws Exception{
		Field confirmed = ScoreTable.class.getDeclaredField("confirmed");
		confirmed.setAccessible(true);
		return (boolean[])confirmed.get(table);
	}

	static String serverTable(String game) throws Exception{
		Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
		// The request goes through the proxy, so the URL's host only fills the request line, and
		// the server reads just the query.
		InputStream in = new URL("http://highscores.example/cgi-bin/hiScoreJ.cgi?game=" + game + "&maxScores=10").openConnection(proxy).getInputStream();
		// The start-of-input delimiter makes next() return the whole reply.
		return new Scanner(in).useDelimiter("\\A").next();
	}

	@Test
	public void menuKeyFourSynchronisesTable() throws Exception{
		toMenu();
		game.hiscores.addScore(700, "al,ice");
		game.hiscores.addScore(300, "bob");
		// Key 4 is pressed until the frame passes 1000, which marks a synchronisation under way,
		// and the test then waits for the frame to drop back.
		press('4', () -> game.frame >= 1000);
		waitFor(() -> game.frame < 1000);
		// Only the top entry reaches the server and only it is marked confirmed. The comma in its
		// name survives the trip.
		assertEquals("al,ice\n700\n", serverTable("iceblox"));
		assertEquals("al,ice", game.hiscores.getName(0));
		assertEquals(true, confirmed(game.hiscores)[0]);
		assertEquals(false, confirmed(game.hiscores)[1]);
		ScoreTable reloaded = new ScoreTable(10, "iceblox", "nobody");
		assertEquals("al,ice", reloaded.getName(0));
		assertEquals(700, reloaded.getScore(0));
		assertEquals(true, confirmed(reloaded)[0]);
	}

	@Test
	public void badScoreLineBecomesZeroAndShortReplyKeepsLaterRanks() throws Exception{
		// The extra query fields put a score of 50, whose name holds an escaped line break, on the
		// server's parse table.
		serverTable("parse&score0=50&name0=ab%0axy");
		ScoreTable table = new ScoreTable(3, "parse", "nobody");
		table.submit();
		waitFor(() -> ScoreTable.idle && "ab".equals(table.getName(0)));
		// Because the name holds a line break, the reply's lines shift. Rank 0 reads ab with score
		// 0, rank 1 reads 50 with score 0, and rank 2 keeps its defaults.
		assertEquals("ab 0 50 0 nobody 0", table.getName(0) + " " + table.getScore(0) + " " + table.getName(1) + " " + table.getScore(1) + " " + table.getName(2) + " " + table.getScore(2));
		assertArrayEquals(new boolean[]{ true, true, false }, confirmed(table));
	}

	@Test
	public void addScoreKeepsOrderAndRecordStoreRoundTrip(){
		// With three places, the later 50 ranks below the earlier one, and the scores of 0 and 20
		// fall off the end.
		ScoreTable table = new ScoreTable(3, "order", "nobody");
		table.addScore(50, "old");
		table.addScore(90, "best");
		table.addScore(50, "new");
		table.addScore(0, "zero");
		table.addScore(20, "low");
		ScoreTable reloaded = new ScoreTable(3, "order", "nobody");
		for (ScoreTable t : new ScoreTable[]{ table, reloaded }){
			assertEquals("best old new", t.getName(0) + " " + t.getName(1) + " " + t.getName(2));
			assertEquals(90 + 50 + 50, t.getScore(0) + t.getScore(1) + t.getScore(2));
		}
	}
}
