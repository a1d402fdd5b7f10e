/*
 * Stand-in for the game's hiscore server (a game's server, not to be had). It answers GET on the
 * path of ScoreTable.serverUrl, keeps one table per game in memory (at most maxScores entries,
 * best first), puts a sent score0/name0 entry in rank order and replies with a name line and a
 * score line for each kept entry. It listens on 127.0.0.1 at the port given on its command line.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HiScoreServer implements HttpHandler{
	private final Map<String, List<Object[]>> tables = new HashMap<String, List<Object[]>>();

	public static void main(String[] args) throws IOException{
		start(Integer.parseInt(args[0]));
	}

	public static HttpServer start(int port) throws IOException{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/cgi-bin/hiScoreJ.cgi", new HiScoreServer());
		server.start();
		return server;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException{
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")){
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), pair.substring(eq + 1));
		}
		List<Object[]> table = tables.get(query.get("game"));
		if (table == null) tables.put(query.get("game"), table = new ArrayList<Object[]>());
		if (query.containsKey("score0")){
			int score = Integer.parseInt(query.get("score0"));
			int rank = 0;
			while (rank < table.size() && (Integer)table.get(rank)[1] >= score) rank++;
			table.add(rank, new Object[]{ decode(query.get("name0")), score });
		}
		int maxScores = Integer.parseInt(query.get("maxScores"));
		while (table.size() > maxScores) table.remove(table.size() - 1);

		StringBuilder reply = new StringBuilder();
		for (Object[] entry : table) reply.append(entry[0]).append('\n').append(entry[1]).append('\n');
		byte[] body = reply.toString().getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/*
	 * Undoes ScoreTable.encode: '%' and one or two hex digits stand for that character.
	 */
	static String decode(String text){
		StringBuilder decoded = new StringBuilder();
		for (int i = 0; i < text.length(); i++){
			char ch = text.charAt(i);
			if (ch != '%'){
				decoded.append(ch);
				continue;
			}
			int end = i + 1;
			while (end < text.length() && end < i + 3 && Character.digit(text.charAt(end), 16) > -1) end++;
			decoded.append((char)Integer.parseInt(text.substring(i + 1, end), 16));
			i = end - 1;
		}
		return decoded.toString();
	}
}
