import javax.microedition.lcdui.Graphics;

/**
 * A typewriter-style dialog that reveals text character-by-character.
 * Supports multi-page display and control code parsing.
 */
public final class TypewriterDialog {
  private StringBuffer textBuffer;
  public TextPanel textPanel;
  private String text;
  private int pageIndex = 0;
  private int pageCount = 1;
  private boolean done;
  private boolean waiting;
  private boolean arrowHidden;
  private int charIndex;

  /**
   * Creates a new TypewriterDialog with an empty StringBuffer.
   */
  public TypewriterDialog() {
    this.textBuffer = new StringBuffer();
    this.textBuffer.append("");
    this.textPanel = new TextPanel();
    // The panel is 160 wide. The dialog box adds 15 around it for 175 in total.
    this.textPanel.setSize(160, 47);
    GameMap.showMinimap = false;
  }

  /**
   * Hides the advance-arrow indicator.
   */
  public final void hideArrow() {
    this.arrowHidden = true;
  }

  /**
   * Sets the text to display with typewriter effect.
   * @param str text content (may contain control codes)
   */
  public final void setText(String str) {
    this.charIndex = 0;
    this.pageIndex = 0;
    this.pageCount = 1;
    this.text = str;
  }

  /**
   * Advances the typewriter by one character step and returns the visible text.
   * @return the text revealed so far
   */
  private String advanceText() {
    if (this.charIndex >= this.text.length()) {
      this.done = true;
      return this.textBuffer.toString();
    }
    // The last character spilled onto a new page. It is removed and charIndex steps back so it
    // shows again on the next page, and the dialog waits for a key.
    if (this.textPanel.getPageCount() > this.pageCount) {
      this.done = true;
      this.waiting = true;
      this.pageCount = this.textPanel.getPageCount();
      this.textBuffer.delete(this.textBuffer.length() - 1, this.textBuffer.length());
      this.charIndex--;
      return this.textBuffer.toString();
    }
    if (!this.done) {
      String segment = this.text.substring(this.charIndex, this.charIndex + 1);
      // A lone % with no following c is shown like any other character.
      if (segment.equals("%")) {
        // colour codes (%c...%) are taken over as one unit
        if (this.text.startsWith("c", this.charIndex + 1)) {
          // The segment is 3 characters for %c%, 5 at the very start of the text and 4 elsewhere.
          // The text must hold that many characters, or substring throws.
          if (this.text.substring(this.charIndex + 2, this.charIndex + 3).equals("%")) {
            segment = this.text.substring(this.charIndex, this.charIndex + 3);
            this.charIndex += 3;
          } else if (this.charIndex == 0) {
            segment = this.text.substring(this.charIndex, this.charIndex + 5);
            this.charIndex += 5;
          } else {
            segment = this.text.substring(this.charIndex, this.charIndex + 4);
            this.charIndex += 4;
          }
        } else {
          this.charIndex++;
        }
      } else {
        this.charIndex++;
      }
      this.textBuffer.append(segment);
    }
    return this.textBuffer.toString();
  }

  /**
   * Paints the dialog with text panel and advance arrow.
   * @param g graphics context
   * @param x dialog x position
   * @param y dialog y position
   */
  public final void paint(Graphics g, int x, int y) {
    // Each paint reveals one more step, so the reveal speed follows the frame rate.
    String snapshot = this.advanceText();
    if (!this.done) {
      this.textPanel.setText(snapshot);
    }
    // The arrow position is taken before x is clamped, so it follows the requested x.
    int arrowX = x + 80 - 5;
    int boxY = y - 10;
    // x is kept in 10..195 so the box, which starts at x-10 and is 175 wide, stays inside the
    // 360-wide screen: 195-10+175=360.
    if (x - 10 < 0) x = 10;
    if (x + 160 + 5 > 360) x = 195;
    GameCanvas.drawTiledPanel(g, Resources.dialogImages[0], x - 10, boxY, 175, 55);
    // The clip is reset to the full 360x360 screen after drawing the panel.
    g.setClip(0, 0, 360, 360);
    if (!this.arrowHidden) {
      g.drawImage(Resources.dialogImages[1], arrowX, boxY + 55 - 3, Graphics.TOP | Graphics.HCENTER);
    }
    this.textPanel.draw(g, x, boxY + 4, 0, this.pageIndex, true);
  }

  /**
   * Handles key input: accelerates typewriter or advances pages/skips text.
   * @param keyCode the pressed key code
   */
  public final void onKey(int keyCode) {
    // Keys 5 and 15 either finish the page at once or, once it is done, go to the next page or
    // close the talk.
    if (keyCode == 5 || keyCode == 15) {
      if (this.done) {
        if (this.waiting) {
          this.pageIndex++;
          this.waiting = false;
        } else {
          if (GameMap.scriptEngine == null) System.out.println("Map.script is null ========");
          if (GameMap.scriptEngine.talkNpcType != 0) {
            GameMap.scriptEngine.closeNpcTalk();
            GameMap.hideMessage();
          } else if (GameMap.scriptEngine.flagTalk) {
            GameMap.scriptEngine.stopText();
          } else {
            GameMap.scriptEngine.resetState();
            GameMap.hideMessage();
          }
        }
        // done is cleared so the next page resumes typing.
        this.done = false;
      } else {
        do {
          this.textPanel.setText(this.advanceText());
        } while (!this.done);
      }
    }
  }
}
