import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Abstract base class for all items (equipment, consumables, skill books, quest items).
 * Contains static inventory management and item acquisition logic.
 */
public abstract class Item {
	public int itemId;
	public int kind;
	public byte subType;
	public String name;
	public byte iconIndex;
	public byte group;
	public byte[] payload;
	public byte[] requirements;
	public int count;
	public static Vector itemList = new Vector();
	public static byte[] taskProgress;

	/**
	 * Creates an item with computed icon, group, and name from type/subtype.
	 *
	 * @param id       global item index combining kind and sub-type
	 * @param itemKind item category
	 * @param sub      local sub-type index
	 */
	public Item(int id, int itemKind, byte sub) {
		// Each field is set before the item is stored, so group, icon and name always match the
		// kind and sub-type passed in.
		this.itemId = id;
		this.kind = itemKind;
		this.subType = sub;
		this.name = getName(itemKind, sub);
		this.iconIndex = computeIcon(itemKind, sub);
		this.computeGroup();
		this.count = 1;
	}

	/**
	 * Factory method: creates an Equipment or Skill instance based on the combined index.
	 *
	 * @param typeIndex combined type-subtype index
	 * @param amount    initial quantity (for skills)
	 * @return the created Item
	 */
	public static Item create(int typeIndex, int amount) {
		// Kinds 0 to 5 are equipment and get no amount. Every higher kind is built as a Skill and
		// takes the amount given.
		Item item;
		// An index at or past the last category start comes back as {0, 0} and so builds an
		// equipment item of kind 0, sub 0.
		byte[] parts = splitIndex(typeIndex);
		if (parts[0] <= 5) {
			item = new Equipment(typeIndex, parts[0], parts[1]);
		} else {
			item = new Skill(typeIndex, parts[0], parts[1]);
			((Skill) item).setAmount(amount);
		}
		return item;
	}

	/**
	 * Computes the icon index from item type and sub-type.
	 *
	 * @param itemKind item category
	 * @param sub      local sub-type index
	 * @return icon sprite index
	 */
	public static byte computeIcon(int itemKind, int sub) {
		// Equipment icons are per kind. Kinds 6 to 8 get one frame per sub-type. Kind 9 and above
		// share one frame per kind. Frames count from the start of kind 6. For example, with
		// starts of 60 for kind 6 and 76 for kind 7, kind 7 sub 2 gives frame 18.
		byte iconIndex = 0;
		if (itemKind <= 5) {
			iconIndex = (byte) itemKind;
		} else if (itemKind < 9) {
			iconIndex = (byte) (GameData.categoryStarts[itemKind] - GameData.categoryStarts[6] + sub);
		} else {
			iconIndex = (byte) (GameData.categoryStarts[itemKind] - GameData.categoryStarts[6]);
		}
		return iconIndex;
	}

	/**
	 * Determines which inventory panel group this item belongs to.
	 */
	private void computeGroup() {
		// Group 0 is equipment, 1 is kind 6, 2 is kind 7, 7 is kind 8 and 8 is kind 9 and above.
		// Group 3 is never set here, although drawItemIcon reads it as the equipped mark.
		if (this.kind <= 5) {
			this.group = 0;
		} else if (this.kind < 9) {
			if (this.kind == 6) {
				this.group = 1;
			} else if (this.kind == 8) {
				this.group = 7;
			} else {
				this.group = 2;
			}
		} else {
			this.group = 8;
		}
	}

	/**
	 * Deserializes a global index into [type, sub-type] byte array.
	 *
	 * @param index combined type-subtype index
	 * @return byte[2] containing [type, subType]
	 */
	public static byte[] splitIndex(int index) {
		// categoryStarts must be ascending. The first start greater than index closes the
		// category. The modulo keeps the sub-type below that category's size.
		byte[] parts = new byte[2];
		for (int i = 1; i < GameData.categoryStarts.length; ++i) {
			if (index < GameData.categoryStarts[i]) {
				parts[0] = (byte) (i - 1);
				parts[1] = (byte) ((index - GameData.categoryStarts[parts[0]]) % GameData.categorySizes[parts[0]]);
				break;
			}
		}
		return parts;
	}

