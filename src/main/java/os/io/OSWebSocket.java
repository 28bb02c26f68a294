package os.io;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * 
 * Class represent socket for host connection, and send <code>WebSoap</code>
 * request, and receive host response.
 * 
 */
public class OSWebSocket extends OSSocket implements OSSocketListener {
				
	private String mHostName = null;
	private short mPort = 0;
	private boolean mSSL = false;
	private String mProxyHostName = null;
	private short mProxyPort = 0;
	private String mProxyUserName = null;
	private String mProxyUserPwd = null;
	/**
	 * Volatile because native callbacks and caller threads both read and write these flags.
	 */
	private volatile boolean mConnected = false;
	private volatile boolean mConnectedRes = false;
	private ArrayBlockingQueue mSendQueue = null;
	private ArrayBlockingQueue mRequestQueue = null;
	/**
	 * Read only when a constructor builds mRequestQueue, so a later setSendQueueLength does not
	 * resize that queue.
	 */
	private int mSendQueueSize = 1000;
	private volatile boolean mSoapRequestComplete = true;
	private OSWebSoapRequestListener mCurrentWebSoap = null;
	private long mConnectTimeOut = 0;
			
	/**
	 * Create socket for connection with host server
	 * @param hostName 
	 * @param port
	 * @throws Exception error on open socket connection
	 */
	public OSWebSocket(String hostName, short port) throws Exception {
		mHostName = hostName;
		mPort = port;
		mSSL = false;
		mRequestQueue = new ArrayBlockingQueue(mSendQueueSize);
		initListener(this);
	}

	/**
	 * Create socket for connection with host server
	 * @param hostName
	 * @param port
	 * @param sslUseFlag use SSL connection	 
	 * @throws Exception error on open socket connection
	 */
	public OSWebSocket(String hostName, short port, boolean sslUseFlag) throws Exception {
		mHostName = hostName;
		mPort = port;
		mSSL = sslUseFlag;
		// This constructor sets the listener before creating the queue; the other two create the
		// queue first.
		initListener(this);
		mRequestQueue = new ArrayBlockingQueue(mSendQueueSize);
	}
	
	/**
	 * Create socket for connection with host server
	 * @param hostName
	 * @param port
	 * @param sslUseFlag use SSL connection	
	 * @param proxyHost proxy server host
	 * @param proxyPort proxy server port
	 * @param proxyUserName proxy connection user name
	 * @param proxyUserPwd proxy connection user password
	 * @throws Exception error on open socket connection
	 */
	public OSWebSocket(String hostName, short port, boolean sslUseFlag, String proxyHost, short proxyPort, String proxyUserName, String proxyUserPwd) throws Exception {
		mHostName = hostName;
		mPort = port;
		mSSL = sslUseFlag;
		mProxyHostName = proxyHost;
		mProxyPort = proxyPort;
		mProxyUserName = proxyUserName;
		mProxyUserPwd = proxyUserPwd;
		mRequestQueue = new ArrayBlockingQueue(mSendQueueSize);
		initListener(this);
	}
	
	
	/**
	 * Set internal queue size to store <code>OSWebSoapRequestListener</code> object
	 * @param count new queue size
	 */
	public void setSendQueueLength(int count){
		if(count > 0){
			if(mSendQueueSize != count){
				mSendQueueSize = count;
			}
		}
	}
	
	
	
	/**
	 * Get <code>OSWebSoapRequestListener</code> queue size 
	 * @return OSWebSoapRequestListener queue size
	 */
	public int getSendQueueLength(){
		return mSendQueueSize;
	}
	
	public void setConnectionTimeout(long time){
		mConnectTimeOut = time;
	}
	
	public long getConnectionTimeOut(){
		return mConnectTimeOut;
	}
	
	/**
	 * If socket is not connected, then connection to host server
	 * @return true if connected else false
	 * @throws Exception error on connect 
	 */
	public boolean connect() throws Exception{
				try{
					// An already connected socket is not reconnected; the result is just the
					// current state.
					if(!mConnected){
						System.err.println("Perform to connect");
						
						mConnected = false;
						
						if(doConnect(mSSL, mHostName, mPort, mProxyHostName, mProxyPort, mProxyUserName, mProxyUserPwd)){
							// mConnectedRes is cleared so the next onConnect callback is recorded
							// as the first answer after this connect.
							mConnectedRes = false;
							mConnected = true;
							// A new connection can be closed again.
							mIsClosed = false;
						}else{
							System.err.println("Perform to connect failed ");
						}
					}else{
						System.err.println("Socket already connected");
					}
				}catch(Exception ex){
					mConnected = false;
				}
		return mConnected;
	}
	
	
		private void sendRoutine() {
			try{
				// Runs while mSendQueue exists; take blocks until an entry arrives.
				while(mSendQueue != null){
				mCurrentWebSoap = (OSWebSoapRequestListener) mSendQueue.take();
				
				System.err.println("OSWebSocket sendRoutine :: mCurrentWebSoap " + mCurrentWebSoap);
				
				try {	
					OSSocket.InternalEvent internalEvent = new OSSocket.InternalEvent();
					internalEvent.mCommand = OSSocket.ST_SOAP;
					internalEvent.mSubType = (byte) mCurrentWebSoap.getRequestType();
					internalEvent.mObject = mCurrentWebSoap.getRequestParameters();
					mSoapRequestComplete = false;
					doSend(internalEvent);
				}catch (Exception e) {
					if(e instanceof ClassCastException){
						System.err.println("OSWebSocket sendRoutine ended");
					}
				}
			} // while end
			mCurrentWebSoap = null;
		}catch (Exception e) {
			
		}
		System.err.println("OSWebSocket sendRoutine ended");
	}

