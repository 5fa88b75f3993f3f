// Stand-in for the cell-position web service that the MIDlet asks (/cell/get): a small HTTP server
// on localhost that looks the query's mcc, mnc, lac and cellid up in a table file and answers XML.
// Start: java stubs/CellServer.java PORT stubs/cells.csv
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class CellServer {
	public static HttpServer start(int port, String table) throws Exception {
		Map<String, String[]> cells = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get(table))) {
			String[] f = line.split(",");
			cells.put(f[0] + "," + f[1] + "," + f[2] + "," + f[3], f);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/cell/get", exchange -> {
			Map<String, String> query = new HashMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			String[] cell = cells.get(query.get("mcc") + "," + query.get("mnc") + "," + query.get("lac") + "," + query.get("cellid"));
			String xml = cell == null ? "<rsp stat=\"fail\"><err info=\"cell not found\" code=\"1\"/></rsp>"
					: "<rsp stat=\"ok\"><cell lat=\"" + cell[4] + "\" lon=\"" + cell[5] + "\"/></rsp>";
			byte[] body = xml.getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "text/xml");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1]);
	}
}
