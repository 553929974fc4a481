/*
 * Runs a load balancer controller. main picks a constructor, which builds a ReadConfig from the
 * config file name and, if that succeeds, enters mainloop. mainloop starts a second thread running
 * run(), which is a password-gated, line-based command console on a local TCP port. It then starts
 * the active virtual servers and services and, once a second, prunes dead client connections and
 * expired sticky entries from each virtual. The two threads share the RUNNING flag: the console's
 * "halt" command clears it, the prune loop ends, and shutDown stops the virtuals and services.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements Runnable so that the same instance that owns the configuration and console settings
 * also supplies the body of the command thread started in mainloop.
 */
public class loadbalanced implements Runnable
{

  // prototype classes and globals

   public ReadConfig rc = null;

   /**
    * These flags are set in main before any instance is built, and the constructors read them
    * first. Most log calls are guarded by LOGGING, but a few call logEvent directly and are
    * written regardless.
    */
   public static boolean LOGGING;
   public static boolean VERBOSE;
   public static boolean THREAD_LOGGING;

   private static String VERSION = new String("1.2");
   /**
    * Set once at the start of main; getUptimeMillis and getUptimeString measure elapsed time from
    * it.
    */
   private static long STARTEXEC;
   private long STOPEXEC;

   private String configFile;
   private Vector virtuals;
   private Vector services;
   private ServerSocket serversock;
	/**
	 * Set true in mainloop just before the command thread starts and cleared by that thread on
	 * "halt"; the console loop and the prune loop both run only while it holds.
	 */
	private boolean RUNNING;
	private int COMMAND_PORT;
	/**
	 * Applied through setSoTimeout, so it is in milliseconds: the default 60000 drops a console
	 * session after one minute without input.
	 */
	private int COMMAND_TIMEOUT;
	private String PASSWORD = new String("");
	private String PROMPT = new String("loadbalanced:");
	private String logfile = "loadbalanced.log";
	/**
	 * Reopened and closed on every logEvent call, so no file handle is held between events.
	 */
	private RandomAccessFile log = null;
   private String conffile = null;
	private long CONNECTIONS;

  /**
   * prototype options
   *
   * @param args[] optional command line option, currently just changes the default
   * loadbalanced configuration file name 
   *
   */

   public static void main(String args[])
   {
      // Taken before construction, so reported runtime includes configuration loading.
      STARTEXEC = System.currentTimeMillis();

		VERBOSE = false;
		LOGGING = true;
		THREAD_LOGGING = true;

		// Only zero or one argument starts the daemon; with more, neither branch runs and main
		// exits at once. A constructor returns only after mainloop ends, so System.exit follows
		// shutdown and also ends a command thread still blocked in accept.
		if (args.length == 0)
			new loadbalanced();
		if (args.length == 1)
			new loadbalanced(args[0]);

		System.exit(0);

	} // end main()




  /**
   * default constructor
   *
   * entry point for the utility
   *
   */
   public loadbalanced()
   {

		if (LOGGING) logEvent("Starting loadbalanced " + VERSION);

		if (LOGGING) this.logEvent("Entered constructor");

		// Defaults are assigned before ReadConfig is built, so any value set on this instance
		// during that build is not overwritten afterwards.
		COMMAND_PORT = 1024;
		COMMAND_TIMEOUT = 60000;
      conffile = "loadbalanced.conf";

      try 
      {
         // ReadConfig receives this instance. Any exception aborts startup: the constructor
         // returns without entering mainloop, and main then exits.
         rc = new ReadConfig(this,conffile);
      }
      catch(Exception e) 
      {
         if (VERBOSE) System.out.println(e);
         if (LOGGING) logEvent("loadbalanced cannot launch");
			return;
      }

		// Blocks for the whole service lifetime, until RUNNING is cleared and shutDown has run.
		mainloop();
		if (LOGGING) logEvent("Exiting constructor");
		if (LOGGING) logEvent("loadbalanced halted -- Runtime: " + getUptimeString());

	} // end loadbalanced() constructor


