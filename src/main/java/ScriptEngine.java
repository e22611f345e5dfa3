/*
 * Runs scripted events for the map. readScript loads one script string per trigger and cuts each
 * into "name(arg,...)" commands in evtScript. runTriggers picks the first unfinished trigger whose
 * check passes, copies that script's current command into strScript, parses it into m_strArray and
 * advances eventIndex. drawFrame then acts on the parsed command each frame while flagScript is
 * set. Most handlers keep flagScript set until their condition holds (a timer, a tile reached, an
 * NPC spoken to, a scene effect ending) and then call clearFlags to mark the command done.
 * Dialogs, prompts and scene effects are built lazily on first draw and dropped by setting them to
 * null.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Shared script state; other classes reach the fields through GameMap.scriptEngine, so most fields
 * are public and mutated from outside.
 */
public final class ScriptEngine
{
	/**
	 * Non-null while a runScene effect is playing; isIdle reports busy until it is released and
	 * nulled.
	 */
	public  SplashScreen sceneEffect;//场景特效
	public  Prompt prompt;
	public  GameMap map;
	/**
	 * One counter shared by every trigger: it indexes the command list of whichever script the
	 * matching trigger selects, returns to 0 when a script ends, and is moved directly by
	 * setEventIndex.
	 */
	public  int eventIndex;//当前事件指针
	/**
	 * Count of scripts read by readScript and the length of evtScript's first dimension.
	 */
	public  int triggerNum;
	/**
	 * evtScript[script][command]; each command string ends with ')' and may start with characters
	 * that followed the previous ')'.
	 */
	public  String[][] evtScript;
	/**
	 * The command runTriggers chose last; parseCurrentCommand reads only this string.
	 */
	public  String strScript;//脚本命令
	/**
	 * True from parsing a command until its handler calls clearFlags; drawFrame only dispatches
	 * while it is true.
	 */
	public  boolean flagScript;
	public  boolean hasScript;
	/**
	 * Slot 0 holds the command name and slots 1 to 9 its arguments, so a command can carry at most
	 * nine. Slots are not cleared between commands, so entries past the current argument count
	 * keep older values.
	 */
	public  String[] m_strArray = new String[10];//脚本参数
	/**
	 * Stamped when a command is parsed; waitMillis measures elapsed time from here.
	 */
	public  long startTime;
	/**
	 * Scan start for parseCurrentCommand. It is written only to reset it to 0, so every parse
	 * starts at the beginning of strScript.
	 */
	private int parsePos;

	/**
	 * Nine triggers with ids 0 to 8; the array index equals the id passed in, and drawTriggers,
	 * drawNpcTalk and updateSpriteHidden read them by that index.
	 */
	public  Trigger[] triggers = {
		new Trigger((byte)0), new Trigger((byte)1), new Trigger((byte)2),
		new Trigger((byte)3), new Trigger((byte)4), new Trigger((byte)5),
		new Trigger((byte)6), new Trigger((byte)7), new Trigger((byte)8)
	};
	/**
	 * Upper bound of the runTriggers scan, fixed at the nine triggers.
	 */
	private int triggerCount = triggers.length;
	/**
	 * Maps an actor's animType to its index in script_Sprite, so animType values must stay below
	 * 45. A cleared entry is 0, which is also the valid index of the first sprite.
	 */
	public static byte[] script_Sprite_Seq = new byte[45];
	/**
	 * Script-controlled actors in insertion order; the positions must agree with
	 * script_Sprite_Seq.
	 */
	public static Vector script_Sprite = new Vector();
	/**
	 * waitTalk is set when a runTriggers scan finds nothing to run and by runBranch, and
	 * clearFlags resets it. flagLock is set by the e command, by several scene effects and by
	 * panCamera.
	 */
	public  boolean waitTalk = false, flagLock = false;
	public  boolean flagTalk;//布尔值决定对话框绘制
	/**
	 * animType of the NPC in conversation, set by selectSprite; 0 means none, and clearFlags and
	 * startText reset it.
	 */
	public  byte talkNpcType = 0;
	/**
	 * Latched by drawActive when the selected NPC reports talking; only closeNpcTalk clears it, so
	 * the NPC box stays up until then.
	 */
	public  boolean flagNpcTalk = false;
	private String systemText;//对话信息

	/**
	 * Inserts quests 9 to 16; resetTriggers calls this after wiping Quest.slots so these quests
	 * exist before any k command sets their state.
	 */
	public final void addTasks()
	{
		addTask((byte)9);
		addTask((byte)10);
		addTask((byte)11);
		addTask((byte)12);
		addTask((byte)13);
		addTask((byte)14);
		addTask((byte)15);
		addTask((byte)16);
	}

	/**
	 * Idle means no dialog, help prompt or scene effect is open and the shared script position is
	 * at 0 or 1.
	 */
	public final boolean isIdle()
	{
		if (GameMap.scriptEngine.dialog != null || 
			GameMap.scriptEngine.prompt != null||
			GameMap.scriptEngine.sceneEffect != null)
			return false;
		if (eventIndex != 0 && eventIndex != 1)
			return false;
		return true;
	}

	private void markWaiting()
	{
		waitTalk = true;
	}

	/**
	 * Returns the stage of trigger 0 to 8; any other id throws from the array access.
	 */
	public final byte getTriggerState(byte trigger_id)
	{
		return triggers[trigger_id].stage;
	}

	/**
	 * Two-step lookup: animType to list index through script_Sprite_Seq, then the actor at that
	 * index. A type whose entry was cleared resolves to the first sprite in the list.
	 */
	private static Actor getSprite(byte actor_type)
	{
		return (Actor)script_Sprite.elementAt(script_Sprite_Seq[actor_type]);
	}

	/**
	 * Removing an element shifts every later sprite down one slot, so each of their map entries is
	 * decremented to keep lookups valid. Example: types A, B, C at indices 0, 1, 2; removing B
	 * moves C to index 1, its entry goes from 2 to 1, and B's entry is zeroed.
	 */
	private static void removeSprite(byte actor_type)
	{
		System.out.println("start remove----------------------------------------");

		script_Sprite.removeElementAt(script_Sprite_Seq[actor_type]);
		int size = script_Sprite.size();
		if (script_Sprite_Seq[actor_type] < size)
			for (int i = script_Sprite_Seq[actor_type]; i < size; i++)
			{
				Actor tmpSprite_i = (Actor)script_Sprite.elementAt(i);
				script_Sprite_Seq[tmpSprite_i.animType]--;
				System.out.println("script_Sprite.getType() ====" + tmpSprite_i.animType);
				System.out.println("script_Sprite_Seq[script_Sprite.getType()] ====" + script_Sprite_Seq[tmpSprite_i.animType]);
			}
		// Zeroed last, because the loop above needs the old index as its start.
		script_Sprite_Seq[actor_type] = 0;
	}
	
	/**
	 * Stream layout: one signed byte for the script count, then that many modified-UTF strings,
	 * each cut into commands by parseCommand. hasScript is set before the loop, so an IOException
	 * part-way leaves it true with later slots of evtScript still null.
	 */
	public final void readScript(DataInputStream in)
	{
		try {
			hasScript =false;
			triggerNum = in.readByte();
			System.out.println("triggerNum = " +triggerNum);
			evtScript = new String[triggerNum][];
			if (triggerNum > 0) hasScript = true;
			for (int iidx = 0; iidx < triggerNum; iidx++)
			{
				parseCommand(in.readUTF(), iidx);
			}
		}catch (IOException localIOException)
		{
			localIOException.printStackTrace();
		}
	}

	//分离事件脚本
	private void parseCommand(String strScript, int event_id)
	{
		// Cuts a script at each ')' and keeps the ')' in the piece, so "a(1,hi)c(3)" becomes
		// "a(1,hi)" and "c(3)". Characters after the last ')' never reach a piece and are dropped,
		// and spacing between commands stays at the front of the next piece.
		System.out.println("copying cmd ====");
		Vector parsedTokens = new Vector();
		String strTmp_frag = "";
		int idx;
		for (idx = 0; idx < strScript.length(); idx++)
		{
			if (strScript.substring(idx, idx+1).equals(")"))
			{
				strTmp_frag += strScript.substring(idx, idx+1);//片段末尾加上右括号
				parsedTokens.addElement(strTmp_frag);
				strTmp_frag = "";
			}
			else strTmp_frag += strScript.substring(idx, idx +1);
		}
		
		// The loop ends with idx equal to the length, so the collected pieces are always copied
		// into this script's row.
		if (idx>= strScript.length())
		{
			int cmd_length = parsedTokens.size();
			evtScript[event_id] = new String[cmd_length];
			for (int iidx = 0; iidx < cmd_length; iidx++)
			{
				evtScript[event_id][iidx] = (String)parsedTokens.elementAt(iidx);
				
				System.out.println("event_id=" + event_id + "   j=" + iidx +"    "+ evtScript[event_id][iidx]);
			}
		}
	}

