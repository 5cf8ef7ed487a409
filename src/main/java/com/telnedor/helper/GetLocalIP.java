/*
 * Finds the addresses the web server is reached on and registered with: the first IPv4 address of
 * an active non-loopback interface, and the Wi-Fi MAC address from WifiManager.
 */
package com.telnedor.helper;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class GetLocalIP {

	//第一个已启用网卡的IPv4地址，无网络返回null
	public String localIP(){
		try {
			// Interfaces are taken in enumeration order and the first IPv4 address found wins;
			// IPv6 addresses are skipped. A SocketException ends the search with null.
			for(NetworkInterface ni:Collections.list(NetworkInterface.getNetworkInterfaces())){
				if(!ni.isUp()||ni.isLoopback())
					continue;
				for(InetAddress address:Collections.list(ni.getInetAddresses())){
					if(address instanceof Inet4Address)
						return address.getHostAddress();
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}

	public String getMacAddress(Context context){
		WifiManager wifi=(WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}
}
