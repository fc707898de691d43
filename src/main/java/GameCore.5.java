/*
 * Implements a level-selection screen on a 240x320 canvas. setupLevel renders the selected level's
 * map region and frame icons into backBuffer and builds up to three preview actors. paintFrame
 * then runs each frame: it copies backgroundImage to the screen, paints and advances those actors
 * inside the preview window, draws the cursor and text actors, the blinking arrows, the lock
 * overlay and the footer. All state is shared through static fields, so setupLevel must run again
 * whenever levelIndex changes, because paintFrame never redraws the map itself.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCore
extends Canvas
implements Runnable
{
	public static int screenState;
	public static int gameMode;
	public static String labels[];

	/**
	 * Advanced elsewhere; paintFrame uses it modulo 3 to pick the arrow frame.
	 */
	public static int frameTick=0;
	public static Animation fontSprite;
	public static Animation backLayer;
	public static Animation sprites[];
	public static Animation iconSprite;

	public static int frameCount2=0;
	public static int scrollY = 0;
	public static int menuTextIds[] =
	{
		-344, 0, -695
	};
	public static Actor bgSprite;
	public static Actor centerSprite;
	public static Actor effectC;
	public static Actor cursorA;
	public static Actor cursorB;
	public static Actor curFrame;
	public static Actor bossSprite;
	public static Actor enemyActor;
	public static Actor bodyText;
	public static Actor footerText;
	public static Actor downMarker;
	public static Actor extraTextK;
	public static Actor camera;
	/**
	 * Indexed by levelIndex; must hold at least levelCount entries or paintFrame throws.
	 */
	public static boolean itemEnabled[];

	public static Graphics screenGraphics;
	public static int levelCount;
	public static int levelIndex;
	public static Image backgroundImage;
	public static Graphics backBuffer;


	// Renders the map background for the selected level into the back buffer
	// and creates the actors shown in its preview window.
	private static void setupLevel()
	{
		backBuffer.setClip(0, 0, 240, 320);
		iconSprite.drawFrame(backBuffer, 12, 120, 126, 0, 0, 0);
		iconSprite.drawFrame(backBuffer, 13, 120, 257, 0, 0, 0);
		// Levels lie 132 pixels apart along the map, so level 2 gives -342, which is negated to an
		// offset of 342 for drawMapTiles.
		frameCount2=-78 - levelIndex * 132;
		scrollY=-289;
		// Limits the map tiles to rows from y=100 downward.
		backBuffer.setClip(0, 100, 240, 320);
		drawMapTiles(backBuffer, 0, 0, -frameCount2, -scrollY);
		// Every case assigns all three preview actors, so none from the previous level survives.
		// Indices above 13 leave the preview empty.
		switch (levelIndex)
		{
			case 0:
				bgSprite=new Actor(60, 250, sprites[36]);
				bgSprite.setAnimation(1);
				centerSprite=null;
				effectC=null;
				break;
			case 1:
				bgSprite=new Actor(130, 154, sprites[54]);
				bgSprite.setAnimation(19);
				centerSprite=null;
				effectC=null;
				break;
			case 2:
				effectC=new Actor(124, 206, sprites[31]);
				effectC.setAnimation(8);
				bgSprite=null;
				centerSprite=new Actor(120, 200, sprites[53]);
				centerSprite.setAnimation(153);
				break;
			case 3:
				bgSprite=new Actor(120, 160, sprites[38]);
				bgSprite.setAnimation(15);
				centerSprite=new Actor(120, 160, sprites[51]);
				centerSprite.setAnimation(198);
				effectC=new Actor(120, 160, sprites[41]);
				effectC.setAnimation(6);
				break;
			case 4:
				bgSprite=new Actor(131, 159, sprites[39]);
				bgSprite.setAnimation(6);
				centerSprite=new Actor(120, 160, sprites[55]);
				centerSprite.setAnimation(142);
				effectC=new Actor(120, 160, sprites[51]);
				effectC.setAnimation(201);
				break;
			case 5:
				centerSprite=new Actor(120, 225, sprites[30]);
				centerSprite.setAnimation(15);
				bgSprite=new Actor(120, 225, sprites[1]);
				bgSprite.setAnimation(50);
				effectC=new Actor(120, 225, sprites[1]);
				effectC.setAnimation(51);
				break;
			case 6:
				bgSprite=new Actor(120, 196, sprites[45]);
				bgSprite.setAnimation(5);
				centerSprite=new Actor(120, 196, sprites[51]);
				centerSprite.setAnimation(173);
				effectC=null;
				break;
			case 7:
				bgSprite=new Actor(120, 160, sprites[38]);
				bgSprite.setAnimation(15);
				centerSprite=new Actor(120, 160, sprites[51]);
				centerSprite.setAnimation(198);
				effectC=new Actor(120, 160, sprites[41]);
				effectC.setAnimation(6);
				break;
			case 8:
				bgSprite=new Actor(120, 160, sprites[53]);
				bgSprite.setAnimation(184);
				centerSprite=null;
				effectC=null;
				break;
			case 9:
				bgSprite=new Actor(120, 160, sprites[51]);
				bgSprite.setAnimation(185);
				centerSprite=null;
				effectC=null;
				break;
			case 10:
				bgSprite=new Actor(120, 239, sprites[51]);
				bgSprite.setAnimation(118);
				centerSprite=null;
				effectC=null;
				break;
			case 11:
				centerSprite=new Actor(120, 160, sprites[51]);
				centerSprite.setAnimation(174);
				effectC=new Actor(120, 160, sprites[46]);
				effectC.setAnimation(5);
				bgSprite=new Actor(120, 160, sprites[46]);
				bgSprite.setAnimation(4);
				break;
			case 12:
				bgSprite=new Actor(85, 235, sprites[55]);
				bgSprite.setAnimation(131);
				centerSprite=null;
				effectC=null;
				break;
			case 13:
				bgSprite=new Actor(120, 167, sprites[42]);
				bgSprite.setAnimation(0);
				centerSprite=null;
				effectC=null;
				break;
			default:
				bgSprite=null;
				centerSprite=null;
				effectC=null;
		}
		// The full clip is restored so that frame 63 is laid over the map instead of being cut at
		// y=100.
		backBuffer.setClip(0, 0, 240, 320);
		iconSprite.drawFrame(backBuffer, 63, 120, 126, 0, 0, 0);
		// Only the first level and level 13 get an extra marker frame on top of frame 63.
		if (levelIndex == 0)
		{
			iconSprite.drawFrame(backBuffer, 64, 120, 126, 0, 0, 0);
		}
		else
		 if (levelIndex == 13) iconSprite.drawFrame(backBuffer, 65, 120, 126, 0, 0, 0);
	}


	private static void paintFrame()
	{
		// If frameTick is negative, the modulo is negative and falls to default, so addY stays 0.
		int addY=0;
		screenGraphics.setClip(0, 0, 240, 320);
		// Anchor 20 is TOP|LEFT, so the cached image covers the screen from its corner.
		screenGraphics.drawImage(backgroundImage, 0, 0, 20);

		// Frame of the blinking navigation arrows
		switch (frameTick % 3)
		{
			case 0:
				addY=14;
				break;
			case 1:
				addY=16;
				break;
			case 2:
				addY=18;
				break;
			default:
				break;
		}
		// The preview actors are cut to this 116x94 window.
		screenGraphics.setClip(62, 143, 116, 94);
		if (bgSprite != null)
		{
			// Each actor is painted in its current state and then advanced, so its new frame shows
			// only on the next call.
			bgSprite.paint(screenGraphics, true);
			bgSprite.update();
		}
		if (centerSprite != null)
		{
			centerSprite.paint(screenGraphics, true);
			centerSprite.update();
		}
		if (effectC != null)
		{
			effectC.paint(screenGraphics, true);
			effectC.update();
		}

		// The cursor, marker and text actors may extend beyond the preview window, so clipping is
		// reset first.
		screenGraphics.setClip(0, 0, 240, 320);
		if (cursorA != null)
		{
			cursorA.paint(screenGraphics, true);
			cursorA.update();
		}
		if (cursorB != null)
		{
			cursorB.paint(screenGraphics, true);
			cursorB.update();
		}
		if (curFrame != null)
		{
			curFrame.paint(screenGraphics, true);
			curFrame.update();
		}
		if (bossSprite != null)
		{
			bossSprite.paint(screenGraphics, true);
			bossSprite.update();
		}
		if (enemyActor != null)
		{
			enemyActor.paint(screenGraphics, true);
			enemyActor.update();
		}
		if (bodyText != null)
		{
			bodyText.paint(screenGraphics, true);
			bodyText.update();
		}
		if (footerText != null)
		{
			footerText.paint(screenGraphics, true);
			footerText.update();
		}
		if (downMarker != null)
		{
			downMarker.paint(screenGraphics, true);
			downMarker.update();
		}
		// State 33 hides the arrows. The first level shows only the arrow at x=172, the last only
		// the one at x=68, and the rest show both. With levelCount of 1, the first branch wins.
		if (screenState != 33)
		{
			if (levelIndex == 0)
			{
				iconSprite.drawFrame(screenGraphics, addY, 172, 174, 0, 0, 0);
			}
			else
			 if (levelIndex == levelCount - 1)
			{
				iconSprite.drawFrame(screenGraphics, addY + 1, 68, 174, 0, 0, 0);
			}
			else
			{
				iconSprite.drawFrame(screenGraphics, addY, 172, 174, 0, 0, 0);
				iconSprite.drawFrame(screenGraphics, addY + 1, 68, 174, 0, 0, 0);
			}
		}
		// A level whose flag is false gets frame 68 drawn over the preview center.
		if (!itemEnabled[levelIndex]) iconSprite.drawFrame(screenGraphics, 68, 120, 126, 0, 0, 0);
		drawFooter(screenGraphics);
	}


	private static void drawFooter(Graphics graphics)
	{
		graphics.setClip(0, 0, 240, 320);
		// The footer shows on every level except the last one. Level 13 always shows it, even when
		// it is the last.
		if ((levelIndex < levelCount - 1) || (levelIndex == 13))
		{
			fontSprite.fontStyle = 1;
			fontSprite.drawTextBox(graphics, getText(2, 189), 120, 266, 240, 3);
		}
	}

	private static void drawHeader(int iHeader)
	{
		// With no labels loaded, nothing is drawn.
		if (labels != null)
		{
			Animation.alignX = -1;
			Animation.alignY = -1;

			// The alignment fields are set just before this call, which leaves the drawn width in
			// lastStringWidth for the next line.
			fontSprite.drawString(screenGraphics, labels[4], 120, 285, 33);

			// The second label starts half the first label's width right of 120. For a width of 60
			// it starts at x=150, the first label's right edge when that label is centered.
			// iHeader%4 chooses among labels 0 to 3.
			fontSprite.drawString(screenGraphics, labels[iHeader % 4], 120 + (Animation.lastStringWidth >> 1), 285, 36);
		}
	}

}
