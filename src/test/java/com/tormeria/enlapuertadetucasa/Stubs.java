package com.tormeria.enlapuertadetucasa;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.net.Socket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the stand-ins of stubs/ as their own processes, and waits on the app's threads. */
public final class Stubs {

	private Stubs() {
	}

	/** Runs java stubs/<file> args and waits until it listens on the port. */
	public static Process start(String file, int port, String... args) throws Exception {
		String[] command = new String[args.length + 2];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "stubs/" + file;
		System.arraycopy(args, 0, command, 2, args.length);
		Process process = new ProcessBuilder(command).inheritIO().start();
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			try (Socket socket = new Socket("localhost", port)) {
				return process;
			} catch (Exception notYet) {
				assertTrue(file + " did not start", process.isAlive() && System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
		}
	}

	/** Ends a stand-in and waits until its port is free again. */
	public static void stop(Process process) throws InterruptedException {
		process.destroy();
		process.waitFor();
	}

	/** Runs the main looper until the condition holds (background work posts to it). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

}
