import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Pickup - an evil gingerbread man. He roams the floor one pixel a tick and kills the caveman
 * on touch; a falling block catches him, and he starts again where he began.
 */

public class Pickup
{
    private static GameCanvas game;

    /* The four ways, in cells */
    private static final int[][] ways = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

    /* Position in pixels */
    public int[] pos = new int[2];

    /* 0 roaming, 1 caught by a falling block */
    public byte state;

    private int startX;
    private int startY;

    /* The way he walks, none at first */
    private int[] way = {0, 0};

    private boolean touching = false;

    /* The falling block that caught him last, which catches him only once */
    private Slide caughtBy;

    public static void init(GameCanvas canvas)
    {
        game = canvas;
    }

    public Pickup(int x, int y, byte state)
    {
        startX = x;
        startY = y;
        pos[0] = x;
        pos[1] = y;
        this.state = state;
    }

    public void update(int playerX, int playerY)
    {
        // At each whole cell keep the way if it is open, else choose another open way
        if (pos[0] % 12 == 0 && pos[1] % 12 == 0)
        {
            int cellX = pos[0]/12;
            int cellY = pos[1]/12;

            if ((way[0] == 0 && way[1] == 0) || !isOpen(cellX+way[0], cellY+way[1]))
            {
                int[][] open = new int[4][];
                int count = 0;
                for (int i = 0; i < 4; ++i)
                {
                    if (isOpen(cellX+ways[i][0], cellY+ways[i][1]))
                        open[count++] = ways[i];
                }

                if (count == 0)
                    way = new int[] {0, 0};
                else
                    way = open[Math.abs(game.random.nextInt()) % count];
            }
        }

        pos[0] += way[0];
        pos[1] += way[1];

        // A falling block over him catches him
        for (int i = 0; i < game.slides.size(); ++i)
        {
            Slide s = (Slide) game.slides.elementAt(i);
            if (s.direction == Canvas.DOWN && s != caughtBy && overlaps(s.x, s.y))
            {
                caughtBy = s;
                state = 1;
            }
        }

        touching = overlaps(playerX, playerY);
    }

    /* Floor, or the caveman's cell */
    private boolean isOpen(int cellX, int cellY)
    {
        byte tile = game.map[cellX][cellY];
        return tile == 6 || tile == 7;
    }

    private boolean overlaps(int x, int y)
    {
        return Math.abs(pos[0] - x) < 12 && Math.abs(pos[1] - y) < 12;
    }

    public boolean touchesPlayer()
    {
        return touching;
    }

    public boolean isCaught()
    {
        return state == 1;
    }

    /* reset -- back where he started */

    public void reset()
    {
        pos[0] = startX;
        pos[1] = startY;
        way = new int[] {0, 0};
        state = 0;
    }

    public void paint(Graphics g)
    {
        game.stepTiles[(pos[0] + pos[1]) / 4 % 3].draw(g, pos[0] + game.cameraX, pos[1] + game.cameraY);
    }
}
