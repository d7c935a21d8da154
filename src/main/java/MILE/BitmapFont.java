package MILE;

/**
 * A font drawn from a sheet of glyphs, as GameCanvas.loadFontFile reads it and drawText draws it.
 */
final class BitmapFont {
    /**
     * 0 draws from x, 1 centres on x, 2 right-aligns on x, 3 spreads the spare width over the spaces.
     */
    static int alignment;
    SpriteImage sheet;
    /** 0 reads each glyph from the sourceX, sourceY and widths tables; 1 uses fixed cells. */
    int mode;
    int cellHeight;
    int cellWidth;
    String chars;
    byte[] widths;
    byte[] sourceX;
    byte[] sourceY;
    /** The advance of a char that the font does not hold. */
    int spaceWidth;
    int spacing;
    int gapAdd;
    int gapRemainder;
    int gapLimit;
    /** The width that justified text fills. */
    int width;
}
