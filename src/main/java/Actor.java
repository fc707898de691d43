import javax.microedition.lcdui.Graphics;

/**
 * A game object: the hero, enemies, items and effects in the level, the camera, cutscene actors,
 * and the animated sprites and HUD pieces that the menus and the HUD draw at a screen position.
 * Each one shows one animation of its sheet ({@link Animation}) and steps through its frames.
 *
 * Positions and speeds are 8.8 fixed point (pixel or map unit << 8). World actors are in map
 * units, 16 to a tile that is drawn 22 pixels wide; screen actors are in screen pixels.
 *
 * Fields:
 * - posX, posY: position; moveX, moveY: speed added to the position on every tick.
 * - typeId: what the object is (18954 is the hero, 19211 an enemy, 92 an item, 132 the boss of
 *   level 1, 135 and 136 the other bosses, 87 a hit effect, 95, 96 and 101 are HUD pieces, ...).
 * - state: what the object is doing (for the hero 1 normal, 2 dying, 4 respawning, 6, 9, 11;
 *   for HUD pieces 1 playing, 4 its animation has ended, 5 a pulse is playing, 6 a portrait).
 * - phase: a second state value that the level code sets together with state.
 * - action: the animation now shown (the hero: 0 standing, 1 walking, 2 attacking, a plain choice
 *   as the code names no attack action; 55 hit, 59 dying); frame: the step within it;
 *   animDone: it has reached its end.
 * - flags: bit 0 faces left (draws the frame mirrored), 0x80000 removed, 0x800000 set on the hero
 *   in a cutscene, 0x4000000 a hero-type cutscene actor, 0x8000000 reset and stop when the
 *   animation ends, 0x20000000 frozen by a script, 0x40000000 always active, 0x80000000 painted
 *   even when off screen.
 * - layer (1 or 2) and depth (-1 for none, else 0..2): the order in which the world is painted.
 * - bounds: left, top, right, bottom in 8.8; for the camera, the rectangle in view.
 * - attributes: per-object values; a level record's values start in slot 0. The camera keeps
 *   its activity box (left, top, right, bottom) in slots 0..3. Enemies keep their patrol range
 *   in slots 5 and 6 and the steps until their next blow in slot 20; the level 1 boss its bar's
 *   maximum and its energy in slots 13 and 14, the other bosses in slots 32 and 24.
 * - health: energy (the hero's at most GameCore.maxHealth); partner: the object the hero is
 *   linked to.
 * - sprite: the sheet the frames come from; variant: which of the hero's outfits is shown.
 * - spawnId: the id a level object got when spawned (-1 for none), used to save and restore it.
 * - listKind: the list the object is registered in (-1 first layer, 0 the ring, else the main
 *   list); groupId: the script group that trigger commands address.
 * - targetX, targetY, targetMode: a script's movement target (mode -1 set, 0 none).
 */
public class Actor {
    /** Facing bit of {@link #flags}: set means the frame is drawn mirrored. */
    public static final int FLAG_MIRROR = 1;
    /** Flag bit: the object is removed and skipped until the lists are compacted. */
    public static final int FLAG_REMOVED = 0x80000;

    /** Flag bit: frozen by a script; the hero's control leaves it alone. */
    private static final int FLAG_FROZEN = 0x20000000;

    /** typeId of the hero. */
    private static final int HERO_TYPE = 18954;
    /**
     * The hero's standing action (the one GameCore returns it to in state 1; the camera holds its
     * horizontal place while it is shown) and its walking action (any other lets the camera follow).
     */
    private static final int ACTION_STAND = 0;
    private static final int ACTION_WALK = 1;
    /** GameCore key bits: left (-3 or '4') and right (-4 or '6'). */
    private static final int KEYS_LEFT = 0x1010;
    private static final int KEYS_RIGHT = 0x2040;
    /** The hero's walking speed, the pull of gravity on each step and the fastest fall, in 8.8 map units. */
    private static final int WALK_SPEED = 4 << 8;
    private static final int GRAVITY = 1 << 8;
    private static final int MAX_FALL = 8 << 8;

