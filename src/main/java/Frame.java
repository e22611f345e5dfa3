/**
 * 菜单列表光标：当前选项（从 1 开始）、选项总数、可见行数与首个可见行。
 */
public final class Frame {
    public int selected = 1;
    public int count;
    public int top = 1;
    public int visible;
    private boolean wrap;

    public Frame(int unused, int count, int visible, boolean wrap) {
        this.count = count;
        this.visible = visible;
        this.wrap = wrap;
    }

    /** 2/12、4/14 上一项；8/18、6/16 下一项；20 翻页。 */
    public void handleKey(int key) {
        // With no items, key presses change nothing, and selected and top stay at 1.
        if (count <= 0) {
            return;
        }
        if (key == 2 || key == 12 || key == 4 || key == 14) {
            if (selected > 1) {
                selected--;
            } else if (wrap) {
                selected = count;
            }
        } else if (key == 8 || key == 18 || key == 6 || key == 16) {
            if (selected < count) {
                selected++;
            } else if (wrap) {
                selected = 1;
            }
        } else if (key == 20) {
            // Paging jumps to the row just after the visible window, or back to 1 when that row is
            // past the end. With count 10 and visible 4, top 5 gives 9 and top 7 gives 1.
            selected = top + visible > count ? 1 : Math.min(count, top + visible);
            top = selected;
        }
        // Scrolls the window so that selected stays within rows top to top + visible - 1.
        if (selected < top) {
            top = selected;
        } else if (selected >= top + visible) {
            top = selected - visible + 1;
        }
    }
}
