/*
 * Inflates a zlib stream, such as the one TemplateParserTest writes with DeflaterOutputStream,
 * back into its bytes in a single call.
 */
package com.wellebex.message;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class ZlibUtils {

	/**
	 * Inflates a whole zlib stream into memory, and closes it.
	 */
	public static byte[] decompress(InputStream is) throws IOException {
		try (InflaterInputStream inflater = new InflaterInputStream(is)) {
			// readAllBytes reads to the end of the stream, so a corrupt or truncated stream
			// surfaces as an IOException from inflating.
			return inflater.readAllBytes();
		}
	}
}
