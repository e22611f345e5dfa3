/*
 * Static lookup tables for the game, filled once when the class initializes: a small monospace
 * font and its line metrics, screen coordinates derived from a 360-pixel screen, and tables for
 * items, equipment, skills, monsters, sprites and forging. Items share one global numbering in
 * which each category occupies a contiguous range whose start is summed from categorySizes, and
 * many tables are indexed by that number or hold values from it. Derived fields read only fields
 * declared above them, because static initializers run in textual order. There are no methods;
 * callers read the public fields directly.
 */
import javax.microedition.lcdui.Font;

/**
 * 核心参考数据：游戏中的常量表集中存放于此。
 */
public final class GameData {

	/** 默认小号等宽字体，用于游戏中的文字显示。 */
	public static final Font font = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** 文字高度，用于计算行距排版。 */
	public static final int fontHeight = font.getHeight();
	public static final int[] colors = { 7034177, 16300929, 0, 16777215, 1491,
			15189407 };
	public static final byte[][] numberCellSizes = { { 13, 13 }, { 13, 13 }, { 17, 18 },
			{ 5, 7 }, { 5, 7 } };
	/**
	 * Width-height pairs; entry 0 sizes the HUD panel, entry 1 each choice box, entry 2 the
	 * progress bar and entry 5 the title, as the coordinates below show. For example hudX = 360 -
	 * 116 = 244 and hudY = 360 - 40 = 320.
	 */
	public static final int[][] panelSizes = { { 116, 40 }, { 24, 24 }, { 96, 4 },
			{ 60, 30 }, { 18, 17 }, { 107, 13 }, { 128, 32 }, { 32, 11 } };
	public static final int[] windowSize = { 191, 190 };
	public static final byte[] buttonSize = { 49, 13 };
	public static final char[] choiceLetters = { 'A', 'B', 'C', 'D' };
	public static final int choiceCount = choiceLetters.length;
	public static final int[] gaugeOffset = { 43, 3 };
	// 屏幕宽度为 360，以下坐标按右对齐或居中计算
	public static final int hudX = 360 - panelSizes[0][0];
	public static final int hudY = 360 - panelSizes[0][1];
	/**
	 * Shift binds looser than subtraction, so the whole free width is halved to centre the row of
	 * choice boxes: (360 - 4 * 24) >> 1 = 132. choiceCount follows choiceLetters, so adding a
	 * letter widens the row and moves it left.
	 */
	public static final int choiceX = 360 - choiceCount * panelSizes[1][0] >> 1;
	public static final int choiceY = 360 - panelSizes[1][1];
	/**
	 * Centred the same way, (360 - 96) >> 1 = 132; progressY stacks the 4-pixel bar directly above
	 * the choice row: 360 - 24 - 4 = 332.
	 */
	public static final int progressX = 360 - panelSizes[2][0] >> 1;
	public static final int progressY = 360 - panelSizes[1][1] - panelSizes[2][1];
	/**
	 * Gauges sit at gaugeOffset inside the left screen edge and inside the HUD panel: left x = 43,
	 * right x = 244 + 43 = 287, y = 320 + 3 = 323.
	 */
	public static final int leftGaugeX = 0 + gaugeOffset[0];
	public static final int rightGaugeX = hudX + gaugeOffset[0];
	public static final int gaugeY = hudY + gaugeOffset[1];
	/**
	 * (360 - 107) >> 1 = 126.
	 */
	public static final int titleX = 360 - panelSizes[5][0] >> 1;
	public static final int[] gaugeSize = { 79, 3 };
	public static final byte[] arrowSize = { 12, 12 };
	public static final byte[] cursorSize = { 8, 10 };
	public static final int[] captionSize = { 46, 13 };
	/**
	 * Centres the caption inside the title panel: 126 + ((107 - 46) >> 1) = 126 + 30 = 156; the
	 * odd pixel left over from 61 is dropped by the shift.
	 */
	public static final int captionX = titleX + (panelSizes[5][0] - captionSize[0] >> 1);
	public static final byte[] gridCellSize = { 16, 32 };
	public static final byte[] digitSize = { 8, 11 };
	public static final byte[] smallButtonSize = { 30, 10 };
	public static final byte[] tabSize = { 26, 13 };
	public static final byte[] tagSize = { 25, 13 };
	public static final byte[] iconSize = { 16, 16 };
	public static final byte[] slotIconSize = { 16, 16 };
	public static final int[] messageBoxSize = { 160, 34 };
	public static final byte[] scrollBarSize = { 3, 8 };
	public static final byte[] labelSize = { 70, 15 };
	/**
	 * Positions are {x, y} built from labelSize, so rows are one label height (15) apart and the
	 * second column one label width (70) to the right; e.g. entry 2 is (23, 61) and entry 7 is
	 * (93, 161). Entries 4 to 9 fill a two-column block at y 131, 146 and 161, not in row-major
	 * order.
	 */
	public static final int[][] labelPositions = {
			{ 23, 26 },
			{ 23, 46 },
			{ 23, 46 + labelSize[1] },
			{ 23, 46 + labelSize[1] * 2 },
			{ 23, 131 },
			{ 23, 131 + labelSize[1] },
			{ 23 + labelSize[0], 131 },
			{ 23 + labelSize[0], 131 + labelSize[1] * 2 },
			{ 23, 131 + labelSize[1] * 2 },
			{ 23 + labelSize[0], 131 + labelSize[1] } };
	/**
	 * Three buttons stacked with a 1-pixel gap between them: y = 94, 105 and 116.
	 */
	public static final int[][] smallButtonPositions = { { 23, 94 },
			{ 23, 94 + smallButtonSize[1] + 1 },
			{ 23, 94 + (smallButtonSize[1] + 1) * 2 } };
	public static final byte[] pointerSize = { 9, 4 };
	public static final byte[] bannerSize = { 88, 26 };
	public static final byte[] pageNumbers = { 1, 2, 3, 4, 5, 6 };
	public static final boolean[][] panelFlags = {
			{ true, true, true, true, false, true, true, true, true, false,
					false, false, false, false, false },
			{ true, true, false, false, false, false, true, true, false, true,
					true, false, true, false, false },
			{ true, false, false, true, true, true, true, false, false, false,
					true, false, false, false, false },
			{ true, false, false, true, false, false, true, false, false,
					false, false, false, false, false, false },
			{ true, false, false, false, false, false, true, false, false,
					false, false, false, false, false, true },
			{ true, false, false, false, false, false, true, false, false,
					false, false, false, false, false, false } };
	public static final boolean[] shopImageFlags = { true, false, false, false, true,
			false, false, false, false, false, true, false, false, true };
	public static final String[] itemMenuOptions = { "装备", "使用", "说明", "丢弃", "卸下",
			"快捷键", "锻造", "学习" };
	/** 各类物品可用的菜单选项（itemMenuOptions 的下标）。 */
	public static final byte[][] itemMenuOptionSets = {
			{ 0, 2, 3 }, { 1, 2, 3, 5 }, { 2, 3 }, { 4, 2, 3 }, { 2 },
			{ 2, 5 }, { 6, 2 }, { 2 }, { 7, 2, 3 } };
	/**
	 * Both grid dimensions multiply gridCellSize[0] (16): 11 cells give 176 pixels wide, 13 give
	 * 208 high, and centring on screen puts the grid at (92, 76).
	 */
	public static final int gridWidth = 11 * gridCellSize[0];
	public static final int gridHeight = 13 * gridCellSize[0];
	public static final int gridX = 360 - gridWidth >> 1;
	public static final int gridY = 360 - gridHeight >> 1;
	public static final int lineHeight = fontHeight + 2;
	/**
	 * The inner area is 36 pixels narrower and 60 shorter than the grid: 140 by 148.
	 */
	public static final int gridInnerWidth = 11 * gridCellSize[0] - 36;
	public static final int gridInnerHeight = gridHeight - 60;
	/** 每类物品的数量，类别顺序同 itemNames。 */
	public static final byte[] categorySizes = { 10, 9, 8, 9, 8, 6, 18, 4, 12, 22 };
	// 各类物品在全局物品编号中的起始位置
	public static final byte shieldStart = (byte) (0 + categorySizes[0]);
	/**
	 * Each start is the previous start plus that category's size, giving shield 10, helmet 19,
	 * armor 27, boots 36, accessory 44, consumable 50, ore 68, material 72, record 84 and itemEnd
	 * 106. The byte casts hold only while the running total stays at or below 127; a larger sum
	 * would wrap to a negative value.
	 */
	public static final byte helmetStart = (byte) (shieldStart + categorySizes[1]);
	public static final byte armorStart = (byte) (helmetStart + categorySizes[2]);
	public static final byte bootsStart = (byte) (armorStart + categorySizes[3]);
	public static final byte accessoryStart = (byte) (bootsStart + categorySizes[4]);
	public static final byte consumableStart = (byte) (accessoryStart + categorySizes[5]);
	public static final byte oreStart = (byte) (consumableStart + categorySizes[6]);
	public static final byte materialStart = (byte) (oreStart + categorySizes[7]);
	public static final byte recordStart = (byte) (materialStart + categorySizes[8]);
	public static final byte itemEnd = (byte) (recordStart + categorySizes[9]);
	/**
	 * Eleven boundaries, so category c spans categoryStarts[c] up to but excluding
	 * categoryStarts[c + 1]; e.g. ores are 68 to 71.
	 */
	public static final byte[] categoryStarts = { 0, shieldStart, helmetStart, armorStart,
			bootsStart, accessoryStart, consumableStart, oreStart, materialStart,
			recordStart, itemEnd };
	/**
	 * One row of names per category, in the same category order as categoryStarts.
	 */
	public static final String[][] itemNames = {
			{ "长剑", "魔法之刃", "钢铁阔剑", "红木杖", "骑士剑", "智慧杖", "自然之力", "蓝光刃",
					"古代军刀", "万古之刃" },
			{ "木盾", "铁盾", "法力珠宝", "骑士盾", "魔力精华", "硬铁塔盾", "精神饰物", "暗影巨盾", "神力盾" },
			{ "破头巾", "鲜血面罩", "铁冠", "鲜血铁盔", "合金钢盔", "自然之冠", "暗影盔", "神力盔" },
			{ "皮甲", "硬甲", "护卫链甲", "鲜血板甲", "智慧长袍", "合金重铠", "自然法袍", "暗影重铠", "神力重铠" },
			{ "皮鞋", "铁靴", "重靴", "十字板靴", "钢铁重靴", "智慧长靴", "暗影板靴", "神力重靴" },
			{ "士兵指环", "魔法吊坠", "勇士之镯", "智慧挂件", "国王指环", "自然项链" },
			{ "异常解药", "医疗药剂", "治疗药剂", "治愈药剂", "精力泉水", "法力泉水",
					"魔力泉水", "奇怪的肌肉", "结实的肌肉", "强壮的肌肉", "腐烂的元素",
					"新生的元素", "强大的元素", "笨拙的脑子", "灵敏的脑子", "迅捷的脑子",
					"回城卷轴", "幸运的果实" },
			{ "铜矿石", "银矿石", "金矿石", "魔晶" },
			{ "骨头", "摧残的意志", "炽热的心", "邪恶的灵魂", "死灵花瓣", "古老的记载", "商人的包裹",
					"红宝石项链", "小咖啡豆", "足够的证据", "树枝", "铁片" },
			{ "记载" } };
	/**
	 * One price per global item number: the 72 entries cover items 0 to 71, everything before the
	 * material range, and every number in shopItems falls inside it. Example: item 50, the first
	 * consumable, costs 50.
	 */
	public static final int[] itemPrices = { 100, 150, 250, 250, 400, 400, 800, 800,
			1500, 1500, 100, 200, 200, 350, 350, 600, 600, 1000, 1000, 80,
			150, 250, 400, 600, 600, 1000, 1000, 100, 200, 300, 450, 450,
			650, 650, 1000, 1000, 80, 150, 250, 400, 600, 600, 1000, 1000,
			200, 200, 400, 400, 1000, 1000, 50, 50, 150, 300, 50, 150, 300,
			100, 200, 300, 100, 200, 300, 100, 200, 300, 300, 1000, 100, 200,
			300, 500 };
	/**
	 * Eighteen values, one per consumable, matching categorySizes[6].
	 */
	public static final int[] consumableValues = { 0, 80, 200, 480, 80, 200, 480, 10, 20,
			30, 10, 20, 30, 5, 10, 15, 0, 0 };
	/**
	 * 44 rows cover item numbers 0 to 43, weapons through boots; the first ten rows, one per
	 * weapon, hold two values and every later row holds one.
	 */
	public static final byte[][] equipmentBaseStats = { { 5, 2 }, { 4, 5 }, { 10, 3 },
			{ 7, 8 }, { 16, 8 }, { 11, 16 }, { 15, 25 }, { 25, 15 },
			{ 30, 40 }, { 40, 30 }, { 1 }, { 2 }, { 2 }, { 4 }, { 4 },
			{ 8 }, { 8 }, { 12 }, { 12 }, { 1 }, { 2 }, { 3 }, { 6 }, { 8 },
			{ 8 }, { 10 }, { 10 }, { 2 }, { 4 }, { 6 }, { 10 }, { 10 },
			{ 15 }, { 15 }, { 18 }, { 18 }, { 1 }, { 2 }, { 4 }, { 6 },
			{ 8 }, { 8 }, { 10 }, { 10 } };
	/** 每件装备对三项属性（见 statNames）的需求。 */
	public static final byte[][] equipmentStatRequirements = { { 0, 0, 0 }, { 0, 0, 5 }, { 10, 5, 0 },
			{ 0, 5, 15 }, { 20, 10, 0 }, { 0, 5, 25 }, { 0, 10, 30 },
			{ 25, 15, 0 }, { 0, 20, 40 }, { 40, 20, 0 }, { 0, 0, 0 },
			{ 10, 0, 0 }, { 0, 0, 10 }, { 20, 0, 0 }, { 0, 0, 20 },
			{ 30, 0, 0 }, { 0, 0, 30 }, { 0, 20, 30 }, { 30, 20, 0 },
			{ 0, 0, 0 }, { 0, 5, 0 }, { 0, 10, 0 }, { 25, 5, 0 },
			{ 30, 15, 0 }, { 0, 15, 30 }, { 0, 20, 30 }, { 30, 20, 0 },
			{ 0, 0, 0 }, { 0, 5, 0 }, { 10, 5, 0 }, { 25, 5, 0 },
			{ 0, 5, 25 }, { 35, 20, 0 }, { 0, 15, 40 }, { 0, 20, 30 },
			{ 30, 20, 0 }, { 0, 0, 0 }, { 0, 5, 0 }, { 10, 0, 0 },
			{ 20, 10, 0 }, { 25, 15, 0 }, { 0, 10, 30 }, { 0, 20, 30 },
			{ 30, 20, 0 }, { 15, 5, 0 }, { 0, 5, 15 }, { 25, 10, 0 },
			{ 0, 10, 25 }, { 30, 20, 0 }, { 0, 20, 30 } };
	/**
	 * Fourteen rows of five increasing values, one row per extraAttributeNames entry; e.g. row 4
	 * runs 3, 5, 8, 12, 15.
	 */
	public static final byte[][] extraAttributeLevels = { { 1, 2, 3, 4, 5 }, { 1, 2, 3, 4, 5 },
			{ 1, 2, 3, 4, 5 }, { 1, 2, 3, 4, 5 }, { 3, 5, 8, 12, 15 },
			{ 1, 2, 3, 4, 5 }, { 2, 4, 6, 8, 10 }, { 1, 2, 3, 5, 6 },
			{ 1, 2, 3, 5, 6 }, { 1, 2, 3, 5, 6 }, { 1, 2, 3, 5, 6 },
			{ 1, 2, 3, 4, 5 }, { 5, 10, 15, 20, 25 }, { 5, 10, 15, 20, 25 } };
	public static final String[] baseAttributeNames = { "攻击", "法术攻击", "防御" };
	public static final String[] extraAttributeNames = { "命中几率", "致命几率", "生命吸收",
			"法力吸收", "火系伤害", "冰系伤害", "雷系伤害", "火系抵抗", "冰系抵抗",
			"雷系抵抗", "毒系抵抗", "闪避", "生命提升", "法力提升" };
	public static final String[] statNames = { "力量", "敏捷", "智力" };
	/**
	 * Tier 0 to 4 for each of the 50 equipment items (0 to 49); equipmentByTier is the exact
	 * inverse of this table, so the two must be edited together.
	 */
	public static final byte[] equipmentTiers = { 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 0,
			1, 1, 2, 2, 3, 3, 4, 4, 0, 0, 1, 2, 3, 3, 4, 4, 0, 0, 1, 2,
			2, 3, 3, 4, 4, 0, 1, 1, 2, 3, 3, 4, 4, 1, 1, 2, 2, 4, 4 };
	/**
	 * Row t lists exactly the item numbers whose equipmentTiers value is t; e.g. item 21 has tier
	 * 1 and sits in row 1.
	 */
	public static final byte[][] equipmentByTier = {
			{ 0, 1, 10, 19, 20, 27, 28, 36 },
			{ 2, 3, 11, 12, 21, 29, 37, 38, 44, 45 },
			{ 4, 5, 13, 14, 22, 30, 31, 39, 46, 47 },
			{ 6, 7, 15, 16, 23, 24, 32, 33, 40, 41 },
			{ 8, 9, 17, 18, 25, 26, 34, 35, 42, 43, 48, 49 } };
	/**
	 * Five rows, one per tier; every value lies in the ore range 68 to 71.
	 */
	public static final byte[][] oresByTier = { { 68 }, { 68, 69 }, { 68, 69 },
			{ 69, 70 }, { 69, 70 } };
	/**
	 * Five rows, one per tier; every value lies in the consumable range 50 to 67.
	 */
	public static final byte[][] consumablesByTier = { { 50, 51, 54 },
			{ 50, 51, 54, 57, 60, 63 }, { 50, 52, 55, 58, 61, 64 },
			{ 50, 53, 56, 58, 61, 64 }, { 50, 53, 56, 59, 62, 65 } };
	public static final int[][] dropChances = { { 50, 200, 1000, 1, 80, 50 },
			{ 400, 300, 1000, 50, 100, 500 } };
	/**
	 * Twelve entries, one per material, matching categorySizes[8].
	 */
	public static final byte[] materialDropRates = { 60, 70, 70, 60, 70, 50, 100, 70, 70,
			100, 70, 70 };
	public static final byte[][] collectTargets = { { 30 }, { 25 }, { 30 }, { 30, 20 },
			{ 1 }, { 1 } };
	public static final byte[] killTargets = { 5, 1, 1, 1, 20, 30, 30 };
	/**
	 * Four lists of global item numbers; the first three hold only equipment numbers below 50, the
	 * last mixes consumables, accessories 44 to 47 and ores 68 to 71.
	 */
	public static final byte[][] shopItems = {
			{ 0, 1, 2, 3, 27, 28, 29, 10, 11, 12, 36, 37, 38, 19, 20, 21 },
			{ 2, 3, 4, 5, 29, 30, 31, 12, 13, 14, 37, 38, 39, 21, 22 },
			{ 4, 5, 6, 7, 30, 31, 32, 33, 15, 16, 39, 40, 41, 22, 23, 24 },
			{ 50, 51, 52, 53, 54, 55, 56, 44, 45, 46, 47, 68, 69, 70, 71, 66 } };
	public static final byte[] unequippedCodes = { -1, -1, -1, 0, 0, -1 };
	/**
	 * 27 skills; skillTypeFlags and skillBaseValues have one entry per skill, while
	 * skillGrowthValues and skillRequirements stop after skill 21.
	 */
	public static final String[] skillNames = { "强健体魄", "战斗专家", "防御专家",
			"狂暴", "强力攻击", "弱点侦察", "身手敏捷", "致命", "剧毒", "连击", "法力强化",
			"冥想", "天生抗性", "魔法护甲", "火焰", "寒冰", "雷击", "炎爆", "霜冻", "巨雷",
			"治疗", "基督启示", "地刺1", "地刺2", "落石", "落雷", "冰刺" };
	public static final byte[] skillTypeFlags = { 0, 0, 0, 1, 1, 0, 0, 0, 1, 1, 0,
			0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
	public static final byte[] skillBaseValues = { 10, 2, 1, 40, 10, 1, 1, 1, 15,
			20, 10, 5, 1, 5, 10, 10, 10, 20, 20, 20, 50, 100, 0, 0, 100, 100,
			10 };
	public static final byte[] skillGrowthValues = { 10, 2, 1, 5, 10, 1, 1, 1, 15,
			5, 10, 2, 1, 5, 10, 10, 10, 20, 20, 20, 30, 50 };
	/** 学习技能的条件：属性下标（见 statNames）与所需数值。 */
	public static final byte[][] skillRequirements = { { 0, 10 }, { 0, 15 },
			{ 0, 20 }, { 0, 30 }, { 0, 5 }, { 1, 15 }, { 1, 10 }, { 1, 15 },
			{ 1, 5 }, { 1, 10 }, { 2, 10 }, { 2, 5 }, { 2, 20 }, { 2, 15 },
			{ 2, 5 }, { 2, 5 }, { 2, 5 }, { 2, 10 }, { 2, 10 }, { 2, 10 },
			{ 2, 5 }, { 2, 20 } };
	public static final String[] effectNames = { "effect5", "magiceffect",
			"levelup", "magicRound", "effect6", "effect4", "effect3" };
	/**
	 * Lists exactly the skills whose skillTypeFlags value is 1, in ascending order.
	 */
	public static final byte[] activeSkillIds = { 3, 4, 8, 9, 13, 14, 15, 16, 17,
			18, 19, 20, 21, 22, 23, 24, 25, 26 };
	/**
	 * Thirteen entries, matching the first thirteen activeSkillIds (skills 3 through 21);
	 * activeSkillCostGrowth and activeSkillFlags have the same length.
	 */
	public static final int[] activeSkillCosts = { 30, 6, 30, 9, 25, 8, 8, 8, 15,
			15, 15, 25, 150 };
	public static final byte[] activeSkillCostGrowth = { 5, 2, 5, 3, 3, 2, 2, 2, 4,
			4, 4, 15, 25 };
	public static final byte[] activeSkillFlags = { 1, 0, 1, 0, 1, 1, 1, 1, 1, 1,
			1, 1, 1 };
	public static final byte[][] actionFrameStarts = { { 0, 4, 8, -1, 12 },
			{ 0, -1, 1, -1, 2 }, { 0, 4, 8, 12, 16 },
			{ 0, 4, 8, -1, 14, 12, 13 },
			{ 0, -1, -1, -1, -1, -1, -1, 1, 2, 3 }, { 0, -1, 4 }, { 0, 4 },
			{ 0, 4, 8, 12, 20, -1, -1, -1, 16 }, { 0, -1, -1, -1, 1 },
			{ 0, 4, 8, -1, 12 } };
	/**
	 * One entry per monsterStats row (19 in all); values run 0 to 9, each a valid row index into
	 * the ten rows of actionFrameStarts.
	 */
	public static final byte[] monsterAnimationTypes = { 7, 0, 1, 0, 9, 0, 0, 0,
			0, 2, 1, 0, 2, 3, 4, 8, 0, 1, 9 };
	public static final byte[] defaultSlotCodes = { 0, 0, -1, 0, 0, -1, -1, 0,
			-1 };
	/** 各图层对应物品类别的最后一个物品编号。 */
	public static final byte[] playerLayerLastItems = { 0, 0,
			(byte) (helmetStart + categorySizes[2] - 1),
			(byte) (armorStart + categorySizes[3] - 1),
			(byte) (bootsStart + categorySizes[4] - 1),
			(byte) (shieldStart + categorySizes[1] - 1),
			(byte) (0 + categorySizes[0] - 1), 0,
			(byte) (accessoryStart + categorySizes[5] - 1) };
	public static final String[] spriteNames = { "hair", "face", "helmet",
			"armor", "boots", "shield", "sword", "attackEff", "sword1",
			"attackEff1", "monster0", "monster1", "effect5", "magiceffect",
			"npc", "levelup", "box", "magic0", "magic1", "magic2", "magic3",
			"magic4", "magic5", "magic6", "magic7", "magic8", "magic9",
			"magic10", "magic11", "magic12", "player", "child", "smith",
			"monster2", "monster3", "monster4", "monster5", "monster6",
			"monster7", "monster8", "monster9", "monster10", "monster11",
			"monster12", "monster13", "monster14", "magic13", "magic14",
			"magic15", "magicRound", "animal", "monster15", "monster16",
			"monster17", "effect6", "effect4" };
	public static final String[] imageNames = { "face0", "monster0", "monster1",
			"monster2", "monster3", "monster4", "monster5", "monster6",
			"monster7", "monster8", "monster9", "monster10", "monster11",
			"monster12", "monster13", "monster14", "monster15", "monster16",
			"monster17", "npc0", "npc1", "npc2", "npc3", "npc4", "npc5",
			"npc6", "npc7", "npc8", "npc9", "npc10", "npc11", "npc12",
			"npc13", "child0", "child1", "child2", "child3", "child4",
			"child5", "child6", "smith0", "animal0", "animal1", "animal2" };
	/**
	 * For each of the 44 imageNames entries, imageIds[i] equals i + 1.
	 */
	public static final byte[] imageIds = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,
			12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27,
			28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
			44 };
	/**
	 * 24 entries, each -1 or an extraAttributeNames index, and every index 0 to 13 appears exactly
	 * once. Example: resistStatIds 8 to 11 map here to 7 to 10, the four resistance names.
	 */
	public static final byte[] extraAttributeIndex = { -1, 12, -1, -1, -1, 1, 0, 11, 7, 8,
			9, 10, -1, -1, -1, -1, -1, 13, 2, 3, 4, 5, 6, -1 };
	public static final byte[] statusStatIds = { 0, 14, 15, 16, 2, 4, 3, 7, 6, 5 };
	public static final byte[] statusMaxStatIds = { 1, 17, 12 };
	public static final byte[] resistStatIds = { 8, 9, 10, 11 };
	/**
	 * 19 rows, one per monsterAnimationTypes entry; row 0 has 23 values, the same count as
	 * maxStats, while every other row has 13.
	 */
	public static final int[][] monsterStats = { { 1, 100, 5, 0, 0, 5, 5, 2, 0, 0,
			0, 0, 100, 3, 0, 0, 0, 100, 0, 0, 10, 10, 0 },
			{ 1, 150, 3, 2, 0, 5, 80, 2, 5, 5, 5, 5, 15 },
			{ 1, 180, 6, 2, 4, 5, 80, 2, 5, 5, 5, 5, 18 },
			{ 1, 220, 7, 2, 0, 5, 80, 2, 5, 5, 5, 5, 22 },
			{ 1, 220, 9, 3, 0, 5, 80, 2, 5, 5, 5, 5, 25 },
			{ 1, 250, 14, 4, 5, 5, 80, 2, 5, 5, 5, 5, 28 },
			{ 1, 260, 16, 5, 0, 5, 80, 2, 5, 5, 5, 5, 32 },
			{ 1, 270, 18, 5, 0, 5, 80, 2, 5, 5, 5, 5, 35 },
			{ 1, 280, 20, 6, 6, 5, 80, 2, 5, 5, 5, 5, 40 },
			{ 1, 160, 23, 5, 8, 5, 80, 2, 5, 5, 10, 5, 45 },
			{ 1, 300, 28, 7, 6, 5, 80, 2, 5, 5, 5, 5, 50 },
			{ 1, 320, 33, 7, 0, 5, 80, 2, 5, 5, 5, 5, 55 },
			{ 1, 200, 35, 6, 12, 5, 80, 2, 12, 5, 5, 5, 60 },
			{ 1, 340, 38, 7, 0, 5, 80, 2, 5, 5, 5, 5, 65 },
			{ 1, 1600, 30, 8, 30, 10, 80, 2, 5, 5, 5, 5, 600 },
			{ 1, 70, 0, 0, 0, 0, 80, 2, 0, 50, 100, 5, 2 },
			{ 1, 150, 6, 2, 0, 5, 80, 2, 5, 5, 5, 5, 22 },
			{ 1, 280, 23, 5, 0, 5, 80, 2, 5, 5, 5, 5, 45 },
			{ 1, 340, 12, 5, 0, 5, 80, 2, 15, 5, 5, 5, 65 } };
	public static final int[] maxStats = { 29, 1000, 20, 0, 40, 10, 10, 10, 50, 50,
			50, 50, 100, 0, 50, 50, 50, 1000, 10, 10, 10, 10, 10000 };
	/**
	 * Every id here also appears in activeSkillIds.
	 */
	public static final int[] startingSkillIds = { 4, 14, 15, 17 };
	public static final int[] monsterGrowthRates = { 15, 13, 10, 13, 10, 10, 5, 15, 15, 15,
			5, 20 };
	public static final byte[] weaponStatIds = { 2, 4, 6, 5 };
	public static final byte[] armorStatIds = { 3, 8, 9, 10, 11, 7, 1, 17 };
	public static final byte[] accessoryStatIds = { 6, 5, 8, 9, 10, 11, 7, 1, 17 };
	/**
	 * Each of these three maps has ten entries; their non-negative values run 0 to 3, 0 to 5 and 0
	 * to 6 respectively, and -1 marks an entry with no mapping.
	 */
	public static final byte[] weaponSlotMap = { 0, 1, -1, -1, 2, 3, -1, -1, -1, -1 };
	public static final byte[] armorSlotMap = { -1, -1, 0, 5, -1, -1, 1, 2, 3, 4 };
	public static final byte[] accessorySlotMap = { -1, -1, -1, 6, 0, 1, 2, 3, 4, 5 };
	public static final byte[][] forgeGains = { { 2, 4, 8 }, { 2, 4, 6 } };
	/**
	 * Three levels, one per forgeOresLevel table below; each forgeGains row also has three
	 * columns.
	 */
	public static final byte[] forgeSuccessRates = { 70, 50, 30 };
	// 锻造所需矿石：{ 物品编号, 数量 }
	public static final byte[][] forgeOresLevel1 = { { 68, 3 }, { 69, 1 } };
	public static final byte[][] forgeOresLevel2 = { { 69, 3 }, { 70, 1 } };
	/**
	 * Level 3 consumes 5 of item 69, 3 of item 70 and 1 of item 71, all ore item numbers.
	 */
	public static final byte[][] forgeOresLevel3 = { { 69, 5 }, { 70, 3 }, { 71, 1 } };
	/**
	 * Fourteen weights, one per extraAttributeNames entry; the last two count double.
	 */
	public static final byte[] extraAttributeWeights = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2,
			2 };

	/** 滚动文字列表等相邻两行文字的行距。 */
	public static final int listHeight = fontHeight + 10;

	static {
		// Runs last in class initialization, after every field above is set; the measured width is
		// not stored.
		font.stringWidth("你");
	}
}