	/**
	 * Gets the display name for an item given its type and sub-type.
	 *
	 * @param type item type
	 * @param sub  local sub-type index
	 * @return the item's display name
	 */
	public static String getName(int type, int sub) {
		// Kind 9 names are the skill name followed by the shared suffix in itemNames[9][0].
		if (type == 9) {
			StringBuffer sb = new StringBuffer(GameData.skillNames[sub]);
			sb.append(GameData.itemNames[9][0]);
			System.out.println(new StringBuffer("RECORDITEM name ====== ").append(sb.toString()).toString());
			return sb.toString();
		}
		return GameData.itemNames[type][sub];
	}

	/**
	 * Copies the given bytes into this item's payload.
	 *
	 * @param data the bytes to copy
	 */
	public final void setPayload(byte[] data) {
		this.payload = null;
		// The bytes are copied, so later writes to data leave payload alone. A null data throws
		// before payload is replaced.
		this.payload = new byte[data.length];
		System.arraycopy(data, 0, this.payload, 0, this.payload.length);
	}

	/**
	 * Abstract method to get a detailed description of this item.
	 *
	 * @return the item description string
	 */
	public abstract String getDescription();

	/**
	 * Returns how many more of this item can be added to the inventory.
	 *
	 * @param index the inventory index, or -1 for a new entry
	 * @return remaining capacity (99 for a new entry, 0 if full, 1 for equipment, -1 if stack full)
	 */
	public static int remainingCapacity(int index) {
		// The inventory holds at most 40 entries and a stack holds at most 99. Index -1 means a
		// new slot: 99 if a slot is free, 0 if the list is full. A stack of 95 leaves 4, and a
		// stack of 99 gives -1. An equipment index returns 1.
		int maxCapacity = 1;
		if (index == -1) {
			maxCapacity = itemList.size() >= 40 ? 0 : 99;
		} else {
			Item item = (Item) itemList.elementAt(index);
			if (item.kind > 5) {
				maxCapacity = item.count >= 99 ? -1 : 99 - item.count;
			}
		}
		return maxCapacity;
	}

	/**
	 * Returns the number of free slots remaining in the 40-slot inventory.
	 *
	 * @return available inventory slots
	 */
	public static int freeSlots() {
		int freeSlots = 0;
		if (itemList.size() < 40) {
			freeSlots = 40 - itemList.size();
		}
		return freeSlots;
	}

	/**
	 * Adds an item to the inventory or stacks it with an existing item.
	 *
	 * @param item the item to add
	 * @return remaining capacity (>0 if successful, -1 if failed)
	 */
	public static int addOrMerge(Item item) {
		// Equipment never yields an index here, so each piece takes its own slot.
		int idx = findIndex(item.itemId);
		int remaining = remainingCapacity(idx);
		// Nothing is added on 0 (list full) or -1 (stack full). The return is the capacity before
		// adding, not after.
		if (remaining > 0) {
			if (idx == -1) {
				// New entries go to the front of the list.
				insertFirst(item);
				updateCollectQuests(item);
			} else if (item.count <= remaining) {
				Item existing = (Item) itemList.elementAt(idx);
				existing.count += item.count;
				// Quests are updated after the count changes, so they see the new total.
				updateCollectQuests(existing);
			} else {
				remaining = -1;
			}
		}
		return remaining;
	}

	/**
	 * Adds to the count of the item at the given inventory index.
	 *
	 * @param index  the vector index
	 * @param amount the amount to add
	 */
	public static void addCount(int index, int amount) {
		((Item) itemList.elementAt(index)).count += amount;
	}

	/**
	 * Removes an element at the given index from the item list.
	 *
	 * @param index the vector index
	 */
	public static void removeAt(int index) {
		itemList.removeElementAt(index);
	}