  /**
   * additional constructor
   *
   * entry point for the utility with configfile overide
   *
   */
   public loadbalanced(String config)
   {

		// Same startup as the default constructor, but with the config file name taken from the
		// command line; a ReadConfig failure here is printed even when VERBOSE is off.
		if (VERBOSE) System.out.println("Entered Constructor");

		if (LOGGING) logEvent("Starting loadbalanced " + VERSION);
		if (LOGGING) logEvent("Entered constructor");

		COMMAND_PORT = 1024;
		COMMAND_TIMEOUT = 60000;
		conffile = config;

      try 
      {
         rc = new ReadConfig(this,conffile);
      }
      catch(Exception e) 
      {
         System.out.println(e);
			logEvent("loadbalanced cannot launch");
			return;
      }

		mainloop();
		if (LOGGING) logEvent("Exiting constructor -- Runtime: " + getUptimeString());
		if (LOGGING) logEvent("loadbalanced halted");

	}



   /**
    * main loop of loadbalanced
    * 
    * create and start thread command processor
    * start all active virtual servers and services
    * then periodically remove dead connections and expired sticky entries
    *
    */
	private void mainloop()
	{
      ServiceClass sc = null;
      VirtualClass vc = null;
      ServiceClient lbc = null;

      if (VERBOSE) System.out.println("Entering mainloop()");
		if (LOGGING) logEvent("Entering mainloop()");

      try
      {

			// loadbalanced provides status screens for better maintenance:
         // allows for start/stop of services, virtuals, tracks and shows connections

			Thread command_processor = new Thread(this);
			// Set before start() so the command thread sees true on its first loop check.
			RUNNING = true;
			command_processor.start();

			// start active virtual servers and services
         for(int i = 0; i < rc.virtuals.size();i++)
         {
            vc = (VirtualClass)rc.virtuals.elementAt(i);
				// Only entries whose status string is exactly "active" are started; virtuals get
				// start() and services get activate().
				if (vc.getStatus().equals("active"))
	            vc.start();
         }
         for(int i = 0; i < rc.services.size();i++)
         {
            sc = (ServiceClass)rc.services.elementAt(i);
				if (sc.getStatus().equals("active"))
	            sc.activate();
         }

		} catch(Exception e)
		{
			// Returning here skips both the prune loop and shutDown; the constructor then returns,
			// and main's System.exit ends the command thread.
			if (VERBOSE) System.out.println("mainloop(): " + e);
			if (LOGGING) logEvent("mainloop(): " + e);
			return;
		}

		while(RUNNING)
		{

			// walk vc array and remove stale connections
			for(int i = 0; i < rc.virtuals.size();i++)
			{
				vc = (VirtualClass)rc.virtuals.elementAt(i);

				// Locked so that the command thread's show and clear walks never see the vector
				// while elements are being removed.
				synchronized(vc.connections)
				{
		         // manage the client array
					for(int j = 0; j < vc.connections.size(); j++)
					{
						lbc = (ServiceClient)vc.connections.elementAt(j);

						// checkStatus refreshes the client's state before the removal test reads
						// it.
						lbc.checkStatus();

						// A connection is dropped only when its status is false and it is not in
						// SETUP, so a client still being set up survives even though it is not yet
						// live.
						if (!(lbc.getStatus()) && !lbc.SETUP)
						{
							// The j-- offsets the shift after removal: removing index 2 of 5 moves
							// the old index 3 to 2, and the loop's j++ then revisits 2.
							vc.connections.removeElementAt(j--);
						}
					}
				}
				synchronized(vc.stickyconnections)
				{
					for(int j = 0; j < vc.stickyconnections.size(); j++)
					{
						Sticky s = (Sticky)vc.stickyconnections.elementAt(j);

						// Expired entries are removed and logged even when LOGGING is off.
						if (s.checkExpire())
						{
							vc.stickyconnections.removeElementAt(j--);
							logEvent("Removed Expired Sticky Connection for client at " + s.getAddress());
						}
					}
				}

			}

			// check once per second
			try { Thread.sleep(1000); } catch (Exception e) {}
			
		}

		// Reached only after the command thread clears RUNNING, at most about one sleep interval
		// later.
		if (LOGGING) logEvent("Exited mainloop()");
		shutDown();

		// brief pause before returning
		try { Thread.sleep(5000); } catch (Exception e) { }

   } // end mainloop()


