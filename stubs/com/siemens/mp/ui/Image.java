/* Stand-in for the Siemens phone API: loads the picture as it is, through MIDP. */
package com.siemens.mp.ui;

import java.io.IOException;

public class Image {

	public static javax.microedition.lcdui.Image createImageWithoutScaling(String name) throws IOException {
		return javax.microedition.lcdui.Image.createImage(name);
	}
}