    /** typeIds of the enemy (record kind 1), the item (kind 72), the boss of level 1 (kind 112) and the hit effect. */
    private static final int ENEMY_TYPE = 19211;
    private static final int ITEM_TYPE = 92;
    private static final int BOSS_TYPE = 132;
    /**
     * typeIds of the bosses of levels 2, 5 and 12 (record kind 115, GameCore.secondBosses) and of
     * levels 8 and 13 (kind 116, GameCore.arenaBosses): they act like the level 1 boss, but keep
     * their energy in attributes[24] and their bar's maximum in attributes[32] (the slots
     * GameCore.drawBossHealth reads), both set from the record's value 2.
     */
    private static final int BOSS_R_TYPE = 135;
    private static final int BOSS_S_TYPE = 136;
    private static final int EFFECT_TYPE = 87;
    /**
     * The hero's attack: fire (-5 or '5', GameCore key bits 0x4020) newly pressed starts action 2
     * (one of the actions GameCore's camera treats as standing still; the code names no attack
     * action) and hits what meets the reach box in front of the hero.
     */
    private static final int KEYS_FIRE = 0x4020;
    private static final int ACTION_ATTACK = 2;
    private static final int ATTACK_REACH = 24 << 8;
    private static final int ATTACK_DAMAGE = 10;
    /** Action shown when hit (GameCore's command 241 gives the hero 55) and when dying (59, as GameCore's time-out gives its objects). */
    private static final int ACTION_HIT = 55;
    private static final int ACTION_DIE = 59;
    /**
     * Enemies: energy when the record's value 2 gives none, half the patrol range around the start,
     * how near the hero must be for them to walk toward it, their speed and reach, the energy a
     * blow takes and the steps between blows (counted down in attributes[20]).
     */
    private static final int ENEMY_HEALTH = 30;
    private static final int PATROL = 48 << 8;
    private static final int SIGHT = 96 << 8;
    private static final int ENEMY_SPEED = 2 << 8;
    private static final int ENEMY_REACH = 20 << 8;
    private static final int ENEMY_DAMAGE = 10;
    private static final int ENEMY_COOLDOWN = 12;

    /**
     * typeIds of the level's scene objects, made by record kinds 11, 12 and 13
     * (GameCore.objectKindCodes: no sheet; no bank or special case in GameCore): a door, a script
     * trigger and the end of the level.
     */
    private static final int DOOR_TYPE = 1025;
    private static final int TRIGGER_TYPE = 1026;
    private static final int LEVEL_END_TYPE = 1027;
    /** GameCore key bits of up (-1 or '2'): a new press opens a door the hero stands at. */
    private static final int KEYS_UP = 0x404;
    /** GameCore.handleCommand commands: start script arg (251), end the level (255). */
    private static final int COMMAND_SCRIPT = 251;
    private static final int COMMAND_LEVEL_END = 255;

    /** Size of a new object's attributes array; the hero uses slots up to 59. */
    private static final int ATTRIBUTE_COUNT = 64;
    /** Half the width and the height of a world object's box, in 8.8 map units. */
    private static final int HALF_WIDTH = 8 << 8;
    private static final int HEIGHT = 32 << 8;

    /** The hero and the camera of the level being played. */
    public static Actor player;
    public static Actor camera;
    /** Two further references kept for the level; cleared when the level is released. */
    public static Actor baseB;
    public static Actor backTarget;
    /** The objects whose state 4 keeps a script from starting. */
    public static Actor primaryTarget;
    public static Actor secondaryTarget;
    /** Set while something holds the game still: scripts wait, most objects update every third step. */
    public static boolean locked;
    public static boolean paused;
    /** Set while the highlighted types are painted above the scanline overlay. */
    public static boolean highlightMode;
    /** Bits that scripts set (command 249); {@link #applyFlags} copies them onto an object. */
    public static int globalFlags;
    /** A counter kept with the saved progress, and its value when the current level started. */
    public static int globalCounter;
    public static int savedCounter;
    /** First slot of the shared ring of objects; 0 when progress is reset. */
    public static int head;

