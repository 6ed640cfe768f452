/*
 * Thread that, when run, passes its connection, then its output and input streams, to the
 * controller's static close helpers.
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

/**
 * Threaded connection, stream closer.
 */
final class ConnectionCloser extends Thread {

	HttpConnection	connection;
	OutputStream	output;
	InputStream		input;

	public final void run() {
		Controller.closeConnection(connection);
		Controller.closeStream(output);
		Controller.closeStream(input);
	}
}
