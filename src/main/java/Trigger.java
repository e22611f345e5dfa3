import javax.microedition.lcdui.Graphics;

/**
 * One quest chain of the story scripts (ScriptEngine.triggers): id 0 is the main story, ids 1..8
 * the side quests 9..16. `stage` is its progress; at each stage it runs the script the table
 * below names for the current map (GameMap.getMapName()).
 */
public final class Trigger
{
	/*
	 * Stage table, per trigger one row per script: "stage,map,script,repeat".
	 * At `stage`, on the map with id `map`, script number `script` of that map's script list
	 * (the .map's scripts, 0-based) runs. repeat 1: the script starts again when it ends and the
	 * stage stays; repeat 0: one-shot, its end advances the stage (reset()).
	 * A stage may have rows on several maps; a stage without a row on the current map runs nothing.
	 * The maps and scripts are written by src/main/resources/make_world.py.
	 */
	private static final String[][] STAGES = {
		{ "0,03,0,0",	// 0 main story: 0 the prologue on map 03, then to the town
		  "1,18,0,0",	//   1 arriving in town
		  "2,18,1,0",	//   2 the knight gives quest 0 (the gate to the field opens at 3)
		  "3,2,0,0",	//   3 the captain (NPC 28, marker "!") explains the task
		  "4,2,1,0",	//   4 marker "...": kill 5 skeletons (quest 0), walk back to the captain
		  "5,2,2,0" },	//   5 the reward; NPC 28 is gone from map 2 from here on
		{}, {},		// 1, 2 side quests 9, 10
		{ "0,18,2,0",	// 3 side quest 11 (NPC 27 on 18): 0 accept,
		  "1,18,3,1",	//   1 in progress (repeats),
		  "1,2,3,0",	//   1 the iron is found in the field's ruins,
		  "2,18,4,0" },	//   2 hand in
		{},			// 4 side quest 12
		{}, {}, {}, {}	// 5..8 side quests 13..16
	};
	// stages per trigger: main story 0..18; side quests 0 accept, 1 in progress, 2 hand in
	private static final byte[] STAGE_COUNT = { 19, 3, 3, 3, 3, 3, 3, 3, 3 };
	private byte id;
	public byte stage;
	/** the chain is finished */
	public boolean finished;
	/** the Quest linked to this chain (Quest.updateLabel); markers are drawn while it is set */
	public Quest quest;
	private byte rowStage[];
	private String rowMap[];
	private byte rowScript[];
	private boolean rowRepeat[];

	public Trigger(byte id)
	{
		this.id = id;
		String rows[] = STAGES[id];
		rowStage = new byte[rows.length];
		rowMap = new String[rows.length];
		rowScript = new byte[rows.length];
		rowRepeat = new boolean[rows.length];
		for(int i = 0; i < rows.length; i++)
		{
			int comma1 = rows[i].indexOf(',');
			int comma2 = rows[i].indexOf(',', comma1 + 1);
			int comma3 = rows[i].indexOf(',', comma2 + 1);
			rowStage[i] = Byte.parseByte(rows[i].substring(0, comma1));
			// The map stays text and is compared with equals, so "03" and "3" name different maps.
			rowMap[i] = rows[i].substring(comma1 + 1, comma2);
			rowScript[i] = Byte.parseByte(rows[i].substring(comma2 + 1, comma3));
			// Only the exact text 1 makes a row repeat.
			rowRepeat[i] = rows[i].substring(comma3 + 1).equals("1");
		}
	}

	// the row of the current stage on the current map, or -1
	private int row()
	{
		String s = GameMap.getMapName();
		// The first row matching both stage and map wins.
		for(int i = 0; i < rowStage.length; i++)
			if(rowStage[i] == stage && rowMap[i].equals(s))
				return i;

		return -1;
	}

	public final void setFinished()
	{
		finished = true;
	}

	public final void clearFinished()
	{
		finished = false;
	}

	public final void clearQuest()
	{
		quest = null;
	}

	public final boolean check()
	{
		return row() >= 0;
	}

	public final int getCmdID()
	{
		// Call only after check(). With no row, row() is -1 and the array index throws.
		return rowScript[row()];
	}

	public final boolean isRepeating()
	{
		return rowRepeat[row()];
	}

	// a one-shot script has ended: next stage, or the chain is finished after its last stage
	public final void reset()
	{
		// The stage stops at STAGE_COUNT - 1. For the main story, reset at stage 18 marks it
		// finished and leaves the stage at 18.
		if(stage < STAGE_COUNT[id] - 1)
			stage++;
		else
			finished = true;
	}

	// quest marker frame icon (0, 1 or 2 of the "mission" image) above the npc
	public final void drawState(Graphics g, byte icon, Actor npc)
	{
		int w = Resources.missionFrameWidth;
		int h = Resources.missionFrameHeight;
		int x = npc.getScreenX() - (w >> 1);
		// Centred over the foot anchor, with its bottom 60 px above it.
		int y = npc.getScreenY() - 60 - h;
		g.setClip(x, y, w, h);
		// The clip shows one frame, and the image is shifted left by icon frames, so icon 2 draws
		// from x - 2w.
		g.drawImage(Resources.missionImage, x - icon * w, y, Graphics.TOP | Graphics.LEFT);
		// Restores the full-screen clip, not whatever clip was set before.
		g.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
	}
}
