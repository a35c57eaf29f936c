import java.awt.Graphics2D;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the game once per test JVM in the emulator, as the emulator starts it, presses the
 * phone's keys, reads what the screens show and runs the game's ticks.
 */
public class Emulator {

	public interface Condition {
		boolean holds();
	}

	public static CavemanMidlet start() throws Exception {
		if (CavemanMidlet.instance == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
					"--propertiesjad", "target/classes/META-INF/MANIFEST.MF",
					"--classpath", new java.io.File("emulator").toURI().toString(),
					"--device", "org/microemu/device/default/siemens.xml", "CavemanMidlet"});
			waitFor(() -> current() instanceof MenuCanvas);
		}
		return CavemanMidlet.instance;
	}

	public static Displayable current() {
		return Display.getDisplay(CavemanMidlet.instance).getCurrent();
	}

	public static void waitFor(Condition c) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(10);
		}
	}

	public static void show(Displayable d) throws InterruptedException {
		Display.getDisplay(CavemanMidlet.instance).setCurrent(d);
		showing(d);
	}

	public static void showing(Displayable d) throws InterruptedException {
		waitFor(() -> current() == d);
	}

	/** Presses and lets go of one of the phone's buttons, by its name in the device file. */
	public static void press(String name) {
		J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
		for (Object o : DeviceFactory.getDevice().getButtons()) {
			J2SEButton button = (J2SEButton) o;
			if (button.getName().equals(name)) {
				input.buttonPressed(button, '\0');
				input.buttonReleased(button, '\0');
				return;
			}
		}
		throw new AssertionError("no button " + name);
	}

	/** Selects an item of the list on show with the phone's select key. */
	public static void select(List list, String item) throws InterruptedException {
		showing(list);
		for (int i = 0; i < list.size(); i++) {
			if (list.getString(i).equals(item)) {
				list.setSelectedIndex(i, true);
				press("SELECT");
				return;
			}
		}
		throw new AssertionError("no item " + item);
	}

	/** New game from the main menu: the loading wipe, then the game with its timer stopped. */
	public static GameCanvas newGame() throws Exception {
		CavemanMidlet midlet = start();
		MenuCanvas canvas = (MenuCanvas) current();
		waitFor(() -> canvas.menuReady);
		canvas.keyPressed(Canvas.KEY_NUM5);
		select(MenuCanvas.mainMenu, "New game");
		waitFor(() -> canvas.wipeX > 0);
		waitFor(() -> current() instanceof GameCanvas);
		midlet.timer.cancel();
		return midlet.gameCanvas;
	}

	/** Runs the game's ticks, 50 ms of game time each. */
	public static void tick(GameCanvas game, int ticks) {
		for (int i = 0; i < ticks; i++) {
			game.stateStartTime -= 50;
			game.playerStateTime -= 50;
			game.playerAnimTime -= 50;
			game.updateState();
		}
	}

	public static void tickUntil(GameCanvas game, Condition c) {
		for (int i = 0; !c.holds(); i++) {
			if (i == 500)
				throw new AssertionError("not reached in 500 ticks");
			tick(game, 1);
		}
	}

	/** Starts a level on the game's screen and runs its intro through to play. */
	public static void play(GameCanvas game, int level) throws InterruptedException {
		show(game);
		game.startFromLevel(level);
		tickUntil(game, () -> game.state == 1);
	}

	/** Holds a direction key while the caveman takes that many steps. */
	public static void walk(GameCanvas game, int action, int cells) {
		int key = game.getKeyCode(action);
		game.keyPressed(key);
		tick(game, 6 * cells);
		game.keyReleased(key);
		tick(game, 1);
	}

	/** A screen's picture with the text, images and frames drawn on it. */
	public static class Screen extends J2SEDisplayGraphics {

		private Vector drawn = new Vector();

		public Screen() {
			this(new J2SEMutableImage(176, 176));
		}

		private Screen(J2SEMutableImage image) {
			super(clipped((Graphics2D) image.getImage().getGraphics()), image);
		}

		private static Graphics2D clipped(Graphics2D g) {
			g.setClip(0, 0, 176, 176);
			return g;
		}

		public void drawString(String text, int x, int y, int anchor) {
			drawn.addElement(text);
			super.drawString(text, x, y, anchor);
		}

		public void drawImage(Image image, int x, int y, int anchor) {
			drawn.addElement(image);
			super.drawImage(image, x, y, anchor);
		}

		public void drawRect(int x, int y, int width, int height) {
			drawn.addElement(x + "," + y + " " + width + "x" + height);
			super.drawRect(x, y, width, height);
		}

		public boolean shows(Object o) {
			return drawn.contains(o);
		}
	}
}
