/*
 * Plain MIDP canvas that passes painting, visibility changes and key events to the GameMidlet set
 * by setListener, and draws bitmaps one pixel at a time.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Renderable
{
	private GameMidlet game;

	public void drawPixels(Graphics g, int screenX, int screenY, int[] bitmap, int startOffset, int scanlength, int width, int height)
	{
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int color = bitmap[startOffset++];
				// Only pixels with the top alpha bit set are drawn as 1x1 rectangles; startOffset
				// then jumps by scanlength - width to the next row.
				if ((0x80000000 & color) != 0)
				{
					g.setColor(color);
					g.fillRect(x + screenX, y + screenY, 1, 1);
				}
			}
			startOffset += (scanlength - width);
		}
	}

	public void setLights( int index, int level)
	{
		// n/a
	}

	public void setListener(GameMidlet t)
	{
		game = t;
	}
	
	public void paint(Graphics g)
	{
		game.paintFrame(g);
	}

	protected void showNotify()
	{
		game.resumeGame();
	}

	protected void hideNotify()
	{
		game.pauseGame();
	}
	
	public void keyPressed(int key)
	{
		game.keyPressed(key);
	}
	
	public void keyReleased(int key)
	{
		game.keyReleased(key);
	}
}
