package opkey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import burp.BurpExtender;
import com.sun.net.httpserver.HttpServer;
import formsserver.FormsServerStub;
import opkey.example.FormsExample;
import opkey.exceptions.AuthenticateException;
import opkey.keywordapi.ConnectionApi;
import opkey.keywordapi.GenericApi;
import oracle.forms.engine.Message;
import oracle.oats.scripting.modules.formsLT.shared.FormsID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FormsSessionTest {
	static final String KEY = "0a1b2c3d4e";

	HttpServer standIn;
	HttpServer scripted;
	/** Scripted replies: a String is sent as it is, a Message encrypted with the session's key. */
	final Deque<Object> script = new ArrayDeque<Object>();
	/** Each request the scripted server took: its Pragma and its body. */
	final List<String[]> requests = new ArrayList<String[]>();
	/**
	 * Encodes the scripted Message replies. Its RC4 stream continues from one reply to the next,
	 * so each encrypted reply uses the keystream left after the previous one.
	 */
	final BurpExtender replies = new BurpExtender();

	@Before
	public void startServers() throws Exception {
		// Port 0 lets the system pick a free port, which url() reads back.
		standIn = FormsServerStub.start(0, KEY);
		scripted = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		scripted.createContext("/", exchange -> {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			// The body is read to end of stream and decoded as ISO-8859-1, one char per byte, so a
			// NULLPOST body compares as plain text.
			for (int b; (b = in.read()) >= 0;) {
				body.write(b);
			}
			requests.add(new String[] { exchange.getRequestHeaders().getFirst("Pragma"), body.toString("ISO-8859-1") });
			// poll() gives null once the script is empty, and String.valueOf then sends the text
			// "null".
			Object next = script.poll();
			byte[] reply;
			try {
				// A Message is encrypted and closed with terminal response code 1; any other entry
				// is sent as raw bytes.
				reply = next instanceof Message ? replies.convertMessageIntoEncryptedBytes((Message) next, 1)
						: String.valueOf(next).getBytes("ISO-8859-1");
			} catch (Exception e) {
				// The handler may only throw IOException, so the GeneralSecurityException from
				// encryption is wrapped.
				throw new RuntimeException(e);
			}
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		});
		scripted.start();
	}

	@After
	public void stopServers() {
		standIn.stop(0);
		scripted.stop(0);
	}

	static String url(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * One MSG_UPDATE for handler 45 that sets VALUE. The value is spliced in unescaped, so it must
	 * hold no single quote.
	 */
	static String batch(String value) {
		return "[{message:{mHandlerId:45,mActionCode:2,mActionString:'MSG_UPDATE',properties:["
				+ "{actionString:'VALUE',action:7,type:'java.lang.String',value:'" + value + "'}]}}]";
	}

	/**
	 * Gives the reply encoder the key stored in the session, so the scripted replies are encrypted
	 * with the key the client holds.
	 */
	UUID scriptedSession() {
		UUID id = FormsExample.openSession(url(scripted), KEY);
		replies.rc4Key = SessionManager.get().getSessionData(id).getEncryptionKey();
		return id;
	}

	static Message value(int handlerId, String text) {
		Message message = new Message((byte) 2, 0, handlerId);
		message.add(UtilsTest.id(FormsID.VALUE), text);
		return message;
	}

	@Test
	public void connectThenCallReturnsTheValueSent() throws Exception {
		UUID id = FormsExample.openSession(url(standIn), KEY);
		assertTrue(new ConnectionApi(1).connect("", id).isPass());
		String batch = new String(Files.readAllBytes(Paths.get("example/batch.json")), "UTF-8");
		ResultObject result = new GenericApi().call(batch, id);

		assertTrue(result.isPass());
		List<JSONObject> records = result.getResponseOutput();
		assertEquals(1, records.size());
		assertEquals("45", records.get(0).getString("name"));
		assertEquals("45_1", records.get(0).getString("opkeyid"));
		assertEquals("Hello Forms", records.get(0).getString("value"));
		assertEquals(records, SessionManager.get().getSessionData(id).lastOutPutList);
	}

	@Test
	public void longReplyComesBackWholeThroughNullpostPieces() throws Exception {
		UUID id = FormsExample.openSession(url(standIn), KEY);
		StringBuilder value = new StringBuilder();
		while (value.length() < 70000) {
			value.append("abcdefghij");
		}
		List<JSONObject> records = new GenericApi().call(batch(value.toString()), id).getResponseOutput();
		assertEquals(1, records.size());
		assertEquals(value.toString(), records.get(0).getString("value"));
	}

	@Test
	public void loggedOutSessionSendsNothing() throws Exception {
		UUID id = scriptedSession();
		SessionManager.get().getSessionData(id).setLoginSucced(false);
		try {
			new ConnectionApi(1).connect("", id);
			fail();
		} catch (AuthenticateException expected) {
		}
		try {
			new GenericApi().call(batch("x"), id);
			fail();
		} catch (AuthenticateException expected) {
		}
		try {
			new GenericApi().callSimple("NULLPOST", id);
			fail();
		} catch (AuthenticateException expected) {
		}
		assertTrue(requests.isEmpty());
	}

	@Test
	public void pendingReplyIsWaitedForAndPolledWithNegativePragma() throws Exception {
		UUID id = scriptedSession();
		script.add("ifError:11/300");
		script.add(value(45, "first"));
		script.add("ifError:11/300");
		script.add(value(46, "second"));

		long start = System.currentTimeMillis();
		List<JSONObject> records = new ConnectionApi(1).connect("", id).getResponseOutput();
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals("first", records.get(0).getString("value"));
		start = System.currentTimeMillis();
		records = new GenericApi().call(batch("x"), id).getResponseOutput();
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals("second", records.get(0).getString("value"));

		assertEquals(4, requests.size());
		assertEquals("0", requests.get(0)[0]);
		assertEquals("-1", requests.get(1)[0]);
		assertEquals("NULLPOST", requests.get(1)[1]);
		assertEquals("1", requests.get(2)[0]);
		assertEquals("-1", requests.get(3)[0]);
		assertEquals("NULLPOST", requests.get(3)[1]);
	}

	@Test
	public void otherIfErrorsFailWithTheirMessage() throws Exception {
		UUID id = scriptedSession();
		script.add("ifError:10/ignored");
		script.add("ifError:4/ignored");
		script.add("ifError:99/Custom detail");
		String[] expected = {
				"The server was unable to create an Oracle EBS/Forms process. Problem exists on the server-side.",
				"The Oracle EBS/Forms session was aborted and the VU is unable to communicate with the server. In most cases this would occur when the server is experiencing a heavy load or if there is a problem with the script.",
				"Custom detail" };
		for (int step = 0; step < expected.length; step++) {
			try {
				if (step == 0) {
					new ConnectionApi(1).connect("", id);
				} else if (step == 1) {
					new GenericApi().call(batch("x"), id);
				} else {
					new GenericApi().callSimple("NULLPOST", id);
				}
				fail();
			} catch (java.io.IOException e) {
				assertEquals(expected[step], e.getMessage());
			}
		}
	}

	@Test
	public void callSimpleReturnsTheRecordsOfAnEncryptedReply() throws Exception {
		UUID id = scriptedSession();
		script.add(value(47, "polled"));
		List<JSONObject> records = new GenericApi().callSimple("NULLPOST", id).getResponseOutput();
		assertEquals("NULLPOST", requests.get(0)[1]);
		assertEquals("polled", records.get(0).getString("value"));
	}
}
