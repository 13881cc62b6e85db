package com.caldelio.ibuildmart;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import backend.Backend;

/** The nearby search (Search nearby, J16) lists only located projects within the chosen km, nearest first. */
public class BackendNearbySearchTest {

	@BeforeClass
	public static void startBackend() throws Exception {
		TestBackend.start();
	}

	@AfterClass
	public static void stopBackend() {
		TestBackend.stop();
	}

	private static List<String> nearby(int km) throws Exception {
		// Pune's centre: Aundh Heights is 6.7 km away, Green Acres 8.5, Tech Park One 14.7, Mumbai's projects 120+;
		// Riverside Villas (Pune) has no coordinates.
		String url = TestBackend.domain + "get_pbi_by_loc_nearby?token=" + URLEncoder.encode(Backend.encrypt(""), "UTF-8")
				+ "&current_latitude=18.5204303&current_longitude=73.8567&distance=" + km;
		try (InputStream in = new URL(url).openStream(); Scanner body = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			JSONArray projects = new JSONObject(body.next()).getJSONArray("proj_basic_info");
			List<String> names = new ArrayList<>();
			for (int i = 0; i < projects.length(); i++) names.add(projects.getJSONObject(i).getString("proj_name"));
			return names;
		}
	}

	@Test
	public void listsLocatedProjectsWithinTheDistanceNearestFirst() throws Exception {
		assertEquals(List.of("Aundh Heights", "Green Acres"), nearby(10));
		assertEquals(List.of("Aundh Heights", "Green Acres", "Tech Park One"), nearby(15));
	}
}
