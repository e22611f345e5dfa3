/*
 * A dialog box with an optional title, paged text, corner tab images and content chosen by type.
 * It can open by growing from zero size and close by shrinking, and it clears
 * DialogManager.dialogOpen once closed. The constructor fixes its size, base point and shape,
 * loads its title from GameStrings.dialogTitles and sizes the TextPanel. tick advances the grow
 * and shrink animation and recomputes the draw position. paint draws the panel at its animated
 * size but places text and extras from the full-size getX/getY. Shape 1 is centred on the base
 * point; shapes 0 and 2 anchor at the top-left.
 */
import javax.microedition.lcdui.Graphics;

public final class SpeechBubble {
   public byte type;
   /**
    * 0 opens at full size, 1 grows from the centre, and 2 grows from the top-left.
    */
   private byte shape;
   private String title;
   /**
    * True while the closing shrink runs.
    */
   public boolean finished;
   /**
    * True while the opening grow runs; set for any shape above 0.
    */
   public boolean started;
   private int curWidth;
   private int curHeight;
   /**
    * Top-left of the panel at its current animated size.
    */
   private int drawX;
   private int drawY;
   private int baseX;
   private int baseY;
   public int width;
   public int height;
   /**
    * Frames since creation or dismiss; it is the step count for grow.
    */
   private int timer;
   private boolean showLeftTab;
   private boolean showRightTab;
   /**
    * Graphics anchor for text; 20 is TOP | LEFT.
    */
   public int textAnchor;
   private boolean hasText;
   public TextPanel textPanel = new TextPanel();
   private int pageIndex;
   /**
    * Selection state for type 33 (location choices) and type 37 (scrolling list).
    */
   public Frame options;

   /**
    * The text area is 15 pixels narrower and 25 pixels shorter, or 40 shorter when a title takes a
    * 20-pixel line. For type 33, trigger state 0 below 10 offers 1 option, below 13 offers 2, and
    * otherwise 3.
    */
   public SpeechBubble(byte type, String text, int x, int y, int width, int height, int shape) {
      this.type = type;
      this.shape = (byte)shape;
      if(this.shape > 0) {
         this.started = true;
      }

      this.width = width;
      this.height = height;
      this.baseX = x;
      this.baseY = y;
      this.setTabs();
      if(this.shape == 1) {
         this.curWidth = 0;
         this.curHeight = 0;
      } else if(this.shape == 2) {
         this.curWidth = 0;
         this.curHeight = 0;
      } else {
         this.curWidth = this.width;
         this.curHeight = this.height;
      }

      this.updatePosition();
      this.timer = 0;
      this.title = GameStrings.dialogTitles[this.type];
      if(text != null) {
         this.hasText = true;
         if(this.title.equals("")) {
            this.textPanel.setSize(this.width - 15, this.height - 25);
         } else {
            this.textPanel.setSize(this.width - 15, this.height - 40);
         }

         this.textPanel.setText(text);
      }

      if(this.type == 33) {
         byte stage = GameMap.scriptEngine.getTriggerState((byte)0);
         if(stage < 10) {
            this.options = new Frame(0, 1, 1, true);
         } else if(stage < 13) {
            this.options = new Frame(0, 2, 2, true);
         } else {
            this.options = new Frame(0, 3, 3, true);
         }
      }

      this.textAnchor = 20;
   }

   /**
    * Types in the first list show only the right tab, and types in the second show both. Other
    * types keep the default false for both tabs.
    */
   private void setTabs() {
      if(this.type == 1 || this.type == 2 || this.type == 17 || this.type == 18 || this.type == 19 || this.type == 25 || this.type == 28 || this.type == 37) {
         this.showLeftTab = false;
         this.showRightTab = true;
      }

      if(this.type == 0 || this.type == 4 || this.type == 5 || this.type == 7 || this.type == 11 || this.type == 13 || this.type == 20 || this.type == 21 || this.type == 22 || this.type == 26 || this.type == 27 || this.type == 32 || this.type == 33 || this.type == 34 || this.type == 38 || this.type == 39) {
         this.showLeftTab = true;
         this.showRightTab = true;
      }

   }

   /**
    * Left edge of the full-size box. For shape 1 with baseX 180 and width 200, it is 80.
    */
   public final int getX() {
      if(this.shape == 1) {
         return this.baseX - (this.width >> 1);
      } else {
         return this.shape == 2?this.baseX + 0:this.baseX;
      }
   }

   public final int getY() {
      if(this.shape == 1) {
         return this.baseY - (this.height >> 1);
      } else {
         return this.shape == 2?this.baseY + 0:this.baseY;
      }
   }

   public final void prevPage() {
      if(this.pageIndex > 0) {
         --this.pageIndex;
      }

   }

   /**
    * Stops at the last page, so an empty panel never advances.
    */
   public final void nextPage() {
      if(this.pageIndex < this.textPanel.getPageCount() - 1) {
         ++this.pageIndex;
      }

   }

   public final void reset() {
      this.options = null;
      this.textPanel.clear();
   }

   /**
    * Animated closing leaves dialogOpen for shrink to clear; otherwise it is cleared at once. The
    * emptied title makes paint skip the title line.
    */
   public final void dismiss(boolean animated) {
      this.timer = 0;
      this.started = false;
      if(animated) {
         this.finished = true;
      } else {
         DialogManager.dialogOpen = false;
      }

      this.title = "";
   }

   /**
    * Shrink runs before grow, and each acts only while its flag is set. The timer advances after
    * grow, so the first tick grows with step 0.
    */
   public final void tick() {
      this.shrink(6);
      this.grow(6, this.timer);
      this.updatePosition();
      if(this.type == 23) {
         System.out.println("running dlg DLGTYPE23====" + " " + this.drawX + ", " + this.drawY);
      }

      ++this.timer;
   }