   /**
    * command thread
    *
    * handle user commands authenticated with the command password
    *
    */
	public void run()
	{

		// Every reply line ends in CRLF, to suit line-based terminal clients.
		String cr = new String("\r\n");
		String unrecognized = new String("%unrecognized command\r\n");
		String separator = new String("--------------------------------------------------------------------------------\r\n");

		BufferedReader commandinput = null;
		OutputStream commandoutput = null;
		Socket client = null;
		ServerSocket server = null;
		VirtualClass vc = null;
		String input = "";

		try 
		{
         // The listener binds to the local host address with a backlog of 1. Sessions are served
         // one at a time, because accept is not called again until the current session ends.
         server = new ServerSocket(COMMAND_PORT,1,InetAddress.getLocalHost());

			while(RUNNING)
			{
				try
				{
					input = "";

					if (LOGGING) logEvent("Command Processor: Thread Listening At: " + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort());
					// Blocks until a client connects; RUNNING is checked only between sessions.
					client = server.accept();
					commandinput = new BufferedReader(new InputStreamReader(client.getInputStream()));
					commandoutput = client.getOutputStream();
					// Set before the first read, so an idle client triggers InterruptedIOException
					// (SocketTimeoutException is a subclass), which is handled below.
					client.setSoTimeout(COMMAND_TIMEOUT);
					if (LOGGING) logEvent("Command Processer: Connection Attempt From: " + client.getInetAddress().getHostAddress());

					commandoutput.write(new String("Password: ").getBytes());
					// If the client closes before sending a line, readLine returns null and trim
					// throws; the generic catch below then closes the socket.
					String pass = commandinput.readLine().trim();

					// an empty PASSWORD means none is configured, so no login is accepted
					if (PASSWORD.length() == 0 || !(pass.equals(PASSWORD)))
					{
						if (LOGGING) logEvent("Command Processor: WARNING Authentication Failure From: " + client.getInetAddress().getHostAddress());
						commandoutput.write(new String("%incorrect password\r\n").getBytes());
						client.close();
						continue;
					}
					commandoutput.write(PROMPT.getBytes());	
					if (LOGGING) logEvent("Command Processor: Authentication Successful From: " + client.getInetAddress().getHostAddress());

					// The session ends when the client disconnects (null) or on exit/logout;
					// commands are matched exactly after trimming.
					while ((input = commandinput.readLine()) != null)
					{
						input = input.trim();
						if (LOGGING && input.length() > 0) logEvent("Command Processor: Remote Input " + client.getInetAddress().getHostAddress() + ": >" + input + "<");
						
						// The throw leaves both the session loop and, via the handler below, the
						// accept loop.
						if (input.equals("halt"))
						{
							commandoutput.write(new String("%shutting down loadbalanced\r\n").getBytes());
							// caught below, where RUNNING is cleared
							throw new IllegalThreadStateException("Command Processor Shutdown");
						}

						if (input.equals("exit") || input.equals("logout"))
						{
							commandoutput.write(new String("%connection closed\r\n").getBytes());
							break;
						}

						// command list
						if (input.equals("show virtual"))
						{
							// Builds the virtual listing in the same brace-block style as the
							// service listing, one block per configured virtual.
							StringBuffer virtualserv = new StringBuffer();

							for(int k = 0; k < rc.virtuals.size(); k++)
							{
								vc = (VirtualClass)rc.virtuals.elementAt(k);
								virtualserv.append("virtual " + vc.getVirtualName() + " {" + cr);
								virtualserv.append(" address " + vc.getAddress() + cr);
								virtualserv.append(" port " + vc.getPort() + cr);
								virtualserv.append(vc.getConfigServices());
								virtualserv.append(" " + vc.getStatus() + cr);
								virtualserv.append("}" + cr);
							}

							commandoutput.write(virtualserv.toString().getBytes());
						} else	if (input.equals("show sticky"))
						{
							StringBuffer st = new StringBuffer();
							
							for(int k = 0; k < rc.virtuals.size(); k++)
							{
								vc = (VirtualClass)rc.virtuals.elementAt(k);

								// Held while reading so that the prune loop cannot remove entries
								// mid-walk.
								synchronized(vc.stickyconnections)
								{
									for(int j = 0; j < vc.stickyconnections.size();j++)
									{
										Sticky sc = (Sticky)vc.stickyconnections.elementAt(j);
										st.append("%" + sc.toString() + cr);
									}
								}
							}

							commandoutput.write(st.toString().getBytes());
						} else if (input.equals("show services"))
						{
							StringBuffer srv = new StringBuffer();
							ServiceClass sc = null;

							for(int k = 0; k < rc.services.size();k++)
							{
								sc = (ServiceClass)rc.services.elementAt(k);
								srv.append("service " + sc.getName() + " {" + cr);
								srv.append(" address " + sc.getAddress() + cr);
								srv.append(" port " + sc.getPort() + cr);
								srv.append(" keepalives " + sc.getKeepAliveFrequency() + ","  + sc.getKeepAliveTimeOut() + ", " + sc.getKeepAliveMaxFailure() + cr);
								srv.append(" " + sc.getStatus() + cr);
								srv.append("}" + cr);
							}
							commandoutput.write(srv.toString().getBytes());

						} else if (input.equals("show service summary"))
						{
							StringBuffer srv = new StringBuffer();
							ServiceClass sc = null;

							// Tab-separated table with one row per service, giving name,
							// address:port, status and hit count.
							srv.append("Name\t\t\tAddressing\t\tState\t\tHits" + cr);
							srv.append(separator);

							for(int k = 0; k < rc.services.size();k++)
							{
								sc = (ServiceClass)rc.services.elementAt(k);
								srv.append(sc.getName() + "\t\t" + sc.getAddress() + ":" + sc.getPort());
								srv.append("\t\t" + sc.getStatus() + "\t\t" + sc.getHitCounter() + cr);
							}
							commandoutput.write(srv.toString().getBytes());
						}	else if (input.equals("show version"))
						{

							StringBuffer version = new StringBuffer();
							version.append("loadbalanced v" + VERSION + cr);
							version.append("(c) 2002 Jane Doe" + cr);
							version.append("Hardware is " + System.getProperty("os.arch") + " " + System.getProperty("os.name") + " v" + System.getProperty("os.version") + cr);
							// Reports the static VirtualClass.count, not this instance's
							// CONNECTIONS.
							version.append("  processed " + VirtualClass.count + " connections" + cr);
							version.append("  server uptime: " + getUptimeString() + cr);
							commandoutput.write(version.toString().getBytes());

						} else if (input.equals("show connections"))
						{
							StringBuffer lbc = new StringBuffer();
							ServiceClient cc = null;

							for(int k = 0; k < rc.virtuals.size(); k++)
							{
								vc = (VirtualClass)rc.virtuals.elementAt(k);
								// Locked for the same reason as in the prune loop, since entries
								// may be removed concurrently.
								synchronized(vc.connections)
								{
									for(int j = 0; j < vc.connections.size(); j++)
									{
										cc = (ServiceClient)vc.connections.elementAt(j);
										lbc.append("" + cc.getClient() + cr);
										lbc.append(" Balanced to service " + cc.getLoadbalancedConnection() + cr);
										lbc.append("}" + cr);
									}
								}
							}

							commandoutput.write(lbc.toString().getBytes());

					// operations
						} else if (input.startsWith("clear"))
						{
							StringBuffer cl = new StringBuffer();
							// Splits on whitespace and needs three tokens. The first is only
							// taken, not checked, so any input starting with "clear" is handled
							// here; a missing token raises NoSuchElementException and gives the
							// syntax reply.
							StringTokenizer tk = new StringTokenizer(input);
							String command = null;
							String address = null;
							String clear = null;

							try 
							{
								command = tk.nextToken().trim();
								clear = tk.nextToken().trim();
								address = tk.nextToken().trim();

								if (clear.equals("sticky"))
								{
									// getSticky returns null when no entry matches, so
									// expireSticky throws NullPointerException, which is turned
									// into the "not found" reply below.
									Sticky s = getSticky(address);
									s.expireSticky();

									cl.append("%sticky connection for client " + address + " administratively expired" + cr);
								}

								if (clear.equals("connection"))
								{
									// A null first lookup gives "not found" the same way. The loop
									// then keeps halting while getConnection still finds a live
									// connection from that address, across every virtual.
									ServiceClient c = getConnection(address);
									c.halt();
									while ((c = getConnection(address)) != null)
										c.halt();

									cl.append("%connection for client " + address + " administratively cleared" + cr);
								}
							} catch (NoSuchElementException e)
							{
								cl.append("%syntax: clear {sticky || connection} <remote address>" + cr);
							} catch (NullPointerException e)
							{
								// Reached only after all three tokens were read, so clear is set
								// here.
								if (clear.equals("sticky"))
									cl.append("%sticky " + address + " not found" + cr);

								if (clear.equals("connection"))
									cl.append("%connection " + address + " not found" + cr);
							}

							commandoutput.write(cl.toString().getBytes());

						} else if (input.startsWith("active"))
						{
							StringBuffer c = new StringBuffer();
							// Unlike clear, the first token must equal "active" exactly; for
							// example "activex service a" gets the unrecognized reply.
							StringTokenizer tk = new StringTokenizer(input," ");
							String command = null, what = null;
							String address = null;
							VirtualClass vcc = null;
							ServiceClass scc = null;

							try
							{
								command = tk.nextToken().trim();
								what = tk.nextToken().trim();
								address = tk.nextToken().trim();

								if (command.equals("active"))
								{
									if (what.equals("service"))
									{
										// getServiceClass returns null for an unknown name, which
										// surfaces as the NullPointerException handled below. Only
										// a service in "shutdown" state can be activated.
										scc = getServiceClass(address);
										if (scc.getStatus().equals("shutdown"))
										{
											scc.activate();
											c.append("%service " + address + " changed state to active" + cr);
										} else
										{
											c.append("%service is not in shutdown state" + cr);
										}
									}
									else if (what.equals("virtual"))
									{
										vcc = getVirtualClass(address);
										if (vcc.getStatus().equals("shutdown"))
										{
											vcc.activate();
											c.append("%virtual server " + address + " changed state to active" + cr);
										} else
										{
											c.append("%virtual is not in shutdown state" + cr);
										}
									} else
										c.append("%syntax: active {service || virtual} <name>" + cr);
								}
								else
									c.append(unrecognized);
							} catch (NoSuchElementException e) 
							{
								c.append("%syntax: active {service || virtual} <name>" + cr);
							} catch (NullPointerException e)
							{
								// what is always set when this handler runs, because the lookup
								// that can yield null comes after token parsing.
								if (what.equals("service"))
									c.append("%service " + address + " not found" + cr);

								if (what.equals("virtual"))
									c.append("%virtual " + address + " not found" + cr);
							}

							commandoutput.write(c.toString().getBytes());

						} else if (input.startsWith("shutdown"))
						{
							StringBuffer c = new StringBuffer();
							StringTokenizer tk = new StringTokenizer(input," ");
							String command = null, what = null;
							String address = null;
							VirtualClass vcc = null;
							ServiceClass scc = null;

							try 
							{
								command = tk.nextToken().trim();
								what = tk.nextToken().trim();
								address = tk.nextToken().trim();

								if (command.equals("shutdown"))
								{

									if (what.equals("service"))
									{
										scc = getServiceClass(address);
										// Any status other than "shutdown" can be suspended;
										// virtuals are stopped through shutdown() instead of
										// suspend().
										if (!scc.getStatus().equals("shutdown"))
										{
											scc.suspend();
											c.append("%service " + address + " changed state to administratively shutdown" + cr);
										} else
										{
											c.append("%service is already administratively shutdown" + cr);
										}
									}
									else if (what.equals("virtual"))
									{
										vcc = getVirtualClass(address);
										if (!vcc.getStatus().equals("shutdown"))
										{
											vcc.shutdown();
											c.append("%virtual server " + address + " changed state to administratively down" + cr);
										} else
										{
											c.append("%virtual is already administratively shutdown" + cr);
										}
									} else 
										c.append("%syntax: shutdown {service || virtual} <name>" + cr);
								} else
									c.append(unrecognized);
							} catch (NoSuchElementException e)
							{
								c.append("%syntax: shutdown {service || virtual} <name>" + cr);
							} catch (NullPointerException e)
							{
								if (what.equals("service"))
									c.append("%service " + address + " not found" + cr);

								if (what.equals("virtual"))
									c.append("%virtual " + address + " not found" + cr);
							}

							commandoutput.write(c.toString().getBytes());

						} else {
							// A blank line gets no reply, just a fresh prompt.
							if (input.length() > 0)
								commandoutput.write(unrecognized.getBytes());
						}
						// A prompt follows every command, including unrecognized ones.
						commandoutput.write(PROMPT.getBytes());
						input = "";
					}

					if (LOGGING) logEvent("command connection closed");
					client.close();
				} catch (InterruptedIOException e)
				{
					// After the timeout notice the session closes and the outer loop returns to
					// accept.
					commandoutput.write(new String(cr + "%connection timeout" + cr).getBytes());
					client.close();
					if (LOGGING) logEvent("command connection timed out");
				} catch (IllegalThreadStateException e)
				{
					// This is the "halt" path. Clearing RUNNING ends this accept loop and lets
					// mainloop's prune loop exit on its next check.
					client.close();
					if (LOGGING) logEvent("shutting down command thread");
					RUNNING = false;
				} catch (Exception e)
				{
					// Any other failure, such as an I/O error or a null first line, closes only
					// this session; listening continues.
					client.close();
					input = "";

					if (LOGGING) logEvent("" + e);
				}
			}
		} catch (Exception e)
		{
			// Reached when binding the command port fails, or when an exception escapes an inner
			// handler; the command thread then ends.
			if (LOGGING) logEvent("" + e);
		}

		if (LOGGING) logEvent("exiting command processor thread");
	} // end run()





