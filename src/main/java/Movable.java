/**
 * 可在地图上绘制的对象（角色、特效、掉落箱）：屏幕坐标与朝向，动画按此绘制。
 */
public interface Movable {
    /**
     * Foot anchor on screen, from which Animation.draw offsets every part.
     */
    int getScreenX();

    int getScreenY();

    byte getFacing();
}
