/*
 * Wraps a native socket handle used to send SOAP-style requests, and relays native callbacks to a
 * listener. A subclass constructs the socket, registers itself through initListener, and then
 * calls doConnect. doConnect packs the connection settings and asks native create for a handle;
 * only a positive handle counts as connected. doSend, pauseIO, cancelIO, setCallExist and
 * shutdownInput pass the stored handle to native methods, and doClose and shutdownInput reset it
 * to zero. Native code calls handleEvent, which routes each event id through _eventRoutine to the
 * listener.
 */
package os.io;

import java.net.Proxy;
import java.util.concurrent.ArrayBlockingQueue;

class OSSocket {

	// Resource manager for native proxy
	
	private static OSSocketProxyManager mProxyManager = null;
	
	/**
	 * Assigned in connectPerform before native create runs, so getHostName and getPort throw
	 * NullPointerException until a connect has been attempted.
	 */
	private ConnectData mConnectData = null;
	
	/**
	 * Proxy error codes that setProxyError stores and getProxyError returns.
	 */
	public final static byte PROXY_CONNECT_ERROR = 0x00;
	public final static byte PROXY_CONNECT_TIMEOUT = 0x01;
	public final static byte PROXY_USRPWD_ERROR = 0x02;
	
	private final static int PROXY_USER_DATA_REQUIRED = -2;
	

	
	// TODO replace constants with enumor
	protected final static byte S_START = 0x00;
	protected final static byte S_STOP = 0x01;
	protected final static byte S_SEND = 0x02;
	
	/**
	 * Command value that the sending paths put into InternalEvent.mCommand.
	 */
	protected final static byte ST_SOAP = 0x03;
	
	
	/**
	 * Negative ids are failures: _eventRoutine handles every id from -6 to -1 by ending the
	 * command queue and then forwarding the id to onSoapResult.
	 */
	public final static int SSL_CONNECT_FAILED = -4; 	
	public final static int PROXY_SOCKET_CONNECT_FAILED = -5;
	public final static int SOAP_FAILED_IO = -6;
	public final static int SOCKET_CONNECT_FAILED = -3; 
	protected final static int INPUT_STREAM_ERROR = -2;
	protected final static int OUTPUT_STREAM_ERROR = -1;
	/**
	 * _eventRoutine turns this id into onConnect(true).
	 */
	protected final static int SOCKET_CONNECTED = 0;
	public final static int SOAP_RESPONCE_BEGIN = 1;
	public final static int SOAP_RESPONCE_BODY = 2;
	public final static int SOAP_RESPONCE_END = 3;
	/**
	 * _eventRoutine turns this id into sendNextData on the listener.
	 */
	protected final static int SOAP_REQUEST_END = 4;
	public final static int FILE_DOWNLOAD_LENGTH = 5;
	public final static int FILE_DOWNLOAD_BYTES = 6;
	protected final static int SOAP_REQUEST_CANCEL_END = 7;
		
	public final static int SOCKET_MUST_RECONNECTED = 110;
	
	private Thread mSocketThread = null;
	private Thread mEventThread = null;
	private ArrayBlockingQueue mCmdMsgQueue = null;
	private ArrayBlockingQueue mEventMsgQueue = null;
	private int mConnectTimeOut = 0; 
	/**
	 * Zero means there is no native socket; every native call except close is skipped while it is
	 * zero.
	 */
	protected long mNativeSocketHandle = 0;
	private OSSocketListener mListener = null;
	private Exception mLastException = null;
	/**
	 * Holds whatever the last sendSoap call returned.
	 */
	private long mRequestHandle = 0;
	/**
	 * doSend returns without sending while this is false.
	 */
	protected boolean mIsLive = true;
	
	// list of proxy
	protected Proxy[] mTempListProxy = null;
	private String mProxyName = null;
	private boolean isShowDomainPart = true;
	
	/**
	 * Stays -1 until setProxyError stores a value.
	 */
	private byte mProxyError = -1;
	