    public int posX;
    public int posY;
    public int moveX;
    public int moveY;
    public int targetX;
    public int targetY;
    public int targetMode;
    public int screenX;
    public int screenY;
    public int typeId;
    public int state;
    public int phase;
    public int action;
    public int frame;
    public boolean animDone;
    public int flags;
    public int layer = 1;
    public int depth = -1;
    public int[] bounds = new int[4];
    public int[] attributes;
    public int health;
    public int variant;
    public int spawnId = -1;
    public int listKind = 1;
    public int groupId;
    public Actor partner;
    public Animation sprite;

    /** Makes an empty object, as the camera is. */
    public Actor() {
        attributes = new int[ATTRIBUTE_COUNT];
    }

    /** Makes a screen object at pixel (x, y) that shows frames of the given sheet. */
    public Actor(int x, int y, Animation sheet) {
        this();
        posX = x << 8;
        posY = y << 8;
        sprite = sheet;
    }

    /**
     * Makes a cutscene object of sheet GameCore.sprites[type] at whole units (x, y), showing
     * animation anim.
     */
    public Actor(int type, int x, int y, int anim) {
        this(x, y, sheetFor(type));
        action = anim;
    }

    /**
     * Makes a level or HUD object of the given type with sheet GameCore.sprites[spriteType] (none
     * if spriteType is negative) at (x, y), copies values (may be null) into its own attributes
     * and registers it in the level's lists.
     */
    public Actor(int type, int spriteType, int x, int y, int[] values) {
        this(x, y, sheetFor(spriteType));
        typeId = type;
        if (values != null) {
            System.arraycopy(values, 0, attributes, 0, Math.min(values.length, attributes.length));
        }
        updateBounds();
        setUpLevelObject();
        if (GameCore.levelActors != null) {
            GameCore.registerActor(this);
        }
    }

    /**
     * Start values of the fighting and collected types: enemies and the boss get their energy
     * and patrol range and count toward the level's targets (GameCore.enemiesSpawned); items placed by the
     * level count toward its quota (GameCore.totalItems) and, on the levels that keep collected
     * items (GameCore.autoScrollLevel), start removed when a saved run already took them.
     */
    private void setUpLevelObject() {
        if (isFighter()) {
            state = 1;
            health = attributes[2] > 0 ? attributes[2] : ENEMY_HEALTH;
            if (typeId == BOSS_R_TYPE || typeId == BOSS_S_TYPE) {
                attributes[24] = health;
                attributes[32] = health;
            }
            attributes[5] = posX - PATROL;
            attributes[6] = posX + PATROL;
            if (GameCore.spawningLevel) {
                GameCore.enemiesSpawned++;
            }
        } else if (typeId == ITEM_TYPE) {
            state = 1;
            if (GameCore.spawningLevel && GameCore.entryStats[0] == 0) {
                GameCore.totalItems++;
            }
            if (GameCore.autoScrollLevel && GameCore.collectedItemMarks[savedItemIndex()] == 1) {
                destroy(false);
            }
        }
    }

    /** True for the enemy and the bosses: the objects that fight the hero. */
    private boolean isFighter() {
        return typeId == ENEMY_TYPE || typeId == BOSS_TYPE || typeId == BOSS_R_TYPE
                || typeId == BOSS_S_TYPE;
    }

    /** Index in GameCore.collectedItemMarks of this item's collected mark (levels 3 and 7, per difficulty). */
    private int savedItemIndex() {
        return (GameCore.currentLevel == 3 ? 0 : 160) + GameCore.currentDifficulty * 40 + attributes[1];
    }

    private static Animation sheetFor(int index) {
        if (GameCore.sprites != null && index >= 0 && index < GameCore.sprites.length) {
            return GameCore.sprites[index];
        }
        return null;
    }

    /** Shows animation anim from its first frame; the animation already shown is left running. */
    public void setAnimation(int anim) {
        if (anim != action) {
            action = anim;
            resetAnimation();
        }
    }

