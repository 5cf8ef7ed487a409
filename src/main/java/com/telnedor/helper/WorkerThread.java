/*
 * Serves one client connection on its own thread. It hands each request on that connection to the
 * shared HttpService until the connection closes, an error occurs or the thread is interrupted.
 * The connection is always shut down when run ends, and exitThread lets WebServer force it closed
 * from another thread.
 */
package com.telnedor.helper;

import android.util.Log;

import java.io.IOException;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpException;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

public class WorkerThread extends Thread {

    private final HttpService httpService;
    private final DefaultHttpServerConnection dhsc;

    public WorkerThread(final HttpService httpService,
                        final DefaultHttpServerConnection dhsc) {
        super();
        this.httpService = httpService;
        this.dhsc = dhsc;
    }
/**
 * Called by WebServer.close() from another thread; shutting down the connection makes a blocked
 * handleRequest fail, which ends run's loop.
 */
public void exitThread(){
    try {
        dhsc.shutdown();
        dhsc.close();

    } catch (IOException e) {
        e.printStackTrace();
        Log.d("tag", "shutdown&&close:"+e.toString());
    }
}
    public void run() {
        // One context per connection, reused across all requests on it.
        HttpContext context = new BasicHttpContext();

        try {
            // Loops so one kept-alive connection can carry several requests; HttpService's reuse
            // strategy decides after each response whether the connection stays open.
            while (!Thread.interrupted()&&dhsc.isOpen()) {

                    this.httpService.handleRequest(this.dhsc, context);


            }
        } catch (ConnectionClosedException ex) {
            System.err.println("Client closed connection");
            Log.d("tag", "Client closed connection:"+ex.toString());
        } catch (IOException ex) {
            System.err.println("I/O error: " + ex.getMessage());
            Log.d("tag", "I/O error:"+ex.toString());
        } catch (HttpException ex) {
            System.err.println("Unrecoverable HTTP protocol violation: "
                    + ex.getMessage());
            Log.d("tag", "Unrecoverable HTTP protocol violation: "+ex.toString());
        } finally {
            try {
                // Runs however the loop ended, including a client close or an SO_TIMEOUT read
                // timeout surfacing as IOException, so the socket is always released.
                this.dhsc.shutdown();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("tag", "shutdown:"+e.toString());
            }
        }
    }

}
