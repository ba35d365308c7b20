package dorrevel.com;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads little-endian values straight from the wrapped stream, taking only the bytes each value
 * needs, so the caller can go on reading the wrapped stream after it. Bytes missing at the end of
 * the stream read as 0, so a file shorter than a header reads as a header that matches nothing.
 */
public class LEDataInputStream extends FilterInputStream {
	
	public LEDataInputStream(InputStream in) {
		super(in);
	}
	
	// Reads until len bytes are read or the stream ends; -1 when nothing was left.
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int nTotal = 0;
		while (nTotal < len) {
			// A single read of the wrapped stream may return fewer bytes than asked, so reading is
			// repeated.
			int n = in.read(b, off + nTotal, len - nTotal);
			if (n < 0)
				break;
			nTotal += n;
		}
		return (nTotal == 0 && len > 0) ? -1 : nTotal;
	}
	
	private long readLE(int nBytes) throws IOException {
		byte[] b = new byte[nBytes];
		// Bytes missing at the end stay 0 in the buffer.
		read(b, 0, nBytes);
		long v = 0;
		// Reads from the last byte to the first, so bytes 01 02 00 00 give 0x201 = 513.
		for (int i = nBytes - 1; i >= 0; i--) {
			v = (v << 8) | (b[i] & 0xff);
		}
		return v;
	}
	
	public final byte readByte() throws IOException {
		return (byte) readLE(1);
	}
	
	public final int readInt() throws IOException {
		// The cast keeps the low 32 bits, so FF FF FF FF reads as -1.
		return (int) readLE(4);
	}
	
	public final long readLong() throws IOException {
		return readLE(8);
	}
}
