/*
 * Holds app-wide settings as mutable statics filled at runtime: the web server port, a version
 * string, and the package names, class names and download addresses of companion apps taken from
 * the version JSON. WebService reads PORT when it starts the server.
 */
package com.telnedor.helper;

public class Constants {

	public static class Config {
		public static int PORT;	//web服务端口
		public static String VERSION_NUM;
		//以下由helper_ver.json获取
		public static String TELNEDOR_LAUNCHER_PN;
		public static String LAUNCHER_URL;
		public static String TELNEDOR_VOD_PN;
		public static String TELNEDOR_VOD_CN;
		public static String EAGLE_VOD_URL;
		public static String TELNEDOR_LIVE_PN;
		public static String TELNEDOR_LIVE_CN;
		public static String EAGLE_LIVE_URL;
		//openFileOutput写入的目录
		public static String DATA_PATH="/data/data/com.telnedor.helper/files";
	}
}
