/*
 * Loads a PNG from the jar root by name, removing a trailing ".res" first, so "a.res" and "a" both
 * open "/a.png"; any failure returns null.
 */
import javax.microedition.lcdui.Image;

/**
 * 读取 jar 根目录下的图片：文件为 "/" + 名称 + ".png"，名称末尾的 ".res" 先去掉。
 */
public final class ResourceLoader {

    /** 图片不存在或无法读取时返回 null。 */
    public Image loadImage(String name) {
        try {
            if (name.endsWith(".res")) {
                name = name.substring(0, name.length() - 4);
            }
            return Image.createImage(new StringBuffer("/").append(name).append(".png").toString());
        } catch (Exception e) {
            return null;
        }
    }
}
