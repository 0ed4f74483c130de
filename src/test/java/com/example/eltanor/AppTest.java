package com.example.eltanor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import stubs.StubServer;

/** Runs each test against the stand-in server from stubs/, which the app's settings point at. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static HttpServer stub;
	static String url;

	@Before
	public void pointAtStub() throws Exception {
		if (stub == null) {
			stub = StubServer.start(0, new File("stubs"));
			url = "http://127.0.0.1:" + stub.getAddress().getPort();
		}
		System.setProperty("portal.url", url);
		System.setProperty("player.url", url);
		// frames run only as the clock moves, so that they don't move it themselves
		ShadowChoreographer.setPaused(true);
	}

	/** Runs the main looper, as Android would, until the condition holds. */
	static void idleUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	static volatile int calls;

	/** A server that answers any call with this result element, counting the calls, for replies the stand-in never gives. */
	static String fake(String result) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		calls = 0;
		server.createContext("/", ex -> {
			calls++;
			byte[] body = ("<Result>" + result + "</Result>").getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	static File file(String name) {
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
	}

	static void write(String name, String text) throws Exception {
		Files.writeString(file(name).toPath(), text);
	}

	static String read(String name) throws Exception {
		return Files.readString(file(name).toPath());
	}
}
