package com.dalvolio;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	/**
	 * Copies in 4096-byte chunks until read returns -1. A failed read or write ends the copy with
	 * an exception, so the caller never takes a part for the whole; neither stream is closed here.
	 */
	public static void CopyStream(InputStream is, OutputStream os) {
		final int buffer_size = 4096;
		try {
			byte[] bytes = new byte[buffer_size];
			while (true) {
				int count = is.read(bytes, 0, buffer_size);
				if (count == -1) {
					return;
				}
				os.write(bytes, 0, count);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The state of the given type of network, or null when the device has no such network. */
	public static NetworkInfo.State getState(ConnectivityManager connmanager, int type) {
		NetworkInfo info = connmanager.getNetworkInfo(type);
		return info == null ? null : info.getState();
	}
}
