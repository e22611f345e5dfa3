/**
 * 平台按键码：fireKeyCode 为本机“开火/确定”键的按键码（GameCanvas 启动时用 getKeyCode(FIRE) 记下）。
 * 为 -5 时，触屏键盘大按钮发出的 -20 当作开火键，否则 ±20 当作左软键（见 KeyMapper）。
 */
public final class KeyState {
    /**
     * Kept at -5 until GameCanvas records the device's fire key code.
     */
    public static int fireKeyCode = -5;
}
