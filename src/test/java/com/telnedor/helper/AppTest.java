/*
 * Runs end-to-end Robolectric tests of the app's start, covering registration with the
 * CloudServer, the screen, offers to install missing or newer apps, the ten-minute password
 * refresh and shutting down on back. Each test starts the CloudServer on a directory through
 * BoxRunner and polls the main looper for results that background threads post. @After stops the
 * service and the server, so the port and WebService's static instance are free for the next test.
 */
package com.telnedor.helper;

import static com.telnedor.helper.BoxRunner.cloud;
import static com.telnedor.helper.BoxRunner.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.lang.reflect.Field;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	/**
	 * The directory the CloudServer serves: apk/launcher.apk, apk/helper_ver.json and apk/vod.apk
	 * are read by the tests.
	 */
	static final File CLOUD=new File("stubs/cloud");

	@Rule
	public TemporaryFolder tmp=new TemporaryFolder();

	@After
	public void stop(){
		WebService.stopService();
		cloud.stop();
	}

	/**
	 * The progress bar shows before registration. With the usual port held by a ServerSocket,
	 * startService must choose another one in 51000–51999. The first token request carries ip,
	 * port and mac, and the screen then shows texts, a six-digit password and a QR code of the
	 * address plus "#" and the password. A second start sends the saved userid, and a start with
	 * the server gone leaves the screen waiting.
	 */
	@Test
	public void startRegistersShowsPasswordAndQrAndSendsSavedUserid() throws Exception {
		BoxRunner.startCloud(CLOUD);
		MainActivity activity=BoxRunner.startActivity();
		assertEquals(View.VISIBLE,activity.findViewById(R.id.custom_progress).getVisibility());
		int taken=Constants.Config.PORT;
		// try-with-resources keeps the port busy only until the version text appears.
		try(ServerSocket busy=new ServerSocket(taken)){
			BoxRunner.startService();
			assertTrue(BoxRunner.idleUntil(()->text(activity,R.id.version_tv).length()>0));
		}
		int port=Constants.Config.PORT;
		assertTrue(port!=taken&&port>=51000&&port<52000);
		assertTrue(cloud.tokenRequests.get(0).matches("ip=[0-9.]+&port="+port+"&mac=.+"));
		assertEquals("您好，欢迎使用小鹰助手！",text(activity,R.id.prompt_tv));
		assertEquals("打开网址：http://my.boxhelper.example",text(activity,R.id.open_tv));
		assertEquals("当前版本：1.0",text(activity,R.id.version_tv));
		String token=text(activity,R.id.pw_tv).replace("动态密码：","");
		assertTrue(token.matches("\\d{6}"));
		Bitmap qr=((BitmapDrawable)((ImageView)activity.findViewById(R.id.qr_code_iv)).getDrawable()).getBitmap();
		int[] pixels=new int[qr.getWidth()*qr.getHeight()];
		qr.getPixels(pixels,0,qr.getWidth(),0,0,qr.getWidth(),qr.getHeight());
		// The ImageView's pixels go back through ZXing's reader, so the check covers the encoded
		// text rather than the image.
		RGBLuminanceSource source=new RGBLuminanceSource(qr.getWidth(),qr.getHeight(),pixels);
		assertEquals("http://my.boxhelper.example/#"+token,new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText());

		String userId=new GetAndSaveInfo(activity).getInfo("id");
		assertNotNull(userId);
		WebService.stopService();
		BoxRunner.startActivity();
		BoxRunner.startService();
		assertTrue(BoxRunner.idleUntil(()->cloud.tokenRequests.size()==2));
		assertTrue(cloud.tokenRequests.get(1).endsWith("&userid="+userId));

		WebService.stopService();
		cloud.stop();	//cloud unreachable: no crash, the screen waits
		MainActivity offline=BoxRunner.startActivity();
		BoxRunner.startService();
		// 40 tries give about 2 s of waiting; the version text is expected to stay empty.
		assertFalse(BoxRunner.idleUntil(()->text(offline,R.id.version_tv).length()>0,40));
		assertEquals(View.VISIBLE,offline.findViewById(R.id.custom_progress).getVisibility());
	}

	/**
	 * The launcher is not installed, so a dialog offers it. Confirming runs the download and
	 * install on handleApk's thread, and the installer must receive a file equal in bytes to
	 * apk/launcher.apk.
	 */
	@Test
	public void missingLauncherIsOfferedDownloadedAndInstalled() throws Exception {
		BoxRunner.start(CLOUD);
		AlertDialog dialog=ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("小鹰桌面"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] install=new Intent[1];
		// The one-element array lets the lambda keep the intent it consumed.
		assertTrue(BoxRunner.idleUntil(()->(install[0]=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())!=null));
		assertEquals(Intent.ACTION_VIEW,install[0].getAction());
		assertEquals("application/vnd.android.package-archive",install[0].getType());
		assertArrayEquals(Files.readAllBytes(new File(CLOUD,"apk/launcher.apk").toPath()),Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
	}

	/**
	 * The launcher is installed so its offer stays away. A copy of helper_ver.json with version 2
	 * in a temporary directory yields exactly one update dialog. The replace relies on the exact
	 * text '"helper_ver": "1"' in the file. Served the original file with version 1, check() adds
	 * no dialog.
	 */
	@Test
	public void newerHelperIsOfferedSameOneIsNot() throws Exception {
		PackageInfo launcher=new PackageInfo();
		launcher.packageName="com.telnedor.launcher";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(launcher);
		File newer=new File(tmp.getRoot(),"apk");
		newer.mkdir();
		String json=new String(Files.readAllBytes(new File(CLOUD,"apk/helper_ver.json").toPath()),"UTF-8");
		Files.write(new File(newer,"helper_ver.json").toPath(),json.replace("\"helper_ver\": \"1\"","\"helper_ver\": \"2\"").getBytes("UTF-8"));
		MainActivity activity=BoxRunner.start(tmp.getRoot());
		assertTrue(BoxRunner.idleUntil(()->ShadowAlertDialog.getLatestAlertDialog()!=null));
		assertEquals(1,ShadowDialog.getShownDialogs().size());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("小鹰助手"));

		cloud.stop();
		BoxRunner.startCloud(CLOUD);
		// check() runs on the test thread, and idling the main looper then runs any dialog it
		// posted.
		new CheckUpload(activity).check();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1,ShadowDialog.getShownDialogs().size());
	}

	/**
	 * After ten simulated minutes the password changes, and the second token request still carries
	 * the original userid. The "old" id is then overwritten with the original in preferences, and
	 * a refresh that fails with the server gone keeps the shown password.
	 */
	@Test
	public void refreshAfterTenMinutesShowsNewPasswordAndSavesChangedUserid() throws Exception {
		MainActivity activity=BoxRunner.start(CLOUD);
		String password=text(activity,R.id.pw_tv);
		String userId=new GetAndSaveInfo(activity).getInfo("id");
		Field saveID=MainActivity.class.getDeclaredField("saveID");	//as if the cloud had changed it
		saveID.setAccessible(true);
		saveID.set(activity,"old");
		new GetAndSaveInfo(activity).saveInfo("old","id");
		// idleFor moves the main looper's clock ten minutes ahead, which fires the delayed
		// refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertTrue(BoxRunner.idleUntil(()->!text(activity,R.id.pw_tv).equals(password)));
		assertTrue(cloud.tokenRequests.get(1).endsWith("&userid="+userId));
		assertEquals(2,cloud.tokenRequests.size());
		assertEquals(userId,new GetAndSaveInfo(activity).getInfo("id"));

		String shown=text(activity,R.id.pw_tv);
		cloud.stop();	//a failed refresh keeps the password shown
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		assertFalse(BoxRunner.idleUntil(()->!text(activity,R.id.pw_tv).equals(shown),40));
	}

	/**
	 * After back is pressed the server port refuses connections, and ten more looper minutes plus
	 * a second of real time send no further token request, so the refresh stopped.
	 */
	@Test
	public void backStopsRefreshAndClosesServer() throws Exception {
		MainActivity activity=BoxRunner.start(CLOUD);
		activity.onBackPressed();
		assertTrue(BoxRunner.idleUntil(()->{	//the listener closes once accept() returns
			try(Socket socket=new Socket("127.0.0.1",Constants.Config.PORT)){
				return false;
			} catch (IOException refused) {
				return true;
			}
		}));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		// The real sleep gives any refresh thread started by the idle time to reach the
		// CloudServer before counting.
		Thread.sleep(1000);
		assertEquals(1,cloud.tokenRequests.size());
	}
}
