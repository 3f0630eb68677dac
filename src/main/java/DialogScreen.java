/*
 * Plays the game's dialogs: fixed cutscene phases that load a run of taskLines, and scripted NPC
 * or task talk that startScript selects from npcLines or taskLines. start sets the phase and
 * enterPhase prepares its lines and actors, then paint sends each frame to that phase's runner
 * while visible is false, or to advanceScript once startScript has set visible. Every dialog entry
 * goes through setText, which wraps it into wrappedLines with the speaker at index 0. Each frame,
 * drawDialog shows the revealed characters, revealNext adds one more and handleInput moves on a
 * key press. The runners are step machines that share segmentIndex, active, paused and frame with
 * this text code, and they drive KubaGame flags such as transitioning, walkKey and loaded.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogScreen {
	/**
	 * Script id from startScript, passed to MissionScreen.tryTransition when the effect is
	 * applied. It is 0 after an idle line.
	 */
	public static int scriptId = 0;
	
	/**
	 * Loads both line tables once. charBuffer holds the revealed part of the current wrapped line,
	 * so no wrapped line may be longer than its 100 characters.
	 */
	public DialogScreen(GameCanvas canvas)
	{
		this.canvas = canvas;
		// Any segment range built later must stay inside these counts: npcLines indexes below 32
		// and taskLines indexes below 115.
		npcLines = GameCanvas.dataFile.readStrings("npc.dat", 32);
		taskLines = GameCanvas.dataFile.readStrings("task.dat", 115);
		textBuffer = new StringBuffer();
		charBuffer = new char[100];
	}

	/**
	 * The start methods read segmentLines[segmentIndex] and expect segmentIndex to be 0.
	 * handleInput resets it when a dialog's last entry is dismissed.
	 */
	public final void start(int sceneId) {
		phase = sceneId;
		enterPhase(phase);
		KubaGame.transitioning = true;
	}

	/**
	 * visible is true only from startScript until the frame where advanceScript finds the dialog
	 * closed. At all other times the current phase's runner draws the frame.
	 */
	public final void paint(Graphics g) {
		if (!visible) {
			paintPhase(g);
			return;
		}
		advanceScript(g);
	}

	/**
	 * resetPanel runs first, so the panel animation restarts for the new dialog. A phase with no
	 * case here, such as 6, only resets the panel.
	 */
	private void enterPhase(int phase) {
		canvas.resetPanel();

		switch(phase) {
		case 0:
			startOpening();
			break;
		case 1:
			startTaskOne();
			break;
		case 2:
			startTaskTwo();
			break;
		case 3:
			startTaskThree();
			break;
		case 14:
			startMeeting();
			break;
		case 7:
			startChase();
			break;
		case 5:
			startGuard();
			break;
		case 12:
			startGate();
			break;
		case 11:
			startFinal();
			break;
		case 10:
			startBoss();
			break;
		case 9:
			startEnding();
			break;
		case 8:
			startReturn();
			break;
		case 4:
			startCheck();
			break;
		case 13:
			startCredits();
			break;
		}
	}

	/**
	 * Each phase number pairs a start method in enterPhase with the runner of the same name here.
	 * When adding a phase, update both switches together.
	 */
	private void paintPhase(Graphics g) {
		// A phase with no case draws nothing, so paint shows no dialog for it.
		switch(phase) {
		case 0:
			runOpening(g);
			break;
		case 1:
			runTaskOne(g);
			break;
		case 2:
			runTaskTwo(g);
			break;
		case 3:
			runTaskThree(g);
			break;
		case 14:
			runMeeting(g);
			break;
		case 7:
			runChase(g);
			break;
		case 5:
			runGuard(g);
			break;
		case 12:
			runGate(g);
			break;
		case 11:
			runFinal(g);
			break;
		case 10:
			runBoss(g);
			break;
		case 9:
			runEnding(g);
			break;
		case 8:
			runReturn(g);
			break;
		case 4:
			runCheck(g);
			break;
		case 13:
			runCredits(g);
		}
	}

	/**
	 * i is the script id and msg holds at least three bytes. step and pendingEffect are reset, so
	 * an effect that was saved but never applied is dropped when a new script starts.
	 */
	public final void startScript(int i, byte[] msg) {
		canvas.resetPanel();
		
		step = 0;
		scriptId = i;
		pendingEffect = false;
		
		// Index 0 of each wrapped entry is the speaker name, so text always starts at 1.
		lineIndex = 1;
		
		// A leading 1 selects a task segment from script i, msg[1] and msg[2]. The combination must
		// match one of the cases below, because otherwise segmentStart, segmentEnd and activeLines
		// keep their previous values. msg[1] and msg[2] are also saved as the effect that is
		// applied once this dialog closes.
		if(msg[0] == 1)
		{
			switch ( i )
			{
				// In every case here, an msg[2] of 1 or 3 selects a taskLines range and an msg[2]
				// of 2 selects exactly one npcLines entry.
				case 0:
					if(msg[1] == 0)
					{
						if(msg[2] == 1)
						{
							segmentStart = 0;
							segmentEnd = 4;
							activeLines = taskLines;
						}
						else if(msg[2] == 2)
						{
							segmentStart = 25;
							segmentEnd = 26;
							activeLines = npcLines;
						}
						else if(msg[2] == 3)
						{
							segmentStart = 5;
							segmentEnd = 6;
							activeLines = taskLines;
						}
					}
					else if (msg[1] == 2)
					{
						if (msg[2] == 1)
						{
							segmentStart = 8;
							segmentEnd = 10;
							activeLines = taskLines;
						}
						else if (msg[2] == 2)
						{
							segmentStart = 28;
							segmentEnd = 29;
							activeLines = npcLines;
						}
						else if (msg[2] == 3)
						{
							segmentStart = 10;
							segmentEnd = 11;
							activeLines = taskLines;
						}
					}
					else if(msg[1] == 9)
					{
						if(msg[2] == 3)
						{
							segmentStart = 48;
							segmentEnd = 54;
							activeLines = taskLines;
						}
					}
					else if(msg[1] == 10)
					{
						if (msg[2] == 2)
						{
							segmentStart = 31;
							segmentEnd = 32;
							activeLines = npcLines;
						}
						else if(msg[2] == 3)
						{
							segmentStart = 54;
							segmentEnd = 56;
							activeLines = taskLines;
						}
					}
					break;
				case 1:
					if (msg[1] == 0)
					{
						if (msg[2] == 2)
						{
							segmentStart = 4;
							segmentEnd = 5;
							activeLines = npcLines;
						}
					}
					else if(msg[1] == 1)
					{
						if(msg[2] == 2)
						{
							segmentStart = 27;
							segmentEnd = 28;
							activeLines = npcLines;
						}
					}
					else if (msg[1] == 13)
					{
						if (msg[2] == 1)
						{
							segmentStart = 73;
							segmentEnd = 75;
							activeLines = taskLines;
						}
						else if (msg[2] == 2)
						{
							// This uses the same formula as idle talk. For script 1 and variant 2
							// it gives npcLines[5].
							segmentStart = i*3 + variant;
							segmentEnd = i*3 + 1 + variant;
							activeLines = npcLines;
						}
						else if(msg[2] == 3)
						{
							segmentStart = 75;
							segmentEnd = 76;
							activeLines = taskLines;
						}
					}
					break;
				case 2:
					if(msg[1] == 0)
					{
						if(msg[2] == 2)
						{
							segmentStart = 7;
							segmentEnd = 8;
							activeLines = npcLines;
						}
					}
					else if (msg[1] == 14)
					{
						if (msg[2] == 1)
						{
							segmentStart = 76;
							segmentEnd = 78;
							activeLines = taskLines;
						}
						else if(msg[2] == 2)
						{
							segmentStart = i*3 + variant;
							segmentEnd = i*3 + 1 + variant;
							activeLines = npcLines;
						}
						else if(msg[2] == 3)
						{
							segmentStart = 78;
							segmentEnd = 79;
							activeLines = taskLines;
						}
					}
					break;
				case 3:
					if(msg[1] == 0)
					{
						if(msg[2] == 2)
						{
							segmentStart = 10;
							segmentEnd = 11;
							activeLines = npcLines;
						}
					}
					else if (msg[1] == 11)
					{
						if (msg[2] == 1)
						{
							segmentStart = 67;
							segmentEnd = 69;
							activeLines = taskLines;
						}
						else if (msg[2] == 2)
						{
							segmentStart = i*3 + variant;
							segmentEnd = i*3 + 1 + variant;
							activeLines = npcLines;
						}
						else if (msg[2] == 3)
						{
							segmentStart = 69;
							segmentEnd = 70;
							activeLines = taskLines;
						}
					}
					break;
					case 4:
						if (msg[1] == 0)
						{
							if (msg[2] == 2)
							{
								segmentStart = 12;
								segmentEnd = 13;
								activeLines = npcLines;
							}
						}
						else if (msg[1] == 1)
						{
							if (msg[2] == 1)
							{
								segmentStart = 6;
								segmentEnd = 7;
								activeLines = taskLines;
							}
							else if (msg[2] == 2)
							{
								segmentStart = 26;
								segmentEnd = 27;
								activeLines = npcLines;
							}
							else if (msg[2] == 3)
							{
								segmentStart = 7;
								segmentEnd = 8;
								activeLines = taskLines;
							}
						}
						else if (msg[1] == 6)
						{
							if (msg[2] == 1)
							{
								segmentStart = 38;
								segmentEnd = 40;
								activeLines = taskLines;
							}
							else if (msg[2] == 2)
							{
								segmentStart = 30;
								segmentEnd = 31;
								activeLines = npcLines;
							}
							else if (msg[2] == 3)
							{
								segmentStart = 40;
								segmentEnd = 42;
								activeLines = taskLines;
							}
						}
						break;
					case 5:
						if (msg[1] == 0)
						{
							if (msg[2] == 2)
							{
								segmentStart = 15;
								segmentEnd = 16;
								activeLines = npcLines;
							}
						}
						else if (msg[1] == 3)
						{
							if (msg[2] == 1)
							{
								segmentStart = 11;
								segmentEnd = 14;
								activeLines = taskLines;
							}
							else if (msg[2] == 2)
							{
								segmentStart = 29;
								segmentEnd = 30;
								activeLines = npcLines;
							}
							else if (msg[2] == 3)
							{
								segmentStart = 14;
								segmentEnd = 16;
								activeLines = taskLines;
							}
						}
						else if (msg[1] == 7)
						{
							if (msg[2] == 1)
							{
								segmentStart = 79;
								segmentEnd = 81;
								activeLines = taskLines;
							}
							else if (msg[2] == 2)
							{
								segmentStart = i*3 + variant;
								segmentEnd = i*3 + 1 + variant;
								activeLines = npcLines;
							}
							else if (msg[2] == 3)
							{
								segmentStart = 81;
								segmentEnd = 82;
								activeLines = taskLines;
							}
						}
						break;
					case 6:
						if (msg[1] == 0)
						{
							if (msg[2] == 2)
							{
								segmentStart = 18;
								segmentEnd = 19;
								activeLines = npcLines;
							}
						}
						else if (msg[1] == 5)
						{
							if (msg[2] == 3)
							{
								segmentStart = 36;
								segmentEnd = 38;
								activeLines = taskLines;
							}
						}
						else if (msg[1] == 12)
						{
							if (msg[2] == 1)
							{
								segmentStart = 70;
								segmentEnd = 72;
								activeLines = taskLines;
							}
							else if (msg[2] == 2)
							{
								segmentStart = i*3 + variant;
								segmentEnd = i*3 + 1 + variant;
								activeLines = npcLines;
							}
							else if (msg[2] == 3)
							{
								segmentStart = 72;
								segmentEnd = 73;
								activeLines = taskLines;
							}
						}
						break;
					default:
						break;
				}
				effectMission = msg[1];
				effectStatus = msg[2];
				pendingEffect = true;
		}
		else
		{
			// Idle talk uses three consecutive npcLines entries per script, and variant (0 to 2)
			// picks one of them. Example: i = 2 and variant = 1 give the single line npcLines[7].
			// npcLines holds 32 entries, so i*3 + variant + 1 must not exceed 32.
			segmentStart = i*3 + variant;
			segmentEnd = i*3 + 1 + variant;
			activeLines = npcLines;
		}
		// segmentEnd is exclusive. For example, 0 and 4 copy taskLines[0] through taskLines[3].
		// The range must not be empty, because setText below reads segmentLines[segmentIndex].
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n < segmentEnd - segmentStart; ++n) {
			segmentLines[n] = activeLines[segmentStart + n];
		}

		setText(segmentLines[segmentIndex]);
		active = true;
		visible = true;
		// advanceScript clears this flag again once the dialog has closed and its effect has been
		// handled.
		KubaGame.transitioning = true;
	}

	/**
	 * While active is set, this draws the dialog. On the first frame after handleInput clears
	 * active, it handles the closed dialog once and sets visible to false, which hands later
	 * frames to paintPhase.
	 */
	private void advanceScript(Graphics g) {
		if (active) {
			drawDialog(g);
		} else {
			// A closed task dialog applies its saved effect once. A closed idle dialog clears
			// scriptId instead.
			if(pendingEffect == true)
			{
				// The result of tryTransition decides whether the mission popup opens. A pending
				// mission message forces the popup open whatever the result.
				MissionScreen.popupOpen = GameCanvas.taskData.tryTransition(scriptId, effectMission, effectStatus);
				
				if(MissionScreen.messagePending)
					MissionScreen.popupOpen = true;
				pendingEffect = false;
			}
			else
			{
				scriptId = 0;
				// rotate through the three idle lines of each NPC
				if (variant > 1) {
					variant = 0;
				} else {
					variant++;
				}
			}
			visible = false;
			KubaGame.transitioning = false;
			if (MissionScreen.popupOpen) {
				// Mission 9 is shown with the label of mission 10. The changed value stays in
				// effectMission until the next task script overwrites it.
				if (effectMission == 9)
					effectMission = 10;
				if (!MissionScreen.messagePending) {
					// Entries where findByte(effectMission, 16) finds a match use the first layout.
					// Other entries show a label only if their description is not the blank " "
					// marker.
					if (GameCanvas.taskData.findByte(effectMission, (byte)16) != -1) {
						GameCanvas.taskData.showLabel(effectMission, 35, KubaGame.buttonX + 16 + GameCanvas.textRenderer.getLineStep(), 250, KubaGame.buttonWidth - 32 - GameCanvas.textRenderer.getLineStep() * 2);
					} else
						if (!GameCanvas.taskData.getDescription(effectMission).equals(" ")) {
							GameCanvas.taskData.showLabel(effectMission, 45, KubaGame.panelY + GameCanvas.textRenderer.getLineStep() * 2 + TextPager.lineHeight, 230, KubaGame.panelHeight - GameCanvas.textRenderer.getLineStep() * 2 + TextPager.lineHeight);
						}
				}
				// Resets the panel so the next panel animation starts from the beginning.
				canvas.resetPanel();
			}
		}
	}

	/**
	 * Grows the text panel along the bottom of the 320 by 240 screen. Until canvas.panelDone is
	 * set, it draws no name, no text and takes no input, so a key press during the animation does
	 * not advance the dialog.
	 */
	private void drawDialog(Graphics g)
	{
		if (!active) {
			return;
		}

		// This is the panel's top edge. For example, with a line step of 20 and two lines per
		// page, textY is 240 - 40 - 32 = 168 and the panel is 72 pixels tall.
		int textY = 240 - GameCanvas.textRenderer.getLineStep() * linesPerPage - 32;
		
		canvas.animatePanel(0, textY, 320, GameCanvas.textRenderer.getLineStep() * linesPerPage + 32, 0, g);
		
		// Until the panel animation reports done, the method returns early and skips the name,
		// text, reveal and input steps.
		if (!canvas.panelDone) {
			return;
		}
		
		// A single-space speaker marks a line that nobody speaks, so no name box or icon is
		// drawn.
		if (!speaker.equals(" ")) {
			int iconFrame = 0;

			// The name selects icon frame 28 to 37 from anims[1]. speakerNames[11] uses animation
			// 4 of anims[8] instead, with 100 as its marker. speakerNames must hold at least 13
			// entries.
			if (speaker.equals(speakerNames[0])) {
				iconFrame = 28;
			} else
			if (speaker.equals(speakerNames[1]) || speaker.equals(speakerNames[10])) {
				iconFrame = 29;
			} else
			if (speaker.equals(speakerNames[2])) {
				iconFrame = 30;
			} else
			if (speaker.equals(speakerNames[3]) || speaker.equals(speakerNames[12])) {
				iconFrame = 31;
			} else
			if (speaker.equals(speakerNames[4])) {
				iconFrame = 32;
			} else
			if (speaker.equals(speakerNames[5])) {
				iconFrame = 33;
			} else
			if (speaker.equals(speakerNames[6])) {
				iconFrame = 34;
			} else
			if (speaker.equals(speakerNames[7])) {
				iconFrame = 35;
			} else
			if (speaker.equals(speakerNames[8])) {
				iconFrame = 36;
			} else
			if (speaker.equals(speakerNames[9])) {
				iconFrame = 37;
			} else
			if (speaker.equals(speakerNames[11])) {
				iconFrame = 100;
			}
			
			// iconFrame stays 0 when the speaker matches no name, and then no icon is drawn. A
			// null animation entry also skips the icon.
			if (iconFrame > 0) {
				if (iconFrame == 100) {
					if (KubaGame.anims[8] != null) {
						int cursorX = 0;
						// The cell for marker 100 is drawn 49 pixels above the row where the other
						// icons go, which is 16 pixels below the panel's top edge.
						int cursorY = 240 - GameCanvas.textRenderer.getLineStep() * linesPerPage - 16 - 49;

						KubaGame.anims[8].drawCell(4, cursorX, cursorY, false, false, g);
					}
				} else if (KubaGame.anims[1] != null) {
					KubaGame.anims[1].drawPartGroup(0, 240 - GameCanvas.textRenderer.getLineStep() * linesPerPage - 16, false, false, iconFrame, g);
				}
			}
		}
		
		// The order matters: the text is drawn before revealNext adds a character, so a character
		// revealed in this frame first shows in the next one.
		drawText(g);
		revealNext();
		handleInput();
	}

	/**
	 * Wraps the entry to 280 pixels. Each entry must wrap to the speaker plus at least one line,
	 * because wrappedLines[lineIndex] is read with lineIndex normally 1. For example, [name, A, B,
	 * C] gives lastLineIndex 3 and two lines per page. lineDone is not reset here; clearText does
	 * that.
	 */
	public final void setText(String text) {
		textBuffer.delete(0, textBuffer.length());
		wrappedLines = GameCanvas.textRenderer.wrapText(text, 280);
		speaker = wrappedLines[0];

		charIndex = 0;
		subPage = 0;
		lastLineIndex = wrappedLines.length - 1;
		if(lastLineIndex >= 2)
			linesPerPage = 2;
		else
			linesPerPage = 1;
		// The panel height depends on linesPerPage, so the panel animation restarts at the new
		// size.
		canvas.resetPanel();

		textBuffer.append(wrappedLines[lineIndex]);
	}

	private void drawText(Graphics g)
	{
		g.setColor(0xffffff);

		if (!speaker.equals(" ") ) {
			// The name box is the text width plus 32, placed against the right edge of the screen.
			// Its top is set 13 pixels lower than where it would just touch the text panel, so the
			// box overlaps the panel's upper edge.
			int nameW = GameCanvas.textRenderer.getStringWidth(speaker) + 32;
			int nameH = GameCanvas.textRenderer.getLineStep() + 32;
			int bgX = 320 - nameW;
			int bgY = 240 - GameCanvas.textRenderer.getLineStep() * linesPerPage - 32 - nameH + 16 - 3;

			canvas.drawPanel(bgX, bgY, nameW, nameH, 0, g);

			g.setClip(0, 0, 320, 240);
			GameCanvas.textRenderer.paintOutlinedLine(g, speaker, 0xffffff, 0x7a80,
					bgX + (nameW - GameCanvas.textRenderer.getStringWidth(speaker)) / 2,
					bgY + (nameH - TextPager.lineHeight) / 2,
					0, true);
		}

		// Only the first charIndex characters of the current wrapped line are copied, so charIndex
		// must not go past the length of textBuffer.
		textBuffer.getChars(0, charIndex, charBuffer, 0);
		g.setColor(16777215);
		
		// In a one-line page, the bottom row types the line. In a two-line page, subPage 0 types
		// into the top row, and subPage 1 repeats the previous line whole on top while typing into
		// the bottom row.
		if (linesPerPage == 1) {
			if (textBuffer != null) {
				GameCanvas.textRenderer.paintOutlinedChars(g, charBuffer, 0, charIndex, 20,
						240 - GameCanvas.textRenderer.getLineStep() - 16,
						0xffffff, 0x7a80);
			}
		} else if (subPage == 0) {
			GameCanvas.textRenderer.paintOutlinedChars(g, charBuffer, 0, charIndex, 20,
					240 - GameCanvas.textRenderer.getLineStep() * 2 - 16,
					0xffffff, 0x7a80);
		} else {
			GameCanvas.textRenderer.paintOutlinedLine(g, wrappedLines[lineIndex - 1], 0xffffff, 0x7a80, 20,
					240 - GameCanvas.textRenderer.getLineStep() * 2 - 16,
					0, true);
			GameCanvas.textRenderer.paintOutlinedChars(g, charBuffer, 0, charIndex, 20,
					240 - GameCanvas.textRenderer.getLineStep() - 16,
					0xffffff, 0x7a80);
		}
	}

	/**
	 * Reveals one character per frame. At the end of a line, it sets lineDone if this was the
	 * second row or the entry's last line, and otherwise moves to the next line on the second row.
	 * For example, with [name, A, B, C], A is typed on the top row, then B below it, and the line
	 * stops. After a key press, C is typed alone on the top row.
	 */
	private void revealNext() {
		if (lineDone) {
			return;
		}

		if (charIndex < wrappedLines[lineIndex].length()) {
			++charIndex;
			return;
		}

		if (subPage == 1 || lineIndex == wrappedLines.length - 1) {
			lineDone = true;
			return;
		}

		lineIndex++;

		subPage++;
		charIndex = 0;
		textBuffer.delete(0, textBuffer.length());
		textBuffer.append(wrappedLines[lineIndex]);
	}

	/**
	 * Only one key mask moves the dialog on. While paused is set, input is ignored, so a runner's
	 * scripted step cannot be skipped.
	 */
	private void handleInput() {
		if (!active || paused) {
			return;
		}

		if (!GameCanvas.isKeyPressed(196640)) {
			return;
		}

		if (lineDone) {
			// There are more lines in this entry, so they start a fresh page on the top row.
			if (lineIndex < wrappedLines.length - 1) {
				subPage = 0;
				charIndex = 0;
				lineIndex++;
				textBuffer.delete(0, textBuffer.length());
				textBuffer.append(wrappedLines[lineIndex]);
			} else if (segmentIndex < segmentLines.length - 1) {
				clearText();
				segmentIndex++;
				setText(segmentLines[segmentIndex]);
			} else {
				segmentLines = null;
				segmentStart = 0;
				segmentEnd = 0;
				segmentIndex = 0;
				active = false;
				clearText();
			}
			
			lineDone = false;
		} else {
			// Skipping to one character before the end means revealNext completes the line on the
			// next frame and sets lineDone on the frame after.
			charIndex = wrappedLines[lineIndex].length() - 1;
		}
	}

	/**
	 * Nulls wrappedLines and speaker, so nothing may call drawDialog before the next setText.
	 * lineIndex returns to 1 to step past the speaker entry.
	 */
	private void clearText() {
		lineDone = false;
		wrappedLines = null;
		speaker = null;
		textBuffer.delete(0, textBuffer.length());
		subPage = 0;
		lastLineIndex = 0;
		linesPerPage = 0;
		charIndex = 0;
		lineIndex = 1;
		canvas.resetPanel();
	}

	/**
	 * Loads taskLines[82] through taskLines[86] and opens the dialog at once.
	 */
	private void startOpening() {
		lineIndex = 1;
		segmentStart = 82;
		segmentEnd = 87;
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n < segmentEnd - segmentStart; ++n)
		{
			segmentLines[n] = taskLines[segmentStart + n];
		}
		setText(segmentLines[segmentIndex]);
		step = 0;
		actors = new GameActor[2];
		// A later match overwrites an earlier one, so with duplicates the last object of each type
		// wins. runOpening needs actors[1] to have been found.
		for (int n = 0; n < KubaGame.objects.length; ++n) 
		{
			if ( KubaGame.objects[n] != null) 
			{
				if (KubaGame.objects[n].actorType == 4) 
				{
					KubaGame.objects[n].flags[3] = true;
					actors[0] = KubaGame.objects[n];
				} 
				else if (KubaGame.objects[n].actorType == 1) 
				{
					KubaGame.objects[n].flags[3] = true;
					actors[1] = KubaGame.objects[n];
				} 
			} 
		}
		
		KubaGame.player.flags[0] = false;
		
		frame = 0;
		active = true;
	}

	/**
	 * Phase 0, after startOpening. After the first line, this hides the dialog, blinks over the
	 * player and holds walkKey until the player comes within 60 pixels of actors[1]. It then
	 * finishes the dialog and starts loader mode 9.
	 */
	private void runOpening(Graphics g) {
		switch(step)
		{
		case 0:
			if(segmentIndex > 0)
			{
				paused = true;
				++step;
			}
			break;
		case 1:
			// This is a 24-frame blink. The mark is drawn when frame % 8 is below 5, which covers
			// frames 0 to 4, 8 to 12 and 16 to 20, so it appears three times before the next step.
			if(frame < 24)
			{
				if(frame % 8 < 5)
					KubaGame.anims[6].drawPartGroup((KubaGame.player.posX >> 8) - KubaGame.cameraX + 20, (KubaGame.player.posY >> 8) - KubaGame.cameraY - 50, false, false, 38, g);
				++frame;
			}
			else
			{
				frame = 0;
				step++;
			}
			break;
		case 2:
			GameActor.walkKey = true;
			// posX >> 8 gives the pixel position that is compared with the camera offsets. The
			// test is one-sided, so a player already to the right of actors[1] passes at once.
			if( (actors[1].posX >> 8) - (KubaGame.player.posX >> 8) <= 60)
			{
				GameActor.walkKey = false;
				paused = false;
				++step;
			}
			break;
		case 3:
			// step is not advanced, so this branch runs again on any later frame where both flags
			// are false.
			if(!active  && !GameLoader.active )
			{
				clearText();
				GameLoader.beginMode((byte) 9);
				GameActor.clearInputs();
			}
			break;
		}

		// While paused is set, the panel stays hidden so the scripted movement shows on its own.
		if (active && !paused) {
			drawDialog(g);
		}
	}

	/**
	 * Loads taskLines[16] through taskLines[25] and opens the dialog at once. No actors are looked
	 * up.
	 */
	private void startTaskOne()
	{
		lineIndex = 1;
		segmentStart = 16;
		segmentEnd = 26;
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n< segmentEnd - segmentStart; ++n)
		{
			segmentLines[n] = taskLines[segmentStart + n];
		}
		setText(segmentLines[segmentIndex]);
		step = 0;
		active = true;
	}

	private void runTaskOne(Graphics g) {
		// Once the dialog closes and the loader is idle, this starts loader mode 9. It repeats on
		// any frame where both conditions hold.
		if (!active && !GameLoader.active) {
			clearText();
			GameLoader.beginMode((byte) 9);
		}

		if (active && !paused) {
			drawDialog(g);
		}
	}

	private void startTaskTwo() {
		lineIndex = 1;
		segmentStart = 87;
		segmentEnd = 88;
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n < segmentEnd - segmentStart; ++n) {
			segmentLines[n] = taskLines[segmentStart + n];
		}

		setText(segmentLines[segmentIndex]);
		step = 0;
		active = true;
	}

	private void runTaskTwo(Graphics g) {
		// The phase is not changed, so after the dialog closes this clears the text and
		// transitioning again on each later frame.
		if (!active) {
			clearText();
			KubaGame.transitioning = false;
		}

		if (active && !paused) {
			drawDialog(g);
		}
	}

	private void startTaskThree() {
		lineIndex = 1;
		// Picks one entry by stage. For example, currentStage[0] = 3 shows taskLines[91]. The
		// stage must keep 88 + stage below 115.
		segmentStart = 88 + KubaGame.currentStage[0];
		segmentEnd = segmentStart + 1;
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n < segmentEnd - segmentStart; ++n) {
			segmentLines[n] = taskLines[segmentStart + n];
		}

		setText(segmentLines[segmentIndex]);
		step = 0;
		active = true;
	}

	private void runTaskThree(Graphics g) {
		if (!active) {
			clearText();
			// Once the dialog closes, this clears stageSeen for the current stage.
			KubaGame.stageSeen[KubaGame.currentStage[0]] = false;
			KubaGame.transitioning = false;
		}

		if (active && !paused) {
			drawDialog(g);
		}
	}

	/**
	 * Loads taskLines[105] through taskLines[110] but leaves active unset. runMeeting opens the
	 * dialog only after the player has walked in and the blink has played.
	 */
	private void startMeeting() {
		lineIndex = 1;
		segmentStart = 105;
		segmentEnd = 111;
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n < segmentEnd - segmentStart; ++n) {
			segmentLines[n] = taskLines[segmentStart + n];
		}

		setText(segmentLines[segmentIndex]);

		actors = new GameActor[2];
		for (int n = 0; n < KubaGame.objects.length; ++n) {
			if (KubaGame.objects[n] != null) {
				if (KubaGame.objects[n].actorType == 15) {
					actors[0] = KubaGame.objects[n];
					KubaGame.objects[n].flags[3] = true;
				} else if (KubaGame.objects[n].actorType == 5 && KubaGame.objects[n].animId == 16) {
					actors[1] = KubaGame.objects[n];
					KubaGame.objects[n].flags[3] = true;
				}
			}
		}

		step = 0;
		frame = 0;
		KubaGame.player.flags[0] = true;
		GameActor.walkKey = true;
	}

	private void runMeeting(Graphics g) {
		switch(step)
		{
		case 0:
			// Uses the absolute distance, so the player may approach actors[0] from either side.
			if(Math.abs((actors[0].posX >> 8) - (KubaGame.player.posX >> 8)) < 120)
			{
				GameActor.walkKey = false;
				++step;
			}
			break;
		case 1:
			if(frame < 24)
			{
				if(frame % 8 < 5)
					KubaGame.anims[6].drawPartGroup((actors[0].posX >> 8) - KubaGame.cameraX + 30, (actors[0].posY >> 8) - KubaGame.cameraY - 65, false, false, 38, g);
				++frame;
			}
			else
			{
				frame = 0;
				active = true;
				step++;
			}
			break;
		case 2:
			if(!active)
			{
				clearText();
				// Returns step to 0 and sets KubaGame.loaded once the dialog has closed.
				step = 0;
				KubaGame.transitioning = false;
				KubaGame.loaded = true;
			}
			break;
		}

		if (active && !paused) {
			drawDialog(g);
		}
	}

	/**
	 * Loads taskLines[26] through taskLines[30]. Unlike startMeeting, it sets no flags[3] on the
	 * actors it finds.
	 */
	private void startCheck() {
		lineIndex = 1;
		segmentStart = 26;
		segmentEnd = 31;
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n < segmentEnd - segmentStart; ++n) {
			segmentLines[n] = taskLines[segmentStart + n];
		}

		setText(segmentLines[segmentIndex]);

		step = 0;
		actors = new GameActor[2];
		for (int n = 0; n < KubaGame.objects.length; ++n) {
			if (KubaGame.objects[n] != null) {
				if (KubaGame.objects[n].actorType == 4) {
					actors[0] = KubaGame.objects[n];
				} else if (KubaGame.objects[n].actorType == 5 && KubaGame.objects[n].animId == 16) {
					actors[1] = KubaGame.objects[n];
				}
			}
		}

		// This leaves a pending mission message for runCheck to wait out before the loader starts.
		KubaGame.loaded = false;

		GameCanvas.taskData.setByte(4, 255, (byte)16);
		MissionScreen.popupOpen = true;
		MissionScreen.messagePending = true;
		MissionScreen.currentMission = 4;
	}

	private void runCheck(Graphics g) {
		switch(step)
		{
		case 0:
			// Phase 4, after startCheck. This waits until the mission message set up there has
			// cleared popupOpen.
			if(!MissionScreen.popupOpen)
			{
				GameLoader.beginMode((byte) 9);
				++step;
			}
			break;
		case 1:
			// The test is true once the last entry is showing. For the five lines here, that is
			// segmentIndex 4.
			if(!GameLoader.active && segmentIndex > segmentLines.length - 2)
			{
				paused = true;
				++step;
				GameLoader.beginMode((byte) 9);
			}
			break;
		case 2:
			if(!GameLoader.active)
			{
				paused = false;

				if(!active)
				{
					clearText();
					// Runs only after the loader is idle and the dialog has closed, and then
					// writes mission 5's byte.
					GameCanvas.taskData.setByte(5, 1, (byte)16);
					KubaGame.transitioning = false;
				}
			}
			break;
		}
		
		if (active && !paused) {
			drawDialog(g);
		}
	}
	
	/**
	 * Loads taskLines[31] through taskLines[35]. Every type-13 object gets flags[3], but only the
	 * one with animId 16 becomes actors[0]. The setup ends with shakeY set to 80.
	 */
	private void startGuard() {
		lineIndex = 1;
		segmentStart = 31;
		segmentEnd = 36;
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n < segmentEnd - segmentStart; ++n) {
			segmentLines[n] = taskLines[segmentStart + n];
		}
		setText(segmentLines[segmentIndex]);
		step = 0;
		active = true;
		frame = 0;
		actors = new GameActor[1];
		for (int n = 0; n < KubaGame.objects.length; ++n) {
			if (KubaGame.objects[n] != null && KubaGame.objects[n].actorType == 13) {
				KubaGame.objects[n].flags[3] = true;
				if (KubaGame.objects[n].animId == 16) {
					actors[0] = KubaGame.objects[n];
				}
			}
		}
		KubaGame.player.flags[0] = false;
		KubaGame.shakeY = 80;
	}

	private void runGuard(Graphics g) {
		switch(step)
		{
		case 0:
			// Waits until the third entry, segmentIndex 2, before pausing for the blink.
			if(segmentIndex > 1)
			{
				paused = true;
				++step;
			}
			break;
		case 1:
			if(frame < 24)
			{
				if(frame % 8 < 5)
					KubaGame.anims[6].drawPartGroup((KubaGame.player.posX >> 8) - KubaGame.cameraX + 20, (KubaGame.player.posY >> 8) - KubaGame.cameraY - 50, false, false, 38, g);
				++frame;
			}
			else
			{
				frame = 0;
				GameActor.walkKey = true;
				++step;
			}
			break;
		case 2:
			// This one-sided test uses 65 pixels, compared with 60 in runOpening.
			if( (actors[0].posX >> 8) - (KubaGame.player.posX >> 8) < 65)
			{
				GameActor.walkKey = false;
				paused = false;
				++step;
			}
			break;
		case 3:
			if(!active  && !GameLoader.active )
			{
				clearText();
				GameLoader.beginMode((byte) 9);
			}
			break;
		}

		if (active && !paused) {
			drawDialog(g);
		}
	}
	
	/**
	 * Loads taskLines[43] and taskLines[44] and starts loader mode 9 at once. active stays unset
	 * until runChase finds the player near actors[0].
	 */
	private void startChase() {
		lineIndex = 1;
		segmentStart = 43;
		segmentEnd = 45;
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n < segmentEnd - segmentStart; ++n) {
			segmentLines[n] = taskLines[segmentStart + n];
		}
		setText(segmentLines[segmentIndex]);
		step = 0;
		actors = new GameActor[1];
		
		for (int n = 0; n < KubaGame.objects.length; ++n) {
			if (KubaGame.objects[n] != null && KubaGame.objects[n].actorType == 4) {
				actors[0] = KubaGame.objects[n];
			}
		}
		
		KubaGame.player.flags[0] = true;
		GameLoader.beginMode((byte) 9);
	}
	
	private void runChase(Graphics g) {
		// The whole runner, including the dialog drawing, waits while the loader is active.
		if(!GameLoader.active)
		{
			switch(step)
			{
			case 0:
				if(Math.abs((actors[0].posX >> 8) - (KubaGame.player.posX >> 8)) < 65)
				{
					GameActor.walkKey = false;
					active = true;
					++step;
				}
				break;
			case 1:
				if(!active)
				{
					clearText();
					step = 0;
					KubaGame.transitioning = false;
					KubaGame.loaded = true;
				}
				break;
			}
			
			if (active && !paused) {
				drawDialog(g);
			}
		}
	}
	
	/**
	 * Loads taskLines[94] through taskLines[97] and opens the dialog at once.
	 */
	private void startReturn() {
		lineIndex = 1;
		segmentStart = 94;
		segmentEnd = 98;
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n < segmentEnd - segmentStart; ++n) {
			segmentLines[n] = taskLines[segmentStart + n];
		}
		setText(segmentLines[segmentIndex]);
		step = 0;
		active = true;
		actors = new GameActor[1];
		
		for (int n = 0; n < KubaGame.objects.length; ++n) {
			if (KubaGame.objects[n] != null && KubaGame.objects[n].actorType == 4) {
				actors[0] = KubaGame.objects[n];
			}
		}
	}
	
	private void runReturn(Graphics g) {
		switch(step)
		{
		case 0:                                                
			// On reaching the last entry, this starts loader mode 9 and pauses the dialog while
			// the loader is not active.
			if(segmentIndex == segmentLines.length - 1 && !GameLoader.active)
			{
				GameLoader.beginMode((byte) 9);
				paused = true;
			}
			break;
		case 1:
			if(!GameLoader.active)
			{
				paused = false;
				++step;
			}
			break;
		case 2:
			if(!active)
			{
				KubaGame.transitioning = false;
				KubaGame.loaded = false;
				
				// Once the dialog has closed, this writes mission 8's byte, sets the player to
				// state 5 and returns step to 0.
				GameCanvas.taskData.setByte(8, 3, (byte)16);
				KubaGame.player.setState(5);
				clearText();
				step = 0;
			}
			break;
		}
		
		if (active && !paused) {
			drawDialog(g);
		}
	}
	
	/**
	 * Loads taskLines[98] through taskLines[102] and makes the type-4 object the KubaGame target,
	 * which runEnding clears at the end.
	 */
	private void startEnding() {
		lineIndex = 1;
		segmentStart = 98;
		segmentEnd = 103;
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n < segmentEnd - segmentStart; ++n) {
			segmentLines[n] = taskLines[segmentStart + n];
		}
		setText(segmentLines[segmentIndex]);
		step = 0;
		active = true;

		actors = new GameActor[1];
		
		for (int n = 0; n < KubaGame.objects.length; ++n) {
			if (KubaGame.objects[n] != null && KubaGame.objects[n].actorType == 4) {
				actors[0] = KubaGame.objects[n];
				KubaGame.objects[n].flags[3] = true;
				KubaGame.target = KubaGame.objects[n];
			}
		}
		
		frame = 0;
		KubaGame.player.flags[0] = true;
	}
	
	private void runEnding(Graphics g) {
		switch(step)
		{
		case 0:
			if(segmentIndex > 0)
			{
				paused = true;
				++step;
			}
			break;
		case 1:
			if(frame < 24)
			{
				// The blink is drawn 20 pixels to the left of the player, where the other player
				// blinks use 20 to the right.
				if(frame % 8 < 5)
					KubaGame.anims[6].drawPartGroup((KubaGame.player.posX >> 8) - KubaGame.cameraX - 20, (KubaGame.player.posY >> 8) - KubaGame.cameraY - 50, false, false, 38, g);
				++frame;
			}
			else
			{
				frame = 0;
				GameActor.walkKey = true;
				++step;
			}
			break;
		case 2:
			if(Math.abs( (actors[0].posX >> 8) - (KubaGame.player.posX >> 8)) < 65)
			{
				GameActor.walkKey = false;
				paused = false;
				++step;
			}
			break;
		case 3:
			if(!active)
			{
				clearText();
				step = 0;
				KubaGame.transitioning = false;
				KubaGame.loaded = true;
				KubaGame.target = null;
				frame = 0;
			}
			break;
		}

		if (active && !paused) {
			drawDialog(g);
		}
	}
	
	/**
	 * Loads taskLines[103] and taskLines[104] and starts a shake with shakeY set to 80.
	 */
	private void startBoss() {
		lineIndex = 1;
		segmentStart = 103;
		segmentEnd = 105;
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n < segmentEnd - segmentStart; ++n) {
			segmentLines[n] = taskLines[segmentStart + n];
		}
		setText(segmentLines[segmentIndex]);
		step = 0;
		active = true;
		actors = new GameActor[1];
		
		for (int n = 0; n < KubaGame.objects.length; ++n) {
			if (KubaGame.objects[n] != null && KubaGame.objects[n].actorType == 4) {
				actors[0] = KubaGame.objects[n];
				KubaGame.objects[n].flags[3] = true;
			}
		}
		KubaGame.shakeY = 80;
		KubaGame.target = null;
	}
	private void runBoss(Graphics g) {
		switch(step)
		{
		case 0:
			// Each time shakeY is back at 0 it is set to 12 again with shakeX 30, so the shake
			// repeats until the dialog closes.
			if(KubaGame.shakeY == 0)
			{
				KubaGame.shakeY = 12;
				KubaGame.shakeX = 30;
			}
			
			if(!active && !GameLoader.active)
			{
				clearText();
				KubaGame.shakeY = 0;
				KubaGame.shakeX = 0;
				GameLoader.beginMode((byte) 9);
				++step;
			}
			break;
		case 1:
			// After the second load, this writes the bytes for missions 8 and 9 and shows mission
			// 9's label using the same geometry as the first layout in advanceScript.
			if(!active && !GameLoader.active)
			{
				clearText();
				step = 0;
				KubaGame.transitioning = false;
				GameCanvas.taskData.setByte(8, 255, (byte)16);
				GameCanvas.taskData.setByte(9, 3, (byte)16);
				MissionScreen.popupOpen = true;
				GameCanvas.taskData.showLabel(9, 35, KubaGame.buttonX + 16 + GameCanvas.textRenderer.getLineStep(), 250, KubaGame.buttonWidth - 32 - GameCanvas.textRenderer.getLineStep() * 2);
			}
			break;
		}

		if (active && !paused) {
			drawDialog(g);
		}
	}
	
	/**
	 * Loads taskLines[56] through taskLines[61]. Actors are sorted by type, animId and flags[0]
	 * into five slots, and loader mode 9 starts at once.
	 */
	private void startFinal() {
		lineIndex = 1;
		segmentStart = 56;
		segmentEnd = 62;
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n < segmentEnd - segmentStart; ++n) {
			segmentLines[n] = taskLines[segmentStart + n];
		}
		setText(segmentLines[segmentIndex]);
		step = 0;
		actors = new GameActor[5];
		
		for (int n = 0; n < KubaGame.objects.length; ++n) {
			if (KubaGame.objects[n] != null)
			{
				if(KubaGame.objects[n].actorType == 5 && KubaGame.objects[n].animId == 23)
				{
					actors[0] = KubaGame.objects[n];
				}
				else if(KubaGame.objects[n].actorType == 13 && KubaGame.objects[n].animId == 10 && KubaGame.objects[n].flags[0] == true)
				{
					actors[1] = KubaGame.objects[n];
				}
				else if (KubaGame.objects[n].actorType == 13 && KubaGame.objects[n].animId == 10 && KubaGame.objects[n].flags[0] == false) 
				{
					actors[2] = KubaGame.objects[n];
				} 
				else if(KubaGame.objects[n].actorType == 15 && KubaGame.objects[n].flags[0] == true)
				{
					actors[3] = KubaGame.objects[n];
				}
				else if (KubaGame.objects[n].actorType == 15 && KubaGame.objects[n].flags[0] == false) 
				{
					actors[4] = KubaGame.objects[n];
				}
			}
		}
		frame = 0;
		GameLoader.beginMode((byte) 9);
	}
	
	private void runFinal(Graphics g) {
		switch(step)
		{
			case 0:
				if(!GameLoader.active)
				{
					if(frame < 24)
					{
						if(frame % 8 < 5)
							KubaGame.anims[6].drawPartGroup( (KubaGame.player.posX >> 8) - KubaGame.cameraX + 20, (KubaGame.player.posY >> 8) - KubaGame.cameraY - 50,false, false, 38, g);
						++frame;
					}
					else
					{
						frame = 0;
						GameActor.walkKey = true;
						++step;
					}
				}
				break;
			case 1:
				// Opens the dialog when the player is within 45 pixels of actors[1] on either
				// side.
				if( Math.abs((actors[1].posX >> 8) - (KubaGame.player.posX >> 8)) < 45)
				{
					GameActor.walkKey = false;
					active = true;
					++step;
				}
				break;
			case 2:
				if(!active)
				{
					GameActor.walkKey = true;
					++step;
				}
				break;
			case 3:
				// After the dialog, the player walks on until within 5 pixels of actors[0], and
				// then loader mode 11 starts.
				if( Math.abs((actors[0].posX >> 8) - (KubaGame.player.posX >> 8)) < 5 && !GameLoader.active)
				{
					GameActor.walkKey = false;
					clearText();
					step = 0;
					KubaGame.transitioning = false;
					GameLoader.beginMode((byte) 11);
				}
				break;
		}

		if (active && !paused) {
			drawDialog(g);
		}
	}
	
	/**
	 * Loads taskLines[62] through taskLines[64]. The type-4 object gets flags[3] and flags[0], and
	 * walkKey starts the player moving at once.
	 */
	private void startGate() {
		lineIndex = 1;
		segmentStart = 62;
		segmentEnd = 65;
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n < segmentEnd - segmentStart; ++n) {
			segmentLines[n] = taskLines[segmentStart + n];
		}
		setText(segmentLines[segmentIndex]);
		step = 0;
		actors = new GameActor[1];
		
		for (int n = 0; n < KubaGame.objects.length; ++n) {
			if (KubaGame.objects[n] != null && KubaGame.objects[n].actorType == 4) {
				actors[0] = KubaGame.objects[n];
				KubaGame.objects[n].flags[3] = true;
				KubaGame.objects[n].flags[0] = true;
			}
		}
		
		GameActor.walkKey = true;
		frame = 0;
	}
	
	private void runGate(Graphics g) {

		switch(step)
		{
		case 0:
			if(Math.abs((actors[0].posX >> 8) - (KubaGame.player.posX >> 8)) < 120)
			{
				GameActor.walkKey = false;
				active = true;
				++step;
			}
			break;

		case 1:
			if(segmentIndex > 0)
			{
				paused = true;
				++step;
				// After the first entry, flags[0] is cleared on actors[0], the object that
				// startGate set it on.
				actors[0].flags[0] = false;
			}
			break;
		case 2:
			if(frame < 24)
			{
				if(frame % 8 < 5)
					KubaGame.anims[6].drawPartGroup((actors[0].posX >> 8) - KubaGame.cameraX - 20, (actors[0].posY >> 8) - KubaGame.cameraY - 50, false, false, 38, g);
				++frame;
			}
			else
			{
				frame = 0;
				paused = false;
				++step;
			}
			break;
		case 3:
			if(!active)
			{
				clearText();
				// This moves step to 4, which no case handles, so this exit runs once.
				++step;
				KubaGame.target = null;
				KubaGame.loaded = true;
				KubaGame.transitioning = false;
				KubaGame.timerRunning = true;
			}
			break;
		}
		
		if (active && !paused) {
			drawDialog(g);
		}
	}
	
	public final void prepareSplash()
	{
		frame = 0;
		splashImage = GameCanvas.loadSeedImage("/surface/4.seed");
		// The text box sits below the image, and `320 - w >> 1` parses as (320 - w) >> 1. For
		// example, a 200 by 100 image gives x 60, y 140, width 200 and height 100 minus the line
		// height. The image itself is drawn at y 20, so the text starts 20 pixels below it.
		GameCanvas.textRenderer.setWrappedText(taskLines[66], 320 - splashImage.getWidth() >> 1, 40 + splashImage.getHeight(), splashImage.getWidth(), 240 - (40 + splashImage.getHeight() + TextPager.lineHeight));
	}
	
	private void drawSplash(Graphics g)
	{
		GameCanvas.fillScreen(0, g);
    	if(splashImage != null)
    		g.drawImage(splashImage, 160, 20, Graphics.TOP | Graphics.HCENTER);

		g.setColor(16777215);
		GameCanvas.textRenderer.paintScrolling(g, 2, -1, -1);
		
		// frame % 3 moves the arrow between x 300 and 302.
		GameCanvas.drawArrow(300 + frame % 3, 220, 3);
		
		if (!GameLoader.active) 
		{
			// A press of down starts the fast scroll, which returns to normal once no key is down.
			if (GameCanvas.isKeyPressed(8448))
				GameCanvas.textRenderer.setFastScroll();
			else if (GameCanvas.keysDown == 0)
				GameCanvas.textRenderer.clearFastScroll();
			
			// Another key mask starts loader mode 2, but only when the loader is idle.
			if (GameCanvas.isKeyPressed(262144))
				GameLoader.beginMode((byte) 2);
		}
		
		++frame;
	}
	
	private void startCredits() {
		lineIndex = 1;
		segmentStart = 111;
		segmentEnd = 115;
		segmentLines = new String[segmentEnd - segmentStart];
		for (int n = 0; n < segmentEnd - segmentStart; ++n) {
			segmentLines[n] = taskLines[segmentStart + n];
		}
		
		// Starting at -1 makes runCredits first show segmentLines[0] centred. setText runs only on
		// the key press that moves to segment 1.
		step = -1;

		KubaGame.shakeY = 80;
		KubaGame.shakeX = 30;
		
		canvas.resetPanel();
		
		// Stops the timer and closes the music as the credits begin.
		KubaGame.timerActive = false;
		KubaGame.music.close();
	}
	
	private void runCredits(Graphics g) {
		switch(step)
		{
		case -1:
			// Centres a panel that is 32 pixels wider than the first line. For example, a text
			// width of 200 gives x 44 and width 232, and the text at x 60 sits 16 pixels inside
			// it.
			canvas.animatePanel((320 - GameCanvas.textRenderer.getStringWidth(segmentLines[0]) - 32) >> 1, (240 - GameCanvas.textRenderer.getLineStep() * 2) >> 1 , GameCanvas.textRenderer.getStringWidth(segmentLines[0]) + 32, GameCanvas.textRenderer.getLineStep() * 2, 0, g);
			if(canvas.panelDone)
			{
				GameCanvas.textRenderer.paintOutlinedLine(g, segmentLines[0], 16777215, 31360, 320 - GameCanvas.textRenderer.getStringWidth(segmentLines[0]) >> 1, (240 - GameCanvas.textRenderer.getLineHeight()) >> 1, 0, true);
				// The key press moves to step 0 and to segmentLines[1], and opens the normal
				// dialog for the remaining entries.
				if(GameCanvas.isKeyPressed(196640))
				{
					++step;
					segmentIndex++;
					clearText();
					setText(segmentLines[segmentIndex]);
					active = true; 
				}

			}
			break;
		case 0:
			if(KubaGame.shakeY == 0)
			{
				KubaGame.shakeY = 12;
				KubaGame.shakeX = 30;
			}
			
			// Once the dialog closes, this starts loader mode 9 on any frame where the loader is
			// idle.
			if(!active && !GameLoader.active)
			{
				GameLoader.beginMode((byte) 9);
			}
			break;
		case 1:
			drawSplash(g);
			break;
		}

		if (active && !paused) {
			drawDialog(g);
		}
	}
	
	/**
	 * Picks between advanceScript and the phase runners in paint.
	 */
	public boolean visible = false;

	/**
	 * Holds the current entry as returned by wrapText. Index 0 is the speaker and the text lines
	 * start at index 1.
	 */
	public String[] wrappedLines = null;
	
	public char[] charBuffer = null;
	public GameCanvas canvas;
	public StringBuffer textBuffer = null;

	/**
	 * This is 1 or 2 after setText and 0 after clearText. It sets both the panel height and the
	 * text rows.
	 */
	public int linesPerPage = 0;
	/**
	 * Index of the last wrapped line. A value of 2 or more means at least two text lines follow
	 * the speaker.
	 */
	public int lastLineIndex = 0;
	/**
	 * 0 while typing the top row of a page and 1 while typing the second row.
	 */
	public int subPage = 0;
	/**
	 * Position in segmentLines. It must be 0 whenever a new dialog's first entry is read.
	 */
	public int segmentIndex = 0;
	public int lineIndex = 0;
	/**
	 * Number of characters of the current wrapped line that are shown so far.
	 */
	public int charIndex = 0;

	public boolean lineDone = false;
	/**
	 * Set by runners to hide the panel and block input during scripted moves.
	 */
	public boolean paused = false;
	/**
	 * Cleared by handleInput after the last entry, and polled by advanceScript and the runners as
	 * the signal that the dialog has closed.
	 */
	public boolean active = false;
	
	public int step = 0;
	public GameActor actors[];
	/**
	 * Counts frames for the blinks in the runners and for the arrow on the splash screen.
	 */
	private int frame;
	
	public String speaker = null;
	public int phase = 0;
	/**
	 * Static, like the effect fields below, so these values are shared by every instance.
	 */
	private static String activeLines[] = null;
	
	private static boolean pendingEffect = false;
	private static byte effectMission = 0;
	private static byte effectStatus = 0;
	
	/**
	 * Picks one of the three idle lines for each script, always in the range 0 to 2.
	 */
	public int variant = 0;
	
	/**
	 * segmentStart and segmentEnd mark a half-open range into activeLines or taskLines that is
	 * copied into segmentLines.
	 */
	public int segmentStart = 0;
	public int segmentEnd = 0;
	
	public String[] segmentLines = null;
	public Image splashImage;
	/**
	 * Must be assigned before a dialog with a speaker is drawn, because drawDialog compares the
	 * speaker against these names.
	 */
	public static String[] speakerNames;
	
	public String[] npcLines = null;
	public String[] taskLines = null;
}