	/**
	 * Removes a specific item object from the item list.
	 *
	 * @param item the item to remove
	 */
	public static void removeItem(Item item) {
		itemList.removeElement(item);
	}

	/**
	 * Finds the inventory index of an item by its global item index.
	 *
	 * @param itemId the global item index
	 * @return the inventory vector index, or -1 if not found or not a stackable item
	 */
	public static int findIndex(int itemId) {
		int idx = -1;
		Item found = null;
		// The list is scanned from the end, so the last matching entry wins.
		for (int i = itemList.size() - 1; i >= 0; --i) {
			found = (Item) itemList.elementAt(i);
			if (itemId == found.itemId) {
				idx = i;
				break;
			}
		}
		// Equipment is reported as absent so that addOrMerge inserts it rather than stacking it.
		if (found != null && found.kind <= 5) {
			idx = -1;
		}
		return idx;
	}

	/**
	 * Appends an item to the end of the inventory.
	 *
	 * @param item the item to add
	 */
	public static void appendItem(Item item) {
		itemList.addElement(item);
	}

	/**
	 * Inserts an item at the beginning of the inventory.
	 *
	 * @param item the item to insert
	 */
	public static void insertFirst(Item item) {
		itemList.insertElementAt(item, 0);
	}

	/**
	 * Checks and updates story quests when certain key items are acquired.
	 * Triggers quest completion when sufficient quantities are collected.
	 *
	 * @param item the item that was acquired
	 */
	public static void updateCollectQuests(Item item) {
		// Item 74 drives quest 6, 83 drives quest 11, 76 drives quest 15, 78 drives quest 1 and 81
		// drives quest 4. Items 73 and 75 together drive quest 16. Each update posts a scrolling
		// message. State 2 marks the quest complete.
		if (item.itemId == 74) {
			Quest task = Quest.find((byte) 6);
			if (task != null) {
				task.collected = item.count;
				task.label = new StringBuffer("%c0%未完成%c%：已收集").append(task.collected).append("/").append(GameData.collectTargets[0][0]).append(GameStrings.questItemNames[0]).toString();
				task.hint = new StringBuffer("已收集").append(task.collected).append("/").append(GameData.collectTargets[0][0]).append(GameStrings.questItemNames[0]).toString();
				if (item.count >= GameData.collectTargets[0][0]) {
					Quest.find((byte) 6).state = 2;
					task.label = new StringBuffer("%c1%已完成%c%：已收集").append(task.collected).append("/").append(GameData.collectTargets[0][0]).append(GameStrings.questItemNames[0]).toString();
					task.hint = new StringBuffer(String.valueOf(task.title)).append("完成").toString();
				}
				CreditsScroller.add(new CreditsScroller(task.hint));
			}
		} else if (item.itemId == 83) {
			Quest task = Quest.find((byte) 11);
			if (task != null) {
				task.collected = item.count;
				task.label = new StringBuffer("%c0%未完成%c%：已收集").append(task.collected).append("/").append(GameData.collectTargets[1][0]).append(GameStrings.questItemNames[1]).toString();
				task.hint = new StringBuffer("已收集").append(task.collected).append("/").append(GameData.collectTargets[1][0]).append(GameStrings.questItemNames[1]).toString();
				if (item.count >= GameData.collectTargets[1][0]) {
					Quest.find((byte) 11).state = 2;
					task.label = new StringBuffer("%c1%已完成%c%：已收集").append(task.collected).append("/").append(GameData.collectTargets[1][0]).append(GameStrings.questItemNames[1]).toString();
					task.hint = new StringBuffer(String.valueOf(task.title)).append("完成").toString();
				}
				CreditsScroller.add(new CreditsScroller(task.hint));
			}
		} else if (item.itemId == 76) {
			Quest task = Quest.find((byte) 15);
			if (task != null) {
				task.collected = item.count;
				task.label = new StringBuffer("%c0%未完成%c%：已收集").append(task.collected).append("/").append(GameData.collectTargets[2][0]).append(GameStrings.questItemNames[2]).toString();
				task.hint = new StringBuffer("已收集").append(task.collected).append("/").append(GameData.collectTargets[2][0]).append(GameStrings.questItemNames[2]).toString();
				if (item.count >= GameData.collectTargets[2][0]) {
					Quest.find((byte) 15).state = 2;
					task.label = new StringBuffer("%c1%已完成%c%：已收集").append(task.collected).append("/").append(GameData.collectTargets[2][0]).append(GameStrings.questItemNames[2]).toString();
					task.hint = new StringBuffer(String.valueOf(task.title)).append("完成").toString();
				}
				CreditsScroller.add(new CreditsScroller(task.hint));
			}
		} else if (item.itemId == 73) {
		Quest task = Quest.find((byte) 16);
		if (task != null) {
			task.collected = item.count;
			task.label = new StringBuffer("%c0%未完成%c%：已收集").append(task.collected).append("/").append(GameData.collectTargets[3][0]).append(GameStrings.questItemNames[3]).append("         已收集").append(task.secondCollected).append("/").append(GameData.collectTargets[3][1]).append(GameStrings.questItemNames[4]).toString();
			task.hint = new StringBuffer("已收集").append(task.collected).append("/").append(GameData.collectTargets[3][0]).append(GameStrings.questItemNames[3]).toString();
			// The partner item 75 is read from taskProgress. That array is only written by
			// saveTaskProgress at the end of this method, so the current item's own count must
			// come from item.count.
			if (item.count >= GameData.collectTargets[3][0] && getTaskCount(75) >= GameData.collectTargets[3][1]) {
				Quest.find((byte) 16).state = 2;
				task.label = new StringBuffer("%c1%已完成%c%：已收集").append(task.collected).append("/").append(GameData.collectTargets[3][0]).append(GameStrings.questItemNames[3]).append("         已收集").append(task.secondCollected).append("/").append(GameData.collectTargets[3][1]).append(GameStrings.questItemNames[4]).toString();
				task.hint = new StringBuffer(String.valueOf(task.title)).append("完成").toString();
			}
			CreditsScroller.add(new CreditsScroller(task.hint));
		}
	} else if (item.itemId == 75) {
		Quest task = Quest.find((byte) 16);
		if (task != null) {
			task.secondCollected = item.count;
			task.label = new StringBuffer("%c0%未完成%c%：已收集").append(task.collected).append("/").append(GameData.collectTargets[3][0]).append(GameStrings.questItemNames[3]).append("         已收集").append(task.secondCollected).append("/").append(GameData.collectTargets[3][1]).append(GameStrings.questItemNames[4]).toString();
			task.hint = new StringBuffer("已收集").append(task.secondCollected).append("/").append(GameData.collectTargets[3][1]).append(GameStrings.questItemNames[4]).toString();
			// Same pairing as item 73: both targets must be met, whichever of the two arrives
			// last.
			if (item.count >= GameData.collectTargets[3][1] && getTaskCount(73) >= GameData.collectTargets[3][0]) {
				Quest.find((byte) 16).state = 2;
				task.label = new StringBuffer("%c1%已完成%c%：已收集").append(task.collected).append("/").append(GameData.collectTargets[3][0]).append(GameStrings.questItemNames[3]).append("         已收集").append(task.secondCollected).append("/").append(GameData.collectTargets[3][1]).append(GameStrings.questItemNames[4]).toString();
				task.hint = new StringBuffer(String.valueOf(task.title)).append("完成").toString();
			}
			CreditsScroller.add(new CreditsScroller(task.hint));
		}
	} else if (item.itemId == 78) {
		Quest task = Quest.find((byte) 1);
		if (task != null) {
			task.collected = item.count;
			task.label = new StringBuffer("%c0%未完成%c%：已收集").append(task.collected).append("/").append(GameData.collectTargets[4][0]).append(GameStrings.questItemNames[5]).toString();
			task.hint = new StringBuffer("已收集").append(task.collected).append("/").append(GameData.collectTargets[4][0]).append(GameStrings.questItemNames[5]).toString();
			if (item.count >= GameData.collectTargets[4][0]) {
				Quest.find((byte) 1).state = 2;
				task.label = new StringBuffer("%c1%已完成%c%：已收集").append(task.collected).append("/").append(GameData.collectTargets[4][0]).append(GameStrings.questItemNames[5]).toString();
				task.hint = new StringBuffer(String.valueOf(task.title)).append("完成").toString();
			}
			CreditsScroller.add(new CreditsScroller(task.hint));
		}
	} else if (item.itemId == 81) {
		Quest task = Quest.find((byte) 4);
		if (task != null) {
			task.collected = item.count;
			task.label = new StringBuffer("%c0%未完成%c%：已收集").append(task.collected).append("/").append(GameData.collectTargets[5][0]).append(GameStrings.questItemNames[6]).toString();
			task.hint = new StringBuffer("已收集").append(task.collected).append("/").append(GameData.collectTargets[5][0]).append(GameStrings.questItemNames[6]).toString();
			if (item.count >= GameData.collectTargets[5][0]) {
				Quest.find((byte) 4).state = 2;
				task.label = new StringBuffer("%c1%已完成%c%：已收集").append(task.collected).append("/").append(GameData.collectTargets[5][0]).append(GameStrings.questItemNames[6]).toString();
				task.hint = new StringBuffer(String.valueOf(task.title)).append("完成").toString();
			}
			CreditsScroller.add(new CreditsScroller(task.hint));
		}
	}
		// This runs for every item, but only kind 8 is stored. It must follow the quest checks
		// above.
		saveTaskProgress(item);
	}

