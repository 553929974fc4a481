/*
 * Monitors one backend host and port with TCP connect checks and keeps its status as active, down
 * or shutdown. activate() starts a polling thread that calls checkService() about every 100 ms.
 * checkService() acts at most once per keepalive frequency, connects within the keepalive timeout,
 * and moves the status to down on failure and back to active on success. suspend() sets shutdown
 * and stops the thread. status is read and written both by that thread and through the
 * synchronized methods.
 */
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * status should have one of 3 values:
 *
 *	"down" - will be checked
 *	"active" - will be checked
 *	"shutdown" - not checked, admin shutdown only
 */
class ServiceClass implements Runnable {

    private	loadbalanced	balancer;
    private String			name, address, status;
    private int				port;
    /**
     * This is volatile so that the polling thread sees suspend() clear it and leaves its loop.
     */
    private volatile boolean	RUNNING;
    private boolean			LOGGING, ALIVE, ISCONNECTED;
    private int				KEEPALIVE_TIME=2000, KEEPALIVE_FREQUENCY=5000, FAILED_CHECKS=0, KEEPALIVE_MAX_FAILED_CHECKS=2;
    /**
     * LAST_CHECK_TIME starts at 0, so the first checkService() call always runs a check.
     */
    private long			CURRENT_TIME, LAST_CHECK_TIME; 
    private long			hits = 0;


    /**
     * Status starts as active but RUNNING is false, so no checks run until activate() is called.
     */
    public ServiceClass(loadbalanced first) {
	balancer = first;
	LOGGING = loadbalanced.LOGGING;
	CURRENT_TIME = System.currentTimeMillis();
	status = new String("active");
    }


    public ServiceClass(loadbalanced first, String s) {
	balancer = first;
	name = s;
	LOGGING = loadbalanced.LOGGING;
	CURRENT_TIME = System.currentTimeMillis();
	status = new String("active");

    }


    public ServiceClass(loadbalanced first, String s, int port) {
	balancer = first;
	address = s;
	this.port = port;
	LOGGING = loadbalanced.LOGGING;
	CURRENT_TIME = System.currentTimeMillis();
	status = new String("active");
    }


    public void run() {
	if (LOGGING) balancer.logEvent("ServiceClass "+name+" Thread Started");
	while(RUNNING == true) {
	    checkService();
	    try {
		Thread.sleep(100);
	    } catch (Exception e) {}
	}
	if(LOGGING) balancer.logEvent("ServiceClass "+name+" Thread Exited");
    }
    

    /**
     * @param to keepalive timeout in seconds
     */
    public void setKeepAliveTimeOut(int to) {
	try {
	    // The value is stored in milliseconds, so 3 gives 3000; checkService() uses it as the
	    // connect timeout.
	    KEEPALIVE_TIME = to*1000;
	} catch (Exception e) {
	    KEEPALIVE_TIME = 2000;
	    if(LOGGING) balancer.logEvent("ServiceClass "+name+" setKeepAliveTimeout(): "+e);
	}
    }


    /**
     * @param freq keepalive frequency in seconds
     */
    public void setKeepAliveFrequency(int freq) {
	try {
	    KEEPALIVE_FREQUENCY = freq*1000;
	} catch (Exception e) {
	    KEEPALIVE_FREQUENCY = 5000;
	    if(LOGGING) balancer.logEvent("ServiceClass "+name+" setKeepAliveFrequency(): "+e);
	}
    }


    public void setKeepAliveMaxFailure(int maxfail) {
	try {
	    KEEPALIVE_MAX_FAILED_CHECKS = maxfail;
	} catch (Exception e) {
	    KEEPALIVE_MAX_FAILED_CHECKS = 2;
	    if(LOGGING) balancer.logEvent("ServiceClass "+name+" setKeepAliveMaxFailure(): "+e);
	}
    }


    public int getKeepAliveFrequency() {
	return KEEPALIVE_FREQUENCY;
    }


