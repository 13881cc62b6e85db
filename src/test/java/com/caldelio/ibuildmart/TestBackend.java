package com.caldelio.ibuildmart;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

/**
 * Starts the stand-in backend (stubs/backend) in-process on the port of R.string.app_domain, as the build
 * wrote it. A test class calls start() in @BeforeClass and stop() in @AfterClass.
 */
public final class TestBackend {

	public static Backend server;
	/** R.string.app_domain, e.g. "http://localhost:8765/". */
	public static String domain;

	public static Backend start() throws Exception {
		String values = new String(Files.readAllBytes(Paths.get("target/res-app/values/app_id.xml")), "UTF-8");
		Matcher url = Pattern.compile("http://localhost:(\\d+)/").matcher(values);
		url.find();
		domain = url.group();
		return server = Backend.start(Integer.parseInt(url.group(1)));
	}

	public static void stop() {
		server.stop();
	}
}