	/**
	 * Clears all items from inventory.
	 */
	public static void clearAll() {
		itemList.removeAllElements();
	}

	/**
	 * Uses an item, applying its effects based on kind (consumable or skill book).
	 *
	 * @param item the item to use
	 * @return true if the item was successfully used
	 */
	public static boolean use(Item item) {
		boolean success = true;
		// Equipment, and kinds 7 and 8, do nothing here and still return true.
		if (item.kind > 5) {
			if (item.kind == 6) {
				// The count is lowered even for sub-types with no effect. An entry at 0 stays in
				// the list.
				--item.count;
				switch (item.subType) {
					case 0: {
						GameMap.player.poisoned = false;
						break;
					}
					case 1:
					case 2:
					case 3: {
						GameMap.player.applyDamage(GameData.consumableValues[item.subType]);
						break;
					}
					case 4:
					case 5:
					case 6: {
						GameMap.player.changeMana(GameData.consumableValues[item.subType]);
						break;
					}
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
					case 14:
					case 15: {
						Buff.register(new Buff(0, item.subType, item.iconIndex));
						break;
					}
				}
				System.out.println(new StringBuffer("use item :").append(item.subType).append(",").append(item.count).toString());
			} else if (item.kind == 9) {
				// Every requirement must be no greater than its stat. Entry 2 is checked against
				// stats[16], entry 1 against stats[15], and every other entry against stats[14].
				// Any miss leaves the book unused and returns false.
				for (int i = item.requirements.length - 1; i >= 0; --i) {
					if (i == 2) {
						if (item.requirements[i] <= GameMap.player.stats[16]) continue;
						success = false;
						continue;
					}
					if (i == 1) {
						if (item.requirements[i] <= GameMap.player.stats[15]) continue;
						success = false;
						continue;
					}
					if (item.requirements[i] <= GameMap.player.stats[14]) continue;
					success = false;
				}
				if (success) {
					--item.count;
					// The skill id is the book's offset within category 9.
					byte skillId = (byte) (item.itemId - GameData.categoryStarts[9]);
					LearnedSkill existingSkill = LearnedSkill.findById(skillId);
					if (existingSkill == null) {
						LearnedSkill newSkill = new LearnedSkill(skillId);
						LearnedSkill.registerSkill(newSkill);

						StringBuffer msg = new StringBuffer();
						msg.append("学会");
						msg.append(newSkill.getTitle());

						DialogManager.openDialog(
								(byte) 40,
								msg.toString(),
								180, 180, 200, 80,
								1);
					} else {
						// The level is read before progress is added so a level-up can be
						// detected.
						byte oldLevel = LearnedSkill.getLevel(existingSkill.skillId);

						existingSkill.addProgress(10);

						// Progress is still added at level 9 or above, but the message reports +0.
						if (oldLevel >= 9) {
							StringBuffer msg = new StringBuffer();
							msg.append(existingSkill.getTitle());
							msg.append("等级已满");
							msg.append("%n%");
							msg.append("熟练度+0");

							DialogManager.openDialog(
									(byte) 42,
									msg.toString(),
									180, 180, 200, 80,
									1);
						} else {
							byte newLevel = LearnedSkill.getLevel(existingSkill.skillId);

							StringBuffer msg = new StringBuffer();
							msg.append(existingSkill.getTitle());
							msg.append("熟练度+");
							msg.append(10);
							msg.append("%n%");
							if (newLevel > oldLevel) {
								msg.append("等级提升+1");
							}

							DialogManager.openDialog(
									(byte) 41,
									msg.toString(),
									180, 180, 200, 80,
									1);
						}
					}
				}
			}
		}
		return success;
	}

