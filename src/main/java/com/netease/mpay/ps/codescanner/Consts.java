/*
 * Constants for this package: connection and socket timeouts, an SDK name and version, and a
 * version code that prefixes the version with "a".
 */
package com.netease.mpay.ps.codescanner;

public class Consts {
	public static final int CONNECTION_TIMEOUT = 10000;
	public static final int SOCKET_TIMEOUT = 10000;
	public static final String SDK_NAME="NeteaseMpayCodeScanner";
	public static final String SDK_VERSION="1.6.7";
	public static final String VERSION_CODE = "a" + SDK_VERSION;
	public static final int DEVICE_TYPE_LIMIT = 50;
}
