import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{

	private static short[][] table;
	private static boolean paused = false;
	private static byte[] scoreData;
	private static boolean busy = false;
	private static Font bodyFont = Font.getFont(64, 1, 0);
	private static Font font2 = Font.getFont(0, 0, 8);
	private static int anim = 0;
	private static int state2 = 0;
	private static boolean blinkOn;
	private static boolean hasFocus;
	private static boolean drawing;
	private static ByteArrayOutputStream byteBuffer;
	private static DataOutputStream dataOut;
	private static ByteArrayInputStream byteInput;
	private static DataInputStream dataIn;
	private static boolean busy2;
	private static boolean active;
	private static int spinOffset;
	private static int[] levelScores;
	private static String[] labels;
	private static String textBlob;
	/**
	 * Capacities are 100 six-short word records, 100 line breaks, 30 four-short image records and
	 * 33 highlight triples.
	 */
	private static short[] drawCommands = new short[50 * 6 * 2];
	private static short[] lineBreaks = new short[50 * 2];
	private static short[] drawOps = new short[10 * 3 * 4];
	private static short[] offsets2 = new short[100];
	private static int commandCount;
	private static int drawCount;
	private static int lineTotal;
	private static int scoreValue;
	private static int breakCount;
	private static int maxWidth;
	private static int finalY;
	private static int itemType;
	private static int savedMode;
	private static int lastLineIndex;
	private static int cellWidth;
	private static int lastBreak;
	private static int pageCount;
	private static int lastLine;
	private static int savedWidth;
	private static int savedHeight;
	private static int savedMaxWidth;
	private static String savedText;
	private static boolean savedJustify;
	private static int maxLineWidth;
	private static int pageStart;
	private static boolean drawEnabled;
	private static int messageY;

	// levelScores holds five columns of ten entries: score, rank, stat, time, flag;
	// labels holds two columns of ten: name and an extra text.
	private static int insertScore(int mode, String name, int score, int stat, int slot, String tag) {
		if(spinOffset != mode || levelScores == null) {
			loadScores(mode);
		}
		int inserted = -1;
		int rank = 0;
		while(rank < 10) {
			// Ties go below existing equal scores. A score not above the tenth returns -1 and
			// nothing is saved.
			if(score <= levelScores[rank]) {
				rank++;
				continue;
			}
			// Shifting starts at row 8, so the old tenth row of every column is dropped.
			for(int shift = 8; shift >= rank; shift--) {
				for(int col = 0; col < 5; col++) {
					levelScores[shift + 1 + col * 10] = levelScores[shift + col * 10];
				}
				for(int col = 0; col < 2; col++) {
					labels[shift + 1 + col * 10] = labels[shift + col * 10];
				}
			}
			levelScores[rank] = score;
			levelScores[rank + 10] = rank;
			levelScores[rank + 20] = stat;
			levelScores[rank + 30] = (int)(System.currentTimeMillis() / 1000L);
			levelScores[rank + 40] = 0;
			labels[rank] = name;
			labels[rank + 10] = "";
			inserted = rank;
			break;
		}
		if(inserted < 0) {
			return -1;
		}
		int link = 1;
		int prevScore = -1;
		for(int idx = 0; idx < 10; idx++) {
			// Equal scores share the first one's rank only when the flag column is non-zero, and a
			// new entry always has flag 0.
			if(levelScores[idx] == prevScore && levelScores[idx + 40] != 0) {
				levelScores[idx + 10] = link;
			} else {
				levelScores[idx + 10] = idx + 1;
				link = idx + 1;
				prevScore = levelScores[idx];
			}
		}
		saveScores();
		return inserted;
	}

	private static boolean loadScores(int mode) {
		if(levelScores == null) {
			levelScores = new int[50];
			labels = new String[20];
		}
		spinOffset = mode;
		byte[] record;
		// Each mode has its own record, keyed by "420" followed by the mode.
		if((record = readRecord(new StringBuffer().append("420").append(spinOffset).toString())) != null) {
			try {
				byteInput = new ByteArrayInputStream(record);
				dataIn = new DataInputStream(byteInput);
				for(int idx = 0; idx < levelScores.length; idx++) {
					levelScores[idx] = dataIn.readInt();
				}
				for(int idx = 0; idx < labels.length; idx++) {
					labels[idx] = dataIn.readUTF();
				}
				byteInput = null;
				dataIn = null;
			} catch(Exception ignored) {
			}
			return true;
		}
		resetScores(mode);
		return false;
	}

	private static boolean saveScores() {
		// A negative mode is never written.
		if(spinOffset < 0) {
			return false;
		}
		boolean saved = false;
		try {
			byteBuffer = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteBuffer);
			for(int idx = 0; idx < levelScores.length; idx++) {
				dataOut.writeInt(levelScores[idx]);
			}
			for(int idx = 0; idx < labels.length; idx++) {
				dataOut.writeUTF(labels[idx]);
			}
			byte[] data = byteBuffer.toByteArray();
			byteBuffer = null;
			dataOut = null;
			saved = writeRecord(new StringBuffer().append("420").append(spinOffset).toString(), data);
		} catch(Exception ignored) {
		}
		return saved;
	}

	private static void resetScores(int mode) {
		if(levelScores == null) {
			levelScores = new int[50];
			labels = new String[20];
		}
		spinOffset = mode;
		for(int idx = 0; idx < 10; idx++) {
			levelScores[idx + 10] = idx + 1;
			int[] scores = levelScores;
			int step = idx;
			int kind = mode;
			// With mode 0 the defaults are 10000 down to 7000 in steps of 500, then 6000, 5000 and
			// 4000. With mode 2 they are 15, then 13 down to 5.
			scores[idx] = mode == 0 ? (step < 7 ? 10000 - step * 500 : 13000 - step * 1000) : (kind == 1 ? 14000 - step * 1000 : (kind == 2 ? (step == 0 ? 15 : 14 - step) : 10 - step));
			levelScores[idx + 20] = -1;
			labels[idx] = "Ace";
			levelScores[idx + 40] = 0;
			levelScores[idx + 30] = (int)(System.currentTimeMillis() / 1000L);
			labels[idx + 10] = "";
		}
		saveScores();
	}

	private static String encodeScores(int mode) {
		if(spinOffset != mode) {
			loadScores(mode);
		}
		StringBuffer buffer = new StringBuffer();
		for(int idx = 0; idx < 10; idx++) {
			// 0x14 and 0x15 are the layout's left and right alignment codes, so each rank and name
			// sits left and the score sits right.
			buffer.append('\u0014');
			buffer.append(levelScores[idx + 10]);
			buffer.append(' ');
			buffer.append(labels[idx]);
			buffer.append('\u0015');
			buffer.append(levelScores[idx]);
		}
		return buffer.toString();
	}

	private static void layoutText(int mode, String text, int width, int limit, boolean save) {
		layoutLines(-1, 1024, text, width - 2, limit, false, true);
		// cellWidth is the number of lines per page, never less than 1.
		if((cellWidth = limit / fontHeight(1024)) < 1) {
			cellWidth = 1;
		}
		lastBreak = breakCount;
		pageCount = 1;
		for(int line = 1; line < breakCount; line++) {
			if(lineBreaks[line] - lineBreaks[pageStart] >= maxWidth) {
				pageStart = line - 1;
				pageCount++;
			}
		}
		lastLine = lineTotal - 1;
	}

	// Control codes in the text: 0x13 style change, 0x19 inline image, 0x1b marker,
	// 0x1c floating image (each followed by a number and ':'), 0x14..0x16 alignment,
	// 0x18 toggles a highlighted block.
	private static void layoutLines(int mode, int fontId, String text, int width, int maxHeight, boolean save, boolean centered) {
		pageStart = 0;
		breakCount = 0;
		int lastSync = (int)System.currentTimeMillis();
		drawEnabled = false;
		if(save) {
			savedMode = mode;
			savedWidth = fontId;
			savedHeight = width;
			savedMaxWidth = maxHeight;
			savedText = text;
			savedJustify = centered;
		}
		itemType = mode;
		textBlob = null;
		textBlob = text;
		maxWidth = maxHeight;
		commandCount = 0;
		lineTotal = 0;
		maxLineWidth = 0;
		lastLineIndex = -1;
		int cmdIndex = 0;
		int pos = 0;
		int itemX = 0;
		int lineY = 0;
		int lineHeight = fontHeight(fontId);
		int spaceWidth = textWidth(fontId, " ");
		int rowHeight = 0;
		int align = centered ? 2 : 0;
		lineBreaks[0] = 0;
		int breakIndex = 1;
		int x = 0;
		int right = width;
		int opIndex = 0;
		int leftMargin = 0;
		int rightMargin = right;
		int floatBottom = -1;
		int centerOp = 0;
		int alignOp = 0;
		int wordWidth = 0;
		int centerCmd = 0;
		boolean alignChanged = false;
		int alignCmd = 0;
		int segmentStart = 0;
		int segmentEnd = 0;
		int nextAlign = align;
		int length = text.length();
		scoreValue = 0;
		boolean inHighlight = false;
		short highlightLine = 0;
		short highlightY = 0;
		while(pos < length) {
			// During long layouts syncFrame runs at most once every 250 ms, and not while busy2
			// and active are both set.
			if((!busy2 || !active && busy2) && (int)(System.currentTimeMillis() - lastSync) > 250) {
				hasFocus = true;
				syncFrame();
				lastSync = (int)System.currentTimeMillis();
			}
			char ch = text.charAt(pos);
			pos++;
			boolean lineEnd = false;
			switch(ch) {
			case '\n':
				// A newline moves the next line below any float still beside the text.
				if(lineY < floatBottom - rowHeight) {
					lineY = floatBottom - rowHeight;
				}
				floatBottom = -1;
				lineEnd = true;
				break;

			case '\u0013':
			case '\u0019':
			case '\u001b':
			case '\u001c':
				{
					int tagStart = pos - 1;
					int value = 0;
					// The number is decimal and must end with ':', otherwise charAt runs past the
					// end.
					for(; text.charAt(pos) != ':'; pos++) {
						value = value * 10 + (text.charAt(pos) - 48);
					}
					pos++;
					if(ch != '\u0019' && ch != '\u001c') {
						if(ch == '\u001b') {
							// Markers are stored as one negative short offset by 16383, so they
							// stay apart from style changes, which are -(value + 1), and from word
							// records, which start with a non-negative text offset.
							drawCommands[cmdIndex++] = (short)-(value + 1 + 16383);
							break;
						}
						drawCommands[cmdIndex++] = (short)-(value + 1);
						spaceWidth = textWidth(fontId = styleFont(mode, value), " ");
						lineHeight = fontHeight(fontId);
						if(x == segmentStart) {
							rowHeight = lineHeight;
						}
						break;
					}
					// packed size: width in the high 16 bits, height in the low 16 bits
					int size;
					if(mode == 10) {
						size = (value & 3) > 1 ? 589841
								: value == 1 ? messageY << 16 | fontHeight(1024)
								: (value & 3) == 1 ? 1966099 : messageY << 3 << 16 | fontHeight(1024);
					} else if(mode == 11) {
						size = (value & 1) == 0 ? 0x540000 | fontHeight(1024) : 0x3b0000 | fontHeight(1024);
					} else {
						size = mode == 12 ? getLayoutValue(value) : mode == 3 ? value == 9 ? 3145764 : getLayoutValue(value) : 0;
					}
					// For example, 0x540000 | h gives width 0x54 (84) and height h.
					int itemWidth = size >> 16 & 0xffff;
					int itemHeight = size & 0xffff;
					if(ch == '\u0019') {
						itemX = x;
						// An inline image that overflows goes to the next line and its tag is read
						// again there. An image wider than the whole line is placed anyway.
						if((x += itemWidth) > right && width >= itemWidth) {
							pos = tagStart;
							lineEnd = true;
							break;
						}
						drawOps[opIndex++] = (short)value;
						drawOps[opIndex++] = (short)itemX;
						drawOps[opIndex++] = (short)lineY;
						drawOps[opIndex++] = (short)itemHeight;
						if(rowHeight < itemHeight) {
							rowHeight = itemHeight;
						}
						segmentEnd = x;
						if(pos == length) {
							lineEnd = true;
						}
						break;
					}
					// a floating image only starts at the beginning of a line
					if(x == 0) {
						switch(align) {
						case 0:
							itemX = 0;
							leftMargin = itemWidth;
							x = itemWidth;
							break;

						case 1:
							{
								int left = width - itemWidth;
								itemX = left;
								rightMargin = left;
								right = left;
								break;
							}

						case 2:
							itemX = (width - itemWidth) / 2;
							rowHeight = itemHeight;
							lineEnd = true;
							// A centred float adds one break for each text line it covers, so
							// paging can split inside it.
							for(int offset = lineHeight; offset < itemHeight; offset += lineHeight) {
								lineBreaks[breakIndex] = (short)(lineY + offset);
								breakIndex++;
							}
							break;

						default:
							break;
						}
						segmentStart = x;
						// The margins set by the float last until lineY passes its bottom, plus a
						// gap of 2.
						floatBottom = lineY + itemHeight + 2;
						drawOps[opIndex++] = (short)value;
						drawOps[opIndex++] = (short)itemX;
						drawOps[opIndex++] = (short)lineY;
						drawOps[opIndex++] = (short)itemHeight;
						centerOp = opIndex;
						alignOp = opIndex;
						break;
					}
					// A float found inside a line ends that line, and its tag is read again at the
					// start of the next one.
					lineEnd = true;
					pos = tagStart;
					break;
				}

			case '\u0014':
			case '\u0015':
			case '\u0016':
				alignChanged = true;
				// 0x14, 0x15 and 0x16 give 0 left, 1 right and 2 centre.
				nextAlign = ch - 20;
				if(centered && align == 1 && nextAlign == 0 && x > segmentStart) {
					lineEnd = true;
				}
				if(align == 2 && nextAlign != 2 && x > segmentStart) {
					lineEnd = true;
				}
				break;

			case '\u0018':
				if(inHighlight) {
					// A highlight is stored as three values: line index, top y and height, with 2
					// added below.
					offsets2[scoreValue++] = highlightLine;
					offsets2[scoreValue++] = highlightY;
					offsets2[scoreValue++] = (short)(lineY - highlightY + rowHeight + 2);
					inHighlight = false;
					break;
				}
				highlightLine = (short)(breakIndex - 1);
				highlightY = (short)lineY;
				inHighlight = true;
				break;

			case ' ':
				// Leading spaces in a segment take no width, and runs of spaces count as one.
				if(x > segmentStart) {
					x += spaceWidth;
				}
				for(; pos < length && text.charAt(pos) == ' '; pos++) {
				}
				break;

			default:
				{
					pos--;
					int wordStart = pos;
					int lastSpace = -1;
					int available = right - x;
					boolean breakAfter = false;
					int fullWidth = rightMargin - leftMargin;
					for(; pos <= length; pos++) {
						int next;
						if((next = pos == length ? -1 : (int)text.charAt(pos)) == 32 || next == 10 || next == 9
								|| next >= 19 && next <= 28 || next == -1) {
							int runWidth;
							if((runWidth = textWidth(fontId, text.substring(wordStart, pos))) > available) {
								if(lastSpace >= 0) {
									pos = lastSpace;
									// The line ends after this run when the text after the last
									// space would fit on a fresh line.
									if(next == 32 && runWidth - wordWidth < fullWidth) {
										breakAfter = true;
									}
									break;
								}
								// A word that fits an empty line but not the space left goes to
								// the next line whole and is scanned again there.
								if(available < fullWidth && runWidth < fullWidth) {
									pos = wordStart;
									lineEnd = true;
									break;
								}
								// the word does not fit on any line: split it
								pos = wordStart + 1;
								int partWidth;
								int fitWidth = partWidth = textWidth(fontId, text.substring(wordStart, pos));
								for(; partWidth < available; partWidth = textWidth(fontId, text.substring(wordStart, pos))) {
									pos++;
									fitWidth = partWidth;
								}
								wordWidth = fitWidth;
								// If not even one character fits, a fresh line is tried first. On
								// an already empty line one character is forced through, so the
								// scan always moves forward.
								if(wordStart == --pos) {
									if(partWidth < fullWidth) {
										lineEnd = true;
										break;
									}
									pos++;
									wordWidth = textWidth(fontId, text.substring(wordStart, pos));
								}
								break;
							}
							lastSpace = pos;
							wordWidth = runWidth;
							// At a newline, tab, control code or the end, trailing spaces are cut
							// from the run and its width is measured again.
							if(next != 32) {
								for(; text.charAt(pos - 1) == ' '; pos--) {
								}
								wordWidth = pos > wordStart ? textWidth(fontId, text.substring(wordStart, pos)) : 0;
								break;
							}
						}
					}
					if(!lineEnd) {
						itemX = x;
						segmentEnd = x += wordWidth;
						drawCommands[cmdIndex++] = (short)wordStart;
						drawCommands[cmdIndex++] = (short)(pos - wordStart);
						drawCommands[cmdIndex++] = (short)itemX;
						drawCommands[cmdIndex++] = (short)lineY;
						drawCommands[cmdIndex++] = (short)wordWidth;
						drawCommands[cmdIndex++] = (short)lineHeight;
						if(breakAfter) {
							lineEnd = true;
						}
						if(rowHeight < lineHeight) {
							rowHeight = lineHeight;
						}
					}
					break;
				}
			}
			if(pos == length) {
				lineEnd = true;
			}
			if(alignChanged || lineEnd) {
				if(maxLineWidth < x) {
					maxLineWidth = x;
				}
				if(align != 0) {
					// Right alignment moves the segment by the full free space and centring by
					// half, rounded up: right 100 and segmentEnd 73 give 27, or 14 when centred.
					int shift = right - segmentEnd;
					if(align == 2) {
						shift = (shift + 1) / 2;
					}
					// Word records are six shorts and start non-negative; every negative entry is
					// a one-short code, so the step is 6 or 1.
					while(alignCmd < cmdIndex) {
						if(drawCommands[alignCmd] >= 0) {
							drawCommands[alignCmd + 2] += shift;
							alignCmd += 6;
							continue;
						}
						alignCmd++;
					}
					for(; alignOp < opIndex; alignOp += 4) {
						drawOps[alignOp + 1] += shift;
					}
					if(align == 1) {
						maxLineWidth = right;
						x = segmentStart;
						right = segmentStart + shift;
					} else if(nextAlign == 1) {
						x = segmentEnd;
					} else {
						x = segmentStart;
						right -= segmentEnd;
					}
				} else {
					alignCmd = cmdIndex;
					alignOp = opIndex;
				}
				segmentStart = x;
				alignChanged = false;
				align = nextAlign;
			}
			if(lineEnd) {
				// center every item of the finished line vertically
				while(centerCmd < cmdIndex) {
					if(drawCommands[centerCmd] >= 0) {
						// Items are centred within the row: a row 20 high and an item 12 high move
						// the item down by 4.
						drawCommands[centerCmd + 3] += (rowHeight - drawCommands[centerCmd + 5]) / 2;
						centerCmd += 6;
						continue;
					}
					centerCmd++;
				}
				for(; centerOp < opIndex; centerOp += 4) {
					drawOps[centerOp + 2] += (rowHeight - drawOps[centerOp + 3]) / 2;
				}
				lineY += rowHeight;
				rowHeight = lineHeight;
				if(lineY > floatBottom) {
					x = 0;
					right = width;
					leftMargin = 0;
					rightMargin = width;
				} else {
					x = leftMargin;
					right = rightMargin;
				}
				segmentStart = x;
				segmentEnd = x;
				lineBreaks[breakIndex] = (short)lineY;
				breakIndex++;
			}
		}
		// Lines are added until the last float is passed, so its full height is counted.
		while(lineY <= floatBottom) {
			lineY += lineHeight;
			lineBreaks[breakIndex] = (short)lineY;
			breakIndex++;
		}
		finalY = lineY;
		commandCount = cmdIndex;
		drawCount = opIndex;
		breakCount = breakIndex;
		// This walks back from the last break. lineTotal - 1 ends as the first break from which
		// the rest fits in maxHeight. With breaks 0, 20, 40, 60 and maxHeight 45 it is 2, starting
		// at 20; it is 1 when everything fits.
		while(breakIndex > 1) {
			breakIndex--;
			if(lineBreaks[breakCount - 1] - lineBreaks[breakIndex - 1] > maxHeight) {
				breakIndex++;
				break;
			}
		}
		lineTotal = breakIndex;
		drawEnabled = true;
		hasFocus = false;
	}
}
