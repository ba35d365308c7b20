package dorrevel.com;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes little-endian values straight to the wrapped stream, which the caller goes on using.
 */
public class LEDataOutputStream extends FilterOutputStream {
	
	public LEDataOutputStream(OutputStream out) {
		super(out);
	}
	
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Passes the whole range on in one call; FilterOutputStream's own version writes it byte
		// by byte.
		out.write(b, off, len);
	}
	
	private void writeLE(long v, int nBytes) throws IOException {
		byte[] b = new byte[nBytes];
		for (int i = 0; i < nBytes; i++) {
			// The lowest byte comes first, so 513 becomes 01 02 00 00.
			b[i] = (byte) (v >> (8 * i));
		}
		out.write(b, 0, nBytes);
	}
	
	public final void writeByte(int v) throws IOException {
		// Only the low 8 bits of v are written.
		out.write(v);
	}
	
	public final void writeInt(int v) throws IOException {
		writeLE(v, 4);
	}
	
	public final void writeLong(long v) throws IOException {
		writeLE(v, 8);
	}
}
