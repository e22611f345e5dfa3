/*
 * Static state shared across the game: screen size, interface, digit, dialog, mission and name
 * images, map and foreground image sets, and flags. Only stateImages is created here, as fifteen
 * empty slots.
 */
import javax.microedition.lcdui.Image;

/**
 * 运行时共享的资源与全局状态：屏幕尺寸、界面图片、地图图片与安全区标志。
 */
public final class Resources {
    public static int screenWidth;
    public static int screenHeight;
    /** stateui0..14 */
    public static Image[] stateImages = new Image[15];
    /** stateui11 选择条，也是说话人名牌的底图 */
    public static Image selectBar;
    public static int selectBarWidth;
    /** shuzi0..4 */
    public static Image[] digitImages;
    /** dialog0 九宫格底图，dialog1 对话框尾巴 */
    public static Image[] dialogImages;
    /** 任务标记（3 帧） */
    public static Image missionImage;
    public static int missionFrameWidth;
    public static int missionFrameHeight;
    /** 从 spritename 切出的名牌 */
    public static Image[] nameImages;
    public static boolean[] nameImageUsed;
    public static Image[] mapImages;
    public static Image[] tileSetImages;
    /** 当前地图是安全区（可存档） */
    public static boolean mapFlag;
    /**
     * When this is 1, map tiles are cut into their own images by MapObject.cache and the map
     * images are dropped after loading.
     */
    public static int cacheMode;
}