	public void onError(Exception ex) {
			try{
				// The request in progress fails with the socket.
				if(mConnected){
					OSWebSoapRequestListener current = mCurrentWebSoap;
					if(current != null){
						current.onWebSoapRequestResult(OSSocket.SOAP_FAILED_IO, String.valueOf(ex));
					}
				}
				mConnected = false;
			}catch (Exception e) {
			}
	}
	
	private boolean mIsClosed = false;

	/**
	 * Close socket connection
	 */
	public synchronized void close(){
				// mIsClosed makes close run once; later calls return at once.
				try{
						if(mIsClosed){
							return;
						}
						mIsClosed = true;
						// The state is reset before the queues, so callbacks arriving during
						// teardown see no current request.
						mSoapRequestComplete = true;
						mConnected = false;
						mCurrentWebSoap = null;
						if(mSendQueue  != null){
							try{
								mConnectedRes = false;
								mSendQueue.clear();
								mSendQueue.put("end");
							}catch (Exception e) {
								e.printStackTrace();
							}
						}
						if(mRequestQueue != null){
							try{
								mRequestQueue.clear();
							}catch (Exception e) {
							}
						}
						doClose();
				}catch (Exception e) {
					
				}
		
	}

	public void onConnect(boolean connected) {
		try{
				
				// When not yet connected, a false report fails the current request with
				// SOCKET_CONNECT_FAILED, drops the send queue and closes the socket.
				if(mConnected){
						if(!connected){
								if(!mConnectedRes){
									mConnected = false;
									mConnectedRes = true;
								}
						}
						mConnected = connected;
						mConnectedRes = true;
				}else{
						if(connected){
							mConnected = true;
							mConnectedRes = true;
						}else{
							if(mCurrentWebSoap != null){
								mCurrentWebSoap.onWebSoapRequestResult(OSSocket.SOCKET_CONNECT_FAILED, "CONNECTION FAILED");
							}
							mSoapRequestComplete = true;
							mConnected = false;
							mCurrentWebSoap = null;
							if(mSendQueue != null){
								try{
									mSendQueue.clear();
									mSendQueue = null;
								}catch (Exception e) {
									
								}
							}
							doClose();	
						}
					}
		}catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Send data to host
	 * @param soapRequest request to send
	 */
	public void send(OSWebSoapRequestListener soapRequest) throws Exception{
			try{
				System.err.println(" Sendign of " + soapRequest + "started");
						// Requests are sent straight away, not queued; a new send replaces the
						// current request that results are delivered to.
						mCurrentWebSoap = soapRequest;
						OSSocket.InternalEvent internalEvent = new OSSocket.InternalEvent();
						internalEvent.mCommand = OSSocket.ST_SOAP;
						internalEvent.mSubType = (byte) soapRequest.getRequestType();
						internalEvent.mObject = soapRequest.getRequestParameters();
						mSoapRequestComplete = false;
						doSend(internalEvent);
			}catch (Exception e) {
				throw e;
			}
		}

	public void onClose() {
	}

	public boolean isConnected(){
		// Needs both the connection flag and the base class liveness flag.
		return (mConnected && mIsLive);
	}

	public void onSoapResult(int resultCode, String resultData) {
		try{
			// Read once: close may clear the field on another thread meanwhile.
			OSWebSoapRequestListener current = mCurrentWebSoap;
			if(current != null){
				// A negative code is fatal: the queues are torn down and the socket closed before
				// the request gets the code.
				if(resultCode < 0){
					System.err.println("OSWebSocket onSoapResult " + resultCode);
					synchronized (this) {
						try{
							mConnectedRes = false;
							mConnected = false;
							if(mRequestQueue != null){
								mRequestQueue.clear();
							}
							mRequestQueue = null;
							if(mSendQueue != null){
								mSendQueue.clear();
								mSendQueue.put("end");
							}
						}catch (Exception e) {
						}
					}
					doClose();
				}
				current.onWebSoapRequestResult(resultCode, resultData);
			}
		}catch (Exception e) {
		}
	}

	public void reconnect() {
	}

	public void sendNextData() {
		OSWebSoapRequestListener current = mCurrentWebSoap;
		if(current != null){
			// The end of a request reaches the caller as SOAP_RESPONCE_END with empty data.
			current.onWebSoapRequestResult(OSSocket.SOAP_RESPONCE_END, "");
		}
	}
	
	public void cancel(OSWebSoapRequestListener requestListener) {
	}

	@Override
	protected String[] getUserNameAndPassword() {
		// Two entries: index 0 is the user name and index 1 the password.
		String[] data = new String[2];
		data[0] = "PROXY_USER_PLACEHOLDER";
		data[1] = "PROXY_PASSWORD_PLACEHOLDER";
		return data;
	}
	
	protected void internalQueueEmty(){
	}
	
}
