/**
 * Packs 8-bit red, green and blue components into one 0xRRGGBB int and unpacks them again. For
 * example, Color(255, 255, 0) gives 0xFFFF00, the YELLOW constant. Only the int constructor skips
 * masking, so getters read bits 0 to 23.
 */
public class Color {

    // Common colors as RGB values
    public static int BLACK = new Color( 0, 0, 0 ).getRgb(),
        WHITE = new Color( 255, 255, 255 ).getRgb(),
        GRAY = new Color( 191, 191, 191 ).getRgb(),
        YELLOW = new Color( 255, 255, 0 ).getRgb();

    private int rgb;
    
    public Color( int rgb ) { this.rgb = rgb; }
    
    public Color( int r, int g, int b ) {
        rgb = ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (b & 0xFF);
    }
    
    public int getRgb() { return rgb; }
    
    public int getRed() { return (rgb & 0x00FF0000) >> 16;}
    public int getGreen() { return (rgb & 0x0000FF00) >> 8;}
    public int getBlue() { return (rgb & 0x000000FF);}
    
}
