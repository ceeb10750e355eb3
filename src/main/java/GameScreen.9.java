import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
  implements Runnable {


  private static short[][] glyphTable;

  private static boolean paused = false;

  private static byte[] resourceData = new byte[0xAB006];

  private static Image[] images = new Image[0xDE];


  private static int[] colors = new int[0xDC];

  private static int[] cells;

  private static int frameCounter = 0;

  private static int frameCount = 0;

  private static int delay = 0x64;

  private static int screenWidth;

  private static int screenHeight;

  private static Font font2 = Font.getFont(0, 0, 8);

  private static int drawState;

  private static int selectedIndex = -1;

  private static int hoverIndex = -1;

  private static int frameNo;

  private static int elapsedTime;

  private static int cursorPos;

  private static boolean blinkOn;

  private static int frameTime;

  private static int cursorX;

  private static byte[] buffer;

  private static short[] highScores;

  private static int dotCount;

  private static String[] strings = new String[0xAF3];

  private static int lastKey = 0;

  private static Graphics graphics2;
  
  private static Graphics paintGraphics;

  private static DataInputStream dataIn;

  private static int cursorRow;

  private static int cursor;

  private static int count;

  private static int mode;

  private static int spinOffset;

  private static int[] bonusTable;

  private static int targetX;

  private static int targetY;

  private static int centerX;

  private static int centerY;

  private static int animTime;

  private static boolean idleStep;

  private static int projX;

  private static int projY;

  private static int[] choice;

  private static int[] scoreTable;

  private static int optionCount;

  private static int[] indexTable2;

  private static int currentRow;

  private static int currentCol;

  private static int currentChoice;

  private static Options[] players;

  private static int savedState;

  private static int baseScore;

  private static int pendingTrack;

  private static int currentPage;

  private static boolean centerList;

  private static int state;

  private static int effectTime;

  private static int subIdx;

  private static int leftColorA;

  private static int leftColorB;

  private static int fillColor;

  private static int highlightColor;

  private static int rightColorA;

  private static int rightColorB;

  private static int fadeColor1;

  private static int fadeColor2;

  private static int effectOffset;

  private static int savedLives;

  private static int horizon;

  private static int phase;

  private static int animTick;

  private static int coins;

  private static int curItem;

  private static int pickBase;

  private static int penalty;

  private static int playerCount;

  private static boolean wideMode;

  private static int achievementFlags;

  private static int[] rowSpacing;

  private static int[] colorIndices;

  private static short[] sineTable;

  private static boolean finished;


  private static void drawDayCycle(int offsetX, int offsetY, boolean front) {
    // scale is 16.16 fixed point; in state 9 it grows with the effect time
    int scale = effectTime * 80;
    if (state == 9) {
      if (scale < 65536) {
        // Below 1.0 the index climbs from 128 to 255 as scale grows. For example, scale 32768
        // gives (128*128)>>9 = 32, which is index 160.
        scale = 65536 - (sineTable[128 + ((scale >> 8) * (scale >> 8) >> 9) & 511] << 6);
      } else if (scale < 131072) {
        // From 1.0 to 2.0 the range is split into intervals of halving length (32768, 16384, ...).
        // In each interval the scale dips along a parabola to 1.0 minus 2^(bit-1) and comes back
        // to 1.0, so each bounce is half as deep as the one before. For example, 81920, the middle
        // of the first interval, gives delta 0 and scale 49152 (0.75). The intervals add up to
        // 65535, so every value below 131072 breaks out of the loop.
        int low = 65536;
        int bit = 15;
        for (; bit >= 0; --bit) {
          int high = low + (1 << bit);
          if (scale <= high) {
            // Across one interval delta runs from -65536 to 65536, so its square divided by
            // 2^(17-bit) peaks at 2^(bit-1).
            int delta = (scale - low) * (1 << 17 - bit) - 65536;
            scale = ((delta >> 8) * (delta >> 8)) / (1 << 17 - bit) + (65536 - (1 << bit - 1));
            break;
          }
          low = high;
        }
      } else {
        scale = 65536;
      }
    } else {
      scale = 65536;
    }
    int item;
    int fullWidth;
    int depth;
    int yShift;
    int color;
    if (front) {
      item = 47 + currentRow;
      fullWidth = 277;
      depth = 37;
      yShift = 0;
      color = highlightColor;
    } else {
      item = 53 + currentRow;
      fullWidth = 252;
      depth = 33;
      // The back layer sits 1 to 6 pixels higher as scale goes from 0 to 1.0.
      yShift = -((scale * 5 >> 16) + 1);
      color = fillColor;
    }
    int width = (scale * fullWidth) >> 16;
    // At scale 1.0 width equals fullWidth, height equals depth, and tip is 7/8 of fullWidth (242
    // for 277). Height grows with the square of scale.
    int height = ((scale >> 8) * (scale >> 8) * depth) >> 16;
    int tip = fullWidth * 7 * scale >> 19;
    // Keeps the rectangle plus tip centred on horizon. top is both the bottom edge of the
    // rectangle and the base of the triangle.
    int top = horizon - ((height + tip) >> 1) + height;
    graphics2.setColor(color);
    fillTriangle((screenWidth >> 1) - (width >> 1) + offsetX, top + yShift + offsetY,
                   (screenWidth >> 1) - (width >> 1) + width - 1 + offsetX, top + yShift + offsetY,
                   (screenWidth >> 1) + offsetX, top + tip + yShift + offsetY);
    fillRect((screenWidth >> 1) - (width >> 1) + offsetX, top + yShift - height + offsetY, width,
               height);
    drawItemAt(item, (screenWidth >> 1) - (fullWidth >> 1) + offsetX, top + yShift - height + offsetY, 20, 0);
    fillRect(0, 0, screenWidth, screenHeight);
  }

  private static void drawChoiceText() {
    // Entries are grouped as 3 columns per row and 6 choices per column. The pair index is doubled
    // and its odd element taken, then shifted by 5 per currentChoice. For example, row 1, column
    // 2, choice 3 reads indexTable2[67].
    drawTextBox(1, 0, "" + strings[indexTable2[(currentRow * 3 * 6 + currentCol * 6 + choice[currentRow * 3 + currentCol] << 1) + 1]
        + 5 * currentChoice] + "\n", 147, 112, true, false);
  }

  private static void drawOptionList() {
    StringBuffer text = new StringBuffer();
    for (int option = 0; option < optionCount; option++) {
      text.append('\u0018');
      text.append('\u001b');
      text.append(option + 1);
      text.append(":");
      text.append('\u0013');
      text.append(option + 1);
      text.append(":");
      // Uses the same base string as drawChoiceText, shifted by scoreTable[option] + 1.
      // Placeholder 1 gets the option number counted from 1.
      text.append(replacePlaceholder(replacePlaceholder(strings[67], "" + (option + 1), 1),
          strings[indexTable2[(currentRow * 3 * 6 + currentCol * 6 + choice[currentRow * 3 + currentCol] << 1) + 1]
              + 5 * currentChoice + scoreTable[option] + 1], 2));
      text.append('\u0018');
      text.append("\n");
    }
    text.append('\u0018');
    text.append('\u0018');
    drawTextBox(2, 0, text.toString(), 147, 112, true, false);
  }

  /**
   * Weights 242 and 14 add up to 256, so >>8 gives the mix. Red and blue share one multiply under
   * the 0xff00ff mask. For example, pure red against black gives red 241 at the first end.
   */
  private static void renderPanelImage(int imageIndex) {
    // The helpers draw through graphics2, so it points at the image only until it is set back to
    // paintGraphics below.
    graphics2 = images[imageIndex].getGraphics();
    // background runs from a 242:14 mix of the two colours to the reverse mix
    fillGradientRect(0, 0, 147, 112,
        ((leftColorA & 0xff00ff) * 242 + (leftColorB & 0xff00ff) * 14 & ~0xff00ff
        | (leftColorA & 0xff00) * 242 + (leftColorB & 0xff00) * 14 & 0xff0000) >> 8,
        ((leftColorB & 0xff00ff) * 242 + (leftColorA & 0xff00ff) * 14 & ~0xff00ff
        | (leftColorB & 0xff00) * 242 + (leftColorA & 0xff00) * 14 & 0xff0000) >> 8, 128);
    graphics2.setColor(0);
    drawState = 0;
    drawPanelContent(0, 0, 0, subIdx);
    graphics2 = paintGraphics;
  }

  private static void drawWrappedCols(int item, int left, int top, int right,
      int bottom, boolean flipped) {
    if (bottom - top + 1 >= itemWidth(item)) {
      drawItemAt(item, left + right >> 1, top + bottom >> 1, 3,
                   flipped ? 2 : 0);
      return;
    }
    // Reached only when span is less than itemWidth(item), so size-span is positive and the run
    // loop ends.
    int span = bottom - top + 1;
    int size = itemWidth(item);
    int error = size >> 1;
    int destY = top;
    int srcY = 0;

    // squeezes the item into the shorter span by skipping rows
    while (srcY < size) {
      int run = 0;
      // Each drawn row adds size-span to error, and each skipped row takes span off. Over size
      // source rows about span rows are drawn. Needs bottom >= top so that span is at least 1.
      for (; error < size; error += size - span) {
        ++run;
      }
      // x moves from left toward right in step with the source row, so the squeezed item is also
      // sheared.
      int x = left + (srcY + run / 2) * (right - left) / size;
      fillRect(0, destY, screenWidth, run);
      // The offset by srcY puts source row srcY on screen row destY.
      drawItemAt(item, x, destY - srcY, 17, flipped ? 2 : 0);
      destY += run;
      srcY += run;

      while (error >= size) {
        error = (error - size) + (size - span);
        srcY++;
      }
    }

    fillRect(0, 0, screenWidth, screenHeight);
  }


  private static void drawWrappedRows(int item, int left, int top, int right, int bottom, boolean flipped) {
    int centerY = top + bottom >> 1;
    // Uses the same stepping as drawWrappedCols, along x instead of y.
    if (right - left + 1 >= itemHeight(item)) {
      drawItemAt(item, left + right >> 1, centerY, 3, flipped ? 2 : 0);
      return;
    }
    int span = right - left + 1;
    int size = itemHeight(item);
    int error = size >> 1;
    int destX = left;
    int srcX = 0;

    // squeezes the item into the narrower span by skipping columns
    while (srcX < size) {
      int run = 0;
      for (; error < size; error += size - span) {
        ++run;
      }

      fillRect(destX, 0, run, screenHeight);
      drawItemAt(item, destX - srcX, centerY, 6, flipped ? 2 : 0);
      destX += run;
      srcX += run;

      while (error >= size) {
        error = (error - size) + (size - span);
        ++srcX;
      }
    }

    fillRect(0, 0, screenWidth, screenHeight);
  }

  private static void fillVerticalGradient(int top, int topLeft, int topRight, int bottom, int bottomLeft, int bottomRight, int topColor, int bottomColor) {
    if (bottom <= top) {
      return;
    }
    // drawn in 128 bands, positions and colours in 8.8 fixed point
    int step = (bottom - top + 1 << 8) / 128;
    int bandHeight = (step >> 8) + 1;
    int red = topColor >> 16 & 255;
    int green = topColor >> 8 & 255;
    int blue = topColor & 255;
    // Each band moves every channel by 1/128 of the difference between the two colours.
    int redStep = ((bottomColor >> 16 & 255) - red << 8) / 128;
    int greenStep = ((bottomColor >> 8 & 255) - green << 8) / 128;
    int blueStep = ((bottomColor & 255) - blue << 8) / 128;
    int redFixed = red << 8;
    int greenFixed = green << 8;
    int blueFixed = blue << 8;
    int leftStep = (bottomLeft - topLeft << 8) / 128;
    int rightStep = (bottomRight - topRight << 8) / 128;
    // Adding 128 rounds the edges to the nearest pixel.
    int leftFixed = (topLeft << 8) + 128;
    int rightFixed = (topRight << 8) + 128;

    for (int y = top << 8; y < bottom + 1 << 8; y += step) {
      // Stops at the first band below the screen.
      if (y >> 8 >= screenHeight) {
        return;
      }

      // Takes the integer part of each channel and packs the result as 0xRRGGBB.
      graphics2.setColor(redFixed << 8 & 0xff0000 | greenFixed & 0xff00 | blueFixed >> 8 & 0xff);
      graphics2.fillRect(leftFixed >> 8, y >> 8, (rightFixed >> 8) - (leftFixed >> 8) + 1, bandHeight);
      redFixed += redStep;
      greenFixed += greenStep;
      blueFixed += blueStep;
      leftFixed += leftStep;
      rightFixed += rightStep;
    }
  }

  private static void drawGradientFrame(int left, int topLeft, int bottomLeft, int right, int topRight, int bottomRight, int topColor, int bottomColor) {
    if (right <= left) {
      return;
    }
    graphics2.setColor(topColor);

    // The fill covers only rows between both slanted edges. The lines draw the slanted parts.
    int innerTop;
    if (topLeft < topRight) {
      innerTop = topRight;
      drawLine(left, topRight + 1, right + 1, topLeft);
    } else {
      innerTop = topLeft;
      drawLine(right + 1, topLeft + 1, left, topRight);
    }

    graphics2.setColor(bottomColor);
    int innerBottom;
    if (bottomLeft > bottomRight) {
      innerBottom = bottomRight;
      drawLine(left, bottomRight, right + 1, bottomLeft + 1);
    } else {
      innerBottom = bottomLeft;
      drawLine(right + 1, bottomLeft, left, bottomRight + 1);
    }

    fillGradientRect(left, innerTop + 1, right - left + 1, innerBottom - innerTop - 1, topColor, bottomColor, 128);
  }

  private static void drawPlayerSprite(int slot, int x, int y) {
    if (slot == 9) {
      // The low 6 bits of topMargin hold one bit per row, and 63 means all rows. In state 9 the
      // current row's bit blinks off.
      int flags = players[curItem].topMargin;
      if (state == 9 && !blinkOn) {
        flags &= ~(1 << currentRow);
      }

      drawBadge(x + 24, y + 18, 2, players[curItem].rightMargin, flags, 0, false);
      return;
    }
    paintSlot(slot, x, y);
    // Bit 4 of savedLives is a one-shot spark request. The low 4 bits pick a column 28 pixels
    // wide. The bit is cleared after four sparks.
    if ((savedLives & 16) != 0) {
      for (int spark = 0; spark < 4; ++spark) {
        addEffect(1, x + 28 * (savedLives & 15) + 3 + nextRandom() % 25, y + 3 + nextRandom() % 19);
      }

      effectOffset = effectTime;
      savedLives &= ~16;
    }
  }

  private static void resetPlayerSlots() {
    curItem = 0;
    achievementFlags = 0;

    for(int slot = 0; slot < 10; ++slot) {
      // -1 marks an empty slot. There are 10 slots.
      colorIndices[slot] = -1;
    }

  }

  private static void setPhase(int newPhase) {
    phase = newPhase;
    animTick = 0;
    // Every phase starts with animTick 0, and baseScore and savedState both equal the player's
    // current limit.
    baseScore = players[curItem].limit;
    savedState = baseScore;
    switch(phase) {
      case 1:
        ++players[curItem].size;
        computeAimPoint();
        pickBase = nextRandom() % 6 + 1;
        penalty = nextRandom() % 3;
        buildMoves(curItem, pickBase);
        scheduleState(1, 128, 1);
        return;
      case 2:
        pendingTrack = players[curItem].offset + 1;
        computeOffset(targetX, targetY);
        centerX = projX;
        centerY = projY;
        animTime = 0x10000;
        idleStep = false;
        return;
      case 3:
        scheduleState(4, 128, 1);
        break;
      case 4:
        if (coins == 2) {
          assignTile(nextRandom() % 6, nextRandom() % 3);
        } else {
          int tile;
          // bonusTable holds 12 entries per count. 6 means a random tile, and values from 10 up
          // are used minus 10.
          if ((tile = bonusTable[players[curItem].count * 12 + players[curItem].bottomMargin]) == 6) {
            tile = nextRandom() % 6;
          }

          if (tile >= 10) {
            tile -= 10;
          }

          assignTile(tile, penalty);
        }

        switch(currentRow) {
          case 0:
            leftColorA = 16252158;
            leftColorB = 4760519;
            fillColor = 39638;
            fadeColor1 = 4917504;
            fadeColor2 = 16715036;
            highlightColor = 746652;
            break;
          case 1:
            leftColorA = 16513785;
            leftColorB = 9796188;
            fillColor = 9199921;
            fadeColor1 = 4917504;
            fadeColor2 = 16715036;
            highlightColor = 6110774;
            break;
          case 2:
            leftColorA = 16252153;
            leftColorB = 4431471;
            fillColor = 105805;
            fadeColor1 = 4917504;
            fadeColor2 = 16715036;
            highlightColor = 745541;
            break;
          case 3:
            leftColorA = 15661051;
            leftColorB = 12475516;
            fillColor = 14682238;
            fadeColor1 = 4917504;
            fadeColor2 = 16715036;
            highlightColor = 9767009;
            break;
          case 4:
            leftColorA = 16710649;
            leftColorB = 14192489;
            fillColor = 15561524;
            fadeColor1 = 4917504;
            fadeColor2 = 16715036;
            highlightColor = 10767411;
            break;
          case 5:
            leftColorA = 16776952;
            leftColorB = 14669409;
            fillColor = 16509980;
            fadeColor1 = 4917504;
            fadeColor2 = 16715036;
            highlightColor = 10786859;
        }

        switch(currentCol) {
          case 0:
            rightColorA = 16715035;
            rightColorB = 10488589;
            break;
          case 1:
            rightColorA = 16715035;
            rightColorB = 10488589;
            break;
          case 2:
            rightColorA = 16715035;
            rightColorB = 10488589;
        }

        setState(1);
        return;
      case 128: {
        reloadPalette();
        currentPage = 0;
        centerList = true;
        String message;
        if (coins == 2) {
          message = replacePlaceholder(strings[80], players[curItem].size + 1 + "", 4);
        } else {
          message = strings[79];
        }

        message = replacePlaceholder(message, players[curItem].label, 1);
        if (coins != 1 && coins != 2) {
          message = replacePlaceholder(replacePlaceholder(message, "", 2), "1", 3);
        } else {
          message = replacePlaceholder(replacePlaceholder(message, strings[77], 2), "2", 3);
        }

        showDialog(replacePlaceholder(message, 10 + players[curItem].rightMargin + "", 5));
        scheduleState(8, 128, 1);
        return;
      }
      case 133:
        players[curItem].topMargin |= 64;
        currentPage = 0;
        centerList = true;
        showDialog(strings[78]);
        saveState();
        return;
      case 138: {
        currentPage = 0;
        centerList = true;
        String message = strings[81];
        if ((players[curItem].topMargin & 63) != 63 || players[curItem].leftMargin <= 0) {
          message = replacePlaceholder(strings[82], players[curItem].limit + "", 2);
        }

        showDialog(replacePlaceholder(replacePlaceholder(message, players[curItem].label, 1), 10 + players[curItem].rightMargin + "", 3));
        saveState();
        wideMode = false;

        for(int player = 0; player < playerCount; ++player) {
          int rank;
          if ((coins != 2 || player == curItem)
              && (rank = insertScore(coins, players[player].label, players[player].limit, players[player].rightMargin, 0, null)) >= 0) {
            wideMode = true;

            // Moves the entries down to free slot rank. The entry in slot 9 is dropped.
            for(int slot = 9; slot > rank; --slot) {
              colorIndices[slot] = colorIndices[slot - 1];
            }

            colorIndices[rank] = players[player].rightMargin;
            // Only ranks 0 to 2 count toward achievements.
            if (rank < 3) {
              if ((buffer[4] & 2) == 0) {
                achievementFlags |= 2;
                buffer[4] |= 2;
                loadOptions();
              }

              if ((buffer[4] & 4) == 0) {
                // Bits 3 to 5 of buffer[4] record a top-three finish for each coins value 0 to 2.
                // When all three are set (56), bit 2 and achievement flag 4 are earned. This is
                // checked only until bit 2 is set.
                buffer[4] |= 1 << 3 + coins;
                if ((buffer[4] & 56) == 56) {
                  achievementFlags |= 4;
                  buffer[4] |= 4;
                }
                loadOptions();
              }
            }
          }
        }

        if ((players[curItem].topMargin & 63) == 63 && players[curItem].leftMargin > 0) {
          scheduleState(0, 128, 1);
          return;
        }
        break;
      }
      case 140: {
        currentPage = 0;
        centerList = true;
        StringBuffer text;
        (text = new StringBuffer()).append('\u0016');
        text.append(strings[91]);
        text.append("\n\n");
        text.append('\u001b');
        text.append(10 + players[curItem].rightMargin);
        text.append(":");
        text.append(players[curItem].label);
        text.append('\u001b');
        text.append(":");
        text.append("\n");
        if (coins != 2) {
          text.append(replacePlaceholder(strings[93], players[curItem].limit + "", 1));
          text.append("\n");
        }

        text.append(replacePlaceholder(strings[94], players[curItem].index + "", 1));
        text.append("\n");
        if (coins != 2) {
          text.append(replacePlaceholder(strings[95], players[curItem].index + players[curItem].total + "", 1));
          text.append("\n");
          text.append(replacePlaceholder(strings[96], players[curItem].index * 100 / (players[curItem].index + players[curItem].total) + "", 1));
          text.append("\n");
        }

        centerList = false;
        showDialog(text.toString());
        return;
      }
      case 141:
        showStats();
        return;
      case 142:
        showRanking();
        return;
      case 148:
        // The ranking is shown only with more than one player. Otherwise the player's own
        // statistics are shown.
        if (playerCount > 1) {
          setPhase(142);
          return;
        }
        setPhase(140);
        return;
      case 150:
        currentPage = 0;
        centerList = true;
        centerList = false;
        showDialog((achievementFlags & 1) != 0 ? strings[97] : ((achievementFlags & 2) != 0 ? strings[98] : strings[99]));
        return;
      default:
        break;
    }
  }


  /**
   * Searches the players after curItem, wrapping round, with curItem itself last. Returns the
   * first player whose enabled flag is false, or -1 when all are enabled.
   */
  private static int findNextActivePlayer() {
    for(int step = 1; step <= playerCount; ++step) {
      int player = (curItem + step) % playerCount;
      if (!players[player].enabled) {
        return player;
      }
    }

    return -1;
  }

  private static void advancePhase() {
    switch(phase) {
      case 1:
        setPhase(2);
        return;
      case 3:
        if (players[curItem].bottomMargin == 9) {
          setPhase(1);
          return;
        }
        setPhase(4);
        scheduleState(4, 128, 1);
        return;
      case 4:
        if (players[curItem].topMargin == 63) {
          setPhase(133);
          return;
        }
        break;
      case 150:
        // clears the lowest pending achievement bit
        achievementFlags &= achievementFlags - 1;
      // Falls through from 150 so that each pending achievement is shown in turn until none is
      // left. For example, flags 6 become 4, then 0.
      case 21:
        if (achievementFlags != 0) {
          setPhase(150);
          return;
        }

        finished = true;
        return;
      case 128:
        players[curItem].dirty = false;
        if (coins == 2) {
          setPhase(4);
          return;
        }
        setPhase(1);
        return;
      case 133:
        break;
      case 138: {
        int next;
        if ((next = findNextActivePlayer()) == -1) {
          setPhase(148);
          return;
        }

        curItem = next;
        setPhase(128);
        saveState();
        return;
      }
      case 140:
        setPhase(141);
        return;
      case 141:
      case 142:
        if (wideMode) {
          showHelpPage(coins, true, false);
          setPhase(21);
          return;
        }

        finished = true;
        return;
      default:
        // Phases not listed move on to the next number.
        setPhase(phase + 1);
        return;
    }

    // end of a turn: decide who plays next
    int sameTurn = 0;
    // A visible player that is not enabled keeps the turn, and its size is not increased.
    if (players[curItem].visible && !players[curItem].enabled) {
      sameTurn = 1;
    }

    if (sameTurn == 0) {
      ++players[curItem].size;
    }

    if (players[curItem].enabled) {
      setPhase(138);
      return;
    }

    int next;
    if ((next = findNextActivePlayer()) == -1) {
      setPhase(148);
      return;
    }

    if (sameTurn != 0) {
      next = curItem;
    }

    // With coins 0, landing back on curItem also counts as keeping the turn.
    if (coins == 0 && curItem == next) {
      sameTurn = 1;
    }

    curItem = next;
    // A kept turn goes straight to phase 4 (coins 2) or phase 1. Changing player always passes
    // through phase 128 first.
    if (coins == 2) {
      if (sameTurn != 0) {
        setPhase(4);
      } else {
        setPhase(128);
      }
    } else if (sameTurn != 0) {
      setPhase(1);
    } else {
      setPhase(128);
    }

    saveState();
  }

  // Each entry packs a flag in bit 0, a counter in bits 1-4 and another from bit 5 up.
  private static void updateRowSpacing(int row, boolean set) {
    rowSpacing[row] = (set ? 1 : 0) | rowSpacing[row] & 0xfffe;

    for(int above = row - 1; above >= 0; --above) {
      int value = rowSpacing[above];
      rowSpacing[above] = (value >> 5) + (set ? -1 : 1) << 5 | value & 31;
    }

    for(int below = row + 1; below < 9; ++below) {
      int value = rowSpacing[below];
      // The mask 481 keeps bit 0 and bits 5 to 8, so rows below keep only four bits of the upper
      // counter.
      rowSpacing[below] = (value >> 1 & 15) + (set ? -1 : 1) << 1 | value & 481;
    }

  }

}
