/*
 * Reads a JSON argument with tags, a city and a state, fetches a four-day forecast over HTTP and
 * turns it into clothing suggestions and weather messages, scores items from a local MongoDB
 * collection whose tag matches, and prints one JSON object. main fills the static lists and tags
 * first, because generateWeatherItems appends to messages, tItemList and sItemList directly and
 * matchingEntries reads tags. Scored items are then split: the ten best join the weather items in
 * the top list, the rest go to the second list. Both lists are printed in descending score order.
 */
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.MongoClient;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Scanner;

import org.bson.BSONObject;
import org.json.JSONArray;
import org.json.JSONObject;

/* args[0] is a JSON object with format:
 * {"tags":["gen male", "fashionable"], "city" : "dallas", "state":"TX"}
 */
public class Main {
	public static String state;
	public static String city;
	/**
	 * Filled by main from the "tags" array; an empty list makes matchingEntries return every
	 * document.
	 */
	public static ArrayList<String> tags;
	/**
	 * Always holds at least the average-temperature line, so the message array built in main is
	 * never left unclosed.
	 */
	public static ArrayList<String> messages;
	/**
	 * Top list: weather items scored 80 plus up to ten of the highest scored database items.
	 */
	public static ArrayList<Item> tItemList;
	/**
	 * Second list: weather items scored 40 plus every scored item ranked below the tenth.
	 */
	public static ArrayList<Item> sItemList;
	
	
	public static void main(String[] args) throws Exception {
		JSONObject cmdArg = new JSONObject(args[0]);
		JSONArray tagsArray = cmdArg.getJSONArray("tags");
		messages = new ArrayList<String>();
		tItemList = new ArrayList<Item>();
		sItemList = new ArrayList<Item>();
		tags = new ArrayList<String>();
		for (int i = 0; i < tagsArray.length(); i++) {
			tags.add(tagsArray.getString(i));
		}
		// The forecast is handled before scoring, so weather items are already in both lists when
		// the scored items are added.
		JSONObject forecast = new JSONObject(fromAPI(cmdArg.getString("state"), cmdArg.getString("city")));
		generateWeatherItems(forecast);
		ArrayList<Item> allItems = scoredItems();
		// Sorting ascending then reversing gives descending score, with equal scores in reverse
		// name order; with 14 items, the first 10 go to the top list and 4 to the second.
		Collections.sort(allItems);
		Collections.reverse(allItems);
		for (int i = 0; i < Math.min(10, allItems.size()); i++) {
			tItemList.add(allItems.get(i));
		}
		for (int i = Math.min(10, allItems.size()); i < allItems.size(); i++) {
			sItemList.add(allItems.get(i));
		}
		// Re-sorted because the weather items added earlier sit ahead of the appended scored
		// items.
		Collections.sort(sItemList);
		Collections.sort(tItemList);
		Collections.reverse(sItemList);
		Collections.reverse(tItemList);
		StringBuilder sItemRet = new StringBuilder("[");
		int[] sItemScores = new int[sItemList.size()];
		int[] tItemScores = new int[tItemList.size()];
		for (int i = 0; i < sItemList.size(); i++) {
			// Scores are truncated to int for output, so 42.7 prints as 42.
			sItemScores[i] = (int) sItemList.get(i).score;
			if (i != sItemList.size() - 1) {
				sItemRet.append("\"" + sItemList.get(i).name + "\", ");
			} else {
				sItemRet.append("\"" + sItemList.get(i).name + "\"]");
			}
		}
		// With no items the loop adds nothing, and "[" plus "]" gives "[]".
		if (sItemList.isEmpty()) {
			sItemRet.append("]");
		}
		StringBuilder tItemRet = new StringBuilder("[");
		for (int i = 0; i < tItemList.size(); i++) {
			if (i != tItemList.size() - 1) {
				tItemRet.append("\"" + tItemList.get(i).name + "\", ");
			} else {
				tItemRet.append("\"" + tItemList.get(i).name + "\"]");
			}
			tItemScores[i] = (int) tItemList.get(i).score;
		}
		StringBuilder messageRet = new StringBuilder("[");
		for (int i = 0; i < messages.size(); i++) {
			if (i != messages.size() - 1) {
				messageRet.append("\"" + messages.get(i) + "\", ");
			} else {
				messageRet.append("\"" + messages.get(i) + "\"]");
			}
		}
		// Score arrays print through Arrays.toString, such as "[80, 80, 80]", so they line up by
		// position with the names.
		String finalRet = String.format("{\"messages\":%s,\n\"titems\":%s,\n\"tscores\":%s,\n\"sitems\":%s,\n\"sscores\":%s}",
				messageRet.toString(), tItemRet.toString(), Arrays.toString(tItemScores), sItemRet.toString(), Arrays.toString(sItemScores));
		System.out.println(finalRet);
	}