	/**
	 * Changed only after native pause returns normally on a live handle.
	 */
	private boolean mPausedIO = false;
	
	private boolean mCanceledIO = false;
	
	/**
	 * Settings for one connection attempt, kept afterwards as mConnectData.
	 */
	private class ConnectData{
		public boolean mSSL = false;
		public String mServerAddress = null;
		public int mServerPort = 0;
		public String mProxyAddress = null;
		public int mProxyPort = 0;
		public String mProxyUser = null;
		public String mProxyPwd = null;
	}
	
	/**
	 * One native callback, built by handleEvent and consumed by _eventRoutine.
	 */
	private class InternalSocketEvent{
		public int mEventId = 0;
		public String mEventData = null;
	}
	
	/**
	 * Request passed to doSend: mObject must be a String[] because doSend casts it, and mSubType
	 * becomes the sendSoap command.
	 */
	protected class InternalEvent{
		public byte mCommand = S_START;
		public byte mSubType = 0;
		public Object mObject = null;
	}
	
	
	/**
	 * Both queues hold at most 100 entries, so put blocks when a queue is full.
	 */
	protected OSSocket() throws Exception{
		mIsLive = true;
		mCmdMsgQueue = new  ArrayBlockingQueue(100);
		mEventMsgQueue = new  ArrayBlockingQueue(100);
		routine();
	}
	
	/**
	 * The field is assigned before the null check, so a null argument leaves it null and throws.
	 * _eventRoutine calls the listener without checking it, so this must run before any native
	 * event arrives.
	 */
	protected final void initListener( OSSocketListener listener) throws Exception {
		mListener = listener;
		if(mListener == null){
			throw new Exception("Listener on socket cannot be null.");
		}
	}
	
	public void setProxyError(byte error){
		mProxyError = error;
	}
	
	public byte getProxyError(){
		return mProxyError;
	}
	
	
	
	public void setProxyName(String name){
		mProxyName = name;
	}
	
	public void setShowDomain(boolean isShow){
		isShowDomainPart = isShow;
	}
	
	public boolean isShowDomain(){
		return isShowDomainPart;
	}
	
	
	
	public String getProxyName(){
		return mProxyName;
	}
	
	private void routine() {	
	}
	
	public String getHostName() {
		return mConnectData.mServerAddress;
	}
	
	public int getPort(){
		return mConnectData.mServerPort;
	}
	
	
	
	/**
	 * Returns null if creating the manager or the lookup throws. Because the manager is static and
	 * rebound on every call, sockets that use it at the same time share it.
	 */
	protected byte[] getProxyMessage(int code, String message){
		byte[] _data = null;
		try{
			if(mProxyManager == null){
				mProxyManager = new OSSocketProxyManager();
			}
			mProxyManager.setOSSocket(this);
			_data = mProxyManager.getProxyMessage(code, message);
		}catch(Exception ex){
			
		}
		return _data;
	}
	
	/**
	 * Forwards to the protected hook; OSWebSocket overrides that hook to supply proxy credentials.
	 */
	public String[] getUserName_And_Password(){
		return getUserNameAndPassword();
	}
	
	protected String[] getUserNameAndPassword(){
		return null;
	}
	
