import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

class VirtualClass implements Runnable
{
	/**
	 * Shared by every virtual server, so connection ids are unique across all of them. It is
	 * incremented under the VirtualClass class lock.
	 */
	public static long count;

	private loadbalanced m;
	private ServerSocket virtualserv;	
	private Socket clientsock;
	private int port;
	private String address, name, status;
	private int currentService, STICKY;
	private boolean STATUS, STATE_CHANGE;
	private Vector services;
	private boolean RUNNING;
	private boolean LOGGING;
	private Vector clientConnections;
	private Vector serverConnections;
	public Vector connections;
	public Vector stickyconnections;

	
	public VirtualClass( )
	{
		STATUS = true;
		STATE_CHANGE = false;
		RUNNING = false;
		LOGGING = true;
		STICKY = 0;
		currentService = 0;
		status = new String("active");
		services = new Vector( 5, 1 );
		clientConnections = new Vector( 256, 256 );
		serverConnections = new Vector( 256, 256 );
		connections = new Vector ( 256, 256 );
		stickyconnections = new Vector ( 256, 256 );
	}
	

	public VirtualClass( loadbalanced manager )
	{
		m = manager;
		STATUS = true;
		STATE_CHANGE = false;
		RUNNING = false;
		LOGGING = m.THREAD_LOGGING;
		STICKY = 0;
		currentService = 0;
		status = new String("active");
		services = new Vector( 5, 1 );
		clientConnections = new Vector( 256, 256 );
		serverConnections = new Vector( 256, 256 );
		connections = new Vector ( 256, 256 );
		stickyconnections = new Vector ( 256, 256 );
	}


	public VirtualClass( loadbalanced manager, String name )
	{
		m = manager;
		this.name = name;
		currentService = 0;
		STATUS = true;
		STATE_CHANGE = false;
		RUNNING = false;
                LOGGING = m.THREAD_LOGGING;
		STICKY = 0;
		status = new String("active");
		services = new Vector( 5, 1 );
		clientConnections = new Vector( 256, 256 );
		serverConnections = new Vector( 256, 256 );
		connections = new Vector ( 256, 256 );
		stickyconnections = new Vector ( 256, 256 );
	}


	public VirtualClass( loadbalanced manager, String address, int port )
	{
		this.address = address;
		this.port = port;
		STATUS = true;
		STATE_CHANGE = false;
		RUNNING = false;
		STICKY = 0;
		currentService = 0;
		m = manager;
		status = new String("active");
		services = new Vector( 5, 1 );
		clientConnections = new Vector( 256, 256 );
		serverConnections = new Vector( 256, 256 );
		connections = new Vector ( 256, 256 );
		stickyconnections = new Vector ( 256, 256 );	
	}


	/**
	 * Accepts clients until halted. Closing virtualserv from halt() wakes accept() with a
	 * SocketException, which ends the loop quietly.
	 */
	public void run()
	{
		try 
		{
			virtualserv = new ServerSocket( port, 1000, InetAddress.getByName(address) ); // maximum 1000 entries in the system queue before refused...
			
			while( RUNNING )
			{
				clientsock = virtualserv.accept();
				if( LOGGING )
					m.logEvent("Virtual Server "+name+" accepted connection "+count+" from "+clientsock.getInetAddress().getHostAddress()+":"+clientsock.getPort() );

				// The ServiceClient constructor connects to the backend on this accept thread, so
				// a slow backend delays the next accept. Failed clients are still added to
				// connections.
				long id;
				synchronized( VirtualClass.class ) { id = count++; }
				connections.add(new ServiceClient( m, this, clientsock, id ) );
			}
		}
		catch( BindException be )
		{
			if( LOGGING )
				m.logEvent("Virtual Server "+name+" cannot bind to "+address );
			// shutdown() calls halt(), whose close of a never-opened virtualserv is caught and
			// logged.
			shutdown();
		} 
		catch( SocketException se )
		{

			if( LOGGING )
				m.logEvent("Virtual Server "+name+" closed listening socket" );
		}
		catch( Exception e )
		{
			if( LOGGING )
				m.logEvent("Virtual Server "+name+" run():"+e );
		}
	}
	
	
	public void start()
	{ 
		RUNNING = true;
		if( LOGGING )
			m.logEvent("Starting virtual server thread: "+name);
		new Thread(this).start();
	}


	public void halt()
	{
		if( LOGGING )
			m.logEvent("Halting virtual server thread: "+name);
		try
		{
			virtualserv.close();
		}
		catch( Exception e )
		{
			if( LOGGING )
				m.logEvent("VirtualClass "+name+" halt():"+e );
		}

		// Every stored client is halted, including ones that already stopped or failed during
		// setup.
		for( int i=0; i<connections.size(); i++ )
		{
	        ((ServiceClient)connections.elementAt(i)).halt();
		}

		RUNNING = false;
	}



	public synchronized void addService( ServiceClass lsc )
	{
		services.add( lsc );
	}

	public synchronized void delService( int i )
	{
		services.remove( i );
	}