   /**
    * get the object of a virtual
    *
    * pass in a virtual name and receive back a virtual class covering
    * that virtual instance
    *
    * @param virtualName name of a current virtual
    *
    */

   public VirtualClass getVirtualClass(String virtualName)
   {

      // Linear search by exact name under the vector's lock; returns the first match, or null,
      // which the command handlers turn into "not found".
      VirtualClass v = null;

		synchronized(rc.virtuals)
		{
	      for(int i=0;i < rc.virtuals.size();i++)
			{
				v = (VirtualClass)rc.virtuals.elementAt(i);
				if (v.getVirtualName().equals(virtualName))
					return v;
			}
		}
		return null;
	}

   /**
    * get the object of a service
    *
    * pass in a service name and receive back a service class object
    * covering that service instance
    *
    * @param serviceName name of a current service
    *
    */

   public ServiceClass getServiceClass(String serviceName)
   {

      // Same search as getVirtualClass, over the service list and by exact service name.
      ServiceClass s = null;

		synchronized(rc.services)
		{
	      for(int i=0;i < rc.services.size();i++)
			{
				s = (ServiceClass)rc.services.elementAt(i);
				if (s.getName().equals(serviceName))
					return s;
			}
		}
		return null;
	}


   /**
    * Returns the first sticky entry whose address matches, walking virtuals in list order,
    * whatever the entry's expiry state. Any exception during the walk is logged and yields null.
    */
   public Sticky getSticky(String address)
   {

		try {
			for(ListIterator vl = rc.virtuals.listIterator(); vl.hasNext();)
			{
				VirtualClass vc = (VirtualClass)vl.next();

				synchronized(vc.stickyconnections)
				{
					for(ListIterator s = vc.stickyconnections.listIterator(); s.hasNext();)
					{
						Sticky sc = (Sticky)s.next();

						if (sc.getAddress().equals(address))
							return sc;
					}
				}
			}
		} catch(Exception e)
		{
			logEvent("getSticky: " + e);
		}

		return null;
	}

