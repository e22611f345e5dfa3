/*
 * On-screen touch keypad for a 640-pixel-wide canvas. The image's left half is drawn at the left
 * edge and its right half at the right edge. handlePointer maps a touch to the first region that
 * contains it and forwards that region's key code to the canvas as a key press.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KeyPadPanel {
    public GameCanvas game;
    private static byte keyCount = 12;
    private static Image keyPadImage;
    private static int[] halfSize = {140, 360};
    /**
     * Rectangles as {x, y, width, height}, in the same order as keyCodes. Entries 4 and 9 share a
     * rectangle, and since the search stops at the first match, touches there send keyCodes[4].
     */
    private static int[][] keyRegions = {
            {39, 76, 60, 70},
            {39, 203, 60, 70},
            {0, 146, 57, 70},
            {70, 146, 57, 70},
            {533, 135, 88, 88},
            {516, 68, 55, 55},
            {582, 68, 55, 55},
            {516, 231, 55, 55},
            {582, 231, 55, 55},
            {533, 135, 88, 88},
            {16, 302, 100, 50},
            {527, 302, 100, 50}
    };
    // key code sent to the canvas for each touch region above
    public static int[] keyCodes = {
            -1,
            -2,
            -3,
            -4,
            -20,
            55,
            57,
            42,
            35,
            53,
            -6,
            -7
    };

    public KeyPadPanel(GameCanvas canvas) {
        game = canvas;
        loadKeyPadImage();
    }

    private static void loadKeyPadImage() {
        keyPadImage = GameCanvas.resourceLoader.loadImage("KeyPad");
    }

    public static void drawKeyPad(Graphics g) {
        g.drawRegion(keyPadImage, 0, 0, halfSize[0],
                halfSize[1], 0, 0, 0, 0);
        // The source starts 140 pixels in and is drawn at 640 - 140 = 500, so it ends at the right
        // edge.
        g.drawRegion(keyPadImage, halfSize[0], 0, halfSize[0],
                halfSize[1], 0, 640 - halfSize[0],
                0, 0);
    }

    public final void handlePointer(int x, int y) {
        int keyCode = 0;
        for (int i = 0; i < keyCount; i++) {
            if (Utils.pointInRect(x, y, keyRegions[i])) {
                keyCode = keyCodes[i];
                break;
            }
        }
        // A code of 0 means no region contained the touch.
        if (keyCode != 0) game.keyPressed(keyCode);
    }
}
