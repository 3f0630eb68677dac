/*
 * Models one game object and runs it each tick: the player, enemies, pickups, warps, triggers and
 * short-lived effects all share this class, and actorType and animId tell them apart. updateAi
 * first moves an actor by its fixed-point velocity, with tile collision through applyVelocity,
 * checkTileAhead and checkTileVertical for the kinds that need it, then dispatches to a per-kind
 * method that changes animations, spawns actors and applies damage. setAnimation and advanceFrame
 * drive frames from a SpriteAnimation, and setAnimation can also load the velocity and
 * acceleration stored for each animation. Many fields are static and shared by all actors,
 * including the player's queued state, countdown, spawnCount, the beam endpoints and scratchActor,
 * which configureSpawn fills for the caller to adjust. Damage flows through tryAttack when the
 * player strikes and receiveHit when the player is struck, both working on eight-entry stats
 * arrays.
 */
import javax.microedition.lcdui.Graphics;

public final class GameActor {
    /**
     * Supplied by KubaGame.findAnim in initFromData and transformInto, or by KubaGame.getAnim in
     * configureSpawn; frame timing, body and attack boxes and per-animation motion are all read
     * from it.
     */
    public SpriteAnimation sprite;
    /**
     * Link to another actor, used differently by kind: a shot made by spawnEffect with animation 0
     * points to its shooter, a type 3 actor points at the effect it spawned and waits in
     * animations 4, 10 and 17 until this is null, and the player points at the actor that started
     * loader mode 8 in updateWatchAi.
     */
    public GameActor partner;
    /**
     * World position in fixed point with 8 fractional bits: >> 8 gives pixels, so a posX of 4096
     * is 16 px, which is one tile column, since the tile lookups divide pixel coordinates by 16.
     */
    public int posX, posY;
    /**
     * Fixed-point beam start shared by every actor; updateMonsterAi sets it when its animation 4
     * ends, hasLineOfSightBeam draws from it and segmentHitsBox tests the beam against the player.
     */
    public static int beamStartX, beamStartY;
    /**
     * Four bits read from the spawn record in initFromData. flags[0] mirrors the sprite and
     * negates horizontal motion loaded from animations, flags[1] does the same vertically,
     * flags[2] has a per-kind meaning (it selects action codes in decideAction and hides run-time
     * type 5 actors in draw), and flags[3] must be set for draw and updateAi to do anything.
     */
    public boolean[] flags;
    /**
     * Body box in pixels relative to the position, as left, top, right, bottom; updateHitBox fills
     * it from the current frame and swaps and negates the horizontal edges when flags[0] is set.
     */
    public int[] hitBox;
    /**
     * Attack box from getAttackBox, in the same relative layout as hitBox; behaviour methods read
     * it right after calling getAttackBox to place spawned shots and beams.
     */
    public int[] worldBox;
    /**
     * Four bytes from the spawn record, kept only for type 2 and for type 5 animations 21 and 23.
     * updateWarpAi reads all four as mode, sub-mode and arguments, and type 5 animation 21 uses
     * script[0] as an upward launch speed in pixels per tick.
     */
    public byte[] script;
    /**
     * spriteFrame is the frame drawn now, -1 when the animation was cleared, which stops
     * advanceFrame and makes updatePlayer return false. frameTick counts ticks spent on the
     * current step; a negative value freezes the animation until setAnimation resets it to 0.
     */
    public int spriteFrame, frameTick;
    public int animId;
    /**
     * The player's next queued attack in the chain, or -1; checkAttackChain fills it on a key tap
     * and updateIdleAi consumes it when the current attack animation finishes.
     */
    public static int nextState;
    /**
     * Step within the animation; the sprite maps each step to a frame through getCellX and to the
     * number of ticks it is shown through getCellY.
     */
    public int sequenceIndex;
    /**
     * animFinished is set when the last step passes and is cleared only by setAnimation and
     * resetState, so it stays true while a looping animation keeps repeating. holdLastFrame makes
     * the end stick on the last step instead of wrapping.
     */
    public boolean animFinished, holdLastFrame;
    /**
     * Kind of actor and the key of both switches in updateAi; -1 marks an empty actor that
     * updateAi skips. Type 0 gets the player handling through updatePlayer, and each of types 1 to
     * 6 and 15 has its own behaviour method.
     */
    public int actorType;
    /**
     * Per-tick movement in the same fixed point as posX; updateAi adds accelX and accelY each tick
     * and caps velocityY at 4096. prevVelocityY lets type 8 actors move only on ticks when
     * velocityY has changed.
     */
    public int velocityX, velocityY, prevVelocityY;
    /**
     * Per-tick change of velocity, loaded by setAnimation from the animation data when its bit is
     * set, and negated together with velocity whenever facing flips.
     */
    public int accelX, accelY;
    /**
     * Counted down toward 0 by each updatePlayer call and reset to 0 by resetStatics.
     */
    public static int cooldown;
    /**
     * topTile, bottomTile, leftTile and rightTile hold the tile codes found beside each edge by
     * the last applyVelocity, -1 meaning not probed; a bottomTile below 2 is how the player states
     * detect missing ground. counter is a per-actor tick counter used through addTimer and
     * tickWalk.
     */
    public int topTile, bottomTile, leftTile, rightTile, counter, actionCode;
    /**
     * The actor most recently built by configureSpawn. Because it is static and replaced on every
     * spawn, callers that adjust the new actor (stats, velocity, resetAttackPhase) do so before
     * making the next spawn call.
     */
    public static GameActor scratchActor;
    /**
     * countdown is one timer shared by all actors: type 3 actors decrement it while patrolling,
     * type 4 uses it for its attack phases and beam sweep, and the beam flickers on its parity.
     * beamEndX and beamEndY are the moving end of the beam.
     */
    public static int countdown, beamEndX, beamEndY;
    /**
     * Set for type 3 in decideAction; it reverses which side applyVelocity probes for a given
     * velocity sign and which way checkTileAhead pushes the actor out of a wall.
     */
    public boolean mirrored;
    /**
     * Vertical offset and phase of the marker drawn above actors whose effectState[0] is 1.
     */
    private int bobOffset = 0;
    private int bobPhase = 0;
    /**
     * Distance from the screen centre in screen-sized units, recomputed by each isNearPlayer call.
     */
    public int playerDistance = 10;
    /**
     * Largest playerDistance at which isNearPlayer still reports true; decideAction raises it to 2
     * for several kinds and animations.
     */
    public int proximityRange = 1;
    /**
     * Damage of the last hit this actor took; spawnProjectile copies it into the floating number.
     */
    public int damageDealt;
    /**
     * Edge latch for the save point: set when the player first overlaps it and cleared when the
     * player leaves, so the pause menu opens once per entry.
     */
    public static boolean hitLatched;
    /**
     * activeState is the player's animation at the start of updatePlayer and queuedState the state
     * the input handlers request; when they differ after the handlers run, updatePlayer switches
     * animation. headOffset and jumpOffset are set on each player tick and reset by resetStatics.
     */
    public static int activeState, queuedState, headOffset, jumpOffset;
    /**
     * Cleared at the start of every updatePlayer and set by pushPlayerOut when it moves the
     * player.
     */
    public static boolean cameraMoved;
    /**
     * Ticks spent in player state 0; at 60 the player plays state 5 and the count restarts.
     */
    public static int idleTimer;
    /**
     * Actors whose sprites draw over the player when the matching KubaGame.upgrades entry is set;
     * resetStatics releases them.
     */
    public static GameActor upgradeEffect1, upgradeEffect0, upgradeEffect2, upgradeEffect3;
    /**
     * Entries 0..3 are animations 17, 18, 19 and 3, and entries 4..6 are key masks. Tapping 65568
     * during 17 queues 18, during 18 queues 19, and during 19 queues 3. Animation 3 has no key, so
     * the chain ends there. 65568 is 0x10020, the mask isFirePressed tests.
     */
    static final int[] attackChain = new int[] { 17, 18, 19, 3, 65568, 65568, 65568 };

    /**
     * Inputs used in place of the real keys while KubaGame.transitioning or pauseMenu is set;
     * updateControlledAi reads them and clearInputs resets them.
     */
    public static boolean leftKey = false, rightKey = false, fireKey = false, jumpKey = false, walkKey = false;
    /**
     * Eight values for combat actors. calcDamage reads [0] as the target's reduction and [1], [4]
     * and [5] as the attacker's base and random range; [6] is the current health, kept at most
     * [7]; a defeated type 3 pays [2] into KubaGame.addStat. Only types 0, 3, 4 and 15 get the
     * array from decideAction.
     */
    public int[] stats;
    /**
     * Player stats carried across reloads by transferStats.
     */
    public static int[] savedStats = new int[8];
    /**
     * Ceilings used only when a stat is added to; whole-array replacement through applyStats is
     * not capped, which is how type 4 can start with 2500 in stats[6].
     */
    public static final int[] statCaps = { 999, 999, 99999, 99, 500, 999, 999, 999 };
    /**
     * Fresh player stats, used by decideAction when no save is loaded.
     */
    public static final int[] defaultStats = { 10, 10, 0, 1, 1, 10, 100, 100 };
    public static final int[] levelOneStats = { 5, 15, 10, 1, 2, 10, 100, 100 };
    public static final int[] levelTwoStats = { 10, 20, 15, 1, 5, 15, 100, 100 };
    public static final int[] levelThreeStats = { 15, 25, 20, 1, 10, 20, 200, 200 };
    public static final int[] levelFourStats = { 20, 30, 25, 1, 10, 25, 250, 250 };
    public static final int[] levelFiveStats = { 25, 35, 30, 1, 20, 25, 300, 300 };
    public static final int[] levelSixStats = { 30, 40, 35, 1, 20, 30, 400, 400 };
    /**
     * Type 3 stats indexed by KubaGame.currentStage[0], so stage 0 uses levelOneStats; the six
     * entries cover stages 0 to 5.
     */
    public static final int[][] statsByLevel = { levelOneStats, levelTwoStats, levelThreeStats, levelFourStats, levelFiveStats, levelSixStats };
    /**
     * Stats for type 15 actors.
     */
    public static final int[] altStatsA = { 15, 20, 150, 1, 5, 15, 2000, 2000 };
    public static final int[] altStatsB = { 10, 20, 100, 1, 5, 15, 1000, 1000 };
    public static final int[] altStatsC = { 30, 30, 200, 1, 10, 25, 1500, 1500 };
    public static final int[] altStatsD = { 40, 40, 250, 1, 15, 35, 2000, 2000 };
    public static final int[] altStatsE = { 50, 50, 0, 1, 25, 45, 2500, 2500 };
    /**
     * Type 4 stats, indexed by KubaGame.currentStage[0] in decideAction; stage 2 picks altStatsE
     * with 2500 health.
     */
    public static final int[][] altStatsByType = { altStatsB, altStatsB, altStatsE, altStatsC, altStatsD, altStatsB, altStatsB };
    /**
     * Extra damage getDamageFor adds for the player's attack animations: 17, 18 and 19 add 2, 5
     * and 9, animation 3 adds 15, 4 adds 1 and 10 adds 10.
     */
    public static final int[] damageByType = { 2, 5, 9, 15, 1, 10 };
    /**
     * Extra damage for every non-player attacker, by stage.
     */
    public static final int[] damageByLevel = { 7, 12, 20, 26, 32, 40, 0 };
    /**
     * Fixed damage per stage of a type 6 animation 0 hit, used by receiveHit in place of
     * calcDamage.
     */
    public static final int[] shotDamageByLevel = { 5, 8, 12, 14, 16, 20, 0 };
    /**
     * Extra pickups per stage spawned when a type 3 death animation ends.
     */
    public static final int[] spawnBaseCount = { 0, 1, 2, 3, 4, 5, 0 };
    /**
     * Beam sweeps left in the current type 4 attack; chooseAttack sets 3.
     */
    public static int spawnCount;
    /**
     * Whether the battle track is playing; startBattleMusic and playLevelMusic each flip it, so
     * each switch happens only once.
     */
    public static boolean battleMusicOn;
    /**
     * Bit flags set with setFlag. On the player 8 marks being hurt, which blocks further hits, and
     * 32 marks defeat; type 3 and type 4 use 1, 2, 4 and 16 as step markers in their state
     * machines.
     */
    public int statusFlags;
    /**
     * Overlay sprite data and image paths by stage; loadOverlaySprite only reads entries 2 to 5.
     */
    public static final String[] animPaths = new String[] { "", "", "/anim/a21.bin", "/anim/a22.bin", "/anim/a22.bin", "/anim/a23.bin" };
    public static final String[] animSeedPaths = new String[] { "", "", "/anim/MonsterEvil.seed", "/anim/MonsterGod.seed", "/anim/MonsterGod.seed", "/anim/MonsterSea.seed" };
    /**
     * Extra sprite for type 3 actors on stages with an overlay, drawn over or in place of the
     * body.
     */
    public static SpriteAnimation overlaySprite;
    /**
     * phase drives the type 4 and helper state machines; phaseTimer counts down helper phase 106.
     */
    public int phase, phaseTimer;
    /**
     * Screen position in pixels of a helper flying to its screen point in updateHelperAi;
     * configureSpawn starts type 5 at trailX 1000.
     */
    public int trailX, trailY;
    /**
     * Order index of actors placed from level data, taken from KubaGame.spawnCursor;
     * configureSpawn sets -1 for actors made at run time, which draw and updateHelperAi treat
     * differently.
     */
    public int spawnLayer;
    /**
     * Value, kind and variant of a bonus, shown by a type 8 number and applied by applyBonus.
     */
    public int bonusValue, bonusKind, bonusVariant;
    /**
     * Together they make a warp or watch trigger fire once per entry: firing clears both, leaving
     * sets awaitingTriggerFlag, and the next entry re-arms triggerArmed.
     */
    public boolean triggerArmed = true;
    public boolean awaitingTriggerFlag = true;
    /**
     * Four bytes for type 1 actors, refreshed each tick by fillEntryStatus in runScript and passed
     * to dialog.startScript; draw shows a marker from entries 0, 2 and 3.
     */
    public byte[] effectState;

    /**
     * Allocates only flags and hitBox; stats, worldBox, script and effectState come later
     * according to kind.
     */
    public GameActor() {
        this.flags = new boolean[4];
        this.hitBox = new int[4];
    }

    /**
     * Drops every array so it can be collected; draw, updateAi and most other methods read flags,
     * so the actor is not used afterwards.
     */
    public final void releaseArrays() {
        this.flags = null;
        this.script = null;
        this.hitBox = null;
        this.worldBox = null;
        this.stats = null;
        this.effectState = null;
    }

    /**
     * Turns the actor back into an empty slot (actorType -1) with no motion and animation 0;
     * flags, sprite, stats and script stay as they are.
     */
    public final void resetState() {
        this.animFinished = false;
        this.actorType = -1;
        this.posX = 0;
        this.posY = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.accelX = 0;
        this.accelY = 0;
        this.spriteFrame = 0;
        this.frameTick = 0;
        this.animId = 0;
        this.sequenceIndex = 0;
        this.counter = 0;
        this.statusFlags = 0;
        this.bonusValue = 0;
        this.bonusKind = 0;
        this.bonusVariant = 0;
    }

    /**
     * Builds a level-placed actor from a spawn record at offset: two skipped bytes, type at +2,
     * animation at +3, flag bits at +4, one skipped byte, x and y at +6 and +8 as unsigned shorts
     * in pixels, eight skipped bytes, then four script bytes at +18. An x of 100 becomes posX
     * 25600.
     */
    public final void initFromData(final byte[] data, int offset) {
        // Read before the increment at the end, so each placed actor gets the next consecutive
        // index.
        this.spawnLayer = KubaGame.spawnCursor;
        ++offset;
        ++offset;
        this.actorType = data[offset++];
        this.sprite = KubaGame.findAnim(this.actorType, KubaGame.anims);
        this.animId = data[offset++];
        final byte flagByte = data[offset++];
        this.flags[0] = ((flagByte & 0x1) != 0x0);
        this.flags[1] = ((flagByte & 0x2) != 0x0);
        this.flags[2] = ((flagByte & 0x4) != 0x0);
        this.flags[3] = ((flagByte & 0x8) != 0x0);
        ++offset;
        this.posX = ResourceReader.readUnsignedShort(data, offset) << 8;
        offset += 2;
        this.posY = ResourceReader.readUnsignedShort(data, offset) << 8;
        offset += 2;
        offset += 8;
        // Only these kinds keep a script; an existing buffer is reused.
        if (this.actorType == 2 || (this.actorType == 5 && (this.animId == 23 || this.animId == 21))) {
            if (this.script == null) {
                this.script = new byte[4];
            }
            for (int i = 0; i < 4; ++i) {
                this.script[i] = 0;
            }
            System.arraycopy(data, offset, this.script, 0, 4);
        }
        // Loads the starting animation's motion first so that decideAction can override it, as
        // type 18 does by zeroing velocityX.
        this.setAnimation(this.animId, 1);
        this.decideAction();
        KubaGame.spawnCursor++;
    }

