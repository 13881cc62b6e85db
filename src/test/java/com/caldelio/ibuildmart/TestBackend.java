package com.caldelio.ibuildmart;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import backend.Backend;

/**
 * Starts the stand-in backend (stubs/backend) in-process on the port of R.string.app_domain, as the build
 * wrote it: for the whole class in a test class that extends this one, or by start() and stop().
 */
public abstract class TestBackend {

	@BeforeClass
	public static void startBackend() throws Exception {
		start();
	}

	@AfterClass
	public static void stopBackend() {
		stop();
	}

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
