/*
 * Stand-in for the portal's sign-in server, a sign-in service this machine can't have.
 * Start it with: java stubs/signin/SignInServer.java PORT
 *
 * POST /login takes three lines, the key, the name and the password (UTF-8). An empty name or
 * password answers 403 "Name and password are required"; a known name with another password
 * answers 403 "Wrong password"; otherwise the name and password are kept (a new name gets the
 * next id, from 1) and the answer is 200 "name|id|session" with a fresh random session.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public final class SignInServer {

	private final Map<String, String> passwords = new HashMap<>();
	private final Map<String, Integer> ids = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	public static void main(final String[] args) throws IOException {
		final HttpServer server = HttpServer.create(
			new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/login", new SignInServer()::login);
		server.start();
		System.out.println("Sign-in stand-in listening on port " + server.getAddress().getPort());
	}

	private synchronized void login(final HttpExchange exchange) throws IOException {
		final BufferedReader reader = new BufferedReader(new InputStreamReader(
			exchange.getRequestBody(), StandardCharsets.UTF_8));
		reader.readLine(); // the MIDlet's key
		final String name = reader.readLine();
		final String password = reader.readLine();
		if (name == null || name.isEmpty() || password == null || password.isEmpty()) {
			answer(exchange, 403, "Name and password are required");
		} else if (passwords.containsKey(name) && !passwords.get(name).equals(password)) {
			answer(exchange, 403, "Wrong password");
		} else {
			passwords.put(name, password);
			ids.putIfAbsent(name, ids.size() + 1);
			answer(exchange, 200, name + "|" + ids.get(name) + "|" + Long.toHexString(random.nextLong()));
		}
	}

	private static void answer(final HttpExchange exchange, final int status, final String text)
		throws IOException
	{
		final byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream output = exchange.getResponseBody()) {
			output.write(body);
		}
	}
}
