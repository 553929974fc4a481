/*
 * Drives the loadbalanced daemon end to end. Each test writes a config into a temporary folder and
 * runs the constructor on its own thread. It then talks to the balancer as a plain client through
 * the virtual port (send) and through a password-logged command console (Console). Backend threads
 * echo each line prefixed with their name, so every reply shows which service the balancer picked.
 * Health checks and sticky expiry happen asynchronously, so state is observed by polling console
 * output. The @After method halts the balancer, joins its thread, then closes every socket
 * recorded in open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs loadbalanced as main() does, on a thread, against backends opened here on loopback ports.
 */
public class LoadbalancedTest
{
	/**
	 * Backends and free-port probes bind only here, so each test stays on the local machine.
	 */
	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Everything added here is closed in halt after the balancer stops, including backends created
	 * partway through a test, such as the restarted web1.
	 */
	private final List<Closeable> open = new ArrayList<>();
	/**
	 * Both are picked by freePort in start; commandPort is reassigned once more for the
	 * separate-process run.
	 */
	private int commandPort, virtualPort;
	private Thread balancer;
	/**
	 * Set by the balancer thread only when the constructor returns, which the tests rely on
	 * happening after halt; it is read after join to inspect final service states.
	 */
	private volatile loadbalanced halted;

	/** Answers each line with its name and the line, until the client closes. */
	private class Backend extends Thread
	{
		final String name;
		final ServerSocket server;

		/**
		 * Port 0 takes any free port, while a given port lets a test bring a closed backend back
		 * on the same address; the socket is bound before start, so it already accepts connections
		 * when the constructor returns.
		 */
		Backend(String name, int port) throws IOException
		{
			this.name = name;
			server = new ServerSocket(port, 50, LOOPBACK);
			open.add(server);
			setDaemon(true);
			start();
		}

		public void run()
		{
			// The loop ends when server is closed: accept then throws, and the exception is
			// swallowed.
			try {
				while (true) {
					Socket s = server.accept();
					// Each connection gets its own thread, so several clients can be served at
					// once.
					new Thread(() -> echo(s)).start();
				}
			} catch (IOException e) {}
		}

		private void echo(Socket s)
		{
			// Replies once per received line and closes the socket when the client closes or an
			// error occurs.
			try (s) {
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				for (String line; (line = in.readLine()) != null;)
					s.getOutputStream().write((name + " " + line + "\n").getBytes());
			} catch (IOException e) {}
		}
	}

	/** A command console session, logged in with the given password. */
	private class Console implements Closeable
	{
		final Socket s;
		/**
		 * The console's reply to the password line: the text before the next prompt.
		 */
		final String greeting;

		Console(String password) throws Exception
		{
			// Connects to the local host name rather than LOOPBACK, retrying until the balancer
			// has bound its command port; the first read consumes everything up to the password
			// prompt.
			s = connect(InetAddress.getLocalHost(), commandPort);
			read();
			greeting = cmd(password);
		}

		String cmd(String line) throws IOException
		{
			// Lines are sent with CRLF; the reply is whatever arrives before the next prompt.
			s.getOutputStream().write((line + "\r\n").getBytes());
			return read();
		}

		/** Reads up to the next prompt, which is left out, or to the end of the session. */
		private String read() throws IOException
		{
			InputStream in = s.getInputStream();
			StringBuilder b = new StringBuilder();
			// Reads one byte at a time so nothing past a prompt is buffered away from the next
			// call; each byte is cast straight to a char. Every prompt is checked after each byte.
			// If the balancer closes the session, for example after a wrong password, all text up
			// to end of stream is returned.
			for (int c; (c = in.read()) != -1;) {
				b.append((char) c);
				for (String prompt : new String[] {"Password: ", "loadbalanced:"})
					if (b.toString().endsWith(prompt))
						return b.substring(0, b.length() - prompt.length());
			}
			return b.toString();
		}

		public void close() throws IOException
		{
			s.close();
		}
	}

	private static int freePort() throws IOException
	{
		// The port is released when the socket closes, so the balancer can bind it later.
		try (ServerSocket s = new ServerSocket(0, 1, LOOPBACK)) {
			return s.getLocalPort();
		}
	}

	private static String service(String name, int port)
	{
		// keepalive values are written in seconds; show services reports them in milliseconds, so
		// 1 appears as 1000.
		return "service " + name + " {\n address 127.0.0.1\n port " + port
			+ "\n keepalive_frequency 1\n keepalive_timeout 1\n keepalive_maxfails 2\n}\n";
	}