	/**
	 * Fills m_strArray from strScript: text before '(' is the name, each ',' closes an argument
	 * and ')' closes the last one and returns. Example: "f(28,16,0)" gives name "f" and arguments
	 * "28", "16", "0"; "u()" gives name "u" and an empty first argument. Commas inside an argument
	 * always split it, because there is no quoting.
	 */
	private void parseCurrentCommand()//正在解析的事件脚本
	{
		// Set before scanning so drawFrame starts acting on this command from the next draw.
		flagScript = true;//事件脚本开关
		startTime = System.currentTimeMillis();
		int argStart = 0, paramIndex = 1;
		for (int pos = parsePos; pos < strScript.length(); pos++)
		{
			if (strScript.substring(pos, pos+1).equals("("))//左括号后为参数
			{
				argStart = pos + 1;
				m_strArray[0] = strScript.substring(parsePos, pos);//事件脚本中左括号前的信息
			}
			else if (strScript.substring(pos, pos+1).equals(","))//参数的分割符
			{
				m_strArray[(paramIndex)] = strScript.substring(argStart, pos);
				argStart = pos + 1;
				paramIndex++;
			}
			else if (strScript.substring(pos, pos+1).equals(")"))
			{
				m_strArray[(paramIndex)] = strScript.substring(argStart, pos);
				parsePos = 0;
				return;
			}
		}
	}

	/**
	 * Drops the dialog and help prompt and ends the current command; any scene effect is left
	 * alone, so callers release it first.
	 */
	public final void resetState()
	{
		dialog = null;
		prompt = null;
		clearFlags();
		if (GameMap.player.talking)GameMap.player.talking = false;
	}

	/**
	 * Ends an NPC conversation. NPC type 41 opens menu 0, 1 or 2 only on maps "18", "10" or "23",
	 * and type 30 opens menu 3 on any map. talkNpcType is cleared after these tests because they
	 * read it.
	 */
	public final void closeNpcTalk()
	{
		flagNpcTalk = false;
		if (GameMap.scriptEngine.talkNpcType == 41)
		{
			if (GameMap.mapName.equals("18"))
			{
				GameMap.openMenu((byte)0);
			}
			else
			if (GameMap.mapName.equals("10"))
			{
				GameMap.openMenu((byte)1);
			}
			else
			if (GameMap.mapName.equals("23"))
			{
				GameMap.openMenu((byte)2);
			}
		}
		else
		if (GameMap.scriptEngine.talkNpcType == 30) GameMap.openMenu((byte)3);
		talkNpcType = 0;
		dialog = null;
		if (GameMap.player.talking) GameMap.player.talking = false;
	}

	/**
	 * The single command-finished signal: drawFrame stops dispatching, the waiting flag drops and
	 * any NPC selection is dropped, so drawActive stops drawing NPC talk.
	 */
	private void clearFlags()
	{
		flagScript = false;
		if (waitTalk) waitTalk = false;
		if (talkNpcType != 0) talkNpcType = 0;
	}

	/**
	 * Runs at most one command per call. Triggers 0 to 8 are scanned in order, with 6 skipped, and
	 * the first unfinished trigger whose check passes gets its script's command at eventIndex
	 * parsed. Example: a script of 3 commands at eventIndex 2 runs its third command, then wraps
	 * eventIndex to 0. A trigger that is not repeating is reset at that point and the player is
	 * stopped.
	 */
	public final void runTriggers()
	{
		for (int event_iter = 0; event_iter < triggerCount; event_iter++)
		{
			if ((event_iter == 6)){
			}
			else{
				if ((!triggers[event_iter].finished) && (triggers[event_iter].check()))
				{
					String tmp_strScript = evtScript[triggers[event_iter].getCmdID()][eventIndex];
					System.out.println("tmp_strScript=" + tmp_strScript);
					strScript = tmp_strScript;
					parseCurrentCommand();
					if (eventIndex < evtScript[triggers[event_iter].getCmdID()].length - 1)
					{
						eventIndex++;
					}
					else{
						eventIndex = 0;
						if ((!triggers[event_iter].isRepeating() ))//1次性事件
						{
							triggers[event_iter].reset();
							GameMap.stopPlayer();
						}
					}
					return;
				}
				// Reached only on the last index after no trigger matched, because a match returns
				// first.
				if (event_iter == triggerCount - 1 && !waitTalk) markWaiting();
			}
		}
	}

	/**
	 * Empties the script sprite list, its index map and the loaded scripts. Trigger objects are
	 * untouched; resetTriggers handles those.
	 */
	public final void clearAll()
	{
		script_Sprite.removeAllElements();
		for (int idx = 0; idx < script_Sprite_Seq.length; idx++)
			script_Sprite_Seq[idx] = 0;
		clearFlags();
		evtScript = null;
		eventIndex = 0;
		hasScript = false;
		triggerNum = 0;
	}

	/**
	 * Called per frame. It first draws trigger markers, then, while a command is open, runs its
	 * handler once per frame; many handlers finish only when a condition holds. NPC talk and
	 * system text are drawn last so they sit on top.
	 */
	public final void drawFrame(Graphics g)//绘制脚本中的事件
	{
		g.setColor(0);
		g.setClip(0, 0, Resources.screenWidth, Resources.screenHeight);
		drawTriggers(g);
		if (flagScript)
		{
			if (m_strArray[0].equals("a"))
			{
				// a: dialog spoken by actor type in argument 1 with the text in argument 2.
				drawDialogFor(Byte.parseByte(m_strArray[1]), m_strArray[2], g);
			}
			else
			if (m_strArray[0].equals("b"))
			{
				// b: condition check selected by mode and id; see runBranch.
				runBranch(g, Byte.parseByte(m_strArray[1]), Byte.parseByte(m_strArray[2]));
			}
			else
			if (m_strArray[0].equals("c"))
			{
				// c: jump the script position to argument 1 and finish.
				setEventIndex(Byte.parseByte(m_strArray[1]));
			}
			else
			if (m_strArray[0].equals("d"))
			{
				runScene(m_strArray[1], g);
			}
			else
			if (m_strArray[0].equals("e"))
			{
				setCameraFlag(m_strArray[1]);
			}
			else
			if (m_strArray[0].equals("f"))
			{
				// f: shift an actor by pixel offsets and finish at once.
				moveSprite(Byte.parseByte(m_strArray[1]), Integer.parseInt(m_strArray[2]), Integer.parseInt(m_strArray[3]));
			}
			else
			if (m_strArray[0].equals("g"))
			{
				setSpriteAction(Byte.parseByte(m_strArray[1]), Byte.parseByte(m_strArray[2]), Byte.parseByte(m_strArray[3]));
			}
			else
			if (m_strArray[0].equals("h"))
			{
				// h: hold the script until the given milliseconds have passed since parsing.
				waitMillis(Integer.parseInt(m_strArray[1]));
			}
			else
			if (m_strArray[0].equals("i"))
			{
				// i: map change to argument 1 at column and row; the black fill covers this frame
				// and the early return skips NPC and text drawing.
				int col = Integer.parseInt(m_strArray[2]);
				int row = Integer.parseInt(m_strArray[3]);
				travelTo(m_strArray[1], col, row);
				g.setColor(0);
				g.fillRect(0, 0, 360, 360);
				return;
			}
			else
			if (m_strArray[0].equals("j"))
			{
			}
			else
			if (m_strArray[0].equals("k"))
			{
				// k: argument 1 names the kind, argument 2 the id, argument 3 the count.
				byte id = Byte.parseByte(m_strArray[2]);
				int count = Integer.parseInt(m_strArray[3]);
				addTaskOrItem(m_strArray[1], id, count);
			}
			else
			if (m_strArray[0].equals("l"))
			{
				byte id = Byte.parseByte(m_strArray[2]);
				int counts = Integer.parseInt(m_strArray[3]);
				// l: remove an item or quest by id.
				removeItemOrTask(m_strArray[1], id);
			}
			else
			if (m_strArray[0].equals("m"))
			{
			}
			else
			if (m_strArray[0].equals("n"))
			{
				// n: show help prompt with the given id.
				showHelp(g, Byte.parseByte(m_strArray[1]));
			}
			else
			if (m_strArray[0].equals("o"))
			{
				int x = Integer.parseInt(m_strArray[1]);
				int y = Integer.parseInt(m_strArray[2]);
			}
			else if (m_strArray[0].equals("p"))
			{
				// p: wait until the boss-killed flag is set.
				waitBossDefeated();
			}
			else
			if (m_strArray[0].equals("q"))
			{
			}
			else
			if (m_strArray[0].equals("r"))
			{
				// r: scroll the view toward an actor.
				panCamera(Byte.parseByte(m_strArray[1]));
			}
			else
			if ((!m_strArray[0].equals("s")) && !m_strArray[0].equals("t")){if (m_strArray[0].equals("u"))
				{
					// u: restart the player and finish.
					restorePlayer();
				}
				else
				if (m_strArray[0].equals("v")){
				}
				else
				if (m_strArray[0].equals("w"))
				{
					// w: wait until the actor reaches a column or row; argument 2 names the axis
					// as "x" or "y".
					byte actor_type = Byte.parseByte(m_strArray[1]);
					int target = Integer.parseInt(m_strArray[3]);
					waitSpritePosition(actor_type, m_strArray[2], target);
				}
				else
				if (m_strArray[0].equals("x")){
				}
				else
				if (m_strArray[0].equals("y"))
				{
					// y: put an actor on a tile and finish.
					placeSprite(Byte.parseByte(m_strArray[1]), Integer.parseInt(m_strArray[2]), Integer.parseInt(m_strArray[3]));
				}
				else
				if (m_strArray[0].equals("z"))
				{
					// z: deleteSprite does not end the command itself, so the flags are cleared
					// here.
					deleteSprite(Byte.parseByte(m_strArray[1]));
					clearFlags();
				}
			}
		}
		// Runs after the command handler, so a branch check in this frame sees an NPC's talking
		// flag before drawActive consumes it.
		drawActive(g);
		drawText(g);
	}

