import javax.microedition.lcdui.Graphics;

public interface Renderable {
    /**
     * Draws width by height pixels of bitmap, read from startOffset with rows scanlength apart, at
     * (screenX, screenY).
     */
    public void drawPixels(Graphics g, int screenX, int screenY, int[] bitmap, int startOffset, int scanlength, int width, int height);

    public void setLights(int index, int level);

    public void setListener(GameMidlet gameMidlet);
}
