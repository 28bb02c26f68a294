package os;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;

public class Pac {
  
  /* Resolves the proxies for a URL and host with a PAC (Proxy Auto Configuration) script. */
  
  public static final String PROXY = "proxy";
  public static final 
   
  String SOCKS  = "socks";    
    public static final String DIRECT = "direct";    
      
      private Pac(){
      }
      /*read the PAC script from a File or URL source*/
      private static String getScript(Object source) throws Exception{
          String data = null;
          
          InputStream input = null;
          // Any other source type, or null, yields a null script, which makes loadPac return null.
          if(source != null && (source instanceof File || source instanceof URL)){
              if(source instanceof File){        
                  input = new FileInputStream((File)source);
              } else if(source instanceof URL){
                  input = ((URL)source).openStream();
              }
              int readed = 0;
              byte[] scriptBytes = null;
              byte[] dataInput = new  byte[1024];
              // The buffer grows by one chunk per read, copying the old bytes each time. For
              // example, a 2500-byte script arrives as reads of 1024, 1024 and 452 bytes.
              // The stream is closed after a read error too.
              try{
                  while((readed = input.read(dataInput, 0, 1024)) != -1){
                      int index = 0;
                      if(scriptBytes == null){
                          scriptBytes = new byte[readed];
                      } else{
                          byte[] tmp = scriptBytes;
                          index = tmp.length;
                          scriptBytes = new byte[readed + tmp.length];
                          System.arraycopy(tmp, 0, scriptBytes, 0, tmp.length);
                          tmp = null;
                      }
                      System.arraycopy(dataInput, 0, scriptBytes, index, readed);
                  }
              } finally {
                  input.close();
              }
              input = null; dataInput = null;
              // The bytes are decoded with the platform default charset. An empty source leaves
              // scriptBytes null, so this line throws and loadPac's catch returns null.
              data = new String(scriptBytes, 0, scriptBytes.length);
              scriptBytes = null;
          }
          return data;
      }
      
      private native static String readPac(String sc, String URL, String HOST);
      
      /*Runs the PAC script for URL and HOST and returns the proxies it chooses,
       * or null if none were found.*/
      public static ArrayList loadPac(Object source, String URL, String HOST){
          ArrayList result = null;
          try{
              String scriptReturn = getScript(source);
              if(scriptReturn == null) return null;
              scriptReturn = readPac(scriptReturn, URL, HOST);
             
             boolean resultData =  scriptReturn != null && scriptReturn.trim().length() > 0;
             if(resultData){
                 scriptReturn = scriptReturn.toLowerCase();
                 String[] split = scriptReturn.split(";");
                 for(int i = 0; i < split.length; i ++){
                     String data = split[i].trim();
                     if(data.startsWith(DIRECT)){  /*Nothing to do, no proxy*/
                         
                       } else{
                         /*------------------------Works PROXY---------------------------------------------*/
                         if(data.startsWith(PROXY)){ /*If have proxy, create it*/
                             try{
                                 /*-----------------Creating PROXY----------------*/
                                 data = data.substring(PROXY.length()).trim();
                                 // The host is everything before the first ':' and the port is
                                 // everything after it. A missing colon or a non-numeric port
                                 // throws, and only that entry is dropped.
                                 String ip = data.substring(0, data.indexOf(":"));
                                 int port = Integer.parseInt(data.substring(data.indexOf(":") + ":".length()).trim());
                              
                              Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ip, port));
                                 if(result == null){
                                     result = new ArrayList();
                                 }
                                 result.add(proxy);
                             } catch(Exception ex){
                                 /*Bad proxy entry, skipped*/
                             }
                         }
                         /*----------------------Works SOCKS------------------------------------------*/
                         else if(data.startsWith(SOCKS)){
                             try{
                                 /*----------------Creating SOCKS------------------*/
                                 data = data.substring(SOCKS.length()).trim();
                                 String ip = data.substring(0, data.indexOf(":"));
                                 int port = Integer.parseInt(data.substring(data.indexOf(":") + ":".length()).trim());
                                 Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(ip, port));
                                 if(result == null){
                                     result = new ArrayList();
                                 }
                                 result.add(proxy);
                             } catch(Exception ex){
                                 /*Bad socks entry, skipped*/
                             }
                         }
                     }
                 }
              }
          } catch(Exception ex){
          }
          return result;
      }
}