	/**
	 * Draws the item icon at the given position, with the mark of an equipped item.
	 *
	 * @param g          graphics context
	 * @param x          left x position
	 * @param y          top y position
	 * @param itemType   item category
	 * @param spriteIdx  icon sprite frame index
	 * @param group      3 if equipped
	 */
	public static void drawItemIcon(Graphics g, int x, int y, int itemType, int spriteIdx, int group) {
		if (itemType <= 5) {
			// Equipment icons are a single vertical strip. Other icons are a 7-column grid, so
			// frame 16 is column 2, row 2.
			g.drawRegion(Resources.stateImages[10], 0, spriteIdx * GameData.slotIconSize[1], GameData.slotIconSize[0], GameData.slotIconSize[1], 0, x, y, 0);
		} else {
			g.drawRegion(DialogManager.images[9], spriteIdx % 7 * GameData.slotIconSize[0], spriteIdx / 7 * GameData.slotIconSize[1], GameData.slotIconSize[0], GameData.slotIconSize[1], 0, x, y, 0);
		}
		if (group == 3) {
			g.drawImage(DialogManager.images[7], x + 9, y + 9, 0);
		}
	}

	/**
	 * Abstract method to draw the item's detail view in the inventory panel.
	 *
	 * @param g           graphics context
	 * @param x           left x position of detail panel
	 * @param y           top y position of detail panel
	 * @param width       width of the name's clip
	 * @param highlighted true if this item slot is highlighted
	 */
	public abstract void drawDetail(Graphics g, int x, int y, int width, boolean highlighted);

	/**
	 * Saves a task item's collection progress to the task progress byte array.
	 *
	 * @param item the item whose progress to save
	 */
	public static void saveTaskProgress(Item item) {
		if (item.kind == 8) {
			// The index is the sub-type. Counts up to 99, the stack cap, fit in a signed byte.
			taskProgress[item.subType] = (byte) item.count;
		}
	}

	/**
	 * Gets the collected progress count for a specific task item.
	 *
	 * @param itemId the task item's global index
	 * @return the collected count
	 */
	public static byte getTaskCount(int itemId) {
		// Ids outside the kind 8 range report 0 rather than throwing.
		if (itemId >= GameData.materialStart && itemId - GameData.materialStart < GameData.categorySizes[8]) {
			return taskProgress[itemId - GameData.materialStart];
		}
		System.out.println("item not task item =========");
		return 0;
	}
}
