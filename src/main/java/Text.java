/**
 * Texts shown by the portal.
 */
final class Text {

	/**
	 * The portal's title bar text.
	 */
	static final String	appTitle	= "Digger";
}
