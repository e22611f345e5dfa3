/*
 * Runs a shop screen with up to three tabs, which the code loads as a buy list (1), a sell list
 * (2) and a forge list (3). It also handles the dialogs and the small action menu that open from
 * those lists. A tab press only changes state; update() compares state with lastState and reloads
 * the list data and listCursor when they differ, and paint() draws whatever lastState says is
 * loaded. onKey routes each key in turn to an open dialog, then to the sub-menu, then to the list
 * or tab cursor. Before opening a dialog it stores price, quantity, maxQuantity, selectedItem and
 * the recipe fields, which handleDialogKey then applies and drawOverlay displays.
 */
import javax.microedition.lcdui.Graphics;

public final class ShopMenu {
   /**
    * Row index into GameData.shopItems for the buy list; the value 3 also drops the last tab
    * action.
    */
   private byte shopType;
   private Frame tabCursor;
   private Frame listCursor;
   /**
    * Upper bound for the quantity arrows: the remaining stack capacity when buying, the owned
    * count when selling, and 1 after construction.
    */
   public int maxQuantity;
   /**
    * Inventory index from Item.findIndex for the item being bought; when it is -1 a confirmed
    * purchase inserts a new item instead of adding to an existing count.
    */
   private int ownedIndex;
   private byte quantity;
   /**
    * Last computed total for the open dialog; drawOverlay shows it and handleDialogKey charges or
    * credits it.
    */
   private int price;
   private int itemCount;
   private int visibleRows;
   /**
    * Tab whose list data is currently loaded; it trails state until update() runs.
    */
   private byte lastState;
   /**
    * Tab chosen by the tab cursor; only changeState turns it into loaded data.
    */
   private byte state;
   private byte[] itemIds;
   /**
    * One row per buy entry: [0] icon from Item.computeIcon, [1] and [2] the two parts returned by
    * Item.splitIndex. The code uses [1] as the kind for icons, price rules and
    * GameData.categoryStarts.
    */
   private byte[][] itemRows;
   /**
    * In the sell tab this is set on confirm. In the forge tab drawForgeList reassigns it on every
    * paint to the item under the cursor, or null when none matches.
    */
   private Item selectedItem;
   /**
    * Set to -1 when the forge list loads, and set to the 1-based cursor position once a paint
    * finds the selected item; the forge sub-menu opens only when it is not -1.
    */
   private int selectedIndex;
   /**
    * Recipe rows of [ingredient item id, needed count], taken by reference from one of the
    * GameData ore tables.
    */
   private byte[][] recipeIngredients;
   /**
    * Owned inventory item matching each recipe row, or null when none is owned; forging subtracts
    * counts from these objects directly.
    */
   private Item[] ingredientItems;
   /**
    * Per recipe row, [0] the first splitIndex part (used as kind) and [1] the icon, for
    * drawOverlay.
    */
   private byte[][] ingredientDisplay;
   /**
    * While true, up and down keys move the sub-menu, tab keys are ignored and the back key only
    * closes it.
    */
   private boolean subOpen;
   private byte category;
   private Frame subMenu;
   /**
    * Result of loadRecipe: every ingredient is owned in the needed amount and the player has at
    * least 300 gold.
    */
   private boolean craftable;
   /**
    * Enhancement band 0, 1 or 2 used to index GameData.forgeSuccessRates.
    */
   private byte tier;
   /**
    * Percent chance used by the forge roll and shown in the forge dialog.
    */
   public int successRate;

   public ShopMenu(byte shopType) {
      this.shopType = shopType;
      // Must run first, because state is read from tabCursor, which initMenus creates.
      this.initMenus();
      // -1 differs from the tab values 1 to 3 that changeState loads, so the first update() loads
      // the initial tab's list.
      this.lastState = -1;
      this.state = (byte)this.tabCursor.selected;
      System.out.println(new StringBuffer("shopMenu === ").append(this.tabCursor.selected).append(", ").append(this.lastState).toString());
   }

   private void initMenus() {
      byte actionCount;
      // Shop type 3 gets one tab fewer, so the last entry of GameStrings.shopActions cannot be
      // selected there.
      if (this.shopType == 3) {
         actionCount = (byte)(GameStrings.shopActions.length - 1);
      } else {
         actionCount = (byte)GameStrings.shopActions.length;
      }

      // Loads each flagged state image once and keeps it, and releases unflagged ones. Later code
      // reads slot 4 for the gold icon and slot 13 for the tab sheet.
      for(int i = 0; i < 14; ++i) {
         if (GameData.shopImageFlags[i]) {
            if (Resources.stateImages[i] == null) {
               Resources.stateImages[i] = GameCanvas.resourceLoader.loadImage(new StringBuffer("stateui").append(i).toString());
            }
         } else {
            Resources.stateImages[i] = null;
         }
      }

      // Count and visible size are both actionCount, so every tab is on screen at once.
      this.tabCursor = new Frame(0, actionCount, actionCount, true);
      this.maxQuantity = 1;
   }