    public int getKeepAliveTimeOut() {
	return KEEPALIVE_TIME;
    }


    public int getKeepAliveMaxFailure() {
	return KEEPALIVE_MAX_FAILED_CHECKS;
    }


    public void setAddress(String s) {
	address = s;
    }


    public void setPort(int port) {
	this.port = port;
    }


    public synchronized void activate() {
	status = "active";
	// A thread is started only when RUNNING is false, which keeps one polling thread per object,
	// also when checkService() calls this method from that thread on recovery.
	if(RUNNING==false) {
	   RUNNING=true;
	   new Thread(this).start();
	}
	if(LOGGING) balancer.logEvent("Service "+name+" changed state to active");
    }


    public synchronized void suspend() {
	status = "shutdown";
	RUNNING=false;
	if(LOGGING) balancer.logEvent("Service "+name+" changed state to administratively shutdown");
    }


    public synchronized void down() {
	// Only an active service goes to down, so a shut-down service stays shutdown.
	if (status.equals("active")) {
	    status = "down";
	    if(LOGGING) balancer.logEvent("Service "+name+" changed state to down");
	}
    }


    public synchronized void setStatus(String s) {
	status = s;
    }


    public synchronized void setName(String s) {
	name = s;
    }


    public synchronized void hitCounter() {
	hits++;
    }


    public synchronized long getHitCounter() {
	return hits;
    }


    public String getAddress() {
	return address;
    }


    public int getPort() {
	return port;
    }


    public String getStatus() {
	return status;
    }


    public String getName() {
	return name;
    }


    public void checkService() {
	Socket s;

	// don't check if admin shutdown
	if (status.equals("shutdown")) return;

	CURRENT_TIME = System.currentTimeMillis();
	// don't check more often than KEEPALIVE_FREQUENCY
	if ((CURRENT_TIME - LAST_CHECK_TIME) < KEEPALIVE_FREQUENCY) return;
	LAST_CHECK_TIME = System.currentTimeMillis();

	try {
	     s = new Socket();
	     s.connect(new InetSocketAddress(address,port), KEEPALIVE_TIME);
	     s.setSoTimeout(KEEPALIVE_TIME);
	     s.close();
	     LAST_CHECK_TIME = System.currentTimeMillis();
	} catch (ConnectException e) {
	     // Only refused connections are counted. With the default limit of 2, the second refusal
	     // in a row turns an active service down, and a success resets the count.
	     FAILED_CHECKS++;
	     if (FAILED_CHECKS >= KEEPALIVE_MAX_FAILED_CHECKS) {
		if(getStatus().equals("active")) {
		    FAILED_CHECKS=0;
		    down();
		}
	     }
	     LAST_CHECK_TIME = System.currentTimeMillis();
	     return;

	} catch (UnknownHostException e) {
	    // An unresolvable host, a missing route or any other failure, such as a connect timeout,
	    // marks an active service down at once without counting.
	    balancer.logEvent("Service "+name+".checkService(): Cannot resolve host "+address);
	    if(getStatus().equals("active")) {
		FAILED_CHECKS = 0;
		down();
	    }
	    LAST_CHECK_TIME = System.currentTimeMillis();
	    return;

	} catch (NoRouteToHostException e) {
	    balancer.logEvent("Service "+name+".checkService(): No Route To "+address);
	    if(getStatus().equals("active")) {
		FAILED_CHECKS = 0;
		down();
	    }
	    LAST_CHECK_TIME = System.currentTimeMillis();
	    return;

	} catch (Exception e) {
	    balancer.logEvent("Service "+name+".checkService(): "+e);
	    if(getStatus().equals("active")) {
		FAILED_CHECKS = 0;
		down();
	    }
	    LAST_CHECK_TIME = System.currentTimeMillis();
	    return;
	}
	FAILED_CHECKS = 0;
	// Recovery needs only one successful connect, and activate() finds RUNNING true, so it starts
	// no second thread.
	if(getStatus().equals("down")) activate();
    }
}