    /** Starts the current animation again from its first frame. */
    public void resetAnimation() {
        frame = 0;
        animDone = false;
    }

    /** True once the current animation has shown its last frame. */
    public boolean isAnimationFinished() {
        return animDone;
    }

    /** Starts action anim (again when restart is set, or when another is shown) and sets newState. */
    public void playAction(int anim, int newState, boolean restart) {
        if (restart || anim != action) {
            action = anim;
            resetAnimation();
        }
        state = newState;
    }

    /** True if the object is in state s. */
    public boolean hasState(int s) {
        return state == s;
    }

    /**
     * Moves the object by its speed and steps its animation one frame. At the end the animation
     * starts over, except on HUD pieces (type 95), which keep their last frame and go to state 4.
     * An object that a script has frozen drops its speed and stands still.
     */
    public void tick() {
        if ((flags & FLAG_FROZEN) != 0) {
            moveX = moveY = 0;
        }
        posX += moveX;
        posY += moveY;
        int count = sprite != null ? sprite.getFrameCount(action) : 0;
        if (count <= 0) {
            frame = 0;
            return;
        }
        if (frame + 1 < count) {
            frame++;
            return;
        }
        animDone = true;
        if (typeId == 95) {
            frame = count - 1;
            state = 4;
        } else {
            frame = 0;
        }
    }

    /**
     * Per-frame behaviour of a level object before it is drawn: the hero's control (unless a
     * script has frozen it), then the box is brought up to date.
     */
    public void update() {
        if (typeId == HERO_TYPE && (flags & FLAG_FROZEN) == 0) {
            updateHero();
        }
        if (isFighter()) {
            updateEnemy();
        } else if (typeId == ITEM_TYPE) {
            updateItem();
        } else if (typeId == EFFECT_TYPE) {
            updateEffect();
        } else if (typeId == DOOR_TYPE || typeId == TRIGGER_TYPE || typeId == LEVEL_END_TYPE) {
            updateSceneObject();
        }
        updateBounds();
    }

    /**
     * The hero's step: in state 1 it walks while left or right is held in GameCore.heldKeys and
     * turns to face that way; it falls under gravity onto solid tiles, and solid tiles stop it.
     * Sets the speed that {@link #tick} then adds, and shows walking or standing; another action
     * is left running until its animation ends.
     */
    private void updateHero() {
        int keys = state == 1 ? GameCore.heldKeys : 0;
        if (state == 1 && (GameCore.pressedKeys & KEYS_FIRE) != 0) {
            attack();
        }
        if (action == ACTION_ATTACK && !animDone) {
            keys = 0;
        }
        int step = 0;
        if ((keys & KEYS_LEFT) != 0) {
            step = -WALK_SPEED;
            flags |= FLAG_MIRROR;
        } else if ((keys & KEYS_RIGHT) != 0) {
            step = WALK_SPEED;
            flags &= ~FLAG_MIRROR;
        }
        moveX = clipStepX(step);
        moveY = clipStepY(Math.min(moveY + GRAVITY, MAX_FALL));
        if (state == 1 && (action == ACTION_STAND || action == ACTION_WALK || animDone)) {
            setAnimation(moveX != 0 ? ACTION_WALK : ACTION_STAND);
        }
    }

    /**
     * The hero's blow: shows the attack action and hits every enemy and boss, not removed and not
     * dying, whose box meets the reach box in front of the hero.
     */
    private void attack() {
        playAction(ACTION_ATTACK, 1, true);
        updateBounds();
        int direction = (flags & FLAG_MIRROR) != 0 ? -1 : 1;
        int left = direction > 0 ? posX : posX - ATTACK_REACH;
        int right = direction > 0 ? posX + ATTACK_REACH : posX;
        for (int i = 0; i < GameCore.levelActorCount; i++) {
            Actor target = GameCore.levelActors[i];
            if (target != null && target.isFighter()
                    && (target.flags & FLAG_REMOVED) == 0 && target.state != 2) {
                target.updateBounds();
                if (overlaps(left, right, bounds[1], bounds[3],
                        target.bounds[0], target.bounds[2], target.bounds[1], target.bounds[3])) {
                    target.takeDamage(ATTACK_DAMAGE, direction, 0);
                }
            }
        }
    }

