import org.junit.Test;

/**
 * The portal menu's look from the MIDlet's properties: colours in each written form,
 * an unreadable one falling back to its default, and MenuShowUser / MenuCenterLogo.
 */
public class MenuPropertiesTest extends MidletHarness {

	@Test
	public void colourAndLayoutPropertiesTakeEffectOnThePaintedMenu() throws Exception {
		start("MenuTitleBackgroundColor: #102030", "MenuBackgroundColor: 0x203040",
			"MenuSelectBackgroundColor: 3166272", "MenuSelectBorderColor: grey",
			"MenuShowUser: FALSE", "MenuCenterLogo: false");
		final int logoTop = 23; // right under the title bar: no user line
		final int rows = logoTop + 96;
		await("the menu painted in its colours", 3, () -> pixel(170, 5) == 0x102030
			&& pixel(6, logoTop + 1) == 0x499BD5 // the logo, at the left
			&& pixel(2, logoTop + 1) == 0x203040
			&& pixel(100, rows) == 0x323232 // the selected row's border: the default
			&& pixel(100, rows + 10) == 0x305040
			&& pixel(100, rows + 21 + 10) == 0x203040);
	}
}
