import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
	private static short[][] tileMap;
	private static boolean paused = false;
	private static int[] cells;
	private static int frameCount = 0;
	private static int screenWidth;
	private static int screenHeight;
	private static Font font = Font.getFont(64, 1, 8);
	private static Font font2 = Font.getFont(0, 0, 8);
	private static int drawState;
	private static int selectedIndex = -1;
	private static int state2 = 0;
	private static int elapsedTime;
	private static int menuIndex;
	private static boolean hasFocus;
	private static int dotCount;
	private static String[] strings = new String[2803];
	private static Graphics graphics2;
	private static Graphics paintGraphics;
	private static boolean initialized = false;
	private static boolean drawing;
	private static boolean active;
	private static boolean showLoading;
	private static boolean pendingFlag;
	private static boolean dirtyScreen;
	private static GameHost host;
	public static Thread gameThread;
	private static GameScreen instance;
	private static int levelIndex;
	private static int hintCount;
	private static int fadeStep;
	private static int menuState;
	private static int pageCount;
	private static int scoreValue;
	private static int finalY;
	private static boolean active2;
	private static int offsetX;
	private static int offsetY;
	private static int animTime;
	private static int currentPage;
	private static boolean centerList;
	private static int state;
	private static int effectTime;
	private static boolean flagOwned;
	private static int fadeColor1;
	private static int fadeColor2;
	private static int effectOffset;
	private static int phase;
	private static int coins;
	private static boolean wideMode;

	/**
	 * Each call draws at most one frame. It draws only after initialized has been set, and clears
	 * that flag so a repeated paint returns early.
	 */
	public final void paint(Graphics graphics)
	{
		selectedIndex = -1;
		if (!initialized)
			return;
		initialized = false;
		graphics2 = graphics;
		paintGraphics = graphics;
		if (dirtyScreen)
			fillArea(0, 0, screenWidth, screenHeight);
		if (showLoading)
		{
			if (hasFocus)
			{
				// animated loading text with one to three trailing dots
				String s1 = strings[18];
				// Both the box and the centring are measured with three dots, so the text stays
				// put as the dot count changes.
				for (int i1 = 0; i1 < 1 + dotCount % 3; i1++)
					s1 = s1 + ".";
				dotCount++;
				int i1 = measureText(0, strings[18] + "...");
				// Widens the box by a quarter for padding: an 80 px text gives a 100 px box.
				i1 += i1 >> 2;
				int height = font.getHeight();
				int i2 = (screenHeight >> 1) - (height >> 1) - height;
				graphics2.setColor(0);
				// A shadow rectangle one pixel left and two pixels below the framed box.
				graphics2.fillRect((screenWidth >> 1) - (i1 >> 1) - 1, i2 + 2, i1, height << 1);
				graphics2.setColor(0);
				graphics2.fillRect((screenWidth >> 1) - (i1 >> 1), i2, i1, height << 1);
				graphics2.setColor(11187917);
				graphics2.drawRect((screenWidth >> 1) - (i1 >> 1), i2, i1, height << 1);
				drawText(0, s1, (screenWidth >> 1) - (measureText(0, strings[18] + "...") >> 1), screenHeight >> 1, 36);
				hasFocus = false;
			}
			else
				drawSplash();
		}
		else
			if (active2)
			{
				drawHeader(true);
				drawMenuHints();
			}
			else
				if (!active)
					drawFrame();
				else
				{
					int i1 = 16715036;
					int i2 = 4917504;
					if ((phase & 128) != 0)
					{
						fillGradientRect(0, 0, screenWidth, screenHeight, 16715036, 4917504, 256);
						drawIcon(1, screenWidth >> 1, (screenHeight - 1 - scaled(1024)) >> 1, 3, 0);
						int i3;
						// Clamps the list height so the list ends above the bottom band. That band
						// is half the margin plus scaled(1024), with the margin being
						// screenWidth/16 (15 px at 240 wide).
						if ((i3 = finalY) > screenHeight - (screenWidth >> 4) - ((screenWidth >> 4 >> 1) + scaled(1024)))
							i3 = screenHeight - (screenWidth >> 4) - ((screenWidth >> 4 >> 1) + scaled(1024));
						graphics2.setColor(16777215);
						graphics2.drawLine(screenWidth >> 4 >> 1 << 1, screenWidth >> 4 >> 1, screenWidth - (screenWidth >> 4 >> 1 << 1) - 1, screenWidth >> 4 >> 1);
						graphics2.drawLine(screenWidth >> 4 >> 1, screenWidth >> 4 >> 1 << 1, screenWidth >> 4 >> 1, screenHeight - ((screenWidth >> 4 >> 1) + scaled(1024)) - (screenWidth >> 4 >> 1));
						graphics2.drawLine(screenWidth - (screenWidth >> 4 >> 1) - 1, screenWidth >> 4 >> 1 << 1, screenWidth - (screenWidth >> 4 >> 1) - 1, screenHeight - ((screenWidth >> 4 >> 1) + scaled(1024)) - (screenWidth >> 4 >> 1));
						graphics2.drawLine(screenWidth >> 4 >> 1 << 1, screenHeight - ((screenWidth >> 4 >> 1) + scaled(1024)), screenWidth - (screenWidth >> 4 >> 1 << 1) - 1, screenHeight - ((screenWidth >> 4 >> 1) + scaled(1024)));
						fillArea((screenWidth >> 4 >> 1) - 1, (screenWidth >> 4 >> 1) - 1, (screenWidth >> 4 >> 1) + 1, (screenWidth >> 4 >> 1) + 1);
						graphics2.drawArc(screenWidth >> 4 >> 1, screenWidth >> 4 >> 1, screenWidth >> 4 >> 1 << 1, screenWidth >> 4 >> 1 << 1, 0, 360);
						fillArea(screenWidth - (screenWidth >> 4 >> 1 << 1) - 1, (screenWidth >> 4 >> 1) - 1, (screenWidth >> 4 >> 1) + 1, (screenWidth >> 4 >> 1) + 1);
						graphics2.drawArc(screenWidth - (screenWidth >> 4 >> 1 << 1) - (screenWidth >> 4 >> 1) - 1, screenWidth >> 4 >> 1, screenWidth >> 4 >> 1 << 1, screenWidth >> 4 >> 1 << 1, 0, 360);
						fillArea((screenWidth >> 4 >> 1) - 1, screenHeight - ((screenWidth >> 4 >> 1) + scaled(1024)) - (screenWidth >> 4 >> 1), (screenWidth >> 4 >> 1) + 1, (screenWidth >> 4 >> 1) + 1);
						graphics2.drawArc(screenWidth >> 4 >> 1, screenHeight - ((screenWidth >> 4 >> 1) + scaled(1024)) - (screenWidth >> 4 >> 1) - (screenWidth >> 4 >> 1), screenWidth >> 4 >> 1 << 1, screenWidth >> 4 >> 1 << 1, 0, 360);
						fillArea(screenWidth - (screenWidth >> 4 >> 1 << 1) - 1, screenHeight - ((screenWidth >> 4 >> 1) + scaled(1024)) - (screenWidth >> 4 >> 1), (screenWidth >> 4 >> 1) + 1, (screenWidth >> 4 >> 1) + 1);
						graphics2.drawArc(screenWidth - (screenWidth >> 4 >> 1 << 1) - (screenWidth >> 4 >> 1) - 1, screenHeight - ((screenWidth >> 4 >> 1) + scaled(1024)) - (screenWidth >> 4 >> 1) - (screenWidth >> 4 >> 1), screenWidth >> 4 >> 1 << 1, screenWidth >> 4 >> 1 << 1, 0, 360);
						fillArea(0, 0, screenWidth, screenHeight);
						graphics2.setColor(11187917);
						drawState = 0;
						// With centerList the list is centred vertically above the bottom band.
						// Otherwise it starts one margin from the top.
						int i4 = (centerList ? ((screenHeight - ((screenWidth >> 4 >> 1) + scaled(1024)) - i3) >> 1) : (screenWidth >> 4));
						fillArea(screenWidth >> 4, i4, screenWidth - (screenWidth >> 4 << 1), screenHeight - (screenWidth >> 4) - ((screenWidth >> 4 >> 1) + scaled(1024)));
						drawList(1024, screenWidth >> 4, i4, currentPage);
						fillArea(0, 0, screenWidth, screenHeight);
						if (pageCount > 1)
						{
							// Paging arrows appear only when a previous or next page exists.
							if (currentPage > 0)
								drawIcon(2, screenWidth >> 1, screenHeight - 9 - 1, 33, 3);
							if (currentPage < pageCount - 1)
								drawIcon(2, screenWidth >> 1, screenHeight - 9, 17, 1);
						}
						int i5 = 60;
						int i6 = 59;
						if (phase == 138)
							i5 = 29;
						else
							if (phase == 140)
								i5 = 29;
							else
								if (phase == 141)
								{
									i5 = wideMode ? 29 : 32;
									i6 = 5;
								}
								else
									if (phase == 142)
										i5 = wideMode ? 29 : 32;
						drawTitles(i5, i6);
					}
					else
					{
						if (phase == 4)
						{
							// blend the background colours towards the fade colours
							int i3 = 256;
							// The weight i3 runs 0..256 over 1000 ms of effectTime: 500 ms gives
							// 128. State 1 fades towards the fade colours, and states 8 and owned
							// 13 fade back, clamped at 0.
							if (state == 1)
								i3 = (effectTime << 8) / 1000;
							else
								if ((state == 13 && flagOwned) || state == 8)
								{
									if ((i3 = 256 - (effectTime << 8) / 1000) < 0)
										i3 = 0;
								}
								else
									if (state == 13)
										i3 = 0;
							// Past 1000 ms in state 1 the weight exceeds 256, so the fade colours
							// are used directly.
							if (i3 > 256)
							{
								i1 = fadeColor1;
								i2 = fadeColor2;
							}
							else
							{
								// Blends packed RGB with weights that sum to 256. Red and blue
								// share one multiply through the 0xff00ff mask, and green is done
								// separately so channels never carry into each other. A weight of
								// 0 keeps the base colour and 256 gives the fade colour.
								i1 = ((0xff00ff & i1) * (256 - i3) + (0xff00ff & fadeColor1) * i3 & (~0xff00ff) | ((0xff00 & i1) * (256 - i3) + (0xff00 & fadeColor1) * i3) & 0xff0000) >> 8;
								i2 = ((0xff00ff & i2) * (256 - i3) + (0xff00ff & fadeColor2) * i3 & (~0xff00ff) | ((0xff00 & i2) * (256 - i3) + (0xff00 & fadeColor2) * i3) & 0xff0000) >> 8;
							}
							// For the first 1000 ms after effectOffset the top colour rises from
							// white (all channels 0xff) to i1.
							if (effectTime - effectOffset < 1000)
								i1 = ((0xff00ff & i1) * ((effectTime - effectOffset << 8) / 1000) + 16711935 * (256 - (effectTime - effectOffset << 8) / 1000) & (~0xff00ff) | ((0xff00 & i1) * ((effectTime - effectOffset << 8) / 1000) + 65280 * (256 - (effectTime - effectOffset << 8) / 1000)) & 0xff0000) >> 8;
						}
						fillGradientRect(0, 0, screenWidth, screenHeight, i1, i2, 256);
						if (coins == 2)
							if (phase == 4)
								drawTransition();
							else;
						else
						{
							drawIcon(61, (screenWidth >> 1) + offsetX, (screenHeight >> 1) + offsetY, 10, 0);
							drawIcon(62, (screenWidth >> 1) + offsetX, (screenHeight >> 1) + offsetY, 6, 0);
							switch (phase)
							{
								case 4:
									drawTransition();
									break;
							}
							// Moves are drawn both before and after the pieces, so some sit under
							// them and some over.
							if (phase == 2)
								drawMoves(true);
							// Pieces are drawn unanimated in phase 128 or while animTime is
							// negative.
							drawPieces(phase == 128 || animTime < 0 ? false : true);
							if (phase == 2)
								drawMoves(false);
						}
						if (phase == 21)
							drawLevelInfo();
						paintHud();
						if (phase != 4 && phase != 21)
							drawIcon(20, screenWidth - 1 - 1, screenHeight - 1 - 1, 40, 0);
						dirtyScreen = false;
					}
				}
		// Set only when a frame was actually painted. waitForFrame yields until it sees this flag.
		drawing = true;
	}

	private static void waitForFrame()
	{
		if (!drawing)
			return;
		// Requests the loading screen and a repaint, then spins with yields rather than sleeping.
		pendingFlag = false;
		showLoading = true;
		instance.refreshScreen();
		do
			try
			{
				Thread.yield();
			}
			catch (Exception e1)
			{
			}
		while (!drawing);
		showLoading = false;
		dirtyScreen = true;
	}

	public GameScreen()
	{
		// false keeps key events delivered to the usual key callbacks.
		super(false);
	}

	public GameScreen(GameHost owner)
	{
		super(false);
		host = owner;
		instance = this;
		setFullScreenMode(true);
		// The thread is created here but not started.
		gameThread = new Thread(this);
	}
}
