/*
 * Holds a file delivered as JSON, with Base64 content and a declared size, and decodes it to a
 * String or to a temporary file.
 */
package com.pelvavel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.axis.encoding.Base64;

public class JsonFile {

	public int size;
	public String content;

	public String getContent() {
		return new String(Base64.decode(content));
	}

	public File createTempFile() throws IOException {
		File file = File.createTempFile("x-formation", ".tmp");
		FileOutputStream out = new FileOutputStream(file);
		byte[] b = Base64.decode(content);
		out.write(b);
		// Shorter data is padded with zero bytes up to size.
		if (b.length < size)
			out.write(new byte[size - b.length]);
		out.close();

		return file;
	}
}
