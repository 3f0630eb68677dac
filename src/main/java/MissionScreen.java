/*
 * Keeps fifteen packed mission entries (id, status, extra and counter bytes) and draws the list,
 * detail dialog, popup and sliding progress message built from them. initTables must run first.
 * tryTransition, incrementCounter and checkUnlock then move an entry's status through setByte and
 * packByte and raise popupOpen and messagePending, while findByte and extractByte read the entries
 * back. The drawing methods pick their strings from missionTexts by currentMission and page text
 * through GameCanvas.textRenderer, whose text showLabel loads. The entry table, flags and counters
 * are static, so every instance shares them.
 */
import javax.microedition.lcdui.Graphics;

public final class MissionScreen {

	GameCanvas canvas;
	/**
	 * Fifteen packed entries, one per id 0 to 14, created by initTables and nulled by
	 * releaseFlags; findByte and setByte locate an entry by its id byte, not by its array index.
	 */
	public static int[] missions = null;

	
	/**
	 * Seven rows; initTables gives entryStatus one slot per row, and tryTransition for state 0
	 * waits until every slot has reported.
	 */
	public static int[][] npcMissions = { 
		{				1,			3,				513,			515,			2307,			2561,			2563 },
		{				2,			258,			3329,			3331						},
		{				2,			3585,			3587									},
		{				2,			2817,			2819									},
		{				2,			257,			259,			1537,			1539					},
		{				2,			769,			771,			1793,			1795					},
		{				2,			1283,			3073,			3075									}};	
		
	/**
	 * Raised together with messagePending when a state becomes ready; drawPopup clears it only
	 * when there is nothing to show.
	 */
	public static boolean popupOpen = false;
	public static boolean messagePending = false;
	/**
	 * Serves both as the id passed to findByte and as the index of the missionTexts triple used by
	 * the dialog and popup; tryTransition, incrementCounter, checkUnlock and showLabel overwrite
	 * it.
	 */
	public static int currentMission = 0;
	
	public static String[] missionTexts = null;
	public static byte[] entryStatus = null;

	/**
	 * Two progress counts used only by state 7 in place of its packed counter byte: index 0 is
	 * advanced by kind 11 up to 20, index 1 by kind 18 up to 10.
	 */
	public static byte[] counters = null;
	public static String[] labels;

	/**
	 * Keeps checkUnlock from readying state 6 or 10 again on every call; tryTransition clears it
	 * when either of those states is finished.
	 */
	private boolean bonusTaken = false;
	/**
	 * Message text and slide position, set by showMessage and advanced by drawMessage on each
	 * call.
	 */
	private String message;
	private int messageX;
	private int messageY;
	private int messageStep;
	private int messageSpeed;
	private int messageTargetX;
	public static boolean messageActive = false;

	public MissionScreen(GameCanvas canvas) {
		this.canvas = canvas;	
	}

	public final void initTables() {
	
		// Only entry 0 starts with status 1; every other entry starts at 0, which isActive treats
		// as not opened. Some entries carry an extra byte of 1 or 2, which fillEntryStatus
		// compares with 0.
		missions = new int[15];
		
		// Each entry packs id << 24 | status << 16 | extra << 8 | counter
		missions[0] = (0x0 * 0x1000000) + (0x1 * 0x10000) + (0x0 * 0x100)
				+ 0x0;
		missions[1] = (0x1 * 0x1000000) + (0x0 * 0x10000) + (0x0 * 0x100)
				+ 0x0;
		missions[2] = (0x2 * 0x1000000) + (0x0 * 0x10000) + (0x1 * 0x100)
				+ 0x0;
		missions[3] = (0x3 * 0x1000000) + (0x0 * 0x10000) + (0x0 * 0x100)
				+ 0x0;
		missions[4] = (0x4 * 0x1000000) + (0x0 * 0x10000) + (0x2 * 0x100)
				+ 0x0;
		missions[5] = (0x5 * 0x1000000) + (0x0 * 0x10000) + (0x0 * 0x100)
				+ 0x0;
		missions[6] = (0x6 * 0x1000000) + (0x0 * 0x10000) + (0x1 * 0x100)
				+ 0x0;
		missions[7] = (0x7 * 0x1000000) + (0x0 * 0x10000) + (0x2 * 0x100)
				+ 0x0;
		missions[8] = (0x8 * 0x1000000) + (0x0 * 0x10000) + (0x2 * 0x100)
				+ 0x0;
		missions[9] = (0x9 * 0x1000000) + (0x0 * 0x10000) + (0x0 * 0x100)
				+ 0x0;
		missions[10] = (0xA * 0x1000000) + (0x0 * 0x10000) + (0x2 * 0x100)
				+ 0x0;
		missions[11] = (0xB * 0x1000000) + (0x0 * 0x10000) + (0x1 * 0x100)
				+ 0x0;
		missions[12] = (0xC * 0x1000000) + (0x0 * 0x10000) + (0x1 * 0x100)
				+ 0x0;
		missions[13] = (0xD * 0x1000000) + (0x0 * 0x10000) + (0x0 * 0x100)
				+ 0x0;
		missions[14] = (0xE * 0x1000000) + (0x0 * 0x10000) + (0x1 * 0x100)
				+ 0x0;

		// One slot per npcMissions row, so pid must be 0..6; -1 means not yet reported.
		entryStatus = new byte[npcMissions.length];
		for (int i = 0; i < entryStatus.length; i++)
			entryStatus[i] = -1;

		// Reset here so state 7 counts from zero after each initTables call.
		counters = new byte[2];
		for (int i = 0; i < counters.length; i++)
			counters[i] = 0;
	}


