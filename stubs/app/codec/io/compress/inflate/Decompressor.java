// Stand-in for the compression library's inflater, which can't be had: hands on to java.util.zip.
package codec.io.compress.inflate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

public class Decompressor {

	/** Inflates gzip data (starting 1f 8b) or zlib data. */
	public static byte[] decompress(byte[] data) throws IOException {
		InputStream in = new ByteArrayInputStream(data);
		if (data.length > 1 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
			in = new GZIPInputStream(in);
		} else {
			in = new InflaterInputStream(in);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