   public final void clearItemRows() {
      // Only loadBuyItems recreates this array; drawBuyList and the buy branch of onKey index into
      // it.
      this.itemRows = null;
   }

   /**
    * Reloads only on a tab change. The new listCursor resets the selection, and it is built from
    * whatever itemCount the case set; states outside 1 to 3 keep the previous itemCount.
    */
   private void changeState() {
      if (this.lastState != this.state) {
         switch(this.state) {
            case 1:
               this.loadBuyItems();
               break;
            case 2:
               this.loadSellItems();
               break;
            case 3:
               this.loadForgeItems();
         }

         this.listCursor = new Frame(0, this.itemCount, this.visibleRows, true);
         this.lastState = this.state;
      }
   }

   public final void update() {
      // Call before paint and before keys that read list data, so lastState catches up with a tab
      // press.
      this.changeState();
   }

   private void loadBuyItems() {
      // The 145-pixel list height divided by the row height; for example a lineHeight of 29 gives
      // 5 rows. drawFooter also draws at y + 145, directly under the list area.
      this.visibleRows = (byte)(145 / GameData.lineHeight);
      // Holds the GameData row itself, not a copy.
      this.itemIds = GameData.shopItems[this.shopType];
      this.itemCount = this.itemIds.length;
      System.out.println(new StringBuffer("init buy === ").append(this.itemCount).toString());
      this.itemRows = new byte[this.itemCount][3];

      for(int i = 0; i < this.itemCount; ++i) {
         byte[] parts = Item.splitIndex(this.itemIds[i]);
         this.itemRows[i][0] = Item.computeIcon(parts[0], parts[1]);
         this.itemRows[i][1] = parts[0];
         this.itemRows[i][2] = parts[1];
      }

   }

   private void loadSellItems() {
      this.visibleRows = (byte)(145 / GameData.lineHeight);
      // Only the count is stored; drawSellList reads rows straight from Item.itemList, so the list
      // follows inventory order and index.
      this.itemCount = Item.itemList.size();
   }

   private void loadForgeItems() {
      int forgeable = 0;
      this.visibleRows = (byte)(145 / GameData.lineHeight);

      // Counts only kinds below 5; drawForgeList applies the same filter, so the cursor count
      // matches the rows it lists.
      for(int i = Item.itemList.size() - 1; i >= 0; --i) {
         if (((Item)Item.itemList.elementAt(i)).kind < 5) {
            ++forgeable;
         }
      }

      this.itemCount = forgeable;
      // Blocks the forge sub-menu until drawForgeList has resolved the cursor to an item.
      this.selectedIndex = -1;
   }

   private void loadRecipe() {
      byte level;
      // selectedItem must be an Equipment here. Levels 0 to 2 use the level-1 ore table, 3 to 5
      // the level-2 table, and 6 and up the level-3 table; for example, level 4 picks
      // forgeOresLevel2.
      if ((level = ((Equipment)this.selectedItem).enhanceLevel) < 3) {
         this.recipeIngredients = GameData.forgeOresLevel1;
      } else if (level < 6) {
         this.recipeIngredients = GameData.forgeOresLevel2;
      } else {
         this.recipeIngredients = GameData.forgeOresLevel3;
      }

      this.craftable = true;
      int length = this.recipeIngredients.length;
      this.ingredientItems = new Item[length];
      this.ingredientDisplay = new byte[length][2];

      for(int i = 0; i < length; ++i) {
         byte[] parts = Item.splitIndex(this.recipeIngredients[i][0]);
         this.ingredientDisplay[i][0] = parts[0];
         this.ingredientDisplay[i][1] = Item.computeIcon(parts[0], parts[1]);

         // Scans from the end and keeps overwriting, so when several inventory items share the id,
         // the one nearest the start of the list is kept.
         for(int j = Item.itemList.size() - 1; j >= 0; --j) {
            Item item = (Item)Item.itemList.elementAt(j);
            if (this.recipeIngredients[i][0] == item.itemId) {
               this.ingredientItems[i] = item;
            }
         }

         if (this.ingredientItems[i] == null) {
            this.craftable = false;
         } else if (this.recipeIngredients[i][1] > this.ingredientItems[i].count) {
            this.craftable = false;
         }
      }

      // The same 300-gold fee is shown in drawOverlay and deducted on a forge attempt.
      if (GameMap.player.getGold() < 300) {
         this.craftable = false;
      }

   }

   private void drawListFrame(Graphics graphics, int x, int y) {
      graphics.setColor(GameData.colors[2]);
      // Background spans visibleRows rows even when fewer items exist.
      graphics.fillRect(x, y, GameData.gridInnerWidth, GameData.lineHeight * this.visibleRows);
      if (this.listCursor.count > 0) {
         graphics.setColor(GameData.colors[4]);
         // selected and top share a 1-based scale, so selected 4 with top 2 highlights the third
         // visible row.
         graphics.fillRect(x, y + (this.listCursor.selected - this.listCursor.top) * GameData.lineHeight, GameData.gridInnerWidth, GameData.lineHeight);
      }

      for(int i = 0; i < this.listCursor.visible; ++i) {
         int rowY = y + i * GameData.lineHeight;
         graphics.setColor(GameData.colors[0]);
         graphics.drawRect(x, rowY, GameData.gridInnerWidth, GameData.lineHeight);
      }
   }

