/*
 * Relays bytes one way, from the client socket to the server socket, on its own thread, which the
 * constructor starts. run() copies up to 1500 bytes per read until end of stream, a 60-second read
 * timeout or any error, and halt() closes both sockets, which also ends a read blocked in run().
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

class ClientThread extends Thread {
    private Socket	client, server;
    private boolean	RUNNING = false;
    private int		input;
    private byte	inpbuf[];
    private OutputStream out, out2;
    private InputStream	in;


    public ClientThread(Socket clientIn, Socket serverIn) {
	try {
	    client = clientIn;
	    server = serverIn;
	    in = client.getInputStream();
	    inpbuf = new byte[1500];
	    out = client.getOutputStream();
	    out2 = server.getOutputStream();
	} catch (Exception e) {}
	start();
    }


    public void run() {
	try {
	    client.setSoTimeout(60000);
	} catch (Exception e) {
	    RUNNING = false;
	    return;
	}
	// A read of -1 makes the write throw, so the catch clears RUNNING before the -1 check is
	// reached.
	while (RUNNING && (input != -1)) {
	    try{
		input = in.read(inpbuf);
		out2.write(inpbuf, 0, input);
	    } catch (SocketException e) {
		RUNNING = false;
	    } catch (Exception e) {
		RUNNING = false;
	    }
	}
    }


    public void start() {
	// Set before super.start() so that run() sees true when its loop begins.
	RUNNING = true;
	super.start();
    }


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


    public void send(int out0) {
	try {
	    this.out.write(out0);
	} catch (Exception e) {}
    }
}
