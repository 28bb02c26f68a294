/*
 * Callbacks through which a socket reports connection changes, request results, errors and
 * readiness to send.
 */
package os.io;

interface OSSocketListener {

    public void onConnect(boolean connected);
    
    public void onClose();
    
    public void onError(Exception ex);
    
    public void onSoapResult(int resultCode, String resultData);
    
    public void sendNextData();
        
    public void reconnect();
    	
}
