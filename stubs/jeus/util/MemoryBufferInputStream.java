// Stand-in for outside code that is not to be had here (see README.md).
package jeus.util;

import java.io.DataInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads data from a ByteBuffer, starting at its current position.
 */
public class MemoryBufferInputStream extends DataInputStream {

	public MemoryBufferInputStream(ByteBuffer buffer) {
		super(new InputStream() {
			@Override
			public int read() {
				return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
			}

			@Override
			public int read(byte[] bytes, int offset, int length) {
				if (length == 0) {
					return 0;
				}
				if (!buffer.hasRemaining()) {
					return -1;
				}
				length = Math.min(length, buffer.remaining());
				buffer.get(bytes, offset, length);
				return length;
			}
		});
	}
}