	private void start(String services, String virtual) throws Exception
	{
		commandPort = freePort();
		virtualPort = freePort();
		// newFile fails if the name already exists, so start can run only once per test.
		File conf = tmp.newFile("loadbalanced.conf");
		Files.writeString(conf.toPath(), "PASSWORD secret\nCOMMAND_PORT " + commandPort + "\nCOMMAND_TIMEOUT 10000\n"
			+ services + "virtual www {\n address 127.0.0.1\n port " + virtualPort + "\n" + virtual + "}\n");
		loadbalanced.LOGGING = true;
		loadbalanced.THREAD_LOGGING = true;
		// The constructor blocks until halt, so it runs off the test thread.
		balancer = new Thread(() -> halted = new loadbalanced(conf.getPath()));
		balancer.start();
	}

	/** Starts with backends web1 and web2, added in that order to the virtual www. */
	private Backend[] startTwo(String virtual) throws Exception
	{
		// Backends open first so their ports can go into the config.
		Backend[] b = {new Backend("web1", 0), new Backend("web2", 0)};
		start(service("web1", b[0].server.getLocalPort()) + service("web2", b[1].server.getLocalPort()),
			" add web1\n add web2\n" + virtual);
		return b;
	}

	/** Connects, retrying while nothing listens yet. */
	private static Socket connect(InetAddress host, int port) throws Exception
	{
		// Retries refused connects every 50 ms for up to 20 s while the balancer starts; reads
		// then time out after 10 s.
		long deadline = System.currentTimeMillis() + 20000;
		while (true) {
			try {
				Socket s = new Socket(host, port);
				s.setSoTimeout(10000);
				return s;
			} catch (ConnectException e) {
				if (System.currentTimeMillis() > deadline) throw e;
				Thread.sleep(50);
			}
		}
	}

	/** One client through the virtual: the backend's answer, or null when the balancer closes it. */
	private String send(String text) throws Exception
	{
		try (Socket s = connect(LOOPBACK, virtualPort)) {
			s.getOutputStream().write((text + "\n").getBytes());
			// Returns null both when the stream ends with no reply and, through the catch, when
			// the connection is reset.
			return new BufferedReader(new InputStreamReader(s.getInputStream())).readLine();
		} catch (SocketException e) {
			return null;
		}
	}