	/**
	 * Equality and hash use only the name, while ordering uses score first and name only to break
	 * ties, so (a, 50) sorts before (b, 50).
	 */
	private static class Item implements Comparable<Item> {
		public double score;
		public String name;
		public Item(String name, double score) {
			this.name = name;
			this.score = score;
		}
		@Override
		public boolean equals(Object o) {
			return name.equals(((Item) o).name);
		}
		@Override
		public int compareTo(Item o) {
			if (score - o.score == 0) {
				return name.compareTo(o.name);
			} else {
				return Double.compare(score, o.score);
			}
		}
		@Override
		public int hashCode() {
			return name.hashCode();
		}
	}
	
	/**
	 * Copies every field of each matching document into a JSONObject, and closes the client in
	 * finally only after the cursor has been read to the end.
	 */
	public static ArrayList<JSONObject> matchingEntries() throws Exception {
		MongoClient mongo = new MongoClient("localhost", 27017);
		DB db = mongo.getDB("hackdfw");
		DBCollection table = db.getCollection("items");
		BasicDBObject query = new BasicDBObject();
		// A document matches when its "tag" is any of the tags; with no tags the query is empty
		// and matches every document.
		if (!tags.isEmpty()) {
			query.put("tag", new BasicDBObject("$in", tags));
		}
		ArrayList<JSONObject> ret = new ArrayList<JSONObject>();
		DBCursor cursor = table.find(query);
		try {
			while (cursor.hasNext()) {
				BSONObject cur = cursor.next();
				JSONObject next = new JSONObject();
				for (String s : cur.keySet()) {
					next.put(s, cur.get(s));
				}
				ret.add(next);
			}
		} finally {
			mongo.close();
		}
		return ret;
	}
	
	/**
	 * Each document holds parallel "item" and "score" arrays. The first time a name is seen, a
	 * score above 79 is kept whole and a lower one is divided by the document count; later
	 * sightings always add score/count. The total is capped at 100. With 3 documents, 60 and 60
	 * give 20+20=40; 90 then 60 gives 90+20=110, capped to 100.
	 */
	public static ArrayList<Item> scoredItems() throws Exception {
		HashMap<String, Double> map = new HashMap<String, Double>();
		ArrayList<JSONObject> tagObjects = matchingEntries();
		// Held as a double so the divisions below are not integer divisions.
		double size = tagObjects.size();
		for (JSONObject cur : tagObjects) {
			JSONArray namesArray = new JSONArray(cur.get("item").toString());
			JSONArray scoreArray = new JSONArray(cur.get("score").toString());
			for (int i = 0; i < namesArray.length(); i++) {
				String curName = namesArray.getString(i);
				double curScore = scoreArray.getInt(i);
				if (!map.containsKey(curName)) {
					if (curScore > 79) {
						map.put(curName, curScore);
					} else {
						map.put(curName, curScore / size);
					}
				} else {
					map.put(curName, map.get(curName) + (curScore / size));
				}
			}
		}
		ArrayList<Item> ret = new ArrayList<Item>();
		for (String s : map.keySet()) {
			if (map.get(s).compareTo(100.0) <= 0) {
				ret.add(new Item(s, map.get(s)));
			} else {
				ret.add(new Item(s, 100));
			}				
		}
		return ret;
	}
	
	/**
	 * Joins the lines with no separator, so line breaks are dropped.
	 */
	public static String fromFile(String filePath) throws Exception{
		Scanner sc = new Scanner(new File (filePath));
   		StringBuilder sb = new StringBuilder ();
    	while (sc.hasNextLine()) {
    		sb.append (sc.nextLine());
    	}
    	sc.close();
    	return sb.toString();
	}
	
	public static String fromAPI(String state, String city) {
		Client client = Client.create();
		// Spaces become underscores in the URL path, so "new york" is requested as "new_york".
		city = city.replaceAll(" ", "_");
		WebResource webResource = client
				.resource(String.format("%s/forecast/q/%s/%s.json",
						System.getProperty("forecast.url", "http://api.wunderground.com/api/YOUR_API_KEY"), state, city));
		ClientResponse response = webResource.accept("application/json")
				.get(ClientResponse.class);

		// Any status but 200 throws after the response and client are released, so the caller
		// never parses an error body.
		if (response.getStatus() != 200) {
			response.close();
			client.destroy();
			throw new RuntimeException("Failed : HTTP error code : "
					+ response.getStatus());
		}

		String output = response.getEntity(String.class);
		client.destroy();
		return output;
	}

	

