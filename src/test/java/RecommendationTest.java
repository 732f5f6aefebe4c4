/*
 * Runs Main end to end through its command-line entry against the in-memory MongoDB and the local
 * HTTP forecast server that Stubs starts once for the whole class. Each test can write its own
 * forecast into the served folder, then calls Main.main and parses what it prints as JSON. All
 * tests share one database and one folder, so documents inserted by one test stay for the others;
 * the inserted tag "many" is queried by no other test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/* Runs Main against the stand-ins in stubs/: MongoDB with stubs/items.json, and the forecast API
 * serving a folder with the sample forecast and the forecasts that these tests write. */
public class RecommendationTest {
	/**
	 * Temporary folder served by the HTTP server; it is created once, shared by every test and not
	 * deleted here.
	 */
	static Path forecasts;

	@BeforeClass
	public static void startStandIns() throws Exception {
		forecasts = Files.createTempDirectory("forecasts");
		Files.createDirectories(forecasts.resolve("TX"));
		// The folder must keep the STATE/CITY.json layout, because the server maps a path ending
		// in /forecast/q/TX/san_antonio.json to TX/san_antonio.json under it.
		Files.copy(Paths.get("stubs/forecast/TX/san_antonio.json"), forecasts.resolve("TX/san_antonio.json"));
		Stubs.start("stubs/items.json", forecasts.toString(), 8081);
		// The KEY segment can be any text, since the server only reads what follows
		// "/forecast/q/"; port 8081 must match the one passed to Stubs.start.
		System.setProperty("forecast.url", "http://localhost:8081/api/KEY");
	}

	/**
	 * Writes four identical days with the wind fixed at 10 mph; rain and snow go through %s, so 2
	 * is written as 2.0.
	 */
	static void forecast(String city, int high, int low, double rain, double snow) throws Exception {
		String day = String.format("{\"high\":{\"fahrenheit\":%d},\"low\":{\"fahrenheit\":%d},\"avewind\":{\"mph\":10},"
				+ "\"qpf_allday\":{\"in\":%s},\"snow_allday\":{\"in\":%s}}", high, low, rain, snow);
		Files.write(forecasts.resolve("TX/" + city + ".json"), ("{\"forecast\":{\"simpleforecast\":{\"forecastday\":["
				+ String.join(",", Collections.nCopies(4, day)) + "]}}}").getBytes());
	}

	/**
	 * Redirects System.out into a buffer so Main's output can be parsed; the finally block
	 * restores the real stream even if main throws.
	 */
	static JSONObject run(String tags, String city) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			Main.main(new String[] { "{\"tags\":" + tags + ", \"city\" : \"" + city + "\", \"state\":\"TX\"}" });
		} finally {
			System.setOut(stdout);
		}
		return new JSONObject(out.toString());
	}

	@Test
	public void recommendsForTagsAndCity() throws Exception {
		JSONObject result = run("[\"gen male\", \"fashionable\"]", "san antonio");
		assertEquals("[\"The average temperature will be 49.1 including wind chill!\",\"Rain expected, bring a rain coat!\"]",
				result.getJSONArray("messages").toString());
		// Both tags' documents count (2 matched): chinos 90 kept raw, polo shirt 60/2 + 90/2,
		// blazer 70/2, loafers 85 + 79/2 capped at 100; the 30-50 band's clothes at 80 and 40.
		assertEquals("[\"loafers\",\"chinos\",\"tennis-shoes\",\"jeans\",\"hoodie\",\"polo shirt\",\"blazer\"]",
				result.getJSONArray("titems").toString());
		assertEquals("[100,90,80,80,80,75,35]", result.getJSONArray("tscores").toString());
		assertEquals("[\"warm coat\",\"hat and gloves\",\"boots\"]", result.getJSONArray("sitems").toString());
		assertEquals("[40,40,40]", result.getJSONArray("sscores").toString());
	}

	@Test
	public void weatherRules() throws Exception {
		forecast("cold", 20, 10, 0.3, 2);
		JSONObject cold = run("[\"no such tag\"]", "cold");
		assertEquals(2, cold.getJSONArray("messages").length());
		assertEquals("Snow expected, bring a snow coat!", cold.getJSONArray("messages").getString(1));
		assertEquals("[\"warm coat\",\"hat and gloves\",\"boots\"]", cold.getJSONArray("titems").toString());
		assertEquals("[]", cold.getJSONArray("sitems").toString());

		forecast("hot", 95, 80, 0.5, 0);
		JSONObject hot = run("[\"no such tag\"]", "hot");
		assertEquals("Rain expected, bring a rain coat!", hot.getJSONArray("messages").getString(1));
		assertEquals("[\"t-shirt\",\"shorts\",\"sandals\"]", hot.getJSONArray("titems").toString());
		assertEquals("[80,80,80]", hot.getJSONArray("tscores").toString());
	}

	@Test
	public void tenBestItemsGoToTitems() throws Exception {
		// Inserts straight into hackdfw.items on the in-memory server: twelve items scored 1 to
		// 12.
		MongoClient mongo = new MongoClient("localhost", 27017);
		mongo.getDB("hackdfw").getCollection("items").insert(BasicDBObject.parse("{\"tag\":\"many\","
				+ "\"item\":[\"a\",\"b\",\"c\",\"d\",\"e\",\"f\",\"g\",\"h\",\"i\",\"j\",\"k\",\"l\"],"
				+ "\"score\":[1,2,3,4,5,6,7,8,9,10,11,12]}"));
		mongo.close();
		forecast("warm", 95, 80, 0, 0);
		JSONObject result = run("[\"many\"]", "warm");
		assertEquals("[\"t-shirt\",\"shorts\",\"sandals\",\"l\",\"k\",\"j\",\"i\",\"h\",\"g\",\"f\",\"e\",\"d\",\"c\"]",
				result.getJSONArray("titems").toString());
		// After the three weather items, the ten highest scores (12 down to 3) go to titems; the
		// remaining two (2 and 1) go to sitems.
		assertEquals("[80,80,80,12,11,10,9,8,7,6,5,4,3]", result.getJSONArray("tscores").toString());
		assertEquals("[\"b\",\"a\"]", result.getJSONArray("sitems").toString());
		assertEquals("[2,1]", result.getJSONArray("sscores").toString());
	}

	@Test
	public void unknownCityFails() {
		// No file exists for TX/nowhere.json, so the server answers 404.
		RuntimeException e = assertThrows(RuntimeException.class, () -> Main.fromAPI("TX", "nowhere"));
		assertEquals("Failed : HTTP error code : 404", e.getMessage());
	}
}
