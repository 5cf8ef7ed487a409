/*
 * An Android Service that hosts WebServer: onCreate starts it as a daemon thread on
 * Constants.Config.PORT, serving from the external storage root, and the static stopService closes
 * it and stops the service. Binding is not supported.
 */
package com.telnedor.helper;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

/*
 * 运行WebServer的服务
 */
public class WebService extends Service {

	/**
	 * Points at the running instance so stopService can reach it without binding. When it is null,
	 * stopService does nothing, so calling it twice is harmless.
	 */
	private static WebService service=null;
	private WebServer webServer;

	@Override
	public IBinder onBind(Intent intent){
		return null;
	}

	@Override
	public void onCreate(){
		super.onCreate();
		service=this;
		webServer=new WebServer(Constants.Config.PORT,Environment.getExternalStorageDirectory().getPath());
		// A daemon thread does not keep the JVM alive on its own.
		webServer.setDaemon(true);
		webServer.start();
	}

	//关闭WebServer并停止服务
	public static void stopService(){
		if(service!=null){
			service.webServer.close();
			service.stopSelf();
			service=null;
		}
	}
}
