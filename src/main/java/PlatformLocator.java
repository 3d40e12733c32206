/**
 * Caches one Renderable in its own static field, separate from GameMidlet.platform. On the first
 * call it creates a canvas class by name when a vendor UI class loads, trying two in turn, and
 * otherwise builds a GameCanvas.
 */
public class PlatformLocator
{
    protected static Renderable platform = null;

    public static Renderable getPlatform()
    {
        if(platform != null)
        {
            return platform;
        }
        try
        {
            Class.forName("com.nokia.mid.ui.DirectGraphics");
            platform = (Renderable)Class.forName("CommandGameCanvas").newInstance();
        }
        catch(Exception s60Exception)
        {
            try
            {
                Class.forName("com.siemens.mp.ui.Image");
                platform = (Renderable)Class.forName("LightGameCanvas").newInstance();
            }
            catch(Exception s40Exception) {
                platform = new GameCanvas();
            }
        }
        return platform;
    }

}