	/**
	 * Restarts the player and finishes the command.
	 */
	private void restorePlayer()
	{
		GameMap.player.restart();
		clearFlags();
	}

	/**
	 * Opens a system text box, puts a non-manual player back into action 0, clears held keys and
	 * cancels NPC selection. The text is applied only when drawText builds a new dialog, that is,
	 * while dialog is null.
	 */
	public final void startText(String text)
	{
		flagTalk = true;
		systemText = text;
		if (GameMap.player.aiMode != 0)
		{
			GameMap.player.changeAction(0, GameMap.player.getFacing());
		}
		
		GameMap.player.resetKeys();
		if (GameMap.scriptEngine.talkNpcType != 0)
			GameMap.scriptEngine.talkNpcType = 0;
	}

	/**
	 * Nulling dialog makes the next text or talk build a fresh box.
	 */
	public final void stopText()
	{
		flagTalk = false;
		systemText = null;
		dialog = null;
	}

	/**
	 * Builds the box on first draw with its arrow hidden and paints it at a fixed position; each
	 * frame the player is held in action 0 if not under manual control.
	 */
	private void drawText(Graphics g)
	{
		if (!flagTalk) return;
		if (dialog == null)
		{
			dialog = new TypewriterDialog();
			dialog.setText(systemText);
			dialog.hideArrow();
			System.out.println("2222222222222222222222222222222");
		}
		dialog.paint(g,100, 152);
		if (GameMap.player.aiMode != 0)
			GameMap.player.changeAction(0, GameMap.player.getFacing());
	}

	/**
	 * The selected NPC's talking flag is latched into flagNpcTalk and reset, so the box keeps
	 * drawing on later frames after the actor's flag is gone.
	 */
	private void drawActive(Graphics g)
	{
		if (talkNpcType == 0) return;
		Actor npc = getSprite(talkNpcType);
		if (npc.talking)
		{
			flagNpcTalk = true;
			npc.talking = false;
		}
		if (flagNpcTalk) drawNpcTalk(npc, g);
		if (GameMap.player.aiMode != 0) GameMap.player.changeAction(0, GameMap.player.getFacing());
	}

	/**
	 * Records the NPC the player engaged and turns the minimap off; drawActive and closeNpcTalk
	 * key off this value.
	 */
	public static void selectSprite(Actor npc)
	{
		GameMap.scriptEngine.talkNpcType = npc.animType;
		GameMap.showMinimap = false;
	}

	/**
	 * Only the exact first label locks; any other value unlocks. The e command finishes in the
	 * same call.
	 */
	private void setCameraFlag(String mode)
	{
		if (mode.equals("关闭镜头随主")) {
			flagLock = true;
		} else {
			flagLock = false;
		}
		clearFlags();
	}

	/**
	 * Marks waiting, then runs the check for mode 0 (main story) or 1 to 8 (quests 9 to 16). A
	 * check ends the command only when its condition holds, so b repeats every frame until then;
	 * an unknown mode leaves it open.
	 */
	private void runBranch(Graphics g, byte check_mode, byte id)
	{
		if (!waitTalk) markWaiting();
		switch (check_mode) {
		case 0:
			checkMainStory(id);
			break;
		case 1:
			checkQuest9(id);
			break;
		case 2:
			checkQuest10(id);
			break;
		case 3:
			checkQuest11(id);
			break;
		case 4:
			checkQuest12(id);
			break;
		case 5:
			checkQuest13(id);
			break;
		case 6:
			checkQuest14(id);
			break;
		case 7:
			checkQuest15(id);
			break;
		case 8:
			checkQuest16(id);
			break;
		}
		if (GameMap.player.talking) GameMap.player.talking = false;
	}

	/**
	 * Id 0 waits for NPC 29 to be talked to. Id 1 waits for quest 16 to reach state 2. Id 2 waits
	 * for talk and needs at least one free bag slot; if there is none, a notice is shown and the
	 * talk flag is already spent, so the player must talk again. Other ids never finish.
	 */
	private void checkQuest16(byte id) {
		switch (id) {
		case 0:
			if (getSprite((byte)29).talking)
			{
				getSprite((byte)29).talking = false;
			}
			else return;
			break;
		case 1:
			if (Quest.find((byte)16).state == 2) break; return;
		case 2:
			if (getSprite((byte)29).talking) {
				getSprite((byte)29).talking = false;
				if (Item.freeSlots() < 1) {
					GameMap.scriptEngine.startText("\u82F1\u96C4\uFF0C\u5305\u88F9\u5269\u4F59\u7A7A\u95F4\u4E0D\u8DB3\uFF0C\u8BF7\u7ACB\u523B\u6574\u7406\u540E\u518D\u6765\u4EA4\u4E88\u4EFB\u52A1\uFF01");
					return;}
				break;
			} return;
		default:
			return;
		}
		clearFlags();
	}

	/**
	 * Same pattern as quest 16, using NPC 28, quest 15 and one free slot.
	 */
	private void checkQuest15(byte id) {
		switch (id) {
			case 0:
				if (getSprite((byte)28).talking)
				{
					getSprite((byte)28).talking = false;
				}
				else return;
				break;
			case 1:
				if (Quest.find((byte)15).state == 2) break; return;
			case 2:
				if (getSprite((byte)28).talking) {
					getSprite((byte)28).talking = false;
					if (Item.freeSlots() < 1) {
						GameMap.scriptEngine.startText("\u82F1\u96C4\uFF0C\u5305\u88F9\u5269\u4F59\u7A7A\u95F4\u4E0D\u8DB3\uFF0C\u8BF7\u7ACB\u523B\u6574\u7406\u540E\u518D\u6765\u4EA4\u4E88\u4EFB\u52A1\uFF01");
						return;}
					break;
				} return;
			default:
				return;
			}
			clearFlags();
	}

	/**
	 * Ids 0 and 1 finish when NPC 40 or NPC 38 is talked to; a break here just leaves the switch
	 * without finishing. Id 2 never finishes, and id 3 waits for NPC 40 again.
	 */
	private void checkQuest14(byte id) {
		switch (id) {
		case 0:
			if (!getSprite((byte)40).talking) break;
			getSprite((byte)40).talking = false;
			clearFlags();
			return;
		case 1:
			if (!getSprite((byte)38).talking) break;
			getSprite((byte)38).talking = false;
			clearFlags();
			return;
		case 2:
			return;
		case 3:
			if (!getSprite((byte)40).talking) return;
			getSprite((byte)40).talking = false;
			clearFlags();}
	}

	/**
	 * Id 0 and id 2 wait for talk with NPC 28; id 1 waits for quest 13 to reach state 2.
	 */
	private void checkQuest13(byte id)
	{
		switch (id) {
		case 0:
			if (!getSprite((byte)28).talking) break;
			getSprite((byte)28).talking = false;
			clearFlags();
			return;
		case 1:
			if (!(Quest.find((byte)13).state == 2)) break;
			clearFlags();
			return;
		case 2:
			if (!getSprite((byte)28).talking) return;
			getSprite((byte)28).talking = false;
			clearFlags();
		}
	}