	/**
	 * Ids with no case, such as SOAP_RESPONCE_END or SOCKET_MUST_RECONNECTED, do nothing.
	 * Exceptions thrown by the listener are caught and printed here, so they never reach native
	 * code.
	 */
	private void _eventRoutine(InternalSocketEvent socketEvent){
		try{
			int eventId = socketEvent.mEventId;
			String data = socketEvent.mEventData;
			switch (eventId){
				case SOCKET_CONNECTED : {
					mListener.onConnect(true);
					break;
				}
				case SOAP_RESPONCE_BEGIN :
				case SOAP_RESPONCE_BODY :
				case FILE_DOWNLOAD_LENGTH :
				case FILE_DOWNLOAD_BYTES :
				case SOAP_REQUEST_CANCEL_END : {
					mListener.onSoapResult(eventId, data);
					break;
				}
				case SOAP_FAILED_IO :
				case SSL_CONNECT_FAILED :
				case PROXY_SOCKET_CONNECT_FAILED :
				case SOCKET_CONNECT_FAILED :
				case INPUT_STREAM_ERROR :
				case OUTPUT_STREAM_ERROR : {
					// The command queue is emptied and given a single end marker before the
					// listener is told. A consumer taking from the queue then sees the end instead
					// of stale commands.
					try{
						if(mCmdMsgQueue != null){
							mCmdMsgQueue.clear();
							mCmdMsgQueue.put("end");
						}
					}catch (Exception e) {
						
					}
					mListener.onSoapResult(eventId, data);
					break;
				}
				case SOAP_REQUEST_END : {
					mListener.sendNextData();
					break;
				}
			}
			socketEvent = null;
		}catch (Exception e) {
			e.printStackTrace();
			if(e instanceof ClassCastException){
				System.err.println("OSSocket _eventRoutine closed");
			}
		}
	}
	
	/**
	 * Starts at attempt 0, which passes the attempt limit below.
	 */
	private boolean connectPerform(ConnectData connectData){
		return connectPerform(connectData, 0);
	}
	
	
	/**
	 * End read
	 */
	public final void shutdownInput() {
		// Runs under the same lock as doConnect and doClose. After the native read is shut down,
		// both queues get an END marker and the handle is zeroed, so later native calls are
		// skipped.
		try{
			synchronized (this) {
				if(mNativeSocketHandle != 0){
					shutdownRead(mNativeSocketHandle);
				}
				if(mEventMsgQueue != null){
					mEventMsgQueue.clear();
					mEventMsgQueue.put("END");
				}
				if(mCmdMsgQueue != null){
					mCmdMsgQueue.clear();
					mCmdMsgQueue.put("END");
				}
				mCmdMsgQueue = null;
				mNativeSocketHandle = 0;
			}
		}catch(Exception e){
			
		}
	}
	
	
	/**
	 * Any attempt above 3, for example 4, returns false without calling create.
	 */
	private boolean connectPerform(ConnectData connectData, int attempt) {
		boolean isConnectedOK = false;
			try{
				if(attempt > 3){
					return false;
				}
				mConnectData = connectData;
				// The short cast gives back the port that doConnect received, because ConnectData
				// widened it to int without loss.
				mNativeSocketHandle = create(connectData.mSSL, connectData.mServerAddress,
						(short) connectData.mServerPort, connectData.mProxyAddress,
						 connectData.mProxyPort, connectData.mProxyUser, connectData.mProxyPwd);
		 	}catch (Exception e) {
				mNativeSocketHandle = 0;
			} 
			// Only a positive handle counts as connected; a create that throws leaves no handle.
			isConnectedOK = mNativeSocketHandle > 0;
		return isConnectedOK;	
	}
	
	
	public Proxy getNextProxy(){
		return null;
	}
	
	
	/**
	 * The array reference is kept as given.
	 */
	public void setProxyList(Proxy[] proxies){
		mTempListProxy = proxies;
	}
	
	
	/**
	 * Open socket with connect and Proxy info
	 * @param sslIsUse true if connection ssl, else false
	 * @param hostName Socket host
	 * @param port Socket port
	 * @param proxyHost Host for Proxy server
	 * @param proxyPort Port for Proxy server
	 * @param proxyUserName User name for Proxy
	 * @param proxyUserPwd User password for Proxy
	 * @return true if socket opened else false
	 * @throws Exception error on connect
	 */
	protected boolean doConnect(boolean sslIsUse, String hostName, short port, String proxyHost, int proxyPort, String proxyUserName, String proxyUserPwd) throws Exception{
		// Holding the lock keeps a connect from running at the same time as doClose or
		// shutdownInput.
		boolean res = false;
		synchronized (this) {
			ConnectData connectData = new  ConnectData();
			try{
				connectData.mSSL = sslIsUse;
				connectData.mServerAddress = hostName;
				// Widened from short to int.
				connectData.mServerPort = port;
				connectData.mProxyAddress = proxyHost;
				connectData.mProxyPort  = proxyPort;
				connectData.mProxyUser = proxyUserName;
				connectData.mProxyPwd = proxyUserPwd;
			}catch (Exception e) {	
			}
			
			res = connectPerform(connectData);
		}
		return res;
	}
	
