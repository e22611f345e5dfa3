/*
 * Item drops placed on the map, collected when the player's box touches them. A pickup is built,
 * filled through addItem, given a sprite by start and then added to the shared instances list.
 * drawAll, called each frame, animates and draws every pickup and runs its update. Once the drop
 * animation reaches its last frame, contact moves items into the inventory through
 * Item.addOrMerge. A pickup is removed once all its items are taken, or after 200 idle ticks,
 * blinking from tick 171.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemPickup implements Movable {
    /**
     * Animation sequence: 0 by default, 1 once any item of kind 5 or lower is added. It is read
     * only when start runs.
     */
    public byte action;
    public Animation sprite;
    private int[] bounds;
    public int originX;
    public int originY;
    private int age;
    private boolean visible;
    private boolean dismissed;
    private boolean shown;

    public Vector items;

    /**
     * Must be set before start, which passes it to the Animation.
     */
    public static Stage stage;
    public static Vector instances = new Vector(15);

    public ItemPickup(byte tier) {
        items = new Vector(4);
        age = 0;
        dismissed = false;
        visible = true;
    }

    /**
     * Call after addItem and before register, since drawAll dereferences sprite for every
     * registered pickup.
     */
    public final void start() {
        sprite = new Animation(stage, this);
        sprite.setSequence(action);
        sprite.setFrame(0);
        sprite.frameTicks = 0;
    }

    public static void clearAll() {
        instances.removeAllElements();
    }

    public final void addItem(Item item) {
        items.addElement(item);
        if (item.kind <= 5) {
            action = 1;
        }
    }

    private void removeItem(int index) {
        items.removeElementAt(index);
    }

    public static void register(ItemPickup pickup) {
        instances.addElement(pickup);
    }

    private static void unregister(int index) {
        instances.removeElementAt(index);
    }

    // --- Positioning ---

    public final int getScreenX() {
        return originX - GameMap.getViewX();
    }

    public final int getScreenY() {
        return originY - GameMap.getViewY();
    }

    // --- Collision detection ---

    private void loadBounds() {
        bounds = sprite.getCollisionRect(0);
    }

    /**
     * Moves the sprite's collision rect into screen space and reduces its last two entries by one.
     * Returns null until loadBounds has found a rect.
     */
    private int[] computeBounds() {
        if (bounds == null) {
            return null;
        }
        int[] box = new int[4];
        box[0] = bounds[0] + getScreenX();
        box[1] = bounds[1] + getScreenY();
        box[2] = bounds[2] - 1;
        box[3] = bounds[3] - 1;
        return box;
    }

    private void checkCollision(int[] box) {
        if (box == null) {
            return;
        }
        if (Utils.boxesOverlap(box, GameMap.player.getBounds())) {
            dismissed = true;
            // Walks backwards so that removeItem does not skip entries. A result of -1 reports
            // that this item's stack is full; 0 reports that the bag is full. Both keep the pickup
            // alive, while a positive result reports the gain and drops the item.
            for (int i = items.size() - 1; i >= 0; i--) {
                Item item = (Item) items.elementAt(i);
                int result = Item.addOrMerge(item);
                if (result == -1) {
                    showMessage(item, 1);
                    dismissed = false;
                }
                if (result == 0) {
                    showMessage(item, 2);
                    dismissed = false;
                } else if (result > 0) {
                    showMessage(item, 0);
                    removeItem(i);
                }
            }
            // Set after the loop, so failure messages appear only on the first overlapping frame.
            // Leaving the player's box clears it, so the messages show again on the next contact.
            shown = true;
        } else {
            shown = false;
        }
    }

    // --- Messages ---

    private void showMessage(Item item, int type) {
        if (shown && type != 0) {
            return;
        }
        StringBuffer buf = new StringBuffer();
        if (type == 0) {
            buf.append("获得 ");
            buf.append(item.name);
        } else if (type == 1) {
            buf.append(item.name);
            buf.append("已满");
        } else if (type == 2) {
            buf.append("物品栏");
            buf.append("已满");
        }
        CreditsScroller.add(new CreditsScroller(buf.toString()));
    }

    // --- Movable interface ---

    public final byte getFacing() {
        return 0;
    }

    public final void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    // --- Game loop ---

    private void update() {
        // Age counts only while scripts are idle. Past 170 the pickup is hidden on every third
        // tick, and drawAll discards it at 200.
        if (GameMap.scriptEngine.isIdle()) {
            age++;
            if (age > 170) {
                if (age % 3 == 0) {
                    visible = false;
                } else {
                    visible = true;
                }
            }
        }
        // Collisions are checked only once the animation reaches its last frame, which is then
        // held.
        if (sprite.frame >= sprite.frameCount - 1) {
            sprite.setFrame(sprite.frameCount - 1);
            loadBounds();
            checkCollision(computeBounds());
        }
    }

    public static void drawAll(Graphics g) {
        for (int i = instances.size() - 1; i >= 0; i--) {
            ItemPickup pickup = (ItemPickup) instances.elementAt(i);
            // Reverse loop so that unregister does not skip entries.
            if (pickup.dismissed || pickup.age >= 200) {
                unregister(i);
            } else {
                pickup.sprite.update();
                if (pickup.visible) {
                    pickup.sprite.draw(g);
                }
                pickup.update();
            }
        }
    }
}