	/**
	 * Same pattern as quest 16, using NPC 23 and quest 12 but requiring two free slots.
	 */
	private void checkQuest12(byte id)
	{
		switch (id) {
		case 0:
			if (getSprite((byte)23).talking)
			{
				getSprite((byte)23).talking = false;
			}
			else return;
			break;
		case 1:
			if (Quest.find((byte)12).state == 2) break;return; 
		case 2:
			if (getSprite((byte)23).talking) {
				getSprite((byte)23).talking = false;
				if (Item.freeSlots() < 2) {
					GameMap.scriptEngine.startText("\u82F1\u96C4\uFF0C\u5305\u88F9\u5269\u4F59\u7A7A\u95F4\u4E0D\u8DB3\uFF0C\u8BF7\u7ACB\u523B\u6574\u7406\u540E\u518D\u6765\u4EA4\u4E88\u4EFB\u52A1\uFF01");
					return;}
				break;
			}
			return;
		default:
			return;
		}
		clearFlags();
	}

	/**
	 * Same pattern, using NPC 27 and quest 11, with two free slots.
	 */
	private void checkQuest11(byte id) {
		switch (id) {
		case 0:
			if (getSprite((byte)27).talking)
			{
				getSprite((byte)27).talking = false;
			}
			else return;
			break;
		case 1:
			if (Quest.find((byte)11).state == 2) break;return; 
		case 2:
			if (getSprite((byte)27).talking) {
				getSprite((byte)27).talking = false;
				if (Item.freeSlots() < 2) {
					GameMap.scriptEngine.startText("\u82F1\u96C4\uFF0C\u5305\u88F9\u5269\u4F59\u7A7A\u95F4\u4E0D\u8DB3\uFF0C\u8BF7\u7ACB\u523B\u6574\u7406\u540E\u518D\u6765\u4EA4\u4E88\u4EFB\u52A1\uFF01");
					return;}
				break;
			}
			return;
		default:
			return;
		}
		clearFlags();
	}

	/**
	 * Same pattern, using NPC 23 and quest 10, with two free slots.
	 */
	private void checkQuest10(byte id) {
		switch (id) {
		case 0:
			if (getSprite((byte)23).talking)
			{
				getSprite((byte)23).talking = false;
			}
			else return;
			break;
		case 1:
			if (Quest.find((byte)10).state == 2) break;return; 
		case 2:
			if (getSprite((byte)23).talking) {
				getSprite((byte)23).talking = false;
				if (Item.freeSlots() < 2) {
					GameMap.scriptEngine.startText("\u82F1\u96C4\uFF0C\u5305\u88F9\u5269\u4F59\u7A7A\u95F4\u4E0D\u8DB3\uFF0C\u8BF7\u7ACB\u523B\u6574\u7406\u540E\u518D\u6765\u4EA4\u4E88\u4EFB\u52A1\uFF01");
					return;}
				break;
			}
			return;
		default:
			return;
		}
		clearFlags();
	}

	/**
	 * Ids 0 and 2 wait for talk with NPC 27. Id 1 waits for NPC 28 and then sets quest 9 to state
	 * 2 directly.
	 */
	private void checkQuest9(byte id)
	{
		switch (id) {
		case 0:
			if (getSprite((byte)27).talking)
			{
				getSprite((byte)27).talking = false;
				clearFlags();
			}
			return; 
		case 1:
			if (getSprite((byte)28).talking)
			{
				getSprite((byte)28).talking = false;
				Quest.find((byte)9).state = 2;
				clearFlags();
			}
			return; 
		case 2:
			if (getSprite((byte)27).talking) {
				getSprite((byte)27).talking = false;
				clearFlags();
			}
			return;
		}
	}

	/**
	 * Main story gates by id. Each case tests its condition again every frame and ends the command
	 * only once it holds. Ids not listed, such as 0 and 6, never finish.
	 */
	private void checkMainStory(byte id)
	{
		switch (id) {
		case 1:
			// Waits until the player is back under manual control, then ends the loading state.
			if (GameMap.player.aiMode == 0)
			{
				GameMap.loading = false;
				clearFlags();
			}
			return;
		case 2:
			if (!(getSprite((byte)28)).stationary)
				(getSprite((byte)28)).stationary = true;
			clearFlags();
			return;
		case 3:
			if ((getSprite((byte)28)).talking)
			{
				// With the first shortcut item present but used up, the script jumps to command 4;
				// setEventIndex also finishes this command.
				if (DialogManager.shortcutItems[0] != null && DialogManager.shortcutItems[0].count == 0)
					setEventIndex((byte)4);
				(getSprite((byte)28)).talking = false;
				clearFlags();
			}
			return;
		case 4:
			if (!(getSprite((byte)28)).stationary)
				(getSprite((byte)28)).stationary = true;
			// Sets the script to command 4 and restarts the player once quest 0 has a count; a
			// talk with NPC 28 in the same frame also finishes.
			if (Quest.find((byte)0).count >= 1)
			{
				setEventIndex((byte)4);
				GameMap.player.restart();
				clearFlags();
			}
			if ((getSprite((byte)28)).talking)
			{
				(getSprite((byte)28)).talking = false;
				clearFlags();
			}
			return;
		case 5:
			if (Quest.find((byte)0).state == 2) clearFlags();
			return;
		case 7:
			// Places the player only when the named map is loaded, so the command waits across a
			// map change.
			if (GameMap.getMapName().equals("06"))
			{
				placeSpriteAt((byte)1, (byte)0, (byte)1, 12, 11);
				clearFlags();
			}
			return;
		case 8: if ((getSprite((byte)21)).talking)
			{
				(getSprite((byte)21)).talking = false;
				clearFlags();
			}
			return;
		case 9:
			if ((getSprite((byte)25)).talking)
			{
				(getSprite((byte)25)).talking = false;
				clearFlags();
			}
			return;
		case 10:
			// Converts the player's base point to tiles. Example with 16-pixel tiles: baseX 390
			// gives column 24 and baseY 250 gives row 15, so the column is 24 and the row falls in
			// 13 to 18 inclusive, and control returns to the player with keys cleared.
			int x = GameMap.player.baseX / GameMap.getTileWidth();
			int y = GameMap.player.baseY / GameMap.getTileHeight();
			if (x != 24) return;
			if ((y< 13) || (y > 18)) return;
			GameMap.player.aiMode = 0;
			GameMap.player.resetKeys();
			clearFlags();
			return;
		case 11:
			if (GameMap.getMapName().equals("02"))
			{
				placeSpriteAt((byte)1, (byte)0, (byte)0, 13, 13);
				placeSpriteAt((byte)14, (byte)0, (byte)1, 13, 17);
				
				clearFlags();
			}
			return;
		case 12:
			if ((getSprite((byte)20)).talking)
			{
				(getSprite((byte)20)).talking = false;
				clearFlags();
			}
			return;
		case 13:
			if ((getSprite((byte)22)).talking)
			{
				(getSprite((byte)22)).talking = false;
				clearFlags();
			}
			return;
		case 14:
			if (Quest.find((byte)6).state == 2) clearFlags();
			return;
		case 15:
			if ((getSprite((byte)22)).talking)
			{
				(getSprite((byte)22)).talking = false;
				clearFlags();
			}
			return;
		case 16:
			if (GameMap.getMapName().equals("09"))
			{
				placeSpriteAt((byte)1, (byte)0, (byte)1, 11, 9);
				clearFlags();
			}
			return;
		case 17:
			// Finishes once the boss-killed flag is set.
			if (Actor.bossKilled) clearFlags();
			return;
		case 18:
			if ((getSprite((byte)22)).talking)
			{
				(getSprite((byte)22)).talking = false;
				clearFlags();
			}
		}
	}

	/**
	 * runTriggers reads evtScript[..][eventIndex] next, so after c(4) the next command run is
	 * index 4 of the current script.
	 */
	private void setEventIndex(byte index)
	{
		eventIndex = index;
		clearFlags();
	}

	/**
	 * Type 1 is the player; other types come from the script list. The x test subtracts half a
	 * tile before dividing, which matches placeSprite's centred x: with 16-pixel tiles, baseX 200
	 * gives (200 - 8) / 16 = 12. On arrival the actor is set to action 0 facing its current way.
	 */
	private void waitSpritePosition(byte actor_type, String axis, int target)
	{
		Actor sprite;
		if (actor_type == 1) sprite = GameMap.player;
		else sprite = getSprite(actor_type);
		if (axis.equals("x"))
		{
			if ((sprite.baseX - GameMap.getTileWidth() / 2) / GameMap.getTileWidth() == target)
			{
				sprite.changeAction(0, sprite.getFacing());
				clearFlags();
			}
			return;
		}
		if (axis.equals("y"))
		{
			if (sprite.baseY / GameMap.getTileHeight()== target)
			{
				sprite.changeAction(0, sprite.getFacing());
				clearFlags();
			}
		}
	}

	/**
	 * Offsets are in pixels and added to the base point; the command finishes at once.
	 */
	private void moveSprite(byte actor_type, int x_off, int y_off)
	{
		Actor sprite;
		if (actor_type == 1) sprite = GameMap.player;
		else sprite = getSprite(actor_type);
		sprite.setX(sprite.baseX + x_off);
		sprite.setY(sprite.baseY + y_off);
		clearFlags();
	}