	private static void poll(Callable<Boolean> condition) throws Exception
	{
		// Re-checks every 100 ms and fails after 20 s; exceptions from the condition propagate at
		// once.
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
			Thread.sleep(100);
		}
	}

	private String console(String command) throws Exception
	{
		// Each call opens a new session, logs in and closes it after one command.
		try (Console c = new Console("secret")) {
			return c.cmd(command);
		}
	}

	/** The fields of a service's line in show service summary: name, address:port, state, hits. */
	private static String[] summary(String summary, String name)
	{
		// Rows are CRLF-separated and found by the name followed by a tab; fields are split on
		// double tabs, so index 2 is the state and 3 the hit count. If no row matches, null is
		// returned and callers indexing into it throw.
		for (String line : summary.split("\r\n"))
			if (line.startsWith(name + "\t"))
				return line.split("\t\t");
		return null;
	}

	private void waitState(String name, String state) throws Exception
	{
		poll(() -> summary(console("show service summary"), name)[2].equals(state));
	}

	@After
	public void halt() throws Exception
	{
		// Halts only a balancer that is still running; the join is bounded so a stuck balancer
		// cannot hang teardown.
		if (balancer != null && balancer.isAlive()) {
			console("halt");
			balancer.join(30000);
		}
		for (Closeable c : open)
			c.close();
	}

	@Test
	public void balancesConnectionsInTurnAndRelaysBothWays() throws Exception
	{
		startTwo("");
		// Round robin: web1, web2, then back to web1.
		assertEquals("web1 one", send("one"));
		assertEquals("web2 two", send("two"));
		assertEquals("web1 three", send("three"));

		VirtualClass v = new VirtualClass();
		ServiceClass a = new ServiceClass(null);
		v.addService(a);
		v.addService(new ServiceClass(null));
		// The first pick from a fresh virtual is the first service added; after delService(1)
		// removes the second, the next pick is again the first.
		assertEquals(a, v.getNextService());
		v.delService(1);
		assertEquals(a, v.getNextService());
	}

	@Test
	public void readsSettingsAndBlocksAndRefusesBadFiles() throws Exception
	{
		File missing = new File(tmp.getRoot(), "missing.conf");
		// The constructor returns here without blocking; the instance is only used as the owner
		// passed to ReadConfig.
		loadbalanced lb = new loadbalanced(missing.getPath());
		assertThrows(Exception.class, () -> new ReadConfig(lb, missing.getPath()));

		File conf = tmp.newFile("a.conf");
		// keepalive seconds become milliseconds (3 to 3000); a service with no shutdown line is
		// active; add lines are kept with CRLF endings.
		Files.writeString(conf.toPath(), "# comment\nTHREAD_LOGGING false\nservice a {\n port 9001\n keepalive_frequency 3\n"
			+ " keepalive_timeout 4\n keepalive_maxfails 5\n}\nservice b {\n address 127.0.0.2\n port 9002\n shutdown\n}\n"
			+ "virtual v {\n address 127.0.0.1\n port 9000\n add b\n add a\n sticky 7\n shutdown\n}\n");
		ReadConfig rc = new ReadConfig(lb, conf.getPath());
		assertFalse(loadbalanced.THREAD_LOGGING);
		ServiceClass a = (ServiceClass) rc.services.elementAt(0);
		assertEquals(9001, a.getPort());
		assertEquals(3000, a.getKeepAliveFrequency());
		assertEquals(4000, a.getKeepAliveTimeOut());
		assertEquals(5, a.getKeepAliveMaxFailure());
		assertEquals("active", a.getStatus());
		ServiceClass b = (ServiceClass) rc.services.elementAt(1);
		assertEquals("127.0.0.2", b.getAddress());
		assertEquals("shutdown", b.getStatus());
		VirtualClass v = (VirtualClass) rc.virtuals.elementAt(0);
		assertEquals("v", v.getVirtualName());
		assertEquals(9000, v.getPort());
		assertEquals(" add b\r\n add a\r\n", v.getConfigServices());
		assertEquals(7, v.getSticky());
		assertEquals("shutdown", v.getStatus());

		Files.writeString(conf.toPath(), "PASSWORD x\n\nservice a {\n bogus line\n}\n");
		Exception e = assertThrows(Exception.class, () -> new ReadConfig(lb, conf.getPath()));
		assertTrue(e.getMessage(), e.getMessage().endsWith(" 4 -- bogus line"));
	}

	@Test
	public void serviceGoesDownWhenBackendStopsAndComesBackWhenItListens() throws Exception
	{
		Backend[] b = startTwo("");
		int port = b[0].server.getLocalPort();
		// Once connects to web1 fail keepalive_maxfails times it goes down and web2 takes every
		// client.
		b[0].server.close();
		waitState("web1", "down");
		assertEquals("web2 a", send("a"));
		assertEquals("web2 b", send("b"));

		// A backend rebound on the old port lets health checks succeed again.
		new Backend("web1", port);
		waitState("web1", "active");
		assertEquals("web1 c", send("c"));
	}

	@Test
	public void healthCheckConnectIsBoundByKeepaliveTimeout() throws Exception
	{
		ServerSocket slow = new ServerSocket(0, 1, LOOPBACK);
		open.add(slow);
		// slow never accepts, so its backlog fills; the loop stops at the first connect that times
		// out after 500 ms. The queued sockets stay open to keep it full, so the balancer's
		// connects there can only be ended by keepalive_timeout.
		while (true) {
			Socket s = new Socket();
			open.add(s);
			try {
				s.connect(new InetSocketAddress(LOOPBACK, slow.getLocalPort()), 500);
			} catch (SocketTimeoutException e) {
				break;
			}
		}
		Backend web1 = new Backend("web1", 0);
		start(service("slow", slow.getLocalPort()) + service("web1", web1.server.getLocalPort()), " add slow\n add web1\n");
		waitState("slow", "down");
		assertEquals("web1 a", send("a"));
		assertEquals("web1 b", send("b"));
	}

	@Test
	public void stickyClientKeepsItsServiceUntilCleared() throws Exception
	{
		// With sticky set, the client's first pick, web1, is reused for every later connection,
		// giving 3 hits.
		startTwo(" sticky 1\n");
		assertEquals("web1 a", send("a"));
		assertEquals("web1 b", send("b"));
		assertEquals("web1 c", send("c"));
		assertTrue(console("show sticky").startsWith("%Sticky: web1 / 127.0.0.1 / Hits: 3 /"));

		assertEquals("%sticky connection for client 127.0.0.1 administratively expired\r\n", console("clear sticky 127.0.0.1"));
		poll(() -> console("show sticky").isEmpty());
		// Once the entry is cleared, round robin resumes with web2.
		assertEquals("web2 d", send("d"));
		assertEquals("web2 e", send("e"));
	}

	@Test
	public void stickyClientRefusedWhileAllServicesAreShutGetsAFreshPick() throws Exception
	{
		startTwo(" sticky 1\n");
		try (Console c = new Console("secret")) {
			c.cmd("shutdown service web1");
			c.cmd("shutdown service web2");
			// With both services shut, the sticky client is refused, and its fresh pick after web1
			// reactivates starts a new entry at 1 hit.
			assertNull(send("a"));
			c.cmd("active service web1");
			assertEquals("web1 b", send("b"));
			assertTrue(c.cmd("show sticky").startsWith("%Sticky: web1 / 127.0.0.1 / Hits: 1 /"));
		}
	}

	@Test
	public void consoleShowsAndChangesStateAndHalts() throws Exception
	{
		Backend[] b = startTwo("");
		try (Console c = new Console("wrong")) {
			// A wrong password produces this reply and ends the session.
			assertEquals("%incorrect password\r\n", c.greeting);
		}
		assertEquals("web1 a", send("a"));
		assertEquals("web2 b", send("b"));
		try (Console c = new Console("secret")) {
			assertEquals("virtual www {\r\n address 127.0.0.1\r\n port " + virtualPort + "\r\n add web1\r\n add web2\r\n active\r\n}\r\n",
				c.cmd("show virtual"));
			assertTrue(c.cmd("show services").contains("service web2 {\r\n address 127.0.0.1\r\n port "
				+ b[1].server.getLocalPort() + "\r\n keepalives 1000,1000, 2\r\n active\r\n}\r\n"));
			assertTrue(c.cmd("show version").startsWith("loadbalanced v1.2\r\n"));
			String hits = c.cmd("show service summary");
			// Each service has served exactly one client so far: a and b.
			assertEquals("1", summary(hits, "web1")[3]);
			assertEquals("1", summary(hits, "web2")[3]);

			assertEquals("%service web1 changed state to administratively shutdown\r\n", c.cmd("shutdown service web1"));
			assertEquals("web2 c", send("c"));
			assertEquals("web2 d", send("d"));
			assertEquals("%service web1 changed state to active\r\n", c.cmd("active service web1"));
			assertEquals("web1 e", send("e"));

			assertEquals("%virtual server www changed state to administratively down\r\n", c.cmd("shutdown virtual www"));
			// Shutting the virtual down closes its listener, so connects are refused.
			assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, virtualPort));
			assertEquals("%virtual server www changed state to active\r\n", c.cmd("active virtual www"));
			// web2, because the previous client went to web1.
			assertEquals("web2 f", send("f"));

			assertEquals("%service nosuch not found\r\n", c.cmd("shutdown service nosuch"));
			assertEquals("%syntax: active {service || virtual} <name>\r\n", c.cmd("active virtual"));
			assertEquals("%shutting down loadbalanced\r\n", c.cmd("halt"));
		}
		balancer.join(30000);
		assertFalse(balancer.isAlive());
		assertThrows(ConnectException.class, () -> new Socket(LOOPBACK, virtualPort));
		// Halting leaves every service reported as shutdown.
		assertEquals("shutdown", ((ServiceClass) halted.rc.services.elementAt(0)).getStatus());

		// without PASSWORD no login is accepted, so this start runs in its own process
		commandPort = freePort();
		File conf = tmp.newFile("nopassword.conf");
		Files.writeString(conf.toPath(), "COMMAND_PORT " + commandPort + "\n");
		// The child runs from the same classpath location as loadbalanced, with the temporary
		// folder as its working directory.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
			loadbalanced.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "loadbalanced", conf.getPath())
			.directory(tmp.getRoot()).start();
		try (Console c = new Console("")) {
			assertEquals("%incorrect password\r\n", c.greeting);
		} finally {
			p.destroy();
		}
	}

	@Test
	public void clearConnectionClosesTheClientsConnections() throws Exception
	{
		startTwo("");
		// The held connection stays open, so it is listed under its local port until cleared.
		try (Socket held = connect(LOOPBACK, virtualPort)) {
			held.getOutputStream().write("a\n".getBytes());
			BufferedReader in = new BufferedReader(new InputStreamReader(held.getInputStream()));
			assertEquals("web1 a", in.readLine());
			String remote = "/127.0.0.1:" + held.getLocalPort() + " ";
			assertTrue(console("show connections").contains(remote));

			assertEquals("%connection for client 127.0.0.1 administratively cleared\r\n", console("clear connection 127.0.0.1"));
			// Clearing closes the relayed connection, so the next read sees end of stream.
			assertNull(in.readLine());
			poll(() -> !console("show connections").contains(remote));
		}
		// An address with no connections is reported as not found.
		assertEquals("%connection 127.0.0.9 not found\r\n", console("clear connection 127.0.0.9"));
	}
}