	/**
	 * Returns allocated slots, not the number of services. With the initial size 5 and growth of
	 * 1, this is 5 until a sixth service is added.
	 */
	public int getCapacity()
	{
	    return services.capacity();
	}

	public void setVirtualName( String vname )
	{
		name = vname;
	}


	public void setAddress( String host )
	{
		address = host;
	}


	public synchronized void stateChanged()
	{
		STATE_CHANGE = true;
	}


	public synchronized void setStateChanged( boolean change )
	{
		STATE_CHANGE = change;
	}


	public synchronized boolean isStateChanged()
	{
		return STATE_CHANGE;
	}
	

	public void setPort( int p )
	{
		port = p;
	}


	/**
	 * Restarting only happens from a non-active status, so this does nothing on a server that is
	 * already active.
	 */
	public synchronized void activate()
	{
		if( !status.equals("active") )
		{
			STATUS = true;
			status = "active";
			if( LOGGING )
				m.logEvent("Virtual Server "+name+" changed state to active" );
			start();
		}
	}


	public synchronized void shutdown()
	{
		if( status.equals("active") )
		{
			STATUS = false;
			status = "shutdown";
			if( LOGGING )
				m.logEvent("Virtual Server "+name+" changed state to administratively shutdown" );
			halt();
		}
	}


	public String getAddress()
	{
		return address;
	}


	public int getPort()
	{
		return port;
	}


	public String getName()
	{
		return name;
	}


	public String getStatus()
	{
		return status;
	}


	public long getCount()
	{
		return count;
	}


	public void setStatus( String s )
	{
		status = s;
	}


	public String getVirtualName()
	{
		return name;
	}


	public String getServices()
	{
		String list = new String();
		for( int i=0; i<services.size(); i++ )
		{
			list += " " + ((ServiceClass)services.elementAt(i)).getName() + "\r\n";
		}
		return list;
	}


	public String getConfigServices()
	{
		String list = new String();
		for( int i=0; i<services.size(); i++ )
		{
			list += " add " + ((ServiceClass)services.elementAt(i)).getName() + "\r\n";
		}
		return list;
	}

	/**
	 * Round-robin from currentService, skipping services that are not active. It returns null once
	 * more than size() entries are tried. With 3 services all down, the fourth pick fails the
	 * check and gives null. An empty list throws at elementAt.
	 */
	public synchronized ServiceClass getNextService()
	{
		int found = 0;
		ServiceClass lsc = null;
		int tries = 0;
	    while( found == 0 )
		{
		    // removing services can leave the index past the end, so it wraps before the pick too
		    if( currentService >= services.size() )
		        currentService = 0;
			lsc = (ServiceClass)services.elementAt(currentService++);
            
		    if( currentService >= services.size() )
		    {
		        currentService = 0;
		    }
 
			if( lsc.getStatus().equals("active") )
			{
				found = 1;
			}
			tries++;
			if( tries > services.size() )
			{
				lsc = null;
				break;
			} 
		}
		return lsc;
    }

	public void setStickyTime( int t )
	{
		STICKY = t;
	}

	public int getSticky()
	{
		return STICKY;
	}




	/*
	
	Sticky design.
	
	1. We store sticky connections locally in VirtualClass Object.
	2. We then query the Object based on Client IP address.
	3. If these conditions match, and current System Time is less than stored time, then yes, assign this client to the stored Service.
	4. If not, we find the next available active Service within the Object, and add it to the list until the
	   Sticky Time expires.
	
	
	New Implementation.
	
		Vector of Sticky Objects
		
	*/


	public ServiceClass getStickyService( String client )
	{
		// A linear scan. The first entry whose address matches decides the result, even if it has
		// expired.
		try
		{
			for( int i=0; i<stickyconnections.size(); i++ )
			{
				Sticky s = (Sticky)stickyconnections.elementAt(i);
				ServiceClass sc = s.getServiceClass();
				
				if( client.equals( s.getAddress() ) )
				{
					if( System.currentTimeMillis() < s.getExpireTime() )
					{
						if( sc.getStatus().equals("active") )
						{
							s.incStickyHits();
							return sc; // active sticky client still using original service
						}
					}
					// sticky time expired or stored service not active, so use the next available one
					ServiceClass nsc = getNextService();
					return nsc;
				} // end if client is this one...
			} // end for loop

			// no sticky association has been found, so find the next available free service

			long currentTime = System.currentTimeMillis();
			ServiceClass nsc = getNextService();

			// add to vector for remembrance, unless no service is active
			synchronized( stickyconnections )
			{
				// The expiry is built from the current STICKY value, in minutes.
				if( nsc != null )
					stickyconnections.add( new Sticky( nsc, client, STICKY ) );
			}
			return nsc;

		}
		catch( Exception e ) 
		{ 
			// Logged regardless of LOGGING. The null return makes ServiceClient close the client.
			m.logEvent("Virtual Class "+name+" caught exception "+e );
			return null; 
		}
	}

}