    /**
     * An enemy's or the boss's step: while alive it faces the hero, walks toward it when it is
     * near (kept within the patrol range in attributes 5 and 6), falls onto solid tiles and, once
     * its blow has come round again (attributes[20]), hits the hero within reach. Once dying, it
     * is removed for good (remembered, so it is not spawned again) when its action has ended.
     */
    private void updateEnemy() {
        if (state == 2) {
            moveX = 0;
            if (animDone || sprite == null) {
                attributes[14] = -1;
                attributes[29] = -1;
                destroy(true);
                flags &= ~0x40000000;
            }
            return;
        }
        if (attributes[20] > 0) {
            attributes[20]--;
        }
        Actor hero = player;
        int step = 0;
        if (hero != null && hero.state == 1 && !GameCore.cutsceneRunning) {
            int dx = hero.posX - posX;
            if (dx < 0) {
                flags |= FLAG_MIRROR;
            } else {
                flags &= ~FLAG_MIRROR;
            }
            int distance = Math.abs(dx);
            if (distance > ENEMY_REACH && distance < SIGHT) {
                step = dx < 0 ? -ENEMY_SPEED : ENEMY_SPEED;
                step = Math.max(attributes[5] - posX, Math.min(attributes[6] - posX, step));
            }
            updateBounds();
            hero.updateBounds();
            if (distance <= ENEMY_REACH && attributes[20] == 0
                    && overlaps(0, 0, bounds[1], bounds[3], 0, 0, hero.bounds[1], hero.bounds[3])) {
                hero.takeDamage(ENEMY_DAMAGE, dx < 0 ? -1 : 1, 0);
                attributes[20] = ENEMY_COOLDOWN;
            }
        }
        moveX = clipStepX(step);
        moveY = clipStepY(Math.min(moveY + GRAVITY, MAX_FALL));
    }

    /**
     * An item's step: when the hero touches it, it is collected: counted (GameCore.collectedItems
     * for the quota, GameCore.levelItemsCollected for the level's results), marked in the saved run on the
     * levels that keep collected items, and removed for good.
     */
    private void updateItem() {
        Actor hero = player;
        if (state == 2 || hero == null || hero.state != 1 || GameCore.cutsceneRunning) {
            return;
        }
        updateBounds();
        hero.updateBounds();
        if (overlaps(bounds[0], bounds[2], bounds[1], bounds[3],
                hero.bounds[0], hero.bounds[2], hero.bounds[1], hero.bounds[3])) {
            state = 7;
            GameCore.collectedItems++;
            GameCore.levelItemsCollected++;
            if (GameCore.autoScrollLevel) {
                GameCore.collectedItemMarks[savedItemIndex()] = 2;
            }
            destroy(true);
        }
    }

    /**
     * A door's, trigger's or level end's step, while the hero stands on it in state 1 and no
     * script runs. A door (record values 0, 1: the target in whole map units, x and feet y; 2:
     * face left there; 3: command run on arrival, 0 none) takes the hero there on a new press of
     * up: GameCore.saveRespawnPoint keeps the scene, GameCore.respawnAtSavedPoint builds it again around the
     * target. A trigger starts script value 0 once (it is removed for good, also across doors).
     * The level's end asks GameCore to end the level (the band, then the results).
     */
    private void updateSceneObject() {
        Actor hero = player;
        if (hero == null || hero.state != 1 || GameCore.cutsceneRunning || (flags & FLAG_REMOVED) != 0) {
            return;
        }
        updateBounds();
        hero.updateBounds();
        if (!overlaps(bounds[0], bounds[2], bounds[1], bounds[3],
                hero.bounds[0], hero.bounds[2], hero.bounds[1], hero.bounds[3])) {
            return;
        }
        if (typeId == DOOR_TYPE) {
            if ((GameCore.pressedKeys & KEYS_UP) != 0) {
                GameCore.saveRespawnPoint(attributes[0], attributes[1], attributes[2] != 0, attributes[3]);
                GameCore.respawnAtSavedPoint();
            }
        } else if (typeId == TRIGGER_TYPE) {
            GameCore.handleCommand(COMMAND_SCRIPT, attributes[0]);
            destroy(true);
        } else {
            GameCore.handleCommand(COMMAND_LEVEL_END, 0);
            destroy(false);
        }
    }

