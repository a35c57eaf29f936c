/* Stand-in for the Siemens phone API: hands on to an MMAPI Player of the emulator. */
package com.siemens.mp.media;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

import com.siemens.mp.media.control.VolumeControl;

/**
 * Passes each call to the wrapped MMAPI player, and wraps any volume control in the Siemens type.
 */
public class Player {

	private javax.microedition.media.Player player;

	Player(javax.microedition.media.Player player) {
		this.player = player;
	}

	public void setLoopCount(int count) {
		player.setLoopCount(count);
	}

	public void realize() throws MediaException {
		player.realize();
	}

	public void start() throws MediaException {
		player.start();
	}

	public void stop() throws MediaException {
		player.stop();
	}

	public void close() {
		player.close();
	}

	public Control getControl(String type) {
		Control control = player.getControl(type);
		if (control instanceof javax.microedition.media.control.VolumeControl)
			return new VolumeControl((javax.microedition.media.control.VolumeControl) control);
		return control;
	}
}
