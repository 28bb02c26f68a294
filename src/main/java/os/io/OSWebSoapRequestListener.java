package os.io;

/**
 * <html><p>Use to obtain request parameters in </p>
 * <code>OSWebSocket</code>, and obtain events from <code>OSWebSocket</code>
 * @see OSWebSocket
 * <hr></html>                                                            
 */
public interface OSWebSoapRequestListener {
	
	/**
	 * Get a request type
	 * @return request type code from interface <code>RequestType</code>
	 * @see RequestType
	 */
   int getRequestType();
	
	/**
	 * Get a request parameters in <code>String[]</code> foramt 
	 * @return parameter list to host
	 */
   String[] getRequestParameters();
			
	/**
	 * Callback method fires on occurring main event from host server.
	 * @param resultCode result or error code
	 * @param resultData result data
	 */
   void onWebSoapRequestResult(int resultCode, String resultData);
		
	
	/**
	 * Reports whether the request has finished.
	 */
	boolean isRequestComplete();
	
	/**
	 * Reports whether the request was cancelled.
	 */
	boolean isRequestCanseled();
}
