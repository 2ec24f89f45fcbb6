/*
 * Holds one shared font that painters apply to their graphics. Its private constructor is called
 * only once, when the class loads, and it builds the font from the first name, the first style and
 * the second size in the tables below. It also fetches font metrics from the engine.
 */
package javax.screen;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.HashMap;
import com.telbelia.j2em.Engine;

public final class FontHolder {

	private final static String FONT_NAMES[] = { "Default", Font.MONOSPACED, "Dialog" }; 
	  
	private final static int FONT_STYLES[] = { Font.PLAIN, Font.BOLD, Font.ITALIC, Font.BOLD | Font.ITALIC }; 
	
	/**
	 * The sizes are derived from 16, giving 14, 12 and 18; the instance uses index 1, so its size
	 * is 12.
	 */
	private final static int FONT_SIZES[] = {  16 - 2, 16 - 4, 16 + 2 }; 
	
	private static final FontHolder INSTANCE = new FontHolder(
			0, 0,
			0 * 4 + 8);
	
	protected Font font;
	
	private FontMetrics metrics;
	private static HashMap<String, Integer> widthCache = new HashMap<String, Integer>();

	public static FontHolder getInstance() {
		return INSTANCE;
	}
	
	// the arguments are not used; every instance gets the same font
	private FontHolder(int size, int position, int style) {
		 this.font = new Font(FONT_NAMES[0], FONT_STYLES[0], FONT_SIZES[1]);
		 this.metrics = Engine.getInstance().getFontMetrics();
		metrics.getAscent();
		 metrics.getAscent(); 
		 metrics.getDescent();
	}
}
