/*
 * Drives the helper's main screen. It picks a random listening port and starts the embedded web
 * service. Once the service reports its port through finishPort, a worker thread asks the remote
 * token service for a one-time password and user id. Results return to the UI thread through
 * mainHandler, which draws the password and a QR code of the page address with the token appended,
 * then schedules a refresh every ten minutes. Worker threads write token, userID and reqURL, and
 * the UI thread reads them only after the matching handler message.
 */
package com.telnedor.helper;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

import org.json.JSONObject;

public class MainActivity extends Activity implements WebServer.GetValidPort{

	/**
	 * Set in onCreate. ParseData and TestHandler use it for file output and asset pages, and it is
	 * null until the activity is created.
	 */
	public static MainActivity contextActivity=null;
	//views
	private TextView version_tv, prompt_tv, state_tv, pw_tv,open_tv;
	private ImageView image_iv,prompt_iv,helper_app_iv;
	private int screenWidth, screenHeight;
	private String viewURL;
	private JsonDataParse jsonHandle=new JsonDataParse();
	private Bitmap bitmap;
	private Intent intent;
	private String ip,mac;
	private String token,reqURL;
	private String userID=null;
	private String saveID=null;
	private JSONObject data;
	private CheckOrHandleAPK launcherApk=null;
	//custom progress
	private CustomProgressBar mProgressBar;
	private CheckUpload checkUpload=null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contextActivity=this;
		// nextInt(1000) yields 0..999, so the port falls in 51000..51999. It is fixed before
		// startShow starts the service and before any token request sends it.
		Constants.Config.PORT=new Random().nextInt(1000)+51000;	//设置端口号
		Log.d("tag","端口："+Constants.Config.PORT);
		PackageManager pm = getPackageManager();  
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(this.getPackageName(),0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		String versionName = pi.versionName;
		Constants.Config.VERSION_NUM="当前版本："+versionName;
		//取消标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_layout);
		setTitle(R.string.app_title);
		// initViews must run first, because startShow reads the ip, views and checkUpload that it
		// sets.
		try {
			initViews();			
			startShow();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void initViews() throws IOException {
		getDisplaySize();
		mProgressBar=findViewById(R.id.custom_progress);
		intent=new Intent(this,WebService.class);
		version_tv=findViewById(R.id.version_tv);
		prompt_tv=findViewById(R.id.prompt_tv);
		state_tv=findViewById(R.id.state_tv);
		open_tv=findViewById(R.id.open_tv);
		pw_tv=findViewById(R.id.pw_tv);
		image_iv=findViewById(R.id.qr_code_iv);
		prompt_iv=findViewById(R.id.prompt_iv);
		helper_app_iv=findViewById(R.id.helper_app_iv);
		// A null ip marks the offline case in startShow.
		ip=new GetLocalIP().localIP();
		mac=new GetLocalIP().getMacAddress(this);
		// The user id stored by an earlier run, sent with the first token request when present.
		saveID=new GetAndSaveInfo(this).getInfo("id");
		mProgressBar.setVisibility(View.VISIBLE);
		checkUpload=new CheckUpload(this);
	}

	public void startShow(){
		// Offline, no token can be fetched, so the QR code holds only the bare page address and
		// the password line shows no value.
		if(ip==null){	//IP=null,无网络
			try {
				mProgressBar.setVisibility(View.INVISIBLE);
				viewURL="http://my.boxhelper.example/#";
				version_tv.setText("");
				prompt_tv.setText("您好，未连接到网络,请检查网络设备！");
				state_tv.setText("");
				helper_app_iv.setBackgroundResource(R.drawable.helper_app);
				pw_tv.setBackgroundResource(R.drawable.pw);
				open_tv.setBackgroundResource(R.drawable.open);
				open_tv.setText("打开网址：http://my.boxhelper.example");
				pw_tv.setText("动态密码：");
				bitmap=new TwoDimensionCode().create2DCode(viewURL,screenHeight);
				image_iv.setImageBitmap(bitmap);
			} catch (WriterException e) {
				e.printStackTrace();
			}					
		}else{
			//IP!=null
			new Thread(){
				public void run(){
					checkUpload.check();
				}
			}.start();
			//启动webserver
			startService(intent);
		}
	}
	/**
	 * Both handlers are created on the UI thread, so their messages and posted runnables run
	 * there.
	 */
	Handler updateHandler=new Handler();//定时器，延时发送数据
	/**
	 * Fetches a new token with the current userID on a worker thread, then reposts itself 600000
	 * ms (ten minutes) later whether or not the request succeeded.
	 */
	private Runnable runnable=new Runnable(){
		
		@Override
		public void run() {
			new Thread(new Runnable(){
				@Override
				public void run() {
					reqURL="http://t.boxhelper.example/aaa/token.php?ip="+ip+"&port="+Constants.Config.PORT+"&mac="+mac+"&userid="+userID; 
					data=jsonHandle.getJsonData(jsonHandle.getResponse(reqURL));
					if(data==null)	//请求失败，保留当前密码
						return;
					token=jsonHandle.getValueFromJson(data, "token");
					userID=jsonHandle.getValueFromJson(data, "userid");
					mainHandler.sendEmptyMessage(1); //发token信息至update
				}
			}).start();
			updateHandler.postDelayed(this, 600000);			
		}};
		
		/**
		 * Handles message 1. It stores newID only when it differs from saveID, then redraws the
		 * same screen as message 0 without the launcher check or scheduling.
		 */
		private void update(String newtoken,String newID) throws WriterException{
			if(!newID.equals(saveID)){
				new GetAndSaveInfo(this).saveInfo(newID,"id");	//id不同则保存ID
				saveID=newID;
			}
			prompt_iv.setBackgroundResource(R.drawable.hi);
			prompt_tv.setText("您好，欢迎使用小鹰助手！");
			state_tv.setText("通过电脑浏览器来帮助您安装各种应用");
			helper_app_iv.setBackgroundResource(R.drawable.helper_app);
			pw_tv.setBackgroundResource(R.drawable.pw);
			open_tv.setBackgroundResource(R.drawable.open);
			pw_tv.setText("动态密码："+token);
			open_tv.setText("打开网址：http://my.boxhelper.example");
			viewURL="http://my.boxhelper.example/#"+newtoken;
			bitmap=new TwoDimensionCode().create2DCode(viewURL,screenHeight);
			image_iv.setImageBitmap(bitmap);
			version_tv.setText(Constants.Config.VERSION_NUM);
		}
	
	/**
	 * readLine strips line breaks, so the asset text comes back joined on one line. On a read
	 * error it returns whatever was read before the error.
	 */
	public String getFromAssets(String fileName){ 
		String result="";
	    try {
	    	InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open(fileName));
	        BufferedReader bufReader=new BufferedReader(inputReader);
	        String line="";
	        while((line=bufReader.readLine())!=null){
	        	result+=line;
	        }
	    } catch(Exception e) { 
	        e.printStackTrace(); 
	    }   
	    return result;
	}
	
	/**
	 * Screen height later sets the QR code size. Widths of 1280 and 1920 force heights of 720 and
	 * 1080, so a 1920x1032 report becomes 1080.
	 */
	private void getDisplaySize(){ 
		screenWidth=getWindowManager().getDefaultDisplay().getWidth();
		screenHeight=getWindowManager().getDefaultDisplay().getHeight();
		//按屏宽使用标准高度
		if(screenWidth==1280){
			screenHeight=720;
		}
		if(screenWidth==1920){
			screenHeight=1080;
		}
		Log.d("tag","屏宽："+screenWidth+"&当前分辨率为："+screenHeight);
	}
	
	/**
	 * Stops the refresh cycle and the web service before the default back handling closes the
	 * activity.
	 */
	public void onBackPressed() {	//返回按钮，停止定时器和服务
		updateHandler.removeCallbacks(runnable);
		WebService.stopService();
		super.onBackPressed();
	}

	/**
	 * Message 0 follows the first token request and message 1 follows each refresh. Both read the
	 * token and userID that the worker thread set just before sending.
	 */
	Handler mainHandler=new Handler(){	//处理消息请求
		public void handleMessage(android.os.Message msg) { 
			switch (msg.what) { 
			case 0: 
				try {
					mProgressBar.setVisibility(View.GONE);
					// Uses the launcher package name and download address that reqHandler's worker
					// loaded; if that package is absent, it is handled through that address.
					launcherApk=new CheckOrHandleAPK(contextActivity,Constants.Config.TELNEDOR_LAUNCHER_PN);
					if(!launcherApk.checkApkExist()){
						launcherApk.handleApk("小鹰桌面",Constants.Config.LAUNCHER_URL);
					}
					viewURL="http://my.boxhelper.example/#"+token;
					prompt_iv.setBackgroundResource(R.drawable.hi);
					prompt_tv.setText("您好，欢迎使用小鹰助手！");
					state_tv.setText("通过电脑浏览器来帮助您安装各种应用");
					helper_app_iv.setBackgroundResource(R.drawable.helper_app);
					pw_tv.setBackgroundResource(R.drawable.pw);
					pw_tv.setText("动态密码："+token);
					open_tv.setBackgroundResource(R.drawable.open);
					open_tv.setText("打开网址：http://my.boxhelper.example");
					bitmap=new TwoDimensionCode().create2DCode(viewURL,screenHeight);
					image_iv.setImageBitmap(bitmap);
					version_tv.setText(Constants.Config.VERSION_NUM);
					if(!userID.equals(saveID)){
						new GetAndSaveInfo(contextActivity).saveInfo(userID,"id");
						saveID=userID;
					}
					// The first refresh is scheduled only here, so if the first request fails the
					// cycle never starts.
					updateHandler.postDelayed(runnable, 600000);
				} catch (WriterException e) {
					e.printStackTrace();
				}
				break; 
			case 1: 
				try {
					update(token,userID);
				} catch (WriterException e) {
					e.printStackTrace();
				}
				break; 
			default:
				break;
			}
		} 

	};

	@Override
	protected void onDestroy() {
		updateHandler.removeCallbacks(runnable);
		super.onDestroy();
	}
	
	/**
	 * Message 0 comes from finishPort. A worker thread requests the token, leaving out userid when
	 * none is stored, then loads app package names and download addresses into Constants.Config
	 * before signalling mainHandler.
	 */
	Handler reqHandler=new Handler(){
		public void handleMessage(android.os.Message msg) { 
			switch (msg.what) { 
			case 0:
				new Thread(new Runnable(){
					@Override
					public void run() {
						if(saveID==null){
							reqURL="http://t.boxhelper.example/aaa/token.php?ip="+ip+"&port="+Constants.Config.PORT+"&mac="+mac; 
						}else{
							reqURL="http://t.boxhelper.example/aaa/token.php?ip="+ip+"&port="+Constants.Config.PORT+"&mac="+mac+"&userid="+saveID; 
						}
			        	String response=jsonHandle.getResponse(reqURL);
						// Only the literal response "Error" ends the attempt; the progress bar
						// then stays visible and no refresh is scheduled.
						if(response.equals("Error"))	//请求失败
							return;
						JSONObject jsonObject=jsonHandle.getJsonData(response);
						token=jsonHandle.getValueFromJson(jsonObject, "token");
						userID=jsonHandle.getValueFromJson(jsonObject, "userid");
						String appsInfo=jsonHandle.getResponse("http://dl.boxhelper.example/apk/helper_ver.json");
						JSONObject appsJSON=jsonHandle.getJsonData(appsInfo);
						Constants.Config.TELNEDOR_LAUNCHER_PN=jsonHandle.getValueFromJson(appsJSON, "launcher_pn");
						Constants.Config.LAUNCHER_URL=jsonHandle.getValueFromJson(appsJSON, "launcherurl");
						Constants.Config.TELNEDOR_VOD_PN=jsonHandle.getValueFromJson(appsJSON, "vod_pn");
						Constants.Config.TELNEDOR_VOD_CN=jsonHandle.getValueFromJson(appsJSON, "vod_cn");
						Constants.Config.EAGLE_VOD_URL=jsonHandle.getValueFromJson(appsJSON, "vodurl");
						Constants.Config.TELNEDOR_LIVE_PN=jsonHandle.getValueFromJson(appsJSON, "live_pn");
						Constants.Config.TELNEDOR_LIVE_CN=jsonHandle.getValueFromJson(appsJSON, "live_cn");
						Constants.Config.EAGLE_LIVE_URL=jsonHandle.getValueFromJson(appsJSON, "liveurl");
						mainHandler.sendEmptyMessage(0);
					}
				}).start();
				break;
			}
		}
	};
	
	@Override
	public void finishPort() {
		reqHandler.sendEmptyMessage(0);
		Log.d("tag","reqHandler");
	}

}