	/**
	 * Calculates wind chill temp.
	 */
	public static double calcTemp(double temp, double windSpeed) {
		// Takes temp in Fahrenheit and windSpeed in mph; 30 at 10 mph gives about 21.2. The formula
		// holds only at or below 50 and with wind above 3 mph; otherwise the temp itself is returned.
		if (temp > 50 || windSpeed <= 3) {
			return temp;
		}
		return 35.74 + 0.6215 * temp - 35.75 * Math.pow(windSpeed, 0.16)
				+ 0.4275 * temp * Math.pow(windSpeed, 0.16);
	}

	/**
	 * Ordered in groups of three from hot-weather to cold-weather clothing; generateWeatherItems
	 * picks a slice of this array by index.
	 */
	public static String[] clothes = { "t-shirt", "shorts", "sandals", "hoodie",
		"jeans", "tennis-shoes", "warm coat", "hat and gloves", "boots" };

	/**
	 * Generates clothing items based on weather.
	 */
	public static void generateWeatherItems(JSONObject forecast) throws Exception {
		// Reads exactly the first four forecast days, so a shorter "forecastday" array makes
		// getJSONObject throw.
		JSONArray forecastDay = forecast.getJSONObject("forecast")
				.getJSONObject("simpleforecast").getJSONArray("forecastday");
		double[] avgTemps = new double[4];
		double[] avgRain = new double[4];
		double[] avgSnow = new double[4];

		double meanTemp = 0;
		for (int i = 0; i < 4; i++) {
			JSONObject cur = forecastDay.getJSONObject(i);
			double wind = cur.getJSONObject("avewind").getDouble("mph");
			double low = cur.getJSONObject("low").getDouble("fahrenheit");
			// Values within 1.1 of zero are pushed one degree further out, so 0.5 becomes 1.5 and
			// -1 becomes -2; exactly 0 stays 0, since signum(0) is 0.
			if (Math.abs(low) < 1.1) {
				low += Math.signum(low);
			}
			double high = cur.getJSONObject("high").getDouble("fahrenheit");
			if (Math.abs(high) < 1.1) {
				high += Math.signum(high);
			}
			// Wind chill is applied per day to both extremes before averaging.
			high = calcTemp(high, wind);
			low = calcTemp(low, wind);
			double avgTemp = (high + low) / 2;
			double rain = cur.getJSONObject("qpf_allday").getDouble("in");
			double snow = cur.getJSONObject("snow_allday").getDouble("in");
			avgTemps[i] = avgTemp;
			meanTemp += avgTemp;
			avgRain[i] = rain;
			avgSnow[i] = snow;
		}
		meanTemp /= 4;
		messages.add(String.format("The average temperature will be %.1f including wind chill!", meanTemp));
		int start = 0;
		int end = 3;
		// The mean picks a slice of clothes: 58 gives indices 3 to 5, all at 80; 40 gives 3 to 8,
		// where hoodie, jeans and tennis-shoes score 80 and the coat, hat and boots score 40.
		if (meanTemp > 76) {
			start = 0;
			end = 3;
		} else if (meanTemp > 64) { // short sleeve
			end = 6;
		} else if (meanTemp > 50) { // long sleeve
			start = 3;
			end = 6;
		} else if (meanTemp > 30) { // heavy long sleeve
			start = 3;
			end = 9;
		} else { // coat
			start = 6;
			end = 9;
		}
		for (int i = start; i < end; i++) {
			if (end - start == 6 && i > start + 2) { // warmer half of a wide range is only suggested
				sItemList.add(new Item(clothes[i], 40));
			} else {
				tItemList.add(new Item(clothes[i], 80));
			}
		}
		// Snow takes precedence: rain is checked only when no day has snow, and each message is
		// added at most once.
		boolean coat = true;
		for (int i = 0; i < 4; i++) {
			if (avgSnow[i] > .01) {
				messages.add("Snow expected, bring a snow coat!");
				coat = false;
				break;
			}
		}
		if (coat) {
			for (int i = 0; i < 4; i++) {
				if (avgRain[i] > .01) {
					messages.add("Rain expected, bring a rain coat!");
					break;
				}
			}
		}
	}
}
