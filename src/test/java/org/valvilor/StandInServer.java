package org.valvilor;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the stand-in game server (stubs/server/GameServer.java) once per test JVM on a free local
 * port and points the clients at it through the sol.host and sollog.host properties.
 */
public final class StandInServer {

	private StandInServer() {
	}

	public static synchronized String start() {
		String host = System.getProperty("sol.host");
		if (host != null) {
			return host;
		}
		try {
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
			final Process server = new ProcessBuilder(java, "stubs/server/GameServer.java", String.valueOf(port))
					.inheritIO().start();
			Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
			long deadline = System.currentTimeMillis() + 60000;
			while (true) {
				try (Socket s = new Socket("localhost", port)) {
					break;
				} catch (Exception notYet) {
					if (!server.isAlive() || System.currentTimeMillis() > deadline) {
						throw new IllegalStateException("stand-in server did not start");
					}
					Thread.sleep(200);
				}
			}
			host = "localhost:" + port;
			System.setProperty("sollog.host", host);
			System.setProperty("sol.host", host);
			return host;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
