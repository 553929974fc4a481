/*
 * Relays bytes one way, from the server socket to the client socket, on its own thread, copying up
 * to 1500 bytes per read until end of stream, a 60-second read timeout or any error.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class ServerThread extends Thread {
    private Socket	server, client;
    private boolean	RUNNING = false;
    private int		input;
    private byte	inpbuf[];
    private OutputStream out, out2;
    private InputStream	in;


    public ServerThread(Socket serverIn, Socket clientIn) {
	try {
	    server = serverIn;
	    client = clientIn;
	    in = server.getInputStream();
	    inpbuf = new byte[1500];
	    out = server.getOutputStream();
	    out2 = client.getOutputStream();
	    // start() runs only if both sockets yielded their streams; a failure leaves the thread
	    // unstarted with RUNNING false.
	    start();
	} catch (Exception e) {}
    }


    public void run() {
	try {
	    server.setSoTimeout(60000);
	} catch (Exception e) {
	    RUNNING = false;
	    return;
	}

	while (RUNNING && (input != -1)) {
	    try{
		input = in.read(inpbuf);
		out2.write(inpbuf, 0, input);
	    } catch (ArrayIndexOutOfBoundsException e) {
		RUNNING = false;
	    } catch (Exception e) {
		RUNNING = false;
	    }
	}
    }


    public void start() {
	RUNNING = true;
	super.start();
    }


    /**
     * Closing the sockets makes a read blocked in run() fail, and that ends the loop.
     */
    public void halt() {
	RUNNING = false;
	try {
	    if (client != null) client.close();
	    if (server != null) server.close();
	} catch (Exception e) {}
    }


    public int getInput() {
	return input;
    }


    public boolean getStatus() {
	return RUNNING;
    }


    public void send(int out0){
	try {
	    this.out.write(out0);
	} catch (Exception e) {}
    }
}
