/*
 * Exercises the embedded web server over real HTTP on Constants.Config.PORT after a full start, as
 * a browser would: the upload pages, channel list and APK uploads, APK download by address and
 * video addresses. Each test checks the "1" or "-1" reply, the files written and the intents
 * Robolectric recorded. @Before and @After start and stop the CloudServer and WebService for every
 * test.
 */
package com.telnedor.helper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

/** The box's web server on its port, as a browser uses it. */
@RunWith(RobolectricTestRunner.class)
public class WebServerTest {

	private MainActivity activity;
	private ShadowApplication app;

	@Before
	public void start() throws Exception {
		activity=BoxRunner.start(AppTest.CLOUD);
		app=shadowOf(RuntimeEnvironment.getApplication());
	}

	@After
	public void stop(){
		WebService.stopService();
		BoxRunner.cloud.stop();
	}

	/**
	 * Without a body this is a GET; setDoOutput turns a request with a body into a POST. A non-2xx
	 * status makes getInputStream throw IOException.
	 */
	private String call(String path,String contentType,byte[] body) throws IOException {
		HttpURLConnection conn=(HttpURLConnection)new URL("http://127.0.0.1:"+Constants.Config.PORT+path).openConnection();
		if(body!=null){
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",contentType);
			conn.getOutputStream().write(body);
		}
		return new String(conn.getInputStream().readAllBytes(),UTF_8);
	}

	/**
	 * Builds a minimal multipart/form-data body with boundary "b": one part named file with the
	 * given filename and raw bytes, then the closing boundary.
	 */
	private String upload(String path,String name,byte[] data) throws IOException {
		ByteArrayOutputStream body=new ByteArrayOutputStream();
		body.write(("--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\""+name+"\"\r\n\r\n").getBytes(UTF_8));
		body.write(data);
		body.write("\r\n--b--\r\n".getBytes(UTF_8));
		return call(path,"multipart/form-data; boundary=b",body.toByteArray());
	}

	/**
	 * Registers the package with Robolectric's PackageManager so that checkApkExist finds it.
	 */
	private void install(String packageName){
		PackageInfo info=new PackageInfo();
		info.packageName=packageName;
		shadowOf(activity.getPackageManager()).installPackage(info);
	}

	/**
	 * Consumes the next started activity and checks it opens the installer on that file with
	 * exactly these bytes.
	 */
	private void assertInstallerOpened(File apk,byte[] content) throws IOException {
		Intent install=app.getNextStartedActivity();
		assertEquals(Uri.fromFile(apk),install.getData());
		assertEquals("application/vnd.android.package-archive",install.getType());
		assertArrayEquals(content,Files.readAllBytes(apk.toPath()));
	}

	/**
	 * GET on each upload page returns a form posting to its handler; any other path answers
	 * "hello".
	 */
	@Test
	public void uploadPagesAndHello() throws Exception {
		assertTrue(call("/uploadDiy",null,null).contains("action=\"/tvlist\""));
		String apkPage=call("/uploadApk",null,null);
		assertTrue(apkPage.contains("action=\"/apk\"")&&apkPage.contains("action=\"/apkurl\""));
		assertTrue(call("/uploadVod",null,null).contains("action=\"/vodurl\""));
		assertEquals("hello",call("/other",null,null));
	}

	@Test
	public void tvListUploadWritesJsonAndStartsLiveApp() throws Exception {
		// A GBK-encoded list is accepted and stored as JSON in the app's files directory, and the
		// live app's LiveActivity is started on that file's path.
		assertEquals("1",upload("/tvlist","list.txt","央视,#genre#\r\nCCTV-1,http://tv.example/1\r\n".getBytes("GBK")));
		JSONObject channel=new JSONObject(new String(Files.readAllBytes(activity.getFileStreamPath("jsonData.txt").toPath()),UTF_8)).getJSONArray("list").getJSONObject(0);
		assertEquals("央视|CCTV-1|http://tv.example/1",channel.get("genre")+"|"+channel.get("name")+"|"+channel.get("url"));
		Intent live=app.getNextStartedActivity();
		assertEquals(new ComponentName("com.telnedor.live","com.telnedor.live.LiveActivity"),live.getComponent());
		assertEquals(Constants.Config.DATA_PATH+"/jsonData.txt",live.getDataString());

		// A UTF-8 list with a space in its file name replaces the stored JSON and starts the live
		// app again.
		assertEquals("1",upload("/tvlist","my list.tv","卫视,#genre#\n湖南卫视,http://tv.example/2\n".getBytes(UTF_8)));
		assertTrue(new String(Files.readAllBytes(activity.getFileStreamPath("jsonData.txt").toPath()),UTF_8).contains("湖南卫视"));
		assertNotNull(app.getNextStartedActivity());

		StringBuilder big=new StringBuilder("央视,#genre#\n");	//over 1 MB: kept on disk
		while(big.length()<1100000)
			big.append("CCTV-1,http://tv.example/1\n");
		assertEquals("1",upload("/tvlist","big.txt",big.toString().getBytes(UTF_8)));
		assertNotNull(app.getNextStartedActivity());

		// Text without a comma starts nothing; its reply is not checked.
		upload("/tvlist","notes.txt","这不是列表".getBytes(UTF_8));
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void apkUploadIsSavedAndInstalled() throws Exception {
		byte[] apk="apk bytes".getBytes(UTF_8);
		// The space in the upload's name is saved as "_", a name without an extension is kept, and
		// a non-multipart body gets "-1".
		assertEquals("1",upload("/apk","my app.apk",apk));
		assertInstallerOpened(new File(Environment.getExternalStorageDirectory(),"my_app.apk"),apk);
		assertEquals("1",upload("/apk","app",apk));
		assertInstallerOpened(new File(Environment.getExternalStorageDirectory(),"app"),apk);
		assertEquals("-1",call("/apk","text/plain","x".getBytes(UTF_8)));
	}

	@Test
	public void apkUrlIsDownloadedAndInstalled() throws Exception {
		// The address goes percent-encoded in the query, and the file is named after its last path
		// segment.
		assertEquals("1",call("/apkurl?url="+URLEncoder.encode("http://dl.boxhelper.example/apk/vod.apk","UTF-8"),null,null));
		assertInstallerOpened(new File(Environment.getExternalStorageDirectory(),"vod.apk"),Files.readAllBytes(new File(AppTest.CLOUD,"apk/vod.apk").toPath()));
		assertEquals("-1",call("/apkurl",null,null));
	}

	@Test
	public void vodUrlStartsVodAppOrOffersIt() throws Exception {
		// The video address has its own query, so it is encoded to keep its "&" from splitting the
		// outer one.
		String video="http://video.example/a.m3u8?a=1&b=2";
		String path="/vodurl?url="+URLEncoder.encode(video,"UTF-8");
		// While the vod package is missing the reply is "-1" and a dialog offers it. Once it is
		// installed, PlayActivity starts with the decoded address, and a request without url still
		// gets "-1".
		assertEquals("-1",call(path,null,null));
		assertTrue(BoxRunner.idleUntil(()->shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("小鹰点播")));

		install("com.telnedor.vod");
		assertEquals("1",call(path,null,null));
		Intent vod=app.getNextStartedActivity();
		assertEquals(new ComponentName("com.telnedor.vod","com.telnedor.vod.PlayActivity"),vod.getComponent());
		assertEquals(video,vod.getDataString());
		assertEquals("-1",call("/vodurl",null,null));
	}
}