	protected void doClose(){
		try{
			synchronized (this) {
					// The queues are ended before native close runs, so anything waiting on them
					// stops.
					if(mEventMsgQueue != null){
						mEventMsgQueue.clear();
						mEventMsgQueue.put("END");
					}
					if(mCmdMsgQueue != null){
						mCmdMsgQueue.clear();
						mCmdMsgQueue.put("END");
					}
					mCmdMsgQueue = null;
				// Called with whatever handle is current, including zero; the handle is reset
				// afterwards, so later native calls other than close are skipped.
				close(mNativeSocketHandle);
				mNativeSocketHandle = 0;
			}
		}catch (Exception e) {
			
		}
			
	}
	
	protected void doCancel(){
		
	}
	
	/**
	 * Throws ClassCastException if the event object is not a String[].
	 */
	protected void doSend(InternalEvent event) throws Exception {
		if(!mIsLive){
			return;
		}
		// A closed or shut down socket has no handle: the send fails before native code.
		if(mNativeSocketHandle == 0){
			throw new Exception("Socket is not connected.");
		}
		
		String[] data = (String[]) event.mObject;
		mRequestHandle = sendSoap(mNativeSocketHandle, event.mSubType, data);
	}
	
	protected int isCallExist(){
		return 0;
	}
	
	/**
	 * Skipped when there is no handle; exceptions from native code are swallowed.
	 */
	public void setCallExist(boolean flag){
		try{
			if(mNativeSocketHandle != 0){
				setCallExist(mNativeSocketHandle, flag);
			}
		}catch (Exception e) {
		}
	}
	
	/**
	 * Each native method takes the handle that create returned.
	 */
	public native void setCallExist(long socketHandle, boolean flag);
	
	private native void shutdownRead(long native_data);
	
	private native long sendSoap(long native_data, int cmd, String[] data);
	
	private native long create(boolean sslIsUse, String hostName, short port, String proxyHost, int proxyPort, String proxyUserName, String proxyUserPwd);
	
	private native void close(long native_data);
	
	private native void cancelRequest(long native_data);
	
	private native void pause(long native_data, boolean state);
	
	private native void cancel(long native_data);

	/**
	 * The flag changes only on a live handle. For example, pauseIO(true) after doClose leaves
	 * mPausedIO unchanged.
	 */
	public final void pauseIO(boolean state) {
		synchronized (this) {
			try{
			if(mNativeSocketHandle != 0){
				pause(mNativeSocketHandle, state);
				mPausedIO = state;
			}
		}catch(Exception e){
				
		}
		}
	}
	
	public boolean isPausedIO(){
		return mPausedIO;
	}
	
	/**
	 * Once set, mCanceledIO stays true; nothing in this class clears it.
	 */
	public final void cancelIO(){
		synchronized (this) {
			try{
				if(mNativeSocketHandle != 0){
					cancel(mNativeSocketHandle);
					mCanceledIO = true;
				}
			}catch(Exception e){
			
			}
		}
	}
	
	public boolean isCanceledIO(){
		return mCanceledIO;
	}
	

	// Called from native code with socket events
	private void handleEvent(int eventId, String eventData){
		try{
			// Listener callbacks run synchronously on whichever thread called handleEvent.
			InternalSocketEvent interEvent = new InternalSocketEvent();
			interEvent.mEventId = eventId;
			interEvent.mEventData = eventData;
			_eventRoutine(interEvent);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
}