    /**
     * Allocates the arrays the kind needs, sets actionCode, proximityRange, mirrored and the
     * starting stats, and for the player restores or loads saved progress. Arrays are only
     * allocated when missing, so a repeat call keeps them.
     */
    public final void decideAction() {
        if ((this.actorType == 0 || this.actorType == 3 || this.actorType == 15 || this.actorType == 4) && this.stats == null) {
            this.stats = new int[8];
            this.worldBox = new int[4];
        }
        if (this.actorType == 1 && this.effectState == null) {
            this.effectState = new byte[4];
            for (int i = 0; i < 4; ++i) {
                this.effectState[i] = 0;
            }
        }
        this.mirrored = false;
        this.actionCode = 101;
        switch (this.actorType) {
            case 0: {
                this.actionCode = 201;
                // On a fresh load the player either saves and reloads through the record store, or
                // starts from defaultStats with upgrades[0] quadrupling stats[0], 10 becoming 40;
                // otherwise stats come from savedStats as transferStats stored them.
                if (KubaGame.needsRefresh) {
                    if (KubaGame.saveLoaded) {
                        KubaGame.saveToRecordStore(false);
                        KubaGame.loadState(true);
                        ResourceReader.loadGame();
                    }
                    else {
                        this.applyStats(0, 10, false, defaultStats);
                        KubaGame.loadState(false);
                        if (KubaGame.upgrades[0]) {
                            this.stats[0] *= 4;
                        }
                    }
                    KubaGame.loadState(false);
                    KubaGame.needsRefresh = false;
                }
                else {
                    transferStats(false, KubaGame.player);
                }
                // upgrades[3] starts the player with a gauge of 100.
                if (KubaGame.upgrades[3]) {
                    KubaGame.gaugeValue = 100;
                    return;
                }
                break;
            }
            case 1: {
                this.actionCode = 104;
                return;
            }
            // Every type 3 spawn resets the shared countdown to 15 and takes stats for the current
            // stage.
            case 3: {
                this.mirrored = true;
                countdown = 15;
                this.actionCode = 110;
                this.applyStats(0, 10, false, statsByLevel[KubaGame.currentStage[0]]);
                return;
            }
            case 4: {
                this.actionCode = 312;
                this.applyStats(0, 10, false, altStatsByType[KubaGame.currentStage[0]]);
                return;
            }
            case 5: {
                if (this.animId != 21 && this.animId != 13) {
                    break;
                }
                this.actionCode = 104;
                return;
            }
            case 13: {
                this.actionCode = -1;
                if (this.flags[2]) {
                    this.actionCode = 301;
                    return;
                }
                break;
            }
            case 15: {
                this.applyStats(0, 10, false, altStatsA);
                return;
            }
            // Animation 5 gets its own action code and animation 0 a wider isNearPlayer range;
            // flags[2] replaces either code with 310.
            case 16: {
                this.actionCode = 1;
                if (this.animId == 5) {
                    this.actionCode = 10;
                }
                else if (this.animId == 0) {
                    this.proximityRange = 2;
                }
                if (this.flags[2]) {
                    this.actionCode = 310;
                    return;
                }
                break;
            }
            case 17: {
                this.actionCode = 1;
                if (this.flags[2]) {
                    this.actionCode = 310;
                    return;
                }
                break;
            }
            case 18:
            case 26:
            case 27:
            case 28:
            case 29: {
                this.actionCode = 102;
                if (this.actorType == 18) {
                    this.setVelocityX(0);
                    this.actionCode = 104;
                    if (this.animId == 8 || this.animId == 9) {
                        this.proximityRange = 2;
                    }
                }
                else if (this.actorType == 26) {
                    if (this.animId == 0 || this.animId == 6 || this.animId == 3) {
                        this.proximityRange = 2;
                    }
                }
                else if (this.actorType == 29) {
                    if (this.animId == 1) {
                        this.actionCode = 101;
                    }
                }
                else if (this.actorType == 28) {
                    if (this.animId == 0) {
                        this.actionCode = 97;
                        this.proximityRange = 2;
                    }
                    else if (this.animId == 6 || this.animId == 1 || this.animId == 7 || this.animId == 3) {
                        this.proximityRange = 2;
                    }
                }
                // flags[2] gives these kinds code 310, and type 28 animation 8 gets 311.
                if (this.flags[2]) {
                    this.actionCode = 310;
                    if (this.actorType == 28 && this.animId == 8) {
                        ++this.actionCode;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * true freezes the animation through a negative frameTick, for which advanceFrame returns -1;
     * false holds the last step. setAnimation clears holdLastFrame, so the false form is called
     * after setAnimation, as updatePlayer and the airborne states do.
     */
    public final void setStopAtEnd(final boolean stop) {
        if (stop) {
            this.frameTick = -1;
            return;
        }
        this.holdLastFrame = true;
    }

    /**
     * Advances one tick and returns the frame to draw, or -1 while loading, cleared or frozen. A
     * step is shown for getCellY ticks: with a value of 3 the frame changes on every third call.
     * skip true moves to the next step at once.
     */
    public final int advanceFrame(final boolean skip) {
        if (GameLoader.active) {
            return -1;
        }
        if (this.spriteFrame == -1) {
            return -1;
        }
        if (this.frameTick < 0) {
            return -1;
        }
        if (!skip) {
            ++this.frameTick;
            final int cellY = this.sprite.getCellY(this.animId, this.sequenceIndex);
            if (this.frameTick < cellY) {
                return this.spriteFrame;
            }
        }
        // Past the last step the index either stays on it (holdLastFrame) or wraps to 0, and
        // animFinished is set in both cases.
        ++this.sequenceIndex;
        if (this.sequenceIndex >= this.sprite.cellCounts[this.animId]) {
            if (this.holdLastFrame) {
                --this.sequenceIndex;
            }
            else {
                this.sequenceIndex = 0;
            }
            this.animFinished = true;
        }
        this.spriteFrame = this.sprite.getCellX(this.animId, this.sequenceIndex);
        // Other actors keep the box from the first frame until setAnimation or a facing change;
        // only player animation 7 updates it on every step.
        if (this.actorType == 0 && this.animId == 7) {
            this.updateHitBox();
        }
        this.frameTick = 0;
        return this.spriteFrame;
    }

    public final void playAnimation(final int newAnim, final int flags) {
        this.setAnimation(newAnim, flags);
    }

    /**
     * Starts animation newAnim at step 0 and refreshes the body box. Bit 0 of flags also loads
     * motion; without it velocity and acceleration are kept. With no sprite nothing changes, not
     * even animId.
     */
    public final void setAnimation(final int newAnim, final int flags) {
        if (this.sprite == null) {
            return;
        }
        this.animFinished = false;
        this.animId = newAnim;
        // Animation -1 clears the actor visually: spriteFrame -1 stops advanceFrame, and the body
        // box keeps its last value because updateHitBox skips frame -1.
        if (this.animId == -1) {
            this.sequenceIndex = (this.spriteFrame = -1);
            this.updateHitBox();
            return;
        }
        this.sequenceIndex = 0;
        this.frameTick = 0;
        this.spriteFrame = this.sprite.getCellX(this.animId, this.sequenceIndex);
        this.holdLastFrame = false;
        this.updateHitBox();
        if ((flags & 0x1) > 0) {
            final byte info;
            // Bits 1, 2, 4 and 8 of cellFlags select which of the four cellOffsets values
            // (velocityX, velocityY, accelX, accelY) to load; animation 3 reads entries 12 to 15.
            // A zero mask stops all motion, but with a nonzero mask the unselected components keep
            // their old values. flags[0] and flags[1] negate the horizontal and vertical values.
            if ((info = this.sprite.cellFlags[this.animId]) == 0) {
                this.accelY = (this.accelX = (this.velocityY = (this.velocityX = 0)));
                return;
            }
            if ((info & 0x1) != 0x0) {
                this.velocityX = this.sprite.cellOffsets[(this.animId << 2) + 0];
                if (this.flags[0]) {
                    this.velocityX = -this.velocityX;
                }
            }
            if ((info & 0x2) != 0x0) {
                this.velocityY = this.sprite.cellOffsets[(this.animId << 2) + 1];
                if (this.flags[1]) {
                    this.velocityY = -this.velocityY;
                }
            }
            if ((info & 0x4) != 0x0) {
                this.accelX = this.sprite.cellOffsets[(this.animId << 2) + 2];
                if (this.flags[0]) {
                    this.accelX = -this.accelX;
                }
            }
            if ((info & 0x8) != 0x0) {
                this.accelY = this.sprite.cellOffsets[(this.animId << 2) + 3];
                if (this.flags[1]) {
                    this.accelY = -this.accelY;
                }
            }
        }
    }

    /**
     * Draws the actor at its pixel position minus viewX and viewY, then advances its animation one
     * step unless KubaGame.state is 1. Type 8 numbers, the player with its upgrade layers, stage
     * overlays, the type 4 beam and health bar, and the marker over type 1 actors each take their
     * own path.
     */
    public final void draw(final int viewX, final int viewY, final Graphics graphics) {
        // Hidden actors and type 2 actors are never drawn
        if (!this.flags[3] || this.actorType == 2) {
            return;
        }
        // Run-time type 5 actors stay hidden while flags[2] is clear; resetAttackPhase clears it
        // and updateHelperAi sets it again when phase 107 begins, so new helpers appear after
        // their countdown.
        if (this.actorType == 5 && !this.flags[2] && this.spawnLayer < 0) {
            return;
        }

        // Screen position in pixels; drawPartGroup places the frame's parts relative to it.
        int xpos = (this.posX >> 8) - viewX;
        int ypos = (this.posY >> 8) - viewY;
        if (this.actorType == 8) {

            // Floating digits for a damage or bonus value
            if ((this.damageDealt > 0 && animId == 4) || (this.bonusValue > 0 && animId == 8)) {
                String scoreText = new StringBuffer().append("").append(animId == 4 ? damageDealt : bonusValue).toString();

                // Center the digits: digit count times digit width, halved
                int startX = xpos - ((scoreText.length() * (KubaGame.player.flags[0] ? 12 : 6)) >> 1);

                // Shifts the digits right to leave room for the icon drawn at xpos: 42 px for kind
                // 0 and any other kind, 40 for kind 1 and 32 for kind 2.
                if (bonusValue > 0) {
                    int addXpos = 0x2a;
                    if (bonusKind == 1) {
                        addXpos = 0x28;
                    } else if (bonusKind == 2) {
                        addXpos = 0x20;
                    }
                    startX += addXpos;
                }

                // Digit d is drawn with part d + 9, 10 px apart; the vertical jitter is scaled by
                // the digit's position, so the first digit never moves.
                for (int i = 0; i < scoreText.length(); ++i) {
                    char digit = scoreText.charAt(i);
                    sprite.drawPartGroup(
                            startX + 10 * i,
                            ypos + i * GameCanvas.randomInRange(-2, 2),
                            false,
                            false,
                            Integer.parseInt(String.valueOf(digit)) + 9,
                            graphics);
                }

                // Icon part by kind: 50 for kind 2, 51 for kind 1 and 46 plus bonusVariant for
                // kind 0.
                if (this.bonusValue > 0) {
                    int iconFrame = 50;
                    if (this.bonusKind == 1) {
                        iconFrame = 51;
                    }
                    if (this.bonusKind == 0) {
                        iconFrame = 46 + this.bonusVariant;
                    }
                    this.sprite.drawPartGroup(xpos, ypos, false, false, iconFrame, graphics);
                }
                // Returning here skips advanceFrame, so a digit popup does not animate; updateAi
                // removes it once its velocityY reaches 0 or more.
                return;
            }
        }
        if (this.sprite != null) {
            // Player layers from bottom to top: upgrade 0 and 1 when behind, the body, upgrade 1
            // and 2, upgrade 0 when in front, the slash during chain attacks, then upgrade 3.
            if (KubaGame.player == this) {
                boolean upgrade1Behind = false;
                boolean upgrade0Behind = false;
                if (KubaGame.upgrades[1]) {
                    upgrade1Behind = KubaGame.isSpecialFrame(KubaGame.player);
                }
                if (KubaGame.upgrades[0]) {
                    upgrade0Behind = KubaGame.hasSpecialFrame(KubaGame.player);
                }
                // Each effect is drawn exactly once, behind or in front of the body as
                // isSpecialFrame and hasSpecialFrame decide. Effects reuse the player's frame index,
                // so their sprites need the same frame layout.
                if (upgrade0Behind) {
                    upgradeEffect0.sprite.drawPartGroup(xpos, ypos, flags[0], flags[1], spriteFrame, graphics);
                }
                if (upgrade1Behind) {
                    upgradeEffect1.sprite.drawPartGroup(xpos, ypos, flags[0], flags[1], spriteFrame, graphics);
                }
                this.sprite.drawPartGroup(xpos, ypos, this.flags[0], this.flags[1], this.spriteFrame, graphics);
                if (!upgrade1Behind && KubaGame.upgrades[1]) {
                    upgradeEffect1.sprite.drawPartGroup(xpos, ypos, this.flags[0], this.flags[1], this.spriteFrame, graphics);
                }
                if (KubaGame.upgrades[2]) {
                    upgradeEffect2.sprite.drawPartGroup(xpos, ypos, this.flags[0], this.flags[1], this.spriteFrame, graphics);
                }
                if (!upgrade0Behind && KubaGame.upgrades[0]) {
                    upgradeEffect0.sprite.drawPartGroup(xpos, ypos, this.flags[0], this.flags[1], this.spriteFrame, graphics);
                }
                if (isChainAttackState() && KubaGame.slashAnim != null) {
                    KubaGame.slashAnim.drawPartGroup(xpos, ypos, this.flags[0], this.flags[1], this.spriteFrame, graphics);
                }
                if (KubaGame.upgrades[3]) {
                    upgradeEffect3.sprite.drawPartGroup(xpos, ypos, this.flags[0], this.flags[1], this.spriteFrame, graphics);
                }
            }
            else {
                // On stage 2 the overlay replaces the type 3 body for animations 0 to 5 and 22;
                // the early return also skips the marker code and the final advance, so the frame
                // is advanced here.
                if (KubaGame.currentStage[0] == 2 && this.actorType == 3 && overlaySprite != null && (this.animId >= 0 && this.animId <= 5 || this.animId == 22)) {
                    overlaySprite.drawPartGroup(xpos, ypos, this.flags[0], this.flags[1], this.spriteFrame, graphics);
                    if (KubaGame.state != 1) {
                        this.advanceFrame(false);
                    }
                    return;
                }
                this.sprite.drawPartGroup(xpos, ypos, this.flags[0], this.flags[1], this.spriteFrame, graphics);
                // On other stages the overlay is drawn over the body with the same frame index.
                if (this.actorType == 3 && overlaySprite != null) {
                    overlaySprite.drawPartGroup(xpos, ypos, this.flags[0], this.flags[1], this.spriteFrame, graphics);
                }
                if (this.actorType == 4 && this.animId == 5) {
                    // Draws the beam while type 4 is in animation 5; the argument only has to be
                    // non-null.
                    this.hasLineOfSightBeam(this);
                }
                if (this.actorType == 4 && !KubaGame.transitioning) {
                    drawHealthBar(graphics, this.stats);
                }
            }
        }
        // The marker bobs on a 21-call cycle: bobPhase 0 to 7 leave offsets 3, 0, -3, 0, 3, 0, 0,
        // 0, phases 8 to 19 keep 0 and phase 20 resets the phase. Entry 2 picks part 38 or 39; the
        // value 2 with entry 3 at 0 and an entry status other than -1 sets every entry to -1,
        // which ends the marker from the next call.
        if (this.effectState != null && this.effectState[0] == 1) {
            if (this.effectState[2] == 1) {
                KubaGame.anims[6].drawPartGroup(xpos, ypos + this.getHitBox()[1] - this.bobOffset - 5, false, false, 38, graphics);
            }
            else if (this.effectState[2] == 3) {
                KubaGame.anims[6].drawPartGroup(xpos, ypos + this.getHitBox()[1] - this.bobOffset - 5, false, false, 39, graphics);
            }
            else if (this.effectState[2] == 2 && this.effectState[3] == 0 && MissionScreen.entryStatus[this.animId] != -1) {
                for (int i2 = 0; i2 < this.effectState.length; ++i2) {
                    this.effectState[i2] = -1;
                }
            }
            if (this.bobPhase < 20) {
                if (this.bobPhase < 8) {
                    if (this.bobPhase % 4 == 0) {
                        this.bobOffset += 3;
                    }
                    else if (this.bobPhase % 3 == 2) {
                        this.bobOffset -= 3;
                    }
                    else {
                        this.bobOffset = 0;
                    }
                }
                ++this.bobPhase;
            }
            else {
                this.bobPhase = 0;
            }
        }
        if (KubaGame.state != 1) {
            this.advanceFrame(false);
        }
    }

    public static final void drawHealthBar(final Graphics graphics, final int[] stats) {
        graphics.setClip(79, 194, 162, 12);
        // Scaled to 160 px: 750/1500 gives 80 px. stats[7] must not be 0. The method sets its own
        // clip and leaves it in place.
        final int width = stats[6] * 160 / stats[7];
        graphics.setColor(16711680);
        // fillRoundRect draws nothing for a width of 0 or less, so with stats[7] at 1500 the fill
        // disappears once stats[6] is 18 or less (18 * 160 / 1500 = 1).
        graphics.fillRoundRect(80, 195, width - 1, 10, 10, 10);
        graphics.setColor(6304003);
        graphics.drawRoundRect(80, 195, 159, 9, 10, 10);
        graphics.setColor(0);
        graphics.drawRoundRect(79, 194, 161, 11, 15, 15);
        graphics.setColor(16777215);
        graphics.drawLine(83, 198, 237, 198);
        graphics.setColor(16618901);
        graphics.drawLine(83, 197, 237, 197);
        graphics.drawLine(83, 199, 237, 199);
    }

    /**
     * Also false while jumpAllowed is cleared, which updateWatchAi does while the player stands
     * inside its box.
     */
    public final boolean isJumpHeld() {
        if (!KubaGame.jumpAllowed) {
            return false;
        }
        if ((GameCanvas.keysDown & 0x1004) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * newPress reads keys that went down this frame, otherwise keys held.
     */
    public final boolean isFirePressed(final boolean newPress) {
        if (((newPress ? GameCanvas.keysPressed : GameCanvas.keysDown) & 0x10020) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * 0x4010 is the mask updateIdleAi turns into flags[0] set through setFacing.
     */
    public final boolean isLeftHeld() {
        if ((GameCanvas.keysDown & 0x4010) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * true reads keysDown and false reads keysPressed, the reverse of isFirePressed. 0x4010 is
     * the key updateIdleAi turns into flags[0] set, and 0x8040 the one that clears it, so this
     * tests the key pointing the way the player faces.
     */
    public final boolean isForwardHeld(final boolean useHeldKeys) {
        final int keys = useHeldKeys ? GameCanvas.keysDown : GameCanvas.keysPressed;
        if (this.flags[0]) {
            if ((keys & 0x4010) != 0x0) {
                return true;
            }
            return false;
        }
        if ((keys & 0x8040) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * 0x8040 is the other direction mask; together with 0x4010 it makes 0xC050, the 49232 that
     * updateIdleAi tests for state 4.
     */
    public final boolean isRightHeld() {
        if ((GameCanvas.keysDown & 0x8040) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * Tests target's attack box, placed at target's position, against this actor's body box. So
     * player.overlapsActor(enemy) asks whether the enemy's attack reaches the player, and
     * enemy.overlapsActor(player) whether the player's attack reaches the enemy.
     */
    public final boolean overlapsActor(final GameActor target) {
        return this.overlapsBox(target.posX, target.posY, target.getAttackBox());
    }

    /**
     * Tests the fixed-point segment (bx1, by1) to (bx2, by2) against a box given relative to the
     * player. The repeated expression is zero on the segment's line and changes sign across it, so
     * the first test passes when either diagonal of the box has its corners on opposite sides of
     * the line or on it, that is when the line crosses the box.
     */
    public static final boolean segmentHitsBox(int bx1, int by1, int bx2, int by2, final int[] array) {
        int ax1 = KubaGame.player.posX + (array[0] << 8);
        int ay1 = KubaGame.player.posY + (array[1] << 8);
        int ax2 = KubaGame.player.posX + (array[2] << 8);
        int ay2 = KubaGame.player.posY + (array[3] << 8);
        int swap;
        if ((ax1 * (by1 - by2) + ay1 * (bx2 - bx1) + (bx1 * by2 - bx2 * by1) >= 0 && ax2 * (by1 - by2) + ay2 * (bx2 - bx1) + (bx1 * by2 - bx2 * by1) <= 0) || (ax1 * (by1 - by2) + ay1 * (bx2 - bx1) + (bx1 * by2 - bx2 * by1) <= 0 && ax2 * (by1 - by2) + ay2 * (bx2 - bx1) + (bx1 * by2 - bx2 * by1) >= 0) || (ax1 * (by1 - by2) + ay2 * (bx2 - bx1) + (bx1 * by2 - bx2 * by1) >= 0 && ax2 * (by1 - by2) + ay1 * (bx2 - bx1) + (bx1 * by2 - bx2 * by1) <= 0) || (ax1 * (by1 - by2) + ay2 * (bx2 - bx1) + (bx1 * by2 - bx2 * by1) <= 0 && ax2 * (by1 - by2) + ay1 * (bx2 - bx1) + (bx1 * by2 - bx2 * by1) >= 0)) {
            // After these swaps ax1 is the left edge and ay1 the larger y, so the last test
            // rejects a segment whose two ends both lie beyond the same edge of the box.
            if (ax1 > ax2) {
                swap = ax1;
                ax1 = ax2;
                ax2 = swap;
            }
            if (ay1 < ay2) {
                swap = ay1;
                ay1 = ay2;
                ay2 = swap;
            }
            if ((bx1 < ax1 && bx2 < ax1) || (bx1 > ax2 && bx2 > ax2) || (by1 > ay1 && by2 > ay1) || (by1 < ay2 && by2 < ay2)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * array is a box relative to (worldX, worldY); it is shifted into this actor's pixel frame and
     * compared with the body box, with touching edges counted as overlap. A zero-width box, as
     * frames without an attack area give, never overlaps. Example: worldX 32 px right of posX with
     * array[0] at 0 overlaps only if hitBox[2] is 32 or more.
     */
    public final boolean overlapsBox(final int worldX, final int worldY, final int[] array) {
        if (array[0] == array[2]) {
            return false;
        }
        final int[] hitBox;
        if ((((worldX - this.posX) >> 8) + array[0] > (hitBox = this.getHitBox())[2] || ((worldY - this.posY) >> 8) + array[1] > hitBox[3] || ((worldX - this.posX) >> 8) + array[2] < hitBox[0] || ((worldY - this.posY) >> 8) + array[3] < hitBox[1])) {
            return false;
        }
        return true;
    }

    /**
     * Walks tile columns along a row 8 px below this actor's feet, from its centre toward target's
     * centre, and returns true at the first tile code below 2. endY equals startY, so only the
     * horizontal branch ever walks; the target's own column is not tested, and both centres in one
     * column give false.
     */
    private boolean hasLineOfSight(final GameActor target) {
        int x1 = this.posX >> 8;
        int y1 = this.posY >> 8;
        int x2 = target.posX >> 8;
        int startX = (x1 + this.hitBox[0] + x1 + this.hitBox[2]) >> 1;
        int startY = y1 + this.hitBox[3] + 8;
        int endX = (x2 + target.hitBox[0] + x2 + target.hitBox[2]) >> 1;
        int endY = startY;
        int tileX = startX / 16;
        int endTileX = endX / 16;
        int tileY = startY / 16;
        int endTileY = endY / 16;
        int dx = endTileX - tileX;
        int dy = endTileY - tileY;
        int stepX;
        if (dx < 0) {
            dx = -dx;
            stepX = -1;
        }
        else {
            stepX = 1;
        }
        int stepY;
        if (dy < 0) {
            dy = -dy;
            stepY = -1;
        }
        else {
            stepY = 1;
        }
        // Walk the tiles between both actors; true as soon as a gap tile is met
        if (dx > dy) {
            int error = dx >> 1;
            while (tileX != endTileX) {
                if (TileMap.getTile(tileX, tileY) < 2) {
                    return true;
                }
                tileX += stepX;
                if ((error += dy) > dx) {
                    tileY += stepY;
                    error -= dx;
                }
            }
        }
        else {
            int error = dy >> 1;
            while (tileY != endTileY) {
                if (TileMap.getTile(tileX, tileY) < 2) {
                    return true;
                }
                tileY += stepY;
                if ((error += dx) > dy) {
                    tileX += stepX;
                    error -= dy;
                }
            }
        }
        return false;
    }

    /**
     * Samples the tile one pixel outside the feet: below the left edge when flags[0] is clear,
     * below the right edge when set, and both for animations 8, 2 and 15 without flag 2. A code
     * below 2 on any sampled side returns true; an unsampled side stays at 99 and cannot cause it.
     */
    public final boolean checkWallCollision(final boolean b) {
        final int x = this.posX >> 8;
        final int y = this.posY >> 8;
        final int footY = y + this.hitBox[3] + 1;
        final int leftX = x + this.hitBox[0] - 1;
        final int rightX = x + this.hitBox[2] + 1;
        final int leftTileX = leftX / 16;
        final int rightTileX = rightX / 16;
        final int footTileY = footY / 16;
        byte leftFoot = 99;
        byte rightFoot = 99;
        if (!this.flags[0]) {
            leftFoot = TileMap.getTile(leftTileX, footTileY);
        }
        else {
            rightFoot = TileMap.getTile(rightTileX, footTileY);
        }
        // In these animations the actor is also pushed off the ledge: with leftX at 37 it moves 16
        // - 5 + 1 = 12 px right, and with rightX at 37 it moves 5 px left.
        if (this.animId == 8 || (this.animId == 15 && !this.hasFlag(2)) || this.animId == 2) {
            leftFoot = TileMap.getTile(leftTileX, footTileY);
            rightFoot = TileMap.getTile(rightTileX, footTileY);
            if (leftFoot < 2) {
                this.posX += (16 - (leftX + 16) % 16 + 1 << 8);
            }
            if (rightFoot < 2) {
                this.posX -= (rightX % 16 << 8);
            }
        }
        if (leftFoot >= 2 && rightFoot >= 2) {
            return false;
        }
        return true;
    }

    /**
     * Measures from the screen centre (camera plus 160, 120), not from the player, in screen-sized
     * units: dx 400 and dy 100 give 2 + 0 = 2, which fails the default range of 1. Within range it
     * also needs the body box to overlap KubaGame.cameraBounds placed at the camera.
     */
    public final boolean isNearPlayer(final int x, final int y, final int w, final int h) {
        int dx = (this.posX >> 8) - (KubaGame.cameraX + 160);
        int dy = (this.posY >> 8) - (KubaGame.cameraY + 120);
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        this.playerDistance = dx / 160 + dy / 120;
        if (this.playerDistance <= this.proximityRange) {
            return this.overlapsBox(KubaGame.cameraX, KubaGame.cameraY, KubaGame.cameraBounds);
        }
        return false;
    }

    /**
     * Moves by velocity in sub-steps of at most about one tile, probing after each so a fast actor
     * cannot pass through a wall, and records the tile codes beside each edge. force moves and
     * probes even at rest, which the player uses every tick to keep bottomTile current. Returns
     * false only when it skipped.
     */
    public final boolean applyVelocity(final boolean force) {
        if (!force && this.velocityX == 0 && this.velocityY == 0) {
            return false;
        }
        // Move in small steps so no tile is skipped
        final int steps = Math.max(Math.abs(this.velocityX / 16) >> 8, Math.abs(this.velocityY / 16) >> 8) + 1;
        // velocityX 8192 (32 px) gives 512 >> 8 = 2, so 3 steps of 2730 each; the division drops
        // the remainder, here 2 units.
        int stepX = this.velocityX / steps;
        int stepY = this.velocityY / steps;
        // -1 marks a side not yet probed; the probes at the end fill any side the move did not
        // touch.
        this.topTile = -1;
        this.bottomTile = -1;
        this.leftTile = -1;
        this.rightTile = -1;
        // Before moving, a step toward a side that is already blocked is cancelled; checkTileAhead
        // may also push the actor out of the wall here.
        if (!this.mirrored) {
            if (this.flags[0]) {
                if (stepX < 0 && this.checkTileAhead(-1, false)) {
                    stepX = 0;
                }
                if (stepX > 0 && this.checkTileAhead(1, false)) {
                    stepX = 0;
                }
            }
            else {
                if (stepX > 0 && this.checkTileAhead(1, false)) {
                    stepX = 0;
                }
                if (stepX < 0 && this.checkTileAhead(-1, false)) {
                    stepX = 0;
                }
            }
        }
        else if (!this.flags[0]) {
            if (stepX < 0 && this.checkTileAhead(-1, false)) {
                stepX = 0;
            }
            if (stepX > 0 && this.checkTileAhead(1, false)) {
                stepX = 0;
            }
        }
        else {
            if (stepX > 0 && this.checkTileAhead(1, false)) {
                stepX = 0;
            }
            if (stepX < 0 && this.checkTileAhead(-1, false)) {
                stepX = 0;
            }
        }
        for (int i = 0; i < steps; ++i) {
            this.posX += stepX;
            if (this.velocityX != 0) {
                boolean blockedX;
                // Mirrored actors probe the side opposite to their velocity sign.
                if (!this.mirrored) {
                    if (this.velocityX > 0) {
                        blockedX = this.checkTileAhead(1, false);
                    }
                    else {
                        blockedX = this.checkTileAhead(-1, false);
                    }
                }
                else if (this.velocityX < 0) {
                    blockedX = this.checkTileAhead(1, false);
                }
                else {
                    blockedX = this.checkTileAhead(-1, false);
                }
                if (blockedX) {
                    stepX = 0;
                }
            }
            this.posY += stepY;
            if (this.velocityY != 0) {
                boolean blockedY;
                if (this.velocityY > 0) {
                    blockedY = this.checkTileVertical(1, false);
                }
                else {
                    blockedY = this.checkTileVertical(-1, false);
                }
                if (blockedY) {
                    stepY = 0;
                }
            }
        }
        // Blocked vertical motion ends velocityY, and landing while moving down also clears
        // accelY, so gravity stays off until an animation loads acceleration again. stepY is also
        // 0 when velocityY is smaller than the step count, which ends such slow vertical motion
        // the same way.
        if (stepY == 0) {
            if (this.velocityY > 0) {
                this.accelY = 0;
            }
            this.velocityY = 0;
        }
        // These probes look one pixel past the edge and store the code even when nothing blocks,
        // so later checks such as bottomTile < 2 see what lies beside the actor.
        if (this.leftTile == -1) {
            this.checkTileAhead(-1, true);
        }
        if (this.rightTile == -1) {
            this.checkTileAhead(1, true);
        }
        if (this.topTile == -1) {
            this.checkTileVertical(-1, true);
        }
        if (this.bottomTile == -1) {
            this.checkTileVertical(1, true);
        }
        return true;
    }

    /**
     * Flips facing and the horizontal motion with it, so an actor moving one way moves the other
     * way at the same speed; no change when already facing that way.
     */
    public final void setFacing(final boolean facingLeft) {
        if (this.flags[0] == facingLeft) {
            return;
        }
        this.flags[0] = facingLeft;
        this.velocityX = -this.velocityX;
        this.accelX = -this.accelX;
        this.updateHitBox();
    }

    /**
     * setAnimation runs while flags[0] still holds the old value, and the negation that follows
     * gives the same motion it would have loaded for the new facing.
     */
    public final void setFacingAndAnim(final boolean facingLeft, final int newAnim) {
        if (this.flags[0] == facingLeft) {
            return;
        }
        this.setAnimation(newAnim, 1);
        this.flags[0] = facingLeft;
        this.velocityX = -this.velocityX;
        this.accelX = -this.accelX;
        this.updateHitBox();
    }

    /**
     * Rebuilds the box on demand if the array was dropped.
     */
    public final int[] getHitBox() {
        if (this.hitBox == null) {
            return this.updateHitBox();
        }
        return this.hitBox;
    }

    /**
     * Keeps the player out of this actor's body horizontally, but only while their vertical
     * distance is within this actor's box height. A player less than 1536 (6 px) inside snaps to
     * the touching position; deeper, it is moved back 6 px plus its own velocityX.
     */
    public final void pushPlayerOut() {
        final int oldPlayerX = KubaGame.player.posX;
        if (Math.abs(this.posY - KubaGame.player.posY) > (this.hitBox[3] - this.hitBox[1]) << 8) {
            return;
        }
        if (this.posX > KubaGame.player.posX) {
            // limit is the player position at which the two boxes just touch.
            final int limit = this.posX + ((this.hitBox[0] - KubaGame.player.getHitBox()[2]) << 8);
            if (KubaGame.player.posX > limit) {
                if (KubaGame.player.posX - limit > 1536) {
                    KubaGame.player.posX -= 1536 + KubaGame.player.velocityX;
                }
                else {
                    KubaGame.player.posX = limit;
                }
            }
        }
        else {
            final int limit = this.posX + ((this.hitBox[2] - KubaGame.player.getHitBox()[0]) << 8);
            if (KubaGame.player.posX < limit) {
                if (limit - KubaGame.player.posX > 1536) {
                    KubaGame.player.posX += 1536 - KubaGame.player.velocityX;
                }
                else {
                    KubaGame.player.posX = limit;
                }
            }
        }
        if (oldPlayerX != KubaGame.player.posX) {
            cameraMoved = true;
        }
    }

    /**
     * range is fixed point: 40960 is 160 px and 16384 is 64 px.
     */
    public final boolean isWithinX(final int range) {
        if (Math.abs(this.posX - KubaGame.player.posX) <= range) {
            return true;
        }
        return false;
    }

    public final int getDistanceY() {
        return Math.abs(this.posY - KubaGame.player.posY);
    }

    public final int getDistanceX() {
        return Math.abs(this.posX - KubaGame.player.posX);
    }

    /**
     * 2048 is 8 px.
     */
    public final boolean isWithinVerticalRange() {
        if (Math.abs(this.posY - KubaGame.player.posY) <= 2048) {
            return true;
        }
        return false;
    }

    /**
     * Checks the tile column at the left (side -1) or right edge of the body, scanning the rows
     * the body covers from the bottom up. A tile 3 pushes the actor out; probe true samples one
     * pixel beyond the edge and stores the code in leftTile or rightTile. Returns true for codes 3
     * and above except 6.
     */
    public final boolean checkTileAhead(final int side, boolean probe) {
        int edgeX = this.posX >> 8;
        if (side == -1) {
            edgeX += this.hitBox[0];
            if (probe) {
                --edgeX;
            }
        }
        else {
            edgeX += this.hitBox[2];
            if (probe) {
                ++edgeX;
            }
        }
        // A negative edge uses column -1 instead of dividing toward zero into column 0.
        int column;
        if (edgeX < 0) {
            column = -1;
        }
        else {
            column = edgeX / 16;
        }
        final int topRow = ((this.posY >> 8) + this.hitBox[1]) / 16;
        final int bottomRow = ((this.posY >> 8) + this.hitBox[3]) / 16;
        byte tile = 0;
        final int leftEdge = (this.posX >> 8) + this.hitBox[0] - 1;
        final int rightEdge = (this.posX >> 8) + this.hitBox[2] + 1;
        int i = bottomRow;
        // Scans rows from bottom to top and stops at the first tile 3. If none is found, tile ends
        // up holding the topRow tile. A 3 with another 3 directly above it is reported as 4.
        while (i >= topRow) {
            if ((tile = TileMap.getTile(column, i)) != 3) {
                --i;
                continue;
            }
            if (i != topRow && TileMap.getTile(column, i - 1) == 3) {
                tile = 4;
            }
            // Push the actor back out of the wall
            if (!this.mirrored) {
                if (side == -1 || (side == 0 && !this.flags[0])) {
                    // The push from the left: leftEdge 35 gives 51 % 16 = 3, so 16 - 3 + 1 = 14 px
                    // to the right; from the right, rightEdge 37 moves 37 % 16 = 5 px left.
                    this.posX += (16 - (leftEdge + 16) % 16 + 1 << 8);
                }
                else {
                    this.posX -= (rightEdge % 16 << 8);
                }
            }
            else if (side == -1 || (side == 0 && this.flags[0])) {
                this.posX += (16 - (leftEdge + 16) % 16 + 1 << 8);
            }
            else {
                this.posX -= (rightEdge % 16 << 8);
            }
            probe = true;
            break;
        }
        if (probe) {
            if (side == -1) {
                this.leftTile = tile;
            }
            else if (side == 1) {
                this.rightTile = tile;
            }
        }
        if (tile >= 3 && tile != 6) {
            return true;
        }
        return false;
    }

    /**
     * Checks the row at the top (side -1) or bottom of the body, across every column it spans. The
     * first tile 3 or 6 snaps the position: just below the row when going up (3 only), on top of
     * it when going down, so row 10 with hitBox[3] 0 puts posY at 159 px. Only 3 returns true, so
     * applyVelocity keeps vertical speed on a 6. Type 4 ignores 6 entirely.
     */
    public final boolean checkTileVertical(final int side, boolean probe) {
        final int firstColumn = ((this.posX >> 8) + this.hitBox[0]) / 16;
        final int lastColumn = ((this.posX >> 8) + this.hitBox[2]) / 16;
        int edgeY = this.posY >> 8;
        if (side == -1) {
            edgeY += this.hitBox[1];
            if (probe) {
                --edgeY;
            }
        }
        else {
            edgeY += this.hitBox[3];
            if (probe) {
                ++edgeY;
            }
        }
        final int row = edgeY / 16;
        byte tile = 0;
        int column = firstColumn;
        while (column <= lastColumn) {
            if ((tile = TileMap.getTile(column, row)) != 3 && tile != 6 || this.actorType == 4 && tile == 6) {
                ++column;
                continue;
            }
            if (side == -1) {
                if (tile != 6) {
                    this.posY = (row + 1) * 16 - this.hitBox[1] << 8;
                }
            }
            else {
                this.posY = row * 16 - 1 - this.hitBox[3] << 8;
            }
            probe = true;
            break;
        }
        if (probe) {
            if (side == -1) {
                this.topTile = tile;
            }
            else {
                this.bottomTile = tile;
            }
        }
        if (tile == 3) {
            return true;
        }
        return false;
    }

    /**
     * Attack box of the current frame from entries 4 to 7 of the frame's eight values in
     * partIndices, entries 0 to 3 being the body box; frame 3 reads 28 to 31. With frame -1 or no
     * data the previous box is returned.
     */
    public final int[] getAttackBox() {
        if (this.worldBox == null) {
            this.worldBox = new int[4];
        }
        final int[] boxes = this.sprite.partIndices;
        if (this.spriteFrame != -1 && boxes != null) {
            this.worldBox[1] = boxes[(this.spriteFrame << 3) + 5];
            this.worldBox[3] = boxes[(this.spriteFrame << 3) + 7];
            if (this.flags[0]) {
                this.worldBox[0] = -boxes[(this.spriteFrame << 3) + 6];
                this.worldBox[2] = -boxes[(this.spriteFrame << 3) + 4];
            }
            else {
                this.worldBox[0] = boxes[(this.spriteFrame << 3) + 4];
                this.worldBox[2] = boxes[(this.spriteFrame << 3) + 6];
            }
        }
        return this.worldBox;
    }

    /**
     * Body box of the current frame from entries 0 to 3; mirroring swaps and negates left and
     * right, so 4..20 becomes -20..-4. Frame -1 keeps the previous box.
     */
    public final int[] updateHitBox() {
        if (this.hitBox == null) {
            this.hitBox = new int[4];
            for (int i = 0; i < 4; ++i) {
                this.hitBox[i] = 0;
            }
        }
        final int[] hitBox = this.sprite.partIndices;
        if (this.spriteFrame != -1 && hitBox != null) {
            final int base;
            this.hitBox[1] = hitBox[(base = this.spriteFrame << 3) + 1];
            this.hitBox[3] = hitBox[base + 3];
            if (this.flags[0]) {
                this.hitBox[0] = -hitBox[base + 2];
                this.hitBox[2] = -hitBox[base + 0];
            }
            else {
                this.hitBox[0] = hitBox[base + 0];
                this.hitBox[2] = hitBox[base + 2];
            }
        }
        return this.hitBox;
    }

    /**
     * Spawns a type 6 actor with speeds given in whole pixels per tick; animation 0 links it back
     * to this actor through partner.
     */
    public final GameActor spawnEffect(final int anim, final int x, final int y, final int speedX, final int speedY) {
        this.configureSpawn(6, 6, anim, x, y);
        GameActor.scratchActor.velocityX = (speedX << 8);
        GameActor.scratchActor.velocityY = (speedY << 8);
        if (anim == 0) {
            GameActor.scratchActor.partner = this;
        }
        return KubaGame.addSprite(GameActor.scratchActor);
    }

    /**
     * Spawns an actor and, for floating numbers, copies the value to show from this actor.
     */
    public final void spawnProjectile(final int actorType, final int animIndex, final int anim, final int x, final int y) {
        configureSpawn(actorType, animIndex, anim, x, y);
        if (actorType == 8 && (anim == 4 || anim == 8)) {
            if (anim == 4) {
                GameActor.scratchActor.damageDealt = this.damageDealt;
            }
            else {
                GameActor.scratchActor.bonusValue = this.bonusValue;
                GameActor.scratchActor.bonusKind = this.bonusKind;
                GameActor.scratchActor.bonusVariant = this.bonusVariant;
            }
            // prevVelocityY equal to velocityY keeps the number still on its first tick; updateAi
            // then moves it on each tick its velocity has changed.
            GameActor.scratchActor.prevVelocityY = GameActor.scratchActor.velocityY;
        }
        KubaGame.addSprite(GameActor.scratchActor);
    }

    /**
     * Creates scratchActor of the given kind at a fixed-point position, visible and facing like
     * this actor. Kinds other than 8, 15, 4 and 32 take this actor's velocity and acceleration
     * over what their animation loaded; type 5 starts with trailX 1000.
     */
    public final void configureSpawn(final int actorType, final int animIndex, final int anim, final int x, final int y) {
        GameActor.scratchActor = new GameActor();
        GameActor.scratchActor.actorType = actorType;
        GameActor.scratchActor.spawnLayer = -1;
        GameActor.scratchActor.playerDistance = 1;
        GameActor.scratchActor.sprite = KubaGame.getAnim(animIndex);
        GameActor.scratchActor.posX = x;
        GameActor.scratchActor.posY = y;
        GameActor.scratchActor.flags[3] = true;
        GameActor.scratchActor.flags[0] = this.flags[0];
        // Runs after flags[0] is copied, so the loaded motion is already mirrored for the new
        // actor's facing.
        GameActor.scratchActor.setAnimation(anim, 1);
        if (actorType != 8 && actorType != 15 && actorType != 4 && actorType != 32) {
            GameActor.scratchActor.velocityX = this.velocityX;
            GameActor.scratchActor.velocityY = this.velocityY;
            GameActor.scratchActor.accelX = this.accelX;
            GameActor.scratchActor.accelY = this.accelY;
        }
        if (actorType == 5) {
            GameActor.scratchActor.trailX = 1000;
            GameActor.scratchActor.trailY = 0;
        }
        GameActor.scratchActor.updateHitBox();
    }

    public final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Takes whole pixels per tick: 2 becomes 512.
     */
    public final void setVelocityX(final int velocityX) {
        this.velocityX = velocityX << 8;
    }

    public final void setVelocityY(final int velocityY) {
        this.velocityY = velocityY << 8;
    }

    /**
     * Runs one tick: a movement pass by kind, acceleration, then a behaviour pass by kind. Returns
     * false for a hidden or empty actor and for a save point while loading or transitioning, true
     * otherwise.
     */
    public final boolean updateAi() {
        if (!this.flags[3] || this.actorType == -1) {
            return false;
        }
        switch (this.actorType) {
            case 0: {
                // The player always runs a forced move so its side tiles are probed even while
                // standing; type 3 moves only with nonzero velocity.
                this.applyVelocity(true);
                break;
            }
            case 3: {
                this.applyVelocity(false);
                break;
            }
            // These kinds move without tile collision. Type 8 moves only on ticks when velocityY
            // has changed, and type 4 animation 6 is moved by updateMonsterAi with collision
            // instead.
            case 4:
            case 5:
            case 6:
            case 8:
            case 15:
            case 17:
            case 32: {
                if (this.actorType == 8) {
                    if (this.velocityY != this.prevVelocityY) {
                        this.posX += this.velocityX;
                        this.posY += this.velocityY;
                        this.prevVelocityY = this.velocityY;
                    }
                    break;
                }
                if (this.actorType == 4 && this.animId == 6) {
                    break;
                }
                this.posX += this.velocityX;
                this.posY += this.velocityY;
                break;
            }
            // Type 18 moves every second tick: counter goes to 1, then to 2, which moves and
            // resets it.
            case 18: {
                if (this.addTimer(1) > 1) {
                    this.counter = 0;
                    this.posX += this.velocityX;
                    this.posY += this.velocityY;
                }
                break;
            }
            default:
                break;
        }
        if (this.actorType == 8) {
            if (++this.counter >= 1) {
                this.counter = 0;
                this.velocityX += this.accelX;
                this.velocityY += this.accelY;
            }
        }
        else {
            this.velocityX += this.accelX;
            this.velocityY += this.accelY;
        }
        // 4096 is 16 px per tick, one tile, so a falling actor moves at most one tile per tick.
        if (this.velocityY > 4096) {
            this.velocityY = 4096;
        }
        switch (this.actorType) {
            case 0: {
                this.updatePlayer();
                // While the hurt flag 8 is set the player gets a second collision-checked move in
                // the same tick.
                if (this.hasFlag(8)) {
                    this.applyVelocity(true);
                }
                break;
            }
            case 1: {
                this.runScript();
                break;
            }
            case 2: {
                this.updateWarpAi();
                break;
            }
            case 3: {
                this.updateSoldierAi();
                break;
            }
            case 4: {
                this.updateMonsterAi();
                break;
            }
            case 5: {
                switch (this.animId) {
                    case 23: {
                        this.updateWatchAi();
                        break;
                    }
                    case 25:
                    case 26:
                    case 27:
                    case 28: {
                        this.updateHelperAi();
                        break;
                    }
                    default: {
                        this.updateSpecialAi();
                        break;
                    }
                }
                break;
            }
            case 6: {
                this.handleTrigger();
                break;
            }
            case 8: {
                // A type 8 actor without a value acts by animation: 5 slides left 20 px per tick
                // to x 290 while more than one combo hit counts, 7 hides the panel, 6 removes
                // itself, and 1 to 3 return to 0. Because animFinished stays set, comboCount is
                // also cleared on each later tick.
                if (this.damageDealt <= 0 && this.bonusValue <= 0) {
                    if (KubaGame.comboCount > 1 && this.animId == 5) {
                        if (this.posX > 74240) {
                            this.posX -= 5120;
                            if (this.posX <= 74240) {
                                this.posX = 74240;
                            }
                        }
                        if (this.animFinished) {
                            KubaGame.comboCount = 0;
                        }
                        break;
                    }
                    if (this.animId == 7) {
                        if (this.animFinished) {
                            KubaGame.showPanel = false;
                        }
                        break;
                    }
                    if (this.animId == 6) {
                        if (this.animFinished) {
                            KubaGame.removeSprite(this);
                        }
                        break;
                    }
                    if (this.animId >= 1 && this.animId <= 3 && this.animFinished) {
                        this.setAnimation(0, 0);
                    }
                    break;
                }
                // A number popup rises until its velocityY, under acceleration, reaches 0, and is
                // then removed.
                if (this.velocityY >= 0) {
                    KubaGame.removeSprite(this);
                }
                break;
            }
            case 15: {
                this.updateSummonAi();
                break;
            }
            case 18: {
                switch (this.animId) {
                    // Save point: while the player overlaps it, the pause menu opens once and this
                    // actor becomes KubaGame.savePoint; hitLatched stops it reopening until the
                    // player steps off.
                    case 8: {
                        if (!KubaGame.loaded && !KubaGame.transitioning) {
                            if (this.overlapsBox(KubaGame.player.posX, KubaGame.player.posY, KubaGame.player.getHitBox())) {
                                if (!GameActor.hitLatched) {
                                    KubaGame.player.setState(0);
                                    KubaGame.pauseMenu = true;
                                    KubaGame.engine.resetPanel();
                                    KubaGame.savePoint = this;
                                    GameActor.hitLatched = true;
                                    KubaGame.player.setState(0);
                                }
                                break;
                            }
                            GameActor.hitLatched = false;
                            break;
                        }
                        // While loading or transitioning the tick reports false to the caller.
                        return false;
                    }
                    default:
                        break;
                }
                break;
            }
            case 32: {
                switch (this.animId) {
                    // Type 32 effects in animations 0, 1 and 3 are removed once isNearPlayer
                    // fails; animation 2 follows the player until it finishes.
                    case 0:
                    case 1:
                    case 3: {
                        if (!this.isNearPlayer(0, 0, 0, 0)) {
                            KubaGame.removeEffect(this);
                        }
                        break;
                    }
                    case 2: {
                        this.posX = KubaGame.player.posX;
                        this.posY = KubaGame.player.posY;
                        if (this.animFinished) {
                            KubaGame.removeSprite(this);
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    /**
     * Type 6 animation 0 damages the player on overlap every tick, subject to the hurt flag; any
     * type 6 removes itself when its animation ends.
     */
    public final void handleTrigger() {
        if (this.animId == 0) {
            KubaGame.player.tryHitInRange(this);
        }
        if (this.animFinished) {
            if (this.partner != null) {
                this.partner = null;
            }
            KubaGame.removeSprite(this);
        }
    }

    /**
     * The attacker's base plus a random bonus from its [4]..[5] range, minus this actor's
     * stats[0], plus getDamageFor(attacker). A player with defaultStats in animation 17 against a
     * stage 0 type 3 (stats[0] 5) deals 10 + r - 5 + 2 = 7 + r. The result is not clamped and can
     * be zero or negative.
     */
    private int calcDamage(final GameActor gameActor) {
        final int attack = gameActor.stats[1];
        final int minBonus = gameActor.stats[4];
        final int maxBonus = gameActor.stats[5];
        final int defense = this.stats[0];
        return attack + GameCanvas.randomInRange(minBonus, maxBonus) - defense + getDamageFor(gameActor);
    }

    /**
     * this is the actor being hit and the player is the attacker. hurtAnim is the hurt animation,
     * and -1 keeps the current one. Needs the player in an attack animation (isAttackState) and
     * overlapping the player's attack box, unless hitsEffect holds. Returns true when a hit
     * landed.
     */
    private boolean tryAttack(final int hurtAnim) {
        // hitsEffect lets a hit land outside an attack animation and outside the attack box.
        final boolean enemyInRange = KubaGame.hitsEffect(this);
        if (!isAttackState() && !enemyInRange) {
            return false;
        }
        if (!this.overlapsActor(KubaGame.player) && !enemyInRange) {
            return false;
        }
        // Clearing statusFlags resets the flags 1, 2 and 4 that type 3 keeps as step markers.
        this.statusFlags = 0;
        this.damageDealt = this.calcDamage(KubaGame.player);
        // A spark 20 px above the actor on every hit, and a damage number only when the damage is
        // positive.
        this.spawnProjectile(6, 6, 1, this.posX, this.posY - 5120);
        if (this.damageDealt > 0) {
            this.spawnProjectile(8, 8, 4, this.posX, this.posY + (this.getHitBox()[1] << 8 >> 1));
        }
        // The second hit of a combo moves the indicator to (370, 120) px.
        KubaGame.comboCount++;
        if (KubaGame.comboCount == 2) {
            KubaGame.comboIndicator.setPosition(94720, 30720);
        }
        // The damage is subtracted as computed, without the caps applyStats applies.
        this.stats[6] -= this.damageDealt;
        if (this.stats[6] <= 0) {
            // Type 3 picks its death animation from the hurt animation: 8 gives 23, 15 gives 24,
            // others 22, and -1 leaves the current one. Type 4 plays 9 and restores the level
            // music; others play 4.
            if (this.actorType == 3) {
                if (hurtAnim != -1) {
                    int deathAnim = 22;
                    if (hurtAnim == 8) {
                        deathAnim = 23;
                    }
                    else if (hurtAnim == 15) {
                        deathAnim = 24;
                    }
                    this.setAnimation(deathAnim, 1);
                }
            }
            else if (this.actorType == 4) {
                this.setAnimation(9, 1);
                playLevelMusic();
            }
            else {
                this.setAnimation(4, 1);
            }
        }
        else {
            // With upgrades[3] a non-lethal chain attack drops a helper pickup near the target,
            // hidden for its first ticks by resetAttackPhase.
            if (KubaGame.upgrades[3] && isChainAttackState()) {
                this.spawnProjectile(5, 5, 26, this.posX + (GameCanvas.randomInRange(-16, 16) << 8), this.posY + (GameCanvas.randomInRange(-16, 8) << 8));
                GameActor.scratchActor.resetAttackPhase();
            }
            KubaGame.comboIndicator.setAnimation(5, 0);
            if (hurtAnim != -1) {
                this.setAnimation(hurtAnim, 1);
            }
        }
        // Chain attacks add a type 8 animation 6 effect on every hit, lethal or not. The method
        // returns true even when the damage was zero or less.
        if (isChainAttackState()) {
            this.spawnProjectile(8, 8, 6, this.posX, this.posY - 5120);
        }
        return true;
    }

    /**
     * Turns to face the player when within 16 px vertically, or always for type 4: flips flags[0]
     * when the player is to the right and flags[0] is clear, or to the left and it is set,
     * reverses the motion and restarts animation anim.
     */
    public final void turnToward(final int anim) {
        if ((Math.abs(KubaGame.player.posY - this.posY) >> 8 < 16 || this.actorType == 4) && ((this.posX < KubaGame.player.posX && !this.flags[0]) || (this.posX > KubaGame.player.posX && this.flags[0]))) {
            this.flags[0] = !this.flags[0];
            this.velocityX = -this.velocityX;
            this.accelX = -this.accelX;
            this.setAnimation(anim, 1);
            this.updateHitBox();
        }
    }

    /**
     * Releases the upgrade layer actors and puts the shared static fields back to their starting
     * values.
     */
    public static final void resetStatics() {
        if (GameActor.upgradeEffect1 != null) {
            GameActor.upgradeEffect1.releaseArrays();
            GameActor.upgradeEffect1 = null;
        }
        if (GameActor.upgradeEffect0 != null) {
            GameActor.upgradeEffect0.releaseArrays();
            GameActor.upgradeEffect0 = null;
        }
        if (GameActor.upgradeEffect2 != null) {
            GameActor.upgradeEffect2.releaseArrays();
            GameActor.upgradeEffect2 = null;
        }
        if (GameActor.upgradeEffect3 != null) {
            GameActor.upgradeEffect3.releaseArrays();
            GameActor.upgradeEffect3 = null;
        }
        GameActor.headOffset = 0;
        GameActor.jumpOffset = -24;
        GameActor.cameraMoved = false;
        GameActor.idleTimer = 0;
        GameActor.spawnCount = 0;
        GameActor.nextState = -1;
        GameActor.beamStartX = 0;
        GameActor.beamStartY = 0;
        GameActor.cooldown = 0;
        GameActor.battleMusicOn = false;
    }

    /**
     * Queues walking (state 1) once counter reaches 1, so from the first tick that counts, and
     * otherwise queues 0. Since it overwrites queuedState, any setState made before it in the same
     * tick is lost.
     */
    private boolean tickWalk() {
        if (this.counter >= 1) {
            GameActor.queuedState = 1;
            this.counter = 0;
            return true;
        }
        GameActor.queuedState = 0;
        return false;
    }

    /**
     * Only records the request; updatePlayer applies it after the handlers. Queuing 17 for the
     * player, the first chain attack, also activates the gauge.
     */
    public final void setState(final int state) {
        GameActor.queuedState = state;
        if (KubaGame.player == this && GameActor.queuedState == 17) {
            KubaGame.activateGauge();
        }
    }

    /**
     * Adds at most one queued step per attack animation, since a pending nextState blocks further
     * checks.
     */
    private void checkAttackChainStep() {
        if (GameActor.nextState != -1) {
            return;
        }
        if (this.checkAttackChain(attackChain)) {
            return;
        }
    }

    // The first half of the table holds animations, the second half the keys that chain to the next entry
    private boolean checkAttackChain(final int[] array) {
        // half = (7 + 1) / 2 = 4. The last animation has no key, so the loop stops at half - 1.
        final int half = (array.length + 1) / 2;
        for (int i = 0; i < half - 1; ++i) {
            if (this.animId == array[i] && GameCanvas.wasKeyTapped(array[i + half])) {
                GameActor.nextState = array[i + 1];
                return true;
            }
        }
        return false;
    }

    public static final boolean isPlayerStunned() {
        return KubaGame.player.hasFlag(32);
    }

    /**
     * Player state machine for normal play, keyed by activeState, the animation at the start of
     * this tick. Each case may queue the next state through setState; some switch animation
     * directly with setAnimation, which becomes the active state on the next tick.
     */
    private void updateIdleAi() {
        final boolean leftHeld = this.isLeftHeld();
        final boolean rightHeld = this.isRightHeld();
        final boolean firePressed = this.isFirePressed(true);
        final boolean jumpHeld = this.isJumpHeld();
        switch (GameActor.activeState) {
            case 0:
            case 5: {
                if (KubaGame.transitioning) {
                    return;
                }
                // No ground under the feet (bottomTile below 2) starts falling.
                if (this.bottomTile < 2) {
                    this.setState(9);
                    return;
                }
                // 49232 is 0xC050, the left mask 0x4010 and the right mask 0x8040 together.
                if (GameCanvas.wasKeyTapped(49232)) {
                    this.setState(4);
                    return;
                }
                // Holding forward builds the walk counter, so the first held tick queues state 1.
                if (this.isForwardHeld(true)) {
                    ++this.counter;
                    this.tickWalk();
                }
                else {
                    this.counter = 0;
                }
                // Firing or jumping needs both direction keys up, and fire also needs the task 1
                // lookup to return -1. A held direction turns the player, left setting flags[0].
                if (!rightHeld && !leftHeld) {
                    if (firePressed) {
                        if (GameCanvas.taskData.findByte(1, (byte) 16) == -1) {
                            this.setState(17);
                        }
                    }
                    else if (jumpHeld) {
                        this.setState(6);
                    }
                }
                else {
                    this.setFacing(!rightHeld);
                }
                // idleTimer counts only in state 0: after 60 ticks state 5 plays once, and when it
                // finishes the player returns to 0 with the timer cleared.
                if (GameActor.activeState != 5) {
                    GameActor.idleTimer++;
                    if (GameActor.idleTimer >= 60) {
                        GameActor.idleTimer = 0;
                        this.setState(5);
                        return;
                    }
                    break;
                }
                if (this.animFinished) {
                    GameActor.idleTimer = 0;
                    this.setState(0);
                    return;
                }
                break;
            }
            // Walking ends when no key is held at all or a transition starts.
            case 1: {
                if (this.bottomTile < 2) {
                    this.setState(9);
                    return;
                }
                if (firePressed) {
                    if (GameCanvas.taskData.findByte(1, (byte) 16) == -1) {
                        this.setState(17);
                    }
                }
                else if (!rightHeld && !leftHeld) {
                    if (jumpHeld) {
                        this.setState(6);
                    }
                }
                else {
                    this.setFacing(!rightHeld);
                }
                if (GameCanvas.keysDown != 0 && !KubaGame.transitioning) {
                    break;
                }
                this.setState(0);
                this.counter = 0;
                return;
            }
            case 3:
            case 17:
            case 18:
            case 19: {
                if (this.bottomTile < 2) {
                    this.setState(9);
                    return;
                }
                // Attack 3 spawns an effect 26 px ahead and 22 px above on each tick spent on its
                // third step.
                if (GameActor.activeState == 3 && this.sequenceIndex == 2) {
                    this.spawnProjectile(6, 6, 4, this.posX + (this.flags[0] ? -6656 : 6656), this.posY - 5632);
                }
                this.checkAttackChainStep();
                // When the attack ends, the queued chain step or state 0 follows. animFinished
                // stays set until the new animation starts, which updatePlayer does later this
                // tick.
                if (this.animFinished) {
                    if (GameActor.nextState != -1) {
                        this.setState(GameActor.nextState);
                        GameActor.nextState = -1;
                    }
                    else if (this.animFinished) {
                        this.setState(0);
                    }
                }
                // With the gauge full and a non-empty attack box, animations 18 and 3 add a type
                // 32 effect at the box centre (animation 0, or 3 for attack 3), and 17 and 19 one
                // at the box's horizontal centre and the player's y (animation 1).
                final int[] array = this.getAttackBox();
                boolean spawnHitEffect = false;
                if (this.animId != 17 && this.animId != 19) {
                    if (this.animId != 18 && this.animId != 3) {
                        break;
                    }
                    if (KubaGame.gaugeFull) {
                        spawnHitEffect = true;
                    }
                    if (spawnHitEffect && array[0] != array[2]) {
                        final int offsetX = (array[0] + array[2] >> 1) << 8;
                        final int offsetY = (array[1] + array[3] >> 1) << 8;
                        int effectAnim = 0;
                        if (this.animId == 3) {
                            effectAnim = 3;
                        }
                        this.configureSpawn(32, 32, effectAnim, this.posX + offsetX, this.posY + offsetY);
                        KubaGame.addEffect(GameActor.scratchActor);
                        return;
                    }
                    break;
                }
                if (KubaGame.gaugeFull) {
                    spawnHitEffect = true;
                }
                if (spawnHitEffect && array[0] != array[2]) {
                    this.configureSpawn(32, 32, 1, this.posX + ((array[0] + array[2] >> 1) << 8), this.posY);
                    KubaGame.addEffect(GameActor.scratchActor);
                    return;
                }
                break;
            }
            case 4: {
                if (this.bottomTile < 2) {
                    this.setState(9);
                    return;
                }
                if (this.animFinished) {
                    this.setState(0);
                    return;
                }
                break;
            }
            // Switches to animation 7 directly; activeState becomes 7 only on the next tick.
            case 6: {
                if (this.animFinished) {
                    this.setAnimation(7, 1);
                    return;
                }
                break;
            }
            // At the top of the arc, once velocityY is no longer negative, the airborne animation
            // changes and holds its last step; this case then falls into case 9 so landing is
            // checked in the same tick. From 8 both states are set to 9, so updatePlayer does not
            // restart the animation.
            case 7:
            case 8:
            case 22: {
                if (this.velocityY >= 0) {
                    if (GameActor.activeState == 8) {
                        this.setAnimation(9, 1);
                        GameActor.queuedState = 9;
                        GameActor.activeState = 9;
                    }
                    else {
                        this.setAnimation(8, 1);
                    }
                    // Called after setAnimation, which would clear the hold.
                    this.setStopAtEnd(false);
                }
            }
            case 9: {
                // Lands when moving down or still and standing on a code of 2 or more.
                if (this.velocityY >= 0 && this.bottomTile >= 2) {
                    this.setState(10);
                    return;
                }
                break;
            }
            case 10: {
                // Landing spawns an effect (animation 3) while on step 2 and clears the hurt flag
                // when it ends.
                if (this.sequenceIndex == 2) {
                    this.spawnProjectile(6, 6, 3, this.posX, this.posY);
                }
                if (this.animFinished) {
                    this.clearFlag(8);
                    this.setState(0);
                }
                break;
            }
            case 13:
            case 16:
            case 21: {
                // Hurt animations end by clearing flag 8, so the player can be hit again only
                // after the animation.
                if (this.animFinished) {
                    this.clearFlag(8);
                    this.setState(0);
                    return;
                }
                break;
            }
            // When animation 14 ends, an effect appears at (+11, -35) px and animation 15 plays,
            // which on the next tick starts loader mode 10 once.
            case 14: {
                if (this.animFinished) {
                    this.spawnEffect(2, this.posX + 2816, this.posY - 8960, 0, 0);
                    this.playAnimation(15, 0);
                    return;
                }
                break;
            }
            case 15: {
                if (!GameLoader.active) {
                    GameLoader.beginMode((byte) 10);
                    return;
                }
                break;
            }
            case 20: {
                if (this.bottomTile < 2) {
                    this.setState(9);
                    return;
                }
                if (this.animFinished) {
                    this.setState(21);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Player state machine while transitioning or in the pause menu, reading the static key
     * booleans. An open, unpaused dialog or the pause menu first queues state 0, though later
     * setState or tickWalk calls this tick replace it; the pause menu leaves falling (9) alone.
     */
    private void updateControlledAi() {
        if (GameCanvas.dialog.visible && !GameCanvas.dialog.paused) {
            this.setState(0);
        }
        if (KubaGame.pauseMenu && GameActor.activeState != 9) {
            this.setState(0);
        }
        switch (GameActor.activeState) {
            case 0: {
                if (this.bottomTile < 2) {
                    this.setState(9);
                    return;
                }
                // tickWalk runs every tick here, so without walkKey it queues 0.
                if (GameActor.walkKey) {
                    ++this.counter;
                }
                else {
                    this.counter = 0;
                }
                this.tickWalk();
                if (!GameActor.rightKey && !GameActor.leftKey) {
                    // fireKey alone keeps the current queue and ends the tick.
                    if (GameActor.fireKey) {
                        return;
                    }
                    if (GameActor.jumpKey) {
                        this.setState(6);
                        return;
                    }
                    break;
                }
                // Turning ends the tick, so a direction key never also starts a jump here.
                this.setFacing(!GameActor.rightKey);
                return;
            }
            case 1: {
                if (this.bottomTile < 2) {
                    this.setState(9);
                    return;
                }
                if (!GameActor.fireKey) {
                    if (!GameActor.rightKey && !GameActor.leftKey) {
                        if (GameActor.jumpKey) {
                            this.setState(6);
                        }
                    }
                    else {
                        this.setFacing(!GameActor.rightKey);
                    }
                }
                // Walking lasts only while walkKey is set.
                if (!GameActor.walkKey) {
                    this.setState(0);
                    this.counter = 0;
                    return;
                }
                break;
            }
            case 2: {
                if (this.animFinished) {
                    this.setState(0);
                    return;
                }
                break;
            }
            case 4: {
                if (this.bottomTile < 2) {
                    this.setState(9);
                    return;
                }
                if (this.animFinished) {
                    this.setState(0);
                    return;
                }
                break;
            }
            case 6: {
                if (this.animFinished) {
                    this.setAnimation(7, 1);
                    return;
                }
                break;
            }
            // Same apex handling as in updateIdleAi, also falling into case 9.
            case 7:
            case 8: {
                if (this.velocityY >= 0) {
                    if (GameActor.activeState == 8) {
                        this.setAnimation(9, 1);
                        GameActor.queuedState = 9;
                        GameActor.activeState = 9;
                    }
                    else {
                        this.setAnimation(8, 1);
                    }
                    this.setStopAtEnd(false);
                }
            }
            case 9: {
                if (this.velocityY >= 0 && this.bottomTile >= 2) {
                    this.setState(10);
                    return;
                }
                break;
            }
            case 10: {
                if (this.animFinished) {
                    this.setState(0);
                }
                break;
            }
            default:
                break;
        }
    }

    public static final void clearInputs() {
        GameActor.leftKey = false;
        GameActor.rightKey = false;
        GameActor.fireKey = false;
        GameActor.jumpKey = false;
        GameActor.walkKey = false;
    }

    /**
     * Runs the player's tick: cooldown, state handlers, headOffset, then the animation change for
     * any newly queued state. Returns false when hidden or without animation.
     */
    public final boolean updatePlayer() {
        cameraMoved = false;
        if (!this.flags[3]) {
            return false;
        }
        if (this.spriteFrame == -1) {
            return false;
        }
        if (cooldown > 0) {
            cooldown--;
        }
        // Both start equal to the animation, so any setState in the handlers shows up as a
        // difference below.
        activeState = queuedState = this.animId;
        if (!KubaGame.transitioning && !KubaGame.pauseMenu) {
            this.updateIdleAi();
        }
        else {
            this.updateControlledAi();
        }
        // headOffset is 44 px toward the facing side, -44 when flags[0] is set, or 0 with
        // skipCamera or TileMap.loaded.
        if (!KubaGame.skipCamera) {
            if (this.flags[0]) {
                headOffset = -44;
            }
            else {
                headOffset = 44;
            }
            if (TileMap.loaded) {
                headOffset = 0;
            }
        }
        else {
            headOffset = 0;
        }
        if (activeState != queuedState) {
            this.setAnimation(queuedState, 1);
            // Entering 0 runs a forced move at once so the tile probes match the new box; entering
            // 9 drops the player 1 px, halves horizontal speed and holds the last step; entering 6
            // holds the last step. The holds come after setAnimation, which would clear them.
            if (queuedState == 0) {
                this.applyVelocity(true);
            }
            else if (queuedState == 9) {
                this.posY += 256;
                this.velocityX /= 2;
                this.setStopAtEnd(false);
            }
            else if (queuedState == 6) {
                this.setStopAtEnd(false);
            }
        }
        jumpOffset = -34;
        return true;
    }

    /**
     * Applies a hit from attacker to the player: marks it hurt, shakes the HUD, shows a spark,
     * computes and subtracts damage, updates the health panel and picks a defeat or hurt
     * animation.
     */
    public final void receiveHit(final GameActor attacker) {
        this.setFlag(8);
        KubaGame.shakeHud(4, 4);
        int effectX = this.posX;
        // The spark is 25 px above the player, or at the shot itself for type 6 animation 0.
        int effectY = this.posY - 6400;
        if (attacker.actorType == 6 && attacker.animId == 0) {
            effectX = attacker.posX;
            effectY = attacker.posY;
        }
        attacker.spawnEffect(1, effectX, effectY, 0, 0);
        // A type 6 animation 0 hit (the soldier shot) deals a fixed amount per stage from
        // shotDamageByLevel; stage 2 gives 12.
        if (attacker.actorType == 6 && attacker.animId == 0) {
            this.damageDealt = shotDamageByLevel[KubaGame.currentStage[0]];
        }
        else {
            this.damageDealt = this.calcDamage(attacker);
        }
        // The gauge gains the damage taken.
        KubaGame.addGauge(this.damageDealt);
        if (this.damageDealt > 0) {
            this.spawnProjectile(8, 8, 4, this.posX, this.posY + (this.getHitBox()[1] << 8 >> 1));
            this.applyStats(6, -this.damageDealt, true, null);
        }
        KubaGame.showPanel = true;
        // Panel marker on a 108 px scale: 50 of 100 gives 54, placed at x 64 + 54 = 118 px and y
        // 42 px.
        final int barWidth = this.stats[6] * 108 / this.stats[7];
        KubaGame.panelSprite.setPosition(64 + barWidth << 8, 10752);
        KubaGame.panelSprite.setAnimation(7, 0);
        KubaGame.hudSprite.setAnimation(2, 0);
        // Reaching 0 plays 14 and sets flag 32, which isPlayerStunned reports; the check runs even
        // when the damage was 0.
        if (this.stats[6] <= 0) {
            this.playAnimation(14, 1);
            this.setFlag(32);
            return;
        }
        // Hurt animation by attacker: type 15 animation 6 and type 4 animation 5 give 16, other
        // type 15 give 20 (which leads to 21), everything else 13.
        int hurtAnim = 13;
        if (attacker.actorType == 15) {
            if (attacker.animId == 6) {
                hurtAnim = 16;
            }
            else {
                hurtAnim = 20;
            }
        }
        else if (attacker.actorType == 4 && attacker.animId == 5) {
            hurtAnim = 16;
        }
        this.playAnimation(hurtAnim, 1);
    }

    /**
     * Ignored while the hurt flag 8 is set.
     */
    public final void tryHit(final GameActor attacker) {
        if (!this.hasFlag(8)) {
            this.receiveHit(attacker);
        }
    }

    /**
     * Also needs the player's body to overlap attacker's attack box.
     */
    public final void tryHitInRange(final GameActor attacker) {
        if (!this.hasFlag(8) && KubaGame.player.overlapsActor(attacker)) {
            this.receiveHit(attacker);
        }
    }

    /**
     * Player animations that count as attacks for tryAttack; 17 to 19 are the steps of
     * attackChain.
     */
    public static final boolean isAttackState() {
        switch (KubaGame.player.animId) {
            case 3:
            case 4:
            case 10:
            case 17:
            case 18:
            case 19:
                return true;
            default:
                return false;
        }
    }

    public static final boolean isChainAttackState() {
        switch (KubaGame.player.animId) {
            case 17:
            case 18:
            case 19:
                return true;
            default:
                return false;
        }
    }

    /**
     * The player adds a bonus by attack animation; any other attacker adds damageByLevel for the
     * stage, 20 on stage 2.
     */
    public static final int getDamageFor(final GameActor gameActor) {
        if (gameActor == KubaGame.player) {
            switch (gameActor.animId) {
                case 3:
                    return damageByType[3];
                case 4:
                    return damageByType[4];
                case 10:
                    return damageByType[5];
                case 17:
                    return damageByType[0];
                case 18:
                    return damageByType[1];
                case 19:
                    return damageByType[2];
                default:
                    return 0;
            }
        }
        return damageByLevel[KubaGame.currentStage[0]];
    }

    /**
     * save true copies gameActor.stats into savedStats, false copies them back; both sides hold
     * eight entries.
     */
    public static final void transferStats(final boolean save, final GameActor gameActor) {
        if (save) {
            System.arraycopy(gameActor.stats, 0, savedStats, 0, savedStats.length);
            return;
        }
        System.arraycopy(savedStats, 0, gameActor.stats, 0, gameActor.stats.length);
    }

    /**
     * add true adds amount to stats[index], capped by statCaps and, for index 6, by stats[7], and
     * floored at 0: 80 of 100 healed by 50 ends at 100. add false copies eight values from values
     * without caps. Without a stats array nothing happens.
     */
    public final void applyStats(final int index, final int amount, final boolean add, final int[] values) {
        if (this.stats == null) {
            return;
        }
        if (add) {
            this.stats[index] += amount;
        }
        else {
            if (values == null) {
                return;
            }
            for (int i = 0; i < 8; ++i) {
                this.stats[i] = values[i];
            }
        }
        if (add) {
            if (this.stats[index] >= statCaps[index]) {
                this.stats[index] = statCaps[index];
            }
            if (index == 6 && this.stats[index] >= this.stats[7]) {
                this.stats[index] = this.stats[7];
            }
            if (this.stats[index] < 0) {
                this.stats[index] = 0;
            }
        }
    }

    /**
     * Same as the add form of applyStats.
     */
    public final void addStat(final int index, final int amount) {
        if (this.stats == null) {
            return;
        }
        this.stats[index] += amount;
        if (this.stats[index] >= GameActor.statCaps[index]) {
            this.stats[index] = GameActor.statCaps[index];
        }
        if (index == 6 && this.stats[index] >= this.stats[7]) {
            this.stats[index] = this.stats[7];
        }
        if (this.stats[index] < 0) {
            this.stats[index] = 0;
        }
    }

    /**
     * Draws the beam between the static endpoints in screen pixels, over a clip of the whole 320
     * by 240 area; on even countdown values two extra lines one pixel to each side add a second
     * colour.
     */
    public final void hasLineOfSightBeam(final GameActor gameActor) {
        if (gameActor == null) {
            return;
        }
        final int x1 = (beamStartX >> 8) - KubaGame.cameraX;
        final int y1 = (beamStartY >> 8) - KubaGame.cameraY;
        final int x2 = (beamEndX >> 8) - KubaGame.cameraX;
        final int y2 = (beamEndY >> 8) - KubaGame.cameraY;
        GameCanvas.currentGraphics.setClip(0, 0, 320, 240);
        GameCanvas.currentGraphics.setColor(16316664);
        GameCanvas.currentGraphics.drawLine(x1, y1, x2, y2);
        if ((countdown & 1) == 0) {
            GameCanvas.currentGraphics.setColor(4767992);
            GameCanvas.currentGraphics.drawLine(x1 - 1, y1, x2 - 1, y2);
            GameCanvas.currentGraphics.drawLine(x1 + 1, y1, x2 + 1, y2);
        }
    }

    /**
     * Steers toward a horizontal gap of exactly 24576 (96 px) at 2 px per tick; the sign follows
     * flags[0], and only velocityX changes.
     */
    public final void keepHorizontalDistance() {
        if (this.getDistanceX() == 24576) {
            return;
        }
        if (this.getDistanceX() < 24576) {
            this.setVelocityX(this.flags[0] ? -2 : 2);
            return;
        }
        this.setVelocityX(this.flags[0] ? 2 : -2);
    }

    /**
     * Steers toward a vertical gap of 96 px. Short by 1024 (4 px) or more sets velocityY to -4 px,
     * less short by the remaining whole pixels negated; beyond it by 512 (2 px) or more sets +2,
     * less by the remainder. At exactly 96 px it stops horizontally and, with markArrived, sets
     * flag 16. A gap of 24000 is 576 short, giving -(576 >> 8) = -2.
     */
    public final void keepVerticalDistance(final boolean markArrived) {
        if (this.getDistanceY() == 24576) {
            this.setVelocityX(0);
            if (markArrived) {
                this.setFlag(16);
            }
            return;
        }
        if (this.getDistanceY() < 24576) {
            if (24576 - this.getDistanceY() >= 1024) {
                this.setVelocityY(-4);
                return;
            }
            this.setVelocityY(-(Math.abs(24576 - this.getDistanceY()) >> 8));
            return;
        }
        if (this.getDistanceY() - 24576 >= 512) {
            this.setVelocityY(2);
            return;
        }
        this.setVelocityY(Math.abs(24576 - this.getDistanceY()) >> 8);
    }

    /**
     * Attack 0 plays animation 3 for 60 ticks of countdown, 1 plays animation 4, which leads to
     * three beam sweeps, and anything else sets phase 6, the drop that ends in animation 1.
     */
    public final void chooseAttack(final int attack) {
        if (attack == 0) {
            this.playAnimation(3, 1);
            countdown = 60;
            return;
        }
        if (attack == 1) {
            this.playAnimation(4, 1);
            spawnCount = 3;
            return;
        }
        this.phase = 6;
    }

    /**
     * Replaces the current track.
     */
    public static final void playMusic(final String path) {
        KubaGame.music.close();
        KubaGame.music.load(path);
        KubaGame.music.play();
    }

    /**
     * Switches to the battle track once; animations 9 and 10 do not start it.
     */
    public static final void startBattleMusic(final int anim) {
        if (!battleMusicOn && anim != 9 && anim != 10) {
            playMusic("/audio/battle.mid");
            battleMusicOn = !battleMusicOn;
        }
    }

    /**
     * Restores the stage track, /audio/level3.mid on stage 3, only while the battle track is on.
     */
    public static final void playLevelMusic() {
        if (battleMusicOn) {
            playMusic(new StringBuffer().append("/audio/level").append(KubaGame.currentStage[0]).append(".mid").toString());
            battleMusicOn = !battleMusicOn;
        }
    }

    /**
     * Type 4 behaviour by animation; animation 0 runs a phase machine for movement and attack
     * choice.
     */
    public final void updateMonsterAi() {
        if (KubaGame.transitioning) {
            return;
        }
        startBattleMusic(this.animId);
        switch (this.animId) {
            case 0: {
                this.turnToward(0);
                // Phase 4 is the only place in this method that calls tryAttack, so this actor
                // takes damage here only then.
                if (this.phase == 4) {
                    this.tryAttack(8);
                }
                // Motion is cleared each tick before the phase sets it again.
                this.setVelocityY(0);
                this.setVelocityX(0);
                // Flag 16 marks the position reached in phase 2; an attack is then chosen below
                // and the flag cleared.
                if (!this.hasFlag(16)) {
                    if (this.phase == 0) {
                        this.phase = 1;
                    }
                    // Phase 1 tracks the player for 60 ticks, phase 2 until the vertical gap is
                    // exact. Phases 3 and 6 drop 4 px per tick until a tile 3 lies below; 3 then
                    // opens 50 ticks of phase 4, while 6 plays animation 1. Phase 4 returns to
                    // phase 0, which becomes 1 on the next tick. Phase 5 starts another beam.
                    switch (this.phase) {
                        case 1:
                            this.keepVerticalDistance(false);
                            this.keepHorizontalDistance();
                            if (this.addTimer(1) > 60) {
                                this.counter = 0;
                                this.phase = 2;
                                return;
                            }
                            return;
                        case 2:
                            this.keepVerticalDistance(true);
                            return;
                        case 3:
                        case 6:
                            if (!this.checkTileVertical(1, true)) {
                                this.setVelocityX(0);
                                this.setVelocityY(4);
                                return;
                            }
                            if (this.phase != 6) {
                                countdown = 50;
                                this.phase = 4;
                                return;
                            }
                            this.playAnimation(1, 1);
                            return;
                        case 4:
                            if (--countdown <= 0) {
                                this.phase = 0;
                                return;
                            }
                            return;
                        case 5:
                            this.playAnimation(4, 1);
                            return;
                        default:
                            return;
                    }
                }
                this.clearFlag(16);
                int attack;
                // Stages 1, 3 and 4 fix the attack; other stages pick at random.
                switch (KubaGame.currentStage[0]) {
                    case 1:
                        attack = 0;
                        break;
                    case 3:
                        attack = 1;
                        break;
                    case 4:
                        attack = 2;
                        break;
                    default:
                        attack = GameCanvas.randomInRange(0, 3);
                        break;
                }
                this.chooseAttack(attack);
                return;
            }
            case 1:
                // Animation 1 leads into 2 when done.
                if (this.animFinished) {
                    this.playAnimation(2, 1);
                    return;
                }
                break;
            case 2:
            case 3:
                // Animations 2 and 3 hurt the player on contact.
                if (KubaGame.player.overlapsActor(this)) {
                    KubaGame.player.tryHitInRange(this);
                }
                if (this.animId == 3) {
                    // Attack 3 lasts while countdown (60 from chooseAttack) runs, then drops
                    // through phase 3. Flag 2 limits turning to once per loop, and the last step
                    // spawns a type 4 animation 6 projectile at the attack box's top-left.
                    if (--countdown <= 0) {
                        this.phase = 3;
                        this.playAnimation(0, 0);
                        return;
                    }
                    if (!this.hasFlag(2)) {
                        this.turnToward(3);
                        this.setFlag(2);
                    }
                    if (this.sequenceIndex == this.sprite.getCellCount(this.animId) - 1) {
                        this.getAttackBox();
                        this.spawnProjectile(4, 4, 6, this.posX + (this.worldBox[0] << 8), this.posY + (this.worldBox[1] << 8));
                        // Sharing the stats array makes the projectile's hits use this actor's
                        // attack values in calcDamage.
                        GameActor.scratchActor.stats = this.stats;
                    }
                    else if (this.animFinished) {
                        this.clearFlag(2);
                        this.playAnimation(this.animId, 1);
                    }
                }
                else if (this.phase == 7 && --countdown <= 0) {
                    this.playAnimation(0, 0);
                    countdown = 50;
                    this.phase = 4;
                }
                // Flag 1 records a turn made while isNearPlayer fails; the first tick back in
                // range clears it.
                if (!this.isNearPlayer(0, 0, 0, 0)) {
                    if (!this.hasFlag(1)) {
                        this.turnToward(this.animId);
                        this.setFlag(1);
                        return;
                    }
                    break;
                }
                if (this.hasFlag(1)) {
                    this.clearFlag(1);
                    if (this.animId == 2) {
                        countdown = 15;
                        this.phase = 7;
                        return;
                    }
                }
                break;
            case 4:
                // The beam starts at the attack box's top-left with its end 110 px below, and
                // countdown gives 30 ticks of sweep.
                if (this.animFinished) {
                    this.playAnimation(5, 1);
                    this.getAttackBox();
                    beamStartX = this.posX + (this.worldBox[0] << 8);
                    beamStartY = this.posY + (this.worldBox[1] << 8);
                    beamEndX = beamStartX;
                    beamEndY = beamStartY + 28160;
                    countdown = 30;
                    return;
                }
                break;
            case 5:
                // Each tick the beam hits the player if it crosses the player's box, and its end
                // moves 4 px sideways, to the right when flags[0] is set. When countdown runs out,
                // spawnCount decides: 3 gives two more beams (phase 5) before the drop (phase 3).
                if (segmentHitsBox(beamStartX, beamStartY, beamEndX, beamEndY, KubaGame.player.hitBox)) {
                    KubaGame.player.tryHit(this);
                }
                if (--countdown > 0) {
                    beamEndX -= (this.flags[0] ? -4 : 4) << 8;
                    return;
                }
                if (--spawnCount <= 0) {
                    this.phase = 3;
                }
                else {
                    this.phase = 5;
                }
                this.playAnimation(0, 1);
                return;
            case 6:
                // The projectile lands on a tile code above 2 below it, as recorded by the
                // previous move, or on touching the player, leaving an effect at its base and
                // removing itself; otherwise it moves with collision. Any exception removes it.
                try {
                    final boolean touching = KubaGame.player.overlapsActor(this);
                    if (this.bottomTile > 2 || touching) {
                        this.spawnProjectile(6, 6, 8, this.posX, this.posY + (this.hitBox[3] << 8));
                        if (touching) {
                            GameActor.scratchActor.velocityX = 0;
                            GameActor.scratchActor.velocityY = 0;
                            KubaGame.player.tryHitInRange(this);
                        }
                        GameActor.scratchActor.setVelocityY(0);
                        KubaGame.removeSprite(this);
                    }
                    if (!touching) {
                        try {
                            this.applyVelocity(false);
                        } catch (Exception ex) {
                            KubaGame.removeSprite(this);
                        }
                    }
                    return;
                } catch (Exception ex) {
                    KubaGame.removeSprite(this);
                    return;
                }
            // Hurt animation 8 returns to 0.
            case 8:
                if (this.animFinished) {
                    this.playAnimation(0, 0);
                    return;
                }
                break;
            case 9:
                // After defeat the task values decide between dialogs and animation 10, which
                // starts dialog 10 or 13 on every tick.
                if (GameCanvas.taskData.findByte(4, (byte) 16) == 0) {
                    GameCanvas.dialog.start(1);
                    return;
                }
                if (GameCanvas.taskData.findByte(8, (byte) 16) == 2) {
                    GameCanvas.dialog.start(8);
                    return;
                }
                if (GameCanvas.taskData.findByte(8, (byte) 16) == 3) {
                    this.playAnimation(10, 0);
                    return;
                }
                if (GameCanvas.taskData.findByte(10, (byte) 16) == -1) {
                    this.playAnimation(10, 0);
                    return;
                }
                break;
            case 10:
                if (GameCanvas.taskData.findByte(8, (byte) 16) == 3) {
                    GameCanvas.dialog.start(10);
                    return;
                }
                GameCanvas.dialog.start(13);
                break;
            default:
                break;
        }
    }

    /**
     * Type 15 behaviour by animation. Except in 5 and 6 it pushes the player out and, except in 4,
     * can be hit without a hurt animation.
     */
    public final void updateSummonAi() {
        if (KubaGame.transitioning) {
            return;
        }
        if (this.animId != 5 && this.animId != 6) {
            this.pushPlayerOut();
            if (this.animId != 4) {
                this.tryAttack(-1);
            }
        }
        switch (this.animId) {
            case 0:
                this.turnToward(0);
                // Counts ticks while the player is within 8 px vertically and 160 px horizontally;
                // past 20 it attacks with 2 within 64 px, else with 3.
                if (this.isWithinVerticalRange() && this.isWithinX(40960) && this.addTimer(1) > 20) {
                    this.counter = 0;
                    if (this.isWithinX(16384)) {
                        this.playAnimation(2, 0);
                        return;
                    }
                    this.playAnimation(3, 0);
                    return;
                }
                break;
            case 2:
            case 3:
                // Step 6 sets KubaGame.shakeY and spawns a type 6 effect (animation 2) or a type
                // 15 animation 6 shot carrying these stats, one attack-box width to the left.
                // worldBox is not refreshed before this read; it holds the box computed by the
                // overlapsActor call below on an earlier tick.
                if (this.sequenceIndex == 6) {
                    KubaGame.shakeY = 12;
                    if (this.animId == 2) {
                        this.spawnProjectile(6, 6, 8, this.posX - (this.worldBox[2] - this.worldBox[0] << 8), this.posY);
                    }
                    else {
                        this.spawnProjectile(15, 15, 6, this.posX - (this.worldBox[2] - this.worldBox[0] << 8), this.posY);
                        GameActor.scratchActor.stats = this.stats;
                    }
                }
                if (KubaGame.player.overlapsActor(this)) {
                    KubaGame.player.tryHitInRange(this);
                }
                if (this.animFinished) {
                    this.playAnimation(0, 0);
                    return;
                }
                break;
            case 4:
                // Animation 4 leads into 5, which on stage 2 starts dialog 4 on every tick while
                // the task 4 lookup is not -1.
                if (this.animFinished) {
                    this.playAnimation(5, 0);
                    return;
                }
                break;
            case 5:
                if (!KubaGame.transitioning && KubaGame.currentStage[0] == 2 && GameCanvas.taskData.findByte(4, (byte) 16) != -1) {
                    GameCanvas.dialog.start(4);
                }
                break;
            case 6:
                // The shot lives 24 ticks and hurts the player on contact.
                if (this.addTimer(1) > 24) {
                    KubaGame.removeSprite(this);
                    return;
                }
                if (KubaGame.player.overlapsActor(this)) {
                    KubaGame.player.tryHitInRange(this);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds to counter, never below 0, and returns the new value.
     */
    public final int addTimer(final int amount) {
        this.counter += amount;
        if (this.counter < 0) {
            this.counter = 0;
        }
        return this.counter;
    }

    public final void setFlag(final int flag) {
        this.statusFlags |= flag;
    }

    public final void clearFlag(final int flag) {
        this.statusFlags &= ~flag;
    }

    public final boolean hasFlag(final int flag) {
        if ((this.statusFlags & flag) != 0x0) {
            return true;
        }
        return false;
    }

    /**
     * True when the player is left of this actor and flags[0] is clear, or right of it and
     * flags[0] is set, which is the arrangement turnToward leaves.
     */
    private boolean isFacingAway(final GameActor gameActor) {
        if ((gameActor.posX < this.posX ? 1 : 0) == (!this.flags[0] ? 1 : 0)) {
            return true;
        }
        return false;
    }

    /**
     * Loads the overlay for stages 2 to 5 when none is loaded, or with unload drops it. The image
     * is loaded through tryLoadImage with the seed path after the data. Always returns false;
     * errors are printed.
     */
    public static final boolean loadOverlaySprite(final int stage, final boolean unload) {
        try {
            if (!unload) {
                if ((stage == 2 || stage == 4 || stage == 5 || stage == 3) && overlaySprite == null) {
                    overlaySprite = new SpriteAnimation();
                    overlaySprite.deferLoad = true;
                    overlaySprite.load(animPaths[stage]);
                    overlaySprite.tryLoadImage(animSeedPaths[stage]);
                }
            }
            else if (overlaySprite != null) {
                overlaySprite.image = null;
                overlaySprite = null;
            }
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Changes kind and sprite in place and restarts animId without loading motion; decideAction
     * does not run again, so stats and arrays stay as they were.
     */
    public final void transformInto(final int actorType, final int animIndex, final int animId) {
        this.actorType = actorType;
        this.animId = animId;
        if (this.sprite != null) {
            this.sprite = null;
        }
        this.sprite = KubaGame.findAnim(this.actorType, KubaGame.anims);
        this.playAnimation(this.animId, 0);
    }

    /**
     * Type 3 behaviour by animation. Outside transitions and the pause menu it pushes the player
     * out and runs its state machine; during them it only returns attack animations to their rest
     * form.
     */
    public final void updateSoldierAi() {
        if (!KubaGame.transitioning && !KubaGame.pauseMenu) {
            if (!isPlayerStunned() && this.animId != 20 && this.animId != 21) {
                this.pushPlayerOut();
            }
            switch (this.animId) {
                case 0: {
                    this.turnToward(0);
                    this.tryAttack(2);
                    // Animation 0 waits 24 ticks, then shoots with animation 1.
                    if (++this.counter > 23) {
                        this.counter = 0;
                        this.setAnimation(1, 1);
                        return;
                    }
                    break;
                }
                case 1: {
                    this.tryAttack(2);
                    // On step 2 a shot leaves the attack box's top-left at 2 to 6 px per tick,
                    // negated when flags[0] is clear, with a random vertical speed; it fires on
                    // each tick spent on that step.
                    if (this.sequenceIndex == 2) {
                        this.getAttackBox();
                        final int shotX = (this.worldBox[0] << 8) + this.posX;
                        final int shotY = (this.worldBox[1] << 8) + this.posY;
                        int speedX = GameCanvas.randomInRange(2, 6);
                        if (!this.flags[0]) {
                            speedX = -speedX;
                        }
                        this.spawnEffect(0, shotX, shotY, speedX, GameCanvas.randomInRange(-4, 4));
                    }
                    if (this.animFinished) {
                        this.setAnimation(0, 1);
                        return;
                    }
                    break;
                }
                case 2: {
                    this.checkWallCollision(false);
                    if (this.animFinished) {
                        this.setAnimation(0, 1);
                        return;
                    }
                    break;
                }
                case 3:
                case 9:
                case 16:
                    if (this.animFinished) {
                        // The spawned effect becomes partner, and the next animation (4, 10 or 17)
                        // waits until partner is cleared.
                        this.partner = this.spawnEffect(2, this.posX, this.posY + (this.getHitBox()[1] << 8), 0, 0);
                        int nextAnim = 4;
                        if (this.animId == 9) {
                            nextAnim = 10;
                        }
                        else if (this.animId == 16) {
                            nextAnim = 17;
                        }
                        this.setAnimation(nextAnim, 1);
                        return;
                    }
                    break;
                case 4:
                case 10:
                case 17:
                    if (this.partner == null) {
                        int nextAnim = 5;
                        if (this.animId == 10) {
                            nextAnim = 11;
                        }
                        else if (this.animId == 17) {
                            nextAnim = 18;
                        }
                        this.setAnimation(nextAnim, 1);
                        return;
                    }
                    break;
                case 5:
                case 11:
                case 18:
                    if (this.animFinished) {
                        // The finishing animation advances a task counter: 11 tries tasks 2 then
                        // 7, 18 tasks 7 then 11, 5 tasks 12 then 14, each only when its lookup
                        // gives 2.
                        if (this.animId == 11) {
                            if (GameCanvas.taskData.findByte(2, (byte) 16) == 2) {
                                GameCanvas.taskData.incrementCounter(2, this.animId);
                            }
                            else if (GameCanvas.taskData.findByte(7, (byte) 16) == 2) {
                                GameCanvas.taskData.incrementCounter(7, this.animId);
                            }
                        }
                        else if (this.animId == 18) {
                            if (GameCanvas.taskData.findByte(7, (byte) 16) == 2) {
                                GameCanvas.taskData.incrementCounter(7, this.animId);
                            }
                            else if (GameCanvas.taskData.findByte(11, (byte) 16) == 2) {
                                GameCanvas.taskData.incrementCounter(11, this.animId);
                            }
                        }
                        else if (this.animId == 5) {
                            if (GameCanvas.taskData.findByte(12, (byte) 16) == 2) {
                                GameCanvas.taskData.incrementCounter(12, this.animId);
                            }
                            else if (GameCanvas.taskData.findByte(14, (byte) 16) == 2) {
                                GameCanvas.taskData.incrementCounter(14, this.animId);
                            }
                        }
                        if (this.animFinished) {
                            // Pays stats[2] into stat 3, four times with upgrades[1]:
                            // levelOneStats gives 10 or 40. With upgrades[2] the actor always
                            // becomes animation 13.
                            KubaGame.addStat(3, this.stats[2] * (KubaGame.upgrades[1] ? 4 : 1));
                            if (KubaGame.upgrades[2]) {
                                this.transformInto(5, 5, 13);
                                return;
                            }
                            // A roll under 20 turns the soldier into a pickup (type 5): a crate
                            // (animation 13) under 10, food 20 under 15, else food 19. Otherwise
                            // it is released.
                            final int roll = GameCanvas.randomInRange(0, 100);
                            int dropAnim = -1;
                            if (roll < 10) {
                                dropAnim = 13;
                            }
                            else if (roll < 20) {
                                dropAnim = 19;
                                if (roll < 15) {
                                    dropAnim = 20;
                                }
                            }
                            if (dropAnim != -1) {
                                this.transformInto(5, 5, dropAnim);
                                return;
                            }
                            KubaGame.removeObject(this);
                            return;
                        }
                    }
                    break;
                case 6:
                case 13:
                    // Animations 6 and 13 pause 13 ticks, then move to 7 or 14, turning around
                    // first when flag 1 is set.
                    if (this.tryAttack(this.animId == 6 ? 8 : 15)) {
                        return;
                    }
                    if (this.addTimer(1) > 12) {
                        this.counter = 0;
                        if (this.hasFlag(1)) {
                            this.clearFlag(1);
                            this.setFacingAndAnim(!this.flags[0], this.animId + 1);
                            return;
                        }
                        this.setAnimation(this.animId + 1, 1);
                        return;
                    }
                    break;
                case 7:
                case 14:
                    if (this.tryAttack(this.animId == 7 ? 8 : 15)) {
                        return;
                    }
                    // With the player close and no gap tile in the row toward it, the actor turns
                    // to face the player, or with flag 4 clear plays 8 or 15 standing still with
                    // flag 2 set.
                    if (this.isWithinVerticalRange() && this.isWithinX(40960) && !this.hasLineOfSight(KubaGame.player)) {
                        if (!this.isFacingAway(KubaGame.player)) {
                            this.setFacing(!this.flags[0]);
                            return;
                        }
                        if (!this.hasFlag(4)) {
                            this.setAnimation(this.animId == 7 ? 8 : 15, 0);
                            this.velocityX = 0;
                            this.velocityY = 0;
                            this.accelX = 0;
                            this.accelY = 0;
                            this.setFlag(2);
                            return;
                        }
                    }
                    // Without flag 4 each tick uses up the shared countdown, so several such
                    // actors drain it together.
                    if (!this.hasFlag(4)) {
                        countdown--;
                    }
                    // It keeps going while there is floor, no wall and countdown left; with flag
                    // 4, animation 7 strikes (12) on touching the player and 14 moves to 19.
                    // Otherwise flags are cleared, flag 1 set to turn next, and 6 or 13 rests with
                    // countdown 30.
                    if (!this.checkWallCollision(false) && this.leftTile <= 2 && this.rightTile <= 2 && countdown > 0) {
                        if (this.hasFlag(4)) {
                            if (this.animId == 7) {
                                if (this.overlapsBox(KubaGame.player.posX, KubaGame.player.posY, KubaGame.player.getHitBox())) {
                                    this.setAnimation(12, 1);
                                    return;
                                }
                                break;
                            }
                            this.setAnimation(19, 1);
                            return;
                        }
                        break;
                    }
                    this.statusFlags = 0;
                    this.setFlag(1);
                    this.setAnimation(this.animId == 7 ? 6 : 13, 1);
                    countdown = 30;
                    return;
                case 8:
                case 15: {
                    this.checkWallCollision(false);
                    if (this.animFinished) {
                        // After 8 or 15, flag 2 returns to 7 or 14 and otherwise the actor rests
                        // in 6 or 13; both set flag 4 and face the player.
                        if (this.hasFlag(2)) {
                            this.setAnimation(this.animId == 8 ? 7 : 14, 1);
                            this.clearFlag(2);
                            this.setFlag(4);
                        }
                        else {
                            this.setFlag(4);
                            this.setAnimation(this.animId == 8 ? 6 : 13, 1);
                        }
                        if (!this.isFacingAway(KubaGame.player)) {
                            this.setFacing(!this.flags[0]);
                            return;
                        }
                    }
                    break;
                }
                case 12:
                    // Animation 12 hurts on contact and returns to 6.
                    if (this.tryAttack(8)) {
                        return;
                    }
                    if (KubaGame.player.overlapsActor(this)) {
                        KubaGame.player.tryHitInRange(this);
                    }
                    if (this.animFinished) {
                        this.setAnimation(6, 1);
                        return;
                    }
                    break;
                case 19:
                case 21:
                    // 19 leads into 20 and 21 returns to 13 with flags cleared; 19 can be hit, 21
                    // cannot.
                    if (this.animId != 21 && this.tryAttack(15)) {
                        return;
                    }
                    if (this.animFinished) {
                        if (this.animId == 21) {
                            this.statusFlags = 0;
                            this.setAnimation(13, 1);
                            return;
                        }
                        this.setAnimation(20, 1);
                        return;
                    }
                    break;
                case 20:
                    // Animation 20 hurts on contact and lasts 12 ticks or until a ledge or wall,
                    // then plays 21.
                    if (KubaGame.player.overlapsActor(this)) {
                        KubaGame.player.tryHitInRange(this);
                    }
                    if (this.tryAttack(15)) {
                        return;
                    }
                    if (this.addTimer(1) <= 12 && !this.checkWallCollision(false) && this.leftTile <= 2 && this.rightTile <= 2) {
                        break;
                    }
                    this.counter = 0;
                    this.setAnimation(21, 1);
                    break;
                case 22:
                case 23:
                case 24:
                    // When a death animation ends: an effect, roll times KubaGame.getMultiplier()
                    // plus the stage's spawnBaseCount helper pickups, each hidden at first, then
                    // 5, 11 or 18. Roll 3, multiplier 1, stage 2 gives 5 pickups.
                    if (this.animFinished) {
                        this.spawnProjectile(6, 6, 3, this.posX, this.posY);
                        int nextAnim = 5;
                        if (this.animId == 23) {
                            nextAnim = 11;
                        }
                        else if (this.animId == 24) {
                            nextAnim = 18;
                        }
                        final int roll = GameCanvas.randomInRange(1, 5);
                        for (int i = 0; i < roll * KubaGame.getMultiplier() + spawnBaseCount[KubaGame.currentStage[0]]; ++i) {
                            this.spawnProjectile(5, 5, 26, this.posX + (GameCanvas.randomInRange(-16, 16) << 8), this.posY + (GameCanvas.randomInRange(-48, 8) << 8));
                            GameActor.scratchActor.resetAttackPhase();
                        }
                        this.setAnimation(nextAnim, 0);
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // During transitions or the pause menu, animations 1, 14 and 7 return to 0, 13 and 6.
        if (this.animId == 1) {
            this.setAnimation(0, 1);
            return;
        }
        if (this.animId == 14) {
            this.setAnimation(13, 1);
            return;
        }
        if (this.animId == 7) {
            this.setAnimation(6, 1);
        }
    }

    /**
     * Zero counts as either sign.
     */
    public static final boolean sameSign(final int a, final int b) {
        if (a >= 0 && b >= 0 || a <= 0 && b <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Hides a run-time type 5, which draw skips while flags[2] is clear, and starts the helper
     * countdown: phaseTimer 420 drops by 66 per tick, so after 7 ticks it is -42 and phase 107
     * begins.
     */
    public final void resetAttackPhase() {
        this.flags[2] = false;
        this.phase = 106;
        this.phaseTimer = 420;
    }

    /**
     * Other type 5 pickups by animation.
     */
    public final void updateSpecialAi() {
        switch (this.animId) {
            case 13:
                // Animation 13 breaks only during chain attacks when the player's attack box
                // reaches it; it then plays 14 and rolls a bonus when that ends.
                if (!isChainAttackState()) {
                    return;
                }
                if (this.overlapsActor(KubaGame.player)) {
                    this.spawnProjectile(6, 6, 1, this.posX, this.posY - 5120);
                    this.spawnProjectile(8, 8, 6, this.posX, this.posY - 5120);
                    this.playAnimation(14, 0);
                    return;
                }
                break;
            case 14:
                if (this.animFinished) {
                    this.rollBonus();
                    this.playAnimation(15, 0);
                    return;
                }
                break;
            case 19:
            case 20:
                // Touching the player heals 50 for animation 19 or 10 for 20, shows the amount and
                // removes the pickup.
                if (this.overlapsBox(KubaGame.player.posX, KubaGame.player.posY, KubaGame.player.getHitBox())) {
                    final int heal = this.animId == 19 ? 50 : 10;
                    KubaGame.player.applyStats(6, heal, true, null);
                    this.bonusValue = heal;
                    this.bonusKind = 2;
                    this.spawnProjectile(8, 8, 8, this.posX, this.posY + (this.getHitBox()[1] << 8 >> 1));
                    KubaGame.removeObject(this);
                }
                break;
            case 21:
                // While the player's body overlaps this one, the player plays 22 and gets
                // script[0] px per tick upward, again on each tick of overlap.
                if (KubaGame.player.overlapsBox(this.posX, this.posY, this.getHitBox())) {
                    KubaGame.player.playAnimation(22, 1);
                    KubaGame.player.setVelocityY(-this.script[0]);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A roll under 10 gives kind 0, a stat bonus with a random variant; under 40 kind 1, added
     * through KubaGame.addStat(0); otherwise kind 2, which heals. A roll of 25 gives kind 1.
     */
    public final void rollBonus() {
        final int roll = GameCanvas.randomInRange(0, 100);
        int kind = 2;
        if (roll < 10) {
            kind = 0;
        }
        else if (roll < 40) {
            kind = 1;
            this.applyBonus(GameCanvas.randomInRange(1, 5), 1, "\u661f\u661f");
        }
        if (kind == 0) {
            this.bonusVariant = GameCanvas.randomInRange(0, 4);
            this.applyBonus(GameCanvas.randomInRange(1, 4), 0, " ");
            return;
        }
        if (kind == 2) {
            this.applyBonus(GameCanvas.randomInRange(20, 51), 2, "\u5305\u5b50");
        }
    }

    /**
     * Records and applies the bonus, then spawns its floating number. Kind 0 reads the
     * bonusVariant set earlier: 1 raises stats[0], 2 stats[6] then [7], 3 stats[5] and [4], any
     * other stats[1].
     */
    public final void applyBonus(final int bonusValue, final int bonusKind, final String label) {
        this.bonusValue = bonusValue;
        this.bonusKind = bonusKind;
        if (this.bonusKind == 2) {
            KubaGame.player.addStat(6, this.bonusValue);
        }
        else if (this.bonusKind == 1) {
            KubaGame.addStat(0, this.bonusValue);
        }
        else if (this.bonusVariant == 1) {
            KubaGame.player.addStat(0, this.bonusValue);
        }
        else if (this.bonusVariant == 2) {
            // stats[6] is capped by the old stats[7] before that rises: at 100 of 100, a bonus of
            // 3 leaves 100 of 103.
            KubaGame.player.addStat(6, this.bonusValue);
            KubaGame.player.addStat(7, this.bonusValue);
        }
        else if (this.bonusVariant == 3) {
            KubaGame.player.addStat(5, this.bonusValue);
            KubaGame.player.addStat(4, this.bonusValue);
        }
        else {
            KubaGame.player.addStat(1, this.bonusValue);
        }
        this.spawnProjectile(8, 8, 8, this.posX, this.posY + (this.getHitBox()[1] << 8 >> 1));
    }

    /**
     * Helper pickups: phases from 100 up, set by resetAttackPhase, override the animation logic;
     * otherwise a placed helper flies to screen point (64, 16) once touched.
     */
    public final void updateHelperAi() {
        if (this.phase >= 100) {
            switch (this.phase) {
                case 101:
                    if (this.animFinished) {
                        this.spawnEffect(11, this.posX, this.posY, 0, 0);
                        KubaGame.removeSprite(this);
                        KubaGame.addStat(0, 1);
                    }
                    break;
                case 106:
                    // Hidden wait; draw shows the actor again once flags[2] is set.
                    this.phaseTimer -= 66;
                    if (this.phaseTimer <= 0) {
                        this.phase = 107;
                        this.flags[2] = true;
                    }
                    return;
                case 107:
                    // Home in on the player's middle once close enough
                    if (this.animId > 25) {
                        // Half the player's height in fixed point: a 40 px body gives 20 px, 5120.
                        // The pull reaches 160 px for run-time helpers and 40 px for placed ones,
                        // at 12 px per tick plus the player's speed on an axis where the player
                        // moves away.
                        final int halfHeight = KubaGame.player.hitBox[3] - KubaGame.player.hitBox[1] << 7;
                        final int distance;
                        if ((distance = GameCanvas.approxDistance(KubaGame.player.posX - this.posX, KubaGame.player.posY - this.posY - halfHeight - 1)) <= (this.spawnLayer == -1 ? 40960 : 10240)) {
                            this.velocityX = distance == 0 ? 0 : (KubaGame.player.posX - this.posX) * 3072 / distance;
                            this.velocityY = distance == 0 ? 0 : (KubaGame.player.posY - this.posY - halfHeight) * 3072 / distance;
                            if (KubaGame.player.velocityX != 0 && sameSign(KubaGame.player.velocityX, KubaGame.player.posX - this.posX)) {
                                this.velocityX += KubaGame.player.velocityX;
                            }
                            if (KubaGame.player.velocityY != 0 && sameSign(KubaGame.player.velocityY, KubaGame.player.posY - this.posY)) {
                                this.velocityY += KubaGame.player.velocityY;
                            }
                        }
                    }
                    // On contact it plays 28, stops, and in phase 101 adds 1 to stat 0 when the
                    // animation ends.
                    if (this.overlapsBox(KubaGame.player.posX, KubaGame.player.posY, KubaGame.player.getHitBox())) {
                        this.phase = 101;
                        this.setAnimation(28, 0);
                        this.velocityX = 0;
                        this.velocityY = 0;
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        switch (this.animId) {
            case 25:
                // Touch starts the flight from the current screen position.
                if (this.overlapsBox(KubaGame.player.posX, KubaGame.player.posY, KubaGame.player.getHitBox())) {
                    this.setAnimation(26, 0);
                    this.flags[3] = true;
                    this.trailX = (this.posX >> 8) - KubaGame.cameraX;
                    this.trailY = (this.posY >> 8) - KubaGame.cameraY;
                    return;
                }
                break;
            case 26: {
                // Fly toward the fixed screen point (64, 16)
                final int dx = 64 - this.trailX;
                final int dy = 16 - this.trailY;
                final int distance;
                if ((distance = Math.abs(dx) + Math.abs(dy)) < 20) {
                    this.setAnimation(27, 0);
                }
                else {
                    // Each tick moves about 20 px split by Manhattan distance, so dx 100 and dy 0
                    // move 20 px; under 20 px away it settles into animation 27.
                    this.trailX += dx * 5120 / distance >> 8;
                    this.trailY += dy * 5120 / distance >> 8;
                }
                this.posX = this.trailX + KubaGame.cameraX << 8;
                this.posY = this.trailY + KubaGame.cameraY << 8;
                return;
            }
            case 27:
                // Pinned to the screen point while the camera moves, until its animation ends.
                this.posX = KubaGame.cameraX + 64 << 8;
                this.posY = KubaGame.cameraY + 16 << 8;
                if (this.animFinished) {
                    KubaGame.removeObject(this);
                    KubaGame.addStat(0, 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Blocks jumps while overlapping because 4100 (0x1004) is also the isJumpHeld mask.
     * Here triggerArmed is never cleared, so a tap in state 0 always starts loader mode 8.
     */
    public final void updateWatchAi() {
        if (KubaGame.loaded) {
            return;
        }
        // Acts only within this actor's box height vertically and while the boxes overlap
        // horizontally.
        if (Math.abs(this.posY - KubaGame.player.posY) > (this.hitBox[3] - this.hitBox[1]) << 8) {
            return;
        }
        final boolean leftOverlap = this.posX + (this.hitBox[0] << 8) <= KubaGame.player.posX + (KubaGame.player.getHitBox()[2] << 8);
        final boolean rightOverlap = this.posX + (this.hitBox[2] << 8) >= KubaGame.player.posX + (KubaGame.player.getHitBox()[0] << 8);
        if (!KubaGame.transitioning) {
            if (leftOverlap && rightOverlap) {
                KubaGame.jumpAllowed = false;
                if (this.awaitingTriggerFlag && !this.triggerArmed) {
                    this.triggerArmed = true;
                }
                // A tap in player state 0 starts loader mode 8 with this actor as the player's
                // partner when armed, or clears awaitingTriggerFlag.
                if (GameCanvas.wasKeyTapped(4100) && activeState == 0) {
                    if (this.triggerArmed) {
                        KubaGame.player.partner = this;
                        GameLoader.beginMode((byte) 8);
                    }
                    else {
                        this.awaitingTriggerFlag = false;
                    }
                }
            }
            else {
                // Leaving the box restores jumping.
                KubaGame.jumpAllowed = true;
            }
            if ((!leftOverlap || !rightOverlap) && !this.triggerArmed) {
                this.awaitingTriggerFlag = true;
            }
        }
    }

    /**
     * Type 2 trigger driven by script: script[0] 0 with script[1] 0 changes stage to (script[2],
     * script[3]), 1 moves the player to the other type 2 with script[0] 0 and the same script[2],
     * and 2 sets state 3 or runs event script[3]. script[0] 1 runs event script[1] on every tick
     * of overlap. No key is needed.
     */
    public final void updateWarpAi() {
        if (!KubaGame.loaded && !KubaGame.pauseMenu) {
            if (Math.abs(this.posY - KubaGame.player.posY) > (this.hitBox[3] - this.hitBox[1]) << 8) {
                return;
            }
            final boolean leftOverlap = this.posX + (this.hitBox[0] << 8) <= KubaGame.player.posX + (KubaGame.player.getHitBox()[2] << 8);
            final boolean rightOverlap = this.posX + (this.hitBox[2] << 8) >= KubaGame.player.posX + (KubaGame.player.getHitBox()[0] << 8);
            if (!KubaGame.transitioning) {
                if (leftOverlap && rightOverlap) {
                    // Entering re-arms a trigger that fired and was left.
                    if (this.awaitingTriggerFlag && !this.triggerArmed) {
                        this.triggerArmed = true;
                    }
                    switch (this.script[0]) {
                        case 0:
                            switch (this.script[1]) {
                                case 0:
                                    if (this.triggerArmed) {
                                        KubaGame.changeStage(this.script[2], this.script[3]);
                                        this.triggerArmed = false;
                                        this.awaitingTriggerFlag = false;
                                        break;
                                    }
                                    this.awaitingTriggerFlag = false;
                                    break;
                                case 1:
                                    if (this.triggerArmed) {
                                        // Move the player to the paired warp with the same id
                                        for (int i = 0; i < KubaGame.objects.length; ++i) {
                                            final GameActor other;
                                            if ((other = KubaGame.objects[i]) != null && other.actorType == 2 && !other.equals(this)
                                                    && other.script[0] == 0 && other.script[2] == this.script[2]) {
                                                KubaGame.player.posX = other.posX;
                                                KubaGame.player.posY = other.posY;
                                                // Disarming the destination keeps the player from
                                                // bouncing straight back; it re-arms after the
                                                // player leaves it.
                                                other.triggerArmed = false;
                                                other.awaitingTriggerFlag = false;
                                                // Setting i to the length ends the search at the
                                                // first match.
                                                i = KubaGame.objects.length;
                                                KubaGame.updateCamera(true);
                                            }
                                        }
                                        break;
                                    }
                                    this.awaitingTriggerFlag = false;
                                    break;
                                case 2:
                                    if (this.triggerArmed) {
                                        if (this.script[2] == 0) {
                                            KubaGame.state = 3;
                                            KubaGame.music.pause();
                                        }
                                        else {
                                            this.triggerEvent(this.script[3]);
                                        }
                                        this.triggerArmed = false;
                                        this.awaitingTriggerFlag = false;
                                        break;
                                    }
                                    this.awaitingTriggerFlag = false;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            this.triggerEvent(this.script[1]);
                            break;
                        default:
                            break;
                    }
                }
                // Leaving a fired trigger prepares it to re-arm on the next entry.
                if ((!leftOverlap || !rightOverlap) && !this.triggerArmed) {
                    this.awaitingTriggerFlag = true;
                }
            }
        }
    }

    /**
     * Runs a scripted event by id. Most cases stop the player, start the dialog with the same id
     * and hide this trigger (flags[3] false), which also stops its updates; task lookups decide
     * whether the dialog shows or the trigger is only hidden.
     */
    private void triggerEvent(final byte eventId) {
        switch (eventId) {
            case 0:
                if (GameCanvas.taskData.findByte(3, (byte) 16) == 2) {
                    KubaGame.player.setState(0);
                    GameCanvas.dialog.start(eventId);
                    this.flags[3] = false;
                    KubaGame.player.setState(0);
                    return;
                }
                this.flags[3] = false;
                return;
            // Event 2 does not hide the trigger, so it repeats while its condition holds;
            // otherwise it sets state 3 and pauses the music.
            case 2:
                if (GameCanvas.taskData.findByte(2, (byte) 16) < 2 && GameCanvas.taskData.findByte(2, (byte) 16) != -1) {
                    KubaGame.player.setState(0);
                    GameCanvas.dialog.start(eventId);
                    KubaGame.player.setState(0);
                    return;
                }
                KubaGame.state = 3;
                KubaGame.music.pause();
                return;
            case 3:
                if (KubaGame.stageSeen[KubaGame.currentStage[0]]) {
                    KubaGame.player.setState(0);
                    GameCanvas.dialog.start(eventId);
                    this.flags[3] = false;
                    KubaGame.player.setState(0);
                }
                else {
                    this.flags[3] = false;
                }
                // On stage 2, depending on task 5, every type 13, type 4 and type 5 animation 16
                // actor is hidden.
                if (KubaGame.currentStage[0] == 2 && (GameCanvas.taskData.findByte(5, (byte) 16) > 1 || GameCanvas.taskData.findByte(5, (byte) 16) == -1)) {
                    for (int i = 0; i < KubaGame.objects.length; ++i) {
                        if (KubaGame.objects[i] != null) {
                            if (KubaGame.objects[i].actorType == 13) {
                                KubaGame.objects[i].flags[3] = false;
                            }
                            else if (KubaGame.objects[i].actorType == 4) {
                                KubaGame.objects[i].flags[3] = false;
                            }
                            else if (KubaGame.objects[i].actorType == 5 && KubaGame.objects[i].animId == 16) {
                                KubaGame.objects[i].flags[3] = false;
                            }
                        }
                    }
                }
                break;
            case 5:
                if (GameCanvas.taskData.findByte(4, (byte) 16) == -1 && GameCanvas.taskData.findByte(5, (byte) 16) == 1) {
                    KubaGame.player.setState(0);
                    GameCanvas.dialog.start(eventId);
                    this.flags[3] = false;
                    KubaGame.player.setState(0);
                    return;
                }
                this.flags[3] = false;
                return;
            case 6:
                // Event 6 sets task 8 to 2 and opens the mission popup with a label sized from the
                // button area; with task 8 at 0 but the other conditions unmet, the trigger stays
                // and retries each tick.
                if (!MissionScreen.popupOpen && GameCanvas.taskData.findByte(6, (byte) 16) == -1 && GameCanvas.taskData.findByte(8, (byte) 16) == 0) {
                    KubaGame.player.setState(0);
                    GameCanvas.taskData.setByte(8, 2, (byte) 16);
                    GameCanvas.taskData.showLabel(8, 35, KubaGame.buttonX + 16 + GameCanvas.textRenderer.getLineStep(), 250, KubaGame.buttonWidth - 32 - GameCanvas.textRenderer.getLineStep() * 2);
                    MissionScreen.popupOpen = true;
                    KubaGame.engine.resetPanel();
                    this.flags[3] = false;
                    KubaGame.player.setState(0);
                    return;
                }
                if (GameCanvas.taskData.findByte(8, (byte) 16) != 0) {
                    this.flags[3] = false;
                    return;
                }
                break;
            case 7:
                // Event 7 stays active until task 8 reads 2.
                if (GameCanvas.taskData.findByte(8, (byte) 16) == 2) {
                    KubaGame.player.setState(0);
                    GameCanvas.dialog.start(eventId);
                    this.flags[3] = false;
                    KubaGame.player.setState(0);
                    return;
                }
                break;
            case 9:
                if (GameCanvas.taskData.findByte(8, (byte) 16) == 3) {
                    KubaGame.player.setState(0);
                    GameCanvas.dialog.start(eventId);
                    this.flags[3] = false;
                    KubaGame.player.setState(0);
                    return;
                }
                this.flags[3] = false;
                return;
            // Events 11 and 12 always run; 11 also resets the player to animation 0.
            case 11:
                KubaGame.player.setState(0);
                KubaGame.player.setAnimation(0, 1);
                GameCanvas.dialog.start(eventId);
                this.flags[3] = false;
                KubaGame.player.setState(0);
                return;
            case 12:
                KubaGame.player.setState(0);
                GameCanvas.dialog.start(eventId);
                this.flags[3] = false;
                KubaGame.player.setState(0);
                return;
            case 14:
                if (GameCanvas.taskData.findByte(4, (byte) 16) == 2) {
                    KubaGame.player.setState(0);
                    GameCanvas.dialog.start(eventId);
                    this.flags[3] = false;
                    KubaGame.player.setState(0);
                    return;
                }
                this.flags[3] = false;
                break;
            default:
                break;
        }
    }

    /**
     * Type 1 actors: each tick their effectState is refreshed for the marker in draw, and a fire
     * tap while overlapping starts their scripted dialog.
     */
    public final void runScript() {
        if (KubaGame.loaded) {
            return;
        }
        final boolean leftOverlap = this.posX + (this.hitBox[0] << 8) <= KubaGame.player.posX + (KubaGame.player.getHitBox()[2] << 8);
        final boolean rightOverlap = this.posX + (this.hitBox[2] << 8) >= KubaGame.player.posX + (KubaGame.player.getHitBox()[0] << 8);
        if (!KubaGame.transitioning) {
            // Runs before the vertical check, so the marker stays current wherever the player is.
            GameCanvas.taskData.fillEntryStatus(this.animId, MissionScreen.npcMissions[this.animId], this.effectState);
            if (Math.abs(this.posY - KubaGame.player.posY) > (this.hitBox[3] - this.hitBox[1]) << 8) {
                return;
            }
            // 65568 is 0x10020, the isFirePressed mask.
            if (leftOverlap && rightOverlap && GameCanvas.wasKeyTapped(65568)) {
                KubaGame.player.setState(0);
                GameCanvas.dialog.startScript(this.animId, this.effectState);
                KubaGame.player.setState(0);
            }
        }
    }
}
