/*
 * Loads game images by name through a single ResourceLoader and cuts flipped copies of a region
 * from a sheet. loadImage is static but uses the loader created by the private constructor, so
 * getInstance must run at least once first; otherwise the call fails inside its try block and
 * returns null. loadImages maps a sprite name and a mode to the file to load.
 */
import javax.microedition.lcdui.Image;

public final class ImageLoader {

    private static ResourceLoader loader;
    private static ImageLoader instance;

    private ImageLoader() {
        loader = new ResourceLoader();
    }

    public static ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Returns a two-slot array in which only slot 0 is filled. Slot 0 stays null when filename
     * matches no spriteNames entry or the mode has no file for it. The loop keeps scanning after a
     * match, so a later duplicate name wins.
     */
    public final Image[] loadImages(String filename, String altName, int mode) {
        Image[] images = new Image[2];
        for (int i = 0; i < GameData.spriteNames.length; i++) {
            if (filename.equals(GameData.spriteNames[i])) {
                // Matches at index 7 or 9 load a file only for mode 0. Index 30 picks an equipment
                // slot from the mode. Every other index loads altName for mode 0 or the shared
                // shadow image for mode 1.
                switch (i) {
                    default:
                        if (mode == 0) {
                            images[0] = loadImage(altName);
                            break;
                        }
                        if (mode == 1) {
                            images[0] = loadImage("shadow0");
                            break;
                        }
                        break;
                    case 7:
                    case 9:
                        if (mode == 0) {
                            images[0] = loadImage(altName);
                        }
                        break;
                    case 30:
                        // Modes outside 0–8 leave slot at 0, which then goes through the same
                        // comparisons as any selected slot.
                        byte slot = 0;
                        if (mode == 0) {
                            slot = GameScene.slotBoots;
                        } else if (mode == 1) {
                            slot = GameScene.slotShadow;
                        } else if (mode == 2) {
                            slot = GameScene.slotArmor;
                        } else if (mode == 3) {
                            slot = GameScene.slotFace;
                        } else if (mode == 4) {
                            slot = GameScene.slotHair;
                        } else if (mode == 5) {
                            slot = GameScene.slotHelmet;
                        } else if (mode == 6) {
                            slot = GameScene.slotShield;
                        } else if (mode == 7) {
                            slot = GameScene.slotSword;
                        } else if (mode == 8) {
                            slot = GameScene.slotAttackEff;
                        }
                        if (slot == GameScene.slotShadow) {
                            images[0] = loadImage("shadow0");
                        } else {
                            if (slot == GameScene.slotAttackEff) {
                                images[0] = loadImage(GameData.spriteNames[slot]);
                            } else {
                                // Ordinary slots append the slot's code to the slot's sprite name,
                                // whereas the shadow and attack-effect slots use a fixed or bare
                                // name.
                                images[0] = loadImage(GameData.spriteNames[slot] + GameScene.slotCodes[slot]);
                            }
                        }
                        break;
                }
            }
        }
        return images;
    }

    /**
     * 创建图像裁剪
     * @param source 源图像
     * @param x X坐标
     * @param y Y坐标
     * @param width 宽度
     * @param height 高度
     * @param mode 模式: 1或3时生成第二张, 2或3时生成第三张
     * @return Image数组
     */
    public final Image[] createClip(Image source, int x, int y, int width, int height, int mode) {
        System.out.println("loadImageClip=======");
        // Slot 0 holds the plain region, slot 1 the horizontal mirror (transform 2) and slot 2 the
        // vertical flip (transform 1); unrequested slots stay null. Mode 0 fills only slot 0, and
        // mode 3 fills all three.
        Image[] images = new Image[3];
        images[0] = Image.createImage(source, x, y, width, height, 0);
        if (mode == 1 || mode == 3) {
            images[1] = Image.createImage(source, x, y, width, height, 2);
        }
        if (mode == 2 || mode == 3) {
            images[2] = Image.createImage(source, x, y, width, height, 1);
        }
        return images;
    }

    public static Image loadImage(String name) {
        try {
            // Appends the .res extension. Any exception, including a missing loader, is printed
            // and yields null, so callers must handle null.
            return loader.loadImage(name + ".res");
        } catch (Exception e) {
            System.out.println("Error loading Image " + name);
            return null;
        }
    }
}