	/**
	 * After this, every method that reads missions throws NullPointerException until initTables
	 * runs again.
	 */
	public final void releaseFlags() {

		for (int i = 0; i < missions.length; i++)
			missions[i] = 0;

		missions = null;
	}


	public final void drawDialog(int offsetX, int offsetY, Graphics g) {

		// Uses a fixed 320-wide layout: a black rounded box from y 35 to y 135, the title at the
		// given offset, then the text pages loaded by showLabel.
		g.setColor(0x000000);
		g.setClip(10, 35, 300, 100);
		g.fillRoundRect(10, 35, 300, 100, 30, 30);
		g.setColor(0xffffff);
		
		GameCanvas.textRenderer.paintOutlinedLine(g, this.getTitle(currentMission), 0xffffff, 0x0, offsetX,
				offsetY, Graphics.TOP | Graphics.HCENTER, true);
		GameCanvas.textRenderer.paintLines(g, 2, -1, 0);
		GameCanvas.textRenderer.paintScrollArrows(g, 320 - 30, 135
				- GameCanvas.textRenderer.getLineStep() - 10, 1 );

		// Narrows the clip to a band two line steps tall that starts lineHeight plus one line step
		// above y 135, so the description and its header sit at the bottom of the box.
		g.setClip(0, 135 - TextPager.lineHeight
				- GameCanvas.textRenderer.getLineStep(), 320,
				GameCanvas.textRenderer.getLineStep() * 2);
		g.setColor(0xffffff);
		// The header labels[3] is drawn only when the description is not the single-space
		// placeholder, but the description itself is always drawn.
		if (!this.getDescription(currentMission).equals(" "))
			g.drawString(labels[3], (320 - GameCanvas.textRenderer.getStringWidth(labels[3])) >> 1,
					(135 - TextPager.lineHeight - GameCanvas.textRenderer.getLineStep()) , 0);
		g.drawString(this.getDescription(currentMission),
				(320 - GameCanvas.textRenderer.getStringWidth(this.getDescription(currentMission))) >> 1,
				(135 - TextPager.lineHeight), 0);

		// Progress lines appear only while the state is unfinished (its status byte is not 0xff,
		// which reads back as -1). State 7 shows both of its counters from the counters array,
		// while states 2, 11, 12 and 14 show the counter byte of their packed entry.
		if (this.findByte(currentMission, (byte) 16) != -1) {
			String label = null;
			switch (currentMission) {
			case 2:
				label = labels[9]
						+ " X "
						+ this.findByte(currentMission, (byte) 0);
				GameCanvas.textRenderer.paintOutlinedLine(g, label, 0xffffff, 0x0, (320 - GameCanvas.textRenderer.getStringWidth(label)) >> 1,
						(135 + (TextPager.lineHeight >> 1) ), 0,
						true);
				break;
			case 7:
				label = labels[10]
						+ " X " + this.counters[0];

				String label1 = labels[12]+ " X "
						+ this.counters[1];
				GameCanvas.textRenderer.paintOutlinedLine(g, label, 0xffffff, 0x0, (320 - GameCanvas.textRenderer.getStringWidth(label)) >> 1,
						(135 + 5), 0, true);
				GameCanvas.textRenderer.paintOutlinedLine(g, label1, 0xffffff, 0x0,
						(320 - GameCanvas.textRenderer.getStringWidth(label1)) >> 1,
						(135 + TextPager.lineHeight + 10), 0,
						true);

				break;
			case 11:
				label = labels[12]+ " X "
						+ this.findByte(currentMission, (byte) 0);
				GameCanvas.textRenderer.paintOutlinedLine(g, label, 0xffffff, 0x0, (320 - GameCanvas.textRenderer.getStringWidth(label)) >> 1,
						(135 + (TextPager.lineHeight >> 1) ), 0,
						true);

				break;
			case 12:
			case 14:
				label = labels[11]
						+ " X "
						+ this.findByte(currentMission, (byte) 0);
				GameCanvas.textRenderer.paintOutlinedLine(g, label, 0xffffff, 0x0, (320 - GameCanvas.textRenderer.getStringWidth(label)) >> 1,
						(135 + (TextPager.lineHeight >> 1) ), 0,
						true);
				break;

			default:
				break;
			}
		}

		// Pressed keys page the text; the scroll arrows are hidden on frames where no key is down.
		if (GameCanvas.isKeyPressed(4100))
			GameCanvas.textRenderer.pageUp(false);
		else if (GameCanvas.isKeyPressed(8448))
			GameCanvas.textRenderer.pageDown(false);
		if (GameCanvas.keysDown == 0)
			GameCanvas.textRenderer.hideArrows();
	}