   private void drawBuyList(Graphics graphics) {
      int x = GameData.gridX + 18;
      int y = GameData.gridY + 29;
      this.drawListFrame(graphics, x, y);
      graphics.setColor(GameData.colors[1]);
      // Draws min(count, visible) rows, so a short list does not index past its end.
      int shown = this.listCursor.count > this.listCursor.visible ? this.listCursor.visible : this.listCursor.count;

      // Converts the 1-based top into a 0-based item index; with top 3 and 5 visible rows in a
      // list of 10, i runs from 2 to 6.
      for(int i = this.listCursor.top - 1; i < shown + this.listCursor.top - 1; ++i) {
         int rowY = y + (i - this.listCursor.top + 1) * GameData.lineHeight;
         Item.drawItemIcon(graphics, x + 4, rowY + 2, this.itemRows[i][1], this.itemRows[i][0], 0);
         StringBuffer buffer;
         (buffer = new StringBuffer("$")).append(GameData.itemPrices[this.itemIds[i]]);
         // The price width is reserved so the scrolling name stops before the right-aligned price.
         int priceWidth = GameData.font.stringWidth(buffer.toString());
         if (this.listCursor.selected - 1 == i) {
            Utils.drawScrollingText(graphics, Item.getName(this.itemRows[i][1], this.itemRows[i][2]), x + 22, rowY + 2, GameData.gridInnerWidth - 30 - priceWidth, true);
         } else {
            Utils.drawScrollingText(graphics, Item.getName(this.itemRows[i][1], this.itemRows[i][2]), x + 22, rowY + 2, GameData.gridInnerWidth - 30 - priceWidth, false);
         }

         // Anchor 24 is TOP|RIGHT, so the price ends 7 pixels inside the row's right edge.
         graphics.drawString(buffer.toString(), x + GameData.gridInnerWidth - 7, rowY + 2, 24);
      }

      drawFooter(graphics, x, y);
      // Scrollbar fed the 0-based selection and the total item count.
      Utils.drawBar(graphics, x + GameData.gridInnerWidth - 5, y, 5, GameData.lineHeight * this.listCursor.visible, this.listCursor.selected - 1, this.listCursor.count, true);
   }

   private void drawSellList(Graphics graphics) {
      int x = GameData.gridX + 18;
      int y = GameData.gridY + 29;
      this.drawListFrame(graphics, x, y);
      int shown = this.listCursor.count > this.listCursor.visible ? this.listCursor.visible : this.listCursor.count;

      for(int i = this.listCursor.top - 1; i < shown + this.listCursor.top - 1; ++i) {
         // Row i is inventory index i, the same index onKey and handleDialogKey use to remove the
         // item.
         Item item = (Item)Item.itemList.elementAt(i);
         int rowY = y + (i - this.listCursor.top + 1) * GameData.lineHeight;
         Item.drawItemIcon(graphics, x + 4, rowY + 2, item.kind, item.iconIndex, item.group);
         // Stays 0 for kinds up to 5, which gives the name the full width.
         int countWidth = 0;
         // stackable items show their count on the right
         if (item.kind > 5) {
            StringBuffer buffer;
            (buffer = new StringBuffer("x")).append(item.count);
            graphics.setColor(GameData.colors[1]);
            graphics.drawString(buffer.toString(), x + GameData.gridInnerWidth - 5, rowY + 2, 24);
            countWidth = GameData.font.stringWidth(buffer.toString());
         }

         if (this.listCursor.selected - 1 == i) {
            item.drawDetail(graphics, x + 22, rowY + 2, GameData.gridInnerWidth - 35 - countWidth, true);
         } else {
            item.drawDetail(graphics, x + 22, rowY + 2, GameData.gridInnerWidth - 35 - countWidth, false);
         }
      }

      drawFooter(graphics, x, y);
      Utils.drawBar(graphics, x + GameData.gridInnerWidth - 5, y, 5, GameData.lineHeight * this.listCursor.visible, this.listCursor.selected - 1, this.listCursor.count, true);
   }

