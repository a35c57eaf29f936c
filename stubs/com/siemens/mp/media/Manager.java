/* Stand-in for the Siemens phone API: hands on to the emulator's MMAPI Manager. */
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

public class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		return new Player(javax.microedition.media.Manager.createPlayer(stream, type));
	}
}
