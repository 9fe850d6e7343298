package com.evdevan;

import java.net.URI;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import stubserver.StubServer;

/**
 * Starts the stub backend (stubs/server) once per test run, on the port of the evdevan.baseurl property.
 */
public class StubServerListener extends RunListener {
	private static boolean started = false;

	@Override
	public synchronized void testRunStarted(Description description) throws Exception {
		if (started) return;
		StubServer.start(URI.create(System.getProperty("evdevan.baseurl")).getPort());
		started = true;
	}
}