	public final void drawPopup(int offsetX, int offsetY, int slotW, int slotH,
			Graphics g) {

		// Nothing is shown for a finished state whose description is the single-space placeholder
		// and no message is waiting.
		if (this.findByte(currentMission, (byte) 16) == -1
				&& this.getDescription(currentMission).equals(" ")
				&& !messagePending)
		{
			popupOpen = false;
			return;
		}

		// The text is drawn only once canvas.panelDone is true after animatePanel.
		canvas.animatePanel(offsetX, offsetY, slotW, slotH, 0, g);
		if (canvas.panelDone) {
			g.setColor(0xffffff);

			// There are three layouts: a pending message shows labels[1] over the title, an
			// unfinished state shows labels[0] over the paged text, and a finished one shows
			// labels[2] over its description.
			if (messagePending) {
				GameCanvas.textRenderer.paintOutlinedLine(g, labels[1], 0xffdf4a, 0x0,
						offsetX + slotW / 2, offsetY + 16, Graphics.TOP
								| Graphics.HCENTER, true);
				GameCanvas.textRenderer.paintOutlinedLine(g, this.getTitle(currentMission), 0xffffff, 0x0,
						offsetX + slotW / 2, offsetY + 16
								+ GameCanvas.textRenderer.getLineStep(), Graphics.TOP | Graphics.HCENTER, true);
			} else {

				if (this.findByte(currentMission, (byte) 16) != -1)
				{
					GameCanvas.textRenderer.paintOutlinedLine(g, labels[0], 0xffdf4a, 0x0,
							offsetX + slotW / 2, offsetY + 16, Graphics.TOP
									| Graphics.HCENTER, true);

					g.setColor(0xffffff);

					GameCanvas.textRenderer.paintLines(g, 2, 0xffffff, 0);
					GameCanvas.textRenderer.paintScrollArrows(g,
							(320 - slotW) / 2 + offsetX, offsetY + slotH
									- 20, 1 );
				} else {
					GameCanvas.textRenderer.paintOutlinedLine(g, labels[2], 0xffdf4a, 0x0,
							offsetX + slotW / 2, offsetY + 16, Graphics.TOP
									| Graphics.HCENTER, true);
					GameCanvas.textRenderer.paintOutlinedLine(g, this.getDescription(currentMission),
							0xffffff, 0x0, offsetX + slotW / 2, offsetY + 16
									+ GameCanvas.textRenderer.getLineStep(),
							Graphics.TOP | Graphics.HCENTER, true);
				}
			}
			// buttonLabels[6] is right-aligned 16 pixels in from the panel's right and bottom
			// edges in every layout.
			GameCanvas.textRenderer.paintOutlinedLine(g, GameCanvas.buttonLabels[6], 0xffdf4a, 0x0, offsetX
					+ slotW
					- GameCanvas.textRenderer.getStringWidth(GameCanvas.buttonLabels[6])
					- 16, offsetY + slotH - 16 - TextPager.lineHeight,
					0, true);

			if (GameCanvas.isKeyPressed(4100))
				GameCanvas.textRenderer.pageUp(false);
			else if (GameCanvas.isKeyPressed(8448))
				GameCanvas.textRenderer.pageDown(false);
			if (GameCanvas.keysDown == 0)
				GameCanvas.textRenderer.hideArrows();
		}
	}


	public final void showLabel(int index, int x, int y, int w, int h) {

		// missionTexts holds three strings per state: title at index*3, label text at +1 and
		// description at +2.
		String text = missionTexts[index * 3 + 1];
		// Set here so the dialog and popup that follow read the title and description from the
		// same triple.
		currentMission = index;
		GameCanvas.textRenderer.setText(text, x, y, w, GameCanvas.textRenderer.getLinesForHeight(h), false);
	}


	public final String getDescription(int i) {

		// A description of a single space is the placeholder that drawDialog and drawPopup test
		// for.
		return missionTexts[i * 3 + 2];
	}


