/*
 * Runs an embedded HTTP server on its own thread. It binds a ServerSocket, retrying on random
 * ports until one opens, then reports the bound port through finishPort. It then builds an
 * HttpService with standard response interceptors and a registry that routes requests by path
 * suffix. Each accepted socket becomes a DefaultHttpServerConnection served by its own daemon
 * WorkerThread, kept in threads so close() can shut them all down. close() clears isLoop and
 * closes the listening socket, which unblocks accept() and ends run().
 */
package com.telnedor.helper;

import android.util.Log;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class WebServer extends Thread {

    private int port;
    protected String webRoot;
    /**
     * Set to true only once serving begins; close() clears it to stop the accept loop.
     */
    private boolean isLoop=false;
    WorkerThread thread;
    List<WorkerThread> threads = new CopyOnWriteArrayList<WorkerThread>();
    ServerSocket serverSocket = null;
    private GetValidPort validPort;
    /**
     * Called back once a port has been bound, so the receiver can read the live port from
     * Constants.Config.PORT.
     */
    public interface GetValidPort{
        void finishPort();
    }

    public WebServer(int port, String webRoot) {
        this.port = port;
        this.webRoot = webRoot;
        this.validPort=MainActivity.contextActivity;
    }

    @Override
    public void run() {
        // Repeats only while binding fails; once a socket is bound, every path below returns, so
        // setup runs once.
        while(true){

        try {

                Log.d("tag", "正在用端口：" + port+"&"+Constants.Config.PORT);
                serverSocket = new ServerSocket(port);

        }
        catch (Exception e)
        { //端口被占用，则使用其他端口
            Log.d("tag","不能用端口："+port);
            // nextInt(1000) yields 0 to 999, so the retry port falls in 51000 to 51999; for
            // example, 437 gives 51437. It is stored in Constants.Config.PORT so other code sees
            // the port in use.
            Constants.Config.PORT=new Random().nextInt(1000)+51000;
            port = Constants.Config.PORT;
            continue;
        }

        Log.d("tag", "startService");
            validPort.finishPort();
        BasicHttpProcessor httpproc = new BasicHttpProcessor();
        HttpRequestHandlerRegistry registry;

        httpproc.addInterceptor(new ResponseDate());
        httpproc.addInterceptor(new ResponseServer());
        httpproc.addInterceptor(new ResponseContent());
        httpproc.addInterceptor(new ResponseConnControl());

        HttpService httpService = new HttpService(httpproc,
                new DefaultConnectionReuseStrategy(),
                new DefaultHttpResponseFactory());


        HttpParams params = new BasicHttpParams();
        // Socket reads time out after 10 seconds, buffers are 8 KiB, Nagle is disabled, and
        // responses carry the Server header WebServer/1.1.
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000)
                .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK,
                        true).setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "WebServer/1.1");
        httpService.setParams(params);

        // Set up request handlers
        registry = new HttpRequestHandlerRegistry();
        // A leading * matches any path ending in the rest, and the longest matching pattern wins.
        // So a path ending in vodurl reaches VodUrlHandler, and paths matching no suffix fall back
        // to TestHandler.
        registry.register("*", new TestHandler(webRoot));
        registry.register("*tvlist", new DiyHandler(webRoot));
            registry.register("*apk", new ApkHandler(webRoot));
            registry.register("*apkurl", new ApkUrlHandler(webRoot));
            registry.register("*vodurl", new VodUrlHandler(webRoot));
        httpService.setHandlerResolver(registry);

        isLoop = true;
        try {
            while (isLoop && !Thread.interrupted()) {
                    Socket socket = serverSocket.accept();
                    DefaultHttpServerConnection dhsc =new DefaultHttpServerConnection();
                    dhsc.bind(socket, params);
                    // Finished workers are pruned before each new one is added;
                    // CopyOnWriteArrayList iterates a snapshot, so removing during the loop is
                    // allowed.
                    for (WorkerThread t : threads) {
                        if (!t.isAlive()) threads.remove(t);
                    }
                    thread = new WorkerThread(httpService,dhsc);
                    threads.add(thread);
                    // Daemon threads, so open client connections do not keep the process alive.
                    thread.setDaemon(true);
                    thread.start();}

                return;
        } catch (IOException e) {
            // Any IOException from accept, including the one raised when close() closes the
            // socket, ends the server thread.
            isLoop = false;
            return;
        }}
    }

    public void close() {
        isLoop = false;
        try {
            for (WorkerThread t : threads) {
                // Each worker's connection is shut down first so blocked workers exit, then the
                // listening socket is closed.
                t.exitThread();
            }
            serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
