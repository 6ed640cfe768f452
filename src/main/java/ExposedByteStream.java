import java.io.ByteArrayOutputStream;

/**
 * The buffer holds written data only in its first getCount() bytes.
 */
public final class ExposedByteStream extends ByteArrayOutputStream {

	public ExposedByteStream(final int size) {
		super(size);
	}

	/**
	 * Get the protected <code>buf</code> member.
	 * @return the byte array
	 */
	public final byte[] getBuffer() {
		// Live buffer, not a copy; later writes may change or replace it.
		return buf;
	}

	/**
	 * Return the protected <code>count</code> member.
	 * @return the size
	 */
	public final int getCount() {
		return count;
	}
}