	/**
	 * Each label builds its SplashScreen once, paints it every frame until it reports finished or
	 * faded out, then releases and nulls it and finishes the command. Nulling lets the same label
	 * start a new effect next time.
	 */
	private void runScene(String scene_label, Graphics g)
	{
		if (scene_label.equals("白屏渐没"))
		{
			flagLock = true;
			if (sceneEffect == null) sceneEffect = new SplashScreen((byte)1);
			if (sceneEffect.finished)
			{
				flagLock = false;
				sceneEffect.release();
				sceneEffect = null;
				clearFlags();
			}
			else
			{
				sceneEffect.paint(g);
				// During this effect the player is stopped each frame once trigger 0 has reached
				// stage 16.
				if (getTriggerState((byte)0) >= 16)
				{
					GameMap.stopPlayer();
				}
			}
		}
		else{
			if (scene_label.equals("序章"))
			{
				System.out.println("setScene =========== " + scene_label);
				if (sceneEffect == null)
				{
					flagLock = true;
					sceneEffect = new SplashScreen((byte)2);
					sceneEffect.showText("魔王被封锁在晶石之中，英雄的灵魂永远守护着这座被诅咒的地下城。", true);
					System.out.println("script use magic 基督启示=========== ");
					// Granted when the effect is created, so it happens once per play of this
					// scene.
					GameMap.player.learnMagic(21);
				}
				if (!sceneEffect.finished)
				{
					GameMap.stopPlayer();
					sceneEffect.paint(g);
				}
				else
				{
					g.setColor(0);
					g.fillRect(0, 0, 360, 360);
					flagLock = false;
					sceneEffect.release();
					sceneEffect = null;
					clearFlags();
				}
			}
			else
			if (scene_label.equals("黑幕"))
			{
				if (sceneEffect == null) sceneEffect = new SplashScreen((byte)4);
				if (sceneEffect.finished)
				{
					sceneEffect.release();
					sceneEffect = null;
					clearFlags();
				}
				else
				{
					sceneEffect.paint(g);
					// While fading in, actors are placed again every frame; repeated placement
					// lands on the same tiles, so the repeats are harmless.
					if (sceneEffect.fadingIn) {
						placeSpriteAt((byte)1, (byte)0, (byte)0, 29, 11);
						placeSpriteAt((byte)20, (byte)0, (byte)0, 29, 12);
						placeSpriteAt((byte)31, (byte)0, (byte)3, 29, 16);
						placeSpriteAt((byte)32, (byte)0, (byte)2, 30, 18);
						placeSpriteAt((byte)33, (byte)0, (byte)2, 32, 17);
						// Sound state 0 is set alongside the repositioning.
						GameCanvas.soundState = 0;
					}
				}
			}
			else if (scene_label.equals("黑幕2"))
			{
				if (sceneEffect == null) sceneEffect = new SplashScreen((byte)4);

				if (sceneEffect.finished)
				{
					sceneEffect.release();
					sceneEffect = null;
					clearFlags();
				}
				else
				{
					sceneEffect.paint(g);
					if (sceneEffect.fadingIn)
						placeSpriteAt((byte)1, (byte)0, (byte)0, 31, 16);
				}
			}
			else if (scene_label.equals("黑幕3"))
			{
				if (sceneEffect == null) sceneEffect = new SplashScreen((byte)4);
				if (sceneEffect.finished)
				{
					sceneEffect.release();
					sceneEffect = null;
					clearFlags();
				}
				else
				{
					sceneEffect.paint(g);
					if (sceneEffect.fadingIn)
					{
						placeSpriteAt((byte)1, (byte)0, (byte)1, 12, 11);
						placeSpriteAt((byte)15, (byte)0, (byte)0, 12, 9);
					}
				}
			}
			else if (scene_label.equals("黑幕4"))
			{
				if (sceneEffect == null) sceneEffect = new SplashScreen((byte)4);
				if (sceneEffect.finished)
				{
					sceneEffect.release();
					sceneEffect = null;
					clearFlags();
				}
				else
				{
					sceneEffect.paint(g);
					if (sceneEffect.fadingIn)
						deleteSprite((byte)28);
				}
			}
			else if (scene_label.equals("黑幕5"))
			{
				if (sceneEffect == null) sceneEffect = new SplashScreen((byte)4);
				if (sceneEffect.finished)
				{
					sceneEffect.release();
					sceneEffect = null;
					clearFlags();
				}
				else
				{
					sceneEffect.paint(g);
					if (sceneEffect.fadingIn)
						deleteSprite((byte)20);
				}
			}
			else
			if (scene_label.equals("黑幕显字1"))
			{
				if (sceneEffect == null)
				{
					sceneEffect = new SplashScreen((byte)5);
					sceneEffect.showText("\u4f60\u76ee\u7779\u4e86\u77ee\u4eba\u4eec\u60e8\u65e0\u4eba\u9053\u7684\u5c60\u6740\u4e0e\u5012\u5728\u8840\u6cca\u4e4b\u4e2d\u7684\u4eb2\u4eba\u3002\u6628\u65e5\u7684\u6e29\u99a8\u77ac\u95f4\u6210\u4e3a\u4e00\u7247\u706b\u6d77\u3002\u707e\u96be\u7ec8\u5c06\u8fc7\u53bb\uff0c\u800c\u901d\u53bb\u7684\u751f\u547d\u5219\u65e0\u6cd5\u633d\u56de\u3002", true);
				}
				// These text-on-black variants end on fadedOut and close through resetState, which
				// also drops the dialog and prompt; the black fill covers the last frame.
				if (sceneEffect.fadedOut)
				{
					sceneEffect.release();
					sceneEffect = null;
					resetState();
					g.setColor(0);
					g.fillRect(0, 0, 360, 360);
				}
				else{
					sceneEffect.paint(g);
					
				}
			}
			else
			if (scene_label.equals("CG"))
			{
				if (sceneEffect == null)
				{
					sceneEffect = new SplashScreen((byte)6);
					sceneEffect.showText("\u5669\u68a6\u867d\u7136\u8fc7\u53bb\uff0c\u5728\u4f60\u5185\u5fc3\u5374\u4f9d\u7136\u5145\u6ee1\u6050\u60e7\u3002\u6b63\u662f\u5982\u6b64\uff0c\u6bcf\u5f53\u4eba\u4eec\u7edd\u671b\u7740\u60f3\u8981\u653e\u5f03\u7684\u65f6\u523b\uff0c\u4ecd\u4f1a\u53d1\u73b0\u9762\u524d\u7684\u9053\u8def\u5e76\u4e0d\u662f\u7ec8\u70b9\u3002", false);
					// Switches to sound 11 and sets sound state 2 once, when the effect is
					// created.
					GameCanvas.changeSound(11);
					GameCanvas.soundState = 2;
				}
				if (!sceneEffect.finished)
				{
					sceneEffect.paint(g);
				}
				else
				{
					g.setColor(0);
					g.fillRect(0, 0, 360, 360);
					sceneEffect.release();
					sceneEffect = null;
					clearFlags();
				}
			}
			else if (scene_label.equals("黑幕3"))
			{

				if (sceneEffect == null) sceneEffect = new SplashScreen((byte)4);
				if (sceneEffect.finished)
				{
					sceneEffect.release();
					sceneEffect = null;
					clearFlags();
				}
				else
				{

					sceneEffect.paint(g);
					if (sceneEffect.fadingIn)
						deleteSprite((byte)20);
				}
			}
			else if (scene_label.equals("黑幕4"))
			{

				if (sceneEffect == null) sceneEffect = new SplashScreen((byte)4);
				if (sceneEffect.finished)
				{

					sceneEffect.release();
					sceneEffect = null;
					clearFlags();
				}
				else
				{
					sceneEffect.paint(g);
					if (sceneEffect.fadingIn)
						deleteSprite((byte)28);
				}
			}
			else if (scene_label.equals("黑幕5"))
			{
				if (sceneEffect == null) sceneEffect = new SplashScreen((byte)4);
				if (sceneEffect.finished)
				{
					sceneEffect.release();
					sceneEffect = null;
					clearFlags();
				}
				else
				{
					sceneEffect.paint(g);
					if (sceneEffect.fadingIn)
					{
						deleteSprite((byte)38);
						deleteSprite((byte)40);
					}
				}
			}
			else if (scene_label.equals("黑幕显字2"))
			{
				if (sceneEffect == null)
				{
					sceneEffect = new SplashScreen((byte)5);
					sceneEffect.showText("你感受到体内血液开始沸腾", true);
				}
				if (sceneEffect.fadedOut)
				{
					sceneEffect.release();
					sceneEffect = null;
					
					// Applied once, in the frame the fade ends, because the effect is nulled right
					// away.
					GameMap.player.stats[13] += 5;
					resetState();
					g.setColor(0);
					g.fillRect(0, 0, 360, 360);
				}
				else{
					sceneEffect.paint(g);
				}
			}
			else if (scene_label.equals("末章"))
			{
				if (sceneEffect == null)
				{
					flagLock = true;
					sceneEffect = new SplashScreen((byte)2);
					sceneEffect.showText("\u4e0e\u8bc5\u5492\u9762\u5177\u7684\u5bf9\u6297\u5df2\u7ecf\u7ed3\u675f\u4e86\uff0c\u5b83\u7559\u5728\u6bcf\u4e2a\u4eba\u5fc3\u91cc\u7684\u90fd\u662f\u4e0d\u613f\u56de\u9996\u7684\u56de\u5fc6\u2026\u2026\u4f46\u662f\u6076\u9b54\u519b\u56e2\u901a\u5f80\u5927\u9646\u7684\u5927\u95e8\u968f\u65f6\u53ef\u80fd\u91cd\u65b0\u5f00\u542f\uff0c\u800c\u8fd9\u573a\u6218\u4e89\u5c31\u5f88\u53ef\u80fd\u4e00\u76f4\u5ef6\u7eed\u5230\u672a\u6765\u2026\u2026", true);
				}
				if (!sceneEffect.finished)
				{
					GameMap.stopPlayer();
					sceneEffect.paint(g);
				}
				else
				{
					// Removes actor 15 as the closing effect finishes, before the view is cleared.
					deleteSprite((byte)15);
					g.setColor(0);
					g.fillRect(0, 0, 360, 360);
					flagLock = false;
					sceneEffect.release();
					sceneEffect = null;
					clearFlags();
				}
			}
		}
	}

