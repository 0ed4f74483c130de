package com.example.eltanor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
	}

	/** Runs the main looper, as Android would, until the condition holds. */
	static void idleUntil(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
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