   private void drawForgeList(Graphics graphics) {
      int x = GameData.gridX + 18;
      int y = GameData.gridY + 29;
      this.drawListFrame(graphics, x, y);
      // Walks the whole inventory, not just the visible window, because the filtered position of
      // each entry is only known by counting.
      int size = Item.itemList.size();
      int listed = 0;
      // Cleared first so it stays null when the cursor matches no listed entry.
      this.selectedItem = null;

      for(int i = 0; i < size; ++i) {
         Item item = (Item)Item.itemList.elementAt(i);
         int rowY = y + i * GameData.lineHeight;
         if (i < this.listCursor.visible) {
            graphics.setColor(GameData.colors[0]);
            graphics.drawRect(x, rowY, GameData.gridInnerWidth, GameData.lineHeight);
         }

         if (item.kind < 5) {
            // listed is the 0-based position among kinds below 5; only positions inside the cursor
            // window are drawn.
            if (listed >= this.listCursor.top - 1 && listed < this.listCursor.visible + this.listCursor.top - 1) {
               int itemY = y + (listed - this.listCursor.top + 1) * GameData.lineHeight;
               graphics.setColor(GameData.colors[1]);
               if (this.listCursor.selected - 1 == listed) {
                  item.drawDetail(graphics, x + 25, itemY + 2, GameData.gridInnerWidth - 40, true);
               } else {
                  item.drawDetail(graphics, x + 25, itemY + 2, GameData.gridInnerWidth - 40, false);
               }

               // Centres the icon vertically; for example, a row height of 29 with an icon height
               // of 16 gives an offset of 6.
               Item.drawItemIcon(graphics, x + 4, itemY + (GameData.lineHeight - GameData.slotIconSize[1] >> 1), item.kind, item.iconIndex, item.group);
            }

            ++listed;
            // After the increment listed is 1-based, like selected. For an inventory [kind 0, kind
            // 6, kind 1] with selected 2, the kind-1 item becomes selectedItem.
            if (this.listCursor.selected == listed) {
               this.selectedIndex = this.listCursor.selected;
               this.selectedItem = item;
            }
         }
      }

      drawFooter(graphics, x, y);
      Utils.drawBar(graphics, x + GameData.gridInnerWidth - 5, y, 5, GameData.lineHeight * this.listCursor.visible, this.listCursor.selected - 1, this.listCursor.count, true);
   }

   private static void drawFooter(Graphics graphics, int x, int y) {
      // Gold icon and amount sit on the line just below the 145-pixel list. The amount uses anchor
      // 24 (TOP|RIGHT) at a fixed right edge of 360 - gridX - 30.
      graphics.drawImage(Resources.stateImages[4], x + 5, y + 145, 0);
      SpriteDrawer.drawNumber(graphics, (byte)3, 360 - GameData.gridX - 30, y + 145 + 2, GameData.numberCellSizes[3][0], GameData.numberCellSizes[3][1], String.valueOf(GameMap.player.getGold()), 24);
   }

   private void openSubMenu(byte category) {
      this.subOpen = true;
      this.category = category;
      // category selects a row of GameData.itemMenuOptionSets, and the frame shows every option in
      // that row.
      int length = GameData.itemMenuOptionSets[this.category].length;
      this.subMenu = new Frame(0, length, length, false);
   }

   private void confirmAction() {
      // The selected option id comes from the 1-based sub-menu cursor. Id 2 shows the item
      // description and id 6 starts forging; every other id does nothing and leaves the sub-menu
      // open.
      switch(GameData.itemMenuOptionSets[this.category][this.subMenu.selected - 1]) {
         case 2:
            DialogManager.openDialog((byte)2, this.selectedItem.getDescription(), 180, 180, 120, 140, 1);
            return;
         case 3:
         case 4:
         case 5:
         default:
            return;
         case 6:
            this.subOpen = false;
            // The recipe must be loaded before dialog 13 opens, because drawOverlay and the forge
            // confirm read its fields.
            this.loadRecipe();
            byte level;
            // Items at level 9 or above get dialog 35 instead of an attempt, and tier and
            // successRate are not updated for them.
            if ((level = ((Equipment)this.selectedItem).enhanceLevel) < 9) {
               // Same bands as loadRecipe: levels 0 to 2 give tier 0, 3 to 5 tier 1, and 6 to 8
               // tier 2.
               if (level < 3) {
                  this.tier = 0;
               } else if (level < 6) {
                  this.tier = 1;
               } else {
                  this.tier = 2;
               }

               // When this flag is set the rate table is bypassed and the rate becomes 100.
               if (GameCanvas.unlockedB) {
                  this.successRate = 100;
               } else {
                  this.successRate = GameData.forgeSuccessRates[this.tier];
               }

               DialogManager.openDialog((byte)13, null, 180, 180, 180, 200, 1);
            } else {
               DialogManager.openDialog((byte)35, null, 180, 180, 180, 40, 1);
            }
      }
   }

   private void drawSubMenu(Graphics graphics) {
      graphics.setColor(5592405);
      graphics.fillRect(140, 130, 80, 80);
      graphics.setColor(GameData.colors[4]);
      // Options are spaced 26 pixels apart from y 140, so the highlight for option n sits at 140 +
      // (n - 1) * 26.
      graphics.fillRect(140, 140 + (this.subMenu.selected - 1) * 26, 80, GameData.fontHeight);
      graphics.setColor(GameData.colors[1]);

      for(int i = 0; i < this.subMenu.count; ++i) {
         // Anchor 17 is TOP|HCENTER, so the labels are centred on x 180, the middle of the
         // 80-pixel box that starts at x 140.
         graphics.drawString(GameData.itemMenuOptions[GameData.itemMenuOptionSets[this.category][i]], 180, 140 + i * 26, 17);
      }

   }

