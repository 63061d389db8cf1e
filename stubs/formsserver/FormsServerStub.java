/*
 * Stand-in for an Oracle Forms listener servlet, which can't be had here: a loopback HTTP server
 * that echoes. Each session, told apart by its Cookie header, has an inbound RC4 stream for the
 * client's requests and an outbound one for the replies. A batch is decrypted and the same plain
 * bytes are sent back encrypted, so the reply holds the messages that were sent; a reply longer
 * than 64000 bytes goes out in 64000-byte pieces, the rest fetched with NULLPOST.
 * Run: java -cp target/classes formsserver.FormsServerStub <port> <rc4 key in hex>
 */
package formsserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import com.sun.net.httpserver.HttpServer;

public class FormsServerStub {
	static final int PIECE = 64000;

	private static class Session {
		final Cipher inbound;
		final Cipher outbound;
		final ByteArrayOutputStream waiting = new ByteArrayOutputStream();

		Session(Cipher inbound, Cipher outbound) {
			this.inbound = inbound;
			this.outbound = outbound;
		}
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Forms server stand-in on port " + server.getAddress().getPort());
	}

	public static HttpServer start(int port, String keyHex) throws IOException {
		byte[] key = new byte[keyHex.length() / 2];
		for (int i = 0; i < key.length; i++) {
			key[i] = (byte) Integer.parseInt(keyHex.substring(2 * i, 2 * i + 2), 16);
		}
		Map<String, Session> sessions = new HashMap<String, Session>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = readAll(exchange.getRequestBody());
			String cookie = exchange.getRequestHeaders().getFirst("Cookie");
			byte[] reply;
			synchronized (sessions) {
				Session session = sessions.get(cookie);
				if (session == null) {
					session = new Session(rc4(key), rc4(key));
					sessions.put(cookie, session);
				}
				if (body.length > 0 && !"NULLPOST".equals(new String(body, "ISO-8859-1"))) {
					session.waiting.write(session.outbound.update(session.inbound.update(body)));
				}
				byte[] waiting = session.waiting.toByteArray();
				reply = Arrays.copyOf(waiting, Math.min(PIECE, waiting.length));
				session.waiting.reset();
				session.waiting.write(waiting, reply.length, waiting.length - reply.length);
			}
			System.out.println("POST " + body.length + " bytes in, " + reply.length + " bytes out");
			exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		server.start();
		return server;
	}

	private static Cipher rc4(byte[] key) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("ARCFOUR");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
			return cipher;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = in.read(chunk)) > 0;) {
			out.write(chunk, 0, n);
		}
		return out.toByteArray();
	}
}
