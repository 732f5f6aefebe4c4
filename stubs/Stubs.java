/* Stand-ins for the two servers that Main needs and that this machine lacks:
 * - MongoDB: an in-memory server (de.bwaldvogel mongo-java-server) on localhost:27017, with the
 *   documents of an items file (one JSON document a line, as mongoimport reads) loaded into
 *   hackdfw.items at start;
 * - the Weather Underground forecast API: an HTTP server on localhost:PORT answering
 *   GET <any prefix>/forecast/q/STATE/CITY.json with the file STATE/CITY.json of a folder, or 404.
 * Usage: Stubs ITEMS_FILE FORECAST_FOLDER PORT; it runs until stopped.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoClient;
import com.sun.net.httpserver.HttpServer;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class Stubs {
	public static void main(String[] args) throws Exception {
		start(args[0], args[1], Integer.parseInt(args[2]));
		System.out.println("MongoDB stand-in on localhost:27017, forecast stand-in on localhost:" + args[2]);
	}

	public static void start(String itemsFile, final String forecastDir, int port) throws Exception {
		new MongoServer(new MemoryBackend()).bind("localhost", 27017);
		MongoClient mongo = new MongoClient("localhost", 27017);
		DBCollection items = mongo.getDB("hackdfw").getCollection("items");
		for (String line : Files.readAllLines(new File(itemsFile).toPath())) {
			if (!line.trim().isEmpty()) {
				items.insert(BasicDBObject.parse(line));
			}
		}
		mongo.close();
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		http.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			int at = path.indexOf("/forecast/q/");
			File file = new File(forecastDir, at < 0 ? "" : path.substring(at + "/forecast/q/".length()));
			boolean found = file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : "not found".getBytes();
			exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
	}
}
