import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class LightGameCanvas extends Canvas implements Renderable
{
	private GameMidlet game;

	/**
	 * Same pixel drawing and event routing as GameCanvas, but setLights switches the Siemens
	 * backlight.
	 */
	public LightGameCanvas()
	{
	}

	public void drawPixels(Graphics g, int screenX, int screenY, int[] bitmap, int startOffset, int scanlength, int width, int height)
	{
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int color = bitmap[startOffset++];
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
		// Any positive level turns the light on; zero or a negative value turns it off.
		if (level > 0)
		{
			Light.setLightOn();
		}
		else
		{
			Light.setLightOff();
		}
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
