/*
 * Connects one accepted client socket to a backend chosen by the VirtualClass, picked either
 * round-robin or by the client's host address when sticky time is set. The constructor does the
 * whole setup: it opens a socket to that backend and hands both sockets to a ServerThread and a
 * ClientThread. If setup fails, it closes whatever sockets exist. checkStatus polls the two
 * threads and calls halt once either reports stopped, and halt stops both threads and clears
 * RUNNING.
 */
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

class ServiceClient
{
    private loadbalanced m;
    /**
     * Set true in the constructor before setup is tried, and cleared only by halt or by
     * checkStatus.
     */
    private boolean RUNNING = false;
    private boolean LOGGING;
    private long id;
    private String servicename;

    private Socket server;
    private Socket client;
    private ClientThread ct;
    private ServerThread st;
    private ServiceClass sc;
    private VirtualClass myVC;

    /**
     * Starts true and is always false by the time the constructor returns, so it marks that setup
     * has finished, not that it succeeded.
     */
    public boolean SETUP = true;


    public ServiceClient( loadbalanced m, VirtualClass myVC, Socket client, long id )
    {
        this.client = client;
        this.m = m;
        this.id = id;
        LOGGING = m.THREAD_LOGGING;
        this.myVC = myVC;
        server = null;
        st = null;
        ct = null;
        RUNNING = true;

        if( LOGGING )
            m.logEvent("ServiceClient "+id+" Created" );

        try
        {
            // A sticky time of 0 means plain round-robin; otherwise the client's host address
            // selects the remembered service.
            if( myVC.getSticky() == 0 )
            {
                sc = myVC.getNextService();
            }
            else
            { // pass in client host
                sc = myVC.getStickyService( client.getInetAddress().getHostAddress() );
            }
            // When no service is active, the VirtualClass returns null, so this call throws the
            // NullPointerException handled below.
            servicename = sc.getName();
            // A refused backend connection throws ConnectException here, before either thread
            // exists.
            server = new Socket( sc.getAddress(), sc.getPort() );
            // Each thread gets both sockets, in opposite order.
            st = new ServerThread( server, client );
            ct = new ClientThread( client, server );
            // Counted only after both threads were created, so failed connection attempts add no
            // hits.
            sc.hitCounter();
 
            if( LOGGING )
                m.logEvent("ServiceClient "+id+" Connection loadbalanced to "+sc.getName() );
        }
        catch( ConnectException ce )
        {
            if( LOGGING )
                m.logEvent("ServiceClient "+id+" ConnectException -- Remote Service May Be Down" );
            try 
            {
                // The server socket may still be null here because opening it is what failed.
                if( client != null )
                {
                    client.close();
                    if( LOGGING )
                        m.logEvent("ServiceClient "+id+" closed client" );
                }
                if( server != null )
                {
                    server.close();
                    if( LOGGING )
                        m.logEvent("ServiceClient "+id+" closed service" );
                }
            }
            catch( Exception e )
            {
                if( LOGGING )
                    m.logEvent("SubException ServiceClient "+id+": "+e );
            }
            SETUP = false;
        }
        catch( NullPointerException nullex )
        {
            if( LOGGING )
                m.logEvent("ServiceClient "+id+" NullPointer Exception -- No Active Service Available" );
            try
            {
                if( client != null )
                {
                    client.close();
                    if( LOGGING )
                        m.logEvent("ServiceClient "+id+" closed client" );
                }
                if( server != null )
                {
                    server.close();
                    if( LOGGING )
                        m.logEvent("ServiceClient "+id+" closed service" );
                }
            }
            catch( Exception e )
            {   
                if( LOGGING )
                    m.logEvent("SubException ServiceClient "+id+": "+e );
            }
            SETUP = false;
        }
        catch( Exception ex )
        {
            // Unlike the other paths, this one is logged whether or not LOGGING is on.
            m.logEvent( "Exception ServiceClient "+id+": "+ex );
            try
            {
                if( client != null )
                {
                    client.close();
                    if( LOGGING )
                        m.logEvent("ServiceClient "+id+" closed client" );
                }
                if( server != null )
                {
                    server.close();
                    if( LOGGING )
                        m.logEvent("ServiceClient "+id+" closed service" );
                }
            }
            catch( Exception e )
            {
                if( LOGGING )
                    m.logEvent("SubException ServiceClient "+id+": "+e );
            }
            SETUP = false;
        }
        SETUP = false;
    }


    public boolean getStatus()
    {
        return RUNNING;
    }

    public void checkStatus()
    {
        try
        {
            // If either thread stops, both are torn down. After a failed setup st and ct are null,
            // so the catch below still clears RUNNING.
            if( !( st.getStatus() && ct.getStatus() ) )
            {
                RUNNING = false;
                halt();
            }
        } catch( Exception e ) { RUNNING = false; halt(); }
    }

    public String getLoadbalancedConnection()
    {
        return servicename;
    }

    public String getClient()
    {
        InetAddress localHost = client.getLocalAddress();
        InetAddress clientHost = client.getInetAddress();
        int localPort = client.getLocalPort();
        int clientPort = client.getPort();
        String virtualName = myVC.getName();
        // Builds a text block from both ends of the client socket, e.g. " Remote: /addr:51234"
        // then " Local: /addr:8080 ( name )", using InetAddress.toString forms.
        return new String("{\r\n"+" Remote: "+clientHost.toString()+":"+clientPort+" \r\n"+" Local: "+localHost.toString()+":"+localPort+" ( "+virtualName+" )");
    }

    public String getClientAddress()
    {
        return client.getInetAddress().getHostAddress();
    }

    public void halt()
    {
        if( LOGGING )
            m.logEvent("ServiceClient "+id+" halting service threads" );

        // Both null checks are needed because a failed setup leaves the threads unset.
        if( st != null) st.halt();
        if( ct != null) ct.halt();
        RUNNING = false;

        if( LOGGING )
            m.logEvent("ServiceClient "+id+" destroyed" );
    }
}
