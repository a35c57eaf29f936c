/*
 * Choosing Exit from the main menu must end the MIDlet: the shared instance becomes null and the
 * emulator no longer reports that MIDlet as current.
 */
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

	@Test
	public void exitEndsTheMidlet() throws Exception {
		CavemanMidlet midlet = Emulator.start();
		Emulator.show(MenuCanvas.mainMenu);
		Emulator.select(MenuCanvas.mainMenu, "Exit");
		Emulator.waitFor(() -> CavemanMidlet.instance == null);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