	public final void drawEntryList(int[] list, int x, int y, int height,
			int step, int selected, Graphics g) {

		int startIndex = 0;
		int viewport = 0;
		g.setClip(0, 0, 320, 240);

		// collectVisible returns null when no entry qualifies; this branch then draws labels[8]
		// centred on the 320x240 screen.
		if (list == null) {
			GameCanvas.drawOutlinedText(this.labels[8],
					(320 - GameCanvas.textRenderer.getStringWidth(this.labels[8])) >> 1,
					(0) + (240 - TextPager.lineHeight >> 1), 0xffffff, 0x0);

		} else {

			// Each row takes one line step plus a 5-pixel gap, and the extra 5 in the numerator
			// covers the missing gap after the last row; for example, height 100 with line step 20
			// gives 105 / 25 = 4 rows.
			int visibleRows = (height + 5)
					/ (GameCanvas.textRenderer.getLineStep() + 5);

			if (list.length <= visibleRows) {
				startIndex = 0;
				viewport = list.length;

			} else {

				// pages is list.length divided by visibleRows, rounded up, and the page holding
				// selected is shown. For example, 7 entries in 3 rows with selected 4 give pages
				// 3, focus 1 and rows 3 to 5; selected 6 gives focus 2, start 6 and a viewport of
				// 7 - 6 = 1.
				int pages = list.length / visibleRows;
				if (pages * visibleRows < list.length)
					pages += 1;

				int focus = selected / (visibleRows);
				if (selected * (focus + 1) == visibleRows)
					focus -= 1;

				startIndex = focus * visibleRows;
				if (startIndex + visibleRows > list.length) {
					viewport = list.length - focus * visibleRows;
				} else {
					viewport = visibleRows;
				}
				// The arrow at y 228 (direction 1) appears on every page but the last, and the
				// arrow at y 222 (direction 0) on every page but the first.
				if (focus == 0)
					GameCanvas.drawArrow(160, 228, 1);
				else if (focus == (pages - 1))
					GameCanvas.drawArrow(160, 222, 0);
				else {
					GameCanvas.drawArrow(160, 228, 1);
					GameCanvas.drawArrow(160, 222, 0);
				}

			}

			g.setClip(0, 0, 320, 240);
			for (int i = 0; i < viewport; i++) {
				// Each row is lineHeight + 4 tall and sits step pixels below the one before it.
				this.drawEntryRow(list[startIndex], 10, (y + (step * i)), 300,
						(TextPager.lineHeight + 2 * 2), g);

				// selected is compared with the list position startIndex, not with the id stored
				// in list, so it counts rows across all pages.
				if (selected == startIndex) {
					g.setColor(0xff8b62);
					g.drawRect(10 + 1, (y + (step * i)) + 1, 297,
							(TextPager.lineHeight + 1 * 2) - 1);
					g.setColor(0xfb2a00);
					g.drawRect(10 + 2, (y + (step * i)) + 2, 297 - 2,
							TextPager.lineHeight - 1);
				}
				startIndex++;
			}
		}
	}


	public final void drawEntryRow(int currentIndex, int x, int y,
			int barWidth, int barHeight, Graphics g) {

		String status = null;

		// Vertical text position. With barHeight = lineHeight + 4, as drawEntryList passes, it
		// works out to (-1 >> 1) + y + 3 = y + 2, because the arithmetic shift keeps -1.
		int yPos = ((barHeight - 5 - TextPager.lineHeight) >> 1) + y + 3;

		int xx = x;
		g.setClip(xx, y, 320, barHeight);
		g.setColor(0);
		g.fillRect(xx, y, barWidth, barHeight);

		// Three framed boxes are laid left to right, each an outer and an inner rectangle: a
		// narrow one (avgCharWidth + 4), the title box (barWidth - 4 * avgCharWidth - 11) and a
		// status box (3 * avgCharWidth + 4). With average width 8 and barWidth 300 these are 12,
		// 257 and 28 pixels.
		x = xx + 1;
		g.setColor(0xaf7c2d);
		g.drawRect(x, y + 1,
				GameCanvas.textRenderer.getAvgCharWidth() + 4, barHeight - 3);
		x += 1;
		g.setColor(0x8f6124);
		g.drawRect(x, y + 2,
				GameCanvas.textRenderer.getAvgCharWidth() + 2, barHeight - 5);
		g.setColor(0x78e8eb);
		// Ids below 11 other than 7 get labels[4]; id 7 and ids 11 and above get labels[5].
		if ((currentIndex < 11) && (currentIndex != 7))
			status = labels[4];
		else
			status = labels[5];
		g.drawString(status, x
				+ ((GameCanvas.textRenderer.getAvgCharWidth() + 2 - GameCanvas.textRenderer.getStringWidth(status) + 2) >> 1),
				yPos, 0);

		x += (GameCanvas.textRenderer.getAvgCharWidth() + 4 - 1);
		g.setColor(0xaf7c2d);
		g.drawRect(x, y + 1,
				barWidth - ((GameCanvas.textRenderer.getAvgCharWidth() * 4) + 11), barHeight - 3);
		x += 1;
		g.setColor(0x8f6124);
		g.drawRect(x, y + 2, barWidth
				- ((GameCanvas.textRenderer.getAvgCharWidth() * 4) + 11) - 2, barHeight - 5);
		g.setColor(0xe9c778);

		g.drawString(
				this.getTitle(currentIndex),
				x
						+ ((barWidth
								- ((GameCanvas.textRenderer.getAvgCharWidth() * 4) + 11) - 2 - GameCanvas.textRenderer
								.getStringWidth(this.getTitle(currentIndex)) + 2) >> 1), yPos, 0);

		x += (barWidth - ((GameCanvas.textRenderer.getAvgCharWidth() * 4) + 11) - 1);
		g.setColor(0xaf7c2d);
		g.drawRect(x, y + 1, (GameCanvas.textRenderer.getAvgCharWidth() * 3) + 4, barHeight - 3);
		x += 1;
		g.setColor(0x8f6124);
		g.drawRect(x, y + 2, (GameCanvas.textRenderer.getAvgCharWidth() * 3) + 4 - 2, barHeight - 5);

		// Unfinished entries get labels[7] in red, and finished ones (status byte 0xff, read as
		// -1) get labels[6] in green.
		if (this.findByte(currentIndex, (byte) 16) != -1) {
			g.setColor(0xff4545);
			status = labels[7];
		} else {
			g.setColor(0x16bf00);
			status = labels[6];
		}

		xx = x
				+ (((GameCanvas.textRenderer.getAvgCharWidth() * 3) + 4 - 2 - GameCanvas.textRenderer
						.getStringWidth(status) + 2) >> 1);

		g.drawString(status, xx, yPos, 0);
	}