   public final void paint(Graphics graphics) {
      DialogManager.paintBackground(graphics);
      this.drawTabs(graphics);
      // Switches on lastState rather than state, so a tab press shows its new list only after
      // update() has loaded it.
      switch(this.lastState) {
         case 1:
            this.drawBuyList(graphics);
            break;
         case 2:
            this.drawSellList(graphics);
            break;
         case 3:
            this.drawForgeList(graphics);
      }

      // Drawn after the list so the sub-menu covers it.
      if (this.subOpen) {
         this.drawSubMenu(graphics);
      }

      // Draws the second tagSize-wide frame of the tag image in the bottom-right corner of the
      // grid, 2 pixels inside.
      graphics.drawRegion(DialogManager.images[6], GameData.tagSize[0], 0, GameData.tagSize[0], GameData.tagSize[1], 0, GameData.gridX + GameData.gridWidth - GameData.tagSize[0] - 2, GameData.gridY + GameData.gridHeight - GameData.tagSize[1] - 2, 0);
   }

   /**
    * Draws extra content on top of the open dialog from fields that onKey and confirmAction set
    * before opening it, and draws nothing once the dialog reports finished.
    */
   public final void drawOverlay(Graphics graphics) {
      if (!DialogManager.dialog.finished) {
         // Types 5 and 11 are the quantity pickers drawn in the else branch; type 7 shows the
         // single sell price and type 13 shows the forge recipe.
         if (DialogManager.dialog.type != 5 && DialogManager.dialog.type != 11) {
            if (DialogManager.dialog.type == 7) {
               StringBuffer buffer;
               (buffer = new StringBuffer("$")).append(this.price);
               graphics.drawString(buffer.toString(), DialogManager.dialog.getX() + (DialogManager.dialog.width >> 1), DialogManager.dialog.getY() + 30, 17);
            } else if (DialogManager.dialog.type == 13) {
               int y = DialogManager.dialog.getY() + 5;
               // Centres the item name horizontally using the width of its name.
               this.selectedItem.drawDetail(graphics, DialogManager.dialog.getX() + (DialogManager.dialog.width - GameData.font.stringWidth(this.selectedItem.name) >> 1), y, DialogManager.dialog.width, false);

               for(int i = 0; i < this.recipeIngredients.length; ++i) {
                  // Each ingredient line is 22 pixels below the previous one, after a first step
                  // below the item name.
                  y += 22;
                  Item.drawItemIcon(graphics, DialogManager.dialog.getX() + 20, y, this.ingredientDisplay[i][0], this.ingredientDisplay[i][1], 0);
                  StringBuffer buffer;
                  (buffer = new StringBuffer()).append(GameData.itemNames[7][this.recipeIngredients[i][0] - GameData.oreStart]);
                  buffer.append("x");
                  buffer.append(this.recipeIngredients[i][1]);
                  // missing or insufficient ingredients are drawn in red
                  if (this.ingredientItems[i] != null && this.recipeIngredients[i][1] <= this.ingredientItems[i].count) {
                     graphics.setColor(GameData.colors[1]);
                  } else {
                     graphics.setColor(16711680);
                  }

                  graphics.drawString(buffer.toString(), DialogManager.dialog.getX() + 45, y, 0);
               }

               y += 22;
               // The 300-gold fee line uses the same gold icon as the list footer.
               graphics.drawImage(Resources.stateImages[4], DialogManager.dialog.getX() + 20, y, 0);
               if (300 <= GameMap.player.getGold()) {
                  graphics.setColor(GameData.colors[1]);
               } else {
                  graphics.setColor(16711680);
               }

               graphics.drawString(String.valueOf(300), DialogManager.dialog.getX() + 45, y, 0);
               y += 22;
               graphics.setColor(GameData.colors[1]);
               // Shows the success percentage when the attempt is possible, and a fixed label
               // otherwise.
               if (this.craftable) {
                  StringBuffer buffer;
                  (buffer = new StringBuffer("\u6210\u529f\u7387\uff1a")).append(this.successRate);
                  buffer.append("%");
                  graphics.drawString(buffer.toString(), DialogManager.dialog.getX() + (DialogManager.dialog.width >> 1), y, 17);
               } else {
                  graphics.drawString("\u65e0\u6cd5\u953b\u9020", DialogManager.dialog.getX() + (DialogManager.dialog.width >> 1), y, 17);
               }
            }
         } else {
            graphics.setColor(GameData.colors[0]);
            // Value box between a left arrow (direction 1) and a right arrow (direction 2); anchor
            // 17 centres the quantity in it.
            graphics.fillRect(DialogManager.dialog.getX() + 40, DialogManager.dialog.getY() + 30, 25, 15);
            graphics.setColor(GameData.colors[1]);
            Utils.drawArrow(graphics, DialogManager.dialog.getX() + 23, DialogManager.dialog.getY() + 35, (byte)1);
            Utils.drawArrow(graphics, DialogManager.dialog.getX() + 75, DialogManager.dialog.getY() + 35, (byte)2);
            SpriteDrawer.drawNumber(graphics, (byte)3, DialogManager.dialog.getX() + 50, DialogManager.dialog.getY() + 35, GameData.numberCellSizes[3][0], GameData.numberCellSizes[3][1], String.valueOf(this.quantity), 17);
            // Only the sell picker shows a running total, which handleDialogKey recomputes on each
            // arrow press.
            if (DialogManager.dialog.type == 11) {
               StringBuffer buffer;
               (buffer = new StringBuffer("$")).append(this.price);
               graphics.drawString(buffer.toString(), DialogManager.dialog.getX() + (DialogManager.dialog.width >> 1), DialogManager.dialog.getY() + 50, 17);
            }
         }
      }
   }

