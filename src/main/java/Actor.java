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
 * - typeId: what the object is (18954 is the hero, 95, 96 and 101 are HUD pieces, ...).
 * - state: what the object is doing (for the hero 1 normal, 2 dying, 4 respawning, 6, 9, 11;
 *   for HUD pieces 1 playing, 4 its animation has ended, 5 a pulse is playing, 6 a portrait).
 * - phase: a second state value that the level code sets together with state.
 * - action: the animation now shown (the hero: 0 standing, 1 walking); frame: the step within it;
 *   animDone: it has reached its end.
 * - flags: bit 0 faces left (draws the frame mirrored), 0x80000 removed, 0x800000 set on the hero
 *   in a cutscene, 0x4000000 a hero-type cutscene actor, 0x8000000 reset and stop when the
 *   animation ends, 0x20000000 frozen by a script, 0x40000000 always active, 0x80000000 painted
 *   even when off screen.
 * - layer (1 or 2) and depth (-1 for none, else 0..2): the order in which the world is painted.
 * - bounds: left, top, right, bottom in 8.8; for the camera, the rectangle in view.
 * - attributes: per-object values; a level record's values start in slot 0. The camera keeps
 *   its activity box (left, top, right, bottom) in slots 0..3.
 * - health: energy, at most GameCore.maxHealth; partner: the object the hero is linked to.
 * - sprite: the sheet the frames come from; variant: which of the hero's outfits is shown.
 * - spawnId: the id a level object got when spawned (-1 for none), used to save and restore it.
 * - moveSpeed: the list the object is registered in (-1 first layer, 0 the ring, else the main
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
    public int moveSpeed = 1;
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
        if (GameCore.sprites2 != null) {
            GameCore.registerActor(this);
        }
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
     */
    public void tick() {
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
    public void update2() {
        if (typeId == HERO_TYPE && (flags & FLAG_FROZEN) == 0) {
            updateHero();
        }
        updateBounds();
    }

    /**
     * The hero's step: in state 1 it walks while left or right is held in GameCore.softKeyFire and
     * turns to face that way; it falls under gravity onto solid tiles, and solid tiles stop it.
     * Sets the speed that {@link #tick} then adds, and shows walking or standing; another action
     * is left running until its animation ends.
     */
    private void updateHero() {
        int keys = state == 1 ? GameCore.softKeyFire : 0;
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
    public void snapToFloor2() {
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

    /** Takes amount off the energy; at 0 or less the object goes to state 2 (dying). */
    public void takeDamage(int amount, int direction, int kind) {
        health -= amount;
        if (health <= 0) {
            state = 2;
        }
    }

    /** Particle effects of a hit; the effects are drawn by the level, none are made here yet. */
    public void spawnParticles() {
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
    public static void resetPending() {
        paused = false;
        locked = false;
    }

    /** Forgets the objects that blocked scripts. */
    public static void initCache() {
        primaryTarget = null;
        secondaryTarget = null;
    }

    /** True while the hero is inside a house; no level marks houses yet. */
    public static boolean isInHouse() {
        return false;
    }
}
