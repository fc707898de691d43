/*
 * Loads a level in many small steps, one per call, so the loading screen can be redrawn between
 * steps. frameTick is the step counter: each call draws the loading graphics, advances the
 * counter, and runs the work for the new value. That work opens the sprite archives "/s1"–"/s6" in
 * turn and fills the 56 sprite slots that spriteFlags marks for currentLevel, attaches parts and
 * prepares images, allocates the actor banks, creates the camera and player, and finally switches
 * screenState. The helper methods fill hitMap from "/l0b", the five map tables from "/l0c", and
 * bgSpriteList from the "/t" archives. Every step uses the archive as openArchive,
 * readArchiveEntry, releaseArchiveEntry and then closeArchive.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCore extends Canvas implements Runnable {
	public static int cameraOffsetX;
	public static int screenState;
	/**
	 * Loading step counter for loadLevelStep: it runs from 1 up to 128 and is then reset to 0.
	 */
	public static int frameTick = 0;
	public static int subTimer = 0;
	public static int introFlags;
	public static int introStep;
	public static Animation titleSprite;
	public static Animation fontSprite;
	public static Animation bannerSprite2;
	public static Animation backLayer;
	/**
	 * Holds 56 slots. The array is allocated once, at step 3, and reused by later loads, so slots
	 * can keep sprites from a previous level.
	 */
	public static Animation[] sprites;
	public static boolean[] spriteLoaded;
	public static Animation[] bgSpriteList;
	public static Actor actorCache;
	public static Actor actorPool;
	public static Actor barrierLayer;
	public static Actor cursorActor;
	public static Actor currentActor;
	public static Actor camera;
	public static Actor player;
	/**
	 * When this is nonzero, the next loadLevelStep call draws the screen but does no step work and
	 * does not advance. The call also clears the flag.
	 */
	public static int clearFlag;
	public static Graphics screenGraphics;
	public static int cameraZoom;
	public static int difficulty;
	public static int currentLevel;
	public static int enemyY;
	public static int optionB;
	public static byte[] unlockFlags;
	public static int maxEnergy;
	public static int elapsedTime;
	/**
	 * Entry i gives the number appended to "/t" when the tile set for map i is loaded.
	 */
	public static int[] stepTable;
	// bit14: 読み込み済みなら残す  bit(レベル番号): そのレベルで使用
	public static int[] spriteFlags;
	/**
	 * Recreated with ten false entries on every scanLevelObjects call. Only the type-1 records of
	 * the current level set entries to true.
	 */
	public static boolean[] hitMap;
	public static int fadeLimit;
	public static int dataOffsetB;
	public static int cameraLockFlag;
	public static int scrollMode;
	public static int selectedItem;
	public static int hoverItem;
	public static int layerOffset;
	public static Actor[] objectBank48;
	public static Actor[] objectBank48b;
	public static Actor[] sprites2;
	public static Actor[] actorList;
	public static Actor[] objectBank8;
	public static Actor[] objectBank16a;
	public static Actor[] objectBank16b;
	public static Actor[] objectBank7b;
	public static Actor[] objectBank7c;
	public static Actor[] objectBank6;
	public static Actor[] objectBank5;
	public static Actor[] objectBank5b;
	public static Actor[] objectBank5c;
	public static Actor[] objectBank5d;
	public static Actor[] objectBank5e;
	public static Actor[] objectBank64;
	public static Actor[] objectBank75;
	public static Actor[] objectBank5f;
	public static Actor[] objectBank8b;
	public static Actor[] objectBank4;
	public static Actor[] objectBank4b;
	public static Actor[] objectBank4c;
	public static Actor[] objectBank3;
	public static Actor[] objectBank32;
	public static Actor[] objectBank3b;
	public static Actor[] objectBank3c;
	public static Actor[] objectBank3d;
	public static Actor[] objectBank32b;
	public static Actor[] objectBank200;
	public static Actor[] objectBank3e;
	public static Actor[] levelTimeTable;
	public static Actor[] objectBank160;
	public static Actor[] objectBank100;
	public static Actor[] objectBank40;
	public static Actor[] objectBank1;
	public static Actor[] objectBank3g;
	public static Actor[] objectBank3h;
	public static Actor[] objectBank32c;
	public static Actor[] effectActors;
	public static Actor[] objectBank8c;
	public static Actor[] objectBank16c;
	public static Actor[] objectBank8d;
	public static Actor[] objectBank8e;
	public static Actor[] objectBank8f;
	public static Actor[] items;
	public static Actor[] objectBank8h;
	public static Actor[] objectBank32e;
	public static Actor[] objectBank4d;
	public static Actor[] objectBank8i;
	public static Actor[] objectBank2;
	public static Actor[] objectBank8j;
	public static Actor[] objectBank64b;
	public static Actor[] objectBank64c;
	public static Actor[] objectBank16d;
	public static Actor[] objectBank16e;
	public static Actor[] objectBank16f;
	public static Actor[] objectBank32f;
	public static Actor[] objectBank40b;
	public static Actor[] objectBank20;
	public static Actor[] objectBank8k;
	public static Actor[] objectBank16g;
	public static Actor[] objectBank16h;
	public static Actor[] objectBank16i;
	public static Actor[] objectBank4e;
	public static Actor[] activeActors;
	public static Actor[] objectBank16j;
	public static Actor[] objectBank64d;
	public static Actor[] objectBank16k;
	public static Actor[] levelTimerSprites;
	public static Actor[] objectBank32g;
	public static Actor[] objectBank16l;
	public static Actor[] objectBank16m;
	public static Actor[] objectBank16n;
	public static Actor[] objectBank16o;
	public static Actor[] objectBank16p;
	public static Actor[] objectBank160b;
	public static Actor[] objectBank8l;
	public static Actor[] objectBank16q;
	public static Actor[] objectBank20b;
	public static Actor[] objectBank20c;
	public static Actor[] objectBank10;
	public static Actor[] objectBank10b;
	public static Actor[] objectBank16r;
	public static Actor[] objectBank16s;
	public static Actor[] objectBank32h;
	public static int levelWidths[];
	public static int levelHeights[];
	public static int levelAreas[];
	public static short collisionData[][];
	public static byte chunkTable[][];
	/**
	 * Set at step 66 to the imageCacheBytes row indexed by enemyY.
	 */
	public static byte imageCacheData[];
	public static byte imageCacheBytes[][];
	
	/**
	 * レベル読み込みを1ステップ進める（frameTickで段階を管理）
	 * Data: "/s1"～"/s6"
	 */
	private static void loadLevelStep() {
		// Step 1 resets the level state and saves the counter before any archive work starts.
		if (frameTick == 1) {
			resetLevelState();
			Actor.savedCounter = Actor.globalCounter;
		}
		// The loading screen is redrawn on every call, including calls where clearFlag stops the
		// step from advancing.
		drawLoadingScreen(false, frameTick);

		refreshScreen();

		// Gives the slide-in position for the three banners. Steps 0–64 give 9*t/256, for example
		// t=32 gives 1 and t=64 gives 2. Steps 65–128 give 9*(2t-128)/128+2, for example t=96
		// gives 6 and t=128 gives 11. Any other t gives 9.
		int offsetX = 9;
		if (frameTick <= 64) {
			offsetX = (9 * frameTick) / 256;
		} else if (frameTick <= 128) {
			offsetX = (9 * ((frameTick << 1) - 128)) / 128;
			offsetX += 2;
		}

		titleSprite.draw(screenGraphics, offsetX, 120, 290, 0, 0, 0);

		// Slots are null until step 3 allocates the array and until their sprite is loaded, so
		// each draw is guarded.
		if ((sprites != null) && (sprites[20] != null)) {
			sprites[20].draw(screenGraphics, offsetX + 25, 120, 290, 0, 0, 0);
		}

		if ((sprites != null) && (sprites[0] != null)) {
			sprites[0].draw(screenGraphics, offsetX + 169, 120, 290, 0, 0, 0);
		}
		// Returning here keeps frameTick unchanged, so the same step runs on a later call.
		if (clearFlag != 0) {
			clearFlag = 0;
			return;
		}
		// The counter is incremented before the dispatch, so the call that enters with frameTick 1
		// runs the step-2 branch. The branches then run in counter order: 65, 66 through 70, 71
		// through 126, 127, then 128.
		frameTick++;
		if (frameTick == 2) {
			initResources(true);
		} else if (frameTick == 127) {
			System.gc();
			finishResources(false);
		} else if (frameTick == 3) {
			System.gc();
			if (sprites == null) {
				sprites = new Animation[56];
				spriteLoaded = new boolean[56];
			}
			// The archive stays open through steps 4–13, which read its entries one per call.
			openArchive("/s1", false);
		} else if ((frameTick >= 4) && (frameTick <= 13)) {
			// Steps 4–13 map to slots 0–9 and entries 0–9. A slot is skipped when bit 14 and the
			// level's bit are both set, which keeps the sprite already loaded; slot 4 is never
			// skipped. Otherwise the slot is loaded if the level bit is set and set to null if it
			// is not.
			int item = frameTick - 4;
			int entry = frameTick - 4;
			if ((item == 4) || ((spriteFlags[item] & 0x4000) == 0) || ((spriteFlags[item] & 1 << currentLevel) == 0)) {
				if ((spriteFlags[item] & 1 << currentLevel) != 0) {
					System.gc();
					sprites[item] = new Animation();
					sprites[item].load(readArchiveEntry(entry, true), 0);
					releaseArchiveEntry(entry);
				} else {
					sprites[item] = null;
				}
			}
		} else if (frameTick == 14) {
			closeArchive();
			System.gc();
			openArchive("/s2", false);
		} else if ((frameTick >= 15) && (frameTick <= 34)) {
			// Steps 15–34 map to slots 10–29 and entries 0–19; for example, step 15 gives slot 10
			// and entry 0. Here a slot is loaded only if it is empty and the level bit is set;
			// otherwise it is set to null.
			int item = frameTick - 4 - 1;
			int entry = frameTick - 15;
			if (((spriteFlags[item] & 0x4000) == 0) || ((spriteFlags[item] & 1 << currentLevel) == 0)) {
				if ((sprites[item] == null) && ((spriteFlags[item] & 1 << currentLevel) != 0)) {
					System.gc();
					sprites[item] = new Animation();
					sprites[item].load(readArchiveEntry(entry, true), 0);
					releaseArchiveEntry(entry);
				} else {
					sprites[item] = null;
				}
			}
		} else if (frameTick == 35) {
			closeArchive();
			System.gc();
			openArchive("/s3", false);
		} else if ((frameTick >= 36) && (frameTick <= 41)) {
			// Steps 36–41 map to slots 30–35 and entries 0–5.
			int item = frameTick - 4 - 2;
			int entry = frameTick - 36;
			if (((spriteFlags[item] & 0x4000) == 0) || ((spriteFlags[item] & 1 << currentLevel) == 0)) {
				if ((sprites[item] == null) && ((spriteFlags[item] & 1 << currentLevel) != 0)) {
					System.gc();
					sprites[item] = new Animation();
					sprites[item].load(readArchiveEntry(entry, true), 0);
					releaseArchiveEntry(entry);
				} else {
					sprites[item] = null;
				}
			}
		} else if (frameTick == 42) {
			closeArchive();
			System.gc();
			openArchive("/s4", false);
		} else if ((frameTick >= 43) && (frameTick <= 48)) {
			// Steps 43–48 map to slots 36–41 and entries 0–5.
			int item = frameTick - 4 - 3;
			int entry = frameTick - 43;
			if (((spriteFlags[item] & 0x4000) == 0) || ((spriteFlags[item] & 1 << currentLevel) == 0)) {
				if ((sprites[item] == null) && ((spriteFlags[item] & 1 << currentLevel) != 0)) {
					System.gc();
					sprites[item] = new Animation();
					sprites[item].load(readArchiveEntry(entry, true), 0);
					releaseArchiveEntry(entry);
				} else {
					sprites[item] = null;
				}
			}
		} else if (frameTick == 49) {
			closeArchive();
			System.gc();
			openArchive("/s5", false);
		} else if ((frameTick >= 50) && (frameTick <= 58)) {
			// Steps 50–58 map to slots 42–50 and entries 0–8. Slot 42 always passes the first
			// test, like slot 4 does in "/s1".
			int item = frameTick - 4 - 4;
			int entry = frameTick - 50;
			if ((item == 42) || ((spriteFlags[item] & 0x4000) == 0) || ((spriteFlags[item] & 1 << currentLevel) == 0)) {
				if ((sprites[item] == null) && ((spriteFlags[item] & 1 << currentLevel) != 0)) {
					System.gc();
					sprites[item] = new Animation();
					sprites[item].load(readArchiveEntry(entry, true), 0);
					releaseArchiveEntry(entry);
				} else {
					sprites[item] = null;
				}
			}
		} else if (frameTick == 59) {
			closeArchive();
			System.gc();
			openArchive("/s6", false);
		} else if ((frameTick >= 60) && (frameTick <= 64)) {
			// Steps 60–64 map to slots 51–55. These slots ignore bit 14: each is loaded whenever
			// the level bit is set, and set to null otherwise.
			int item = frameTick - 4 - 5;
			int entry = frameTick - 60;
			if ((spriteFlags[item] & 1 << currentLevel) != 0) {
				System.gc();
				sprites[item] = new Animation();
				sprites[item].load(readArchiveEntry(entry, true), 0);
				releaseArchiveEntry(entry);
			} else {
				sprites[item] = null;
			}
		} else if (frameTick == 65) {
			// "/s6" is still open here, so the part entries come from it. partOffset is 12 and
			// maxEnergy 150 when unlockFlags[12] is 1. Otherwise it is 6 and maxEnergy 125 when
			// unlockFlags[9] is 1, or 0 with maxEnergy unchanged. With offset 6, slot 51 reads
			// entries 11–16.
			if (sprites[51] != null) {
				int partOffset = 0;
				if (unlockFlags[12] == 1) {
					partOffset += 12;
					maxEnergy = 150;
				} else {
					if (unlockFlags[9] == 1) {
						partOffset += 6;
						maxEnergy = 125;
					}
				}
				for (int j = 0; j < 6; j++) {
					sprites[51].setPart(j, readArchiveEntry(5 + partOffset + j, false));
					releaseArchiveEntry(5 + partOffset + j);
					System.gc();
				}
			}
			// Slot 53 uses the same offset rule but from base 23, so offset 12 reads entries
			// 35–40.
			if (sprites[53] != null) {
				int partOffset = 0;
				if (unlockFlags[12] == 1) {
					partOffset += 12;
					maxEnergy = 150;
				} else {
					if (unlockFlags[9] == 1) {
						partOffset += 6;
						maxEnergy = 125;
					}
				}
				for (int j = 0; j < 6; j++) {
					sprites[53].setPart(j, readArchiveEntry(23 + partOffset + j, false));
					releaseArchiveEntry(23 + partOffset + j);
					System.gc();
				}
			}
			// Slots 52, 54 and 55 have fixed parts: entries 41–50, 51–56 and 57.
			if (sprites[52] != null) {
				for (int j = 0; j < 10; j++) {
					sprites[52].setPart(j, readArchiveEntry(41 + j, false));
					releaseArchiveEntry(41 + j);
					System.gc();
				}
			}
			if (sprites[54] != null) {
				for (int j = 0; j < 6; j++) {
					sprites[54].setPart(j, readArchiveEntry(51 + j, false));
					releaseArchiveEntry(51 + j);
					System.gc();
				}
			}
			if (sprites[55] != null) {
				for (int j = 0; j < 1; j++) {
					sprites[55].setPart(j, readArchiveEntry(57 + j, false));
					releaseArchiveEntry(57 + j);
					System.gc();
				}
			}
			closeArchive();
			// Called only after closeArchive, because scanLevelObjects opens "/l0b" itself.
			scanLevelObjects();
			Animation.sharedBuffer = null;
			Animation.sharedTable = null;
		} else if ((frameTick >= 71) && (frameTick <= 126)) {
			int num = frameTick - 71;
			if (sprites[num] != null) {
				// Both forms of the player sprite get six frame sets. Set variant 1 is used only
				// when unlockFlags[12] is 1.
				if ((num == 51) || (num == 53)) {
					if (unlockFlags[12] == 1) {
						setupSpriteFrames(num, 0, 1);
						setupSpriteFrames(num, 1, 1);
						setupSpriteFrames(num, 2, 1);
						setupSpriteFrames(num, 3, 1);
						setupSpriteFrames(num, 4, 1);
						setupSpriteFrames(num, 5, 1);
					} else {
						setupSpriteFrames(num, 0, 0);
						setupSpriteFrames(num, 1, 0);
						setupSpriteFrames(num, 2, 0);
						setupSpriteFrames(num, 3, 0);
						setupSpriteFrames(num, 4, 0);
						setupSpriteFrames(num, 5, 0);
					}
					sprites[num].finish();
					System.gc();
				} else if (num == 52) {
					// Difficulty 3 always uses image 4. Otherwise the image follows currentLevel,
					// and a level outside 0–13 prepares nothing before finish.
					if (difficulty == 3) {
						sprites[num].prepareImage(4, 0, -1, -1);
					} else {
						switch (currentLevel) {
						case 0:
							setupSpriteFrames(num, -1, 0);
							setupSpriteFrames(num, 0, 0);
							setupSpriteFrames(num, 1, 0);
							setupSpriteFrames(num, 3, 0);
							break;
						case 1:
						case 2:
						case 3:
						case 9:
						case 10:
						case 11:
							sprites[num].prepareImage(0, 0, -1, -1);
							break;
						case 4:
						case 5:
							sprites[num].prepareImage(2, 0, -1, -1);
							break;
						case 6:
						case 7:
						case 8:
							sprites[num].prepareImage(3, 0, -1, -1);
							break;
						case 12:
						case 13:
							sprites[num].prepareImage(1, 0, -1, -1);
							break;
						}
					}
					sprites[num].finish();
					System.gc();
				} else if ((num == 3) && (unlockFlags[10] == 1)) {
					sprites[num].prepareImage(1, 0, -1, -1);
					sprites[num].prepareImage(0, 0, -1, -1);
					sprites[num].finish();
				} else if (num == 42) {
					sprites[num].prepareImage(0, 0, -1, -1);
					sprites[num].prepareImage(1, 0, -1, -1);
					sprites[num].prepareImage(2, 0, -1, -1);
					sprites[num].finish();
				} else {
					if (num == 55) {
						if (difficulty == 3) {
							sprites[num].prepareImage(2, 0, -1, -1);
						} else {
							switch (currentLevel) {
							case 0:
							case 1:
							case 2:
							case 3:
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
							case 12:
								sprites[num].prepareImage(0, 0, -1, -1);
								break;
							case 10:
							case 11:
							case 13:
								sprites[num].prepareImage(1, 0, -1, -1);
								break;
							}
						}
						sprites[num].finish();
					} else if (num == 4) {
						if (unlockFlags[14] == 1) {
							sprites[num].prepareImage(1, 0, -1, -1);
							sprites[num].variant = 1;
						} else {
							sprites[num].prepareImage(0, 0, -1, -1);
							sprites[num].variant = 0;
						}
						sprites[num].finish();
					} else if ((spriteFlags[num] & 0x4000) == 0) {
						if (num < sprites.length) {
							sprites[num].prepareImage(0, 0, -1, -1);
							sprites[num].finish();
						}
						System.gc();
					}
				}
			}
		} else if (frameTick == 66) {
			// Allocates fresh banks for every load. Actors from the previous level are dropped,
			// and -1 in selectedItem and hoverItem means nothing is chosen.
			imageCacheData = imageCacheBytes[enemyY - 0];
			objectBank48 = new Actor[48];
			objectBank48b = new Actor[48];
			sprites2 = new Actor[500];
			objectBank7b = new Actor[8];
			objectBank8 = new Actor[8];
			objectBank16a = new Actor[16];
			objectBank5b = new Actor[16];
			objectBank5c = new Actor[16];
			objectBank5d = new Actor[8];
			objectBank5e = new Actor[32];
			objectBank64 = new Actor[64];
			objectBank75 = new Actor[75];
			objectBank5f = new Actor[16];
			actorList = new Actor[192];
			objectBank16b = new Actor[16];
			objectBank7c = new Actor[8];
			objectBank8b = new Actor[8];
			objectBank6 = new Actor[16];
			objectBank5 = new Actor[16];
			objectBank4 = new Actor[16];
			objectBank4b = new Actor[16];
			objectBank4c = new Actor[16];
			objectBank3 = new Actor[16];
			objectBank32 = new Actor[32];
			objectBank3b = new Actor[16];
			objectBank3c = new Actor[16];
			objectBank3d = new Actor[16];
			objectBank32b = new Actor[32];
			objectBank200 = new Actor[200];
			objectBank3e = new Actor[16];
			objectBank160 = new Actor[160];
			objectBank100 = new Actor[100];
			levelTimeTable = new Actor[16];
			objectBank3g = new Actor[16];
			objectBank3h = new Actor[16];
			objectBank32c = new Actor[32];
			objectBank40 = new Actor[40];
			effectActors = new Actor[32];
			objectBank16c = new Actor[16];
			objectBank8c = new Actor[8];
			objectBank8d = new Actor[8];
			objectBank8e = new Actor[8];
			objectBank8f = new Actor[8];
			items = new Actor[8];
			objectBank8h = new Actor[8];
			objectBank32e = new Actor[32];
			objectBank8j = new Actor[8];
			objectBank64c = new Actor[64];
			objectBank64b = new Actor[64];
			objectBank16d = new Actor[16];
			objectBank4d = new Actor[4];
			selectedItem = -1;
			hoverItem = -1;
			objectBank8i = new Actor[8];
			objectBank2 = new Actor[2];
			objectBank16e = new Actor[16];
			objectBank16f = new Actor[16];
			objectBank32f = new Actor[32];
			objectBank40b = new Actor[40];
			objectBank1 = new Actor[1];
			objectBank20 = new Actor[20];
			objectBank8k = new Actor[8];
			objectBank16g = new Actor[16];
			objectBank16h = new Actor[16];
			objectBank16i = new Actor[16];
			objectBank4e = new Actor[4];
			activeActors = new Actor[3];
			objectBank16j = new Actor[16];
			objectBank64d = new Actor[64];
			objectBank16k = new Actor[16];
			levelTimerSprites = new Actor[1];
			objectBank32g = new Actor[32];
			objectBank16l = new Actor[16];
			objectBank16m = new Actor[16];
			objectBank16n = new Actor[16];
			objectBank16o = new Actor[16];
			objectBank16p = new Actor[16];
			objectBank160b = new Actor[160];
			objectBank8l = new Actor[8];
			objectBank16q = new Actor[16];
			objectBank20b = new Actor[20];
			objectBank20c = new Actor[20];
			objectBank10 = new Actor[10];
			objectBank10b = new Actor[10];
			objectBank16r = new Actor[16];
			objectBank16s = new Actor[16];
			objectBank32h = new Actor[32];
			camera = new Actor();
			Actor.camera = camera;
			// Levels 2, 5, 8 and 12 use sprite slot 53 for the player and a layerOffset of 13. All
			// other levels use slot 51 and a layerOffset of 0. attributes[59] records the chosen
			// slot.
			if ((currentLevel == 2) || (currentLevel == 5) || (currentLevel == 8) || (currentLevel == 12)) {
				player = new Actor(18954, 53, 0, 0, null);
				player.attributes[59] = 53;
				layerOffset = 13;
			} else {
				player = new Actor(18954, 51, 0, 0, null);
				player.attributes[59] = 51;
				layerOffset = 0;
			}
			Actor.player = player;
			System.gc();
		} else if (frameTick == 67) {
			// Step 67 loads the stage for currentLevel.
			loadStage(currentLevel);
			System.gc();
		} else if (frameTick == 68) {
			// The shared Animation buffers are cleared again before initStage.
			Animation.sharedBuffer = null;
			Animation.sharedTable = null;
			initStage();
			if ((enemyY == 1) && (currentLevel != 2)) {
				backLayer.variant = 1;
			}
			System.gc();
		} else if (frameTick == 70) {
			// Step 70 starts the stage. It is checked before step 69 in this chain, but the two
			// never overlap, so 69 still runs first.
			startStage();
		} else if (frameTick == 69) {
			// Step 69 sets mode 3 and sets up the view.
			setMode(3);
			initView(true);
			System.gc();
		} else if (frameTick == 128) {
			// Step 128 ends loading and hands control to screenState 42.
			frameTick = 0;
			screenState = 42;
		}
		// Every step, including skipped ones, yields and then waits five frames.
		Thread.yield();
		waitFrames(5);
	}
	
	/**
	 * "/l0b" のレベルデータを走査し、hitMap を設定
	 */
	private static void scanLevelObjects() {
		System.gc();
		int pos = 0;
		// values holds up to 23 16-bit fields per record, so a record's size byte must not exceed
		// 23. params is a view of values[3..22].
		int[] values = new int[23];
		int[] params = new int[20];
		openArchive("/l0b", false);
		byte[] dataBuffer = readArchiveEntry(currentLevel, false);
		hitMap = new boolean[10];
		while (pos < dataBuffer.length) {
			// Fields the record does not supply stay 0, so short records read 0 in params.
			for (int j = 0; j < 23; j++) {
				values[j] = 0;
			}
			// 先頭1バイトが値の個数、以降は16bitリトルエンディアン
			int size = dataBuffer[pos++] & 255;
			short value = 0;
			for (int i = 0; i < size; i++) {
				// The cast sign-extends each value. For example, the bytes FF FF give -1.
				value = (short) ((dataBuffer[pos++] & 255) + ((dataBuffer[pos++] & 255) << 8));
				values[i] = value;
			}
			int type = values[0];
			for (int j = 0; j < 20; j++) {
				params[j] = values[j + 3];
			}
			// Type-0 records are skipped only after their bytes are read, so pos still advances
			// past them.
			if (type == 0) {
				continue;
			}
			// Only type 1 changes hitMap, and the index it sets depends on params[5], which is
			// values[8].
			switch (type) {
			case 1: {
				if (params[5] == 1) {
					switch (currentLevel) {
					case 0:
					case 1:
					case 4:
					case 5:
					case 8:
					case 9:
						hitMap[0] = true;
						break;
					case 2:
					case 6:
					case 10:
					case 11:
					case 12:
					case 13:
						hitMap[2] = true;
						break;
					}
				} else if (params[5] == 2) {
					hitMap[1] = true;
				} else if (params[5] == 3) {
					hitMap[4] = true;
				} else if (params[5] == 4) {
					switch (currentLevel) {
					case 0:
					case 1:
					case 4:
					case 5:
					case 6:
					case 8:
					case 9:
						hitMap[4] = true;
						break;
					case 2:
					case 10:
					case 11:
					case 12:
					case 13:
						hitMap[3] = true;
						break;
					}
				} else if (params[5] == 0) {
					switch (currentLevel) {
					case 2:
					case 10:
					case 11:
					case 12:
					case 13:
						hitMap[7] = true;
						break;
					}
				} else {
					switch (currentLevel) {
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:
						hitMap[6] = true;
						break;
					}
				}
				break;
			}
			}
		}
		closeArchive();
	}

	
	/**
	 * "/l0c" のマップデータ読み込み
	 */
	private static void loadTileMaps() {
		// Each map i uses two entries: 2i is a header and 2i+1 is the chunk table.
		openArchive("/l0c", false);

		// 各データ読み込み
		int i = 0;
		chunkTable = new byte[5][];
		levelWidths = new int[5];
		levelHeights = new int[5];
		levelAreas = new int[5];
		collisionData = new short[5][];

		for(i = 0; i < 5; i++) {
			byte[] header = readArchiveEntry(i << 1, false);
			chunkTable[i] = readArchiveEntry((i << 1) + 1, false);
			// Width and height are signed little-endian 16-bit values. For example, the header
			// bytes 20 00 10 00 give width 32, height 16 and area 512.
			levelWidths[i] = (short)((header[0] & 255) | ((header[1] & 255) << 8));
			levelHeights[i] = (short)((header[2] & 255) | ((header[3] & 255) << 8));
			levelAreas[i] = levelWidths[i] * levelHeights[i];
			// Byte 4 gives how many 16-bit values follow from offset 5. The cast makes values of
			// 0x8000 or more negative.
			int count = header[4] & 255;
			collisionData[i] = new short[count];
			int j = 0;
			for(int offset = 5; j < count; offset += 2) {
				int k = (header[offset] & 255) | ((header[offset + 1] & 255) << 8);
				collisionData[i][j] = (short)k;
				j++;
			}
			System.gc();
		}
		closeArchive();
	}

	/**
	 * Loads tile sets for all five maps, matching the five tables from loadTileMaps.
	 */
	private static void loadTileSets() {
		loadTileSetRange(0, 5);
	}

	
	/**
	 * "/t" + stepTable[i] の読み込み
	 */
	private static void loadTileSetRange(int from, int to) {
		for (int i = from; i < to; i++) {
			// Each map has its own archive, opened and closed within the loop. For example,
			// stepTable[2] = 7 opens "/t7".
			openArchive(new StringBuffer().append("/t").append(stepTable[i]).toString(), false);
			bgSpriteList[i] = new Animation();
			bgSpriteList[i].load(readArchiveEntry(0, true), 0);
			releaseArchiveEntry(0);
			closeArchive();
		}
	}

	private static void buildTileSets() {
		buildTileSetRange(0, 5);
	}

	/**
	 * Needs loadTileMaps and loadTileSetRange to have run first for the same indices, because it
	 * reads levelAreas, chunkTable, collisionData and bgSpriteList.
	 */
	private static void buildTileSetRange(int from, int to) {
		for (int i = from; i < to; i++) {
			buildTileSet(bgSpriteList[i], levelAreas[i], chunkTable[i], collisionData[i]);
			bgSpriteList[i].finish();
		}
		System.gc();
	}
}
