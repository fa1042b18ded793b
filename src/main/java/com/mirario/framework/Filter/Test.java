/*
 * Prints fixed sample machine values and the result of comparing them with equal license values,
 * first exactly and then ignoring case as LicenseFilter does. The last three lines print the
 * negated comparisons under the same labels as the first three, so matching values show true and
 * then false.
 */
package com.mirario.framework.Filter;

public class Test {
	
	public static void main(String[] args) {
		
		String localIp = "192.168.1.121";
		String localMac = "00-0C-29-F3-B6-71";
		String localHostName = "localhost.localdomain";
		String localDate = "2018-12-30";
		String ip = "192.168.1.121";
		String mac = "00-0C-29-F3-B6-71";
		String hostName = "localhost.localdomain";
		System.out.println("localIp:" + localIp);
		System.out.println("localMac:" + localMac);
		System.out.println("localHostName:" + localHostName);
		System.out.println("localDate:" + localDate);
		System.out.println("ip.equals(localIp):" + ip.equals(localIp));
		System.out.println("mac.equals(localMac):" + mac.equals(localMac));
		System.out.println("hostName.equals(localHostName):" + hostName.equals(localHostName));
		System.out.println("ip.equals(localIp):" + !(ip.toLowerCase().equals(localIp.toLowerCase())));
		System.out.println("mac.equals(localMac):" + !(mac.toLowerCase().equals(localMac.toLowerCase())));
		System.out.println("hostName.equals(localHostName):" + !(hostName.equals(localHostName.toLowerCase())));
	}

}
