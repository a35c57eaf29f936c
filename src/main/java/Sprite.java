import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite - one tile of a tile sheet. The sheet is drawn through a clip the size of the tile,
 * so the tile keeps its transparency.
 */

public class Sprite
{
    private Image sheet;

    // Position of the tile on the sheet, and its size
    private int left;
    private int top;
    private int width;
    private int height;

    public Sprite(Image sheet, int column, int row, int tileWidth, int tileHeight, int offsetX, int offsetY)
    {
        this.sheet = sheet;
        left = offsetX + column*tileWidth;
        top = offsetY + row*tileHeight;
        width = tileWidth;
        height = tileHeight;
    }

    /* draw -- draws the tile at x, y within the current clip, which is left as it was. */

    public void draw(Graphics g, int x, int y)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();

        g.clipRect(x, y, width, height);
        g.drawImage(sheet, x-left, y-top, Graphics.LEFT | Graphics.TOP);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