   /**
    * Anchor 17 is TOP | HCENTER. The tabs use 36 (BOTTOM | LEFT) and 40 (BOTTOM | RIGHT) at the
    * bottom corners. Type 13 never shows its title. An open menu overlay takes the place of the
    * type 33, 37 and 32 content.
    */
   public final void paint(Graphics g) {
      GameCanvas.drawTiledPanel(g, Resources.dialogImages[0], this.drawX, this.drawY, this.curWidth, this.curHeight);
      g.setColor(GameData.colors[1]);
      int ypos = this.getY() + 5;
      if(!this.title.equals("") && this.type != 13) {
         g.drawString(this.title, this.getX() + (this.width >> 1), ypos, 17);
         ypos += 20;
      }

      if(this.hasText) {
         this.textPanel.draw(g, this.getX() + 10, ypos, this.textAnchor, this.pageIndex, true);
         g.setColor(GameData.colors[1]);
         if(this.pageIndex > 0) {
            Utils.drawArrow(g, this.getX() + (this.width >> 1) - 10, this.getY() + this.height - 15, (byte)3);
         }

         if(this.pageIndex < this.textPanel.getPageCount() - 1) {
            Utils.drawArrow(g, this.getX() + (this.width >> 1) + 10, this.getY() + this.height - 15, (byte)4);
         }
      }

      if(this.type == 19) {
         GameCanvas.drawAudioOptions(g);
      } else if(this.type == 1) {
         GameCanvas.dialogs.paintShortcutSlots(g);
      } else if(GameMap.menuOpen) {
         GameMap.menu.drawOverlay(g);
      } else if(this.type == 33) {
         this.paintOptions(g);
      } else if(this.type == 37) {
         this.paintList(g, ypos);
      } else if(this.type == 32) {
         StringBuffer buffer;
         (buffer = new StringBuffer()).append("复活次数X");
         buffer.append(GameCanvas.coins);
         g.drawString(buffer.toString(), 180, ypos, 17);
      }

      if(this.showLeftTab) {
         g.drawRegion(DialogManager.images[6], 0, 0, GameData.tagSize[0], GameData.tagSize[1], 0, this.getX() + 5, this.getY() + this.height - 5, 36);
      }

      if(this.showRightTab) {
         g.drawRegion(DialogManager.images[6], GameData.tagSize[0], 0, GameData.tagSize[0], GameData.tagSize[1], 0, this.getX() + this.width - 5, this.getY() + this.height - 5, 40);
      }

   }

   /**
    * Positions come from DialogManager.dialog rather than this bubble. options.selected is
    * 1-based, and the first count location names are listed.
    */
   private void paintOptions(Graphics g) {
      int ypos = DialogManager.dialog.getY();
      g.drawImage(Resources.selectBar, 180, ypos + 40 + (this.options.selected - 1) * GameData.lineHeight, 17);
      ypos = ypos + 40 + 2;
      g.setColor(16777215);

      for(int row = 0; row < this.options.count; ++row) {
         g.drawString(GameStrings.locationNames[row], 180, ypos + row * GameData.lineHeight, 17);
      }

   }

   /**
    * options.top is the 1-based first visible item. For example, top 3, visible 4, count 10 draws
    * items 2 to 5 and shows both arrows.
    */
   private void paintList(Graphics g, int y) {
      y += 5;
      g.drawImage(Resources.selectBar, 180, y + (this.options.selected - this.options.top) * GameCanvas.rowHeight - 3, 17);
      g.setColor(GameData.colors[1]);

      for(int row = 0; row < this.options.visible; ++row) {
         int index = row + this.options.top - 1;
         g.drawString(GameStrings.vipItems[index], 180, y + row * GameCanvas.rowHeight, 17);
      }

      g.setColor(GameData.colors[1]);
      if(this.options.top > 1) {
         Utils.drawArrow(g, 165, this.getY() + this.height - 15, (byte)3);
      }

      if(this.options.top - 1 + this.options.visible < this.options.count) {
         Utils.drawArrow(g, 190, this.getY() + this.height - 15, (byte)4);
      }

   }

   /**
    * Each tick removes a sixth of the size. For width 120 that is 20 per tick, and the bubble
    * closes when both dimensions reach 0 or less.
    */
   private void shrink(int steps) {
      if(this.finished) {
         this.curWidth -= this.width / steps;
         this.curHeight -= this.height / steps;
         if(this.curWidth <= 0 && this.curHeight <= 0) {
            this.finished = false;
            DialogManager.dialogOpen = false;
            this.curWidth = 0;
            this.curHeight = 0;
         }
      }

   }

   /**
    * Divides before multiplying, so width 100 over 6 steps grows by 16 per step and reaches 96 at
    * step 6. Step 7 snaps to 100 and clears started.
    */
   private void grow(int steps, int step) {
      if(this.started) {
         if(step <= steps) {
            this.curWidth = this.width / steps * step;
            this.curHeight = this.height / steps * step;
         } else {
            this.started = false;
            this.curWidth = this.width;
            this.curHeight = this.height;
         }
      }

   }

   /**
    * For shape 1 the centre stays fixed while the size changes.
    */
   private void updatePosition() {
      if(this.shape == 1) {
         this.drawX = this.baseX - (this.curWidth >> 1);
         this.drawY = this.baseY - (this.curHeight >> 1);
      } else if(this.shape == 2) {
         this.drawX = this.baseX + 0;
         this.drawY = this.baseY + 0;
      } else {
         this.drawX = this.baseX;
         this.drawY = this.baseY;
      }

   }
}
