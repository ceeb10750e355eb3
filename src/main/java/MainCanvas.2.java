import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class MainCanvas extends GameCanvas implements Runnable {

	private static short tileMap[][];
	private static boolean running = false;
	private static int values[];
	private static int frameCount = 0;
	private static Player musicPlayer;
	private static boolean busy = false;
	private static int screenWidth;
	private static int screenHeight;
	private static Font font2 = Font.getFont(0, 0, 8);
	private static int drawState;
	private static boolean blinkOn;
	private static byte buffer[];
	private static short highScores[];
	private static String strings[] = new String[2803];
	private static Graphics graphics2;

	private static ByteArrayOutputStream byteBuffer;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream byteInput;
	private static DataInputStream dataIn;
	private static boolean busy2;
	private static boolean inMenu;
	private static boolean inPreview;
	private static int menuIds[] = new int[5];
	private static int cursorRow;
	private static int pageIndex;
	private static int hintCount;
	private static int index2;
	private static int leftOffset;
	private static int rightOffset;
	private static int menuState;
	private static int bottomOffset;
	private static int spinOffset;
	private static int topOffset;
	private static short offsets2[] = new short[100];
	private static int finalY;
	private static Options players[];
	private static int currentLevel;
	private static int phase;
	private static int coins;
	private static int curItem;
	private static int playerCount;
	private static int currentPlayer;
	private static int editIndex;
	private static int scrollOffset;
	private static int rowSpacing[];
	private static int charWidth;
	private static int helpPage;
	private static boolean optionsOpen;
	private static int helpRow;
	private static int spinFrame;
	private static byte saveData[];

	private static void showHelp() {
		currentPlayer = 0;
		scrollOffset = 0;
		editIndex = -1;
		charWidth = stringWidth(1024, "M");
		// each entry packs two spacing values into one int
		for (int i = 0; i < 9; i++) {
			// Shift binds tighter than | and subtraction tighter than shift, so this is (i << 1) |
			// ((8 - i) << 5). For i = 3 that is 6 | 160 = 166. The low field stays below 32, so
			// the two fields never overlap.
			rowSpacing[i] = i << 1 | 8 - i << 5;
		}
		for (int i = 0; i < playerCount; i++) {
			setFlag(players[i].rightMargin, true);
		}
		for (int i = 0; i < 3; i++) {
			if ((buffer[4] & 1 << i) == 0) {
				setFlag(i + 6, true);
			}
		}

		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append('\030');
		stringbuffer.append('\026');
		stringbuffer.append('\033');
		stringbuffer.append("1:");
		stringbuffer.append(strings[23]);
		stringbuffer.append('\030');
		stringbuffer.append("\n");
		stringbuffer.append('\030');
		stringbuffer.append('\024');
		stringbuffer.append('\031');
		stringbuffer.append("2:");
		stringbuffer.append('\025');
		stringbuffer.append('\031');
		stringbuffer.append("3:");
		stringbuffer.append('\026');
		stringbuffer.append('\033');
		stringbuffer.append("2:");
		stringbuffer.append(strings[37]);
		stringbuffer.append('\030');
		stringbuffer.append("\n");
		for (int i = 0; i < 6; i++) {
			// Addition binds before the shift, so row is (i + 1) * 4. That gives 4 for i = 0 and
			// 24 for i = 5, and each line uses ids row, row + 2, row + 1, row + 3 in that order.
			int row = i + 1 << 2;
			stringbuffer.append('\030');
			stringbuffer.append('\024');
			stringbuffer.append('\031');
			stringbuffer.append(row);
			stringbuffer.append(":");
			stringbuffer.append('\025');
			stringbuffer.append('\031');
			stringbuffer.append(row + 2);
			stringbuffer.append(":");
			stringbuffer.append('\031');
			stringbuffer.append(row + 1);
			stringbuffer.append(":");
			stringbuffer.append('\031');
			stringbuffer.append(row + 3);
			stringbuffer.append(":");
			stringbuffer.append('\030');
			stringbuffer.append("\n");
		}

		stringbuffer.append('\030');
		stringbuffer.append('\030');

		// The width leaves screenWidth >> 5 on each side, so 240 becomes 226. The height excludes
		// the title area and the soft key row.
		layoutText(10, 1024, stringbuffer.toString(), screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
				screenHeight - 1 - fontHeight(0) - (3 * (fontHeight(0) >> 2) + fontHeight(0)), true, false);
		new StringBuffer();
	}

	private static void drawMenuHints() {
		drawState = 0;
		graphics2.setColor(11187917);
		drawTextBlock(1024, screenWidth >> 5, 3 * (fontHeight(0) >> 2) + fontHeight(0), scrollOffset);
		// The scroll arrows are drawn only when the laid-out text runs past the visible body
		// height.
		if (offsets2[(2 + playerCount) * 3 + 1] > screenHeight - 1 - fontHeight(0)
				- (3 * (fontHeight(0) >> 2) + fontHeight(0))) {
			if (scrollOffset > 0)
				drawSprite(2, screenWidth >> 1, screenHeight - 9 - 1, 33, 3);

			if (currentPlayer < 1 + playerCount)
				drawSprite(2, screenWidth >> 1, screenHeight - 9, 17, 1);
		}

		int keyTop = -1;
		int keyRight = 5;

		// In edit mode the soft keys are always 24 and 25. Otherwise currentPlayer 1 gets no left
		// key.
		if (editIndex < 0) {
			if (currentPlayer == 0)
				keyTop = 4;
			else if (currentPlayer > 1)
				keyTop = 6;
		} else {
			keyTop = 24;
			keyRight = 25;
		}

		drawSoftKeys(keyTop, keyRight);
	}

	private static void saveProgress() {

		try {
			byteBuffer = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteBuffer);
			// This always writes six entries whatever playerCount is, so players needs at least
			// six. writeByte keeps only the low 8 bits of rightMargin.
			for (int i = 0; i < 6; i++) {
				dataOut.writeUTF(players[i].label);
				dataOut.writeByte(players[i].rightMargin);
			}

			byte buf[] = byteBuffer.toByteArray();
			byteBuffer = null;
			dataOut = null;
			writeRecord("n", buf);
		} catch (Exception ignored) {
		}

		if (saveData != null)
			saveData = null;
		// This is reached even when writing failed, because the exception above is swallowed.
		returnToMenu();
		inMenu = true;
	}

	private static void showHelpPage(int id, boolean updated, boolean active) {
		helpPage = id;
		optionsOpen = active;
		helpRow = 0;

		loadScores(helpPage);

		StringBuffer stringbuffer = new StringBuffer();
		for (int i = 0; i < 10; i++) {
			stringbuffer.append('\030');
			stringbuffer.append('\024');
			stringbuffer.append('\031');
			// For i = 0 this line uses ids 2 and 3, and for i = 9 it uses ids 20 and 21.
			stringbuffer.append(2 + (i << 1));
			stringbuffer.append(":");
			stringbuffer.append('\025');
			stringbuffer.append('\031');
			stringbuffer.append(2 + (i << 1) + 1);
			stringbuffer.append(":");
			stringbuffer.append('\030');
			stringbuffer.append("\n");
		}

		stringbuffer.append('\030');
		stringbuffer.append('\030');

		layoutText(11, 1024, stringbuffer.toString(), screenWidth - (screenWidth >> 5) - (screenWidth >> 5),
				screenHeight - 1 - fontHeight(0) - (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024)), true,
				false);
	}

	private static void drawLevelInfo() {

		drawHeader(false);

		graphics2.setColor(11187917);
		drawState = 0;
		drawText(1024, strings[20], screenWidth >> 1, fontHeight(0) >> 2, 17);
		graphics2.setColor(16777215);
		drawState = 0;
		drawText(1024, strings[33 + helpPage], screenWidth >> 1, 3 * (fontHeight(0) >> 2) + fontHeight(0), 17);
		if (optionsOpen) {
			drawSprite(2, screenWidth >> 5, 3 * (fontHeight(0) >> 2) + fontHeight(0) + (fontHeight(1024) >> 1), 6, 2);
			drawSprite(2, screenWidth - (screenWidth >> 5),
					3 * (fontHeight(0) >> 2) + fontHeight(0) + (fontHeight(1024) >> 1), 10, 0);
		}

		graphics2.setColor(11187917);
		drawTextBlock(1024, screenWidth >> 5, 4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024),
				offsets2[(helpRow) * 3]);
		if (finalY > screenHeight - 1 - fontHeight(0) - (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024))) {
			if (helpRow > 0)
				drawSprite(2, screenWidth >> 1, screenHeight - 9 - 1, 33, 3);

			if (finalY - offsets2[(helpRow + 1) * 3 + 1] > screenHeight - 1 - fontHeight(0)
					- (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024)))
				drawSprite(2, screenWidth >> 1, screenHeight - 9, 17, 1);
		}

		if (optionsOpen) {
			drawSoftKeys(-1, 5);
			return;
		}
		drawSoftKeys(32, 5);
	}

	private static void moveSelectionUp() {
		if (helpRow > 0)
			helpRow--;
	}

	private static void moveSelectionDown() {
		// This uses the same test as the down arrow in drawLevelInfo, so the row only advances
		// while the text below the next row still overflows the visible height.
		if (finalY - offsets2[(helpRow + 1) * 3 + 1] > screenHeight - 1 - fontHeight(0)
				- (4 * (fontHeight(0) >> 2) + fontHeight(0) + fontHeight(1024)))
			helpRow++;
	}

	/**
	 * Only id 3, or id 2 when index is one past currentLevel, returns 1024. Every other case
	 * returns 0.
	 */
	private static int getEventVolume(int id, int index) {
		if (id == 1) {

			return 0;
		}
		if (id == 2) {

			if (index - 1 == currentLevel) {

				return 1024;
			}
			return 0;
		}
		if (id == 3) {

			return 1024;
		}
		if (id == 10) {

			return 0;
		}

		if (id == 11) {

			return 0;
		}
		return 0;
	}

	private static void drawSplash() {
		int xs[] = { -2, 0, 2, 2, 0, -2 }, ys[] = { 1, 2, 1, -1, -2, -1 }, cs[] = { 16777215, 16767965, 16758715, 16749464,
				16740214, 16730964 };
		graphics2.setColor(16715036);
		graphics2.fillRect(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < 6; i++) {

			int y = -ys[i], x = -xs[i];
			// The colours rotate by spinFrame, so the pattern shifts one sector per call. Each
			// sector spans 60 degrees starting at i * 60.
			graphics2.setColor(cs[(i + spinFrame) % 6]);
			// The diameter is three eighths of screenWidth, for example 90 when the width is 240.
			graphics2.fillArc((screenWidth >> 1) - (screenWidth * 3 >> 3 >> 1) + x,
					(screenHeight >> 1) - (screenWidth * 3 >> 3 >> 1) + y, screenWidth * 3 >> 3, screenWidth * 3 >> 3,
					i * 60, 60);
		}

		graphics2.setColor(0);
		// This dark copy is drawn one pixel off and first, so the lighter copy drawn next sits on
		// top of it as a shadow.
		drawText(0, strings[18], (screenWidth >> 1) - 1, (screenHeight >> 1) + (screenWidth * 3 >> 3 >> 1) + 7, 17);
		graphics2.setColor(11187917);
		drawText(0, strings[18], screenWidth >> 1, (screenHeight >> 1) + (screenWidth * 3 >> 3 >> 1) + 6, 17);
		spinFrame++;
	}

	private static void loadProgress() {
		try {
			byteInput = new ByteArrayInputStream(saveData);
			dataIn = new DataInputStream(byteInput);
			// The first two bytes are the coins and playerCount that saveState wrote; they are
			// skipped, and the current playerCount decides how many players are read.
			dataIn.readByte();
			dataIn.readByte();
			curItem = dataIn.readByte();
			phase = dataIn.readByte();
			for (int i = 0; i < playerCount; i++) {
				Options op_1 = players[i];
				// Fields are read in the same order saveState writes them. A short record stops
				// the reads for that player, and any fields not yet read keep their old values.
				try {
					op_1.enabled = dataIn.readBoolean();
					op_1.visible = dataIn.readBoolean();
					op_1.locked = dataIn.readBoolean();
					op_1.dirty = dataIn.readBoolean();
					op_1.leftMargin = dataIn.readInt();
					op_1.rightMargin = dataIn.readInt();
					op_1.topMargin = dataIn.readInt();
					op_1.bottomMargin = dataIn.readInt();
					op_1.count = dataIn.readInt();
					op_1.limit = dataIn.readInt();
					op_1.offset = dataIn.readInt();
					op_1.size = dataIn.readInt();
					op_1.index = dataIn.readInt();
					op_1.total = dataIn.readInt();
				} catch (Exception ignored) {
				}
			}

			byteInput = null;
			dataIn = null;
		} catch (Exception ignored) {
		}
	}

	private static void saveState() {
		int value = curItem;
		// In phase 138 the saved item is the next active player. With no coins left, nothing is
		// saved.
		if (phase == 138) {
			value = findNextActivePlayer();
			if (coins == 0)
				value = -1;
		}

		// -1 means there is nothing to resume, so the saved record is removed
		if (value != -1) {
			if (saveData != null)
				saveData = null;
			try {
				byteBuffer = new ByteArrayOutputStream();
				dataOut = new DataOutputStream(byteBuffer);

				// Each header field is stored as one byte, so only its low 8 bits survive the
				// round trip. The byte order here must match loadProgress.
				dataOut.writeByte((byte) coins);
				dataOut.writeByte((byte) playerCount);
				dataOut.writeByte((byte) value);
				dataOut.writeByte((byte) phase);

				for (int i = 0; i < playerCount; i++) {
					Options op_2 = players[i];
					try {
						dataOut.writeBoolean(op_2.enabled);
						dataOut.writeBoolean(op_2.visible);
						dataOut.writeBoolean(op_2.locked);
						dataOut.writeBoolean(op_2.dirty);
						dataOut.writeInt(op_2.leftMargin);
						dataOut.writeInt(op_2.rightMargin);
						dataOut.writeInt(op_2.topMargin);
						dataOut.writeInt(op_2.bottomMargin);
						dataOut.writeInt(op_2.count);
						dataOut.writeInt(op_2.limit);
						dataOut.writeInt(op_2.offset);
						dataOut.writeInt(op_2.size);
						dataOut.writeInt(op_2.index);
						dataOut.writeInt(op_2.total);
					} catch (Exception ignored) {
					}

				}

				saveData = byteBuffer.toByteArray();
				byteBuffer = null;
				dataOut = null;
				writeRecord("s", saveData);
				highScores[384] = 0;
			} catch (Exception ignored) {
			}
		} else {
			highScores[384] = 2;
			deleteRecord("s");
			if (saveData != null)
				saveData = null;
		}
	}

	private static void drawHeader(boolean headerOnly) {
		fillGradientRect(0, 0, screenWidth, screenHeight, 16715036, 4917504, 256);
		// In preview only the background gradient is drawn.
		if (inPreview) {
			return;
		}

		if (busy2 || menuIds[cursorRow] != 0) {
			// With fontHeight(0) of 16 the bar height is 16 + 8 - 1 = 23.
			int height = fontHeight(0) + 2 * (fontHeight(0) >> 2) - 1;
			fillGradientRect(0, 0, screenWidth, height, 16715036, 4917504, 32);
			graphics2.setColor(2688256);
			graphics2.drawLine(0, height, screenWidth - 1, height);
			if (headerOnly) {

				drawState = 0;
				graphics2.setColor(11187917);
				drawText(1024, strings[pageIndex], screenWidth >> 1, fontHeight(0) >> 2, 17);
			}

		} else {

			drawSprite(1, screenWidth >> 1, screenHeight >> 1, 3, 0);
			drawSprite(0, screenWidth >> 1, fontHeight(0) >> 2, 17, 0);
		}
	}
}