   /**
    * Tabs sit 60 pixels apart. The selected tab uses frame row i of the sheet and the others use
    * row shopActions.length + i; that offset uses the full action count even in shop type 3.
    */
   private void drawTabs(Graphics graphics) {
      for(int i = 0; i < this.tabCursor.count; ++i) {
         if (i == this.tabCursor.selected - 1) {
            graphics.drawRegion(Resources.stateImages[13], 0, i * GameData.tabSize[1], GameData.tabSize[0], GameData.tabSize[1], 0, GameData.gridX + GameData.pointerSize[0] + 5 + i * 60, GameData.gridY + GameData.pointerSize[1], 0);
         } else {
            graphics.drawRegion(Resources.stateImages[13], 0, (GameStrings.shopActions.length + i) * GameData.tabSize[1], GameData.tabSize[0], GameData.tabSize[1], 0, GameData.gridX + GameData.pointerSize[0] + 5 + i * 60, GameData.gridY + GameData.pointerSize[1], 0);
         }
      }

   }

   /**
    * Each branch either returns and keeps the dialog open, or falls through to closeDialog(true)
    * at the end. Key 3 closes most dialogs. Types 6, 8, 9, 10, 12, 14, 15, 16 and 35 close on any
    * key, and types not listed ignore every key.
    */
   private void handleDialogKey(int key) {
      if (DialogManager.dialog.type == 2) {
         if (key != 3) {
            return;
         }
      } else if (DialogManager.dialog.type == 4) {
         // Equipment buy confirm adds one item and deducts its price, then replaces this dialog
         // with the success dialog 9; when gold is short it opens dialog 6.
         if (key == 7) {
            int cost = GameData.itemPrices[this.itemIds[this.listCursor.selected - 1]];
            if (GameMap.player.getGold() >= cost) {
               Item.insertFirst(Item.create(this.itemIds[this.listCursor.selected - 1], 1));
               GameMap.player.addGold(-cost);
               DialogManager.closeDialog(false);
               DialogManager.openDialog((byte)9, null, 120, 155, 120, 50, 0);
               return;
            }

            System.out.println("金币不足===");
            DialogManager.openDialog((byte)6, null, 120, 155, 120, 50, 0);
            return;
         }

         if (key != 3) {
            return;
         }
      } else if (DialogManager.dialog.type == 5) {
         // Keys 4 and 6 step the quantity within 1 to maxQuantity.
         if (key == 4) {
            if (this.quantity > 1) {
               --this.quantity;
            }

            return;
         }

         if (key == 6) {
            if (this.quantity < this.maxQuantity) {
               ++this.quantity;
            }

            return;
         }

         if (key == 7) {
            // The total is quantity times the unit price; for example, 3 units at 20 cost 60.
            this.price = this.quantity * GameData.itemPrices[this.itemIds[this.listCursor.selected - 1]];
            if (GameMap.player.getGold() >= this.price) {
               Item newItem = Item.create(this.itemIds[this.listCursor.selected - 1], this.quantity);
               // stack onto an existing slot when the item is already owned
               if (this.ownedIndex != -1) {
                  // Adds the whole new count to the owned slot that onKey found, so the freshly
                  // created item object is only used for its count.
                  Item.addCount(this.ownedIndex, newItem.count);
               } else {
                  Item.insertFirst(newItem);
               }

               GameMap.player.addGold(-this.price);
               DialogManager.closeDialog(false);
               DialogManager.openDialog((byte)9, null, 120, 155, 120, 50, 0);
               return;
            }

            DialogManager.openDialog((byte)6, null, 120, 155, 120, 50, 0);
            return;
         }

         if (key != 3) {
            return;
         }
      } else if (DialogManager.dialog.type != 6) {
         if (DialogManager.dialog.type == 7) {
            if (key == 7) {
               // An equipment item sells for a third of its price, rounded down by integer
               // division; a price of 250 gives 82.
               this.price = GameData.itemPrices[this.selectedItem.itemId] * 33 / 100;
               GameMap.player.addGold(this.price);
               // Items of group 3 are passed to unequip before removal.
               if (this.selectedItem.group == 3) {
                  GameMap.player.unequip((Equipment)this.selectedItem);
               }

               // The inventory entry is removed before DialogManager.removeRow adjusts the cursor
               // over the shortened list.
               Item.removeAt(this.listCursor.selected - 1);
               DialogManager.removeRow(this.listCursor);
               DialogManager.closeDialog(false);
               return;
            }

            if (key != 3) {
               return;
            }
         } else if (DialogManager.dialog.type != 8 && DialogManager.dialog.type != 9 && DialogManager.dialog.type != 10 && DialogManager.dialog.type != 35) {
            if (DialogManager.dialog.type == 11) {
               if (key == 4) {
                  if (this.quantity > 1) {
                     --this.quantity;
                  }

                  // Ids at or above GameData.recordStart sell for a flat 66 each. Other items have
                  // the one-third rounded per unit before multiplying, so a price of 10 gives 3
                  // per unit and 12 for 4 units.
                  if (this.selectedItem.itemId >= GameData.recordStart) {
                     this.price = this.quantity * 66;
                  } else {
                     this.price = this.quantity * (GameData.itemPrices[this.selectedItem.itemId] * 33 / 100);
                  }

                  return;
               }

               if (key == 6) {
                  if (this.quantity < this.maxQuantity) {
                     ++this.quantity;
                  }

                  if (this.selectedItem.itemId >= GameData.recordStart) {
                     this.price = this.quantity * 66;
                  } else {
                     this.price = this.quantity * (GameData.itemPrices[this.selectedItem.itemId] * 33 / 100);
                  }

                  return;
               }

               if (key == 7) {
                  GameMap.player.addGold(this.price);
                  // Selling the whole stack also removes the inventory row and clears any shortcut
                  // bound to this item id.
                  this.selectedItem.count -= this.quantity;
                  if (this.quantity == this.maxQuantity) {
                     Item.removeAt(this.listCursor.selected - 1);
                     DialogManager.removeRow(this.listCursor);
                     DialogManager.clearShortcut(this.selectedItem.itemId);
                  }

                  DialogManager.closeDialog(false);
                  return;
               }

               if (key != 3) {
                  return;
               }
            } else if (DialogManager.dialog.type != 12) {
               if (DialogManager.dialog.type == 13) {
                  if (key == 7) {
                     if (this.craftable) {
                        // A draw from Utils.randomInt(100) no greater than successRate succeeds
                        // and enhances the equipment; the result dialog replaces the recipe
                        // dialog.
                        if (Utils.randomInt(100) <= this.successRate) {
                           ((Equipment)this.selectedItem).enhance();
                           DialogManager.openDialog((byte)14, null, 180, 180, 120, 40, 1);
                        } else {
                           DialogManager.openDialog((byte)15, null, 180, 180, 120, 40, 1);
                        }

                        // ingredients and gold are consumed whether or not the attempt succeeds
                        for(int i = 0; i < this.recipeIngredients.length; ++i) {
                           this.ingredientItems[i].count -= this.recipeIngredients[i][1];
                           // An ingredient stack that reaches zero or below is removed from the
                           // inventory.
                           if (this.ingredientItems[i].count <= 0) {
                              Item.removeItem(this.ingredientItems[i]);
                           }
                        }

                        GameMap.player.addGold(-300);
                        // Saves after the ingredients and gold have been spent, so the outcome is
                        // stored right away.
                        GameCanvas.persistAll();
                        return;
                     }

                     // Confirming without the ingredients or the gold only shows dialog 16, and
                     // nothing is consumed.
                     DialogManager.openDialog((byte)16, null, 180, 180, 200, 40, 1);
                     return;
                  }

                  if (key != 3) {
                     return;
                  }
               } else if (DialogManager.dialog.type != 14 && DialogManager.dialog.type != 15 && DialogManager.dialog.type != 16) {
                  return;
               }
            }
         }
      }

      DialogManager.closeDialog(true);
   }

