package MILE;

import javax.microedition.lcdui.Image;

/**
 * An image with its size, as GameCanvas loads, draws and releases it.
 */
final class SpriteImage {
    Image image;
    int width;
    int height;
}
