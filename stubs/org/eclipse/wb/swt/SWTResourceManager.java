/*
 * Stand-in for the SWTResourceManager helper of the WindowBuilder designer, which no package
 * registry serves: only the members this program calls. Each image, colour and font is made once
 * and reused.
 */
package org.eclipse.wb.swt;

import java.util.HashMap;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {

	private static HashMap<String, Image> images = new HashMap<String, Image>();
	private static HashMap<String, Font> fonts = new HashMap<String, Font>();

	/** The image at path among the resources of clazz. */
	public static Image getImage(Class<?> clazz, String path) {
		String key = clazz.getName() + '|' + path;
		if (!images.containsKey(key))
			images.put(key, new Image(Display.getCurrent(), clazz.getResourceAsStream(path)));
		return images.get(key);
	}

	/** The system colour of that SWT.COLOR_ constant. */
	public static Color getColor(int systemColorID) {
		return Display.getCurrent().getSystemColor(systemColorID);
	}

	public static Font getFont(String name, int height, int style) {
		String key = name + '|' + height + '|' + style;
		if (!fonts.containsKey(key))
			fonts.put(key, new Font(Display.getCurrent(), name, height, style));
		return fonts.get(key);
	}
}
