/*
 * Drives the play session: paint dispatches on the static state to the play screen, a pause list,
 * a status menu with upgrades, missions and shop, a world map, a splash sequence or a continue
 * prompt, and reads keys through GameCanvas as it draws. A level loads over many calls: loadStep
 * hands each slice to loadLevelStep, which frees the old level, reads the scene script into
 * sceneData, builds one GameActor per record, loads the flagged SpriteAnimation slots one per call
 * and places the player and camera. Each play frame, updateObjects advances objects, effects and
 * sprites and then calls updateCamera, after which paintWorld draws tiles, depth-sorted actors and
 * the HUD. Progress lives in the 128-byte saveData image, packed big-endian by writeBits and
 * readBits and kept in a RecordStore; the save and load helpers copy stats, counters and upgrade
 * bytes in and out of it. Nearly all fields are static, so every instance shares one game state.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class KubaGame {
   /**
    * Selects the screen that paint draws: 0 play, 1 pause list, 2 status menu, 3 world map, 4
    * splash, 5 continue prompt. Any other value draws nothing but still runs the stage-timer
    * check.
    */
   public static byte state = 0;
   public static TileMap background;
   public static GameCanvas engine;
   public static GameActor player;
   public static SpriteAnimation slashAnim;
   /**
    * Optional actor that the camera frames together with the player while the two are under 190 px
    * apart horizontally and at most 200 px apart vertically. It is cleared by initObjects and
    * unloadLevel.
    */
   public static GameActor target;
   public static GameActor[] objects;
   public static SpriteAnimation[] anims;
   /**
    * Top-left corner of the 320 x 240 view in map pixels. The camera code clamps it to the map,
    * whose size is TileMap.mapWidth by TileMap.mapHeight tiles of 16 px.
    */
   public static int cameraX;
   public static int cameraY;
   /**
    * Remaining frames of whole-view shake. updateCamera adds plus or minus 8 px per frame and
    * counts each one down. shakeTimerX and shakeTimerY, by contrast, only jolt the HUD.
    */
   public static int shakeX;
   public static int shakeY;
   /**
    * The view rectangle grown by 48 px on every side, stored as left, top, right, bottom and
    * rebuilt at the end of updateCamera.
    */
   public static int[] cameraBounds = new int[4];
   public static int shakeTimerX;
   public static int shakeTimerY;
   /**
    * HUD jolt in pixels. paintWorld builds it up from the shake timers and resets it to 0 when
    * each timer runs out.
    */
   public static int offsetX;
   public static int offsetY;
   public static boolean skipCamera;
   public static byte menuSelection = 0;
   public static byte menuIndex = 0;
   /**
    * Pause list entries as label ids. paintPauseMenu acts on 14, 9, 4 and 3, and menuIndex indexes
    * this array.
    */
   private byte[] menuIds;
   private boolean menuActive;
   public static byte subMenuId = 0;
   public static byte subMenuIndex = 0;
   private byte[] subMenuIds;
   public static boolean subMenuActive;
   /**
    * Entry ids from taskData.collectVisible. The list is refreshed whenever a mission popup or
    * detail view closes. While it is null, list navigation is disabled.
    */
   public int[] missionList;
   public int missionIndex = 0;
   public static boolean missionDetailOpen;
   public static boolean transitioning;
   /**
    * Area and scene of the loaded level. saveLocation stores each as a single byte, so only values
    * from 0 to 255 round-trip through the save.
    */
   public static int[] currentStage = new int[]{0, 0};
   /**
    * When set, initObjects moves the player onto a matching entrance actor and then clears the
    * flag. changeStage sets it when going to a lower scene of the same area, and the map sets it
    * for area 0 scene 7.
    */
   public static boolean pendingSpawn = false;
   public static boolean jumpAllowed = true;
   /**
    * While set, paintGame shows the save prompt of paintSaveDialog instead of reading the keys
    * that open states 1 and 2.
    */
   public static boolean pauseMenu = false;
   public static GameActor comboIndicator;
   public static int comboCount;
   public static GameActor hudSprite;
   public static GameActor infoPanel;
   public static boolean showPanel;
   /**
    * One layout row is TextPager.lineHeight plus half of it. With lineHeight at 12, for example, a
    * row is 18 px, so buttonWidth is 90 and buttonX is (240 - 90) >> 1 = 75. Subtraction binds
    * before the shift.
    */
   public static final int buttonWidth = (TextPager.lineHeight + (TextPager.lineHeight >> 1)) * 5;
   public static final int buttonX = 240 - buttonWidth >> 1;
   /**
    * With the same 18 px row, panelHeight is 18 * 3 + 16 = 70 and panelY is (240 - 70) >> 1 = 85.
    */
   public static final int panelHeight = (TextPager.lineHeight + (TextPager.lineHeight >> 1)) * 3 + 16;
   public static final int panelY = 240 - panelHeight >> 1;
   /**
    * rowHeight is six rows, 108 px in the same example, and rowY centres it at 66. listStartY then
    * centres four rows inside that band: 66 + ((108 - 72) >> 1) = 84.
    */
   public static final int rowHeight = (TextPager.lineHeight + (TextPager.lineHeight >> 1)) * 6;
   public static final int rowY = 240 - rowHeight >> 1;
   public static final int lineHeight = TextPager.lineHeight + (TextPager.lineHeight >> 1);
   public static final int listStartY = rowY + (rowHeight - lineHeight * 4 >> 1);
   public static String[] labels;
   /**
    * One byte per map place, 1 when the place is reachable. The constructor unlocks only place 0,
    * and getStageStatus reports any other value as locked.
    */
   public static byte[] unlocked;
   public static String[] placeNames;
   public static boolean loaded = false;
   public static boolean[] stageSeen;
   public static MusicPlayer music;
   /**
    * Fixed pools: effects holds up to 10 actors and sprites up to 50. addEffect and addSprite take
    * the first free slot. They return null when the pool is full and leave the actor unstored.
    */
   public static GameActor[] effects = new GameActor[10];
   public static GameActor[] sprites = new GameActor[50];
   /**
    * Save image kept as record 1 of the record store. Bytes 0-3 hold stats[0], 4-7 the item bits
    * in stats[1], 8-11 one upgrade byte each, and 13-44 player stats 0 to 7. Bytes 45-48 hold
    * stats[2], 49-52 stats[3], 53-56 the next shop price, 57-58 area and scene, and 59-66 the
    * player position. Byte 67 is set to 1 whenever player stats are written.
    */
   public static byte[] saveData = new byte[128];
   /**
    * stats[0] is capped at 9999 and spent in the shop. stats[1] is a bit set over bitMasks.
    * stats[3] collects experience, and stats[2] is the amount that triggers the next level-up.
    */
   public static int[] stats = new int[4];
   /**
    * Shift for each byte position. writeBits and readBits index it from count - 1 down to 0, so
    * the highest byte is stored first.
    */
   public static final int[] bitShifts = new int[]{0, 8, 16, 24};
   /**
    * On/off state of the four upgrade slots, true only when the slot's save byte is 2. Slot 0
    * multiplies power, slot 2 makes getMultiplier return 3, and slot 3 stops the gauge from
    * draining.
    */
   public static boolean[] upgrades = new boolean[4];
   public static boolean saveLoaded;
   public static boolean needsRefresh;
   /**
    * Shop price by number of owned items. There are 13 entries because ownedCount counts the bits
    * of 12 masks and so runs from 0 to 12.
    */
   public static final int[] scoreThresholds = new int[]{50, 100, 150, 200, 250, 300, 450, 600, 1000, 1500, 5000, 9999, 9999};
   /**
    * State of loadStep across calls. poolSize is a third of its range, poolOffset is the progress
    * within that range, and poolInit is cleared again when the range completes.
    */
   private int poolSize;
   private int poolOffset;
   private boolean poolInit = false;
   public static boolean restartRequested;
   /**
    * Stage countdown used only on area 2 scene 1. timeLimit is the number of seconds left when the
    * current run started at timerStart. timerActive means the timer is counting. timerRunning
    * means a start or resume is pending on the next play frame.
    */
   public static long timerStart;
   public static long timeLeft;
   public static long timeLimit = 60L;
   public static boolean timerRunning;
   public static boolean timerActive;
   public static int timerBlink;
   public static String timerText = "00";
   public static GameActor savePoint;
   /**
    * Gauge value from 0 to 100. addGauge fills it only while gaugeFull is false, activateGauge
    * marks it full at 100, and updateGauge drains it from then on.
    */
   public static int gaugeValue;
   public static int gaugeBlink;
   public static boolean gaugeFull;
   public static boolean drawingCounter;
   public static boolean sceneChanged;
   public static GameActor scoreDisplay;
   public static GameActor panelSprite;
   public static int mapSelection = 0;
   /**
    * Each map row holds x, y and the indices of four neighbours, where -1 means there is none. The
    * row order must match mapDestinations, placeNames and unlocked.
    */
   public static final int[][] mapLayout = new int[][]{{75, 34, -1, 1, 2, 1}, {133, 59, 0, 5, 2, -1}, {48, 80, 0, 3, -1, 1}, {50, 127, 2, 6, -1, 5}, {143, 157, 5, 6, 6, -1}, {143, 107, 1, 4, 3, -1}, {75, 173, 3, -1, -1, 4}};
   /**
    * Area and scene loaded for each map place. Place 0 goes to area 0 scene 7, and place n, for n
    * from 1 up, goes to area n - 1 scene 0.
    */
   public static final int[][] mapDestinations = new int[][]{{0, 7}, {0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}};
   public static boolean showSubtitle = false;
   private String subtitle;
   /**
    * Colours for drawGradientLine, paired by index with paletteWidths. The widths add up to 59, so
    * one mirrored line covers 118 px.
    */
   public static final int[] palette = new int[]{4472090, 6708007, 8944180, 10325052, 11772228, 13349964, 14271059, 16638816};
   public static final int[] paletteWidths = new int[]{5, 12, 5, 5, 6, 5, 4, 17};
   /**
    * First of two labels for each upgrade slot. updateDescription joins labels[i] and labels[i +
    * 1], and the confirm text joins labels[i] with labels[30].
    */
   public static int[] categoryIndices = new int[]{0, 2, 4, 6};
   public static String[] optionNames;
   public static int optionIndex;
   public static boolean confirmOpen;
   public static boolean confirmYes;
   /**
    * One bit per shop item, 12 in all. indexOfMask maps a mask back to its item index.
    */
   public static final int[] bitMasks = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048};
   /**
    * For each item, the category that decides which player stat addStat raises. Category 0 raises
    * stat 0, category 1 stat 1, category 2 stats 6 and 7, and any other stats 4 and 5.
    */
   private static final int[] bitCategories = new int[]{1, 0, 3, 2, 3, 2, 1, 2, 0, 3, 0, 1};
   /**
    * For each shop slot, the key bits that may move the cursor. Bit 0 also flips which key of each
    * pair moves forward, as paintShop shows.
    */
   public static final int[] lockMasks = new int[]{32833, 49233, 49233, 24849, 20502, 49234, 49234, 41282, 36933, 49233, 49233, 16401};
   /**
    * x, y pairs for the 12 shop slots, read at i << 1 and (i << 1) + 1. They are shifted by +40
    * and -42 when drawn.
    */
   public static final int[] buttonPositions = new int[]{66, 87, 99, 64, 137, 67, 174, 83, 161, 121, 123, 129, 86, 145, 58, 175, 72, 212, 110, 217, 148, 206, 181, 182};
   public static int buttonSelection;
   public static GameActor cursorSprite;
   public static int ownedCount;
   /**
    * Per-frame list of the drawn objects, sorted by spawnLayer. It is sized to objectTotal, so
    * every object fits.
    */
   public static GameActor[] drawOrder;
   public static int drawCount;
   /**
    * For each anim index, 1 when the current level needs that anim. loadNextAnim loads only
    * flagged slots.
    */
   public static int[] animLoaded = null;
   /**
    * Resource path for each of the 35 anim slots, indexed the same way as anims and animLoaded.
    */
   public static final String[] animPaths = new String[]{"/anim/a0.bin", "/anim/a1.bin", "/anim/a2.bin", "/anim/a3.bin", "/anim/a4.bin", "/anim/a5.bin", "/anim/a6.bin", "/surface/mainmenu.bin", "/anim/a8.bin", "/anim/a9.bin", "/anim/a10.bin", "/anim/a11.bin", "/anim/a12.bin", "/anim/a13.bin", "/anim/a14.bin", "/anim/a15.bin", "/anim/a16.bin", "/anim/a17.bin", "/anim/a18.bin", "/anim/a19.bin", "/anim/a20.bin", "", "", "", "/anim/a24.bin", "/anim/a25.bin", "/anim/a26.bin", "/anim/a27.bin", "/anim/a28.bin", "/anim/a29.bin", "/surface/opening.bin", "", "/anim/a32.bin", "/anim/a33.bin", "/anim/a34.bin"};
   public static int animLoadIndex;
   public static int spawnCursor;
   public Image mapImage = null;
   public static boolean mapTransition;
   /**
    * Position, slide speed, phase and frame counter of the area-name banner that paintMapName
    * animates.
    */
   private int mapX;
   private int mapY;
   private int mapSpeed;
   private int mapPhase;
   private int mapTimer;
   private Image[] splashImages = null;
   private String[] splashLines = null;
   private int splashIndex = 0;
   private int splashY = 20;
   private int splashTick = 0;
   /**
    * Number of records in the scene script. objects, objectOffsets and drawOrder are all allocated
    * with this length.
    */
   public static int objectTotal;
   public static int[] objectOffsets;
   public static byte[] sceneData;

   /**
    * Empties the effect pool, releasing each actor's arrays before dropping it.
    */
   public static final void clearEffects() {
      for(int i = 0; i < 10; ++i) {
         if (effects[i] != null) {
            effects[i].releaseArrays();
            effects[i] = null;
         }
      }

   }

   /**
    * Puts the actor in the first empty slot of the 10 effect slots and returns it. A null actor or
    * a full pool gives null, which tells the caller whether the actor was kept.
    */
   public static final GameActor addEffect(GameActor actor) {
      if (actor == null) {
         return null;
      } else {
         for(int i = 0; i < 10; ++i) {
            if (effects[i] == null) {
               effects[i] = actor;
               return effects[i];
            }
         }

         return null;
      }
   }

   /**
    * Releases and clears only the slot that holds this same instance. An actor that is not in the
    * pool is ignored.
    */
   public static final void removeEffect(GameActor actor) {
      if (actor == null) {
         return;
      }
      for(int i = 0; i < 10; ++i) {
         if (effects[i] == actor) {
            effects[i].releaseArrays();
            effects[i] = null;
            return;
         }
      }

   }

   /**
    * True when any live effect's box overlaps the actor's hit box at the actor's position. The
    * actor must not be null, since its fields are read.
    */
   public static final boolean hitsEffect(GameActor actor) {
      for(int i = 0; i < 10; ++i) {
         if (effects[i] != null && effects[i].overlapsBox(actor.posX, actor.posY, actor.getHitBox())) {
            return true;
         }
      }

      return false;
   }

   public static final void clearSprites() {
      for(int i = 0; i < 50; ++i) {
         if (sprites[i] != null) {
            sprites[i].releaseArrays();
            sprites[i] = null;
         }
      }

   }

   /**
    * Uses the same first-free-slot rule as addEffect, over 50 slots.
    */
   public static final GameActor addSprite(GameActor actor) {
      if (actor == null) {
         return null;
      }
      for(int i = 0; i < 50; ++i) {
         if (sprites[i] == null) {
            sprites[i] = actor;
            return sprites[i];
         }
      }

      return null;
   }

   /**
    * Matches by identity. For a sprite with animId 2 and type 6, it first clears the partner link
    * of the highest-index object that points at it, and only that one object, before the slot is
    * released.
    */
   public static final void removeSprite(GameActor actor) {
      if (actor == null) {
         return;
      }
      for(int i = 0; i < 50; ++i) {
         if (sprites[i] == actor) {
            if (actor.animId == 2 && actor.actorType == 6) {
               // detach the object that still points at this sprite
               for(int owner = objectTotal - 1; owner >= 0; --owner) {
                  if (objects[owner] != null && objects[owner].partner != null && objects[owner].partner == actor) {
                     objects[owner].partner = null;
                     break;
                  }
               }
            }

            sprites[i].releaseArrays();
            sprites[i] = null;
            return;
         }
      }

   }

   /**
    * Experience needed for the next level: (level - 1) * 40 plus randomInRange(30, 60). For level
    * 3 that is 80 plus the random part.
    */
   public static final int nextLevelExp(int level) {
      return (level - 1) * 40 + GameCanvas.randomInRange(30, 60);
   }

   /**
    * Raises the level by 1 and power by randomInRange(1, 4), four times that when upgrade 0 is on.
    * Stat 1 rises by randomInRange(1, 5), stats 4 and 5 by 1, and stats 6 and 7 by 5. A projectile
    * is then spawned at the player.
    */
   public static final void levelUp(GameActor actor) {
      actor.applyStats(3, 1, true, null);
      int powerGain = GameCanvas.randomInRange(1, 4);
      if (upgrades[0]) {
         powerGain *= 4;
      }

      actor.applyStats(0, powerGain, true, null);
      actor.applyStats(1, GameCanvas.randomInRange(1, 5), true, null);
      actor.applyStats(4, 1, true, null);
      actor.applyStats(5, 1, true, null);
      actor.applyStats(6, 5, true, null);
      actor.applyStats(7, 5, true, null);
      player.spawnProjectile(32, 32, 2, player.posX, player.posY);
      GameActor.scratchActor.flags[0] = false;
   }

   /**
    * Writes player stats 0 to 7 as 4-byte values at offsets 13, 17 and so on up to 41. It also
    * sets byte 67 to 1, which the load path and the continue prompt read as a save being present.
    */
   public static final void savePlayerStats() {
      writeBits(player.stats[0], 13, 4);
      writeBits(player.stats[1], 17, 4);
      writeBits(player.stats[2], 21, 4);
      writeBits(player.stats[3], 25, 4);
      writeBits(player.stats[4], 29, 4);
      writeBits(player.stats[5], 33, 4);
      writeBits(player.stats[6], 37, 4);
      writeBits(player.stats[7], 41, 4);
      writeBits(1, 67, 1);
   }

   /**
    * Writes stats[0] and stats[1] to bytes 0 and 4, and stats[2] and stats[3] to bytes 45 and 49.
    */
   public static final void saveCounters() {
      writeBits(stats[0], 0, 4);
      writeBits(stats[1], 4, 4);
      writeBits(stats[2], 45, 4);
      writeBits(stats[3], 49, 4);
   }

   public static final void saveUpgradeFlags() {
      writeBits(readBits(8, 1), 8, 1);
      writeBits(readBits(9, 1), 9, 1);
      writeBits(readBits(10, 1), 10, 1);
      writeBits(readBits(11, 1), 11, 1);
   }

   /**
    * Area and scene keep only their low byte. The position keeps all 32 bits of its 1/256 px
    * value.
    */
   public static final void saveLocation() {
      writeBits(currentStage[0], 57, 1);
      writeBits(currentStage[1], 58, 1);
      writeBits(player.posX, 59, 4);
      writeBits(player.posY, 63, 4);
   }

   /**
    * Stores the price of the next purchase. With 3 items owned, it writes scoreThresholds[3] =
    * 200.
    */
   public static final void saveNextPrice() {
      int price = scoreThresholds[ownedCount];
      writeBits(price, 53, 4);
   }

   /**
    * Copies every section into saveData, writes the image to the record store, then calls
    * ResourceReader.saveGame. The price bytes are not rewritten here; they keep the value from the
    * last addStat or resetSave.
    */
   public static final void saveAll() {
      savePlayerStats();
      saveCounters();
      saveUpgradeFlags();
      saveLocation();
      saveToRecordStore(true);
      ResourceReader.saveGame();
   }

   /**
    * With full set, restores player stats, counters, position and upgrade states from saveData,
    * and recounts ownedCount from the item bits. Otherwise only the upgrade states are refreshed.
    * saveData must already hold the image, for example after saveToRecordStore(false).
    */
   public static final void loadState(boolean full) {
      if (full) {
         player.stats[0] = readBits(13, 4);
         player.stats[1] = readBits(17, 4);
         player.stats[2] = readBits(21, 4);
         player.stats[3] = readBits(25, 4);
         player.stats[4] = readBits(29, 4);
         player.stats[5] = readBits(33, 4);
         player.stats[6] = readBits(37, 4);
         player.stats[7] = readBits(41, 4);
         stats[0] = readBits(0, 4);
         stats[1] = readBits(4, 4);
         ownedCount = 0;

         for(int i = 0; i < 12; ++i) {
            if ((stats[1] & bitMasks[i]) != 0) {
               ++ownedCount;
            }
         }

         // A slot counts as on only when its byte is 2. Both 1 (bought, off) and 0 read as off.
         upgrades[0] = readBits(8, 1) == 2;
         upgrades[1] = readBits(9, 1) == 2;
         upgrades[2] = readBits(10, 1) == 2;
         upgrades[3] = readBits(11, 1) == 2;
         stats[2] = readBits(45, 4);
         stats[3] = readBits(49, 4);
         player.posX = readBits(59, 4);
         player.posY = readBits(63, 4);
         pauseMenu = false;
         GameActor.hitLatched = true;
      } else {
         upgrades[0] = readBits(8, 1) == 2;
         upgrades[1] = readBits(9, 1) == 2;
         upgrades[2] = readBits(10, 1) == 2;
         upgrades[3] = readBits(11, 1) == 2;
      }

   }

   /**
    * Any positive byte counts as bought, so both 1 and 2 return true. Slots outside 0 to 3 return
    * false.
    */
   public static final boolean isUpgradeBought(int slot) {
      switch(slot) {
      case 0:
         if (saveData[8] > 0) {
            return true;
         }

         return false;
      case 1:
         if (saveData[9] > 0) {
            return true;
         }

         return false;
      case 2:
         if (saveData[10] > 0) {
            return true;
         }

         return false;
      case 3:
         if (saveData[11] > 0) {
            return true;
         }

         return false;
      default:
         return false;
      }
   }

   /**
    * Writes the raw byte for slots 0 to 3 and ignores any other slot. paintUpgrades stores 1 for
    * off and 2 for on.
    */
   public static final void setUpgradeFlag(int slot, byte value) {
      switch(slot) {
      case 0:
         saveData[8] = value;
         return;
      case 1:
         saveData[9] = value;
         return;
      case 2:
         saveData[10] = value;
         return;
      case 3:
         saveData[11] = value;
         return;
      default:
      }
   }

   /**
    * Index 1 is handled as an item purchase; every other index adds amount. Index 0 is capped at
    * 9999. Index 3 also feeds player stat 2, and once it reaches stats[2] it levels up and resets
    * to 0, dropping any excess. Example: stats[2] 50, stats[3] 45 and amount 10 give 55, a
    * level-up, stats[3] 0 and a new threshold.
    */
   public static final void addStat(int index, int amount) {
      if (index != 1) {
         stats[index] += amount;
         if (index == 0) {
            if (stats[index] >= 9999) {
               stats[index] = 9999;
            }
         } else if (index == 3 && player != null) {
            player.applyStats(2, amount, true, null);
            if (stats[index] >= stats[2]) {
               levelUp(player);
               stats[3] = 0;
               // player.stats[3] already holds the new level here, because levelUp raised it.
               stats[2] = nextLevelExp(player.stats[3]);
            }
         }
      } else {
         // ORs the mask in. paintShop calls this only for slots whose bit is still clear, so the
         // stat bonus below applies once per item.
         stats[index] |= amount;
         int bit;
         // A mask that is not exactly one of bitMasks gives -1 and skips the stat bonus, but its
         // bits are still stored and counted.
         if ((bit = indexOfMask(amount)) != -1) {
            int category = bitCategories[bit];
            int statIndex;
            switch(category) {
            case 0:
               statIndex = 0;
               break;
            case 1:
               statIndex = 1;
               break;
            case 2:
               statIndex = 6;
               break;
            default:
               statIndex = 4;
            }

            // each bought item raises a stat by a tenth, at least by one
            int bonus;
            if ((bonus = player.stats[statIndex] / 10) == 0) {
               bonus = 1;
            }

            // Example: a stat 6 of 85 gives a bonus of 8, raising both stat 6 and stat 7 by 8. A
            // stat below 10 still gains 1.
            player.stats[statIndex] += bonus;
            if (statIndex == 6) {
               player.stats[7] += bonus;
            } else if (statIndex == 4) {
               player.stats[5] += bonus;
            }

            // Writes the raised stats, the new item bits and the counter into saveData. The record
            // store itself is written only by saveAll or the store methods.
            savePlayerStats();
            writeBits(stats[1], 4, 4);
            writeBits(stats[0], 0, 4);
         }

         // The count is rebuilt from the bits rather than incremented, so it stays right whatever
         // mask was passed.
         ownedCount = 0;

         for(int i = 0; i < 12; ++i) {
            if ((stats[1] & bitMasks[i]) != 0) {
               ++ownedCount;
            }
         }

         saveNextPrice();
      }

   }

   /**
    * Stores the low count bytes of value from offset on, highest byte first. count must be 1 to 4,
    * since bitShifts has four entries. Example: 300 with count 4 at offset 53 gives bytes 0, 0, 1,
    * 44.
    */
   public static final void writeBits(int value, int offset, int count) {
      for(int shift = count - 1; shift >= 0; --shift) {
         saveData[offset + count - 1 - shift] = (byte)(value >> bitShifts[shift]);
      }

   }

   /**
    * Reverses writeBits. Each byte is masked to 0..255 before shifting, so a one-byte read is
    * never negative, while a 4-byte read restores the full signed int.
    */
   public static final int readBits(int offset, int count) {
      int value = 0;

      for(int shift = count - 1; shift >= 0; --shift) {
         value |= (saveData[offset + count - 1 - shift] & 255) << bitShifts[shift];
      }

      return value;
   }

   public static final int getMultiplier() {
      return upgrades[2] ? 3 : 1;
   }

   /**
    * Wipes saveData for a new game but keeps bytes 8 to 11, so bought upgrades and their on/off
    * state survive. Byte 67 becomes 0 and the price for zero items, 50, is written. stats[2] gets
    * the level-1 threshold, randomInRange(30, 60).
    */
   public static final void resetSave() {
      int flag0 = readBits(8, 1);
      int flag1 = readBits(9, 1);
      int flag2 = readBits(10, 1);
      int flag3 = readBits(11, 1);

      for(int i = 0; i < 128; ++i) {
         saveData[i] = 0;
      }

      writeBits(flag0, 8, 1);
      writeBits(flag1, 9, 1);
      writeBits(flag2, 10, 1);
      writeBits(flag3, 11, 1);

      for(int i = 0; i < stats.length; ++i) {
         stats[i] = 0;
      }

      ownedCount = 0;
      stats[2] = nextLevelExp(1);
      saveNextPrice();
      saveLoaded = false;
   }

   /**
    * Uses record 1 of the store named /kuba.sav, creating the store if it is missing. Saving
    * overwrites the record, or adds it to an empty store, and sets saveLoaded. Loading reads the
    * record into saveData and leaves saveLoaded set only when byte 67 is nonzero. An empty store
    * leaves both untouched, and any exception only prints a message.
    */
   public static final void saveToRecordStore(boolean save) {
      try {
         RecordStore store = RecordStore.openRecordStore("/kuba.sav", true);
         if (store.getNumRecords() > 0) {
            if (save) {
               store.setRecord(1, saveData, 0, 128);
               saveLoaded = true;
            } else {
               saveLoaded = true;
               store.getRecord(1, saveData, 0);
               if (readBits(67, 1) == 0) {
                  saveLoaded = false;
               }
            }
         } else if (save) {
            store.addRecord(saveData, 0, 128);
            saveLoaded = true;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("ERROR during RecordStore ").append(save ? "save" : "load").toString());
      }

   }

   /**
    * Does the same transfer as saveToRecordStore but never touches saveLoaded.
    */
   public static final void accessRecordStore(boolean save) {
      try {
         RecordStore store = RecordStore.openRecordStore("/kuba.sav", true);
         if (store.getNumRecords() > 0) {
            if (save) {
               store.setRecord(1, saveData, 0, 128);
            } else {
               store.getRecord(1, saveData, 0);
            }
         } else if (save) {
            store.addRecord(saveData, 0, 128);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("ERROR during RecordStore ").append(save ? "save" : "load").toString());
      }

   }

   /**
    * Clears input, stores the canvas in the static engine field and sets both menus to their first
    * entry. Only map place 0 starts unlocked. taskData builds its tables and the gauge starts
    * empty.
    */
   public KubaGame(GameCanvas canvas) {
      GameCanvas.clearInput();
      engine = canvas;
      background = new TileMap();
      this.menuIds = new byte[]{14, 3, 4, 9};
      menuIndex = 0;
      menuSelection = this.menuIds[menuIndex];
      this.menuActive = false;
      this.subMenuIds = new byte[]{10, 11, 12};
      subMenuIndex = 0;
      subMenuId = this.subMenuIds[subMenuIndex];
      subMenuActive = false;
      unlocked = new byte[7];

      for(int i = 0; i < unlocked.length; ++i) {
         unlocked[i] = 0;
      }

      unlocked[0] = 1;
      stageSeen = new boolean[6];

      for(int i = 0; i < stageSeen.length; ++i) {
         stageSeen[i] = true;
      }

      GameCanvas.taskData.initTables();
      needsRefresh = true;
      restartRequested = false;
      resetGauge();
   }

   /**
    * Call this repeatedly until it returns end. The first call splits the range into thirds. The
    * first third runs loadLevelStep's phases; after that, one call jumps to two thirds and the
    * next to the end, clearing poolInit so a further call starts over. Example: start 0 and end
    * 300 give poolSize 100, and 300 is returned two calls after loadLevelStep reaches 100.
    */
   public final int loadStep(int[] stage, int start, int end) {
      if (!this.poolInit) {
         this.poolSize = (end - start) / 3;
         this.poolOffset = 0;
         this.poolInit = true;
      }

      if (this.poolOffset < this.poolSize) {
         this.poolOffset = this.loadLevelStep(stage, this.poolOffset, 0, this.poolSize);
      } else if (this.poolOffset < this.poolSize * 2) {
         this.poolOffset = this.poolSize * 2;
      } else if (this.poolOffset < end - start) {
         this.poolOffset = end - start;
         this.poolInit = false;
      }

      return this.poolOffset + start;
   }

   /**
    * Releases level objects, all animations and the task flags, and returns both menus and state
    * to their defaults. Unlike releaseLevel, it also drops the animations shared across levels.
    */
   public final void unloadLevel() {
      this.releaseLevel();
      releaseAnims();
      GameCanvas.taskData.releaseFlags();
      jumpAllowed = true;
      pauseMenu = false;
      transitioning = false;
      loaded = false;
      target = null;
      menuIndex = 0;
      menuSelection = this.menuIds[menuIndex];
      this.menuActive = false;
      subMenuIndex = 0;
      subMenuId = this.subMenuIds[subMenuIndex];
      subMenuActive = false;
      state = 0;
      System.gc();
   }

   /**
    * Does one slice of a level load per call and returns the new progress. The range is cut into
    * seven steps of (end - start) / 7, and each branch advances progress by one step after doing
    * its work. If end - start is below 7, step is 0, every staged branch is skipped, and the first
    * call goes straight to the final branch.
    */
   public final int loadLevelStep(int[] stage, int progress, int start, int end) {
      int step = (end - start) / 7;
      if (progress < start + step) {
         // Phase 1 stops the music, frees the previous level and resets the anim flags to the
         // shared set.
         music.close();
         this.releaseLevel();
         resetAnimFlags();
         progress += step;
      } else if (progress < start + step * 2) {
         // Phase 2 reads scene 0 of the area, or scene 7 for area 0 scene 7. Its anims are
         // therefore flagged even when a later scene is the target.
         if (stage[0] == 0 && stage[1] == 7) {
            this.loadScene(stage[0], 7);
         } else {
            this.loadScene(stage[0], 0);
         }

         progress += step;
      } else if (progress < start + step * 3) {
         background.loadLevel(stage[0], stage[1]);
         progress += step;
      } else if (progress < start + step * 4) {
         // Phase 4 reads the target scene when it differs from the phase 2 read, replacing those
         // objects. Otherwise the phase just advances by step / 3 + 1 per call, which takes about
         // three calls.
         if ((stage[0] != 0 || stage[1] != 7) && stage[1] != 0) {
            this.loadScene(stage[0], stage[1]);
            progress += step;
         } else if (progress < start + step * 4) {
            progress += step / 3 + 1;
         } else {
            progress = start + step * 4;
         }
      } else if (progress < start + step * 5) {
         // Phase 5 takes 36 calls: 35 calls that each load one anim index, then one call that
         // resets animLoadIndex and advances.
         if (animLoadIndex < 35) {
            this.loadNextAnim();
            ++animLoadIndex;
         } else {
            animLoadIndex = 0;
            progress += step;
         }
      } else if (progress < start + step * 6) {
         // Phase 6 builds the objects from the scene bytes. Any exception is swallowed and loading
         // continues.
         try {
            this.initObjects();
         } catch (Exception e) {
         }

         progress += step;
      } else if (progress < end) {
         menuIndex = 0;
         menuSelection = this.menuIds[menuIndex];
         this.menuActive = false;
         subMenuIndex = 0;
         subMenuId = this.subMenuIds[subMenuIndex];
         subMenuActive = false;
         comboCount = 0;
         showPanel = false;
         state = 0;
         // The name banner shows only for first scenes. Scene 0 of area a shows banner a + 1, and
         // area 0 scene 7 shows banner 0.
         int mapNumber = 0;
         int showName = 0;
         if (stage[0] == 0) {
            if (stage[1] == 0) {
               mapNumber = stage[0] + 1;
               showName = 1;
            } else if (stage[1] == 7) {
               mapNumber = stage[0];
               showName = 1;
            }
         } else if (stage[1] == 0) {
            mapNumber = stage[0] + 1;
            showName = 1;
         }

         if (showName != 0) {
            this.showMapName(mapNumber);
         }

         progress = end;
         music.play();
      } else {
         ++progress;
      }

      return progress;
   }

   /**
    * Reloads a scene of the loaded level in five steps: objects, tiles, scene script, object init,
    * then a menu reset. Anims and music are left alone. Steps are measured from start, so any
    * start value works.
    */
   public final int reloadLevelStep(int area, int scene, int progress, int start, int end) {
      int step = (end - start) / 5;
      if (progress - start < step) {
         releaseObjects();
         progress += step;
      } else if (progress - start < step * 2) {
         background.loadLevel(area, scene);
         progress += step;
      } else if (progress - start < step * 3) {
         this.loadScene(area, scene);
         progress += step;
      } else if (progress - start < step * 4) {
         this.initObjects();
         progress += step;
      } else if (progress < end) {
         menuIndex = 0;
         menuSelection = this.menuIds[menuIndex];
         this.menuActive = false;
         subMenuIndex = 0;
         subMenuId = this.subMenuIds[subMenuIndex];
         subMenuActive = false;
         comboCount = 0;
         showPanel = false;
         state = 0;
         progress = end;
      } else {
         ++progress;
      }

      return progress;
   }

   public final void paint(Graphics g) {
      switch(state) {
      case 0:
         this.paintGame(g);
         break;
      case 1:
         this.paintPauseMenu(g);
         break;
      case 2:
         this.paintStatusMenu(g);
         break;
      case 3:
         this.paintMap(g);
         break;
      case 4:
         this.paintSplash(g);
         break;
      case 5:
         // A nonzero byte 67 means a save exists, so the prompt is shown. Without one, mode 2
         // starts as soon as the loader is idle.
         if (readBits(67, 1) > 0) {
            GameCanvas.fillScreen(0, g);
            g.setColor(16777215);
            GameCanvas.textRenderer.paintLines(g, 2, -1, 0);
            GameCanvas.drawCenteredMessage(null, 2, 3, g);
            if (GameCanvas.isKeyPressed(131072)) {
               restartRequested = true;
               needsRefresh = true;
               GameLoader.beginMode((byte)3);
            } else if (GameCanvas.isKeyPressed(262144)) {
               GameLoader.beginMode((byte)2);
            }
         } else if (!GameLoader.active) {
            GameLoader.beginMode((byte)2);
         }
         break;
      default:
      }

      // The countdown applies only to area 2 scene 1. It is checked after every screen, so it can
      // pause while another screen is open.
      if (currentStage[0] == 2 && currentStage[1] == 1) {
         updateTimer(g);
      }

   }

   /**
    * Releases and clears the slot holding this instance. Later slots keep their indices, so they
    * stay aligned with objectOffsets.
    */
   public static final void removeObject(GameActor actor) {
      if (actor == null) {
         return;
      }
      for(int i = 0; i < objectTotal; ++i) {
         if (objects[i] != null && objects[i] == actor) {
            objects[i].releaseArrays();
            objects[i] = null;
            return;
         }
      }

   }

   private void paintGame(Graphics g) {
      this.updateObjects();
      this.paintWorld(cameraX, cameraY, g);
      this.paintMapName(g);
      GameCanvas.taskData.drawMessage(g);
      // While a transition, a mission popup or the save prompt is up, the keys that open states 1
      // and 2 are not read.
      if (transitioning || MissionScreen.popupOpen || pauseMenu) {
         if (transitioning) {
            GameCanvas.dialog.paint(g);
         } else if (pauseMenu) {
            // The player is forced to state 0 on every frame the save prompt is open.
            player.setState(0);
            paintSaveDialog(85, 240 - (GameCanvas.textRenderer.getLineStep() * 2 + 32) >> 1, 150, GameCanvas.textRenderer.getLineStep() * 2 + 32, g);
         }
      } else {
         GameCanvas.taskData.checkUnlock();
         GameCanvas.drawCenteredMessage(null, -2, -2, g);
         if (GameCanvas.isKeyPressed(131072)) {
            music.pause();
            this.menuActive = false;
            menuIndex = 0;
            menuSelection = this.menuIds[menuIndex];
            sceneChanged = true;
            state = 1;
         } else if (GameCanvas.isKeyPressed(262144)) {
            music.pause();
            subMenuActive = false;
            subMenuIndex = 0;
            subMenuId = this.subMenuIds[subMenuIndex];
            state = 2;
         }
      }

      if (MissionScreen.popupOpen) {
         player.setState(0);
         // The popup layout depends on whether the current mission's entry contains byte 16 while
         // no message is pending.
         if (GameCanvas.taskData.findByte(MissionScreen.currentMission, (byte)16) != -1 && !MissionScreen.messagePending) {
            GameCanvas.taskData.drawPopup(20, buttonX, 280, buttonWidth, g);
         } else {
            GameCanvas.taskData.drawPopup(30, panelY, 260, panelHeight, g);
         }

         g.setColor(16777215);
         // Closing the popup also refreshes missionList, because the visible entries may have
         // changed.
         if (GameCanvas.isKeyPressed(262144)) {
            MissionScreen.popupOpen = false;
            MissionScreen.messagePending = false;
            this.missionList = GameCanvas.taskData.collectVisible();
         }
      }

   }

   /**
    * Returns to a stopped 60-second countdown. timerRunning must be set again to start it.
    */
   public static final void resetTimer() {
      timerStart = 0L;
      timeLeft = 0L;
      timeLimit = 60L;
      timerRunning = false;
      timerActive = false;
      timerBlink = 0;
      timerText = "00";
   }

   public static final void updateTimer(Graphics g) {
      if (state != 0) {
         // leaving the game screen pauses the countdown
         if (timerActive) {
            timerRunning = true;
            timerActive = false;
            // Keeping the seconds left as the new limit lets the resume branch restart timing from
            // now, so paused time is not counted.
            timeLimit = timeLeft;
         }

      } else if (timerActive) {
         // Example: a limit of 60 and 7500 ms elapsed give 60 - 7 = 53. The integer division drops
         // partial seconds.
         timeLeft = timeLimit - (System.currentTimeMillis() - timerStart) / 1000L;
         if (timeLeft <= 0L) {
            timeLeft = 0L;
            timerActive = false;
            // Mode 10 starts only once, because later frames see timerActive as false.
            if (!GameLoader.active) {
               GameLoader.beginMode((byte)10);
            }
         }

         if (timeLeft < 10L) {
            timerText = new StringBuffer().append("0").append(timeLeft).toString();
         } else {
            timerText = String.valueOf(timeLeft);
         }

         // The text shows while timerBlink is below 5 and is hidden otherwise. At 11 the counter
         // wraps to 0 and is incremented to 1 in the same frame, so after the first pass the text
         // shows for 4 frames out of every 11.
         if (timerBlink < 5) {
            GameCanvas.textRenderer.paintOutlinedLine(g, new StringBuffer().append("00 : ").append(timerText).toString(), 16777215, 16711680, 320 - GameCanvas.textRenderer.getStringWidth(new StringBuffer().append("00 : ").append(timerText).toString()), 32, Graphics.BOTTOM | Graphics.RIGHT, true);
         } else if (timerBlink > 10) {
            timerBlink = 0;
         }

         ++timerBlink;
      } else {
         // A pending start or resume: timing begins now, using the current timeLimit.
         if (timerRunning) {
            timerStart = System.currentTimeMillis();
            timerRunning = false;
            timerActive = true;
         }
      }
   }

   /**
    * Animates the panel, and once panelDone is set draws the prompt and two button labels. Key
    * 131072 saves everything and moves savePoint, while key 262144 just closes the prompt. Both
    * clear pauseMenu, which returns paintGame to its normal input.
    */
   public static final void paintSaveDialog(int x, int y, int width, int height, Graphics g) {
      engine.animatePanel(x, y, width, height, 0, g);
      if (engine.panelDone) {
         GameCanvas.textRenderer.paintOutlinedLine(g, GameCanvas.systemStrings[24], 16768842, 0, x + (width - GameCanvas.textRenderer.getStringWidth(GameCanvas.systemStrings[24])) / 2, y + height / 2 - TextPager.lineHeight, 0, true);
         GameCanvas.textRenderer.paintOutlinedLine(g, GameCanvas.buttonLabels[2], 16768842, 0, x + 16, y + height - 16 - TextPager.lineHeight, 0, true);
         GameCanvas.textRenderer.paintOutlinedLine(g, GameCanvas.buttonLabels[3], 16768842, 0, x + width - 16 - GameCanvas.textRenderer.getStringWidth(GameCanvas.buttonLabels[3]), y + height - 16 - TextPager.lineHeight, 0, true);
         if (GameCanvas.isKeyPressed(131072)) {
            saveAll();
            savePoint.setPosition(9, 0);
            pauseMenu = false;
         } else if (GameCanvas.isKeyPressed(262144)) {
            pauseMenu = false;
         }

      }
   }

   public static final void resetGauge() {
      gaugeValue = 0;
      gaugeFull = false;
      gaugeBlink = 0;
   }

   /**
    * Bar width is gaugeValue * 66 / 100 px, so 100 fills 66 px and 50 fills 33. While the gauge is
    * full, the colour alternates each frame with gaugeBlink's low bit.
    */
   public static final void paintGauge(Graphics g) {
      updateGauge();
      if (gaugeValue > 0) {
         int width = gaugeValue * 66 / 100;
         if (!gaugeFull) {
            g.setClip(8, 62, width, 2);
            g.setColor(16620546);
            g.fillRect(8, 62, width, 2);
         } else {
            g.setClip(8, 62, width, 2);
            g.setColor((gaugeBlink & 1) == 0 ? 16620546 : 16777215);
            g.fillRect(8, 62, width, 2);
         }

      }
   }

   public static final void addGauge(int amount) {
      if (!gaugeFull) {
         gaugeValue += amount;
         if (gaugeValue >= 100) {
            gaugeValue = 100;
         }

      }
   }

   public static final void activateGauge() {
      if (!gaugeFull && gaugeValue >= 100) {
         gaugeFull = true;
         gaugeBlink = 0;
      }
   }

   /**
    * While full, the gauge drains one point per frame, unless upgrade 3 is on. At 0 it leaves the
    * full state, so addGauge can fill it again.
    */
   public static final void updateGauge() {
      if (gaugeFull) {
         if (!upgrades[3]) {
            --gaugeValue;
         }

         ++gaugeBlink;
         if (gaugeValue <= 0) {
            gaugeValue = 0;
            gaugeFull = false;
         }

      }
   }

   /**
    * Crops the bar image by clipping it to stats[6] * 108 / stats[7] px, so 45 out of 90 shows 54
    * px. The bar moves with the HUD jolt offsets, and the panel sprite is drawn when showPanel is
    * set.
    */
   public static final void paintHealthBar(GameActor actor, Graphics g) {
      if (actor != null) {
         int width = actor.stats[6] * 108 / actor.stats[7];
         g.setClip(67 + offsetX, 31 + offsetY, width, 25);
         g.drawImage(GameCanvas.hpBarImage, 67 + offsetX, 31 + offsetY, Graphics.TOP | Graphics.LEFT);
         if (showPanel) {
            panelSprite.draw(0, 0, g);
            panelSprite.updateAi();
         }
      }
   }

   /**
    * Sets how many frames each HUD axis jolts. paintWorld uses these counts up.
    */
   public static final void shakeHud(int durationX, int durationY) {
      shakeTimerX = durationX;
      shakeTimerY = durationY;
   }

   private void paintWorld(int x, int y, Graphics g) {
      background.paint(x, y, g);
      this.paintActors(x, y, g);
      // The HUD is drawn only once initObjects has created hudSprite.
      if (hudSprite != null) {
         if (hudSprite.animId != 0) {
            hudSprite.updateAi();
         }

         // Each frame adds +2 on odd timer values and -2 on even ones. Starting from 3, the offset
         // goes 2, 0, 2 and is then reset to 0 when the timer ends.
         if (shakeTimerY > 0) {
            offsetY += (shakeTimerY % 2 == 1 ? 2 : -2);
            --shakeTimerY;
            if (shakeTimerY <= 0) {
               shakeTimerY = 0;
               offsetY = 0;
            }
         }

         if (shakeTimerX > 0) {
            offsetX += (shakeTimerX % 2 == 1 ? 2 : -2);
            --shakeTimerX;
            if (shakeTimerX <= 0) {
               shakeTimerX = 0;
               offsetX = 0;
            }
         }

         hudSprite.draw(-offsetX, -offsetY, g);
         anims[13].drawPartGroup(110, 24, false, false, 25, g);
         // Each digit of the level, and of stats[0] below, is drawn as part digit + 9 of anims[8],
         // 15 px apart.
         String level = new StringBuffer().append("").append(player.stats[3]).toString();

         for(int i = 0; i < level.length(); ++i) {
            char digit = level.charAt(i);
            anims[8].drawPartGroup(130 + i * 15, 32, false, false, Integer.parseInt(String.valueOf(digit)) + 9, g);
         }

         drawingCounter = true;
         anims[5].drawPartGroup(82, 238, false, false, 19, g);
         anims[13].drawPartGroup(112, 228, false, false, 25, g);
         String score = new StringBuffer().append("").append(stats[0]).toString();

         for(int i = 0; i < score.length(); ++i) {
            char digit = score.charAt(i);
            anims[8].drawPartGroup(134 + i * 15, 236, false, false, Integer.parseInt(String.valueOf(digit)) + 9, g);
         }

         drawingCounter = false;
         paintHealthBar(player, g);
         paintGauge(g);
      }
   }

   /**
    * Returns how far the camera moves this frame toward a goal that is distance px away, where
    * velocity is the player's speed in px. If the goal is within one velocity step, the camera
    * moves the whole way. Otherwise it moves 1, 2 or 4 px for distances under 8, under 32, or
    * beyond, after removing a same-direction velocity, plus the velocity when it points along the
    * move. Examples: 50 and 3 give 47, then 4 + 3 = 7; 20 and 0 give 2; -5 and 2 give -1.
    */
   private static int cameraStep(int distance, int velocity) {
      if (Math.abs(distance) > Math.abs(velocity)) {
         if (velocity != 0 && distance / velocity > 0) {
            distance -= velocity;
         }

         if (distance > 0) {
            if (distance < 8) {
               distance = 1;
            } else if (distance < 32) {
               distance = 2;
            } else {
               distance = 4;
            }

            if (velocity > 0) {
               distance += velocity;
            }
         } else {
            if (distance > -8) {
               distance = -1;
            } else if (distance > -32) {
               distance = -2;
            } else {
               distance = -4;
            }

            if (velocity < 0) {
               distance += velocity;
            }
         }
      }

      return distance;
   }

   /**
    * Aims the view at the midpoint of player and target when a target is set and near, or at the
    * player with GameActor.headOffset and jumpOffset otherwise. It then moves by a snap or an
    * eased step, adds the shake, clamps to the map and refreshes cameraBounds.
    */
   public static final void updateCamera(boolean snap) {
      int dx = -1;
      int dy = -1;
      if (target != null) {
         // Positions are in 1/256 px, so >> 8 gives pixels.
         int distX = player.posX - target.posX >> 8;
         int distY = player.posY - target.posY >> 8;
         if (distX < 0) {
            distX = -distX;
         }

         if (distY < 0) {
            distY = -distY;
         }

         // frame both the player and the target while they are close
         if (distX < 190 && distY <= 200) {
            // dx and dy are offsets from the current camera to the wanted one. A value of -1 means
            // no target framing, and the player-follow branch below then fills them in.
            dx = ((getPlayer().posX + target.posX) / 2 >> 8) - 160 - cameraX - 10;
            int playerY = (getPlayer().posY >> 8) - 136;
            dy = playerY + (GameActor.jumpOffset - cameraY);
         } else {
            dx = -1;
            dy = -1;
         }
      }

      GameActor actor = getPlayer();
      if (dx == -1) {
         int centerX = (actor.posX >> 8) - 160;
         int centerY = (actor.posY >> 8) - 120;
         dx = centerX + (GameActor.headOffset - cameraX);
         dy = centerY + (GameActor.jumpOffset - cameraY);
      }

      // A snap jumps straight to the goal. Otherwise the camera eases with cameraStep, which is
      // skipped entirely while GameActor.cameraMoved is set, and the whole-view shake adds 8 px
      // alternately.
      if (snap) {
         cameraX += dx;
         cameraY += dy;
      } else if (!GameActor.cameraMoved) {
         cameraX += cameraStep(dx, actor.velocityX >> 8);
         cameraY += cameraStep(dy, actor.velocityY >> 8);
         if (shakeY > 0) {
            cameraY += shakeY % 2 != 1 ? -8 : 8;
            --shakeY;
         }

         if (shakeX > 0) {
            cameraX += shakeX % 2 != 1 ? -8 : 8;
            --shakeX;
         }
      }

      // The upper clamp runs last, so on a map smaller than the view the camera ends up negative
      // rather than at 0.
      if (cameraX < 0) {
         cameraX = 0;
      }

      if (cameraX > TileMap.mapWidth * 16 - 320) {
         cameraX = TileMap.mapWidth * 16 - 320;
      }

      if (cameraY < 0) {
         cameraY = 0;
      }

      if (cameraY > TileMap.mapHeight * 16 - 240) {
         cameraY = TileMap.mapHeight * 16 - 240;
      }

      cameraBounds[0] = cameraX - 48;
      cameraBounds[1] = cameraY - 48;
      cameraBounds[2] = cameraX + 320 + 48;
      cameraBounds[3] = cameraY + 240 + 48;
   }

   private void paintPauseMenu(Graphics g) {
      if (this.menuActive) {
         GameCanvas.fillScreen(0, g);
         switch(menuSelection) {
         case 3:
            engine.titleMenu.paintOptions(g);
            break;
         case 4:
            engine.titleMenu.paintHelp(g);
            break;
         default:
         }

         if (GameCanvas.isKeyPressed(262144)) {
            sceneChanged = true;
            this.menuActive = false;
            return;
         }
      } else {
         // The dimmed backdrop is repainted only when sceneChanged is set, which happens on each
         // key press and on each return from a sub-screen. Other frames redraw only the labels
         // over it.
         if (sceneChanged) {
            this.paintMenuBackdrop(g);
            sceneChanged = false;
         }

         engine.titleMenu.paintLabels(this.menuIds, 160, listStartY, lineHeight, menuIndex, g);
         g.setColor(16777215);
         GameCanvas.drawCenteredMessage(null, 4, 6, g);
         // Confirm acts on the highlighted id: 14 resumes play, 9 starts loader mode 2, and 4
         // loads help and opens it. Any other id, which can only be 3, opens its screen.
         if (GameCanvas.isKeyPressed(196640)) {
            sceneChanged = true;
            menuSelection = this.menuIds[menuIndex];
            if (menuSelection == 14) {
               this.menuActive = false;
               menuIndex = 0;
               menuSelection = this.menuIds[menuIndex];
               music.play();
               state = 0;
            } else if (menuSelection == 9) {
               GameLoader.beginMode((byte)2);
            } else if (menuSelection == 4) {
               engine.titleMenu.loadHelp(menuSelection);
               this.menuActive = true;
            } else {
               this.menuActive = true;
            }

            engine.resetFade();
            return;
         }

         if (GameCanvas.isKeyPressed(262144)) {
            this.menuActive = false;
            menuIndex = 0;
            menuSelection = this.menuIds[menuIndex];
            subMenuActive = false;
            subMenuIndex = 0;
            subMenuId = this.subMenuIds[subMenuIndex];
            music.play();
            state = 0;
            return;
         }

         menuIndex = GameCanvas.nextIndex(this.menuIds, menuIndex);
         if (GameCanvas.keysPressed != 0) {
            sceneChanged = true;
         }

         menuSelection = this.menuIds[menuIndex];
      }

   }

   /**
    * Redraws the world, then darkens the menu band with black lines on every second row and
    * column. Solid black bands of height rowY, at least one text line, are filled above and below
    * and edged with grey lines.
    */
   private void paintMenuBackdrop(Graphics g) {
      background.paint(cameraX, cameraY, g);
      this.paintActors(cameraX, cameraY, g);
      g.setClip(0, 0, 320, 240);
      g.setColor(0);

      // darken the menu area with a grid of black lines
      for(int i = 0; i < 161; ++i) {
         g.drawLine(2 * i, rowY, 2 * i, rowY + rowHeight);
      }

      for(int i = 0; i < rowHeight / 2 + 1; ++i) {
         g.drawLine(0, rowY + 2 * i, 320, rowY + 2 * i);
      }

      int bandHeight = rowY;
      if (bandHeight < GameCanvas.textRenderer.getLineStep()) {
         bandHeight = GameCanvas.textRenderer.getLineStep();
      }

      GameCanvas.fillRectColor(g, 0, 0, 0, 320, bandHeight);
      GameCanvas.fillRectColor(g, 0, 0, 240 - bandHeight, 320, bandHeight);
      g.setClip(0, 0, 320, 240);
      g.setColor(4144959);
      g.drawLine(0, bandHeight, 320, bandHeight);
      g.drawLine(0, bandHeight - 2, 320, bandHeight - 2);
      g.drawLine(0, 240 - bandHeight, 320, 240 - bandHeight);
      g.drawLine(0, 240 - bandHeight + 2, 320, 240 - bandHeight + 2);
      g.setColor(10132122);
      g.drawLine(0, bandHeight - 1, 320, bandHeight - 1);
      g.drawLine(0, 240 - bandHeight + 1, 320, 240 - bandHeight + 1);
   }

   /**
    * Draws a panel sized to the place name plus 32 px. The name is in the first colour while
    * getStageStatus is below 2 and in the grey colour when the place is locked.
    */
   private void paintMapLabel(int index, int x, int y, Graphics g) {
      int width = GameCanvas.textRenderer.getStringWidth(placeNames[index]) + 32;
      int height = TextPager.lineHeight + 32;
      engine.drawPanel(x, y, width, height, 0, g);
      int textX = x + 16;
      int textY = y + 16;
      if (this.getStageStatus(index) < 2) {
         g.setColor(16777215);
      } else {
         g.setColor(6381921);
      }

      GameCanvas.textRenderer.paintLineAligned(g, placeNames[index], textX, textY, 0);
   }

   private void paintMap(Graphics g) {
      paintFrame(g, -1);

      for(int i = 0; i < mapLayout.length; ++i) {
         // Labels sit at the layout point shifted by +35, -25, while the cursor part sits at +95,
         // +15.
         this.paintMapLabel(i, mapLayout[i][0] - 60 + 95, mapLayout[i][1] - 40 + 15, g);
      }

      anims[13].drawPartGroup(mapLayout[mapSelection][0] + 95, mapLayout[mapSelection][1] + 15, false, false, 24, g);
      // While a subtitle is up, map navigation is blocked. Once its panel is done, any key closes
      // it.
      if (showSubtitle) {
         engine.animatePanel(320 - GameCanvas.textRenderer.getStringWidth(this.subtitle) - 32 >> 1, 240 - GameCanvas.textRenderer.getLineStep() * 3 >> 1, GameCanvas.textRenderer.getStringWidth(this.subtitle) + 32, GameCanvas.textRenderer.getLineStep() * 3, -1, g);
         if (engine.panelDone) {
            GameCanvas.textRenderer.paintOutlinedLine(g, this.subtitle, 16777215, 0, 160, 120, Graphics.VCENTER | Graphics.HCENTER, true);
            if (GameCanvas.keysPressed != 0) {
               showSubtitle = false;
               engine.resetPanel();
            }
         }
      } else {
         int labelX = mapLayout[mapSelection][0] + 95;
         if (labelX + GameCanvas.textRenderer.getStringWidth(placeNames[mapSelection]) + 32 > 320) {
            GameCanvas.textRenderer.getStringWidth(placeNames[mapSelection]);
         }

         // columns 2 to 5 of the layout hold the neighbour above, below, left and right
         if (GameCanvas.isKeyPressed(4100)) {
            if (mapLayout[mapSelection][2] != -1) {
               mapSelection = mapLayout[mapSelection][2];
               engine.resetPanel();
            }
         } else if (GameCanvas.isKeyPressed(8448)) {
            if (mapLayout[mapSelection][3] != -1) {
               mapSelection = mapLayout[mapSelection][3];
               engine.resetPanel();
            }
         } else if (GameCanvas.isKeyPressed(16400)) {
            if (mapLayout[mapSelection][4] != -1) {
               mapSelection = mapLayout[mapSelection][4];
               engine.resetPanel();
            }
         } else if (GameCanvas.isKeyPressed(32832)) {
            if (mapLayout[mapSelection][5] != -1) {
               mapSelection = mapLayout[mapSelection][5];
               engine.resetPanel();
            }
         } else if (GameCanvas.isKeyPressed(196640)) {
            // Status 0 travels: the destination becomes currentStage, area 0 scene 7 also requests
            // an entrance spawn, and loader mode 3 does the load. Status 1 shows systemStrings[14]
            // and status 2 shows systemStrings[13] instead.
            int status = this.getStageStatus(mapSelection);
            if (status == 0) {
               this.subtitle = null;
               currentStage[0] = mapDestinations[mapSelection][0];
               currentStage[1] = mapDestinations[mapSelection][1];
               if (currentStage[0] == 0 && currentStage[1] == 7) {
                  pendingSpawn = true;
               }

               music.close();
               GameLoader.beginMode((byte)3);
            } else if (status == 1) {
               this.subtitle = GameCanvas.systemStrings[14];
               showSubtitle = true;
               engine.resetPanel();
            } else {
               this.subtitle = GameCanvas.systemStrings[13];
               showSubtitle = true;
               engine.resetPanel();
            }
         } else if (GameCanvas.isKeyPressed(262144)) {
            state = 0;
            music.play();
            engine.resetPanel();
         }
      }

      GameCanvas.drawCenteredMessage(null, 4, 5, g);
   }

   /**
    * Returns 0 when the map can travel to the place, 1 when the player is already there, and 2
    * when it is locked. A different area gives 0. Within the same area, place 0 gives 0 unless the
    * scene is 7, and place 1 gives 0 when the scene is 7. Example: at area 0 scene 7, place 0
    * returns 1 and place 1 returns 0.
    */
   public final int getStageStatus(int index) {
      int status;
      if (currentStage[0] != mapDestinations[index][0]) {
         status = 0;
      } else if (index == 0 && currentStage[1] != mapDestinations[index][1]) {
         status = 0;
      } else if (index == 1 && currentStage[1] == 7) {
         status = 0;
      } else {
         status = 1;
      }

      if (unlocked[index] != 1) {
         status = 2;
      }

      return status;
   }

   public final void unlockStage(int index) {
      unlocked[index] = 1;
   }

   /**
    * Draws the palette as runs of paletteWidths pixels from x, then the same runs in reverse
    * order. With the widths adding up to 59, a line from x 100 covers 100 to 217. It resets the
    * clip on GameCanvas.currentGraphics to the full screen.
    */
   static final void drawGradientLine(int y, int x) {
      int lineX = x;
      GameCanvas.currentGraphics.setClip(0, 0, 320, 240);

      for(int i = 0; i < palette.length; ++i) {
         GameCanvas.currentGraphics.setColor(palette[i]);
         GameCanvas.currentGraphics.drawLine(lineX, y, lineX + paletteWidths[i] - 1, y);
         lineX += paletteWidths[i];
      }

      for(int i = palette.length - 1; i >= 0; --i) {
         GameCanvas.currentGraphics.setColor(palette[i]);
         GameCanvas.currentGraphics.drawLine(lineX, y, lineX + paletteWidths[i] - 1, y);
         lineX += paletteWidths[i];
      }

   }

   /**
    * Builds an actor from an anim slot. x and y are in 1/256 px; the caller's 94720, for instance,
    * is 370 px. An unloaded or out-of-range slot leaves the sprite null.
    */
   public static final GameActor createActor(int animIndex, int action, int type, int x, int y) {
      GameActor actor = new GameActor();
      actor.sprite = getAnim(animIndex);
      actor.setAnimation(action, 0);
      actor.setPosition(x, y);
      actor.flags[3] = true;
      actor.actorType = type;
      return actor;
   }

   /**
    * Fills the screen with 21 bands of 12 px, each band's colour blended by GameCanvas.blendColor
    * at step i of 20, then draws a three-line border. A titleFrame of -1 leaves out the title part
    * of anims[13].
    */
   public static final void paintFrame(Graphics g, int titleFrame) {
      g.setClip(0, 0, 321, 240);

      for(int i = 0; i < 21; ++i) {
         g.setColor(GameCanvas.blendColor(11053224, 2105376, 20, i));
         g.fillRect(3, 3 + 12 * i, 315, 12);
      }

      g.setColor(0);
      g.drawRect(0, 0, 319, 239);
      g.setColor(14671839);
      g.drawRect(1, 1, 317, 237);
      g.setColor(1579032);
      g.drawRect(2, 2, 315, 235);
      if (titleFrame != -1) {
         anims[13].drawPartGroup(160, 0, false, false, titleFrame, g);
      }

   }

   /**
    * Only slot 0 changes a stat. Turning it on multiplies power by 4 and caps it at
    * GameActor.statCaps[0]; turning it off divides by 4 with integer division, so 7 goes to 1 and
    * comes back as 4. The result is written straight into the save image.
    */
   public static final void applyUpgrade(int slot, boolean enabled) {
      switch(slot) {
      case 0:
         if (enabled) {
            player.stats[0] *= 4;
            if (player.stats[0] >= GameActor.statCaps[0]) {
               player.stats[0] = GameActor.statCaps[0];
            }
         } else {
            player.stats[0] /= 4;
         }

         writeBits(player.stats[0], 13, 4);
         break;
      default:
      }

   }

   /**
    * Shows the player's stats in two columns and the four upgrade icons, with the selected icon
    * jittering. Below them it draws either the description panel or a confirm overlay.
    */
   private static void paintUpgrades(Graphics g) {
      paintFrame(g, 26);
      int health = player.stats[6];
      int maxHealth = player.stats[7];
      int power = player.stats[0];
      int guard = player.stats[1];
      int rangeLow = player.stats[4];
      int rangeHigh = player.stats[5];
      int level = player.stats[3];
      int experience = player.stats[2];
      // values holds the rows that show a single number. Rows 0 and 2 are built as health / max
      // and low - high instead, so their -1 entries are never shown.
      int[] values = new int[]{-1, experience, -1, guard, power, level};
      int frame = infoPanel.spriteFrame;
      int x = infoPanel.posX >> 8;
      int y = infoPanel.posY >> 8;
      infoPanel.draw(0, 0, g);
      // The selected slot's overlay uses infoPanel's position, frame and flip flags, so it lines
      // up with the panel.
      if (optionIndex == 0) {
         GameActor.upgradeEffect0.sprite.drawPartGroup(x, y, infoPanel.flags[0], infoPanel.flags[1], frame, g);
      } else if (optionIndex == 1) {
         GameActor.upgradeEffect1.sprite.drawPartGroup(x, y, infoPanel.flags[0], infoPanel.flags[1], frame, g);
      } else if (optionIndex == 2) {
         GameActor.upgradeEffect2.sprite.drawPartGroup(x, y, infoPanel.flags[0], infoPanel.flags[1], frame, g);
      } else if (optionIndex == 3) {
         GameActor.upgradeEffect3.sprite.drawPartGroup(x, y, infoPanel.flags[0], infoPanel.flags[1], frame, g);
      }

      g.setClip(0, 0, 320, 240);

      for(int i = 0; i < optionNames.length; ++i) {
         String name = optionNames[i];
         String value;
         if (i != 0 && i != 2) {
            value = String.valueOf(values[i]);
         } else if (i == 0) {
            value = new StringBuffer().append(health).append(" / ").append(maxHealth).toString();
         } else {
            value = new StringBuffer().append(rangeLow).append(" - ").append(rangeHigh).toString();
         }

         // the last rows go into a second column
         int column = 0;
         int rowShift = 0;
         if (i >= 3) {
            column = 125;
            rowShift = 60;
         }

         // Example: row 4 is drawn at x 143 and y 32 + 80 - 60 = 52, level with row 1.
         GameCanvas.drawOutlinedText(name, 18 + column, 32 + i * 20 - rowShift, 13992247, 0);
         GameCanvas.drawOutlinedText(value, 18 + column + GameCanvas.textRenderer.getStringWidth(new StringBuffer().append(name).append(" ").toString()), 32 + i * 20 - rowShift, 16777215, 0);
      }

      int selected = optionIndex;

      for(int i = 0; i < 4; ++i) {
         anims[13].drawPartGroup(40 + i * 40, 130 + (selected == i ? GameCanvas.randomInRange(-2, 2) : 0), false, false, 20 + i, g);
         if (selected == i) {
            anims[13].drawPartGroup(40 + i * 40 + 10, 130, false, false, 24, g);
         }
      }

      // In the confirm overlay, key 262144 closes it and restores the description. When confirmYes
      // is set, only that exit is offered; otherwise key 131072 starts GameCanvas upload mode 0.
      if (confirmOpen) {
         g.setClip(0, 0, 320, 240);
         if (confirmYes) {
            paintDialogFrame(g, null, -1, 6, GameCanvas.textRenderer.countWrappedLines(new StringBuffer().append(labels[categoryIndices[optionIndex]]).append(labels[30]).toString(), 308));
            GameCanvas.textRenderer.paintLines(g, 2, 16777215, 7820310);
            if (GameCanvas.isKeyPressed(262144)) {
               confirmYes = false;
               confirmOpen = false;
               updateDescription(true);
               return;
            }
         } else {
            paintDialogFrame(g, null, 7, 6, GameCanvas.textRenderer.countWrappedLines(new StringBuffer().append(labels[categoryIndices[optionIndex]]).append(labels[30]).toString(), 308));
            GameCanvas.textRenderer.paintLines(g, 2, 16777215, 7820310);
            if (GameCanvas.isKeyPressed(131072)) {
               GameCanvas.startUploadMode(0);
               return;
            }

            if (GameCanvas.isKeyPressed(262144)) {
               confirmOpen = false;
               updateDescription(true);
               return;
            }
         }
      } else {
         // The description panel animates in first, and input is read only after panelDone is set.
         engine.animatePanel(0, 170, 320, 70, 0, g);
         if (engine.panelDone) {
            GameCanvas.textRenderer.paintScrolling(g, 2, 16777215, 2164480);
            GameCanvas.drawCenteredMessage(null, isUpgradeBought(optionIndex) ? (upgrades[optionIndex] ? 9 : 8) : 7, 6, g);
            if (GameCanvas.isKeyPressed(16400) || GameCanvas.isKeyPressed(32832)) {
               if (GameCanvas.isKeyPressed(16400)) {
                  // (4 + --optionIndex) % 4 wraps 0 round to 3, and the other key wraps 3 round to
                  // 0.
                  optionIndex = (4 + --optionIndex) % 4;
               } else {
                  optionIndex = ++optionIndex % 4;
               }

               updateDescription(true);
               return;
            }

            if (GameCanvas.isKeyPressed(131072)) {
               // A bought slot toggles. The new state is applied to the stats and the byte becomes
               // 2 for on or 1 for off. Turning slot 3 on also fills the gauge.
               if (isUpgradeBought(optionIndex)) {
                  upgrades[optionIndex] = !upgrades[optionIndex];
                  applyUpgrade(optionIndex, upgrades[optionIndex]);
                  if (!upgrades[optionIndex]) {
                     setUpgradeFlag(optionIndex, (byte)1);
                  } else {
                     setUpgradeFlag(optionIndex, (byte)2);
                     if (optionIndex == 3) {
                        gaugeValue = 100;
                     }
                  }

                  updateDescription(true);
                  return;
               }

               // An unbought slot opens the confirm overlay with the slot's label plus labels[30].
               // The text is centred vertically at (240 - lines * lineStep) >> 1.
               GameCanvas.textRenderer.setText(new StringBuffer().append(labels[categoryIndices[optionIndex]]).append(labels[30]).toString(), 6, 240 - GameCanvas.textRenderer.countWrappedLines(new StringBuffer().append(labels[categoryIndices[optionIndex]]).append(labels[30]).toString(), 308) * GameCanvas.textRenderer.getLineStep() >> 1, 308, GameCanvas.textRenderer.countWrappedLines(new StringBuffer().append(labels[categoryIndices[optionIndex]]).append(labels[30]).toString(), 308), false);
               confirmOpen = true;
               return;
            }

            // Leaving resets the selection to slot 0 and returns to the status list.
            if (GameCanvas.isKeyPressed(262144)) {
               optionIndex = 0;
               confirmOpen = false;
               subMenuActive = false;
            }
         }
      }

   }

   /**
    * Sets the wrapped text for the upgrade panel or the shop. Upgrade text is the slot's two
    * labels plus labels[10] when on, labels[9] when bought but off, or labels[8] when not bought.
    * Shop text is labels[12 + slot] for an owned item, otherwise labels[24], the stored price and
    * labels[25]. Upgrade mode also restarts the panel animation.
    */
   public static final void updateDescription(boolean upgradeScreen) {
      if (upgradeScreen) {
         String text = new StringBuffer().append(labels[categoryIndices[optionIndex]]).append(labels[categoryIndices[optionIndex] + 1]).toString();
         String fullText;
         if (isUpgradeBought(optionIndex)) {
            if (upgrades[optionIndex]) {
               fullText = new StringBuffer().append(text).append(labels[10]).toString();
            } else {
               fullText = new StringBuffer().append(text).append(labels[9]).toString();
            }
         } else {
            fullText = new StringBuffer().append(text).append(labels[8]).toString();
         }

         GameCanvas.textRenderer.setWrappedText(fullText, 10, 186, 300, 70 - TextPager.lineHeight - 16);
         engine.resetPanel();
         return;
      }

      String text;
      if ((stats[1] & bitMasks[buttonSelection]) != 0) {
         text = labels[12 + buttonSelection];
      } else {
         text = new StringBuffer().append(labels[24]).append(readBits(53, 4)).append(labels[25]).toString();
      }

      GameCanvas.textRenderer.setWrappedText(text, 10, 195, 300, 45 - TextPager.lineHeight);
   }

   private void paintMissions(Graphics g) {
      paintFrame(g, -1);
      if (missionDetailOpen) {
         GameCanvas.taskData.drawDialog(160, 35 - GameCanvas.textRenderer.getLineStep(), g);
         GameCanvas.drawCenteredMessage(null, -1, 6, g);
         if (GameCanvas.isKeyPressed(262144)) {
            missionDetailOpen = false;
            this.missionList = GameCanvas.taskData.collectVisible();
            return;
         }
      } else {
         GameCanvas.taskData.drawEntryList(this.missionList, 40, 10, 210, GameCanvas.textRenderer.getLineStep() + 5, this.missionIndex, g);
         GameCanvas.drawCenteredMessage(null, 10, 6, g);
         if (this.missionList != null) {
            if (GameCanvas.isKeyPressed(4100)) {
               // Up and down wrap around: with 3 entries, up from 0 goes to 2, and down from 2
               // goes back to 0.
               if (this.missionIndex < 1) {
                  this.missionIndex = this.missionList.length - 1;
               } else {
                  --this.missionIndex;
               }
            } else if (GameCanvas.isKeyPressed(8448)) {
               if (this.missionIndex > this.missionList.length - 2) {
                  this.missionIndex = 0;
               } else {
                  ++this.missionIndex;
               }
            } else if (GameCanvas.isKeyPressed(196640)) {
               // Opening an entry lays out its text in a box below the list and switches to the
               // detail view until key 262144 closes it.
               GameCanvas.taskData.showLabel(this.missionList[this.missionIndex], 20, 35 + (TextPager.lineHeight >> 1), 280, 100 - GameCanvas.textRenderer.getLineStep() * 2 - (TextPager.lineHeight >> 1));
               missionDetailOpen = true;
            }
         }

         if (GameCanvas.isKeyPressed(262144)) {
            subMenuActive = false;
            this.missionIndex = 0;
         }
      }

   }

   /**
    * Draws the owned items at their slots, the cursor and the bottom bar. It then runs either the
    * buy overlay or cursor movement and selection.
    */
   private static void paintShop(Graphics g) {
      paintFrame(g, -1);
      if (anims[13] != null) {
         anims[13].drawPartGroup(160, 108, false, false, 19, g);
      }

      for(int i = 0; i < 12; ++i) {
         if ((stats[1] & bitMasks[i]) != 0) {
            anims[5].drawPartGroup(buttonPositions[i << 1] + 40, buttonPositions[(i << 1) + 1] - 42, false, false, 1 + i, g);
         }
      }

      cursorSprite.draw(0, 0, g);
      paintBottomBar(g, 45);
      if (confirmOpen) {
         // The price is read from bytes 53 to 56 each time, so it follows the last saveNextPrice.
         // With too little, key 131072 starts upload mode 1 and key 262144 closes the overlay.
         if (stats[0] >= readBits(53, 4)) {
            paintDialogFrame(g, null, 2, 3, GameCanvas.textRenderer.countWrappedLines(labels[26], 308));
            GameCanvas.textRenderer.paintLines(g, 2, 16777215, 7820310);
            if (GameCanvas.isKeyPressed(131072)) {
               // Buying spends the price, then addStat sets the item bit, applies its stat bonus
               // and writes the next price.
               stats[0] -= readBits(53, 4);
               addStat(1, bitMasks[buttonSelection]);
               updateDescription(false);
               confirmOpen = false;
               return;
            }

            if (GameCanvas.isKeyPressed(262144)) {
               confirmOpen = false;
               updateDescription(false);
               return;
            }
         } else {
            paintDialogFrame(g, null, 7, 6, GameCanvas.textRenderer.countWrappedLines(new StringBuffer().append(labels[27]).append(labels[28]).append(labels[29]).toString(), 308));
            GameCanvas.textRenderer.paintLines(g, 2, 16777215, 7820310);
            if (GameCanvas.isKeyPressed(262144)) {
               updateDescription(false);
               confirmOpen = false;
               return;
            }

            if (GameCanvas.isKeyPressed(131072)) {
               GameCanvas.startUploadMode(1);
               return;
            }
         }
      } else {
         GameCanvas.textRenderer.paintScrolling(g, 2, 16747017, 2164480);
         GameCanvas.drawCenteredMessage(null, (stats[1] & bitMasks[buttonSelection]) != 0 ? -1 : 12, 6, g);
         // 61780 is the OR of the four direction masks 4100, 8448, 16400 and 32832. The cursor is
         // repositioned on any of them, even when lockMasks blocks the move.
         if (GameCanvas.isKeyPressed(61780)) {
            // lockMasks holds the keys that may leave each slot
            if (GameCanvas.isKeyPressed(lockMasks[buttonSelection])) {
               // 20500 is 4100 | 16400 and 41280 is 8448 | 32832. Without bit 0 in the slot's
               // mask, 16400 steps forward, 4100 back, 32832 back and 8448 forward. With bit 0
               // set, the first pair always steps back and the second always forward. Example:
               // slot 0 has mask 32833, so only 32832 moves it, forward to slot 1.
               if (GameCanvas.isKeyPressed(20500)) {
                  if ((lockMasks[buttonSelection] & 1) == 0 && !GameCanvas.isKeyPressed(4100)) {
                     ++buttonSelection;
                     if (buttonSelection >= 11) {
                        buttonSelection = 11;
                     }
                  } else {
                     --buttonSelection;
                     if (buttonSelection < 0) {
                        buttonSelection = 0;
                     }
                  }
               } else if (GameCanvas.isKeyPressed(41280)) {
                  if ((lockMasks[buttonSelection] & 1) == 0 && !GameCanvas.isKeyPressed(8448)) {
                     --buttonSelection;
                     if (buttonSelection < 0) {
                        buttonSelection = 0;
                     }
                  } else {
                     ++buttonSelection;
                     if (buttonSelection >= 11) {
                        buttonSelection = 11;
                     }
                  }
               }

               updateDescription(false);
            }

            cursorSprite.setPosition(buttonPositions[buttonSelection << 1] + 40 << 8, buttonPositions[(buttonSelection << 1) + 1] - 42 << 8);
            return;
         }

         // Confirm on an owned slot does nothing. On an unowned slot it prepares either the buy
         // text or the not-enough text and opens the overlay.
         if (GameCanvas.isKeyPressed(196640)) {
            if ((stats[1] & bitMasks[buttonSelection]) == 0) {
               if (stats[0] >= readBits(53, 4)) {
                  GameCanvas.textRenderer.setText(labels[26], 6, 240 - GameCanvas.textRenderer.countWrappedLines(labels[26], 308) * GameCanvas.textRenderer.getLineStep() >> 1, 308, GameCanvas.textRenderer.countWrappedLines(labels[26], 308), false);
               } else {
                  GameCanvas.textRenderer.setText(new StringBuffer().append(labels[27]).append(labels[28]).append(labels[29]).toString(), 6, 240 - GameCanvas.textRenderer.countWrappedLines(new StringBuffer().append(labels[27]).append(labels[28]).append(labels[29]).toString(), 308) * GameCanvas.textRenderer.getLineStep() >> 1, 308, GameCanvas.textRenderer.countWrappedLines(new StringBuffer().append(labels[27]).append(labels[28]).append(labels[29]).toString(), 308), false);
               }

               confirmOpen = true;
               return;
            }
         } else if (GameCanvas.isKeyPressed(262144)) {
            buttonSelection = 0;
            subMenuActive = false;
         }
      }

   }

   /**
    * Linear search over the 12 masks. Returns -1 unless mask equals exactly one of them.
    */
   public static final int indexOfMask(int mask) {
      for(int i = 0; i < 12; ++i) {
         if (bitMasks[i] == mask) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Covers the whole screen with a pattern of black lines two pixels apart, then draws an
    * optional centred title. It also draws optional left and right labels from
    * GameCanvas.buttonLabels, where -1 leaves a label out.
    */
   public static final void paintDialogFrame(Graphics g, String title, int leftLabel, int rightLabel, int lineCount) {
      g.setClip(0, 0, 320, 240);
      g.setColor(0);

      for(int i = 0; i < 161; ++i) {
         g.drawLine(2 * i, 0, 2 * i, 240);
      }

      for(int i = 0; i < 121; ++i) {
         g.drawLine(0, 2 * i, 320, 2 * i);
      }

      g.setClip(0, 0, 320, 240);
      g.setColor(4144959);
      g.drawLine(0, 0, 320, 0);
      g.drawLine(0, -2, 320, -2);
      g.drawLine(0, 240, 320, 240);
      g.drawLine(0, 242, 320, 242);
      g.setColor(10132122);
      g.drawLine(0, -1, 320, -1);
      g.drawLine(0, 241, 320, 241);
      if (title != null) {
         GameCanvas.textRenderer.paintOutlinedLine(g, title, 16777215, 7820310, 320 - GameCanvas.textRenderer.getStringWidth(title) >> 1, TextPager.lineHeight >> 1, 0, false);
      }

      if (leftLabel != -1) {
         GameCanvas.textRenderer.paintOutlinedLine(g, GameCanvas.buttonLabels[leftLabel], 16777215, 7820310, 4, 240 - TextPager.lineHeight, 0, false);
      }

      if (rightLabel != -1) {
         GameCanvas.textRenderer.paintOutlinedLine(g, GameCanvas.buttonLabels[rightLabel], 16777215, 7820310, 320 - GameCanvas.textRenderer.getStringWidth(GameCanvas.buttonLabels[rightLabel]) - 4, 240 - TextPager.lineHeight, 0, false);
      }

   }

   /**
    * Draws two separator lines with gradient strips: one at the top of the bottom band and one a
    * text line above the bottom. drawGradientLine resets the clip to the full screen, so the
    * strips are not limited to the band.
    */
   public static final void paintBottomBar(Graphics g, int height) {
      g.setClip(0, 240 - height, 320, height);
      g.setColor(4472090);
      g.drawLine(10, 240 - height, 310, 240 - height);
      drawGradientLine(240 - height, 100);
      if (subMenuId == 12) {
         g.drawLine(10, 240 - TextPager.lineHeight, 310, 240 - TextPager.lineHeight);
         drawGradientLine(240 - TextPager.lineHeight, 100);
         return;
      }

      g.drawLine(10, 240 - TextPager.lineHeight, 310, 240 - TextPager.lineHeight);
      drawGradientLine(240 - TextPager.lineHeight, 100);
   }

   private static void paintSubMenu(Graphics g) {
      paintFrame(g, -1);

      // The entries and the cursor are drawn only while anims[14] is loaded.
      for(int i = 0; i < 3; ++i) {
         if (anims[14] != null) {
            anims[14].drawPartGroup(160, 115 + i * 24, false, false, i, g);
            if (i == subMenuIndex) {
               anims[13].drawPartGroup(205, 115 + i * 24 + 8, false, false, 24, g);
            }
         }
      }

      // scoreDisplay is created on first use and kept until releaseObjects drops it.
      if (scoreDisplay == null) {
         scoreDisplay = createActor(5, 17, 5, 31232, 21760);
      }

      scoreDisplay.draw(0, 0, g);
      anims[13].drawPartGroup(155, 78, false, false, 25, g);
      String score = new StringBuffer().append("").append(stats[0]).toString();

      for(int i = 0; i < score.length(); ++i) {
         char digit = score.charAt(i);
         anims[8].drawPartGroup(185 + i * 15, 85, false, false, Integer.parseInt(String.valueOf(digit)) + 9, g);
      }

   }

   /**
    * Clears the screen each frame, then draws the active sub-screen, or the list of the three ids
    * in subMenuIds when none is active.
    */
   private void paintStatusMenu(Graphics g) {
      GameCanvas.fillScreen(0, g);
      if (subMenuActive) {
         switch(subMenuId) {
         case 10:
            paintUpgrades(g);
            break;
         case 11:
            this.paintMissions(g);
            break;
         case 12:
            paintShop(g);
            break;
         default:
         }

         return;
      }

      paintSubMenu(g);
      g.setColor(16777215);
      GameCanvas.drawCenteredMessage(null, 4, 6, g);
      // Opening a screen resets it first: missions refresh their list, upgrades start at slot 0
      // with its description, and the shop moves the cursor to slot 0.
      if (GameCanvas.isKeyPressed(196640)) {
         subMenuId = this.subMenuIds[subMenuIndex];
         if (subMenuId == 11) {
            this.missionList = GameCanvas.taskData.collectVisible();
         } else if (subMenuId == 10) {
            optionIndex = 0;
            updateDescription(true);
         } else if (subMenuId == 12) {
            buttonSelection = 0;
            cursorSprite.setPosition(buttonPositions[buttonSelection << 1] + 40 << 8, buttonPositions[(buttonSelection << 1) + 1] - 42 << 8);
            updateDescription(false);
         }

         subMenuActive = true;
      } else if (GameCanvas.isKeyPressed(262144)) {
         subMenuActive = false;
         subMenuIndex = 0;
         subMenuId = this.subMenuIds[subMenuIndex];
         music.play();
         state = 0;
      }

      // The index still moves on the frame the menu is left, because nextIndex runs after the key
      // checks.
      subMenuIndex = GameCanvas.nextIndex(this.subMenuIds, subMenuIndex);
      subMenuId = this.subMenuIds[subMenuIndex];
   }

   /**
    * True when the actor's current spriteFrame is 30, 33, 34, 38, 39, 40 or 42.
    */
   public static final boolean isSpecialFrame(GameActor actor) {
      int frame;
      if ((frame = actor.spriteFrame) != 30 && frame != 33 && frame != 34 && frame != 38 && frame != 39 && frame != 40 && frame != 42) {
         return false;
      }

      return true;
   }

   /**
    * Runs the same frame test as isSpecialFrame.
    */
   public static final boolean hasSpecialFrame(GameActor actor) {
      int frame;
      if ((frame = actor.spriteFrame) != 30 && frame != 33 && frame != 34 && frame != 38 && frame != 39 && frame != 40 && frame != 42) {
         return false;
      }

      return true;
   }

   // keeps drawOrder sorted by depth
   private static void insertSorted(GameActor actor) {
      // Finds the first entry whose spawnLayer is not below the actor's and shifts the rest right,
      // so among equal layers the newest entry is drawn first. Example: layers 1, 2, 2, 3 plus a
      // new 2 become 1, 2 (new), 2, 2, 3. This needs at most objectTotal inserts per frame.
      int index;
      for(index = 0; index < drawCount && drawOrder[index].spawnLayer < actor.spawnLayer; ++index) {
      }

      for(int i = drawCount; i > index; --i) {
         drawOrder[i] = drawOrder[i - 1];
      }

      drawOrder[index] = actor;
      ++drawCount;
   }

   /**
    * Draws in layers: visible objects and all type 4 objects in spawnLayer order, then every
    * effect, then every sprite, and finally the combo counter on top.
    */
   private void paintActors(int x, int y, Graphics g) {
      drawCount = 0;

      for(int i = 0; i < objectTotal; ++i) {
         GameActor actor;
         if (objects[i] != null && ((actor = objects[i]).isNearPlayer(cameraX, cameraY, 320, 240) || actor.actorType == 4)) {
            insertSorted(actor);
         }
      }

      for(int i = 0; i < drawCount; ++i) {
         drawOrder[i].draw(cameraX, cameraY, g);
      }

      for(int i = 0; i < 10; ++i) {
         if (effects[i] != null) {
            effects[i].draw(cameraX, cameraY, g);
         }
      }

      for(int i = 0; i < 50; ++i) {
         if (sprites[i] != null) {
            sprites[i].draw(cameraX, cameraY, g);
         }
      }

      // The counter appears from a combo of 2. Its digits are right-aligned to the left of the
      // indicator, 24 px apart, so 12 puts '1' at x - 54 and '2' at x - 30. They jitter by up to 5
      // px while a chain attack is on.
      if (comboCount > 1) {
         char[] digits = new StringBuffer().append("").append(comboCount).toString().toCharArray();
         int length = digits.length;

         for(int i = 0; i < length; ++i) {
            int digit = Integer.parseInt(String.valueOf(digits[i]));
            comboIndicator.sprite.drawPartGroup((comboIndicator.posX >> 8) - 6 - (length - i) * 24, (comboIndicator.posY >> 8) + 8 + (GameActor.isChainAttackState() ? GameCanvas.randomInRange(-5, 5) : 0), false, false, digit + 27, g);
         }

         comboIndicator.draw(0, 0, g);
      }

   }

   /**
    * Objects update from the last index down. Type 4 updates even off screen, and a player outside
    * the view starts mode 10 once. While MissionScreen.popupOpen is set, objects are frozen and
    * the player's animation is reset.
    */
   private void updateObjects() {
      if (!MissionScreen.popupOpen) {
         for(int i = objectTotal - 1; i >= 0; --i) {
            GameActor actor;
            if ((actor = objects[i]) != null) {
               if (actor.isNearPlayer(cameraX, cameraY, 320, 240)) {
                  actor.updateAi();
               } else if (actor.actorType == 4) {
                  actor.updateAi();
               } else if (actor == player && !GameLoader.active) {
                  GameLoader.beginMode((byte)10);
               }
            }
         }
      } else if (player.animId != 0) {
         GameActor.queuedState = 0;
         GameActor.activeState = 0;
         player.animId = 0;
      }

      for(int i = 0; i < 10; ++i) {
         if (effects[i] != null) {
            effects[i].updateAi();
         }
      }

      for(int i = 0; i < 50; ++i) {
         if (sprites[i] != null) {
            sprites[i].updateAi();
         }
      }

      if (comboCount != 0 && comboIndicator != null) {
         comboIndicator.updateAi();
      }

      // The camera snaps while the loader is active and eases otherwise.
      updateCamera(GameLoader.active);
   }

   public static final GameActor getPlayer() {
      return player;
   }

   public static final void resetAnimFlags() {
      // Must run after initAnims, which allocates animLoaded.
      for(int i = 0; i < 35; ++i) {
         animLoaded[i] = 0;
      }

      // animations that every level needs
      animLoaded[6] = 1;
      animLoaded[8] = 1;
      animLoaded[9] = 1;
      animLoaded[10] = 1;
      animLoaded[11] = 1;
      animLoaded[34] = 1;
      animLoaded[32] = 1;
      animLoaded[5] = 1;
      animLoaded[13] = 1;
      animLoaded[14] = 1;
   }

   /**
    * Keeps an existing flag array but allocates a fresh, empty anims array, dropping the
    * references to any loaded anims.
    */
   public static final void initAnims() {
      if (animLoaded == null) {
         animLoaded = new int[35];
      }

      anims = new SpriteAnimation[35];
   }

   /**
    * Returns the slot, which is null while it is unloaded. An index outside 0 to 34 prints an
    * error and gives null.
    */
   public static final SpriteAnimation getAnim(int index) {
      if (index < 35 && index >= 0) {
         return anims[index];
      }

      System.out.println(new StringBuffer().append("ERROR : anim index [").append(index).append("] is out of range").toString());
      return null;
   }

   /**
    * Loads the anim at animLoadIndex if it is flagged and not yet loaded. A failed load leaves the
    * new SpriteAnimation in the slot, so the load is not retried. The slash animation is loaded
    * once, deferred, with a separate image variant, and no release method here clears it.
    */
   public final void loadNextAnim() {
      if (animLoaded[animLoadIndex] != 0 && anims[animLoadIndex] == null) {
         try {
            anims[animLoadIndex] = new SpriteAnimation();
            anims[animLoadIndex].load(animPaths[animLoadIndex]);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      if (slashAnim == null) {
         slashAnim = new SpriteAnimation();
         slashAnim.deferLoad = true;

         try {
            slashAnim.load("/anim/Slash.bin");
            slashAnim.loadImageVariant("/anim/kubaSlash.seed", 0);
         } catch (Exception e) {
         }
      }
   }

   /**
    * Needs the scene bytes and offsets from readScene and releases them at the end, so each read
    * scene is initialised once.
    */
   public final void initObjects() {
      for(int i = 0; i < objectTotal; ++i) {
         GameActor actor;
         if ((actor = objects[i]) != null) {
            // The HUD and menu actors are created only when the scene has a player object.
            if (actor == player) {
               GameActor.upgradeEffect1 = createActor(9, 0, 9, 0, 0);
               GameActor.upgradeEffect0 = createActor(10, 0, 10, 0, 0);
               GameActor.upgradeEffect2 = createActor(11, 0, 11, 0, 0);
               GameActor.upgradeEffect3 = createActor(34, 0, 34, 0, 0);
               comboIndicator = createActor(8, 5, 8, 94720, 30720);
               hudSprite = createActor(8, 0, 8, 1024, 1024);
               infoPanel = createActor(0, 0, 0, 66560, 30720);
               panelSprite = createActor(8, 6, 8, 0, 0);
               cursorSprite = createActor(13, 12, 13, buttonPositions[0] << 8, buttonPositions[1] << 8);
            }

            actor.resetState();
            actor.initFromData(sceneData, objectOffsets[i]);
            // Actors of these types run checkTileVertical(1, true) once at spawn.
            if (actor.actorType == 0 || actor.actorType == 3 || actor.actorType == 15 || actor.actorType == 1 || actor.actorType == 5 && (actor.animId == 23 || actor.animId == 13)) {
               actor.checkTileVertical(1, true);
            }

            // A type 29 actor with animId 1 and flag 2 set is dropped from the scene.
            if (actor.actorType == 29 && actor.animId == 1 && actor.flags[2]) {
               objects[i] = null;
            }
         }
      }

      releaseSceneData();
      // Outside area 0 scene 7, the entrance is the type 2 actor whose script[3] is one more than
      // the current scene. Going back from scene 3 to scene 2 therefore places the player on the
      // one with script[3] equal to 3. Setting i to objects.length ends the loop at the first
      // match.
      if (pendingSpawn) {
         // place the player on the entrance that matches the stage it came from
         for(int i = 0; i < objects.length; ++i) {
            GameActor actor;
            if ((actor = objects[i]) != null) {
               if (currentStage[0] == 0 && currentStage[1] == 7) {
                  if (actor.actorType == 2 && actor.script[0] == 0 && actor.script[1] == 2) {
                     player.posX = actor.posX;
                     player.posY = actor.posY;
                     player.flags[0] = true;
                     actor.awaitingTriggerFlag = false;
                     actor.triggerArmed = false;
                     pendingSpawn = false;
                     i = objects.length;
                  }
               } else if (actor.actorType == 2 && actor.script[0] == 0 && actor.script[1] == 0 && actor.script[3] - currentStage[1] == 1) {
                  player.posX = actor.posX;
                  player.posY = actor.posY;
                  player.flags[0] = true;
                  actor.awaitingTriggerFlag = false;
                  actor.triggerArmed = false;
                  pendingSpawn = false;
                  i = objects.length;
               }
            }
         }
      }

      // The camera starts with the player at 160, 120 in the view, clamped to the map.
      this.centerCamera(player.posX, player.posY, 160, 120);
      target = null;
      player.applyVelocity(true);
      System.gc();
   }

   /**
    * Drops every loaded anim and its image, including the shared ones that releaseLevel keeps.
    */
   public static final void releaseAnims() {
      if (anims != null) {
         for(int i = 0; i < anims.length; ++i) {
            if (anims[i] != null) {
               anims[i].image = null;
               anims[i] = null;
            }
         }
      }

   }

   /**
    * Frees all anims except indices 0, 5, 6, 8 to 12, 19, 20, 32 and 34, then the tiles and
    * objects. Indices 13 and 14 are freed here although resetAnimFlags marks them, so loadNextAnim
    * reads them again for the next level.
    */
   public final void releaseLevel() {
      if (anims != null) {
         for(int i = 0; i < anims.length; ++i) {
            // animations shared by all levels stay loaded
            if (anims[i] != null && i != 19 && i != 20 && i != 12 && i != 0 && i != 8 && i != 6 && i != 9 && i != 10 && i != 11 && i != 34 && i != 5 && i != 32) {
               anims[i].image = null;
               anims[i] = null;
            }
         }
      }

      background.unload();
      releaseObjects();
   }

   /**
    * Copies the player's stats out through GameActor.transferStats before the player reference is
    * dropped. It then releases the objects, draw list, score display, actor statics, tiles, scene
    * bytes and both pools.
    */
   public static final void releaseObjects() {
      if (player != null) {
         GameActor.transferStats(true, player);
      }

      if (objects != null) {
         for(int i = 0; i < objectTotal; ++i) {
            if (objects[i] != null) {
               objects[i].releaseArrays();
               objects[i] = null;
            }
         }

         objects = null;
      }

      if (drawOrder != null) {
         for(int i = 0; i < drawOrder.length; ++i) {
            if (drawOrder[i] != null) {
               drawOrder[i] = null;
            }
         }

         drawOrder = null;
      }

      if (scoreDisplay != null) {
         scoreDisplay.releaseArrays();
         scoreDisplay = null;
      }

      player = null;
      comboIndicator = null;
      GameActor.resetStatics();
      background.releaseTiles();
      clearSceneData();
      clearSprites();
      clearEffects();
      System.gc();
   }

   /**
    * Places the view so that point x, y in 1/256 px sits at anchorX, anchorY on screen, clamped
    * like updateCamera.
    */
   public final void centerCamera(int x, int y, int anchorX, int anchorY) {
      int left = (x >> 8) - anchorX;
      int top = (y >> 8) - anchorY;
      if (left < 0) {
         left = 0;
      }

      if (left > TileMap.mapWidth * 16 - 320) {
         left = TileMap.mapWidth * 16 - 320;
      }

      if (top < 0) {
         top = 0;
      }

      if (top > TileMap.mapHeight * 16 - 240) {
         top = TileMap.mapHeight * 16 - 240;
      }

      cameraX = left;
      cameraY = top;
   }

   /**
    * Going to a lower scene in the same area asks initObjects to place the player on the matching
    * entrance. A negative area or scene keeps the current stage, and loader mode 7 does the load.
    */
   public static final void changeStage(int area, int scene) {
      if (area == currentStage[0]) {
         if (scene < currentStage[1]) {
            pendingSpawn = true;
         } else {
            pendingSpawn = false;
         }
      } else {
         pendingSpawn = false;
      }

      if (area >= 0 && scene >= 0) {
         currentStage[0] = area;
         currentStage[1] = scene;
      }

      GameLoader.beginMode((byte)7);
   }

   /**
    * Loads banner number N and starts it just off the right edge, vertically centred, moving 40 px
    * per frame.
    */
   public final void showMapName(int number) {
      try {
         this.mapImage = GameCanvas.loadSeedImage(new StringBuffer().append("/surface/mapname/").append(number).append(".seed").toString());
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.mapSpeed = 40;
      this.mapX = 320;
      this.mapY = 240 - this.mapImage.getHeight() >> 1;
      this.mapPhase = 0;
      this.mapTimer = 0;
      mapTransition = true;
   }

   public final void paintMapName(Graphics g) {
      if (mapTransition) {
         if (GameLoader.active) {
            return;
         }

         if (this.mapImage != null) {
            g.setClip(this.mapX, this.mapY, this.mapImage.getWidth(), this.mapImage.getHeight());
            g.drawImage(this.mapImage, this.mapX, this.mapY, 0);
            // slide in, shake briefly, then slide out to the left
            switch(this.mapPhase) {
            case 0:
               // Example: a 200 px banner centres at 60, so from 320 it moves to 280, 240 and so
               // on down to 80, then snaps to 60.
               if (this.mapX - this.mapSpeed > 320 - this.mapImage.getWidth() >> 1) {
                  this.mapX -= this.mapSpeed;
                  return;
               }

               this.mapX = 320 - this.mapImage.getWidth() >> 1;
               ++this.mapPhase;
               return;
            case 1:
               // Frames 0 to 5 of this phase bounce the banner 5 px up and down, frames 6 to 20
               // hold it centred, and frame 21 moves on to the next phase.
               if (this.mapTimer > 20) {
                  ++this.mapPhase;
                  this.mapTimer = 0;
                  return;
               }

               if (this.mapTimer <= 5) {
                  if (this.mapTimer % 2 == 0) {
                     this.mapY += 5;
                  } else {
                     this.mapY -= 5;
                  }

                  ++this.mapTimer;
                  return;
               }

               this.mapY = 240 - this.mapImage.getHeight() >> 1;
               ++this.mapTimer;
               return;
            case 2:
               // The banner slides left until it is past the left edge, then the transition ends
               // and the state is rewound.
               if (this.mapX >= 0 - this.mapImage.getWidth()) {
                  this.mapX -= this.mapSpeed;
                  return;
               }

               mapTransition = false;
               this.mapX = 320;
               this.mapPhase = 0;
               this.mapTimer = 0;
               break;
            default:
            }
         }
      }

   }

   /**
    * Loads four splash images and four text pages. The text sits below the first image, at twice
    * splashY plus the image height, and reaches down to one line above the bottom. Image 0 must
    * load, since its size sets the text box.
    */
   public final void initSplash() {
      this.splashIndex = 0;
      this.splashImages = new Image[4];

      for(int i = 0; i < this.splashImages.length; ++i) {
         try {
            this.splashImages[i] = GameCanvas.loadSeedImage(new StringBuffer().append("/surface/").append(i).append(".seed").toString());
         } catch (Exception e) {
         }
      }

      this.splashLines = GameCanvas.dataFile.readStrings("splash.dat", 4);
      this.splashTick = 0;
      GameCanvas.textRenderer.setWrappedText(this.splashLines[this.splashIndex], 320 - this.splashImages[0].getWidth() >> 1, this.splashY * 2 + this.splashImages[0].getHeight(), this.splashImages[0].getWidth(), 240 - (this.splashY * 2 + this.splashImages[0].getHeight() + TextPager.lineHeight));
   }

   /**
    * Advances the page without a bound check. paintSplash starts loader mode 6 instead of 5 on
    * page 3, the last one.
    */
   public final void nextSplash() {
      ++this.splashIndex;
      this.splashTick = 0;
      GameCanvas.textRenderer.setWrappedText(this.splashLines[this.splashIndex], 320 - this.splashImages[0].getWidth() >> 1, this.splashY * 2 + this.splashImages[0].getHeight(), this.splashImages[0].getWidth(), 240 - (this.splashY * 2 + this.splashImages[0].getHeight() + TextPager.lineHeight));
   }

   private void paintSplash(Graphics g) {
      GameCanvas.fillScreen(0, g);
      g.drawImage(this.splashImages[this.splashIndex], 160, this.splashY, Graphics.TOP | Graphics.HCENTER);
      g.setColor(16777215);
      GameCanvas.textRenderer.paintScrolling(g, 2, -1, -1);
      // The arrow steps 0, 1 and 2 px right in turn with splashTick.
      GameCanvas.drawArrow(300 + this.splashTick % 3, 220, 3);
      if (!GameLoader.active) {
         // Key 8448 speeds the text up, and it slows again once no key is held.
         if (GameCanvas.isKeyPressed(8448)) {
            GameCanvas.textRenderer.setFastScroll();
         } else if (GameCanvas.keysDown == 0) {
            GameCanvas.textRenderer.clearFastScroll();
         }

         if (GameCanvas.isKeyPressed(262144)) {
            if (this.splashIndex < 3) {
               GameLoader.beginMode((byte)5);
            } else {
               GameLoader.beginMode((byte)6);
            }
         }
      }

      ++this.splashTick;
   }

   /**
    * Drops the splash images and text pages so they can be collected.
    */
   public final void releaseSplash() {
      if (this.splashImages != null) {
         for(int i = 0; i < this.splashImages.length; ++i) {
            if (this.splashImages[i] != null) {
               this.splashImages[i] = null;
            }
         }
      }

      this.splashImages = null;
      this.splashTick = 0;
      if (this.splashLines != null) {
         for(int i = 0; i < this.splashLines.length; ++i) {
            this.splashLines[i] = null;
         }

         this.splashLines = null;
      }

      System.gc();
   }

   /**
    * Opens /scene/<area>/c<scene>.script and parses it. A failure prints a stack trace and leaves
    * the previous scene fields in place.
    */
   public final void loadScene(int area, int scene) {
      try {
         this.readScene(GameCanvas.dataFile.open(new StringBuffer().append("/scene/").append(area).append("/c").append(scene).append(".script").toString(), true));
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The script starts with a 2-byte object count. Each record starts with a 2-byte length that
    * does not include itself, and the record's byte at offset 2 is the anim index used by
    * markSceneAnims, with 0 marking the player. Example: a record at offset 2 with length 10 puts
    * the next record at offset 14.
    */
   private void readScene(int length) throws Exception {
      sceneData = new byte[length];
      GameCanvas.dataFile.readBytes(sceneData, 0, length);
      objectTotal = ResourceReader.readUnsignedShort(sceneData, 0);
      objectOffsets = new int[objectTotal];
      objects = new GameActor[objectTotal];
      drawOrder = new GameActor[objectTotal];
      spawnCursor = 0;
      int offset = 2;

      for(int i = 0; i < objectTotal; ++i) {
         objectOffsets[i] = offset;
         objects[i] = new GameActor();
         // the object whose type byte is 0 is the player
         if (sceneData[offset + 2] == 0) {
            player = objects[i];
         }

         offset += 2 + ResourceReader.readUnsignedShort(sceneData, offset);
      }

      this.markSceneAnims();
      GameCanvas.dataFile.closeStream();
   }

   /**
    * Also zeroes objectTotal. releaseSceneData keeps the count, because the objects array still
    * has that many slots after init.
    */
   public static final void clearSceneData() {
      objectTotal = 0;
      objectOffsets = null;
      sceneData = null;
   }

   public static final void releaseSceneData() {
      objectOffsets = null;
      sceneData = null;
   }

   /**
    * Flags the anim of each object so the anim phase of loadLevelStep loads it. Flags set by
    * earlier reads are kept.
    */
   public final void markSceneAnims() {
      for(int i = 0; i < objectTotal; ++i) {
         animLoaded[sceneData[objectOffsets[i] + 2]] = 1;
      }

   }

   /**
    * Returns the last entry whose animIndex equals id, or null if there is none.
    */
   public static final SpriteAnimation findAnim(int id, SpriteAnimation[] list) {
      SpriteAnimation found = null;

      for(int i = 0; i < list.length; ++i) {
         if (list[i] != null && id == list[i].animIndex) {
            found = list[i];
         }
      }

      return found;
   }
}