	/**
	 * Removes the actor from the script list, fixing the index map, and from the map's sprite
	 * list, then refreshes the map. It does not finish the command; the z handler does.
	 */
	private void deleteSprite(byte actor_type)
	{
		Actor tmp_Sprite;
		if (actor_type == 1) tmp_Sprite = GameMap.player;
		else tmp_Sprite = getSprite(actor_type);
		removeSprite(actor_type);
		GameMap.sprites.removeElement(tmp_Sprite);
		GameMap.spriteCount--;
		map.updateSprites();
	}

	/**
	 * Tile to pixel: x is the tile's centre and y is the bottom edge of the tile. With 16-pixel
	 * tiles, column 12 and row 11 give x = 200 and y = 192.
	 */
	private void placeSprite(byte actor_type, int col, int row)
	{
		Actor tmp_Sprite;
		if (actor_type == 1) tmp_Sprite = GameMap.player;
		else tmp_Sprite = getSprite(actor_type);
		int x_ = col * GameMap.getTileWidth() + (GameMap.getTileWidth() >> 1);
		int y_ = (row + 1) * GameMap.getTileHeight();
		tmp_Sprite.setX(x_);
		tmp_Sprite.setY(y_);
		clearFlags();
	}

	/**
	 * Scrolls the view 5 pixels per frame until it is within 10 pixels of the sprite's x minus
	 * 180. Example: view x 300 and sprite x 200 give an offset of 280, so it scrolls left. On
	 * arrival the lock is released only when the target is the player.
	 */
	private void panCamera(byte actor_type)
	{
		flagLock = true;
		Actor tmp_Sprite;
		if (actor_type == 1) tmp_Sprite = GameMap.player;
		else tmp_Sprite = getSprite(actor_type);
		int offset_;
		if ((offset_ = GameMap.getViewX() - (tmp_Sprite.baseX - 180)) > 0)
		{
			if (offset_ > 10) GameMap.scrollView(-5, 0);
			else {
				clearFlags();
				if (tmp_Sprite.equals(GameMap.player))
				flagLock = false;
			}
		}
		else if (offset_ >= -10)
		{
			clearFlags();
			if (tmp_Sprite.equals(GameMap.player))
			flagLock = false;
		}
		else GameMap.scrollView(5, 0);
	}

	/**
	 * Equipment and items both create a stack of the given count. Gold adds the count to the
	 * player. Quests up to id 8 are inserted and set to state 1; higher ids are only set to state
	 * 1, since addTasks already inserted quests 9 to 16.
	 */
	private void addTaskOrItem(String cmd, byte type_id, int count)
	{
		if (cmd.equals("装备"))
		{
			Item.addOrMerge(Item.create(type_id, count));
		}
		else if (cmd.equals("物品"))
		{
			System.out.println("script get item ==================");
			Item.addOrMerge(Item.create(type_id, count));
		}
		else if (cmd.equals("金币")) {
			GameMap.player.addGold(count);
		}
		else if (cmd.equals("经验")){
		}
		else if (cmd.equals("任务"))
		{
			if (type_id <= 8)
			{
				addTask(type_id);
				Quest.find(type_id).state = 1;
			}
			else
			{
				Quest.find(type_id).state = 1;
			}
		}
		else if (cmd.equals("记载"))
		{	
			// Entries of this kind are items offset by category start 9, always with count 1.
			Item.addOrMerge(Item.create(GameData.categoryStarts[9]+type_id, 1));
		}
		clearFlags();
	}

	//l命令
	private void removeItemOrTask(String type, byte id)
	{
		// Items are removed at the slot found for the id; quests are removed by id; any other kind
		// only finishes the command.
		if (type.equals("物品"))
		{
			Item.removeAt(Item.findIndex(id));
		}
		else if (type.equals("经验"))
		{
		}
		else if (type.equals("任务"))
		{
			removeTask(id);
		}
		else if (type.equals("技能"))
		{
		}
		clearFlags();
	}

	/**
	 * Creates quest id and adds it through Quest.insertFirst.
	 */
	private static void addTask(byte id)
	{
		Quest.insertFirst(new Quest(id));
	}

	/**
	 * Prints the quest's slot value and removes it through Quest.removeFrom.
	 */
	private static void removeTask(byte id)
	{
		System.out.println("Task.task_Seq[id]--==============" + Quest.slots[id]);
		Quest.removeFrom(id);
	}
	
	/**
	 * Records the target map and start tile in GameMap statics, marks loading, stops the player
	 * and switches the canvas to scene 11 with gameStarted false; the command finishes here.
	 */
	public final void travelTo(String mapName, int col, int row)
	{
		GameMap.startX = col;
		GameMap.startY = row;
		GameMap.loading = true;
		GameMap.mapName = mapName;
		GameMap.stopPlayer();
		GameCanvas.gameStarted = false;
		GameCanvas.sceneId = 11;
		clearFlags();
	}

	private void setSpriteAction(byte actor_type, byte action, byte direction)
	{
		Actor tmp_Sprite;
		if (actor_type == 1)
		{
			tmp_Sprite = GameMap.player;
			// Player action 8 is special: it loads magic effect 12 and grants magic 21 instead of
			// changing the animation.
			if (action == 8)
			{
				GameMap.loadMagicEffect(12);
				GameMap.player.learnMagic(21);
				clearFlags();
				return;
			}
		}
		else tmp_Sprite = getSprite(actor_type);
		
		// Direction 4 keeps the actor's current facing; any other value sets it.
		if (direction == 4)
			tmp_Sprite.changeAction(action, tmp_Sprite.getFacing());
		else
			tmp_Sprite.changeAction(action, direction);
		if (tmp_Sprite.hidden)
		{
			tmp_Sprite.hidden = false;
		}
		clearFlags();
	}

	/**
	 * Strictly greater: h(1000) parsed at 5000 ms finishes on the first frame after 6000 ms.
	 */
	private void waitMillis(int millseconds)
	{
		if (System.currentTimeMillis() - startTime > millseconds)
			clearFlags();
	}

