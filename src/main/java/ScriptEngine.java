/*
 * Interprets script commands held as short arrays, where cmd[5] is the type, cmd[6] a set of flag
 * bits and cmd[14] onward the arguments. executeCommand is called again and again for one command:
 * it first steps the command whose id is in cmd[1], calls startCommand while bit 16 of cmd[6] is
 * clear, then performs one step and returns true once the command has finished. handleKey and
 * finishCommand drive the interactive types, and queueCommand appends follow-up commands to
 * GameScreen2.commandQueue. registerCommand and unregisterCommand maintain the disabled-id list
 * and the map effects. All state lives in static fields here and in GameScreen2.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ScriptEngine {
  /**
   * Last character handed to drawChar by drawTextBox or drawTextColored.
   */
  public static char currentChar;
  /**
   * Height in pixels of each black bar that argument 35 of type 23 draws from the top and from the
   * bottom edge. It stays between 0 and the screen height and keeps its value between commands, so
   * a closing run continues from wherever the last one stopped.
   */
  public static int curtainHeight = 0;
  /**
   * Set to 1 by argument 18 and to 2 by argument 19 of type 23.
   */
  public static int scriptPhase = 0;
  /**
   * Name entry screen opened by argument 20 of type 23. It is non-null while that screen is
   * showing, and the next step of that command clears it and ends the command.
   */
  public static NameInputScreen dialog = null;
  /**
   * Cleared when the chance check of argument 25 fails. The next type 22 or type 30 command then
   * skips its effect and sets the flag back to true.
   */
  public static boolean proceedFlag = true;
  static final byte[] defaultArgIndices = new byte[] { 14, 15, 16 };
  /**
   * Highlighted row of the option list. handleKey moves it up and down, drawListFrame clamps it to
   * the label count, and it goes back to 0 whenever a type 33 menu closes.
   */
  static int selectedIndex = 0;
  /**
   * Anchor of the option list, chosen by setupMenuPanel from the hero's screen position.
   * panelHeight is not a height: it is passed to drawListFrame as the side bits, where bit 32
   * anchors the bottom edge and bit 8 the right edge.
   */
  public static int panelX;
  public static int panelY;
  public static int panelHeight;
  public static int auxValue;
  /**
   * Reveal stage of the option menu. The list is drawn, and up, down and confirm are accepted,
   * only from stage 10. setupMenuPanel starts it at 6 for a plain list, or at 0 or 1 when a title
   * message comes first.
   */
  public static int menuState;
  /**
   * True only while the previous command started was a dialog (type 2). It lets a follow-up dialog
   * or titled menu skip its opening stage.
   */
  public static boolean lastWasDialog;
  public static int menuAnim;
  public static boolean waitingInput;
  /**
   * One entry per offer number 0 to 16. It is passed to WarFire.purchase and added to 143 to
   * choose a text in drawMenuList.
   */
  public static final byte[] itemCategory = new byte[] { 2, 3, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };

  /**
   * Runs one step of cmd and returns whether it has finished. A null command, or one with bit 1
   * (finished) or bit 8 (unregistered) set, returns true at once. The type branches are separate
   * if statements, but each tests cmd[5], so only one of them runs. Finished commands end with bit
   * 1 set and bit 16 cleared, and the function also unregisters them when bit 32 is set.
   */
  public static final boolean executeCommand(Graphics graphics, short[] cmd) {
    if(cmd != null && (cmd[6] & 1) == 0 && (cmd[6] & 8) == 0) {
      // The linked command is stepped first, in the same call, so its drawing lies beneath this
      // one. Its result is ignored, and a null lookup just returns true from the recursive call.
      if(cmd[1] != -1)
        executeCommand(graphics, GameScreen2.findCommand(cmd[1]));

      // startCommand sets bit 16 and each finish clears it, so start-up runs once per activation,
      // before the first step.
      if((cmd[6] & 16) == 0)
        startCommand(cmd);

      boolean done = false;
      short cmdType = cmd[5];
      // Types 7, 12 and 21 have no per-step work here and finish on their first step. The effect
      // of type 12 is carried out in startCommand.
      if(cmdType == 7 || cmdType == 12 || cmdType == 21) {
        cmd[6] |= 1;
        cmd[6] &= 0xffffffef;
        done = true;
      }
      if(cmdType == 39) { // 播放音乐
        // The track number is the low byte of cmd[14]. Example: cmd[14] = 0x0105 plays /mid/5.mid.
        MusicPlayer.play("/mid/" + (cmd[14] & 0xff) + ".mid");
        cmd[6] |= 1;
        cmd[6] &= 0xffffffef;
        done = true;
      }
      // Letterbox: argument 0 shrinks the bars by 4 pixels a step until they reach 0, and argument
      // 1 grows them until they are at least a sixth of the screen height. Any other argument
      // never finishes. Example: on a 320-pixel screen, growing from 0 ends after 14 steps at 56,
      // because 52 is still below 320 / 6 = 53.
      if(cmdType == 34) {
        GameScreen2.commandFrame += 1;
        if(cmd[14] == 0) {
          GameScreen2.redrawNeeded = true;
          GameScreen2.letterboxSize -= 4;
          if(GameScreen2.letterboxSize <= 0) {
            cmd[6] |= 1;
            cmd[6] &= 0xffffffef;
            done = true;
          }
        }

        if(cmd[14] == 1) {
          GameScreen2.redrawNeeded = true;
          GameScreen2.letterboxSize += 4;
          if(GameScreen2.letterboxSize >= Screen2.height() / 6) {
            cmd[6] |= 1;
            cmd[6] &= 0xffffffef;
            done = true;
          }
        }
      }
      if(cmdType == 27) {
        GameScreen2.redrawNeeded = true;
        // A subtitleWait of 0 means nothing is posted yet, so the text is built only on the first
        // step. startCommand zeroes subtitleWait for type 27.
        if(GameScreen2.subtitleWait == 0) {
          // Values 1 and 4 in cmd[15] pick different subtitle prefixes. questStates only grows to
          // cmd[15] and never shrinks.
          if(cmd[15] == 1) {
            GameScreen2.pendingSubtitle = GameScreen2.textTable[130] + GameScreen2.splitLine(GameScreen2.itemNames[GameScreen2.questTextIds[cmd[14]]], 1);
          }else if(cmd[15] == 4) {
            GameScreen2.pendingSubtitle = GameScreen2.textTable[131] + GameScreen2.splitLine(GameScreen2.itemNames[GameScreen2.questTextIds[cmd[14]]], 1);
          }

          GameScreen2.subtitleWait = 20;
          if(GameScreen2.questStates[cmd[14]] < cmd[15])
            GameScreen2.questStates[cmd[14]] = (byte)cmd[15];
        }
        // With cmd[4] 0, the subtitle is posted and the command ends at once. Otherwise it waits
        // until subtitleWait reaches 1.
        if(cmd[4] == 0 || GameScreen2.subtitleWait == 1) {
          cmd[8] = -1;
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }
      }
      // Type 28 pans from the current scroll to tile (cmd[14], cmd[15]) and stores the starting
      // scroll in mapLeft/mapTop. Type 29 pans back to that stored position, so it relies on an
      // earlier type 28.
      if(cmdType == 28 || cmdType == 29) {
        GameScreen2.redrawNeeded = true;
        int step = GameScreen2.commandFrame;
        // startCommand zeroes commandFrame for both types, so the endpoints are captured only on
        // the first step.
        if(GameScreen2.commandFrame == 0) {
          if(cmdType == 28) {
            GameScreen2.mapLeft = GameScreen2.panStartX = GameScreen2.scrollX;
            GameScreen2.mapTop = GameScreen2.panStartY = GameScreen2.scrollY;
            GameScreen2.panEndX = cmd[14] * Screen2.tileW;
            GameScreen2.panEndY = cmd[15] * Screen2.tileH;
          }

          if(cmdType == 29) {
            GameScreen2.panStartX = GameScreen2.scrollX;
            GameScreen2.panStartY = GameScreen2.scrollY;
            GameScreen2.panEndX = GameScreen2.mapLeft;
            GameScreen2.panEndY = GameScreen2.mapTop;
          }
        }

        // The camera pan interpolates linearly in 24 steps from the start to the end position.
        // Example: start 0, end 240 and step 12 give dx = 120. step equals commandFrame, so the pan takes
        // 25 frames (steps 0 to 24).
        int dx = (GameScreen2.panEndX - GameScreen2.panStartX) * step / 24;
        int dy = (GameScreen2.panEndY - GameScreen2.panStartY) * step / 24;
        // An argument of 30000 leaves the scroll on that axis where it is, while the other axis
        // still pans.
        if(cmd[14] != 30000) {
          GameScreen2.scrollX = GameScreen2.panStartX + dx;
        }

        if(cmd[15] != 30000) {
          GameScreen2.scrollY = GameScreen2.panStartY + dy;
        }

        // The scroll is clamped so that the view stays on the map. Example: 20 columns of 16
        // pixels on a 240-wide screen cap scrollX at 320 - 240 = 80.
        int cols = GameScreen2.map.getCols();
        int rows = GameScreen2.map.getRows();
        if(GameScreen2.scrollX < 0) {
          GameScreen2.scrollX = 0;
        }else if(GameScreen2.scrollX + Screen2.width() > cols * Screen2.tileW) {
          GameScreen2.scrollX = cols * Screen2.tileW - Screen2.width();
        }

        if(GameScreen2.scrollY < 0) {
          GameScreen2.scrollY = 0;
        }else if(GameScreen2.scrollY + Screen2.height() > rows * Screen2.tileH) {
          GameScreen2.scrollY = rows * Screen2.tileH - Screen2.height();
        }

        GameScreen2.commandFrame += 1;
        // step is read before the increment, so the step with step = 24 places the camera exactly
        // on the end position and then finishes.
        if(step >= 24) {
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }
      }
      // Type 23 is a family of actions chosen by cmd[14], with cmd[15] and cmd[4] as extra
      // arguments, and most finish on their first step. startCommand zeroes commandFrame for this
      // type, so the first step sees 1 after this increment. Argument 0 only finishes.
      if(cmdType == 23) {
        GameScreen2.commandFrame += 1;
        if(cmd[14] == 0) {
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }

        if(cmd[14] == 10) {
          GameScreen2.playerPawn.reset();
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 11) { // 角色属性
          // cmd[4] values 255 and 254 both address the hero. Any other value is a sprite id, and
          // only the first sprite with that id changes; if none matches, the command still
          // finishes.
          if(cmd[4] == 255) { // 主角
            GameScreen2.playerPawn.setMode(cmd[15]);
            GameScreen2.playerPawn.setActState(cmd[15]);
          }else if(cmd[4] != 254) {
            int size = GameScreen2.sprites.size();
            for(int i = 0; i < size; ++i) {
              Actor actor = (Actor)GameScreen2.sprites.elementAt(i);
              if(cmd[4] == actor.getSpriteId()) {
                actor.setMode(cmd[15]);
                actor.setActState(cmd[15]);
                break;
              }
            }
          }else {
            GameScreen2.playerPawn.setMode(cmd[15]);
            GameScreen2.playerPawn.setActState(cmd[15]);
          }

          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 12) {
          GameScreen2.rebindSpritesAt(0, 1);
          GameScreen2.equipSlot(0, 0, 1, 5, 1);
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 13) {
          Actor actor;
          // cmd[4] 255 picks the hero and any other value the partner. Every trigger whose byte 7
          // equals cmd[15] is applied, not just the first one.
          if(cmd[4] == 255) { // 玩家
            actor = GameScreen2.playerPawn;
          }else {
            actor = GameScreen2.partnerPawn;
          }

          for(int i = 0; i < GameScreen2.triggerCount; ++i) {
            byte[] triggerData = GameScreen2.triggerTable[i];
            if(triggerData[7] == cmd[15]) {
              actor.applyTrigger(triggerData);
            }
          }

          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 14) {
          Actor actor;
          if(cmd[4] == 255) {
            actor = GameScreen2.playerPawn;
          }else {
            actor = GameScreen2.partnerPawn;
          }

          for(int i = 0; i < GameScreen2.triggerCount; ++i) {
            byte[] triggerData = GameScreen2.triggerTable[i];
            if(triggerData[7] == cmd[15]) {
              // Same selection as argument 13, but each matching trigger is added to the actor as
              // a script instead of applied.
              actor.addScript(triggerData);
            }
          }
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 15) {
          if(cmd[15] == 1) {
            GameScreen2.setSoundEnabled(true);
          }else {
            GameScreen2.setSoundEnabled(false);
          }

          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 16) { // 移动主角
          // The offsets are cast to byte, so they range from -128 to 127. Example: 200 becomes
          // -56.
          byte dx = (byte)cmd[15];
          byte dy = (byte)cmd[4];
          GameScreen2.playerPawn.worldX += dx;
          GameScreen2.playerPawn.worldY += dy;
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 17) {
          GameScreen2.cameraLockA = cmd[15];
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 18) {
          // Queues a type 11 item-screen command with id 251 after setting eventCounter to 2.
          short[] sub = new short[30];
          GameScreen2.eventCounter = 2;
          initCommand(sub, 251, (short)11);
          sub[8] = 0;
          queueCommand(sub);
          scriptPhase = 1;
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 19) {
          GameScreen2.cameraLockB = cmd[15];
          scriptPhase = 2;
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 20) {
          // The first step shows the name form in place of the current display. The command stays
          // open until a later step finds dialog non-null, clears it and finishes.
          if(dialog == null) {
            dialog = new NameInputScreen(MusicPlayer.instance, WarFire.instance.display);
            WarFire.instance.display.setCurrent(dialog.form);
          }else {
            dialog = null;
            cmd[6] |= 1;
            cmd[6] &= 0xffffffef;
            done = true;
          }
        }else if(cmd[14] == 21) {
          GameScreen2.shakeFrames = cmd[15];
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 22) { // 移动友方
          byte dx = (byte)cmd[15];
          byte dy = (byte)cmd[4];
          GameScreen2.partnerPawn.worldX += dx;
          GameScreen2.partnerPawn.worldY += dy;
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 23) { // 练兵场
          // Queues a type 104 training screen, which the type 104 branches here and in handleKey
          // draw and operate.
          short[] sub = new short[30];
          initCommand(sub, 252, (short)104);
          queueCommand(sub);
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 24) {
          // Sets scriptCounters[cmd[15]] to cmd[4] outright, while type 22 adds a delta to a
          // counter.
          GameScreen2.scriptCounters[cmd[15]] = cmd[4];
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 25) {
          // On success with a positive cmd[4], a type 36 notice is queued whose cmd[1] is cmd[4],
          // so command cmd[4] is stepped ahead of it each frame. On failure proceedFlag is
          // cleared, so the next type 22 or 30 command skips its effect.
          if(GameScreen2.randomRange(0, 100) < cmd[15]) { // 机率
            if(cmd[4] > 0) {
              short[] sub = new short[30];
              initCommand(sub, 251, (short)36);
              sub[1] = cmd[4];
              queueCommand(sub);
            }
          }else {
            proceedFlag = false;
          }

          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 26) {
          // When the partner is ready, six commands are queued and run in order. The move back
          // (argument 28) uses the savedPartnerX/savedPartnerY saved by an earlier argument 27.
          if(!GameScreen2.partnerPawn.isReady()) {
            // Without a ready partner, only a notice is queued; its text, built from text 65,
            // heroName and text 68, is stored in itemNames[8].
            GameScreen2.itemNames[8] = GameScreen2.textTable[65] + GameScreen2.heroName + GameScreen2.textTable[68];
            short[] sub = new short[30];
            initCommand(sub, 600, (short)36);
            sub[14] = 8;
            queueCommand(sub);
          }else {
            short[] sub1 = new short[30];
            initCommand(sub1, 604, (short)34);
            sub1[14] = 0;
            queueCommand(sub1);
            short[] sub2 = new short[30];
            initCommand(sub2, 603, (short)23);
            sub2[14] = 28;
            queueCommand(sub2);
            short[] sub3 = new short[30];
            initCommand(sub3, 605, (short)23);
            sub3[14] = 29;
            sub3[15] = cmd[15];
            queueCommand(sub3);
            short[] sub4 = new short[30];
            initCommand(sub4, 602, (short)23);
            sub4[14] = 27;
            Actor pawn = GameScreen2.findPawn(cmd[15]);
            // The target lies one tile left of and one tile below pawn cmd[15]. Argument 27 reads
            // it from sub4[16] and sub4[17].
            sub4[16] = (short)(pawn.worldX - Screen2.tileW);
            sub4[17] = (short)(pawn.worldY + Screen2.tileH);
            queueCommand(sub4);
            short[] sub5 = new short[30];
            initCommand(sub5, 607, (short)23);
            sub5[14] = 37;
            sub5[15] = 1;
            queueCommand(sub5);
            short[] sub6 = new short[30];
            initCommand(sub6, 601, (short)34);
            sub6[14] = 1;
            queueCommand(sub6);
          }

          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 27 || cmd[14] == 28) { // 移动到
          GameScreen2.redrawNeeded = true;
          // commandFrame is 1 on the first frame. Argument 27 saves the partner's position in
          // savedPartnerX/savedPartnerY and heads for cmd[16]/cmd[17]; argument 28 heads back to the saved
          // position. The command ends only when the partner stands exactly on the target.
          if(GameScreen2.commandFrame == 1) {
            if(cmd[14] == 27) {
              GameScreen2.savedPartnerX = GameScreen2.partnerPawn.worldX;
              GameScreen2.savedPartnerY = GameScreen2.partnerPawn.worldY;
              GameScreen2.partnerTargetX = cmd[16];
              GameScreen2.partnerTargetY = cmd[17];
            }else {
              GameScreen2.partnerTargetX = GameScreen2.savedPartnerX;
              GameScreen2.partnerTargetY = GameScreen2.savedPartnerY;
            }

            // Chaser.frozen stays set for the whole walk and is cleared in the step that finds the
            // partner on the target.
            Chaser.frozen = true;
            GameScreen2.partnerPawn.setState(1);
          }else if(GameScreen2.partnerPawn.worldX == GameScreen2.partnerTargetX && GameScreen2.partnerPawn.worldY == GameScreen2.partnerTargetY) {
            Chaser.frozen = false;
            cmd[6] |= 1;
            cmd[6] &= 0xffffffef;
            done = true;
          }
        }else if(cmd[14] == 29) {
          // Lasts several steps: the partner holds state 3 with waitStart two frames behind
          // commandFrame. Once commandFrame passes 8, the partner returns to state 1, pawn cmd[15]
          // is deactivated and the command ends. commandFrame is 1 on the first step, so that is
          // the ninth call.
          GameScreen2.redrawNeeded = true;
          Chaser.frozen = true;
          GameScreen2.partnerPawn.setState(3);
          GameScreen2.partnerPawn.waitStart = GameScreen2.commandFrame - 2;
          if(GameScreen2.commandFrame > 8) {
            GameScreen2.partnerPawn.setState(1);
            GameScreen2.findPawn(cmd[15]).deactivate();
            cmd[6] |= 1;
            cmd[6] &= 0xffffffef;
            done = true;
          }
        }else if(cmd[14] == 30) { // 购买
          // A price check: with cmd[4] 0 and less gold than cmd[15], every pending queued command
          // is dropped and only a notice showing itemNames[9] is queued.
          if(cmd[4] == 0 && GameScreen2.gold < cmd[15]) {
            GameScreen2.commandQueue.removeAllElements();
            short[] sub = new short[30];
            initCommand(sub, 251, (short)36);
            sub[14] = 9;
            queueCommand(sub);
          }

          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 31) { // 交钱
          // Deducts cmd[15] gold only when cmd[4] is 0, matching the condition of the price check
          // in argument 30.
          if(cmd[4] == 0) {
            GameScreen2.gold -= cmd[15];
          }

          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 32) { // 随机物品
          // Adds one of the item at a random index, capped at 99. The notice names the item up to
          // the first ASCII or full-width colon, through itemNames[7]. Example: a name
          // "Herb:restores HP" is shown as text 122 followed by "Herb".
          int index = GameScreen2.randomRange(0, 7);
          String itemName = GameScreen2.itemNames[GameScreen2.itemTextIds[index]];
          int colonPos = itemName.indexOf(":");
          if(colonPos == -1) {
            colonPos = itemName.indexOf("：");
          }

          if(colonPos == -1) {
            colonPos = itemName.length();
          }

          GameScreen2.itemNames[7] = GameScreen2.textTable[122] + itemName.substring(0, colonPos);
          GameScreen2.itemStock[index] += 1;
          if(GameScreen2.itemStock[index] > 99) {
            GameScreen2.itemStock[index] = 99;
          }

          short[] sub = new short[30];
          initCommand(sub, 251, (short)36);
          sub[14] = 7;
          queueCommand(sub);
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 33) { // 角色移动
          Actor pawn = GameScreen2.findPawn(cmd[15]);
          pawn.worldX = cmd[11];
          pawn.worldY = cmd[12];
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 34) {
          // The reward is picked from a 14-entry table by scriptCounters[cmd[15]] mod 14; for
          // example, a counter of 16 uses entry 2. An entry of 0 drops every pending queued
          // command, shows text 126 and adds one to itemStock[24]. Any other entry unlocks that
          // skill at level 1 if it is not yet learned and announces its name.
          byte reward = (new byte[] { 5, 13, 18, 20, 16, 15, 19, 22, 0, 14, 7, 23, 21, 17 })[GameScreen2.scriptCounters[cmd[15]] % 14];
          if(reward == 0) {
            GameScreen2.commandQueue.removeAllElements();
            short[] sub = new short[30];
            initCommand(sub, 355, (short)36);
            sub[14] = 6;
            GameScreen2.itemNames[6] = GameScreen2.textTable[126];
            queueCommand(sub);
            ++GameScreen2.itemStock[24];
          }else {
            short[] sub = new short[30];
            initCommand(sub, 355, (short)36);
            sub[14] = 6;

            String itemName = GameScreen2.itemNames[GameScreen2.itemTextIds[reward]];
            int colonPos = itemName.indexOf(":");
            if(colonPos == -1) {
              colonPos = itemName.indexOf("：");
            }
            if(colonPos == -1) {
              colonPos = itemName.length();
            }

            GameScreen2.itemNames[6] = GameScreen2.textTable[123] + itemName.substring(0, colonPos);
            queueCommand(sub);
            if(GameScreen2.skillLevels[reward] <= 0) {
              GameScreen2.skillLevels[reward] = 1;
            }
          }

          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 35) {
          // cmd[15] 0 closes the bars by 10 pixels a step and anything else opens them. The
          // command ends when the bars reach full height or 0. Example: closing from 0 on a
          // 320-pixel screen takes 32 steps.
          if(cmd[15] == 0) {
            curtainHeight += 10;
            if(curtainHeight >= Screen2.height()) {
              curtainHeight = Screen2.height();
            }
          }else {
            GameScreen2.redrawNeeded = true;
            curtainHeight -= 10;
            if(curtainHeight <= 0) {
              curtainHeight = 0;
            }
          }

          if(curtainHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen2.width(), curtainHeight);
            graphics.fillRect(0, Screen2.height() - curtainHeight, Screen2.width(), curtainHeight);
          }

          if(curtainHeight == 0 || curtainHeight == Screen2.height()) {
            cmd[6] |= 1;
            cmd[6] &= 0xffffffef;
            done = true;
          }
        }else if(cmd[14] == 36) {
          // cmd[15] is the radius of a white disc centred on the screen and grows by 5 each step.
          // The command ends once the radius passes half the screen height plus 40. Example: on a
          // 320-pixel screen starting from 0, it ends at radius 205 on step 41.
          cmd[15] += 5;
          short radius = cmd[15];
          graphics.setColor(16777215);
          graphics.fillArc(Screen2.width() / 2 - radius, Screen2.height() / 2 - radius, radius * 2, radius * 2, 0, 360);
          if(radius > Screen2.height() / 2 + 40) {
            cmd[6] |= 1;
            cmd[6] &= 0xffffffef;
            done = true;
          }
        }else if(cmd[14] == 37) { // 强制角色面向
          GameScreen2.redrawNeeded = true;
          GameScreen2.heroDir = GameScreen2.playerPawn.forcedDir = cmd[15];
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 38) {
          for(int i = 0; i < GameScreen2.sprites.size(); i++)
            ((Actor)GameScreen2.sprites.elementAt(i)).loadSpriteInfo();

          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 39) { // 二次确认提示框
          // Draws a two-choice confirmation box on every step and never finishes here. handleKey
          // ends it on action 20000 or 20002.
          int boxY = Screen2.height() / 2;
          int margin = 4;
          Screen2.drawBox(graphics, margin, boxY, Screen2.width() - margin - margin, Screen2.lineH * 2 + 10, 3, 14540253, 14);
          Screen2.drawText(graphics, GameScreen2.textTable[199], 0, Screen2.width() / 2, boxY + 5, 17);
          Screen2.drawText(graphics, GameScreen2.textTable[195], 16711680, margin + 4, boxY + Screen2.lineH + 5, 20);
          Screen2.drawText(graphics, GameScreen2.textTable[193], 16711680, Screen2.width() - margin - 4, boxY + Screen2.lineH + 5, 24);
        }else if(cmd[14] == 100) {
          // Arguments 100 and 101 post pending keys 20004 and 20005 with cmd[15] and cmd[4] in
          // keyHits. 100 also sets menuBlocksInput and 101 clears it.
          GameScreen2.pendingKey = 20004;
          GameScreen2.menuBlocksInput = true;
          GameScreen2.keyHits[0] = cmd[15];
          GameScreen2.keyHits[1] = cmd[4];

          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else if(cmd[14] == 101) {
          GameScreen2.menuBlocksInput = false;
          GameScreen2.pendingKey = 20005;
          GameScreen2.keyHits[0] = cmd[15];
          GameScreen2.keyHits[1] = cmd[4];
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }
      }
      if(cmdType == 26) {
        GameScreen2.commandFrame += 1;
        GameScreen2.redrawNeeded = true;
        if(GameScreen2.commandFrame == 1) {
          GameScreen2.setPawnMp(cmd[15], cmd[14]);
        }

        // The command ends on frame 5. The value is set only on frame 1.
        if(GameScreen2.commandFrame > 4) {
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }
      }
      if(cmdType == 37) {
        GameScreen2.redrawNeeded = true;
        GameScreen2.setPawnHp(cmd[15], cmd[14]);
        cmd[6] |= 1;
        cmd[6] &= 0xffffffef;
        done = true;
      }
      if(cmdType == 38) {
        GameScreen2.redrawNeeded = true;
        GameScreen2.equipSlot(cmd[14], cmd[15], cmd[16], cmd[17], cmd[18]);
        cmd[6] |= 1;
        cmd[6] &= 0xffffffef;
        done = true;
      }
      if(cmdType == 22) {
        if(proceedFlag) {
          // The low nibble of cmd[14] picks the counter and the high nibble is a delta biased by
          // 3. Nibbles 0 to 2 subtract 3 to 1, 4 to 15 add 1 to 12, and exactly 3 resets the
          // counter to 0. Example: 0x52 adds 2 to scriptCounters[2].
          GameScreen2.scriptCounters[cmd[14] & 15] += (cmd[14] >> 4 & 15) - 3;
          if((cmd[14] >> 4 & 15) == 3) {
            GameScreen2.scriptCounters[cmd[14] & 15] = 0;
          }
        }

        // Reset on every type 22 command, so a failed chance check cancels only the first counter
        // change that follows it.
        proceedFlag = true;
        cmd[6] |= 1;
        cmd[6] &= 0xffffffef;
        done = true;
      }
      if(cmdType == 13) { // 精灵走路
        GameScreen2.commandFrame += 1;
        GameScreen2.playerPawn.setState(1);
        if(GameScreen2.commandFrame % 1 == 0) {
          int posX = GameScreen2.playerPawn.getWorldX();
          int posY = GameScreen2.playerPawn.getWorldY();

          // Bit 7 of cmd[14] chooses the axis (clear walks along Y, set along X), and the low 7
          // bits are the target tile. The walk ends when the hero's tile on that axis equals the
          // target. The check runs every frame, since commandFrame % 1 is always 0.
          if((cmd[14] & 128) == 0) {
            // A smaller target row walks with moveNorthEast and heroDir 1, and a larger one with
            // moveSouthWest and heroDir 3. On the X axis, a smaller target column uses
            // moveNorthWest with heroDir 2 and a larger one moveSouthEast with heroDir 0.
            if(GameScreen2.heroY / Screen2.tileH == (cmd[14] & 127)) {
              done = true;
            }else if(GameScreen2.heroY / Screen2.tileH > (cmd[14] & 127)) {
              GameScreen2.heroDir = 1;
              GameScreen2.playerPawn.moveNorthEast(true, 3);
            }else {
              GameScreen2.heroDir = 3;
              GameScreen2.playerPawn.moveSouthWest(true, 3);
            }
          }else if(GameScreen2.heroX / Screen2.tileW == (cmd[14] & 127)) {
            done = true;
          }else if(GameScreen2.heroX / Screen2.tileW > (cmd[14] & 127)) {
            GameScreen2.heroDir = 2;
            GameScreen2.playerPawn.moveNorthWest(true, 3);
          }else {
            GameScreen2.heroDir = 0;
            GameScreen2.playerPawn.moveSouthEast(true, 3);
          }

          // syncView receives the position from before this step's move.
          GameScreen2.syncView(posX, posY);
          GameScreen2.updateAll();
        }
        GameScreen2.redrawNeeded = true;
        if(done) {
          GameScreen2.playerPawn.setState(0);
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }
      }
      // A non-zero cmd[4] posts the text as a subtitle and ends at once. Otherwise the text is
      // drawn on a black screen from step 2 through 23, step 24 draws nothing, and step 25 ends
      // the command, since startCommand zeroes commandFrame for type 17.
      if(cmdType == 17) {
        GameScreen2.commandFrame += 1;
        if(cmd[4] != 0) {
          GameScreen2.pendingSubtitle = GameScreen2.splitLine(GameScreen2.itemNames[cmd[14] & 65535], 1);
          GameScreen2.subtitleWait = 20;
          GameScreen2.redrawNeeded = true;
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }else { // 文字
          if(GameScreen2.commandFrame > 1 && GameScreen2.commandFrame < 24) {
            int textId = cmd[14] & 65535;
            graphics.setColor(0);
            graphics.fillRect(0, 0, Screen2.width(), Screen2.height());
            graphics.setFont(Screen2.font);
            int length = GameScreen2.itemNames[textId].length();
            // Each row holds 7 characters, centred and 17 pixels apart, with the first row 17
            // pixels above mid-screen. Example: 16 characters give rows for 0-6, 7-13 and 14-15.
            for(int row = 0; row < length / 7 + 1 && row * 7 < length; ++row) {
              int end = (row + 1) * 7 > length ? length : (row + 1) * 7;
              String line = GameScreen2.itemNames[textId].substring(row * 7, end);
              if(line != null && line.length() > 0) {
                GameScreen2.drawCenteredText(graphics, line, Screen2.width() / 2, Screen2.height() / 2 - 17 + 17 * row, 17);
              }
            }
          }

          if(GameScreen2.commandFrame > 24) {
            GameScreen2.redrawNeeded = true;
            cmd[6] |= 1;
            cmd[6] &= 0xffffffef;
            done = true;
          }
        }
      }
      // The low 3 bits of cmd[14] give the number of (id, map) pairs starting at cmd[15], and bit
      // 3 upward gives, for each pair in turn, whether to register or unregister it. Example:
      // cmd[14] = 0x12 has 2 pairs; bit 8 is clear, so the first is unregistered, and bit 16 is
      // set, so the second is registered.
      if(cmdType == 19) {
        short bit = 8;
        for(int i = 0; i < (cmd[14] & 7); ++i) {
          short[] target = GameScreen2.findCommand(cmd[15 + i * 2]);
          // When no command with that id and map is found, a fresh array holding just the id and
          // map is used. The disabled list still records the pair, and with flag bit 2 clear it
          // has no map effect.
          if(null == target || target[3] != cmd[15 + i * 2 + 1]) {
            target = new short[30];
            target[3] = cmd[15 + i * 2 + 1];
            target[2] = cmd[15 + i * 2];
            target[6] = 0;
          }

          if((bit & cmd[14]) != 0) {
            registerCommand(target);
          }else {
            unregisterCommand(target);
          }

          bit <<= 1;
          GameScreen2.redrawNeeded = true;
        }
        cmd[6] |= 1;
        cmd[6] &= 0xffffffef;
        done = true;
      }
      if(cmdType == 30) {
        short spriteId = cmd[14];
        if(proceedFlag) {
          if(cmd[15] == 1) {
            setSpritesActive(spriteId, true);
          }else {
            setSpritesActive(spriteId, false);
          }
        }
        proceedFlag = true;
        GameScreen2.redrawNeeded = true;
        cmd[6] |= 1;
        cmd[6] &= 0xffffffef;
        done = true;
      }
      // cmd[14] is the member count, and the member ids follow from cmd[15]. A slot whose id
      // changes is reset: its level becomes two below partyLevel[0] with a floor of 1, its stats
      // are recalculated, HP and MP are set to their maxima, and EXP is set to 0. Example: a
      // leader at level 2 gives a new member level 1.
      if(cmdType == 31) { // 队列
        GameScreen2.partyCount = cmd[14];
        for(int i = 0; i < GameScreen2.partyCount; ++i) {
          if(GameScreen2.partyIds[i] != cmd[14 + i + 1]) {
            GameScreen2.partyIds[i] = cmd[14 + i + 1];

            // Slot 0 is included, so a changed id in slot 0 takes its own previous level minus 2.
            GameScreen2.partyLevel[i] = GameScreen2.partyLevel[0] - 2;
            if(GameScreen2.partyLevel[i] < 1) {
              GameScreen2.partyLevel[i] = 1;
            }

            GameScreen2.recalcStats(i);
            GameScreen2.partyHp[i] = GameScreen2.partyMaxHp[i];
            GameScreen2.partyMp[i] = GameScreen2.partyMaxMp[i];
            GameScreen2.partyExp[i] = 0;
          }
        }

        GameScreen2.refreshParty(true);
        cmd[6] |= 1;
        cmd[6] &= 0xffffffef;
        done = true;
      }
      // A timed wait: commandFrame starts at 0 from startCommand, so cmd[14] = 3 ends on the
      // fourth call.
      if(cmdType == 32) {
        GameScreen2.redrawNeeded = true;
        GameScreen2.commandFrame += 1;
        if(GameScreen2.commandFrame > cmd[14]) {
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
        }
      }
      // Map change. With high nibble 0x20 in cmd[16], the map loads and the command finishes on
      // the first step. Otherwise it loads on step 0 and a transition chosen by the low nibble
      // plays for 10 steps, with startMap called on the eleventh. High nibble 0x10 skips the first
      // redraw and sets a default font.
      if(cmdType == 4) {
        GameScreen2.redrawNeeded = true;
        int frames = 10;
        if(GameScreen2.commandFrame == 0 && (cmd[16] & 0xf0) == 16) {
          GameScreen2.redrawNeeded = false;
        }
        if(GameScreen2.commandFrame == 0 || (cmd[16] & 0xf0) == 32) {
          // Caches, map, sprites and scene state are cleared before the loader reads map cmd[14]
          // with cmd[15].
          freeCaches();
          GameScreen2.map.clear();
          GameScreen2.clearSprites();
          SceneManager.getInstance().reset();
          SceneManager.getInstance().getLoader().load(cmd[14], cmd[15]);
        }
        if(GameScreen2.commandFrame < frames && (cmd[16] & 0xf0) != 32) {
          graphics.setColor(0);
          if((cmd[16] & 0xf) == 0) {
            graphics.fillRect(0, 0, Screen2.width(), Screen2.height());
          }
          if((cmd[16] & 0xf) == 1) {
            // Low nibble 0 fills the screen with black, 1 uses mode 2 and 2 uses mode 1, while 3
            // to 6 match the mode number. reverse is always true here, so the black shrinks away.
            drawTransition(graphics, GameScreen2.commandFrame, 2, true);
          }else if((cmd[16] & 0xf) == 2) {
            drawTransition(graphics, GameScreen2.commandFrame, 1, true);
          }else if((cmd[16] & 0xf) == 3) {
            drawTransition(graphics, GameScreen2.commandFrame, 3, true);
          }else if((cmd[16] & 0xf) == 4) {
            drawTransition(graphics, GameScreen2.commandFrame, 4, true);
          }else if((cmd[16] & 0xf) == 5) {
            drawTransition(graphics, GameScreen2.commandFrame, 5, true);
          }else if((cmd[16] & 0xf) == 6) {
            drawTransition(graphics, GameScreen2.commandFrame, 6, true);
          }
          if((cmd[16] & 0xf0) == 16) {
            graphics.setFont(Font.getFont(0, 0, 0));
          }
          GameScreen2.commandFrame += 1;
        }else {
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
          done = true;
          GameScreen2.startMap(GameScreen2.entryPoint, GameScreen2.mapId);
        }
      }
      // cmd[4] 0 slides image 32 down by 9 pixels a step until it rests at mid-screen, then holds
      // it for 40 more steps. Otherwise image 31 does the same with cameraLockA set and a hold of
      // 20 steps. The first step only loads the image, and startCommand zeroes cmd[11] and
      // cmd[12]. The end sets bit 1 and calls Cutscene.finish, but the return value stays false.
      if(cmdType == 20) {
        GameScreen2.redrawNeeded = true;
        if(cmd[4] == 0) {
          if(Screen2.images[32] == null) {
            Screen2.images[32] = Screen2.loadImage((byte)6, 32, "rect");
          }else {
            Screen2.images[32].draw(graphics, Screen2.width() / 2, cmd[12], 33);
            if(cmd[12] >= Screen2.height() / 2) {
              cmd[12] = (short)(Screen2.height() / 2);
              cmd[11]++;
              if(cmd[11] > 40) {
                cmd[8] = -1;
                cmd[6] |= 1;
                Cutscene.finish();
              }
            }else {
              cmd[12] += 9;
            }
          }
        }else {
          GameScreen2.cameraLockA = 1;
          if(Screen2.images[31] == null) {
            Screen2.images[31] = Screen2.loadImage((byte)6, 31, "rect");
          }else {
            cmd[12] += 9;
            Screen2.images[31].draw(graphics, Screen2.width() / 2, cmd[12], 33);
            if(cmd[12] > Screen2.height() / 2) {
              cmd[12] = (short)(Screen2.height() / 2);
              cmd[11]++;
              if(cmd[11] > 20) {
                GameScreen2.cameraLockA = 0;
                cmd[8] = -1;
                cmd[6] |= 1;
                Cutscene.finish();
              }
            }
          }
        }
      }
      // Draws the box from cmd[16..18] on every step; once boxOpening is false, drawTextBox types
      // the text. The whole screen becomes a hit region for action 20002, and only handleKey ends
      // the dialog.
      if(cmdType == 2) { // 对话
        if(cmd[1] == -1) {
          GameScreen2.redrawNeeded = true;
        }
        graphics.setFont(Screen2.font);
        GameScreen2.commandFrame += 1;
        GameScreen2.drawDialogBox(graphics, cmd[16], cmd[17], cmd[18]);
        if(!GameScreen2.boxOpening) {
          graphics.setColor(16777215);
          drawTextBox(graphics, cmd);
        }
        Screen2.addHitRegion(1, 20002, 0, 0, Screen2.width(), Screen2.height());
      }
      // Buy or sell screen queued by startCommand for type 15. cmd[18] 1 means buying and 0
      // selling, which also picks the title. cmd[14] is the cursor column, cmd[15] the row, and
      // cmd[16] is non-zero while the confirm step is open.
      if(cmdType == 101) { // shop
        int boxX = 13;
        int boxY = 45;
        int boxH = Screen2.height() / 2 - 45 - 6;

        Screen2.drawBox(graphics, 2, 2, Screen2.width() - 4, Screen2.height() - 4, 3, 0, 14);
        Screen2.drawBox(graphics, Screen2.width() / 2 - Screen2.charW * 3, 25 - Screen2.lineH, Screen2.charW * 6, Screen2.lineH + 10, 3, 11184810, 14);
        if(cmd[18] == 0) {
          Screen2.drawText(graphics, GameScreen2.textTable[47], 16777215, Screen2.width() / 2, 30, 33);
        }else {
          Screen2.drawText(graphics, GameScreen2.textTable[46], 16777215, Screen2.width() / 2, 30, 33);
        }
        Screen2.drawBox(graphics, 6, 45, Screen2.width() - 12, Screen2.height() - 45 - 30, 16, 11184810, 0);
        Screen2.drawBox(graphics, boxX, boxY + 10, Screen2.width() - boxX * 2, boxH, 0, 5851224, 14);
        boxX += 5;
        boxY += 15;
        // The three cursor values go to drawShopGrid in one array and are copied back afterwards,
        // so any change the grid makes persists in the command.
        short[] listState = { cmd[14], cmd[15], cmd[17] };
        GameScreen2.drawShopGrid(boxX + 15, boxY, Screen2.width() - boxX * 2, boxH - 10, graphics, listState, cmd);
        cmd[14] = listState[0];
        cmd[15] = listState[1];
        cmd[17] = listState[2];
        boxX -= 5;

        int detailY = boxY + boxH;
        Screen2.drawBox(graphics, boxX, detailY + 10, Screen2.width() - boxX * 2, Screen2.height() - detailY - 50, 0, 5851224, 14);
        detailY += 15;
        boxX += 5;
        if(GameScreen2.selectedItem >= 0) {
          ItemEffects.drawItemDetail(graphics, boxX, detailY, Screen2.width() - boxX * 2, Screen2.height() - detailY - 30, GameScreen2.itemTextIds[GameScreen2.selectedItem]);
        }
        Screen2.images[13].draw(graphics, Screen2.width() / 2 - 4, Screen2.height() - 25, 24);
        GameScreen2.drawDigits(graphics, Screen2.images[9], GameScreen2.gold, Screen2.width() / 2, Screen2.height() - 11, 5, 7, 1, false);

        // While the confirm step is open, a note with text 39 + cmd[18] covers the top of the
        // detail box.
        if(cmd[16] > 0) {
          int noteX = 13;
          detailY -= 30;
          Screen2.drawBox(graphics, noteX, detailY, Screen2.width() - noteX - noteX, 30, 3, 5851224, 14);
          Screen2.drawText(graphics, GameScreen2.textTable[39 + cmd[18]], 16776960, Screen2.width() / 2, detailY + 4, 17);
        }

        Screen2.drawSoftKeys(graphics, 3);
        // Bottom corners of 40 by 40 pixels send action 20000 on the left and 20002 on the right.
        Screen2.addHitRegion(9, 20000, 0, Screen2.height() - 40, 40, 40);
        Screen2.addHitRegion(9, 20002, Screen2.width() - 40, Screen2.height() - 40, 40, 40);
      }
      // Five training slots in rows 26 pixels apart. A slot is drawn only when its item is in
      // stock or is the one in slotItemIds[0][2], and the cursor slot cmd[14] gets image 14 as a
      // frame.
      if(cmdType == 104) { // 练兵场
        Screen2.drawBox(graphics, 2, 2, Screen2.width() - 4, Screen2.height() - 4, 3, 0, 14);
        Screen2.drawBox(graphics, 6, 30, Screen2.width() - 12, Screen2.height() - 36, 16, 11184810, 0);
        Screen2.drawText(graphics, GameScreen2.textTable[59], 16777215, Screen2.width() / 2, 28, 33);
        int listX = 13;
        int lineHeight = Screen2.lineH;
        Screen2.drawBox(graphics, listX, 36, Screen2.width() - 26, 140, 0, 5851224, 14);
        for(int slot = 0; slot < 5; ++slot) {
          int rowY = 62 + 26 * slot;
          int x = 22;
          Screen2.drawBox(graphics, x + 4, rowY - lineHeight / 2 - 12, 24, 24, 0, 2628137, 8);
          // The same visibility test is used by the cursor loop in handleKey, so the cursor only
          // lands on slots drawn here.
          if(GameScreen2.itemStock[GameScreen2.skillSlotIds[slot]] > 0 || GameScreen2.slotItemIds[0][2] == GameScreen2.skillSlotIds[slot]) {
            GameScreen2.itemSprites[GameScreen2.skillSlotIds[slot]].draw(graphics, x + 4 + 4, rowY - lineHeight / 2 - 12 + 4);
            if(cmd[14] == slot) {
              Screen2.images[14].draw(graphics, x + 4 - 2, rowY - lineHeight / 2 - 12 - 2);
            }
            x += 32;
            Screen2.drawText(graphics, GameScreen2.textTable[50 + slot], 16777215, x, rowY, 36);
            x += 65;
            Screen2.drawText(graphics, GameScreen2.trainingLevels[slot] + GameScreen2.textTable[10], 16777215, x, rowY, 36);
          }
        }
        int infoX = 13;
        int infoY = 190;

        Screen2.drawBox(graphics, infoX, infoY, Screen2.width() - infoX - infoX, Screen2.height() - infoY - 30, 3, 5851224, 14);
        // The info text is rewritten into itemNames[8] each frame: the cost with texts 58 and 60 +
        // slot when trainingCost is positive, otherwise text 57.
        int nextLevelExp = GameScreen2.trainingCost(GameScreen2.trainingLevels[cmd[14]]);
        if(nextLevelExp > 0) {
          GameScreen2.itemNames[8] = GameScreen2.textTable[58] + nextLevelExp + GameScreen2.textTable[60 + cmd[14]];
        }else {
          GameScreen2.itemNames[8] = GameScreen2.textTable[57];
        }
        ItemEffects.drawItemDetail(graphics, infoX + 5, infoY + 5, Screen2.width() - infoX - infoX - 10, Screen2.height() - infoY - 30 - 10, 8);
        Screen2.images[13].draw(graphics, Screen2.width() / 2 - 4, Screen2.height() - 25, 24);
        GameScreen2.drawDigits(graphics, Screen2.images[9], GameScreen2.gold, Screen2.width() / 2, Screen2.height() - 11, 5, 7, 1, false);
        Screen2.drawSoftKeys(graphics, 3);
      }
      if(cmdType == 77) { // 主菜单
        drawMenuList(graphics, cmd);
      }
      // Option menu: cmd[17] is the option count, the label text ids sit at cmd[18], cmd[20] and
      // so on, and the script ids sit just after each label. The box is as wide as the first label
      // plus 10 pixels. Example: 3 options with lineH 16 give a height of 6 + 3 * 20 = 66.
      if(cmdType == 33) { // 菜单
        GameScreen2.redrawNeeded = true;
        graphics.setFont(Screen2.font);
        GameScreen2.commandFrame += 1;
        short count = cmd[17];
        int width = 0;
        int height = 0;
        int[] labels = new int[count];
        if(count > 0) {
          width = 10 + GameScreen2.itemNames[cmd[18]].length() * Screen2.charW;
          height = 6 + count * (Screen2.lineH + 4);
        }
        for(int i = 0; i < count; i++) {
          labels[i] = cmd[17 + i * 2 + 1];
        }

        // Without a title the list is drawn from the first step while menuState climbs to 10.
        if(cmd[14] <= 0) {
          if(menuState < 10) {
            menuState++;
          }

          drawListFrame(graphics, panelX, panelY, width, height, panelHeight, labels);
        }else { // 正在显示标题
          GameScreen2.drawDialogBox(graphics, cmd[15], cmd[16], cmd[18]);
          // The title message and its count start only once menuState is above 1. menuState rises
          // only while the remaining text fits, so handleKey's paging holds back the list.
          if(menuState > 1) {
            drawMessage(graphics, cmd[14]);
            if(GameScreen2.textFits(cmd[14] & 32767) && menuState < 10) {
              menuState++;
            }
          }

          if(menuState >= 10) {
            drawListFrame(graphics, panelX, panelY, width, height, panelHeight, labels);
          }
        }
      }
      // Shows itemNames[cmd[14]] for 11 steps, then zeroes its counter and finishes. initCommand
      // leaves cmd[15] alone, so callers rely on new arrays starting at 0.
      if(cmdType == 36) {
        graphics.setFont(Screen2.font);
        cmd[15]++;
        if(cmd[1] == -1) {
          GameScreen2.redrawNeeded = true;
        }
        GameScreen2.drawNotice(graphics, GameScreen2.itemNames[cmd[14]], 4, Screen2.height() / 2, 3);
        if(cmd[15] >= 11) {
          cmd[15] = 0;
          cmd[8] = -1;
          cmd[6] |= 1;
          done = true;
        }
      }
      if(cmdType == 11) {
        ItemEffects.drawItemScreen(graphics, cmd);
      }

      // Bit 32 marks a command that unregisters itself when done, which puts its key on the
      // disabled list.
      if(done && ((cmd[6] & 32) != 0))
        unregisterCommand(cmd);

      return done;
    }
    return true;
  }

  /**
   * Feeds a key press to the command on screen. direction and action are two separate mappings of
   * the same key. The function returns true only for a shop key outside the grid-tap range; every
   * other path returns false.
   */
  public static final boolean handleKey(short[] cmd, int key) {
    int direction = Screen2.mapAction(key);
    int action = Screen2.mapCommand(key);
    short cmdType = cmd[5];

    // While menuCursorB is above 0 but below half of menuCursor, an action key only jumps it to
    // half and is consumed. Example: menuCursor 10 and menuCursorB 3 give 5.
    if(action != 0 && GameScreen2.menuCursorB > 0 && GameScreen2.menuCursorB < GameScreen2.menuCursor / 2) {
      GameScreen2.menuCursorB = GameScreen2.menuCursor / 2;
      return false;
    }
    if(cmdType == 2 && action != 0) {
      // cmd[20] is the line being revealed. The first press shows the whole box, and the next
      // ends the dialog when this page holds the rest of the text, else turns two lines forward.
      if(cmd[20] < 2) {
        waitingInput = false;
        cmd[20] = 2;
      }else if(!GameScreen2.boxOpening) {
        if(GameScreen2.textFits(cmd[22] & 32767)) {
          cmd[6] |= 1;
          GameScreen2.targetSprite = null;
        }
        // The page moves two lines forward even when the dialog is closing. finishCommand then
        // closes the dialog if bit 1 is set, or else counts the press in cmd[15].
        GameScreen2.pageStart += GameScreen2.lineChars * 2;
        cmd[20] = 0;
        cmd[19] = 0;
        finishCommand(cmd);
      }
    }
    // Up and down change selectedIndex without bounds here, and drawListFrame clamps it on the
    // next draw.
    if(cmdType == 33) { // 菜单
      if(action == 20000) {
        if(menuState >= 10) {
          GameScreen2.targetSprite = null;
          if(selectedIndex < cmd[17] - 1) {
            // The script id of option n is at cmd[19 + 2 * n], and 0 means none. The last option
            // never runs a trigger: with 3 options, index 2 just closes the menu.
            byte scriptId = (byte)cmd[17 + selectedIndex * 2 + 2];
            for(int i = 0; i < GameScreen2.triggerCount && scriptId != 0; ++i) {
              byte[] trigger = GameScreen2.triggerTable[i];
              if(trigger[7] == scriptId) {
                GameScreen2.applyTrigger(trigger);
                break;
              }
            }
          }

          cmd[6] |= 1;
          selectedIndex = 0;
          finishCommand(cmd);
        }else if(menuState == 2) {
          if(!GameScreen2.textFits(cmd[14] & 32767)) {
            waitingInput = false;
            GameScreen2.pageStart += GameScreen2.lineChars * 2;
          }else {
            menuState = 10;
          }
        }
      }else if(action == 20002) {
        // Action 20002 closes the menu without running any trigger.
        cmd[6] |= 1;
        selectedIndex = 0;
      }else if(direction == 1) { // 上
        if(menuState >= 10) {
          --selectedIndex;
        }
      }else if(direction == 6 && menuState >= 10) { // 下
        ++selectedIndex;
      }
    }else if(cmdType == 11) {
      ItemEffects.handleItemKey(cmd, key);
    }else if(cmdType == 77) { // 主菜单
      // Tapping row n sends 23000 + n. A tap on the row that is already selected acts as action
      // 20000, and a tap on another row only selects it. Example: key 23003 with cmd[15] = 3
      // confirms.
      if(key >= 23000 && key < 23050) { // 单击选择项目
        if(cmd[15] == key - 23000) {
          action = 20000;
        }else {
          cmd[15] = (short)(key - 23000);
        }
      }

      // cmd[16] 0 is the list, where up and down move the selection cmd[15]. In the detail view
      // they scroll the page cmd[16], which up never takes below 1.
      if(1 == direction) {
        if(cmd[16] == 0) {
          cmd[15]--;
        }else if(cmd[16] > 1) {
          cmd[16]--;
        }
        return false;
      }
      if(6 == direction) {
        if(cmd[16] == 0) {
          cmd[15]++;
        }else {
          cmd[16]++;
        }
        return false;
      }
      // In the list, action 20000 opens the detail view of cmd[15]. In the detail view, it stores
      // cmd[15] as WarFire.selectedOffer and closes the menu.
      if(action == 20000) {
        if(cmd[16] == 0) {
          cmd[16] = 1;
          return false;
        }
        WarFire.selectedOffer = cmd[15];
        cmd[16] = 0;
        cmd[6] |= 1;
      }else if(action == 20002) {
        if(cmd[16] == 1) {
          cmd[16] = 0;
          return false;
        }
        cmd[6] |= 1;
      }
      finishCommand(cmd);
    }else if(cmdType == 23) {
      // Confirming sets slot 0's HP to 1 and spends one item 62 when cmd[4] is 0, or does the same
      // for slot 1 with item 13. Both actions close the prompt and reset WarFire.popupState.
      if(cmd[14] == 39) {
        if(action == 20000) {
          if(cmd[4] == 0) {
            GameScreen2.partyHp[0] = 1;
            --GameScreen2.itemStock[62];
            GameScreen2.useItem(62, 0, 7);
          }else {
            GameScreen2.partyHp[1] = 1;
            --GameScreen2.itemStock[13];
            GameScreen2.useItem(13, 0, 7);
          }

          WarFire.popupState = 0;
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
        }

        if(action == 20002) {
          WarFire.popupState = 0;
          cmd[6] |= 1;
          cmd[6] &= 0xffffffef;
        }
      }
    }else {
      if(cmdType == 101) { // shop
        // In browse mode, directions 1 and 6 move the row cmd[15] and directions 2 and 5 the
        // column cmd[14], each consuming the key.
        if(cmd[16] == 0) {
          if(1 == direction) {
            cmd[15]--;
            return false;
          }
          if(6 == direction) {
            cmd[15]++;
            return false;
          }
          if(2 == direction) {
            cmd[14]--;
            return false;
          }
          if(5 == direction) {
            cmd[14]++;
            return false;
          }
        }

        // The first action 20000 opens the confirm step when an item is selected, unless buying an
        // item already held at 99. The second trades: selling pays half the price and needs stock,
        // while buying needs enough gold and stock under 99. Example: a price of 30 sells for 15.
        // A failed trade leaves the confirm step open.
        if(action == 20000) {
          if(cmd[16] == 0) {
            if(GameScreen2.selectedItem >= 0 && (cmd[18] == 0 || GameScreen2.itemStock[GameScreen2.selectedItem] < 99))
              cmd[16] = 1;
          }else if(GameScreen2.selectedItem >= 0) {
            int price = GameScreen2.itemPrices[GameScreen2.selectedItem];
            if(cmd[18] == 0) {
              price /= 2;
            }

            // Selling bypasses the gold test through the second condition.
            if(GameScreen2.gold >= price || cmd[18] == 0) {
              if(cmd[18] != 0) {
                if(GameScreen2.itemStock[GameScreen2.selectedItem] < 99) {
                  ++GameScreen2.itemStock[GameScreen2.selectedItem];
                  GameScreen2.gold -= price;
                  cmd[16] = 0;
                }
              }else if(GameScreen2.itemStock[GameScreen2.selectedItem] > 0) {
                --GameScreen2.itemStock[GameScreen2.selectedItem];
                GameScreen2.gold += price;
                cmd[16] = 0;
              }
            }
          }
        }else if(action == 20002) {
          if(cmd[16] != 0) {
            cmd[16] = 0;
          }else {
            cmd[6] |= 1;
          }
        }else {
          // Keys 20400 to 21399 are grid taps: the low 4 bits of the offset give the column and
          // the rest give the row. Example: 20437 gives cell 37, so column 5 and row 2.
          if(key < 20400 || key >= 21400) {
            return true;
          }
          int cell = key - 20400;
          cmd[14] = (short)(cell & 15);
          cmd[15] = (short)(cell / 16);
        }

        finishCommand(cmd);
        return false;
      }
      // A key on type 15 clears bit 16 and resets the command through resetCommand, then empties
      // the whole command queue.
      if(cmdType == 15) {
        cmd[6] &= 0xffffffef;
        GameScreen2.resetCommand(cmd, (short)0);
        GameScreen2.commandQueue.removeAllElements();
      }else if(cmdType == 104) { // 练兵场
        // Action 20000 pays trainingCost for the slot's level and raises that level. Otherwise
        // itemNames[7] explains why not: text 57 for a negative cost and text 56 for too little
        // gold. A cost of 0 still levels up.
        if(action == 20000) {
          int cost = GameScreen2.trainingCost(GameScreen2.trainingLevels[cmd[14]]);
          if(cost < 0) {
            GameScreen2.itemNames[7] = GameScreen2.textTable[57];
          }else if(cost > GameScreen2.gold) {
            GameScreen2.itemNames[7] = GameScreen2.textTable[56];
          }else {
            GameScreen2.gold -= cost;
            GameScreen2.trainingLevels[cmd[14]]++;
            GameScreen2.itemNames[7] = GameScreen2.textTable[55];
            GameScreen2.recalcStats(0);
          }

          short[] notice = new short[30];
          initCommand(notice, 253, (short)36);
          notice[14] = 7;
          // The notice carries this command's id in notice[1], so each notice step first steps the
          // command with that id, and the training screen stays drawn beneath it.
          notice[1] = cmd[2];
          queueCommand(notice);
        }else if(action == 20002) {
          cmd[6] |= 1;
        }else {
          // Up and down wrap around the five slots, skipping slots that are not shown. Example:
          // going up from slot 0 tries 4, then 3.
          if(1 == direction) { // 上
            int itemId;
            do {
              cmd[14]--;
              cmd[14] += 5;
              cmd[14] %= 5;
              itemId = GameScreen2.skillSlotIds[cmd[14]];
            }while(GameScreen2.itemStock[itemId] <= 0 && GameScreen2.slotItemIds[0][2] != itemId);
            return false;
          }
          if(6 == direction) { // 下
            int itemId;
            do {
              cmd[14]++;
              cmd[14] %= 5;
              itemId = GameScreen2.skillSlotIds[cmd[14]];
            }while(GameScreen2.itemStock[itemId] <= 0 && GameScreen2.slotItemIds[0][2] != itemId);
            return false;
          }
        }
      }else if(cmdType == 8) {
        short parentType = GameScreen2.findCommand(cmd[1])[5];
      }
    }

    return false;
  }

  /**
   * Completes the interactive types after a key press, or right after start-up. A dialog with bit
   * 1 set also unregisters the command named by cmd[0], and itself when bit 32 is set. The
   * function returns true only for a finished dialog or a finished type 77 menu.
   */
  public static final boolean finishCommand(short[] cmd) {
    short cmdType = cmd[5];
    if(cmdType == 33) { // 菜单
      cmd[6] &= 0xffffffef;
      if((cmd[6] & 32) != 0) {
        unregisterCommand(cmd);
        cmd[6] &= 0xffffffef;
      }
    }
    if(cmdType == 2) { // 对话
      if((cmd[6] & 1) != 0) {
        // cmd[0] ties a dialog to another command, which is unregistered when the dialog closes.
        if(cmd[0] != -1) {
          short[] parent = GameScreen2.findCommand(cmd[0]);
          if(null != parent)
            unregisterCommand(parent);
        }
        if((cmd[6] & 32) != 0)
          unregisterCommand(cmd);
        cmd[6] &= 0xffffffef;
        return true;
      }
      // An unfinished dialog counts each call in cmd[15]. startCommand zeroes it and then calls
      // this function, so it reads 1 after start-up.
      cmd[15] += 1;
      return false;
    }
    if(cmdType == 77 && (cmd[6] & 1) != 0) { // 主菜单
      // Clearing cmd[1] stops executeCommand from stepping the linked command beneath this menu.
      cmd[1] = -1;
      GameScreen2.redrawNeeded = true;
      return true;
    }

    return false;
  }

  /**
   * Runs when a command becomes active: it clears bit 1, sets bit 16 and does setup for the type.
   * The function returns false for type 15 and for the ten frame-stepped types, finishCommand's
   * result for types 2 and 11, and true for the rest. executeCommand ignores the result.
   */
  public static final boolean startCommand(short[] cmd) {
    short cmdType = cmd[5];
    cmd[6] &= 0xfffffffe;
    cmd[6] |= 0x10; // 命令是否激活
    setupItemScreen(cmd);
    if(cmdType == 39) { // 播放音乐
      // Also records the path in Screen2.musicPath, then finishes and unregisters the command here
      // if bit 32 is set.
      String path = "/mid/" + (cmd[14] & 0xff) + ".mid";
      Screen2.musicPath = path;
      MusicPlayer.play(path);
      cmd[6] |= 1;
      cmd[6] &= 0xffffffef;
      if((cmd[6] & 32) != 0)
        unregisterCommand(cmd);
    }
    if(cmdType == 20) {
      cmd[12] = 0;
      cmd[11] = 0;
    }
    // Dialog start-up: the typing counters cmd[19] and cmd[20] and the page position are reset,
    // and boxOpening is set so the box opens before any text appears.
    if(cmdType == 2) {
      cmd[15] = 0; // 对话框动画计数器
      GameScreen2.textMaxLen = 0;
      cmd[19] = 0;
      cmd[20] = 0;
      menuAnim = 0;
      // lastWasDialog is true only when the previous command started was also a dialog. A follow-up
      // dialog then starts at menuState 1 instead of 0.
      if(lastWasDialog) {
        menuState = 1;
      }else {
        lastWasDialog = true;
        menuState = 0;
      }
      GameScreen2.pageStart = 0;
      GameScreen2.lineChars = 0;
      GameScreen2.boxOpening = true;
      GameScreen2.commandFrame = 0;
      return finishCommand(cmd);
    }
    lastWasDialog = false;
    if(cmdType == 15) {
      // The shop command holds up to 32 entries of three shorts starting at shop[23], since (120 -
      // 23) / 3 = 32. shop[22] holds the count. A low nibble of cmd[14] above 0 lists those item
      // ids for buying (shop[18] = 1); otherwise owned items are listed for selling, the first 32
      // kinds (shop[18] = 0).
      short[] shop = new short[120];
      initCommand(shop, 253, (short)101);
      byte count = 0;
      if((cmd[14] & 0xf) > 0) {
        for(int i = 0; i < (cmd[14] & 0xf); i++) {
          // setShopSlot receives the item's text id, and each entry stores its slot number, the
          // item id and 0.
          GameScreen2.setShopSlot(count, GameScreen2.itemTextIds[cmd[14 + i + 1]]);
          shop[22 + count * 3 + 1] = (short)count;
          shop[22 + count * 3 + 2] = cmd[14 + i + 1];
          shop[22 + count * 3 + 3] = 0;
          count++;
        }
        shop[18] = 1;
      }else {
        for(int i = 0; i < GameScreen2.itemStock.length && count < 32; i++) {
          if(GameScreen2.itemStock[i] > 0) {
            GameScreen2.setShopSlot(count, GameScreen2.itemTextIds[i]);
            shop[22 + count * 3 + 1] = (short)count;
            shop[22 + count * 3 + 2] = (short)i;
            shop[22 + count * 3 + 3] = 0;
            count++;
          }
        }
        shop[18] = 0;
      }
      shop[22] = (short)count;
      shop[14] = 0;
      shop[15] = 0;
      shop[16] = 0;
      shop[17] = 0;
      shop[20] = 0;
      shop[21] = 0;
      // shop[1] holds the type 15 command's id, so that command is stepped first on each shop
      // step.
      shop[1] = cmd[2];
      queueCommand(shop);
      return false;
    }
    // The ten listed types are stepped frame by frame from commandFrame 0 with boxOpening set.
    // Every other type gets its setup in this block and returns true.
    if(4 != cmdType && 13 != cmdType && 17 != cmdType && 28 != cmdType && 29 != cmdType && 16 != cmdType && 26 != cmdType
           && 32 != cmdType && 34 != cmdType && 23 != cmdType) {
      if(cmdType == 33) { // option menu
        setupMenuPanel(cmd);
      }
      if(cmdType == 27) {
        GameScreen2.subtitleWait = 0;
        GameScreen2.subtitleTimers[0] = 0;
        GameScreen2.subtitleTimers[1] = 0;
        GameScreen2.subtitleTimers[2] = 0;
        GameScreen2.pendingSubtitle = null;
      }
      if(cmdType == 11) {
        cmd[6] &= 0xfffffffe;
        return finishCommand(cmd);
      }
      // Type 12 calls damage on the hero with its maximum HP and spendMp with its maximum MP. For
      // the other members, it damages the partner by its maximum HP only while the partner's
      // health is above 0.
      if(cmdType == 12) {
        for(int i = 0; i < GameScreen2.partyCount; ++i) {
          if(i == 0) {
            GameScreen2.playerPawn.damage(GameScreen2.partyMaxHp[0]);
            GameScreen2.playerPawn.spendMp(GameScreen2.partyMaxMp[0]);
          }else if(GameScreen2.partnerPawn.getHealth() > 0) {
            GameScreen2.partnerPawn.damage(GameScreen2.partyMaxHp[1]);
            GameScreen2.partnerPawn.setState(0);
          }
        }
      }
      // Rewards: cmd[14] is the pair count, and each (id, amount) pair follows from cmd[15].
      // cmd[4] 255 spawns an effect per pair at (cmd[11], cmd[12]), 1 grants each pair with a
      // notice, and any other value grants silently. Example: pairs (9999, 50) and (3, 2) add 50
      // gold and 2 of item 3.
      if(cmdType == 5) {
        GameScreen2.rewardCount += 1;
        cmd[6] |= 1;
        cmd[6] &= 0xffffffef;
        if(cmd[4] == 255) {
          for(int i = 0; i < cmd[14]; ++i) {
            new Effect(GameScreen2.instance).spawn(cmd[11], cmd[12], (byte)0, cmd[14 + i * 2 + 1], cmd[14 + i * 2 + 2], 220);
          }
        }else if(cmd[4] == 1) {
          for(int i = 0; i < cmd[14]; ++i) {
            short amount = cmd[14 + i * 2 + 2];
            short itemId = cmd[14 + i * 2 + 1];
            String prefix;
            // A positive amount uses text 122 as the prefix, and zero or a negative amount uses
            // text 124.
            if(amount > 0) {
              prefix = GameScreen2.textTable[122];
            }else {
              prefix = GameScreen2.textTable[124];
            }

            String message;
            if(itemId == 9999) { // 金币
              GameScreen2.gold += amount;
              message = prefix + amount + GameScreen2.textTable[125];
            }else {
              GameScreen2.itemStock[itemId] += amount;
              String itemName = GameScreen2.itemNames[GameScreen2.itemTextIds[itemId]];
              int colonPos = itemName.indexOf(":");
              if(colonPos == -1)
                colonPos = itemName.indexOf("：");
              if(colonPos == -1)
                colonPos = itemName.length();
              message = prefix + itemName.substring(0, colonPos);
            }
            GameScreen2.itemNames[6] = message;
            short[] notice = new short[30];
            initCommand(notice, 355, (short)36);
            notice[14] = 6;
            queueCommand(notice);
          }
        }else {
          for(int i = 0; i < cmd[14]; ++i) {
            short amount = cmd[14 + i * 2 + 2];
            short itemId = cmd[14 + i * 2 + 1];
            if(itemId == 9999) {
              GameScreen2.gold += amount;
            }else {
              GameScreen2.itemStock[itemId] += amount;
            }
          }
        }

        if((cmd[6] & 32) != 0)
          unregisterCommand(cmd);
      }
      return true;
    }

    GameScreen2.commandFrame = 0; // 分步绘制的计数器
    GameScreen2.boxOpening = true;
    return false;
  }

  // 按条件变量判断命令是否加入队列
  public static final boolean queueCommand(short[] cmd) {
    // Any flag bit above 0x7f makes queueing conditional. cmd[9] packs a variable index in its
    // high byte and an operator in its low byte, and cmd[10] is the operand. Operators 0 to 3
    // compare scriptCounters[index] with cmd[10] as unsigned 16-bit values and queue only when it
    // is equal, greater, less or unequal. Operators 4 to 7 compare itemStock[cmd[10]] with the
    // index byte in the same order. Any other operator never queues. Example: cmd[9] = 0x0501 and
    // cmd[10] = 2 queue only while scriptCounters[5] > 2.
    if((cmd[6] & ~0x7f) != 0) {
      int varIndex = cmd[9] >> 8 & 0xff;
      int op = cmd[9] & 0xff;
      if((op != 0 || (GameScreen2.scriptCounters[varIndex] & 0xffff) != (cmd[10] & 0xffff))
          && (op != 1 || (GameScreen2.scriptCounters[varIndex] & 0xffff) <= (cmd[10] & 0xffff))
          && (op != 2 || (GameScreen2.scriptCounters[varIndex] & 0xffff) >= (cmd[10] & 0xffff))
          && (op != 3 || (GameScreen2.scriptCounters[varIndex] & 0xffff) == (cmd[10] & 0xffff))
          && (op != 4 || GameScreen2.itemStock[cmd[10]] != varIndex)
          && (op != 5 || GameScreen2.itemStock[cmd[10]] <= varIndex)
          && (op != 6 || GameScreen2.itemStock[cmd[10]] >= varIndex)
          && (op != 7 || GameScreen2.itemStock[cmd[10]] == varIndex)) {
        return false;
      }
    }
    // A queued command starts with bit 1 clear, so executeCommand will step it.
    GameScreen2.commandQueue.addElement(cmd);
    cmd[6] &= 0xfffffffe;
    return true;
  }

  public static final void setupItemScreen(short[] cmd) {
    if(cmd[5] == 11) {
      ItemEffects.openItemScreen();
    }
  }

  /**
   * Re-enables a command: it clears bits 8 and 1, removes the command's key from disabledIds, and
   * applies its map effect.
   */
  public static final void registerCommand(short[] cmd) {
    cmd[6] &= 0xfffffff7;
    cmd[6] &= 0xfffffffe;
    // The key packs id and map as cmd[2] + (cmd[3] & 0xff) * 512. Example: id 5 on map 3 gives
    // 1541.
    short key = (short)(cmd[2] + (cmd[3] & 0xff) * 512);
    short pos;
    // 从禁用列表中移除
    for(pos = 0; pos < GameScreen2.disabledCount; pos++) {
      if(GameScreen2.disabledIds[pos] == key) {
        GameScreen2.disabledCount--;
        break;
      }
    }
    // When the key was found, later entries shift down by one. When it was absent, pos already
    // equals disabledCount and nothing moves.
    for(; pos < GameScreen2.disabledCount; pos++) {
      GameScreen2.disabledIds[pos] = GameScreen2.disabledIds[pos + 1];
    }
    applyMapEffect(cmd, true);
  }

  /**
   * Applies (enable) or reverts a command's map effect. Only commands with bit 2 set take part,
   * and a map whose high nibble is 0xF is skipped. cmd[10] and cmd[9] are the tile X and Y.
   */
  public static final void applyMapEffect(short[] cmd, boolean enable) {
    if((cmd[6] & 2) == 0) {
      return;
    }
    if((cmd[3] & 0xf0) == 240) {
      return;
    }
    short tileX = cmd[10];
    short tileY = cmd[9];
    // cmd[7] splits into an effect code (bits 6 and up) and a value in 0 to 63. Example: 0x85
    // gives effect 128 with value 5, which activates every sprite with id 5.
    byte value = (byte)(cmd[7] & ~0xffc0);
    int effect = cmd[7] & 0xffc0;
    // Effect 64 sets a tile, and reverting clears it only while it still holds the same value.
    // Effect 128 shows sprites and 384 hides them, while 448 and 512 toggle a tile attribute.
    if(effect == 64) {
      if(enable) {
        GameScreen2.map.setTile(TileMap.layerCount - 1, tileX, tileY, 16384, value);
      }else if(GameScreen2.map.getTile(TileMap.layerCount - 1, tileX, tileY, 16384) == value) {
        GameScreen2.map.setTile(TileMap.layerCount - 1, tileX, tileY, 0, 0);
      }
    }else if(effect == 128) {
      if(enable) {
        setSpritesActive(value, true);
      }else {
        setSpritesActive(value, false);
      }
    }else if(effect != 192) {
      // Effect 256 sets a pawn's MP to the tile X value, and reverting zeroes it only while it is
      // unchanged. Effects 192 and 320 change nothing.
      if(effect == 256) {
        if(enable) {
          GameScreen2.setPawnMp(value, tileX);
        }else if(GameScreen2.getPawnMp(value) == tileX) {
          GameScreen2.setPawnMp(value, 0);
        }
      }else if(effect != 320) {
        if(effect == 384) {
          if(enable) {
            setSpritesActive(value, false);
          }else {
            setSpritesActive(value, true);
          }
        }else if(effect == 448) {
          if(enable) {
            GameScreen2.map.setAttr(TileMap.layerCount - 1, tileX, tileY, 0);
          }else {
            GameScreen2.map.setAttr(TileMap.layerCount - 1, tileX, tileY, 256);
          }
        }else if(effect == 512) {
          if(enable) {
            GameScreen2.map.setAttr(TileMap.layerCount - 1, tileX, tileY, 0);
          }else {
            GameScreen2.map.setAttr(TileMap.layerCount - 1, tileX, tileY, 512);
          }
        }
      }
    }
    // A redraw is requested even when the effect code matches no case.
    GameScreen2.redrawNeeded = true;
  }

  /**
   * Brings the map in line with every command: each command without bit 8 has its effect applied,
   * and each with bit 8 has it reverted.
   */
  public static final void applyCommandEffects() {
    for(int i = 0; i < GameScreen2.commandCount; ++i) {
      short[] cmd = GameScreen2.getCommand(i, false);
      if((cmd[6] & 8) == 0) {
        applyMapEffect(cmd, true);
      }else {
        applyMapEffect(cmd, false);
      }
    }
  }

  /**
   * Changes every sprite with that id, not just the first.
   */
  public static final void setSpritesActive(int spriteId, boolean active) {
    int size = GameScreen2.sprites.size();
    for(int i = 0; i < size; i++) {
      Actor actor = (Actor)GameScreen2.sprites.elementAt(i);
      if(actor.getSpriteId() == spriteId) {
        actor.setActive(active);
      }
    }
  }

  /**
   * Drops the first imageCacheCount cache entries and asks the VM to collect garbage before the
   * map is reloaded.
   */
  public static final void freeCaches() {
    if(GameScreen2.imageCache != null) {
      for(int i = 0; i < GameScreen2.imageCacheCount; i++) {
        GameScreen2.imageCache[i] = null;
      }
    }
    System.gc();
  }

  /**
   * Covers the screen with 32-pixel cells, one extra row and column so that partial cells at the
   * edges are filled. Each cell gets a black square centred in it, sized by transitionCellSize.
   */
  public static final void drawTransition(Graphics graphics, int frame, int mode, boolean reverse) {
    int cell = 32;
    int cols = Screen2.width() / cell + 1;
    int rows = Screen2.height() / cell + 1;
    graphics.setColor(0);
    for(int col = 0; col < cols; col++) {
      for(int row = 0; row < rows; row++) {
        int size = transitionCellSize(frame, col, row, cell, mode);
        // reverse draws the complement, so a fully grown cell (size 32) becomes 0 and draws
        // nothing.
        if(reverse) {
          size = cell - size;
        }
        if(size != 0) {
          graphics.fillRect(col * cell + (cell - size) / 2, row * cell + (cell - size) / 2, size, size);
        }
      }
    }
  }

  /**
   * Disables a command: it sets bits 8 and 1, adds its key to disabledIds when it is missing, and
   * reverts its map effect. Calling it twice leaves one list entry.
   */
  public static final void unregisterCommand(short[] cmd) {
    cmd[6] |= 8;
    cmd[6] |= 1;
    short key = (short)(cmd[2] + (cmd[3] & 0xff) * 512);
    short pos;
    // A linear search: pos ends at disabledCount when the key is absent.
    for(pos = 0; pos < GameScreen2.disabledCount && GameScreen2.disabledIds[pos] != key; pos++) {}
    if(pos == GameScreen2.disabledCount) {
      GameScreen2.disabledIds[GameScreen2.disabledCount++] = key;
    }
    applyMapEffect(cmd, false);
  }

  /**
   * Only slots 0, 1, 2, 3, 5 and 6 are written. Callers pass new arrays, so every other slot
   * starts at 0.
   */
  public static final void initCommand(short[] cmd, int id, short type) {
    cmd[2] = (short)id; // 角色Id
    cmd[3] = (short)GameScreen2.mapId;
    cmd[5] = type; // 命令
    cmd[6] = 0; // 标志位
    cmd[1] = -1;
    cmd[0] = -1;
  }

  /**
   * Loads item images 0 to 62 and monster images 0 to 25 from the same path, with each id equal to
   * its index.
   */
  public static void loadItemImages(int ignoredA, int ignoredB) {
    int itemCount = 63;
    GameScreen2.itemSprites = null;
    System.gc();
    GameScreen2.itemSprites = new Image2[2];
    int[] itemIds = new int[itemCount];
    for(int i = 0; i < itemCount; i++) {
      itemIds[i] = i;
    }
    GameScreen2.itemSprites = Screen2.loadImages((byte)6, itemIds, "items/img");
    int[] monsterIds = new int[26];
    for(int i = 0; i < 26; i++) {
      monsterIds[i] = i;
    }
    GameScreen2.monsterSprites = Screen2.loadImages((byte)7, monsterIds, "items/img");
  }

  /**
   * Returns a square size from 0 to cell for one grid cell. The size grows over five frames once
   * the wave reaches the cell; modes 1 to 6 each move the wave a different way, and any other mode
   * returns cell. Example: mode 3, frame 4, row 1 gives depth 3, and 32 * 3 / 5 = 19.
   */
  public static final int transitionCellSize(int frame, int col, int row, int cell, int mode) {
    int cols = Screen2.width() / cell;
    int rows = Screen2.height() / cell;
    int centerCol = cols / 2;
    int centerRow = rows / 2;
    // Mode 1 grows outward from the centre cell, ring by ring, using the larger of the two
    // distances. Example: a cell 2 rings out at frame 4 gets 32 * 2 / 5 = 12.
    if(mode == 1) {
      int dx = Math.abs(col - centerCol);
      int dy = Math.abs(row - centerRow);
      if(dx <= frame && dy <= frame) {
        return cell * Math.min(frame - Math.max(dx, dy), 5) / 5;
      }
      return 0;
    }
    // Mode 2 grows inward from the outermost ring, which starts at the larger of the centre column
    // and centre row.
    if(mode == 2) {
      int dx = Math.abs(col - centerCol);
      int dy = Math.abs(row - centerRow);
      int max = Math.max(centerCol, centerRow);
      if(dx < max - frame && dy < max - frame) {
        return 0;
      }
      return cell * Math.min(Math.max(dx, dy) - (max - frame), 5) / 5;
    }
    // Modes 3 to 6 sweep from top to bottom, bottom to top, left to right and right to left.
    if(mode == 3) {
      int depth = frame - row;
      if(depth < 0) {
        return 0;
      }
      return cell * Math.min(depth, 5) / 5;
    }
    if(mode == 4) {
      int depth = row - (rows - frame);
      if(depth < 0) {
        return 0;
      }
      return cell * Math.min(depth, 5) / 5;
    }
    if(mode == 5) {
      int depth = frame - col;
      if(depth < 0) {
        return 0;
      }
      return cell * Math.min(depth, 5) / 5;
    }
    if(mode == 6) {
      int depth = col - (cols - frame);
      if(depth < 0) {
        return 0;
      }
      return cell * Math.min(depth, 5) / 5;
    }
    return cell;
  }

  /**
   * Draws the type 77 offer list. cmd[14] is the first visible row, cmd[15] the selected row,
   * clamped to 0-15, and cmd[16] the detail page, where 0 means the list. Row r shows text 150 +
   * 2r as its name and text 151 + 2r as its description.
   */
  public static final void drawMenuList(Graphics graphics, short[] cmd) {
    Screen2.drawBox(graphics, 4, 4, Screen2.width() - 8, Screen2.height() - 8, 3, 11184810, 14);
    int top = 30;
    int listH = Screen2.height() - Screen2.lineH * 5 - 20 - top;
    int visible = (listH - 12) / Screen2.lineH;
    // The list scrolls one row per draw to follow the selection. Example: with 5 visible rows and
    // first 0, selecting row 5 moves first to 1.
    if(cmd[15] >= 16) {
      cmd[15] = 15;
    }else if(cmd[15] < 0) {
      cmd[15] = 0;
    }
    if(cmd[15] - cmd[14] >= visible) {
      cmd[14]++;
    }
    if(cmd[15] - cmd[14] < 0) {
      cmd[14]--;
    }
    Screen2.addHitRegion(9, 20000, 0, Screen2.height() - 40, 40, 40);
    Screen2.addHitRegion(9, 20002, Screen2.width() - 40, Screen2.height() - 40, 40, 40);
    if(cmd[16] > 0) {
      // The detail text is texts 147, the offer description, the category text 143 + itemCategory
      // and text 148 joined together.
      String text = GameScreen2.textTable[147] + GameScreen2.textTable[151 + cmd[15] * 2]
          + GameScreen2.textTable[143 + itemCategory[cmd[15]]] + GameScreen2.textTable[148];
      int textW = Screen2.width() - 50;
      int textH = Screen2.height() - top - 38;
      int cols = textW / Screen2.charW;
      int lines = textH / Screen2.lineH;
      // Keeps the page in range: a text that fits on one page uses page 1, and a page that would
      // run past the end is pulled back. Example: 10 columns, 5 lines, 73 characters and page 6
      // give 100 > 73, so the page becomes 7 - 5 + 2 = 4.
      if(cols * lines > text.length()) {
        cmd[16] = 1;
      }else if(cols * (cmd[16] - 1 + lines) > text.length()) {
        cmd[16] = (short)(text.length() / cols - lines + 2);
      }
      Screen2.drawWrappedText(graphics, text, cmd[16] - 1, 0, 20, top + 6, textW, textH);
      Screen2.drawSoftKeys(graphics, 3);
      return;
    }
    Screen2.drawBox(graphics, 10, top, Screen2.width() - 20, listH, 4, 7172215, 0);
    Screen2.drawBox(graphics, 10, Screen2.height() - 16 - Screen2.lineH * 5, Screen2.width() - 20, Screen2.lineH * 4 + 6, 4, 7172215, 0);
    short first = cmd[14];
    int last = first + visible;
    // The selected row also writes its description into the lower box and gets a white frame. Each
    // row sends 23000 + row when tapped.
    for(int row = first; row < last; row++) {
      int color;
      if(row == cmd[15]) {
        Screen2.drawWrappedText(graphics, GameScreen2.textTable[151 + row * 2], 0, 0, 14, Screen2.height() - 13 - Screen2.lineH * 5, Screen2.width() - 28, Screen2.lineH * 4);
        Screen2.drawBox(graphics, 12, top + 6 + (row - first) * Screen2.lineH, Screen2.width() - 60, Screen2.lineH, 4, 16777215, 0);
        color = 16711680;
      }else {
        color = 0;
      }
      Screen2.addHitRegion(9, 23000 + row, 12, top + 6 + (row - first) * Screen2.lineH, Screen2.width() - 60, Screen2.lineH);
      Screen2.drawText(graphics, GameScreen2.textTable[150 + row * 2], color, 14, top + 6 + (row - first) * Screen2.lineH, 0);
    }
    Screen2.drawScrollBar(graphics, Screen2.width() - 30, top + 4, listH - 8, 1, 16, cmd[15]);
    Screen2.drawSoftKeys(graphics, 3);
  }

  /**
   * Places the option list for a type 33 command. Without a title it sits beside the hero: facing
   * 1 or 3 puts it to the left or right, and other facings put it above or below. With a title it
   * is anchored near the bottom right, above panelY. Example: facing 0 at drawY 200 on a 320-high
   * screen gives panelY 150 with side bits 36, so the box ends at y 150.
   */
  public static final void setupMenuPanel(short[] cmd) {
    GameScreen2.pageStart = 0;
    GameScreen2.lineChars = 0;

    // Side bits 20 have neither bit 32 nor bit 8 set, so the box hangs below and to the right of
    // the anchor. 36 moves it up, and 40 moves it up and left.
    if(cmd[14] <= 0) {
      int dir = GameScreen2.playerPawn.getDir();
      int screenX = GameScreen2.playerPawn.drawX;
      int screenY = GameScreen2.playerPawn.drawY;
      if(dir != 1 && dir != 3) {
        if(screenY < Screen2.height() / 2) {
          panelY = screenY + 5;
          panelHeight = 20;
        }else {
          panelY = screenY - 50;
          panelHeight = 36;
        }

        panelX = screenX;
      }else {
        if(screenX < Screen2.width() / 2) {
          panelX = screenX + 20;
          panelHeight = 36;
        }else {
          panelX = screenX - 20;
          panelHeight = 40;
        }

        panelY = screenY;
      }

      menuState = 6;
      menuAnim = 0;
    }else {
      // After a dialog, the titled menu starts at stage 1 instead of 0.
      if(lastWasDialog) {
        menuState = 1;
      }else {
        menuState = 0;
        menuAnim = 0;
      }
      panelX = Screen2.width() - 8;
      panelY = Screen2.height() - 40 - 14 - Screen2.lineH;
      panelHeight = 40;
    }
  }

  /**
   * Draws drawListFrame 20 pixels wider, then a 16-pixel icon frame per row in the extra space. It
   * repeats the side-bit shifts but not the screen clamp.
   */
  public static final void drawListBox(Graphics graphics, int x, int y, int width, int height, int side, int[] labels) {
    width += 20;
    drawListFrame(graphics, x, y, width, height, side, labels);
    int bh = Screen2.lineH + 4;
    graphics.setFont(Screen2.font);
    if((side & 32) != 0) {
      y -= height;
    }
    if((side & 8) != 0) {
      x -= width;
    }
    x -= 20;
    // iconSlots[i] 0 draws the item sprite iconSlots[i + 3], and any other value the monster
    // portrait for it. A negative iconSlots[i + 3] leaves the frame empty.
    for(int i = 0; i < labels.length; ++i) {
      Screen2.drawBox(graphics, x + width, y + 3 + (bh - 16) / 2 + bh * i, 16, 16, 0, 2628137, 4);
      if(GameScreen2.iconSlots[i + 3] >= 0) {
        Screen2.saveClip(graphics);
        graphics.setClip(x + width, y + 3 + (bh - 16) / 2 + bh * i, 16, 16);
        if(GameScreen2.iconSlots[i] == 0) {
          GameScreen2.itemSprites[GameScreen2.iconSlots[i + 3]].draw(graphics, x + width, y + 3 + (bh - 16) / 2 + bh * i);
        }else {
          GameScreen2.monsterSprites[GameScreen2.portraitIndex(GameScreen2.iconSlots[i + 3])].draw(graphics, x + width, y + 3 + (bh - 16) / 2 + bh * i);
        }

        Screen2.restoreClip(graphics);
      }
    }
  }

  /**
   * Draws the option list with rows lineH + 4 pixels tall. Side bit 32 anchors the bottom edge at
   * y and bit 8 the right edge at x, and the box is then pushed fully onto the screen. Example: x
   * 230 and width 60 on a 240-wide screen become x 180.
   */
  public static final void drawListFrame(Graphics graphics, int x, int y, int width, int height, int side, int[] labels) {
    graphics.setFont(Screen2.font);
    if((side & 32) != 0) {
      y -= height;
    }
    if((side & 8) != 0) {
      x -= width;
    }
    if(x < 0) {
      x = 0;
    }else if(x + width > Screen2.width()) {
      x = Screen2.width() - width;
    }
    if(y < 0) {
      y = 0;
    }else if(y + height > Screen2.height()) {
      y = Screen2.height() - height;
    }
    Screen2.drawBox(graphics, x, y, width, height, 1, 16777215, 0);

    graphics.setColor(14406841);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(0);
    graphics.drawRect(x, y, width, height);
    graphics.setColor(11184810);
    graphics.fillRect(x + 3, y + 3, width - 5, height - 5);
    int count = labels.length;
    // Clamps selectedIndex to the rows. With no labels it ends at -1.
    if(selectedIndex >= count) {
      selectedIndex = count - 1;
    }else if(selectedIndex < 0) {
      selectedIndex = 0;
    }

    for(int i = 0; i < count; i++) {
      graphics.setColor(2628137);
      graphics.drawRect(x + 3, y + 3 + (Screen2.lineH + 4) * i, width - 6, Screen2.lineH + 4);
      if(i == selectedIndex) {
        graphics.setColor(64767);
        graphics.drawRect(x + 2, y + 2 + (Screen2.lineH + 4) * i, width - 4, Screen2.lineH + 6);
        graphics.setColor(16732779);
        graphics.fillRect(x + 3, y + 3 + (Screen2.lineH + 4) * i, width - 6, Screen2.lineH + 3);
        graphics.setColor(13303808);
        graphics.drawRect(x + 3, y + 2 + (Screen2.lineH + 4) * (i + 1), width - 6, 1);
        graphics.setColor(527903);
        graphics.drawRect(x + 3, y + 3 + (Screen2.lineH + 4) * i, width - 6, Screen2.lineH + 4);
        graphics.setColor(16777215);
        // Touching the highlighted row confirms. Other rows send 23000 + i + listPage * count.
        Screen2.addHitRegion(9, 20000, x + 3, y + 3 + (Screen2.lineH + 4) * i, width - 6, Screen2.lineH + 4);
      }else {
        graphics.setColor(0);
        Screen2.addHitRegion(9, 23000 + i + Screen2.listPage * count, x + 3, y + 3 + (Screen2.lineH + 4) * i, width - 6, Screen2.lineH + 4);
      }
      int textId = labels[i];
      GameScreen2.drawLabel(graphics, GameScreen2.itemNames[textId], textId, 0, x + 6, y + 5 + (Screen2.lineH + 4) * i);
    }
  }

  /**
   * Typewriter dialog that shows two lines of lineChars characters starting at pageStart. Each
   * call reveals one more character of line cmd[20], and cmd[19] counts them. Reaching the end of
   * the text sets cmd[20] to 2, marking the page complete.
   */
  public static final void drawTextBox(Graphics graphics, short[] cmd) {
    // The top bit of cmd[22] is masked off to get the text index.
    int textId = cmd[22] & 32767;
    int baseY = Screen2.height() - Screen2.lineH - Screen2.lineH * 2 - 2;

    if(GameScreen2.lineChars == 0) {
      // 一行多少个字符
      GameScreen2.lineChars = (Screen2.width() - 16) / Screen2.charW;
    }

    for(int line = 0; line < 2; ++line) {
      for(int col = 0; col < GameScreen2.lineChars; ++col) {
        // index counts characters from pageStart. textMaxLen keeps the last index reached, which
        // is the text length when the text ends on this page.
        int index = GameScreen2.pageStart + col + line * GameScreen2.lineChars;
        GameScreen2.textMaxLen = index;
        if(index >= GameScreen2.itemNames[textId].length()) {
          cmd[20] = 2;
          return;
        }

        // Colour data for this text is a count byte followed by 5-byte entries: red, green, blue,
        // then the first and last character index. The first entry covering index wins, and other
        // characters stay white. Example: entry (255, 0, 0, 3, 5) colours characters 3 to 5 red.
        int dataOffset = GameScreen2.itemOffsets[textId];
        byte rangeCount = GameScreen2.itemData[dataOffset++];

        graphics.setColor(16777215);
        for(int r = 0; r < rangeCount; ++r) {
          if(index >= GameScreen2.itemData[dataOffset + 3] && index <= GameScreen2.itemData[dataOffset + 4]) {
            graphics.setColor(GameScreen2.itemData[dataOffset + 0] & 255, GameScreen2.itemData[dataOffset + 1] & 255, GameScreen2.itemData[dataOffset + 2] & 255);
            break;
          }

          dataOffset += 5;
        }

        // 逐字显示当前行
        if(line == cmd[20]) {
          if(col >= cmd[19]) {
            ++cmd[19];
            if(cmd[19] >= GameScreen2.lineChars - 1) {
              cmd[19] = 0;
              ++cmd[20];
            }
            return;
          }

          currentChar = GameScreen2.itemNames[textId].charAt(index);
          graphics.drawChar(currentChar, 8 + col * Screen2.charW, baseY + line * Screen2.lineH + line, 0);
        }else if(line < cmd[20]) {
          // Lines above the one being typed are drawn in full, including their last column.
          currentChar = GameScreen2.itemNames[textId].charAt(index);

          // '|' is replaced by heroName in the stored text itself, so later passes see the
          // expanded string.
          if(currentChar == '|') { // 姓名
            GameScreen2.itemNames[textId] = GameScreen2.itemNames[textId].substring(0, index) + GameScreen2.heroName + GameScreen2.itemNames[textId].substring(index + 1, GameScreen2.itemNames[textId].length());
            currentChar = GameScreen2.itemNames[textId].charAt(index);
          }

          graphics.drawChar(currentChar, 8 + col * Screen2.charW, baseY + line * Screen2.lineH + line, 0);
        }
      }
    }
  }

  /**
   * Draws a titled menu's message in two rows above the list, starting at pageStart.
   */
  public static final void drawMessage(Graphics graphics, int textId) {
    drawTextColored(graphics, GameScreen2.itemNames[textId & 32767], 8, Screen2.height() - 40 - Screen2.lineH, textId, Screen2.width() - 16, 2);
  }

  /**
   * Draws up to rows rows of lineChars characters from pageStart, stopping at the end of the text.
   * Only the first colour range is checked, and a negative offset or textId leaves white.
   */
  public static final void drawTextColored(Graphics graphics, String text, int x, int y, int textId, int width, int rows) {
    graphics.setFont(Screen2.font);
    if(GameScreen2.lineChars == 0)
      GameScreen2.lineChars = width / Screen2.charW; // 计算显示字符数

    for(int row = 0; row < rows; ++row) {
      for(int col = 0; col < GameScreen2.lineChars; ++col) {
        int index = GameScreen2.pageStart + col + row * GameScreen2.lineChars;
        GameScreen2.textMaxLen = index;
        if(index >= text.length()) {
          return;
        }

        graphics.setColor(16777215);
        if(textId >= 0) {
          int dataOffset = GameScreen2.itemOffsets[textId];
          if((dataOffset >= 0 ? GameScreen2.itemData[dataOffset++] : (byte)0) > 0 && index >= GameScreen2.itemData[dataOffset + 3] && index <= GameScreen2.itemData[dataOffset + 4]) {
            graphics.setColor(GameScreen2.itemData[dataOffset + 0] & 255, GameScreen2.itemData[dataOffset + 1] & 255, GameScreen2.itemData[dataOffset + 2] & 255);
          }
        }

        currentChar = text.charAt(index);

        // A newline ends its row early. The next row still starts at a fixed offset, so the
        // characters after the newline on that row are skipped.
        if(currentChar == '\n') {
          break;
        }

        graphics.drawChar(currentChar, x + col * Screen2.charW, y + row * Screen2.lineH + row, 0);
      }
    }
  }

  // 以 "/n" 分段，part 为 0 时绘制前一段，否则绘制后一段
  public static final void drawTextPart(Graphics graphics, String text, int x, int y, int textId, int width, int rows, int part) {
    // The marker is the two characters '/' and 'n'. Without it, the whole text is drawn whatever
    // part is.
    int split = text.indexOf("/n");
    if(split < 0) {
      drawTextColored(graphics, text, x, y, textId, width, rows);
      return;
    }
    // For part 1, nothing is drawn when the marker ends the text.
    if(part == 0) {
      drawTextColored(graphics, text.substring(0, split), x, y, textId, width, rows);
    }else if(split < text.length() - 2) {
      drawTextColored(graphics, text.substring(split + 2, text.length()), x, y, textId, width, rows);
    }
  }

  /**
   * Draws a framed bar whose filled width is (width - 2) * value / max. Example: width 52 with 30
   * of 100 HP fills 15 pixels.
   */
  public static final void drawStatBar(Graphics graphics, int x, int y, int width, int height, int slot, int kind) {
    graphics.setColor(0);
    graphics.fillRect(x, y, width, height);
    graphics.setColor(5921901);
    graphics.fillRect(x + 1, y + 1, width - 2, height - 2);
    int edgeColor;
    int fillColor;
    int value;
    int max;
    // kind 0 is HP, 1 is MP and a negative kind is EXP. Any other kind draws a full bar.
    if(kind == 0) {
      edgeColor = 13382400;
      fillColor = 16711680;
      value = GameScreen2.partyHp[slot];
      max = GameScreen2.partyMaxHp[slot];
    }else if(kind < 0) {
      edgeColor = 6697932;
      fillColor = 13369599;
      value = GameScreen2.partyExp[slot];
      max = GameScreen2.partyMaxExp[slot];
    }else if(kind == 1) {
      edgeColor = 3368601;
      fillColor = 3381759;
      value = GameScreen2.partyMp[slot];
      max = GameScreen2.partyMaxMp[slot];
    }else {
      edgeColor = 12990976;
      fillColor = 16711680;
      value = 1;
      max = 1;
    }
    // At 0 or below, only the empty frame is drawn.
    if(value > 0) {
      graphics.setColor(fillColor);
      graphics.fillRect(x + 1, y + 1, (width - 2) * value / max, height - 3);
      graphics.setColor(edgeColor);
      graphics.drawLine(x + 1, y + height - 2, x + 1 + (width - 2) * value / max - 1, y + height - 2);
    }
  }

  /**
   * Converts each card level above 1 into cardPoints[0] and sets the card back to level 1, capping
   * the total at 99. Example: a level-4 card gives 3 points. A card at level 0 takes one point
   * away and is raised to 1.
   */
  public static final void mergeDuplicateCards() {
    for(int i = 0; i < ItemEffects.cardIds.length; i++) {
      GameScreen2.cardPoints[0] += GameScreen2.skillLevels[ItemEffects.cardIds[i]] - 1;
      GameScreen2.skillLevels[ItemEffects.cardIds[i]] = 1;
    }
    if(GameScreen2.cardPoints[0] > 99) {
      GameScreen2.cardPoints[0] = 99;
    }
  }

  /**
   * Grants the offer in WarFire.selectedOffer when WarFire.purchase accepts that offer's
   * itemCategory entry, then announces text 142 through a type 36 notice. Otherwise text 143 is
   * announced. Both paths clear selectedOffer to -1 and popupState to 0.
   */
  public static final void deliverPurchase() {
    if(WarFire.purchase(itemCategory[WarFire.selectedOffer])) {
      switch(WarFire.selectedOffer) {
        case 0:
          GameScreen2.itemStock[61] += 2;
          if(GameScreen2.itemStock[61] > 99) {
            GameScreen2.itemStock[61] = 99;
          }
          break;
        case 1:
          GameScreen2.statusFlags |= 4;
          for(int i = 0; i < ItemEffects.cardCounts.length; i++) {
            GameScreen2.skillLevels[ItemEffects.cardIds[i]] = (short)ItemEffects.cardCounts[i];
          }
          break;
        case 2:
          GameScreen2.cardPoints[0] += 10;
          if(GameScreen2.cardPoints[0] > 99) {
            GameScreen2.cardPoints[0] = 99;
          }
          break;
        case 3:
          GameScreen2.itemStock[60] += 3;
          if(GameScreen2.itemStock[60] > 99) {
            GameScreen2.itemStock[60] = 99;
          }
          break;
        case 4:
          GameScreen2.itemStock[7] += 15;
          if(GameScreen2.itemStock[7] > 99) {
            GameScreen2.itemStock[7] = 99;
          }
          break;
        // After the five new copies of item 13 are added, a partner at 0 health or below gets 1 HP
        // and one copy is used up at once.
        case 5:
          GameScreen2.itemStock[13] += 5;
          if(GameScreen2.itemStock[13] > 99) {
            GameScreen2.itemStock[13] = 99;
          }
          if(GameScreen2.partnerPawn.getHealth() <= 0) {
            GameScreen2.partyHp[1] = 1;
            GameScreen2.itemStock[13]--;
            GameScreen2.useItem(13, 0, 7);
          }
          break;
        // Same as offer 5 for the hero, with item 62.
        case 6:
          GameScreen2.itemStock[62] += 5;
          if(GameScreen2.itemStock[62] > 99) {
            GameScreen2.itemStock[62] = 99;
          }
          if(GameScreen2.playerPawn.getHealth() <= 0) {
            GameScreen2.partyHp[0] = 1;
            GameScreen2.itemStock[62]--;
            GameScreen2.useItem(62, 0, 7);
          }
          break;
        case 7:
          GameScreen2.gold += 20000;
          if(GameScreen2.gold > 99999) {
            GameScreen2.gold = 99999;
          }
          break;
        case 8:
          GameScreen2.statusFlags |= 0x20;
          GameScreen2.bonusTurns = 5;
          break;
        // Raises partyLevel[0] by 3 without recalculating stats here.
        case 9:
          GameScreen2.partyLevel[0] += 3;
          break;
        // Each shown training slot below its cap gains one level.
        case 10:
          GameScreen2.statusFlags &= ~0x40;
          for(int i = 0; i < GameScreen2.skillSlotIds.length; i++) {
            if((GameScreen2.itemStock[GameScreen2.skillSlotIds[i]] > 0 || GameScreen2.slotItemIds[0][2] == GameScreen2.skillSlotIds[i]) && GameScreen2.trainingLevels[i] < GameScreen2.skillLevelCaps[i]) {
              GameScreen2.trainingLevels[i]++;
            }
          }
          break;
        case 11:
          GameScreen2.itemStock[7] += 6;
          break;
        case 12:
          GameScreen2.statusFlags |= 0x100;
          break;
        case 13:
          GameScreen2.statusFlags |= 0x200;
          break;
        case 14:
          GameScreen2.itemStock[59] += 5;
          if(GameScreen2.itemStock[59] > 99) {
            GameScreen2.itemStock[59] = 99;
          }
          break;
        // Each purchase sets the next of three flags, 0x400, then 0x800, then 0x1000. Once all
        // three are set, a further purchase changes nothing.
        case 15:
          if((GameScreen2.statusFlags & 0x400) == 0) {
            GameScreen2.statusFlags |= 0x400;
            break;
          }
          if((GameScreen2.statusFlags & 0x800) == 0) {
            GameScreen2.statusFlags |= 0x800;
            break;
          }
          if((GameScreen2.statusFlags & 0x1000) == 0) {
            GameScreen2.statusFlags |= 0x1000;
          }
          break;
        case 16:
          mergeDuplicateCards();
          break;
        default:
          break;
      }
      // itemNames[8] is written after the notice is queued, which works because type 36 reads its
      // text each time it draws.
      short[] notice = new short[30];
      initCommand(notice, 320, (short)36);
      notice[14] = 8;
      queueCommand(notice);
      GameScreen2.itemNames[8] = GameScreen2.textTable[142];
    }else {
      short[] notice = new short[30];
      initCommand(notice, 320, (short)36);
      notice[14] = 8;
      queueCommand(notice);
      GameScreen2.itemNames[8] = GameScreen2.textTable[143];
    }
    // Clearing selectedOffer and popupState closes the offer popup whether or not the purchase
    // went through.
    WarFire.selectedOffer = -1;
    WarFire.popupState = 0;
  }
}
