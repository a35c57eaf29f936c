/**
 * Popup - the flag that rises above the caveman when he takes a present.
 */

public class Popup
{
    private static GameCanvas game;

    /* Height above the caveman in pixels */
    public int offset = 0;

    public static void init(GameCanvas canvas)
    {
        game = canvas;
    }

    /* The flag is drawn above the caveman wherever he goes, so the cell is not kept. */
    public Popup(int cellX, int cellY)
    {
    }

    /* update -- rises one pixel, and is gone once it has risen a whole tile. */

    public void update()
    {
        ++offset;
        if (offset >= 12)
            game.popups.removeElement(this);
    }
}