	/**
	 * Same tile placement as placeSprite, but it also unhides the actor and sets its action and
	 * facing, and it leaves the command open so scene code can call it mid-command.
	 */
	private void placeSpriteAt(byte actor_type, byte action, byte direction, int col, int row)
	{
		Actor tmp_Sprite;
		if (actor_type == 1) tmp_Sprite = GameMap.player;
		else tmp_Sprite = getSprite(actor_type);
		tmp_Sprite.hidden = false;
		tmp_Sprite.changeAction(action, direction);
		int x_ = col * GameMap.getTileWidth() + (GameMap.getTileWidth() >> 1);
		int y_ = (row + 1) * GameMap.getTileHeight();
		tmp_Sprite.setX(x_);
		tmp_Sprite.setY(y_);
	}
	/**
	 * The prompt is built once and painted while visible. This command never finishes itself, and
	 * a non-null prompt keeps isIdle false.
	 */
	private void showHelp(Graphics g, byte helpId)
	{
		if (prompt == null)
		{
			prompt = new Prompt();
			prompt.show(helpId);
		}
		if (prompt.visible) Prompt.paint(g);
	}
    /**
     * One box shared by dialog commands, system text and NPC talk; null means the next draw builds
     * a new one with fresh text.
     */
    public TypewriterDialog dialog;//对话框
	/**
	 * The text is set only when the box is built. Type 1 anchors to the player. Type 19 is a
	 * system box at a fixed spot with no arrow. Actor type 15 draws right of and above the sprite;
	 * other actors draw 77 pixels left and 80 above.
	 */
	private void drawDialogFor(byte type, String dialogText, Graphics g)
	{
		if (dialog == null){
			dialog = new TypewriterDialog();
			dialog.setText(dialogText);
			if (type == 19) dialog.hideArrow();
		}
		Actor tmp_Sprite;
		if (type == 1) tmp_Sprite = GameMap.player;
		else{
			if (type == 19){
				dialog.paint(g,100, 152);
				GameMap.showMessage("系统提示");
				return;
			}
			else
				tmp_Sprite = getSprite(type);
		}

		
		if (tmp_Sprite.animType == 15)
		{
			dialog.paint(g, tmp_Sprite.getScreenX() + 10, tmp_Sprite.getScreenY()-40);
		}
		else{
			dialog.paint(g, tmp_Sprite.getScreenX() - 80 + 3, tmp_Sprite.getScreenY()-80);
		}
		if (GameMap.player.aiMode != 0)
			GameMap.player.changeAction(0, GameMap.player.getFacing());
		GameMap.showMessage(tmp_Sprite.name);
	}

	/**
	 * Chooses the line by NPC type, current map and trigger stages. Later assignments override
	 * earlier ones, so a finished trigger's line wins. Example: NPC 20 with trigger 0 at stage 15
	 * gets line [0][1], or [0][2] once finished. With no match the text stays empty.
	 */
	private void drawNpcTalk(Actor npc, Graphics g)
	{
		String dialogText="";
		switch (npc.animType) {
		case 20:
		{
			if (triggers[0].stage < 13){
				dialogText = GameStrings.dialogueLines[0][0];}
			else if (triggers[0].stage <= 18)
			{
				dialogText = GameStrings.dialogueLines[0][1];
			}
			if ((triggers[0].finished)) {
				dialogText = GameStrings.dialogueLines[0][2];
			}
			break;
		}
		case 21:
		{
			if (triggers[0].stage < 18){
				dialogText = GameStrings.dialogueLines[1][0];}
			else if ((triggers[0].finished )){
				dialogText = GameStrings.dialogueLines[1][1];}
			break;
		}
		case 22:
		{
			if (triggers[0].stage < 16){
				dialogText = GameStrings.dialogueLines[2][0];}
			else if (triggers[0].stage < 18)
			{
				dialogText = GameStrings.dialogueLines[2][1];}
			if ((triggers[0].finished )) {
				dialogText = GameStrings.dialogueLines[2][2];
			}
			break;
		}
		case 23:
		{
			if ((GameMap.getMapName().equals("7"))){
				if (triggers[2].stage < 4) {
					dialogText = GameStrings.dialogueLines[3][0];
				}
				if (triggers[2].finished){
					dialogText = GameStrings.dialogueLines[3][1];}
			}else if (GameMap.getMapName().equals("10")){
				if (triggers[4].stage < 1) {
					dialogText = GameStrings.dialogueLines[4][0];
				}
				else if (triggers[4].stage < 3){
					dialogText = GameStrings.dialogueLines[4][1];}
				if (triggers[4].finished){
					dialogText = GameStrings.dialogueLines[4][2];}
			}
			break;
		}
		case 24:
		{
			if ((GameMap.getMapName().equals("13"))){
				dialogText = GameStrings.dialogueLines[5][0];
			}else if (GameMap.getMapName().equals("19")){
				dialogText = GameStrings.dialogueLines[6][0];
			}else if (GameMap.getMapName().equals("2")){
				dialogText = GameStrings.dialogueLines[7][0];
			}else if (GameMap.getMapName().equals("17")){
				if (triggers[1].stage < 3) {
					dialogText = GameStrings.dialogueLines[15][0];
				}
				if (triggers[1].finished){
					dialogText = GameStrings.dialogueLines[15][1];}
			}
			
			break;
		}
		case 25:
		{
			if (triggers[0].stage < 10){
				dialogText = GameStrings.dialogueLines[8][0];}
			else if (triggers[0].stage < 11){
				dialogText = GameStrings.dialogueLines[8][1];
			}else if (triggers[0].stage < 18){
				dialogText = GameStrings.dialogueLines[8][2];}
			if (triggers[0].finished){
				dialogText = GameStrings.dialogueLines[8][3];}
			break;
		}
		case 26:{
			if ((GameMap.getMapName().equals("7"))){
				dialogText = GameStrings.dialogueLines[9][0];
			}else if (GameMap.getMapName().equals("10")){
				dialogText = GameStrings.dialogueLines[10][0];
			}else if ((GameMap.getMapName().equals("13"))) {
				dialogText = GameStrings.dialogueLines[11][0];
			}else if ((GameMap.getMapName().equals("20"))) {
				dialogText = GameStrings.dialogueLines[12][0];
			}else if ((GameMap.getMapName().equals("21"))) {
				dialogText = GameStrings.dialogueLines[13][0];
			}
			break;
		}
		case 27:{
			if ((GameMap.getMapName().equals("7"))){
				dialogText = GameStrings.dialogueLines[14][0];
			}else if (GameMap.getMapName().equals("18")){
				if (triggers[3].stage < 3) {
					dialogText = GameStrings.dialogueLines[16][0];
				}
				if (triggers[3].finished){
					dialogText = GameStrings.dialogueLines[16][1];}
			}else if ((GameMap.getMapName().equals("21"))) {
				dialogText = GameStrings.dialogueLines[17][0];
			}else if ((GameMap.getMapName().equals("23"))) {
				dialogText = GameStrings.dialogueLines[18][0];
			}break;
		}
		case 28:{
			if ((GameMap.getMapName().equals("7"))){
				dialogText = GameStrings.dialogueLines[19][0];
			}else if ((GameMap.getMapName().equals("17"))) {
				dialogText = GameStrings.dialogueLines[20][0];
			}else if ((GameMap.getMapName().equals("10"))) {
				if (triggers[5].stage < 1) {
					dialogText = GameStrings.dialogueLines[21][0];
				}else if (triggers[5].stage < 3){
					dialogText = GameStrings.dialogueLines[21][1];}
				if (triggers[5].finished){
					dialogText = GameStrings.dialogueLines[21][2];}
			}else if (GameMap.getMapName().equals("13")){
				if (triggers[7].stage < 3) {
					dialogText = GameStrings.dialogueLines[22][0];
				}
				if (triggers[7].finished){
					dialogText = GameStrings.dialogueLines[22][1];}
			} else if ((GameMap.getMapName().equals("20"))) {
				dialogText = GameStrings.dialogueLines[23][0];
			}else if ((GameMap.getMapName().equals("24"))) {
				dialogText = GameStrings.dialogueLines[24][0];
			}break;
		}
		case 29:{
			if ((GameMap.getMapName().equals("13"))){
				dialogText = GameStrings.dialogueLines[25][0];
				if (triggers[8].finished){
					dialogText = GameStrings.dialogueLines[25][1];}
			}else if ((GameMap.getMapName().equals("20"))) {
				dialogText = GameStrings.dialogueLines[26][0];
			}break;
		}
		case 30:{
			dialogText = GameStrings.dialogueLines[27][0];
			break;
		}
		case 36:{
			if (triggers[1].stage < 2){
				dialogText = GameStrings.dialogueLines[28][0];}
			if (triggers[1].stage >= 2 || triggers[1].finished){
				dialogText = GameStrings.dialogueLines[28][1];}
			break;
		}
		case 37:{
			if ((GameMap.getMapName().equals("7"))){
				dialogText = GameStrings.dialogueLines[29][0];
			}else if ((GameMap.getMapName().equals("13"))) {
				dialogText = GameStrings.dialogueLines[30][0];
			}else if ((GameMap.getMapName().equals("2"))) {
				dialogText = GameStrings.dialogueLines[31][0];
			}break;
		}
		case 38:{
			if ((GameMap.getMapName().equals("7"))){
				dialogText = GameStrings.dialogueLines[32][0];
			}else if ((GameMap.getMapName().equals("5"))) {
				dialogText = GameStrings.dialogueLines[33][0];
			}else if ((GameMap.getMapName().equals("22"))) {
				dialogText = GameStrings.dialogueLines[34][0];
			}break;
		}
		case 39:{
			dialogText = GameStrings.dialogueLines[35][0];
			break;
		}
		case 40:{
			dialogText = GameStrings.dialogueLines[36][0];
			break;
		}
		case 41:{
			dialogText = GameStrings.dialogueLines[37][0];
			break;
		}
		}
		// The chosen line is used only when a new box is built; an existing box keeps its text.
		if (dialog == null)
		{
			dialog = new TypewriterDialog();
			dialog.setText(dialogText);
		}
		dialog.paint(g, npc.getScreenX()-80+3, npc.getScreenY()-80);
		if (GameMap.player.aiMode != 0) GameMap.player.changeAction(0, GameMap.player.getFacing());
	}

