package MILE;

/**
 * The card faces of /cards.png.
 */
final class SpriteData {
    /**
     * Six ints a face: source x, source y, width, height, offset x, offset y; faces 0 to 11.
     */
    static final int[] frames = {
            0, 0, 40, 40, 0, 0,
            40, 0, 40, 40, 0, 0,
            80, 0, 40, 40, 0, 0,
            120, 0, 40, 40, 0, 0,
            0, 40, 40, 40, 0, 0,
            40, 40, 40, 40, 0, 0,
            80, 40, 40, 40, 0, 0,
            120, 40, 40, 40, 0, 0,
            0, 80, 40, 40, 0, 0,
            40, 80, 40, 40, 0, 0,
            80, 80, 40, 40, 0, 0,
            120, 80, 40, 40, 0, 0,
    };
}