	public final String getTitle(int i) {

		return missionTexts[i * 3 + 0];
	}

	public final int[] collectVisible() {

		int[] list = new int[missions.length];
		int tmpCount = 0;
		for (int i = 0; i < list.length; i++)
			list[i] = -1;
		// Only entries with status 2 or 3, or finished (0xff, read back as -1), are listed, so
		// status 0 and 1 stay hidden. list keeps array order with -1 gaps, which the second pass
		// squeezes out.
		for (int i = 0; i < missions.length; i++) {
			if ((this.extractByte(missions[i], (byte) 16) > 1)
					|| (this.extractByte(missions[i], (byte) 16) == -1)) {
				list[i] = this.extractByte(missions[i], (byte) 24);
				tmpCount++;
			}
		}
		if (tmpCount == 0)
			return null;

		int[] result = new int[tmpCount];
		int index = 0;
		for (int i = 0; i < list.length; i++)
			if (list[i] != -1) {
				result[index] = list[i];
				index++;
			}
		return result;
	}

	public final boolean tryTransition(int pid, byte state, byte status) {

		// status is the step being applied, not a check of the stored status. For most states, 1
		// accepts the state (stored status 2), 2 reports progress, and 3 finishes it (stored
		// 0xff), often opening another state with status 1 and calling KubaGame.addStat or
		// unlockStage. The return is true when the step took effect, and that also sets
		// currentMission.
		boolean active = false;

		switch (state) {
		case 0: {
			switch (status) {
			case 1: {
				entryStatus[pid] = 1;
				this.setByte(state, 2, (byte) 16);
				active = true;
			}
				break;
			case 2: {
				// The state becomes ready only after every npcMissions row has reported; active
				// stays false here, so currentMission is set explicitly.
				boolean checkAllEntries = true;
				entryStatus[pid] = 1;
				for (int i = 0; i < entryStatus.length; i++) {
					if (entryStatus[i] == -1)
						checkAllEntries = false;
				}

				if (checkAllEntries) {
					this.setByte(state, 3, (byte) 16);
					currentMission = state;
					popupOpen = true;
					messagePending = true;
				}
			}
				break;
			// Only pid 0 can finish state 0; finishing also resets every entryStatus slot to -1 so
			// the slots can report again.
			case 3: {
				if (pid == 0) {
					this.setByte(state, 255, (byte) 16);
					this.setByte(1, 1, (byte) 16);
					for (int i = 0; i < entryStatus.length; i++) {
						entryStatus[i] = -1;
					}
					active = true;
				}
			}
				break;

			}
		}
			break;
		case 1: {
			switch (status) {
			case 1: {
				this.setByte(state, 2, (byte) 16);
				active = true;
			}
				break;
			case 2: {
				// Only pid 1 makes state 1 ready, and it raises the popup flags directly because
				// active stays false in this branch.
				if (pid == 1) {
					this.setByte(state, 3, (byte) 16);
					currentMission = state;
					popupOpen = true;
					messagePending = true;
				}
			}
				break;
			case 3: {
				this.setByte(state, 255, (byte) 16);
				this.setByte(2, 1, (byte) 16);
				active = true;
			}
				break;
			}
		}
			break;
		case 2: {
			switch (status) {
			case 1: {
				this.setByte(state, 2, (byte) 16);
				canvas.game.unlockStage(1);
				active = true;
			}
				break;
			case 3: {
				// Finishing state 2 opens both state 3 and state 11.
				this.setByte(state, 255, (byte) 16);
				this.setByte(3, 1, (byte) 16);
				this.setByte(11, 1, (byte) 16);
				KubaGame.addStat(1, 1);
				active = true;
			}
				break;
			}
		}
			break;
		case 3: {
			switch (status) {
			case 1: {
				this.setByte(state, 2, (byte) 16);
				canvas.game.unlockStage(2);
				active = true;
			}
				break;
			case 3: {
				this.setByte(state, 255, (byte) 16);
				KubaGame.addStat(0, 500);
				active = true;
			}
				break;
			}
		}
			break;
		case 4: {
			switch (status) {
			case 1: {
				this.setByte(state, 2, (byte) 16);
				canvas.game.unlockStage(3);
				active = true;
			}
				break;
			case 3: {
				this.setByte(state, 255, (byte) 16);
				active = true;
			}
				break;
			}
		}
			break;
		case 5: {
			switch (status) {
			case 1: {
				this.setByte(state, 2, (byte) 16);
				active = true;
			}
				break;
			case 3: {
				this.setByte(state, 255, (byte) 16);
				this.setByte(6, 1, (byte) 16);
				messagePending = true;
				active = true;
			}
				break;
			}
		}
			break;
		case 6: {
			switch (status) {
			case 1: {
				this.setByte(state, 2, (byte) 16);
				active = true;
			}
				break;
			case 3: {
				// Finishing state 6 opens state 12 and clears bonusTaken, so checkUnlock can fire
				// again for state 10.
				this.setByte(state, 255, (byte) 16);
				this.setByte(12, 1, (byte) 16);
				KubaGame.addStat(0, 300);
				canvas.game.unlockStage(4);
				bonusTaken = false;
				active = true;
			}
				break;
			}
		}
			break;
		case 7: {
			switch (status) {
			case 1: {
				this.setByte(state, 2, (byte) 16);
				active = true;
			}
				break;
			case 3: {
				this.setByte(state, 255, (byte) 16);
				KubaGame.addStat(0, 400);
				active = true;
			}
				break;
			}
		}
			break;
		case 9: {
			switch (status) {
			// State 9 handles only status 3, which moves state 10 straight to status 2 rather than
			// 1.
			case 3: {
				this.setByte(state, 255, (byte) 16);
				this.setByte(10, 2, (byte) 16);
				active = true;
			}
				break;
			}
		}
			break;
		case 10: {
			switch (status) {
			case 1: {
				// Accepting state 10 sets status 3 at once, unlike the other states.
				this.setByte(state, 3, (byte) 16);
				active = true;
			}
				break;
			case 3: {
				this.setByte(state, 255, (byte) 16);
				bonusTaken = false;
				canvas.game.unlockStage(6);
				active = true;
			}
				break;
			}
		}
			break;
		case 11: {
			switch (status) {
			case 1: {
				this.setByte(state, 2, (byte) 16);
				active = true;
			}
				break;
			case 3: {
				this.setByte(state, 255, (byte) 16);
				this.setByte(7, 1, (byte) 16);
				KubaGame.addStat(0, 100);
				active = true;
			}
				break;
			}
		}
			break;
		case 12: {
			switch (status) {
			case 1: {
				this.setByte(state, 2, (byte) 16);
				active = true;
			}
				break;
			case 3: {
				this.setByte(state, 255, (byte) 16);
				this.setByte(13, 1, (byte) 16);
				KubaGame.addStat(0, 200);
				active = true;
			}
				break;
			}
		}
			break;
		case 13: {
			switch (status) {
			case 1: {
				// Accepting state 13 also opens state 14; finishing state 14 later puts state 13
				// back to status 3.
				this.setByte(state, 2, (byte) 16);
				this.setByte(14, 1, (byte) 16);
				active = true;
			}
				break;
			case 3: {
				this.setByte(state, 255, (byte) 16);
				KubaGame.addStat(0, 300);
				active = true;
			}
				break;
			}
		}
			break;
		case 14: {
			switch (status) {
			case 1: {
				this.setByte(state, 2, (byte) 16);
				active = true;
			}
				break;
			case 3: {
				this.setByte(state, 255, (byte) 16);
				this.setByte(13, 3, (byte) 16);
				KubaGame.addStat(0, 400);
				active = true;
			}
				break;
			}
		}
			break;
		}
		// States without a case, such as 8, and unhandled status values return false and leave
		// currentMission unchanged.
		if (active) {
			currentMission = state;

		}
		return active;
	}

