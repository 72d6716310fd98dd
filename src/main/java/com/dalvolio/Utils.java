package com.dalvolio;

import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	/**
	 * Copies in 4096-byte chunks until read returns -1. Any exception ends the copy silently,
	 * possibly partway through; neither stream is closed here.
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
		}
	}
}
