package fi.dormeza.rcshub.platform.network;

import java.io.IOException;

/**
 * Socket server interface
 */
public interface SocketServerConnection {
	/**
	 * Open socket
	 * 
	 * @param port 
	 * 	          Local port number
	 * @throws IOException
	 */
	void open(int port) throws IOException;

	/**
	 * Accept connection
	 * 
	 * @return Socket connection
	 * @throws IOException
	 */
	SocketConnection acceptConnection() throws IOException;

	/**
	 * Close socket
	 * 
	 * @throws IOException
	 */
	void close() throws IOException;
}
