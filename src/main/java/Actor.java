/*
 * A game object of the level: a character, a vehicle, a prop, the camera or the level's own settings.
 * Actors are made from the level's entity records (create) and from script entries (createFromData)
 * and kept in one linked list (head, next). Each holds its position in 8.8 fixed point, its screen
 * anchor and bounds, its parameter record (params), the sheet it is drawn from and a Sprite that
 * plays its animations. The statics hold the list, the level's sprite tables and their loading, the
 * camera, chase and selection values World reads and sets, and the per-frame update and draw of all
 * actors. Record formats are written down in LevelGen (src/build/PackGen.java).
 */

import javax.microedition.lcdui.Graphics;

public final class Actor {

    // ------------------------------------------------------------------ constants

    /** Id value that stands for no actor (selectedId, lastResult). */
    static final int NONE = -20;
    /** Type of an actor that is removed at the next update. */
    static final int TYPE_REMOVED = -1;
    /** Type of the camera actor (World creates it first, with no sheet). */
    static final int TYPE_CAMERA = 3;
    /** Type of the level settings record (see formats.md); it is never drawn. */
    static final int TYPE_LEVEL = 9;
    /** Events of handleEvent: a script takes the actor over, and gives it back. */
    static final int EVENT_HOLD = 22;
    static final int EVENT_RELEASE = 23;
    /** Smallest length of params; World reads indices up to 24. */
    static final int PARAM_COUNT = 25;
    /** Indices of params that give the sheet and the skin of the sheet an actor is drawn with. */
    static final int PARAM_SHEET = 19;
    static final int PARAM_VARIANT = 20;
    /** Index of params holding the speed, in 8.8 pixels per second (World sets 25600). */
    static final int PARAM_SPEED = 7;
    /** Index of params holding the id of the actor's target (World's selection mark reads it). */
    static final int PARAM_TARGET = 10;
    /** Index of params holding the block that using the actor runs (0 none; World's command 139 sets it on items). */
    static final int PARAM_USE = 14;
    /** First walking and idle animations of a character, one for each of World's eight directions. */
    static final int ANIM_WALK = 113;
    static final int ANIM_IDLE = 121;
    /** Margin in pixels of the player's reach box around its frame. */
    static final int REACH_MARGIN = 8;
    /** Speed used while params has none. */
    static final int DEFAULT_SPEED = 64 << 8;
    /** Distance in pixels a follower keeps to the actor it follows. */
    static final int FOLLOW_GAP = 24;
    /** Half size in pixels of the box of an actor that has no frame to measure. */
    static final int REACH = 6;
    /** flags bits: special and alternative weapon of the player. */
    static final int FLAG_SPECIAL_WEAPON = 0x10;
    static final int FLAG_ALT_WEAPON = 0x20;
    /** Gun battle: time in ms between the suspects' shots, capture added by a press of fire, rounds in a clip. */
    static final int SHOT_TIME = 2000;
    static final int CAPTURE_STEP = 25;
    static final int CLIP = 8;
    /** Sheet counts: item sheets (pack "/8"), character sheets (pack "/9"), skins per character sheet. */
    static final int ITEM_SHEETS = 42;
    static final int CHARACTER_SHEETS = 5;
    static final int SKINS = 32;
    /** First portrait frame of World's sheet 4; portrait i follows at PORTRAIT_FRAME0 + i. */
    static final int PORTRAIT_FRAME0 = 270;
    /** Index of params holding a car's speed, in 8.8 pixels a frame (World's command 178 reads the leader's). */
    static final int PARAM_CAR_SPEED = 1;
    /** The leader's speed change a frame while up (gas) or down (brake) is held, and its top speed (8.8). */
    static final int CAR_ACCEL = 128;
    static final int CAR_TOP = 2048;
    /** Pixels the leader moves sideways a frame while left or right is held. */
    static final int CAR_STEER = 3;
    /** The opponent's state (params[2]): chasing (World sets it when it has a target), and stopped. */
    static final int CAR_CHASING = 9;
    static final int CAR_STOPPED = 3;

    // ------------------------------------------------------------------ the list and its counts

    /** First actor of the list (creation order). */
    static Actor head;
    /** Actors created, actors live after the last update, actors removed (World zeroes them at load). */
    static int i;
    static int j;
    static int k;

    /** The actors made from the level's records, in order; restart rebuilds the list from them. */
    private static Actor[] levelActors = new Actor[0];
    private static int levelCount;
    /** True from resetAll until refreshAll: created actors are level actors. */
    private static boolean loading;
    /** Highest id seen, for nextId. */
    private static int lastId;
    /** Shown actors of a frame in drawing order (runUpdates). */
    private static Actor[] drawOrder = new Actor[0];

    // ------------------------------------------------------------------ sprite tables