   /**
    * Like getSticky, but skips connections whose status is false. This lets "clear connection"
    * repeat the lookup until no live match is left.
    */
   public ServiceClient getConnection(String address)
   {

		try {
			for(ListIterator vl = rc.virtuals.listIterator(); vl.hasNext();)
			{
				VirtualClass vc = (VirtualClass)vl.next();

				synchronized(vc.connections)
				{
					for(ListIterator c = vc.connections.listIterator(); c.hasNext();)
					{
						ServiceClient cc = (ServiceClient)c.next();

						if (cc.getStatus() && cc.getClientAddress().equals(address))
							return cc;
					}
				}
			}
		} catch(Exception e)
		{
			logEvent("getConnection: " + e);
		}

		return null;
	}

   /**
    * Takes effect at the next session's password check.
    */
   public void setCommandPassword(String password)
   {
		PASSWORD = password;
	}

   /**
    * Only used when run() creates its ServerSocket, so it must be set before mainloop starts the
    * command thread.
    */
   public void setCommandPort(int port)
   {
		COMMAND_PORT = port;
	}

   public void setCommandPrompt(String prompt)
   {
		PROMPT = prompt;
	}

   /**
    * Applied to each newly accepted session, in milliseconds.
    */
   public void setCommandTimeout(int r)
   {
		COMMAND_TIMEOUT = r;
	}