	/**
	 * Only ever sets hidden to true, by actor type, map and trigger stage; showing an actor again
	 * is left to other code. Example: NPC 28 on map "2" hides once trigger 0 reaches stage 5.
	 */
	public final void updateSpriteHidden(Actor actor)
	{
		if (actor.animType == 28)
		{
			if (GameMap.getMapName().equals("2")){
				byte stage = getTriggerState((byte)0);
				if (stage >= 5)
				{
					actor.hidden = true;
					return;
				}
			}
			else if (GameMap.getMapName().equals("17"))
			{
				byte stage = getTriggerState((byte)1);
				if (stage < 2)
				{
					actor.hidden = true;
					return;
				}
			}
			else if (GameMap.getMapName().equals("8"))
			{
				byte stage = getTriggerState((byte)1);
				if (stage != 1)
				{
					actor.hidden = true;
					return;
				}
			}
		}
		else if (actor.animType == 31 || actor.animType == 32 || actor.animType == 33)
		{
			if (GameMap.getMapName().equals("2"))
			{
				byte stage = getTriggerState((byte)0);
				if (stage <= 5)
				{
					actor.hidden = true;
					return;
				}
			}
		}
		else
		if (actor.animType == 25)
		{
			if (GameMap.getMapName().equals("16"))
			{
				byte stage = getTriggerState((byte)0);
				if (stage != 7)
				{
					actor.hidden = true;
					return;
				}
			}
		}
		else if (actor.animType == 20)
		{
			if (GameMap.getMapName().equals("4"))
			{
				byte stage = getTriggerState((byte)0);
				if (stage > 10)
				{
					actor.hidden = true;
					return;
				}
			}
		}
		else if (actor.animType == 38 || actor.animType == 40)
		{
			if (GameMap.getMapName().equals("5"))
			{
				actor.hidden = true;
				return;
			}
		}
	}

	/**
	 * Draws a marker, state 0, 1 or 2, over the NPC tied to each unfinished trigger that has a
	 * quest, chosen by trigger stage and current map. Nothing is drawn while a map is loading.
	 */
	private void drawTriggers(Graphics g)
	{
		if (GameMap.loading) return;
		for (int idx = 0; idx < triggers.length; idx++)
			if ((triggers[idx].quest != null) && (!triggers[idx].finished))
			{
				Trigger evt = triggers[idx];
				switch (idx) {
				case 0:
					switch (evt.stage) {
					case 3:
						if (GameMap.getMapName().equals("2"))
							evt.drawState(g, (byte)0, getSprite((byte)28));
						break;
					case 4:
						if (((GameMap.getMapName().equals("2"))) && 
								(eventIndex <= 5))
							evt.drawState(g, (byte)1, getSprite((byte)28));
						break;
					case 7:
						if (GameMap.getMapName().equals("16"))
							evt.drawState(g, (byte)1, getSprite((byte)25));
						break;
					case 12:
						if (GameMap.getMapName().equals("21"))
							evt.drawState(g, (byte)2, getSprite((byte)20));
						break;
					case 13:
					case 15:
					case 18:
						if (GameMap.getMapName().equals("21"))
							evt.drawState(g, (byte)2, getSprite((byte)22));
						break;
					case 14:
					case 16:
						if (GameMap.getMapName().equals("21"))
							evt.drawState(g, (byte)1, getSprite((byte)22));
						break;
					case 8:
						if (GameMap.getMapName().equals("16"))
							evt.drawState(g, (byte)2, getSprite((byte)21));
						break;
					case 9:
						if (GameMap.getMapName().equals("10"))
							evt.drawState(g, (byte)2, getSprite((byte)25));
						break;
					case 5: case 6: case 10: case 11: case 17: default:
						break;
					}
					break;
				case 1:
					switch (evt.stage) {
					case 0:
						if (GameMap.getMapName().equals("17")) {
							evt.drawState(g, (byte)0, getSprite((byte)27));
						}
						break;
					case 1:
						if (GameMap.getMapName().equals("17")) {
							evt.drawState(g, (byte)1, getSprite((byte)27));
						}
						if (GameMap.getMapName().equals("8"))
						{
							evt.drawState(g, (byte)1, getSprite((byte)28));
						}
						break;
					case 2:
						if (((GameMap.getMapName().equals("17")) && 
								(eventIndex < 5)))
							evt.drawState(g, (byte)2, getSprite((byte)27));
						break;
					}
					break;
				case 3:
					switch (evt.stage) {
					case 0:
						if (GameMap.getMapName().equals("18")) {
							evt.drawState(g, (byte)0, getSprite((byte)27));
						}
						break;
					case 1:
						if (GameMap.getMapName().equals("18")) {
							evt.drawState(g, (byte)1, getSprite((byte)27));
						}
						break;
					case 2:
						if (GameMap.getMapName().equals("18")) {
							evt.drawState(g, (byte)2, getSprite((byte)27));
						}
						break;
					}
					break;
				// Trigger 5's markers show only after trigger 4 is finished.
				case 5:
				{	if (triggers[4].finished)
				switch (evt.stage) {
				case 0:
					if (GameMap.getMapName().equals("10")) {
						evt.drawState(g, (byte)0, getSprite((byte)28));
					}
					break;
				case 1:
					if (GameMap.getMapName().equals("10")) {
						evt.drawState(g, (byte)1, getSprite((byte)28));
					}
					break;
				case 2:
					if (GameMap.getMapName().equals("10")) {
						evt.drawState(g, (byte)2, getSprite((byte)28));
					}
					break;
				default:
					break;
				}
				break;}
				// Trigger 4's markers wait until trigger 0 reaches stage 10.
				case 4:
				{	if (!(getTriggerState((byte)0) >= 10))
				break;
				switch (evt.stage) {
				case 0:
					if (GameMap.getMapName().equals("10")) {
						evt.drawState(g, (byte)0, getSprite((byte)23));
					}
					break;
				case 1:
					if (GameMap.getMapName().equals("10")) {
						evt.drawState(g, (byte)1, getSprite((byte)23));
					}
					break;
				case 2:
					if (GameMap.getMapName().equals("10")) {
						evt.drawState(g, (byte)2, getSprite((byte)23));
					}
					break;

				}
				break;}
				case 7:
				{

					switch (evt.stage) {
					case 0:
						if (GameMap.getMapName().equals("13")) {
							evt.drawState(g, (byte)0, getSprite((byte)28));
						}
						break;
					case 1:
						if (GameMap.getMapName().equals("13")) {
							evt.drawState(g, (byte)1, getSprite((byte)28));
						}
						break;
					case 2:
						if (GameMap.getMapName().equals("13")) {
							evt.drawState(g, (byte)2, getSprite((byte)28));
						}
						break;
					}
					break;
				}
				// Both branches break, so control never falls into the next case; markers show
				// only after trigger 7 is finished.
				case 8:
				{
					if ((triggers[7].finished ))
					{
						switch (evt.stage) {
						case 0:
							if (GameMap.getMapName().equals("13")) {
								evt.drawState(g, (byte)0, getSprite((byte)29));
							}
							break;
						case 1:
							if (GameMap.getMapName().equals("13")) {
								evt.drawState(g, (byte)1, getSprite((byte)29));
							}
							break;
						case 2:
							if (GameMap.getMapName().equals("13")) {
								evt.drawState(g, (byte)2, getSprite((byte)29));
							}
							break;
						}
						break;
					}else break;
				}
				case 2:
				{	

					switch (evt.stage) {
					case 0:
						if (GameMap.getMapName().equals("7")) {
							evt.drawState(g, (byte)0, getSprite((byte)23));
						}
						break;
					case 1:
						if (GameMap.getMapName().equals("7")) {
							evt.drawState(g, (byte)1, getSprite((byte)23));
						}
						break;
					case 2:
						if (GameMap.getMapName().equals("7")) {
							evt.drawState(g, (byte)2, getSprite((byte)23));
						}
						break;
					}
					break;
				}
				}
			}
	}

	/**
	 * Finishes the p command once the boss-killed flag is set.
	 */
	private void waitBossDefeated()
	{
		if (Actor.bossKilled) clearFlags();
	}
	/**
	 * Returns all nine triggers to stage 0 with no quest and not finished, replaces Quest.slots
	 * with a zeroed array of the same length, and inserts quests 9 to 16 again.
	 */
	public final void resetTriggers()
	{
		for (int idx = 0; idx < triggers.length; idx++)
		{
			triggers[idx].clearQuest();
			triggers[idx].stage = 0;
			triggers[idx].clearFinished();
		}
		Quest.slots = new byte[Quest.slots.length];
		addTasks();
	}

}