    /** An effect's step: it is removed once its action has ended. */
    private void updateEffect() {
        if (animDone || sprite == null) {
            destroy(false);
        }
    }

    /** True if the map tile at (column, row) is solid: GameCore.getTileType gives it a type above 0. */
    private static boolean isSolid(int column, int row) {
        return GameCore.getTileType(column, row) > 0;
    }

    /** The part of a horizontal step that the box can make before its leading edge meets a solid tile. */
    private int clipStepX(int step) {
        if (step == 0) {
            return 0;
        }
        int column = (step > 0 ? posX + HALF_WIDTH - 1 + step : posX - HALF_WIDTH + step) >> 12;
        for (int row = (posY - HEIGHT) >> 12; row <= (posY - 1) >> 12; row++) {
            if (isSolid(column, row)) {
                return step > 0 ? Math.max(0, (column << 12) - HALF_WIDTH - posX)
                        : Math.min(0, (column + 1 << 12) + HALF_WIDTH - posX);
            }
        }
        return step;
    }

    /**
     * The part of a downward step that the box, moved by moveX, can make before its feet land on
     * a solid tile; an upward step is made whole.
     */
    private int clipStepY(int step) {
        if (step <= 0) {
            return step;
        }
        int x = posX + moveX;
        int row = (posY + step - 1) >> 12;
        for (int column = (x - HALF_WIDTH) >> 12; column <= (x + HALF_WIDTH - 1) >> 12; column++) {
            if (isSolid(column, row)) {
                return Math.max(0, (row << 12) - posY);
            }
        }
        return step;
    }

    /** Recomputes the box from the position. */
    private void updateBounds() {
        bounds[0] = posX - HALF_WIDTH;
        bounds[1] = posY - HEIGHT;
        bounds[2] = posX + HALF_WIDTH;
        bounds[3] = posY;
    }

    /** Width of the object's box, in 8.8 map units. */
    public int getWidth() {
        return bounds[2] - bounds[0];
    }

    /** Recomputes the box and the screen pixel position from the position and the camera. */
    public void updateScreenPosition() {
        updateBounds();
        int x = posX;
        int y = posY + GameCore.cameraOffsetY;
        if (camera != null && camera != this) {
            x += camera.posX;
            y += camera.posY;
        }
        screenX = (x * 22 >> 4 >> 8) - 2;
        screenY = y * 22 >> 4 >> 8;
    }

    /**
     * True if any of the mask bits holds: 1 the box meets the camera's activity box, 4 the box
     * meets the view.
     */
    public boolean isVisible(int mask) {
        if (camera == null) {
            return false;
        }
        updateBounds();
        int bits = 0;
        int[] box = camera.attributes;
        if (overlaps(bounds[0], bounds[2], bounds[1], bounds[3], box[0], box[2], box[1], box[3])) {
            bits |= 1;
        }
        int[] view = camera.bounds;
        if (overlaps(bounds[0], bounds[2], bounds[1], bounds[3], view[0], view[2], view[1], view[3])) {
            bits |= 4;
        }
        return (bits & mask) != 0;
    }

    /** True if the ranges [aMinX, aMaxX] x [aMinY, aMaxY] and [bMinX, bMaxX] x [bMinY, bMaxY] meet. */
    public static boolean overlaps(int aMinX, int aMaxX, int aMinY, int aMaxY, int bMinX, int bMaxX, int bMinY, int bMaxY) {
        return aMinX <= bMaxX && bMinX <= aMaxX && aMinY <= bMaxY && bMinY <= aMaxY;
    }

