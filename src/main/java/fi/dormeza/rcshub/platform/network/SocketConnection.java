package fi.dormeza.rcshub.platform.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;

/**
 * Socket interface
 */
public interface SocketConnection {
	/**
	 * Open socket
	 * 
	 * @param host
	 *            Remote host name/IP
	 * @param port
	 *            Remote port number
	 * @throws IOException
	 */
	void open(String host, int port) throws IOException;

	/**
	 * Set the bind address
	 * 
	 * @param localAddr
	 * @throws IOException
	 */
	void setBindAddress(SocketAddress localAddr) throws IOException;

	/**
	 * Gets timeout
	 * 
	 * @return Milliseconds
	 * @throws IOException
	 */
	int getSoTimeout() throws IOException;
	
	/**
	 * Set timeout
	 * 
	 * @param milliseconds
	 * @throws IOException 
	 */
	void setSoTimeout(int milliseconds) throws IOException;
	
	/**
	 * Get input stream
	 * 
	 * @return Input stream
	 * @throws IOException
	 */
	InputStream getInputStream() throws IOException;

	/**
	 * Get output stream
	 * 
	 * @return Output stream
	 * @throws IOException
	 */
	OutputStream getOutputStream() throws IOException;

	/**
	 * Get remote port number
	 * 
	 * @return Port number
	 * @throws IOException
	 */
	int getRemotePort() throws IOException;

	/**
	 * Get remote address
	 * 
	 * @return IP address
	 * @throws IOException
	 */
	String getRemoteAddress() throws IOException;

	/**
	 * Get local port number
	 * 
	 * @return Port number
	 * @throws IOException
	 */
	int getLocalPort() throws IOException;

	/**
	 * Get local address
	 * 
	 * @return IP address
	 * @throws IOException
	 */
	String getLocalAddress() throws IOException;

	/**
	 * Close socket
	 * 
	 * @throws IOException
	 */
	void close() throws IOException;
}