   /**
    * Key codes come in pairs that act alike (2 and 12, 4 and 14, 6 and 16, 8 and 18), and 5, 7 and
    * 15 all confirm. An open dialog gets each key first, then the sub-menu, then the list or tab
    * cursor.
    */
   public final void onKey(int key) {
      switch(key) {
         case 2:
         case 12:
            // Restarts any scrolling name before the selection moves.
            Utils.resetScroll();
            if (DialogManager.dialogOpen) {
               // While a dialog is open, keys 2/12 and 8/18 page it instead of moving any cursor.
               DialogManager.dialog.prevPage();
               return;
            } else {
               if (this.subOpen) {
                  this.subMenu.handleKey(2);
                  return;
               }

               this.listCursor.handleKey(key);
               return;
            }
         case 3:
            if (DialogManager.dialogOpen) {
               this.handleDialogKey(3);
               return;
            } else if (this.subOpen) {
               this.subOpen = false;
               return;
            } else {
               GameMap.closeMenu();
               return;
            }
         case 4:
         case 14:
            if (DialogManager.dialogOpen) {
               this.handleDialogKey(4);
               return;
            } else if (this.subOpen) {
               return;
            } else {
               // Only state changes here; the new tab's list is loaded by the next update().
               this.tabCursor.handleKey(key);
               this.state = (byte)this.tabCursor.selected;
               return;
            }
         case 5:
         case 7:
         case 15:
            if (DialogManager.dialogOpen) {
               this.handleDialogKey(7);
               return;
            } else if (this.subOpen) {
               this.confirmAction();
               return;
            } else {
               int capacity;
               StringBuffer buffer;
               switch(this.lastState) {
                  case 1:
                     // A positive remaining capacity allows buying and caps the quantity. 0 opens
                     // dialog 8, -1 opens dialog 10, and other negative values do nothing.
                     this.ownedIndex = Item.findIndex(this.itemIds[this.listCursor.selected - 1]);
                     if ((capacity = Item.remainingCapacity(this.ownedIndex)) > 0) {
                        this.maxQuantity = capacity;
                        // Kinds up to 5 are bought singly through a requirement dialog; other
                        // kinds go to the quantity picker.
                        if (this.itemRows[this.listCursor.selected - 1][1] <= 5) {
                           this.price = GameData.itemPrices[this.itemIds[this.listCursor.selected - 1]];
                           buffer = new StringBuffer();
                           // Rebuilds the id used to index GameData.equipmentStatRequirements from
                           // the kind's category start plus the index part.
                           int itemId = GameData.categoryStarts[this.itemRows[this.listCursor.selected - 1][1]] + this.itemRows[this.listCursor.selected - 1][2];
                           int unmet = 0;
                           byte rowCount = 0;

                           // list the stat requirements, marking unmet ones with colour codes
                           for(int i = 0; i < 3; ++i) {
                              if (GameData.equipmentStatRequirements[itemId][i] > 0) {
                                 if (rowCount != 0) {
                                    buffer.append("%n%");
                                 }

                                 ++rowCount;
                                 if (GameMap.player.stats[14 + i] < GameData.equipmentStatRequirements[itemId][i]) {
                                    unmet = 1;
                                 }

                                 if (unmet != 0) {
                                    buffer.append("%c0%");
                                 }

                                 buffer.append(GameData.statNames[i]);
                                 buffer.append("  ");
                                 buffer.append(GameData.equipmentStatRequirements[itemId][i]);
                                 if (unmet != 0) {
                                    unmet = 0;
                                    buffer.append("%c%");
                                 }
                              }
                           }

                           buffer.append(" ");
                           // The dialog grows 25 pixels per listed requirement; two requirements
                           // give a height of 90.
                           DialogManager.openDialog((byte)4, buffer.toString(), 180, 180, 120, 40 + rowCount * 25, 1);
                           return;
                        }

                        this.quantity = 1;
                        this.price = this.quantity * GameData.itemPrices[this.itemIds[this.listCursor.selected - 1]];
                        DialogManager.openDialog((byte)5, null, 180, 180, 100, 60, 1);
                        return;
                     } else if (capacity == 0) {
                        DialogManager.openDialog((byte)8, null, 180, 180, 100, 50, 1);
                        return;
                     } else {
                        if (capacity == -1) {
                           DialogManager.openDialog((byte)10, null, 180, 180, 100, 50, 1);
                        }

                        return;
                     }
                  case 2:
                     // With an empty inventory the confirm key does nothing.
                     if (Item.itemList.size() <= 0) {
                        return;
                     } else {
                        this.selectedItem = (Item)Item.itemList.elementAt(this.listCursor.selected - 1);
                        this.maxQuantity = this.selectedItem.count;
                        // Kind 8 opens dialog 12, which closes on any key. Kinds up to 5 are sold
                        // whole at a third of their price, and other kinds open the quantity
                        // picker with maxQuantity set to the owned count.
                        if (this.selectedItem.kind == 8) {
                           DialogManager.openDialog((byte)12, null, 180, 180, 100, 50, 1);
                           return;
                        } else if (this.selectedItem.kind <= 5) {
                           this.price = GameData.itemPrices[this.selectedItem.itemId] * 33 / 100;
                           DialogManager.openDialog((byte)7, null, 180, 180, 120, 60, 1);
                           return;
                        } else {
                           this.quantity = 1;
                           if (this.selectedItem.itemId >= GameData.recordStart) {
                              this.price = this.quantity * 66;
                           } else {
                              this.price = this.quantity * (GameData.itemPrices[this.selectedItem.itemId] * 33 / 100);
                           }

                           DialogManager.openDialog((byte)11, null, 180, 180, 100, 80, 1);
                           return;
                        }
                     }
                  case 3:
                     // selectedIndex is only set by a paint of the forge list, so confirm does
                     // nothing until the cursor has been resolved to an item.
                     if (this.selectedIndex != -1 && !this.subOpen) {
                        this.openSubMenu((byte)6);
                        return;
                     }

                     return;
                  default:
                     return;
               }
            }
         case 6:
         case 16:
            if (DialogManager.dialogOpen) {
               this.handleDialogKey(6);
               return;
            } else if (this.subOpen) {
               return;
            } else {
               this.tabCursor.handleKey(key);
               this.state = (byte)this.tabCursor.selected;
               return;
            }
         case 8:
         case 18:
            Utils.resetScroll();
            if (DialogManager.dialogOpen) {
               DialogManager.dialog.nextPage();
               return;
            } else {
               if (this.subOpen) {
                  this.subMenu.handleKey(8);
                  return;
               }

               this.listCursor.handleKey(key);
               return;
            }
      }
   }
}