    /** Frame of the sheet that the current animation step shows. */
    private int currentFrame() {
        return sprite.getAnimFrame(action, frame);
    }

    /** Draws the current frame at the object's place in the level, as the camera shows it. */
    public void paint(Graphics g) {
        updateScreenPosition();
        if (sprite != null) {
            sprite.drawFrame(g, currentFrame(), screenX, screenY, flags & FLAG_MIRROR, 0, 0);
        }
    }

    /** Draws the current frame at the object's screen position; asIs false mirrors it. */
    public void drawAt(Graphics g, boolean asIs) {
        if (sprite != null) {
            int mirror = (flags & FLAG_MIRROR) ^ (asIs ? 0 : 1);
            sprite.drawFrame(g, currentFrame(), posX >> 8, posY >> 8, mirror, 0, 0);
        }
    }

    /** Draws a dialogue icon at its screen position; asIs false mirrors it. */
    public void drawIcon(Graphics g, boolean asIs) {
        drawAt(g, asIs);
    }

    /** Draws a dialogue portrait at its screen position; asIs false mirrors it. */
    public void drawPortrait(Graphics g, boolean asIs) {
        drawAt(g, asIs);
    }

    /** Draws the object and, to its left, the text in the body font. */
    public void drawWithText(Graphics g, String text) {
        drawAt(g, true);
        GameCore.fontSprite.drawText(g, text, (posX >> 8) - 4, posY >> 8, Graphics.RIGHT | Graphics.VCENTER);
    }

    /** Gets a new screen object ready to draw: restarts its animation and sets the flag bits. */
    public static void prepare(Actor actor, int flagBits) {
        actor.resetAnimation();
        actor.flags |= flagBits;
    }

    /** Drops the fraction of the position, so it lies on whole units. */
    public void snapPosition() {
        posX &= ~0xff;
        posY &= ~0xff;
    }

    /** Drops the object onto the top of the first tile below it that has a type; stays put if none. */
    public void snapToFloor() {
        int column = posX >> 12;
        for (int row = posY >> 12; row < GameCore.mapHeight; row++) {
            if (GameCore.getTileType(column, row) > 0) {
                posY = row << 12;
                moveY = 0;
                return;
            }
        }
    }

    /** Puts the level object back to its start: type, 8.8 position and the record values 0, 1 and 4. */
    public void reset(int type, int x, int y, boolean done, int value1, int value4) {
        typeId = type;
        posX = x;
        posY = y;
        moveX = 0;
        moveY = 0;
        state = 1;
        phase = 0;
        flags = 0;
        partner = null;
        health = GameCore.maxHealth;
        attributes[0] = done ? 1 : 0;
        attributes[1] = value1;
        attributes[4] = value4;
        resetAnimation();
        updateBounds();
        if (type == HERO_TYPE) {
            startHeroEntry();
            enterScene(done);
        }
    }

    /**
     * The hero's entry into a scene: faces left when done is set (a door's value 2, carried by
     * GameCore.saveRespawnPoint), and after a door (GameCore.entryStats[0] set) takes back the energy,
     * attributes and counters that saveRespawnPoint kept in entryStats 1..14 (slot 6 is not written).
     */
    private void enterScene(boolean done) {
        if (done) {
            flags |= FLAG_MIRROR;
        }
        int[] slots = GameCore.entryStats;
        if (slots[0] == 0) {
            return;
        }
        attributes[5] = slots[1];
        attributes[6] = slots[2];
        attributes[13] = slots[3];
        attributes[14] = slots[4];
        attributes[35] = slots[5];
        health = slots[7];
        attributes[23] = slots[8];
        GameCore.bonusBase = slots[9];
        GameCore.enemiesDefeated = slots[10];
        attributes[43] = slots[11];
        GameCore.bonusCount3 = slots[12];
        GameCore.saveIndex = slots[13];
        GameCore.levelItemsCollected = slots[14];
    }

