/*
 * Extracts the data pack version number from a dex stream. The stream is read fully into an
 * in-memory buffer, decoded at one char per byte, and searched with a regex for the first run of
 * "main.<digits>."; those digits become the result. Call setFileSize before getDontStarveVersion
 * so the buffer starts at the right size.
 */
package com.cc.dsmm.module;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the game's classes.dex for the data pack version: the digits of the first "main.<digits>."
 * text in it (the pack is named main.<version>.<package>.obb), 0 when there is none or they do not
 * fit an int. The dex is read whole into memory, sized by setFileSize.
 */
public class CrackDontStarve {

	private Activity context;

	/**
	 * The uncompressed dex size in bytes, used as the buffer size; 0 or less when unknown.
	 */
	private int fileSize = 0;

	public CrackDontStarve(Activity context) {
		this.context = context;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Closes the stream when done; a read error is thrown to the caller.
	 */
	public int getDontStarveVersion(InputStream dex) throws Exception {
		// When the size is known, the buffer never has to grow. Otherwise it starts at 1024 bytes
		// and grows as the data is written.
		ByteArrayOutputStream bt = new ByteArrayOutputStream(fileSize > 0 ? fileSize : 1024);
		try {
			int len;
			byte[] data = new byte[8192];
			while ((len = dex.read(data)) > -1) {
				bt.write(data, 0, len);
			}
		} finally {
			dex.close();
		}
		// ISO-8859-1 maps each byte to one char, so the dex's strings can be matched as text.
		Matcher m = Pattern.compile("main\\.([0-9]+)\\.").matcher(new String(bt.toByteArray(), "ISO-8859-1"));
		// Only the first match counts. For example, the text "main.123.pkg.obb" yields 123. A
		// digit run larger than Integer.MAX_VALUE makes parseInt throw, which gives 0.
		if (m.find()) {
			try {
				return Integer.parseInt(m.group(1));
			} catch (NumberFormatException e) {
				return 0;
			}
		}
		return 0;
	}
}