	public long getUptimeMillis()
	{
		return System.currentTimeMillis() - STARTEXEC;
	}

	public String getUptimeString()
	{
		// Splits elapsed seconds into days, hours, minutes and seconds. For example, 90061000 ms
		// gives 90061 s, which is 1 day with 3661 s left, then 1 hour with 61 left, then 1 minute
		// with 1 left: "1 Days, 1:1:1s". Fields are not zero-padded.
		long r = System.currentTimeMillis() - STARTEXEC;
		long days = 0, hours = 0, minutes = 0;

		// A clamp to 1 ms; the division by 1000 then still yields 0 seconds.
		if (r < 1) r = 1;

		r = (r/1000);

		if (r/86400 > 0) { days = (r/86400); r = (r - (86400 * days)); }
		if (r/3600 > 0) { hours = (r/3600); r = (r - (3600 * hours)); }
		if (r/60 > 0) { minutes = (r/60); r = (r - (60 * minutes)); }

		String s = new String(days + " Days, " + hours + ":" + minutes + ":"  + r + "s");
		return s;
	}

	public void incConnections()
	{
		CONNECTIONS++;
	}


  /**
   * logging method
   * appends a timestamped line to the logfile
   *
   * @param what what needs to be written to logfile
   *
   */

   public synchronized void logEvent(String what)
   {


      String nd = new String(new Date().toString());
      String subject = new String(nd + " " + what + "\r\n");
      try
      {
         log = new RandomAccessFile(logfile,"rw");
         log.seek(log.length());
         log.writeBytes(subject);
         log.close();
      } catch (Exception e) 
      { 
         System.out.println("Error opening logfile: " + logfile);
         System.out.println("logEvent: " + e);
      } 

   } // end logEvent(String what)


	/**
	 * Called from mainloop once the prune loop ends. Virtuals are halted only when "active";
	 * services are suspended unless already in "shutdown".
	 */
	public void shutDown() 
	{

		VirtualClass vc = null;
		ServiceClass sc = null;

		if (LOGGING) logEvent("Shutting down Virtual Servers");

      for(int i = 0; i < rc.virtuals.size();i++)
      {
         vc = (VirtualClass)rc.virtuals.elementAt(i);
			if (vc.getStatus().equals("active"))
				vc.halt();
      }

		if (LOGGING) logEvent("Shutting down Services");
      for(int i = 0; i < rc.services.size();i++)
      {
         sc = (ServiceClass)rc.services.elementAt(i);
			if (!sc.getStatus().equals("shutdown"))
				sc.suspend();
      }

	}

} // end loadbalanced class