    /** The level's item sheets (pack "/8": 42 sheets), drawn for every type but the characters. */
    static SpriteSheet[] itemSheets = new SpriteSheet[ITEM_SHEETS];
    /** Character sheets (pack "/9": 5 sheets); their skins are parts read from pack "/10". */
    static SpriteSheet[] characterSheets = new SpriteSheet[CHARACTER_SHEETS];
    /** Character sheet n is loaded. */
    static boolean[] extraLoaded = new boolean[CHARACTER_SHEETS];
    /** Character sheet n is used by an actor of the level, so its skins are read. */
    static boolean[] blockedTiles2 = new boolean[CHARACTER_SHEETS];
    /** Skin [n][s] of character sheet n is used by an actor of the level. */
    static boolean[][] blockedTiles = new boolean[CHARACTER_SHEETS][SKINS];
    /** Index of params holding the name string id (modulo 1000), per type. */
    static int[] animTable = { 0, 0, 0, 0, 0, 5, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /** Name string ids of the portraits, in frame order (from the level settings record). */
    private static int[] portraitNames = new int[0];

    // ------------------------------------------------------------------ camera, chase, selection

    /** Scroll offset of the chase view (8.8); World adds frameCount to it while the chase runs. */
    static int cameraY;
    /** Horizontal centre of the chase view (8.8). */
    static int cameraX;
    /** Offset the chase scroll eases to (8.8). */
    static int cameraTargetY;
    /** Scroll step per frame (8.8), set by updateAll from cameraY and cameraTargetY. */
    static int frameCount;
    /** Near and far distance limits of the chase, in pixels. */
    static int boundTop;
    static int boundBottom;
    /** While set, no actor moves on its own. */
    static boolean frozen;
    /** Screen point (8.8) of the chase target, or of the player while there is none; World's catch box. */
    static int focusX;
    static int focusY;
    /** The actor camera2's chase is linked with (World sets it from findTarget). */
    static Actor target;
    /** Script run when the chase gauge completes (from the level settings). */
    static int targetState;
    /** Id of the actor the player can act on (type 4 or 6 within reach), NONE for none. */
    static int selectedId = NONE;
    /** Actor last attacked. */
    static Actor selected;
    /** Id of the actor last hit, NONE when none since World cleared it. */
    static int lastResult = NONE;
    /** Script blocks of the aim (mode 13), shoot (14) and select (18) tutorials, 0 for none. */
    static int scriptCursor;
    static int scriptAim;
    static int scriptSelect;
    /** Cue of the shake challenge: 1 or 0 picks its animation (from the level settings). */
    static int tickCount;
    /** Sign of the player's last horizontal move. */
    static int tiltDirection;
    /** Fire was pressed while the player may act, this update. */
    private static boolean fire;
    /** World's weapon row in the player's hand ('*'), -1 before the first. */
    private static int weaponRow = -1;
    /** World's catches (kills) at the last chase step, -1 before the level's first. */
    private static int catches = -1;
    /** While set, playEffect starts no sound. */
    private static boolean soundPaused;
    /** Time in ms to the suspects' next shot in the gun battle. */
    private static int shotTimer = SHOT_TIME;

    // ------------------------------------------------------------------ the actor

    Actor next;
    int type;
    int actorId;
    /** Position in world pixels << 8. */
    int x;
    int y;
    /** Position on the screen in pixels (updateTile). */
    int screenX;
    int screenY;
    /** Drawing order: world y in pixels. */
    int depth;
    /** Box in world pixels: left, top, right, bottom (updateTile). */
    int[] hitBox = new int[4];
    /** Facing left (frames are drawn mirrored). */
    boolean mirrored;
    /** Script flag bits (opcodes 23/24, mask other than 0x800000, 1 and 2). */
    int flags;
    /** Set: the actor is hidden. */
    boolean active2;
    /** Set: the actor is alerted and not ready. */
    boolean alerted;
    /** Set while following another actor. */
    boolean anchored;
    /** Set while a script holds the actor (event 22 to 23). */
    boolean locked;
    /** The record's values after its 5 header values; at least PARAM_COUNT long. */
    int[] params;
    /** Sheet index (character sheet for characterType, else item sheet), -1 for none. */
    int sheet = -1;
    /** Skin of a character sheet. */
    int variant;
    /** Animation id the actor shows. */
    int animation;
    /** Plays the actor's animations; null for actors with no sheet. */
    Sprite sprite;
    /** Waypoints (x, y pairs, 8.8) and the index of the pair it heads for. */
    int[] path;
    int waypointIndex;
    /** The actor it follows. */
    Actor route;

    /** The record it was made from (header + params), restored by refreshAll, written by commitAll. */
    private int[] data;
    /** Current action (0 idle). */
    private int action;
    /** Effect sound playing for it, -1 none. */
    private int effect = -1;

    private Actor() {
    }

    // ------------------------------------------------------------------ creation

    /**
     * Makes an actor from an entity record (type, id, x, y, count, params ...) and appends it to the
     * list. The level settings record also sets World's ids of the player, leader, opponent and
     * second car, the tutorial scripts and the portrait names. The sprite is made by init.
     */
    static Actor create(int[] record) {
        Actor actor = new Actor();
        actor.data = new int[record.length];
        System.arraycopy(record, 0, actor.data, 0, record.length);
        actor.restore();
        actor.link();
        i++;
        if (loading) {
            if (levelCount == levelActors.length) {
                Actor[] grown = new Actor[levelCount + 16];
                System.arraycopy(levelActors, 0, grown, 0, levelCount);
                levelActors = grown;
            }
            levelActors[levelCount++] = actor;
        }
        if (actor.actorId > lastId) {
            lastId = actor.actorId;
        }
        if (actor.type == TYPE_LEVEL) {
            int[] p = actor.params;
            World.activeTargetId = p[0];
            World.cameraTarget2Id = p[1];
            World.camera2Id = p[2];
            World.yOffsetD = p[3];
            scriptCursor = p[4];
            scriptAim = p[5];
            scriptSelect = p[6];
            targetState = p[7];
            tickCount = p[8];
            int names = record.length - 5 - 9;
            portraitNames = new int[names > 0 ? names : 0];
            System.arraycopy(record, 5 + 9, portraitNames, 0, portraitNames.length);
        }
        if (actor.characterType() && actor.sheet >= 0) {
            blockedTiles2[actor.sheet] = true;
            blockedTiles[actor.sheet][actor.variant] = true;
        }
        return actor;
    }

    /**
     * Makes the actor of a type 3 script entry: msg is {type, entry, x, y, 0, templateId}. The new
     * actor looks like actor templateId (sheet, skin, params), stands at x, y and becomes World's
     * entryTargets[entry], which the entry's opcodes 41 to 44 place, animate and move.
     */
    static Actor createFromData(int[] msg) {
        Actor template = findById(msg[5]);
        int[] record;
        if (template != null) {
            record = new int[5 + template.params.length];
            System.arraycopy(template.params, 0, record, 5, template.params.length);
            record[5 + PARAM_SHEET] = template.sheet;
            record[5 + PARAM_VARIANT] = template.variant;
        } else {
            record = new int[5 + PARAM_COUNT];
            record[5 + PARAM_SHEET] = -1;
        }
        record[0] = msg[0];
        record[1] = nextId();
        record[2] = msg[2];
        record[3] = msg[3];
        record[4] = record.length - 5;
        Actor actor = create(record);
        actor.init();
        World.entryTargets[msg[1]] = actor;
        return actor;
    }

    /** An id no actor has. */
    static int nextId() {
        return ++lastId;
    }

    /** Sets position, params, sheet and state back to the record's. */
    private void restore() {
        type = data[0];
        actorId = data[1];
        x = data[2] << 8;
        y = data[3] << 8;
        int count = data.length - 5;
        params = new int[count > PARAM_COUNT ? count : PARAM_COUNT];
        System.arraycopy(data, 5, params, 0, count);
        if (count > PARAM_VARIANT) {
            sheet = params[PARAM_SHEET];
            variant = params[PARAM_VARIANT];
        } else {
            // A short record (a spawned actor) looks like the first actor of its type.
            sheet = -1;
            variant = 0;
            for (Actor a = head; a != null; a = a.next) {
                if (a != this && a.type == type) {
                    sheet = a.sheet;
                    variant = a.variant;
                    break;
                }
            }
        }
        if (type == TYPE_CAMERA || type == TYPE_LEVEL) {
            sheet = -1;
        }
        mirrored = false;
        flags = 0;
        active2 = false;
        alerted = false;
        anchored = false;
        locked = false;
        path = null;
        waypointIndex = 0;
        route = null;
        action = 0;
        effect = -1;
        animation = 0;
    }

    /** Appends it to the end of the list. */
    private void link() {
        next = null;
        if (head == null) {
            head = this;
            return;
        }
        Actor last = head;
        while (last.next != null) {
            last = last.next;
        }
        last.next = this;
    }

    /** Characters (types 5, 6, 7, 14) are drawn from the character sheets, others from the item sheets. */
    private boolean characterType() {
        return type == 5 || type == 6 || type == 7 || type == 14;
    }

    private SpriteSheet sheetOf() {
        if (sheet < 0) {
            return null;
        }
        return characterType() ? characterSheets[sheet] : itemSheets[sheet];
    }

    /**
     * Makes the actor ready to play once the sheets are loaded: its sprite plays animation 0 and
     * its screen anchor and box are computed. A spawned actor is made ready with it after create.
     */
    void init() {
        SpriteSheet s = sheetOf();
        if (s != null) {
            sprite = new Sprite(s, 0, 0);
            sprite.setAnimation(animation, -1);
        } else {
            sprite = null;
        }
        updateTile();
    }

    // ------------------------------------------------------------------ lookup, list, removal

    /** The first actor in the list with this id, or null. */
    static Actor findById(int id) {
        for (Actor a = head; a != null; a = a.next) {
            if (a.actorId == id) {
                return a;
            }
        }
        return null;
    }

    /** Removes every actor with this id (spawned actors share one id) at the next update. */
    static void removeGroup(int id) {
        for (Actor a = head; a != null; a = a.next) {
            if (a.actorId == id) {
                a.type = TYPE_REMOVED;
            }
        }
    }

    /** Drops all actors: the list and the level's actors are emptied and a new level load begins. */
    static void resetAll() {
        head = null;
        levelActors = new Actor[0];
        levelCount = 0;
        loading = true;
        lastId = 0;
        for (int n = 0; n < CHARACTER_SHEETS; n++) {
            blockedTiles2[n] = false;
            for (int s = 0; s < SKINS; s++) {
                blockedTiles[n][s] = false;
            }
        }
    }

    /**
     * Makes actors ready to play. With -1 the list is rebuilt from the level's actors, each back at
     * its record (its last commitAll), and spawned actors are dropped; otherwise only actors of
     * that type are made ready again.
     */
    static void refreshAll(int onlyType) {
        if (onlyType == -1) {
            loading = false;
            head = null;
            for (int n = 0; n < levelCount; n++) {
                Actor a = levelActors[n];
                a.restore();
                a.link();
                a.init();
            }
            return;
        }
        for (Actor a = head; a != null; a = a.next) {
            if (a.type == onlyType) {
                a.init();
            }
        }
    }

    /** Writes every level actor's present state into its record, so refreshAll(-1) returns to it. */
    static void commitAll() {
        for (int n = 0; n < levelCount; n++) {
            Actor a = levelActors[n];
            int[] record = new int[5 + a.params.length];
            record[0] = a.type;
            record[1] = a.actorId;
            record[2] = a.x >> 8;
            record[3] = a.y >> 8;
            record[4] = a.params.length;
            System.arraycopy(a.params, 0, record, 5, a.params.length);
            if (a.params.length > PARAM_VARIANT) {
                record[5 + PARAM_SHEET] = a.sheet;
                record[5 + PARAM_VARIANT] = a.variant;
            }
            a.data = record;
        }
    }

    /** Unlinks removed actors when purge is set and recounts the live ones. */
    static void reindex(boolean purge) {
        Actor previous = null;
        j = 0;
        for (Actor a = head; a != null; a = a.next) {
            if (purge && a.type == TYPE_REMOVED) {
                if (previous == null) {
                    head = a.next;
                } else {
                    previous.next = a.next;
                }
                k++;
                continue;
            }
            j++;
            previous = a;
        }
    }

    // ------------------------------------------------------------------ per-frame update and draw

    /**
     * One step of every actor: removed actors leave the list, the player acts on its keys
     * (control; in a chase it drives the leader instead), the others follow the actor they follow
     * or their waypoints and refresh their anchors. Then the selection (the nearest item or
     * character in the player's reach), the focus point and the chase scroll step are set, and
     * fire uses the selection.
     */
    static void updateAll() {
        reindex(true);
        Actor player = World.playerUnit;
        fire = false;
        if (World.isTracking()) {
            chase();
        } else if (player != null && !frozen && !player.locked && player.type != TYPE_REMOVED) {
            player.control();
        }
        for (Actor a = head; a != null; a = a.next) {
            a.step();
        }
        selectedId = NONE;
        if (player != null) {
            int best = Integer.MAX_VALUE;
            for (Actor a = head; a != null; a = a.next) {
                if (a != player && (a.type == 4 || a.type == 6) && containsPoint(a.x >> 8, a.y >> 8, player.hitBox)) {
                    int d = distance(a.x - player.x, a.y - player.y);
                    if (d < best) {
                        best = d;
                        selectedId = a.actorId;
                    }
                }
            }
        }
        if (target != null) {
            // On the screen, as World's catch box is.
            focusX = target.screenX << 8;
            focusY = target.screenY << 8;
        } else if (player != null) {
            focusX = player.screenX << 8;
            focusY = player.screenY << 8;
        }
        frameCount = (cameraTargetY - cameraY) >> 3;
        if (player != null && World.gameMode == 5 && mayAct()) {
            battle(player);
        } else if (fire && selectedId != NONE) {
            // Fire uses the selected actor: it becomes the last result and its own block runs.
            lastResult = selectedId;
            int block = findById(selectedId).params[PARAM_USE];
            if (block > 0) {
                World.executeCommand(100, 0, block, 0, 0, 0, 0, 0, 0);
            }
        }
    }

    // ------------------------------------------------------------------ the gun battle (gameMode 5)

    /**
     * Makes World's aux layers, the gun battle's key hints (HUD sheet animations 1 to 4, in a row
     * at the bottom), which World draws in gameMode 5 while the player stands idle; the last layer
     * is not drawn and stays empty.
     */
    private static void makeHints() {
        for (int n = 0; n < World.auxLayers.length - 1; n++) {
            World.auxLayers[n] = new Sprite(World.sprites[4], 22 + n * 44, Screen.screenHeight - 20);
            World.auxLayers[n].setAnimation(1 + n, -1);
        }
    }

    /**
     * One step of the gun battle (World's command 117, or a missed sniper shot with no script):
     * the suspects are the type 6 actors whose params[18] is the player. Fire on the suspect in
     * reach fills its capture (World.activeObject, activeParam) by CAPTURE_STEP; at 100 it is
     * arrested. Fire otherwise shoots the nearest suspect, which falls (hidden): weapon kind 1
     * (params[4]) takes a round of the clip (World.clipRounds; an empty clip is refilled from the
     * spare clips, World.spareClips), kind 2 takes the full charge (World.chargeLevel, emptied
     * by healthPhase 2), other kinds shoot freely. Every SHOT_TIME the nearest suspect shoots the
     * player: a health less (World.bonusCount) and the red border (flashTimer). With no suspect
     * left the battle is won, with no health it is lost: back to World.lastScene and the block of
     * World.lastFlag (won) or lastArg (lost).
     */
    private static void battle(Actor player) {
        Actor nearest = null;
        int best = Integer.MAX_VALUE;
        for (Actor a = head; a != null; a = a.next) {
            int d = distance(a.x - player.x, a.y - player.y);
            if (a.type == 6 && a.params[18] == player.actorId && !a.active2 && d < best) {
                best = d;
                nearest = a;
            }
        }
        if (nearest == null || World.bonusCount <= 0) {
            int block = nearest == null ? World.lastFlag : World.lastArg;
            shotTimer = SHOT_TIME;
            World.setState(World.lastScene);
            if (block > 0) {
                World.executeCommand(100, 0, block, 0, 0, 0, 0, 0, 0);
            }
            return;
        }
        if ((shotTimer -= MathUtil.frameTime) <= 0) {
            shotTimer = SHOT_TIME;
            nearest.attack(player, false, false, false, nearest.params[4]);
            World.bonusCount--;
            World.flashTimer = 4;
        }
        Actor inReach = findById(selectedId);
        if (fire && inReach != null && inReach.type == 6 && inReach.params[18] == player.actorId) {
            if (World.activeObject != inReach) {
                World.activeObject = inReach;
                World.activeParam = 0;
            }
            World.activeParam += CAPTURE_STEP;
            if (World.activeParam >= 100) {
                World.activeParam = 100;
                inReach.params[18] = 0;
                inReach.halt();
            }
        } else if (fire && (player.params[4] == 1 ? World.clipRounds > 0 : player.params[4] != 2 || World.chargeLevel == 100)) {
            if (player.params[4] == 1 && --World.clipRounds == 0 && World.spareClips > 0) {
                World.spareClips--;
                World.clipRounds = CLIP;
            } else if (player.params[4] == 2) {
                World.healthPhase = 2;
            }
            player.attack(nearest, false, false, true, player.params[4]);
            nearest.params[18] = 0;
            nearest.active2 = true;
        }
    }

    /**
     * The player's keys: held direction keys (World's eight-way layout) walk it at its speed where
     * no wall stands, with the walking and idle animation of its direction, and the view follows
     * it; '*' takes the next weapon. Only while the player may act (mayAct).
     */
    private void control() {
        if (!mayAct()) {
            return;
        }
        int dx = 0;
        int dy = 0;
        if (MathUtil.isKeyHeld(2) || MathUtil.isKeyHeld(14) || MathUtil.isKeyHeld(13) || MathUtil.isKeyHeld(15)) {
            dy = 1;
        } else if (MathUtil.isKeyHeld(1) || MathUtil.isKeyHeld(8) || MathUtil.isKeyHeld(7) || MathUtil.isKeyHeld(9)) {
            dy = -1;
        }
        if (MathUtil.isKeyHeld(4) || MathUtil.isKeyHeld(12) || MathUtil.isKeyHeld(9) || MathUtil.isKeyHeld(15)) {
            dx = 1;
        } else if (MathUtil.isKeyHeld(3) || MathUtil.isKeyHeld(10) || MathUtil.isKeyHeld(7) || MathUtil.isKeyHeld(13)) {
            dx = -1;
        }
        if (dx != 0 || dy != 0) {
            path = null;
            route = null;
            anchored = false;
            int dir = World.getDirection(dx << 8, dy << 8, 0, 0);
            // A diagonal step is as long as a straight one (World's direction vectors are 8.8).
            int step = stepLength();
            int nx = x + World.directionVectors[dir][0] * step / 256;
            int ny = y + World.directionVectors[dir][1] * step / 256;
            if (!World.isBlocked(nx, y, 0xc)) {
                x = nx;
            }
            if (!World.isBlocked(x, ny, 0xc)) {
                y = ny;
            }
            if (dx != 0) {
                mirrored = dx < 0;
                tiltDirection = dx;
            }
            showAnimation(ANIM_WALK + dir);
        } else if (animation >= ANIM_WALK && animation < ANIM_IDLE) {
            showAnimation(animation + ANIM_IDLE - ANIM_WALK);
        }
        if (MathUtil.isKeyPressed(16) && World.countQueued() > 1) {
            nextWeapon();
        }
        fire = MathUtil.isKeyPressed(5) || MathUtil.isKeyPressed(11);
        if (World.gameMode != 2 && !World.isTracking()) {
            // The view centred on the player within the map, as World's command 113 sets it.
            Sprite.setLayerOrigin(0, (x >> 8) - World.screenWidth2 / 2, (y >> 8) - World.screenHeight2 / 2);
            World.camera.x = Sprite.layerInfo[0][12] << 8;
            World.camera.y = Sprite.getLayerOffsetY(0) << 8;
        }
    }

    /**
     * The chase (World.isTracking: a leader in free play): the player drives the leader. Up and
     * down speed it up and slow it down, left and right steer it (and tilt, as the balance QTE
     * reads); the opponent, while chasing, runs at its own speed. Both run up the road, between
     * its edges. World's catch (kills + 1, the opponent in reach of its target) stops the opponent
     * and runs its params[14] block; World's gauge runs the lost block when the opponent stays away.
     */
    private static void chase() {
        Actor leader = World.cameraTarget2;
        Actor opponent = World.camera2;
        if (frozen || leader.locked) {
            return;
        }
        int speed = leader.params[PARAM_CAR_SPEED];
        if (MathUtil.isKeyHeld(1) || MathUtil.isKeyHeld(8)) {
            speed = Math.min(speed + CAR_ACCEL, CAR_TOP);
        } else if (MathUtil.isKeyHeld(2) || MathUtil.isKeyHeld(14)) {
            speed = Math.max(speed - CAR_ACCEL, 0);
        }
        leader.params[PARAM_CAR_SPEED] = speed;
        int steer = 0;
        if (MathUtil.isKeyHeld(3) || MathUtil.isKeyHeld(10)) {
            steer = -1;
        } else if (MathUtil.isKeyHeld(4) || MathUtil.isKeyHeld(12)) {
            steer = 1;
        }
        if (steer != 0) {
            tiltDirection = steer;
        }
        leader.drive(steer * CAR_STEER);
        if (opponent != null && opponent.params[2] == CAR_CHASING) {
            opponent.drive(0);
            if (catches >= 0 && World.kills > catches) {
                opponent.setBehavior(CAR_STOPPED);
                lastResult = opponent.actorId;
                if (opponent.params[PARAM_USE] > 0) {
                    World.executeCommand(100, 0, opponent.params[PARAM_USE], 0, 0, 0, 0, 0, 0);
                }
            }
        }
        catches = World.kills;
    }

    /** Runs up the road at its speed, dx pixels sideways, kept between the road's edges. */
    private void drive(int dx) {
        y -= params[PARAM_CAR_SPEED];
        x += dx << 8;
        int left = World.findBoundaryPixel(true, this) + REACH;
        int right = World.findBoundaryPixel(false, this) - REACH;
        if (x >> 8 < left) {
            x = left << 8;
        } else if (x >> 8 > right) {
            x = right << 8;
        }
    }

    /**
     * The player may act in free play, the gun battle, escort and play with followers, and in a
     * running block while a tutorial step waits for its key (World's inMenu, tutorialKeyArg below
     * 80); not while a QTE owns the keys.
     */
    private static boolean mayAct() {
        int mode = World.gameMode;
        return (mode == 0 || mode == 5 || mode == 20 || mode == 21 || mode == 2 && World.inMenu && World.tutorialKeyArg < 80)
                && !World.isQteActive();
    }

    /** Shows animation id (looping) unless it shows it already. */
    private void showAnimation(int id) {
        if (animation != id) {
            handleEvent(id, -1);
        }
    }

    /**
     * Takes the weapon row after the one in hand (weaponRow) from World's weapon rows (id, icon
     * frame, text): the row's icon is the one the HUD shows for a weapon kind (params[4]: 46 kind
     * 1, 45 kind 2, 47 other) or for the special (221) and alternative (261) weapon flags.
     */
    private void nextWeapon() {
        weaponRow = (weaponRow + 1) % World.countQueued();
        int icon = World.gridA[weaponRow][1];
        flags &= ~(FLAG_SPECIAL_WEAPON | FLAG_ALT_WEAPON);
        if (icon == 221) {
            flags |= FLAG_SPECIAL_WEAPON;
        } else if (icon == 261) {
            flags |= FLAG_ALT_WEAPON;
        } else {
            params[4] = icon == 46 ? 1 : icon == 45 ? 2 : 0;
        }
    }

    private void step() {
        if (!frozen && !locked) {
            if (route != null) {
                if (distance(route.x - x, route.y - y) > FOLLOW_GAP << 8) {
                    moveBy(route.x, route.y, stepLength());
                }
            } else if (path != null) {
                if (moveBy(path[waypointIndex << 1], path[(waypointIndex << 1) + 1], stepLength())
                        && ++waypointIndex << 1 >= path.length) {
                    path = null;
                    waypointIndex = 0;
                }
            }
        }
        updateTile();
    }

    /** Distance covered this frame at the actor's speed (8.8). */
    private int stepLength() {
        int speed = params[PARAM_SPEED] > 0 ? params[PARAM_SPEED] : DEFAULT_SPEED;
        return speed * MathUtil.frameTime / 1000;
    }

    /** Moves at most step (8.8) toward tx, ty, turning to face the way it goes; true when there. */
    private boolean moveBy(int tx, int ty, int step) {
        int dx = tx - x;
        int dy = ty - y;
        if (dx != 0) {
            mirrored = dx < 0;
            if (this == World.playerUnit) {
                tiltDirection = dx < 0 ? -1 : 1;
            }
        }
        int d = distance(dx, dy);
        if (d <= step) {
            x = tx;
            y = ty;
            return true;
        }
        x += (int) ((long) dx * step / d);
        y += (int) ((long) dy * step / d);
        return false;
    }

    /** Length of (dx, dy), both 8.8, in 8.8. */
    private static int distance(int dx, int dy) {
        int px = dx >> 8;
        int py = dy >> 8;
        return MathUtil.sqrt(px * px + py * py) << 8;
    }

    /** Steps its animation once more (World's shake). */
    void update() {
        if (sprite != null) {
            sprite.update(World.animSpeed);
        }
    }

    /**
     * Screen anchor from the world position and the scroll of tile layer 0 (whose viewport ends at
     * the screen's bottom), depth, and the box of the frame shown (or a small box without one).
     */
    void updateTile() {
        int px = x >> 8;
        int py = y >> 8;
        screenX = px - Sprite.layerInfo[0][12];
        screenY = py - Sprite.getLayerOffsetY(0) + (Screen.screenHeight - Sprite.layerInfo[0][5]);
        depth = py;
        if (sprite != null && sprite.animation >= 0) {
            SpriteSheet s = sprite.sheet;
            int f = s.animFrame(sprite.animation, sprite.frame);
            int w = s.getFrameWidth(f);
            int left = mirrored ? px - s.frameOffsetX(f) - w : px + s.frameOffsetX(f);
            hitBox[0] = left;
            hitBox[1] = py + s.frameOffsetY(f);
            hitBox[2] = left + w;
            hitBox[3] = hitBox[1] + s.getFrameHeight(f);
        } else {
            hitBox[0] = px - REACH;
            hitBox[1] = py - REACH;
            hitBox[2] = px + REACH;
            hitBox[3] = py + REACH;
        }
        if (this == World.playerUnit) {
            // The player's box is its reach: what stands in it can be selected and used.
            hitBox[0] -= REACH_MARGIN;
            hitBox[1] -= REACH_MARGIN;
            hitBox[2] += REACH_MARGIN;
            hitBox[3] += REACH_MARGIN;
        }
    }

    /**
     * Draws tile layer 0 (layer -1 or 0) and then the shown actors, lowest depth first, each
     * stepping its animation by World.animSpeed.
     */
    static void runUpdates(int layer) {
        if (layer == -1 || layer == 0) {
            Sprite.drawLayer(0);
        }
        int count = 0;
        for (Actor a = head; a != null; a = a.next) {
            count++;
        }
        if (drawOrder.length < count) {
            drawOrder = new Actor[count];
        }
        Actor[] order = drawOrder;
        count = 0;
        for (Actor a = head; a != null; a = a.next) {
            if (a.isAnimating()) {
                int n = count++;
                while (n > 0 && order[n - 1].depth > a.depth) {
                    order[n] = order[n - 1];
                    n--;
                }
                order[n] = a;
            }
        }
        for (int n = 0; n < count; n++) {
            order[n].draw();
            order[n] = null;
        }
    }

    private void draw() {
        updateTile();
        if (characterType()) {
            characterSheets[sheet].setSkin(variant);
        }
        sprite.x = screenX;
        sprite.y = screenY;
        sprite.setTransform(mirrored ? 2 : 0);
        sprite.update(World.animSpeed);
        sprite.draw();
    }

    /** Debug view: each actor's box and id. */
    static void drawOverlays() {
        Graphics g = MathUtil.graphics;
        int top = Screen.screenHeight - Sprite.layerInfo[0][5];
        int left = Sprite.layerInfo[0][12];
        int up = Sprite.getLayerOffsetY(0);
        g.setColor(0xFF0000);
        for (Actor a = head; a != null; a = a.next) {
            if (a.type == TYPE_REMOVED) {
                continue;
            }
            int bx = a.hitBox[0] - left;
            int by = a.hitBox[1] - up + top;
            g.drawRect(bx, by, a.hitBox[2] - a.hitBox[0], a.hitBox[3] - a.hitBox[1]);
            g.drawString(String.valueOf(a.actorId), bx, by, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /** True if px, py lies in box (left, top, right, bottom). */
    static boolean containsPoint(int px, int py, int[] box) {
        return px >= box[0] && px <= box[2] && py >= box[1] && py <= box[3];
    }

    // ------------------------------------------------------------------ actions, states, events

    /** Goes to action n (0 idle) and stops moving; replay restarts its animation. */
    void setAction(int n, boolean replay) {
        action = n;
        path = null;
        waypointIndex = 0;
        if (replay && sprite != null) {
            // The sprite keeps an animation set again: -1 first starts it over.
            sprite.setAnimation(-1, -1);
            sprite.setAnimation(animation, -1);
        }
    }

    /**
     * Event 22: a script takes the actor over (it stops); 23: gives it back. Any other value is an
     * animation shown for loops rounds (-1 for ever).
     */
    void handleEvent(int event, int loops) {
        if (event == EVENT_HOLD) {
            locked = true;
            halt();
            return;
        }
        if (event == EVENT_RELEASE) {
            locked = false;
            return;
        }
        animation = event;
        if (sprite != null) {
            sprite.setAnimation(event, loops);
        }
    }

    /** Mode 1 makes it follow the player (now: on a path at once), 0 stops following. */
    void activate(int mode, boolean now) {
        follow(mode != 0 ? World.playerUnit : null);
        if (now && route != null) {
            World.findPath(this, route.x, route.y);
        }
    }

    /** Stops following and goes to action n. */
    void clearFocus(int n) {
        follow(null);
        setAction(n, false);
    }

    /** Every actor that follows the player heads for it on a path. */
    static void clearEffects() {
        Actor player = World.playerUnit;
        for (Actor a = head; a != null; a = a.next) {
            if (player != null && a.route == player) {
                World.findPath(a, player.x, player.y);
            }
        }
    }

    /** Puts the chase scroll back to the offset it eases to. */
    static void restoreCamera() {
        cameraY = cameraTargetY;
        frameCount = 0;
    }

    /** Follows t (null: none). */
    void follow(Actor t) {
        route = t;
        anchored = t != null;
    }

    /** Sets its state (params[2]) and stops it. */
    void setBehavior(int state) {
        params[2] = state;
        halt();
    }

    /** Stops all motion: no path, no one followed, action 0. */
    void halt() {
        path = null;
        waypointIndex = 0;
        follow(null);
        action = 0;
    }

    /**
     * Turns to t and takes it as target (params[10], selected, lastResult); an aimed attack by a
     * hero stops t. silent and weapon are the caller's sound and weapon choice, not used here.
     */
    void attack(Actor t, boolean aimed, boolean silent, boolean hero, int weapon) {
        if (t == null) {
            return;
        }
        mirrored = t.x < x;
        params[PARAM_TARGET] = t.actorId;
        selected = t;
        lastResult = t.actorId;
        if (aimed && hero) {
            t.halt();
        }
    }

    /** The actor whose id is in params[10], or null. */
    Actor findTarget() {
        return params[PARAM_TARGET] > 0 ? findById(params[PARAM_TARGET]) : null;
    }

    /** Moves at once up to step (8.8) toward tx, ty (8.8). */
    void moveToward(int tx, int ty, int step) {
        moveBy(tx, ty, step);
    }

    /** Puts the actor on the waypoint it heads for. */
    void moveToNext() {
        if (path != null) {
            x = path[waypointIndex << 1];
            y = path[(waypointIndex << 1) + 1];
        }
    }

    /** Moves the waypoint index on by n (back to the first when wrap); false when none is left. */
    boolean advance(int n, boolean wrap) {
        if (path == null) {
            return false;
        }
        waypointIndex += n;
        if (waypointIndex << 1 >= path.length) {
            if (!wrap) {
                waypointIndex = (path.length >> 1) - 1;
                return false;
            }
            waypointIndex = 0;
        }
        return true;
    }

    /** Shows the other side (flips its frames). */
    void toggle() {
        mirrored = !mirrored;
    }

    boolean isAnimating() {
        return sprite != null && type != TYPE_REMOVED && !active2;
    }

    /** In action 0, not moving and following no one. */
    boolean isIdle() {
        return action == 0 && path == null && route == null;
    }

    /** Neither held by a script nor alerted nor removed. */
    boolean isReady() {
        return !locked && !alerted && type != TYPE_REMOVED;
    }

    boolean hasSpecialWeapon() {
        return (flags & FLAG_SPECIAL_WEAPON) != 0;
    }

    boolean hasAltWeapon() {
        return (flags & FLAG_ALT_WEAPON) != 0;
    }

    /** Frees every actor of a script's hold (run) or holds them all. */
    static void setRunning(boolean run) {
        for (Actor a = head; a != null; a = a.next) {
            a.locked = !run;
        }
    }

    /** Clears the selection and the last target. */
    static void resetSelection() {
        selectedId = NONE;
        selected = null;
    }

    /**
     * Level start: selection, target, focus, scroll step, sound hold and the chase's catches go
     * back to none; the gun battle's timer and hints are made ready.
     */
    static void releaseState() {
        resetSelection();
        target = null;
        lastResult = NONE;
        frameCount = 0;
        focusX = 0;
        focusY = 0;
        tiltDirection = 0;
        soundPaused = false;
        catches = -1;
        weaponRow = -1;
        shotTimer = SHOT_TIME;
        makeHints();
    }

    // ------------------------------------------------------------------ sound

    /** Plays effect sound id for it (looping) unless it already plays it or sounds are held. */
    void playEffect(int id) {
        if (effect == id || soundPaused) {
            return;
        }
        effect = id;
        World.playSound(1, id, true);
    }

    /** Stops the actors' effect sound. */
    static void disableSound() {
        for (Actor a = head; a != null; a = a.next) {
            a.effect = -1;
        }
        Sprite.stop(0);
    }

    /** Holds the actors' effect sounds (pause). */
    static void clearFlags() {
        soundPaused = true;
    }

    /** Ends the hold; unless keep, the effects are forgotten so they start again when played. */
    static void resumeSound(boolean keep) {
        soundPaused = false;
        if (!keep) {
            for (Actor a = head; a != null; a = a.next) {
                a.effect = -1;
            }
        }
    }

    /** Ends the sound hold; with anchors set, every actor's screen anchor is refreshed. */
    static void refresh(boolean anchors) {
        soundPaused = false;
        if (anchors) {
            for (Actor a = head; a != null; a = a.next) {
                a.updateTile();
            }
        }
    }

    // ------------------------------------------------------------------ sheets and names

    /** Loads item sheet n from the open pack ("/8", entry n). */
    static void loadSprite(int n) {
        itemSheets[n] = World.loadLayer(n, 1, true, false);
    }

    /** Loads character sheet n from the open pack ("/9", entry n); its skins follow from "/10". */
    static void loadExtraSprite(int n) {
        characterSheets[n] = World.loadLayer(n, 1, true, false);
        extraLoaded[n] = true;
    }

    /** Frees the level's sheets. */
    static void freeArrays() {
        for (int n = 0; n < ITEM_SHEETS; n++) {
            if (itemSheets[n] != null) {
                itemSheets[n].release();
                itemSheets[n] = null;
            }
        }
        for (int n = 0; n < CHARACTER_SHEETS; n++) {
            if (characterSheets[n] != null) {
                characterSheets[n].release();
                characterSheets[n] = null;
            }
            extraLoaded[n] = false;
        }
    }

    /** Portrait frame of World's sheet 4 for a name string id (the first portrait if unlisted). */
    static int nameIndex(int name) {
        for (int n = 0; n < portraitNames.length; n++) {
            if (portraitNames[n] == name) {
                return PORTRAIT_FRAME0 + n;
            }
        }
        return PORTRAIT_FRAME0;
    }
}
