/*
 * Answers a web SOAP request listener with fixed values: request type 22, five string parameters,
 * completion always true and cancellation always false, and prints each result to stderr.
 */
package os;

import os.io.OSWebSoapRequestListener;

class TestLogin1 implements OSWebSoapRequestListener{
    public int getRequestType() {
      return 22;
    }
    
    public String[] getRequestParameters() {
        // Exactly five entries are filled; nothing in the try block can throw, so every slot is
        // set before the array is returned.
        String[] params = new String[5];
        try {
          params[0] = "sample_account";
          params[1] = "PASSWORD_PLACEHOLDER";
          params[2] = "1";
          params[3] = "1";
          params[4] = "1";
        } catch (Exception e) {
        }
        
        return params;
    }
    
    public void onWebSoapRequestResult(int resultCode, String data) {
      System.err.println("\nData "  + data + " RESULT " + resultCode + "\n");
    }

    public boolean isRequestComplete() {
      return true;
    }
    
    public boolean isRequestCanseled() {
      return false;
    }
  }
