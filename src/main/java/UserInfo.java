import java.util.Vector;

/**
 * Keeps the reply of the last successful login, <code>name|id|session</code>.
 */
final class UserInfo {

	private static String	reply;

	/**
	 * Keep the reply of a successful login.
	 * @param loginReply the reply
	 */
	static final void setReply(final String loginReply) {
		reply = loginReply;
	}

	/**
	 * Get the parts of the login reply.
	 * @return the reply split at '|', or null while nobody has logged in
	 */
	static final String[] getUserParts() {
		final String text = reply;
		if (text == null)
			return null;
		final Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf('|', start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		final String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}
}
