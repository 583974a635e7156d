/*
 * Drives the listener end to end. Each test starts a listener on a free port through
 * StartReceiver, with Process as the handler, then sends length-framed messages over real sockets
 * and expects each body echoed back under the same header. Type 1 listeners keep a connection open
 * for many frames, and type 2 listeners answer once and then close. A length outside 1 to 59999,
 * or a body cut short by the read timeout, ends the connection without a reply.
 */
package epic.com.core.listener;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import epic.com.core.listener.cfg.APISysConfig;
import epic.com.core.listener.init.APIListenerCfg;
import epic.com.core.listener.init.APIPoolInit;
import epic.com.core.listener.init.Test;
import epic.com.core.listener.socket.StartReceiver;
import epic.com.core.listener.util.APISession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;

/**
 * The listener library as the server joins it: StartReceiver, the pool and Process as the echo handler.
 */
public class ListenerTest {

	@BeforeClass
	public static void pool() throws Exception {
		// This runs once for the class, before any start call, so the handler class is named and
		// the pool exists before the first listener starts.
		APISysConfig.PROCESSING_CLASS = "epic.com.core.listener.handelr.Process";
		APIPoolInit.initPool();
	}

	static int start(int type, int format, int size) throws Exception {
		return start(type, format, size, new APISession());
	}

	static int start(int type, int format, int size, Object priv) throws Exception {
		int port;
		// Binding port 0 gets a free port from the OS, and the socket is closed at once so the
		// listener can take that number.
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		APIListenerCfg c = new APIListenerCfg();
		c.setLISTENER_PORT(port);
		c.setLISTENER_BACKLOG_SZIE(2);
		c.setLISTENER_READ_TIMEOUT(5000);
		c.setLISTENER_NAME("T" + port);
		c.setLISTENER_UID("" + port);
		c.setLISTENER_LOGFILE_PATH(System.getProperty("java.io.tmpdir"));
		c.setLISTENER_LOGFILE_PREFIX("T");
		c.setLISTENER_TYPE(type);
		c.setLISTENER_HEADER_FORMAT(format);
		c.setLISTENER_HEADER_SIZE(size);
		c.setLISTENER_OB_PRIVATE(priv);
		StartReceiver.startListener(c);
		return port;
	}

	/** The frame header: binary (format 1) or ASCII decimal digits (format 2), short (size 1) or long (size 2). */
	static byte[] header(int format, int size, int len) {
		// Binary uses 2 bytes per size step and ASCII uses 4 digits. For example, length 300 in
		// format 1 size 1 is 0x01 0x2C (300 = 1×256 + 44), and in format 2 size 1 it is "0300".
		int n = (format == 1 ? 2 : 4) * size;
		byte[] h = new byte[n];
		for (int i = n - 1; i >= 0; i--, len /= (format == 1 ? 256 : 10))
			h[i] = (byte) (format == 1 ? len % 256 : '0' + len % 10);
		return h;
	}

	static byte[] exchange(Socket s, int format, int size, byte[] body) throws Exception {
		s.setSoTimeout(8000);
		new DataOutputStream(s.getOutputStream()).write(concat(header(format, size, body.length), body));
		DataInputStream in = new DataInputStream(s.getInputStream());
		// A length of 0 only serves to get the header's width.
		byte[] h = new byte[header(format, size, 0).length];
		in.readFully(h);
		// The handler echoes the body, so the reply header must equal the request's.
		assertArrayEquals(header(format, size, body.length), h);
		byte[] r = new byte[body.length];
		in.readFully(r);
		return r;
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = new byte[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	@org.junit.Test
	public void permanentListenerAnswersEveryFrameOnOneConnectionInEachHeaderFormat() throws Exception {
		for (int[] fs : new int[][] { { 1, 1 }, { 1, 2 }, { 2, 1 }, { 2, 2 } }) {
			try (Socket s = new Socket("127.0.0.1", start(1, fs[0], fs[1]))) {
				assertEquals("first", new String(exchange(s, fs[0], fs[1], "first".getBytes())));
				assertEquals("second request", new String(exchange(s, fs[0], fs[1], "second request".getBytes())));
			}
		}
	}

	@org.junit.Test
	public void unpermanentListenerAnswersOneRequestPerConnection() throws Exception {
		for (int[] fs : new int[][] { { 1, 1 }, { 2, 1 }, { 2, 2 } }) {
			int port = start(2, fs[0], fs[1]);
			for (String m : new String[] { "first request", "second request" }) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					assertEquals(m, new String(exchange(s, fs[0], fs[1], m.getBytes())));
					// A read of -1 shows the listener closed the connection after its one answer.
					assertEquals(-1, s.getInputStream().read());
				}
			}
		}
	}

	@org.junit.Test
	public void listenerWithoutAPrivateSessionAnswers() throws Exception {
		try (Socket s = new Socket("127.0.0.1", start(2, 2, 1, null))) {
			assertEquals("request", new String(exchange(s, 2, 1, "request".getBytes())));
		}
	}

	@org.junit.Test
	public void exampleEchoesOnBothPorts() throws Exception {
		// The example listens on ports 4001 and 4002: 4001 takes binary short headers and two
		// frames on one connection, and 4002 takes ASCII short headers.
		Test.main(new String[0]);
		try (Socket s = new Socket("127.0.0.1", 4001)) {
			assertEquals("ping", new String(exchange(s, 1, 1, "ping".getBytes())));
			assertEquals("pong", new String(exchange(s, 1, 1, "pong".getBytes())));
		}
		try (Socket s = new Socket("127.0.0.1", 4002)) {
			assertEquals("ping", new String(exchange(s, 2, 1, "ping".getBytes())));
		}
	}

	@org.junit.Test
	public void lengthOutsideOneTo59999ClosesThePermanentConnection() throws Exception {
		int port = start(1, 1, 2);
		try (Socket s = new Socket("127.0.0.1", port)) {
			byte[] big = new byte[59999];
			assertArrayEquals(big, exchange(s, 1, 2, big));
		}
		// 0 and 60000 lie just outside the accepted range, and the listener closes without
		// replying, which the client sees as -1.
		for (int len : new int[] { 0, 60000 }) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				s.setSoTimeout(8000);
				s.getOutputStream().write(header(1, 2, len));
				assertEquals(-1, s.getInputStream().read());
			}
		}
	}

	@org.junit.Test
	public void lengthOver59999ClosesTheUnpermanentConnection() throws Exception {
		try (Socket s = new Socket("127.0.0.1", start(2, 1, 2))) {
			s.setSoTimeout(2000);
			s.getOutputStream().write(header(1, 2, 60000));
			assertEquals(-1, s.getInputStream().read());
		}
	}

	@org.junit.Test
	public void bodyCutShortByTheReadTimeoutClosesThePermanentConnection() throws Exception {
		try (Socket s = new Socket("127.0.0.1", start(1, 1, 1))) {
			s.setSoTimeout(8000);
			// The header promises 10 bytes but only 3 arrive, so the listener's 5000 ms read
			// timeout ends the connection before the client's 8000 ms timeout would.
			s.getOutputStream().write(concat(header(1, 1, 10), "abc".getBytes()));
			assertEquals(-1, s.getInputStream().read());
		}
	}
}