	/**
	 * Counts progress for states 2, 7, 11, 12 and 14 with caps 20, 20 and 10, 10, 20 and 50.
	 * Reaching the cap makes the state ready and suppresses the progress message for that step.
	 * Other state values only change currentMission.
	 */
	public final void incrementCounter(int state, int kind) {

		boolean incremented = false;
		// Set before the switch because showMessage reads currentMission to pick the wording and
		// counters for state 7.
		currentMission = state;

		int limit = 0;
		switch (state) {
		case 2: {

			switch (kind) {
			case 11: {
				byte count = 0;
				// The count is read again after the write, so reaching 20 on this call readies the
				// state at once. For example, going from 19 to 20 sets status 3 and clears
				// incremented, so no message is shown for the final step.
				if ((count = this.findByte(state, (byte) 0)) < 20)
				{
					this.setByte(state, count + 1, (byte) 0);
					incremented = true;
				}
				if ((count = this.findByte(state, (byte) 0)) >= 20)
					{
						this.setByte(state, 3, (byte) 16);
						popupOpen = true;
						messagePending = true;
						canvas.resetPanel();
						incremented = false;
					}
				limit = 20;
			}
				break;
			}
		}
			break;

		case 7: {

			switch (kind) {
			case 11: {

				if (counters[0] < 20) {
					counters[0]++;
					incremented = true;
					limit = 20;
				}
			}
				break;
			case 18: {
				if (counters[1] < 10) {

					counters[1]++;
					incremented = true;
					limit = 10;
				}
			}
				break;

			}
			// This check runs on every call for state 7, so it completes only once both counters
			// are full, even if kind matched neither case.
			if (!(counters[0] >= 20 && counters[1] >= 10))
				break;

			this.setByte(state, 3, (byte) 16);
			popupOpen = true;
			messagePending = true;
			canvas.resetPanel();
			incremented = false;

		}
			break;

		case 11: {

			switch (kind) {
			case 18: {
				byte count = 0;

				if ((count = this.findByte(state, (byte) 0)) < 10)
				{
					this.setByte(state, count + 1, (byte) 0);
					incremented = true;
					limit = 10;
				}

				if ((count = this.findByte(state, (byte) 0)) >= 10)
					{
						this.setByte(state, 3, (byte) 16);
						popupOpen = true;
						messagePending = true;
						canvas.resetPanel();
						incremented = false;
					}
			}
				break;
			}

		}
			break;
		case 12: {

			switch (kind) {
			case 5: {
				byte count = 0;

				if ((count = this.findByte(state, (byte) 0)) < 20)
				{
					this.setByte(state, count + 1, (byte) 0);
					incremented = true;
					limit = 20;
				}

				if ((count = this.findByte(state, (byte) 0)) >= 20)
					{
						this.setByte(state, 3, (byte) 16);
						popupOpen = true;
						messagePending = true;
						canvas.resetPanel();
						incremented = false;
					}
			}
				break;
			}

		}
			break;
		case 14: {

			switch (kind) {
			case 5: {
				byte count = 0;

				if ((count = this.findByte(state, (byte) 0)) < 50)
				{
					this.setByte(state, count + 1, (byte) 0);
					incremented = true;
					limit = 50;
				}
				if ((count = this.findByte(state, (byte) 0)) >= 50)
					{
						this.setByte(state, 3, (byte) 16);
						popupOpen = true;
						messagePending = true;
						canvas.resetPanel();
						incremented = false;
					}
			}
				break;

			}

		}
			break;

		}
		// limit goes into the message text. findByte(state, 0) supplies the counter shown for
		// every state except 7, whose text comes from counters instead.
		if (incremented) {

			this.showMessage(kind, this.findByte(state, (byte) 0),
					limit);
		}
	}

