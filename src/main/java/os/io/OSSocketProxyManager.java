package os.io;

import java.util.Base64;

/**
 * Builds the requests that the native socket sends to an HTTP proxy to open a tunnel to the
 * socket's host.
 */
class OSSocketProxyManager {

	private OSSocket mSocket = null;

	/**
	 * Must be set before getProxyMessage, which reads the host, port, credentials and error state
	 * through it.
	 */
	public void setOSSocket(OSSocket socket) {
		mSocket = socket;
	}

	/**
	 * Code 0 gives the first CONNECT request; 407 (message holds the proxy's reply head) gives it
	 * again with Basic credentials. Any other code, or 407 without credentials, sets the socket's
	 * proxy error and gives null.
	 */
	public byte[] getProxyMessage(int code, String message) throws Exception {
		// The port reaches OSSocket as a short, so it is read back as unsigned.
		String address = mSocket.getHostName() + ":" + (mSocket.getPort() & 0xFFFF);
		// For host h and port 8080, both lines carry "h:8080".
		String request = "CONNECT " + address + " HTTP/1.1\r\nHost: " + address + "\r\n";
		switch (code) {
		case 0:
			// The empty line ends the request head.
			return (request + "\r\n").getBytes("ISO-8859-1");
		case 407:
			String[] userAndPassword = mSocket.getUserName_And_Password();
			if (userAndPassword == null || userAndPassword.length < 2
					|| userAndPassword[0] == null || userAndPassword[1] == null) {
				mSocket.setProxyError(OSSocket.PROXY_USRPWD_ERROR);
				return null;
			}
			String user = userAndPassword[0];
			// A DOMAIN\ prefix is sent only when the socket shows the domain part.
			if (!mSocket.isShowDomain() && user.indexOf('\\') >= 0) {
				user = user.substring(user.indexOf('\\') + 1);
			}
			// The Base64 text is ASCII, so ISO-8859-1 below sends it byte for byte.
			String credentials = Base64.getEncoder().encodeToString(
					(user + ":" + userAndPassword[1]).getBytes("UTF-8"));
			return (request + "Proxy-Authorization: Basic " + credentials + "\r\n\r\n")
					.getBytes("ISO-8859-1");
		default:
			mSocket.setProxyError(OSSocket.PROXY_CONNECT_ERROR);
			return null;
		}
	}
}
