import javax.microedition.lcdui.Canvas;

/**
 * Slide - a snowball or block on the move: pushed, rolling off another block, or falling.
 * While it moves, its cell holds floor and the block is drawn at x, y.
 */

public class Slide
{
    private static GameCanvas game;

    /* Position in pixels */
    public int x;
    public int y;

    /* The map value of the block */
    public byte tile;

    /* Canvas game action: DOWN, RIGHT or LEFT */
    public int direction;

    public static void init(GameCanvas canvas)
    {
        game = canvas;
    }

    /* Takes the block out of its cell and sets it moving. */

    public Slide(int cellX, int cellY, int direction)
    {
        tile = game.map[cellX][cellY];
        game.map[cellX][cellY] = 6;
        game.setTile(cellX, cellY, 6);

        x = cellX*12;
        y = cellY*12;
        this.direction = direction;
        game.slides.addElement(this);
    }

    /* update -- moves on at the caveman's pace; at each whole cell it falls on or lands. */

    public void update()
    {
        switch (direction)
        {
            case Canvas.DOWN:	// Down
                y += game.stepSize;
                break;
            case Canvas.RIGHT:	// Right
                x += game.stepSize;
                break;
            case Canvas.LEFT:	// Left
                x -= game.stepSize;
                break;
        }

        if (x % 12 != 0 || y % 12 != 0)
            return;

        int cellX = x/12;
        int cellY = y/12;
        byte below = game.map[cellX][cellY+1];

        // Falls on into floor, and a falling block into the caveman too
        if (below == 6 || (direction == Canvas.DOWN && below == 7))
        {
            direction = Canvas.DOWN;
            return;
        }

        // Land
        game.map[cellX][cellY] = tile;
        game.setTile(cellX, cellY, tile);
        game.slides.removeElement(this);
    }

    /* hitsPlayer -- is this block falling onto the caveman? */

    public boolean hitsPlayer()
    {
        return direction == Canvas.DOWN && Math.abs(x - game.playerPos[0]) < 12 && Math.abs(y - game.playerPos[1]) < 12;
    }
}
