package merlin.mv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.colorscheme.ColorMgr;

/** The colour schemes as the editor keeps them in its preferences. */
class MerlinColorsTest
{
	/** Storing leaves the built-in schemes out of the preferences, but keeps them, the current scheme
	 * and its listeners in the editor, and the current scheme's name in the preferences. */
	@Test
	void storeKeepsBuiltInSchemesAndCurrentScheme()
	{
		MerlinColors colors = new MerlinColors();
		colors.setCurrentColorScheme("White Background");
		int[] heard = { 0 };
		colors.addColorChangedListener(mgr -> heard[0]++);
		Properties props = new Properties();
		colors.store(props);
		assertEquals("White Background", props.getProperty(ColorMgr.KEY_CURRENT));
		assertEquals(Color.white, colors.getColor(MerlinColors.BACKGROUND_COLOR));
		assertNotNull(colors.getScheme("Black Background"));
		assertNotNull(colors.getScheme(MerlinColors.DEFAULT.getName()));
		colors.setCurrentColorScheme("Dark");
		assertEquals(1, heard[0]);

		MerlinColors next = new MerlinColors();
		next.load(props);
		assertEquals(Color.white, next.getColor(MerlinColors.BACKGROUND_COLOR));
	}
}