	public final void checkUnlock() {
		// State 6 must have status 2 or 3 and KubaGame.ownedCount must be at least 6. The state 10
		// branch, which needs status 2 and at least 12 owned, is tested only when state 6 fails
		// that status test.
		if ((this.findByte(6, (byte) 16) > 1)
				&& (this.findByte(6, (byte) 16) != -1)) {

			if (KubaGame.ownedCount >= 6 && !bonusTaken) {
				this.setByte(6, 3, (byte) 16);
				popupOpen = true;
				messagePending = true;
				canvas.resetPanel();
				bonusTaken = true;
				currentMission = 6;
			}
		} else if ((this.findByte(10, (byte) 16) == 2)) {

			if (KubaGame.ownedCount >= 12 && !bonusTaken) {
				this.setByte(10, 3, (byte) 16);
				popupOpen = true;
				messagePending = true;
				canvas.resetPanel();
				bonusTaken = true;
				currentMission = 10;
			}
		}
	}

	public final void showMessage(int kind, int counter, int limit) {
		String name = null;
		int type = 0;
		// kind picks the label and, for state 7, which counter to print: 5 gives labels[11]; 11
		// gives labels[10] on state 7 or labels[9] otherwise; 18 gives labels[12] with
		// counters[1].
		switch (kind) {
		case 5:

			name = labels[11];
			type = 0;
			break;
		case 11:
			// For state 7, type selects counters[0] for kind 11 and counters[1] for kind 18.
			if (currentMission == 7) {
				name = labels[10];
				type = 0;
			} else
				name = labels[9];
			break;
		case 18:

			name = labels[12];
			type = 1;
			break;
		default:
			name = "error";
			break;
		}
		if (currentMission == 7) {
			message = name + " " + counters[type] + " / " + limit;
		} else
			message = name + " " + counter + " / " + limit;

		// The text starts one text-width beyond the right edge and slides to 6 pixels short of it,
		// moving a fifth of the distance per step. For example, width 60 gives start 380, target
		// 254 and speed 126 / 5 = 25, so x runs 355, 330, 305, 280, 255 and is then clamped to
		// 254.
		messageX = 320 + GameCanvas.textRenderer.getStringWidth(message);
		messageY = 110;
		messageStep = 0;
		messageTargetX = 320 - GameCanvas.textRenderer.getStringWidth(message) - 6;
		messageSpeed = (320 + GameCanvas.textRenderer.getStringWidth(message) - messageTargetX) / 5;
		messageActive = true;
	}

