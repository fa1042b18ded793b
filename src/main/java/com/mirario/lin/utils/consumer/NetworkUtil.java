/*
 * Reports the host's IPv4 address, the MAC of the interface holding it, and the host name, so they
 * can be compared with license values. getMacAddress calls getIpAddress, so both values come from
 * the same interface.
 */
package com.mirario.lin.utils.consumer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * 本机的网络信息，用来与license比对
 */
public class NetworkUtil {

	/**
	 * 本机第一个非回环的IPv4地址，没有时取InetAddress.getLocalHost()的地址
	 */
	public static String getIpAddress() throws Exception {
		// Interfaces and their addresses are scanned in the order the platform lists them, and the
		// first non-loopback IPv4 address wins.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(ni.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					return address.getHostAddress();
				}
			}
		}
		return InetAddress.getLocalHost().getHostAddress();
	}

	/**
	 * 持有该IP的网卡的MAC地址，形如 00-0C-29-F3-B6-71；没有时为空串
	 */
	public static String getMacAddress() throws Exception {
		NetworkInterface ni = NetworkInterface.getByInetAddress(InetAddress.getByName(getIpAddress()));
		// If no interface holds the address, as can happen after the getLocalHost fallback, or it
		// has no hardware address, the loop is skipped and the result is empty.
		byte[] mac = ni == null ? null : ni.getHardwareAddress();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; mac != null && i < mac.length; i++) {
			// Negative bytes are formatted unsigned, so (byte)0xF3, which is -13, prints as F3.
			sb.append(i > 0 ? "-" : "").append(String.format("%02X", mac[i]));
		}
		return sb.toString();
	}

	/**
	 * 本机主机名
	 */
	public static String getHostName() throws Exception {
		return InetAddress.getLocalHost().getHostName();
	}

}
