/*
 * Serves TCP connections on the loopback interface, leaving request handling to subclasses. start
 * binds the first free port from 10000 upward, records it in mPort and starts a thread that
 * accepts connections one at a time, passes each to handleRequest and closes it afterwards. close
 * releases the socket, ending the accept loop, and clears it so start can bind again.
 */
package com.evsanor.pressreader.android.core.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

public abstract class HttpLocalWebServerBase {
    
    private ServerSocket mServerSocket;
    
    /**
     * Port actually bound; set only when binding succeeds.
     */
    protected int mPort;
    
    public void start() {
        if (mServerSocket != null) {
            return;
        }
        
        final int port = 10000;
        
        int currentPort = port;
        
        // find the first free port starting from 10000
        while (true) {
            try {
                mServerSocket = new ServerSocket(currentPort, 0, InetAddress.getByName("127.0.0.1"));
                
                mPort = currentPort;
                break;
            }
            catch (IOException e) {
                
            }
            
            ++currentPort;
            // Stops after port 65534 fails, leaving no socket and no accept thread.
            if (currentPort>=65535) {
                return;
            }
        }
        
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    
                    while (mServerSocket!=null && !mServerSocket.isClosed()) {
                         // Connections are served one after another: the next accept waits for
                         // handleRequest to return. When close shuts the socket, accept throws and
                         // the outer catch ends the thread.
                         Socket s = mServerSocket.accept();
                         try {
                             handleRequest(s);
                         }
                         catch(Throwable t) {}
                         finally {
                             try {
                                 s.close();
                             }
                             catch(Throwable t) {}
                         }
                    }

                    
                } 
                catch (Throwable e) {
                }
            }
        }).start();
        
        
        
    }
    
    public void close() {
        if (mServerSocket!=null) {
            try {
                mServerSocket.close();
            }
            catch(IOException t) {

            }
            
            mServerSocket = null;
        }
    }
    
    abstract protected void handleRequest(Socket data);

    public static Hashtable<String, String> getUrlParams(String url) {
        Hashtable<String, String> result = new Hashtable<String, String>();
        
        // Without '?' indexOf is -1, so the whole string is parsed; e.g. "page?a=1&b=&c" gives a=1
        // and b empty, c is dropped, repeated keys keep the last value.
        String query = url.substring(url.indexOf("?") + 1);
        String[] p = query.split("&");
        for (String s : p) {
            int eq = s.indexOf("=");
            if (eq != -1) {
               if (eq == s.length() - 1)
                  result.put(s.substring(0, eq), ""); //allow empty parameter values
               else
                  result.put(s.substring(0, eq), s.substring(eq + 1, s.length()));
            }
        }
        
        return result;
    }
}