	public final void drawMessage(Graphics g) {

		if (messageActive) {
			GameCanvas.textRenderer.paintOutlinedLine(g, message, 0xffffff, 0, messageX, messageY,
					0, true);

			// The text moves for 40 calls, clamping at messageTargetX; the next call draws it once
			// more and clears messageActive, so it is drawn 41 times in all.
			if (messageStep < 40) {
				if (messageX - messageSpeed > messageTargetX) {
					messageX -= messageSpeed;
				} else {

					messageX = messageTargetX;
				}
				messageStep++;
			} else
				messageActive = false;
		}
	}

	public final void fillEntryStatus(int pid, int[] status, byte[] table) {
		// If the first element is -1, nothing is written and table keeps its previous contents.
		if (status[0] == -1)
			return;

		// Each status element packs a state id in bits 8-15 and a wanted status in bits 0-7; for
		// example, 513 = 2 * 256 + 1 is state 2 with status 1. table needs at least four slots and
		// ends as {1, id, stored status, extra byte} for the first element that matches, or all -1
		// if none does.
		for (int i = 0; i < status.length; i++) {

			table[0] = -1;
			table[1] = -1;
			table[2] = -1;
			table[3] = -1;

			int state = this.extractByte(status[i], (byte) 8);
			int newStatus = this.extractByte(status[i], (byte) 0);

			int stateStatus = this.findByte(state, (byte) 16);

			if (this.isActive(state)) {
				if (stateStatus == newStatus) {
					table[0] = 1;
					table[1] = this.findByte(state, (byte) 24);
					table[2] = this.findByte(state, (byte) 16);
					table[3] = this.findByte(state, (byte) 8);
				}
				// A stored status of 2 also answers a wanted status of 1, with the extra slot set
				// to -1. A wanted 2 on an entry whose extra byte is 0 is withheld once this pid
				// has reported in entryStatus, which overrides the equal-status fill above.
				if (stateStatus == 2)
				{

					if (newStatus == 1)
					{
						table[0] = 1;
						table[1] = this.findByte(state, (byte) 24);
						table[2] = this.findByte(state, (byte) 16);
						table[3] = -1;
					} else if (newStatus == 2)
					{
						if (this.findByte(state, (byte) 8) == 0) {
							if (entryStatus[pid] == -1) {
								table[0] = 1;
								table[1] = this.findByte(state, (byte) 24);
								table[2] = this.findByte(state, (byte) 16);
								table[3] = this.findByte(state, (byte) 8);
							} else {
								table[0] = -1;
								table[1] = -1;
								table[2] = -1;
								table[3] = -1;
							}

						}
					}
				}
			}
			// Setting i past the end stops the loop, so later elements cannot overwrite the first
			// match.
			if (table[0] != -1) {
				i = status.length;
			}
		}
	}

	public final boolean isActive(int state) {
		byte tmp = 0;
		// True for stored statuses 1, 2 and 3. Status 0 (not opened), 0xff (finished, read as -1)
		// and unknown ids, for which findByte returns 0, give false.
		if ((tmp = this.findByte(state, (byte) 16)) > 0 &&
				(tmp != (byte) 0xff))
			return true;
		else
			return false;
	}

	public final byte findByte(int state, byte offset) {

		// A linear search on the id byte. An unknown id returns 0, which looks the same as a
		// not-opened status or a zero counter.
		for (int i = 0; i < missions.length; i++) {

			if (this.extractByte(missions[i], (byte) 24) == state)
				return this.extractByte(missions[i], offset);
		}
		return 0;
	}


	public final byte extractByte(int intValue, byte offset) {
		// The byte cast turns 255 into -1, which is why the finished checks compare with -1; for
		// example, 0x02FF0000 at offset 16 gives -1.
		return (byte) ((intValue >> offset) & 0xff);
	}


	public final void setByte(int state, int value, byte offset) {

		// Every entry with this id is updated, and initTables gives each id exactly one entry. An
		// unknown id changes nothing.
		for (int i = 0; i < missions.length; i++) {
			if (this.extractByte(missions[i], (byte) 24) == state)
				missions[i] = packByte(missions[i], value, offset);
		}

	}


	public final int packByte(int flag, int value, byte offset) {

		// Clears the chosen byte and ORs in value without masking it, so value must lie in 0..255
		// or it spills into the higher bytes; for example, status 255 on 0x02020000 gives
		// 0x02FF0000. Offsets other than 0, 8 and 16, including the id byte at 24, leave flag
		// unchanged.
		switch (offset) {
		case 0: {
			flag = flag & 0xffffff00;

			flag = flag | value;
		}
			break;
		case 8: {
			flag = flag & 0xffff00ff;

			flag = flag | (value << 8);
		}
			break;
		case 16: {
			flag = flag & 0xff00ffff;

			flag = flag | (value << 16);
		}
			break;
		}
		return flag;
	}
}
