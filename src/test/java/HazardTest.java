/*
 * Checks the caveman's dangers on one shared game whose timer is stopped, so only Emulator.tick
 * moves it. The tests cover snowballs that fall when dug under or pushed over floor, and
 * gingerbread men that kill on touch and are caught by a falling snowball. They also cover losing
 * lives, up to the game-over picture or the high-score name form. Each test restarts level 1
 * through Emulator.play, with the caveman at cell (2,2), and then edits the map with put.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class HazardTest {

	private static CavemanMidlet midlet;
	private static GameCanvas game;

	@BeforeClass
	public static void newGame() throws Exception {
		game = Emulator.newGame();
		midlet = CavemanMidlet.instance;
	}

	/**
	 * Writes the tile both into the map array, which Slide and Pickup read, and into the drawn
	 * layer through setTile, the same pair of steps Slide takes, so that what is drawn matches
	 * what the logic sees.
	 */
	private static void put(int x, int y, int tile) {
		game.map[x][y] = (byte) tile;
		game.setTile(x, y, tile);
	}

	@Test
	public void anUnderminedSnowballFallsAndKillsTheCavemanBelow() throws Exception {
		Emulator.play(game, 0);
		// Down one and right two take the caveman from (2,2) to (4,3), right under the snowball at
		// (4,2); standing under it is expected not to bring it down.
		put(4, 2, 0);
		Emulator.walk(game, Canvas.DOWN, 1);
		Emulator.walk(game, Canvas.RIGHT, 2);
		assertEquals(0, game.map[4][2]);
		// Walking on leaves its support empty, so it starts to fall and its cell turns to floor
		// (6), as Slide's constructor does; the caveman below is then expected to die.
		Emulator.walk(game, Canvas.DOWN, 2);
		assertEquals(6, game.map[4][2]);
		Emulator.tickUntil(game, () -> game.playerState == 1);
		assertEquals(4 * 12 - 6, game.playerPos[0]);
	}

	@Test
	public void aPushedSnowballMovesOntoTheFloorAndFallsOn() throws Exception {
		Emulator.play(game, 0);
		// Right three puts the caveman at (5,2); the left step pushes the snowball at (4,2) into
		// (3,2), where floor below at (3,3) turns it downward in Slide.update, and it is expected
		// to land in (3,3) while the caveman moves into (4,2), x 48.
		Emulator.walk(game, Canvas.RIGHT, 3);
		put(4, 2, 0);
		put(3, 3, 6);
		Emulator.walk(game, Canvas.LEFT, 1);
		Emulator.tickUntil(game, () -> game.slides.isEmpty());
		assertEquals(0, game.map[3][3]);
		assertEquals(6, game.map[3][2]);
		assertEquals(4 * 12, game.playerPos[0]);
	}

	@Test
	public void aGingerbreadManKillsOnTouchAndAFallingSnowballSquashesOne() throws Exception {
		Emulator.play(game, 0);
		put(3, 2, 6);
		// The man starts on fresh floor at (3,2), beside the caveman, and picks open ways at
		// random, so the test waits for the death instead of counting ticks.
		game.hazards.addElement(new Pickup(3 * 12, 2 * 12, (byte) 0));
		Emulator.tickUntil(game, () -> game.playerState == 1);

		Emulator.play(game, 0);
		// The snowball at (3,2) is pushed right into (4,2), and from there it falls into (4,3),
		// onto the man waiting there.
		put(3, 2, 0);
		put(4, 2, 6);
		put(4, 3, 6);
		Pickup man = new Pickup(4 * 12, 3 * 12, (byte) 0);
		game.hazards.addElement(man);
		Emulator.walk(game, Canvas.RIGHT, 1);
		assertArrayEquals(new int[] {4 * 12, 3 * 12}, man.pos);
		assertEquals(0, man.state);
		Emulator.tickUntil(game, () -> game.slides.isEmpty());
		// After landing, the snowball holds his cell, the caveman must be alive, and the overlay
		// must draw the string 10.
		assertEquals(0, game.map[4][3]);
		assertEquals(0, game.playerState);
		Emulator.Screen screen = new Emulator.Screen();
		game.paintOverlay(screen);
		assertTrue(screen.shows("10"));
	}

	@Test
	public void deathCostsALifeAndRestartsTheLevel() throws Exception {
		Emulator.play(game, 0);
		int y = game.playerPos[1];
		// Restart level, chosen from the menu that SOFT1 opens, is expected to act as a death:
		// frame 12, and the caveman rising one pixel a tick, so 10 ticks give y - 10.
		Emulator.press("SOFT1");
		Emulator.select(MenuCanvas.mainMenu, "Restart level");
		Emulator.showing(game);
		assertEquals(12, game.playerFrame);
		Emulator.tick(game, 10);
		assertEquals(y - 10, game.playerPos[1]);

		// The test expects 2 lives once state 3 is reached, then the caveman back at his start
		// height with the ready picture when state 4 is reached.
		Emulator.tickUntil(game, () -> game.state == 3);
		assertEquals(2, game.lives);
		Emulator.tickUntil(game, () -> game.state == 4);
		assertEquals(y, game.playerPos[1]);
		Emulator.Screen screen = new Emulator.Screen();
		game.paintOverlay(screen);
		assertTrue(screen.shows(game.readyImage));
	}

	@Test
	public void theLastLifeEndsInTheGameOverPictureOrTheNameForm() throws Exception {
		Emulator.play(game, 0);
		// With one life left, dying with no points must end on the game-over picture, while dying
		// after the present at (3,4) must lead, 30 ticks on, to the name form.
		game.lives = 1;
		game.die();
		Emulator.tickUntil(game, () -> game.state == -1);
		Emulator.Screen screen = new Emulator.Screen();
		game.paintOverlay(screen);
		assertTrue(screen.shows(game.gameOverImage));

		Emulator.play(game, 0);
		game.lives = 1;
		Emulator.walk(game, Canvas.DOWN, 2);
		Emulator.walk(game, Canvas.RIGHT, 1);
		game.die();
		Emulator.tickUntil(game, () -> game.state == 3);
		Emulator.tick(game, 30);
		Emulator.waitFor(() -> Emulator.current() != game);
		// An empty name must be saved as a single space beside the score of 20; a HighScoreCanvas
		// built afresh lets the assertions check the saved table.
		midlet.highScores.nameField.setString("");
		Emulator.press("SOFT1");
		Emulator.showing(midlet.highScores);
		HighScoreCanvas saved = new HighScoreCanvas(midlet);
		assertEquals(" ", saved.names[0]);
		assertEquals(20, saved.scores[0]);
	}
}