    /**
     * What every (re)entry of the hero into a level clears: the retry overlay (GameCore.retryOverlay)
     * and, unless the hero comes through a door (GameCore.entryStats[0] set), the item quota,
     * which the level's items then count again.
     */
    private static void startHeroEntry() {
        GameCore.retryOverlay = 0;
        if (GameCore.entryStats[0] == 0) {
            GameCore.totalItems = 0;
            GameCore.collectedItems = 0;
        }
    }

    /** Puts the hero's display back to its start: first frame, no speed, no script bits. */
    public void resetDisplay() {
        resetAnimation();
        moveX = 0;
        moveY = 0;
        flags &= ~0x20800000;
    }

    /** Sets the bits that scripts collected in {@link #globalFlags}. */
    public void applyFlags() {
        flags |= globalFlags;
    }

    /** Starts the action that script command 213 names. */
    public void applyCommand(int anim) {
        playAction(anim, state, true);
    }

    /** Puts the object of a script group into the state the command gives. */
    public void trigger(int arg) {
        state = arg;
    }

    /**
     * Takes amount off the energy (the level 1 boss's is attributes[14], the other bosses'
     * attributes[24], the bar GameCore draws); nothing happens to an object already dying
     * (GameCore repeats a time-out's blow every frame). At 0 or less it shows the dying action in state 2 (a defeated enemy or boss counts in
     * GameCore.enemiesDefeated), else the hero shows the hit action and the HUD's energy bar pulses. The
     * energy is not clamped: GameCore tests health >= 0.
     */
    public void takeDamage(int amount, int direction, int kind) {
        if (state == 2) {
            return;
        }
        int left;
        if (typeId == BOSS_TYPE) {
            left = attributes[14] -= amount;
        } else if (typeId == BOSS_R_TYPE || typeId == BOSS_S_TYPE) {
            left = attributes[24] -= amount;
        } else {
            left = health -= amount;
        }
        if (left <= 0) {
            playAction(ACTION_DIE, 2, true);
            if (isFighter()) {
                GameCore.enemiesDefeated++;
            }
        } else if (this == player) {
            playAction(ACTION_HIT, 1, false);
            if (GameCore.progressSprite != null) {
                GameCore.pulseHealthGauge();
            }
        }
    }

    /** Starts a hit effect (type 87, sheet 7) just above the object's feet. */
    public void spawnParticles() {
        new Actor(EFFECT_TYPE, 7, posX >> 8, (posY >> 8) - 16, null);
    }

    /** Ends the object: state 2, and removed (remembered, so it is not spawned again, if record). */
    public void destroy(boolean record) {
        state = 2;
        if (record) {
            GameCore.markForRemoval(this);
        } else {
            flags |= FLAG_REMOVED;
        }
    }

    /** Returns spawnId, position, state, phase, action, flags, health, then the attributes. */
    public int[] saveState() {
        int[] saved = new int[8 + attributes.length];
        saved[0] = spawnId;
        saved[1] = posX;
        saved[2] = posY;
        saved[3] = state;
        saved[4] = phase;
        saved[5] = action;
        saved[6] = flags;
        saved[7] = health;
        System.arraycopy(attributes, 0, saved, 8, attributes.length);
        return saved;
    }

    /** Puts back what {@link #saveState} returned. */
    public void restoreState(int[] saved) {
        posX = saved[1];
        posY = saved[2];
        state = saved[3];
        phase = saved[4];
        setAnimation(saved[5]);
        flags = saved[6];
        health = saved[7];
        System.arraycopy(saved, 8, attributes, 0, Math.min(saved.length - 8, attributes.length));
        updateBounds();
    }

    /** Ends a pause: the game runs on and scripts may start. */
    public static void endPause() {
        paused = false;
        locked = false;
    }

    /** Forgets the objects that blocked scripts. */
    public static void clearTargets() {
        primaryTarget = null;
        secondaryTarget = null;
    }

    /** True while the hero is inside a house; no level marks houses yet. */
    public static boolean isInHouse() {
        return false;
    }
}
