/*
 * Both checks walk the same interface list through check, differing only in whether an address is
 * needed.
 */
package com.dorlelia.izabz;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Network checks without a Context, from the device's network interfaces.
 */
public final class NetworkUtil {
	private NetworkUtil() {
	}

	/** True if a network interface other than loopback is up. */
	public static boolean isAvailable() {
		return check(false);
	}

	/** True if a network interface other than loopback is up and has an address. */
	public static boolean isConnected() {
		return check(true);
	}

	private static boolean check(boolean needsAddress) {
		try {
			// Returns on the first match; an error while listing or querying interfaces is
			// swallowed and counts as no network.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (ni.isUp() && !ni.isLoopback() && (!needsAddress || ni.getInetAddresses().hasMoreElements())) {
					return true;
				}
			}
		} catch (SocketException | NullPointerException ignored) {
		}
		return false;
	}
}
