/*
 * Shows one controls-help text in a dialog and pages through it with mapped keys. Key 3 closes the
 * dialog and resets the script engine.
 */
import javax.microedition.lcdui.Graphics;

public final class Prompt {

    public boolean visible;

    public final void show(byte helpId) {
        visible = true;
        // helpId is 1-based: 1 shows controlsHelp[0], and 0 would index -1 and throw.
        DialogManager.openDialog((byte) 25, GameStrings.controlsHelp[helpId - 1], 180, 180, 260, 200, 1);
    }

    private void hide() {
        visible = false;
        DialogManager.closeDialog(true);
    }

    public static void paint(Graphics g) {
        DialogManager.paintDialog(g);
    }

    // key 为 KeyMapper.mapKey 映射后的键码
    public final void onAction(int key) {
        switch (key) {
            case 2:
            case 12:
                DialogManager.dialog.prevPage();
                break;
            case 3:
                hide();
                GameMap.scriptEngine.resetState();
                break;
            case 8:
            case 18:
                DialogManager.dialog.nextPage();
                break;
            default:
                break;
        }
    }
}
