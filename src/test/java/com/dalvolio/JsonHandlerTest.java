/*
 * Checks the static jsonhandler helpers against the local search server. getjson and geturldata
 * are tried on the search URL and on a path the server does not serve, parseJSON on an array and
 * on text that is not JSON, and loadImageFromUrl on a thumbnail. Failures show up as an empty
 * JSONObject from getjson and parseJSON and as null from geturldata.
 * URLConnection.setContentHandlerFactory throws an Error if it is called a second time in one JVM,
 * so it is called from @BeforeClass.
 */
package com.dalvolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SearchServer;

@RunWith(RobolectricTestRunner.class)
public class JsonHandlerTest {
	/**
	 * maxResults=25 sets the page size the server returns, hence the 25 items asserted below.
	 */
	private static final String SEARCH =
			"https://www.googleapis.com/youtube/v3/search?part=snippet&q=Michael+Jackson+MV&maxResults=25&key=YOUR_API_KEY";
	/**
	 * No context is registered for this path, so the server answers 404.
	 */
	private static final String MISSING = "https://www.googleapis.com/missing";

	@BeforeClass
	public static void startSearchServer() throws Exception {
		SearchServer.start();
		// On Android, URLConnection.getContent gives the body's stream whatever its type; the JDK
		// gives an ImageProducer for images. This makes the JVM do as Android does.
		URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
			@Override
			public Object getContent(URLConnection connection) throws IOException {
				return connection.getInputStream();
			}
		});
	}

	@Test
	public void getjsonParsesTheResponseOrGivesAnEmptyObject() throws Exception {
		JSONObject found = jsonhandler.getjson(SEARCH);
		assertEquals(25, found.getJSONArray("items").length());
		assertEquals("mjvideo0001", found.getJSONArray("items").getJSONObject(0).getJSONObject("id").getString("videoId"));
		assertEquals(0, jsonhandler.getjson(MISSING).length());
	}

	@Test
	public void parseJsonWrapsAnArrayUnderItem() throws Exception {
		assertEquals(2, jsonhandler.parseJSON("[{\"a\":1},{\"a\":2}]").getJSONArray("item").length());
		assertEquals(0, jsonhandler.parseJSON("not json").length());
	}

	@Test
	public void geturldataGivesTheBodyOrNull() {
		String body = jsonhandler.geturldata(SEARCH);
		// The first page starts with nextPageToken "25", the number of matching entries before the
		// next page, ahead of items.
		assertTrue(body.startsWith("{\"nextPageToken\":\"25\",\"items\":[") && body.endsWith("}\n"));
		assertNull(jsonhandler.geturldata(MISSING));
	}

	@Test
	public void loadImageFromUrlGivesADrawable() {
		// 120 is the width of the server's thumbnail image.
		assertEquals(120, jsonhandler.loadImageFromUrl("https://i.ytimg.com/vi/mjvideo0001/default.jpg").getIntrinsicWidth());
	}
}
