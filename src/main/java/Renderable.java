import javax.microedition.lcdui.Graphics;

public interface Renderable {
    /**
     * Draws into a viewport of vw by vh.
     */
    public void paint2(Graphics g, int vw, int vh, int[] clip, int int1, int int2, int int3, int int4);

    public void setPosition(int x, int y);

    public void setListener(GameMidlet gameMidlet);
}
