/**
 * Steps byte scripts for a set of entries, one timed block at a time. All entries share one static
 * code array and each keeps its own offsets, frame counter and flags. When an entry's counter
 * reaches the wait stored in its current block, stepScript runs that block's instructions. These
 * act on the camera sprite or on the entry's two actors, or pass the arguments on to
 * executeCommand or applyToObject with -1 in the unused slots. Between blocks an optional
 * per-frame x/y step moves the camera or an actor toward the position named by the next block's
 * first instruction. stepGroup steps a contiguous range of entries and reports when all have
 * finished, while dispatchActors steps every other active entry and passes finished ones to
 * setupEntry or releaseEntry.
 */
public final class World extends MathUtil implements Sizes, Screen, Fractions, Collidable {

    /**
     * Set by opcode 139 from a script value scaled to the current screen width.
     */
    private static int animPhase = 0;

    private static int[] flagIdsA = {0x67,0x69,0x6B,0x73,0x75,0x77,0x79,0x7B,0x7D,
            0x7F,0x81,0x83,0x8B,0x8D,0x8F,0x91,0x93,
            0x95,0x97,0x99,0x9B};

    private static int[] animOffsets = {0, 4, 7, 9, 14, 17, 19};

    private static int[] columnOffsets = {0, 4, 8, 11, 16, 19, 21};

    /**
     * Upper bound of the entries dispatchActors walks; every per-entry array below is indexed by
     * the same entry index.
     */
    private static int actorCount;
    /**
     * Script bytes shared by all entries; each entry reads only from its current block offset in
     * endOffsets up to its end bound in nextOffsets. 16-bit values are little-endian and read as
     * signed shorts, so the bytes 0xFF 0xFF give -1 and 0x2C 0x01 give 300.
     */
    private static byte[] code;

    /**
     * Entries set false here are skipped by dispatchActors; stepGroup does not check this array.
     */
    private static boolean[] actorActive;
    /**
     * Per-entry frame counter that stepScript never resets, so block wait times count from the
     * entry's start and must rise from block to block. The test is an exact match, so a counter
     * already past a block's wait never matches it and the entry stays on that block.
     */
    private static int[] pendingIndex;

    /**
     * Selects what the between-block step moves: 1 the camera sprite, 2 the entry's
     * entryInstructions actor, 3 its entryTargets actor. 111 instead forwards a word to command
     * 176 when a block finishes, and any other value leaves the step at zero.
     */
    private static byte[] actorType;

    /**
     * Bit 0 turns on the per-frame step between blocks; bit 1 makes dispatchActors call setupEntry
     * with true rather than releaseEntry once the script ends.
     */
    private static byte[] actorFlags;

    /**
     * Offset of the header of the block that ran most recently, written each time a block
     * executes.
     */
    private static int[] savedIndex;

    /**
     * Offset of the entry's next block header, or -1 once no block remains; stepScript tests for
     * -1 to report that the entry has finished.
     */
    private static int[] endOffsets;

    /**
     * Exclusive end of the entry's script: once the read position after a block reaches or passes
     * this offset, the script is marked done.
     */
    private static int[] nextOffsets;

    /**
     * Per-frame x step in position units (pixels shifted left by 8), added while bit 0 of
     * actorFlags is set; zeroed and recomputed each time a block runs.
     */
    private static int[] hits;

    /**
     * Per-frame y step, kept the same way as hits.
     */
    private static int[] misses;

    /**
     * Actor placed, animated and flagged by opcodes 21 to 25 and moved by the type 2 step; one per
     * entry.
     */
    private static Actor[] entryInstructions;

    /**
     * Actor placed, animated and flagged by opcodes 41 to 44 and moved by the type 3 step.
     */
    private static Actor[] entryTargets;

    /**
     * Number of consecutive entries, starting at activeStart, that stepGroup steps and
     * dispatchActors skips.
     */
    private static int activeCount;
    private static int activeStart;

    /**
     * Set to null by each camera-placing opcode (11, 12 and 14) when it moves the camera.
     */
    private static Actor cameraTarget3;
    /**
     * While true, no entry's frame counter advances, so blocks stop firing; an entry already
     * moving between blocks keeps adding the same step on every call.
     */
    private static boolean chargeArmed;
    private static boolean bossActive;
    private static boolean cinematicMode;
    private static int[] stageVisited;

    /**
     * Opcodes 11, 12 and 14 move the camera only when this is 2, though they always consume their
     * arguments.
     */
    public static int gameMode;

    /**
     * Halved by opcodes 12 and 14 and by the matching step setup, which subtract half the width
     * from a target x to put that point mid-screen.
     */
    public static int screenWidth2;
    /**
     * Vertical counterpart of screenWidth2, halved in the same places for target y.
     */
    public static int screenHeight2;

    /**
     * Holds sprite 0's position shifted left by 8; every camera opcode reloads it from Sprite
     * after a move, so the two agree.
     */
    public static Actor camera;
    /**
     * Its stats slot 13 is zeroed by opcodes 116 and 123.
     */
    public static Actor camera2;

    /**
     * Written only by opcode 125, just before buildShadowMap runs.
     */
    private static int angleSeed;
    /**
     * Chooses between opcode 57, which acts only when this is true, and opcode 59, which acts only
     * when it is false.
     */
    private static boolean altBranch;

    // Runs the script of one entry; arguments are little-endian 16/32-bit values.
    // Returns true once the entry has no more script to run.
    private static boolean stepScript(int index) {
        // A finished entry returns true on every later call without touching any state, so callers
        // may poll it repeatedly.
        if (endOffsets[index] == -1) return true;

        // The counter moves before the compare, so a block whose wait is one above the current
        // count fires on this same call.
        if (!chargeArmed) pendingIndex[index]++;
        // Each block starts with this 2-byte wait, then a 1-byte instruction count, then that many
        // instructions, each an opcode byte followed by its own arguments.
        short waitTime = (short)((code[endOffsets[index] + 1] & 0xFF) << 8 | (code[endOffsets[index]] & 0xFF));

        // Exact equality, not greater-or-equal: the block fires only on the call where the counter
        // lands on the wait.
        if (pendingIndex[index] == waitTime) {
            int pos = endOffsets[index] + 2;
            // The count is unsigned, 0 to 255; a count of 0 runs nothing but still moves the entry
            // on to the next block.
            int count = code[pos++] & 0xFF;
            for (int k = 0; k < count; k++) {
                int opcode;
                // Every case must advance pos by exactly its argument size, even when it does
                // nothing, because the next opcode is read at pos. An opcode with no case here
                // consumes no argument bytes, so its arguments would then be read as opcodes.
                switch (opcode = code[pos++] & 0xFF) {
                    case 11: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // The arguments were read before this check, so pos still moves past them
                        // when gameMode is not 2 and the move is skipped.
                        if (gameMode == 2) {
                            // Places sprite 0 at the raw coordinates, then copies the position the
                            // sprite stored back into camera in fixed point rather than using the
                            // arguments directly.
                            Sprite.setPosition(0, (int)arg1, (int)arg2);
                            camera.x = Sprite.frames[0][12] << 8;
                            camera.y = Sprite.getY(0) << 8;
                            cameraTarget3 = null;
                        }
                        break;
                    }
                    case 12: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        if (gameMode == 2) {
                            // Centers the view on the point: with screenWidth2 of 240, an x of 200
                            // places the sprite at 80.
                            Sprite.setPosition(0, (int)arg1 - screenWidth2 / 2, (int)arg2 - screenHeight2 / 2);
                            camera.x = Sprite.frames[0][12] << 8;
                            camera.y = Sprite.getY(0) << 8;
                            cameraTarget3 = null;
                        }
                        break;
                    }
                    case 13: {
                        // Opcode 13 only skips its 5 argument bytes (one byte, then two words) and
                        // does nothing else.
                        pos++;
                        pos += 2;
                        pos += 2;
                        break;
                    }
                    case 14: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        if (gameMode == 2) {
                            int targetX, targetY;
                            // An id of 0 offsets from the camera's current position. Any other id
                            // looks up the actor and centers on it: an actor at x 25600 (100
                            // pixels) with screenWidth2 of 200 gives 0, and arg2 of 16 then places
                            // the sprite at 16.
                            if (arg1 == 0) {
                                targetX = Sprite.frames[0][12];
                                targetY = Sprite.getY(0);
                            } else {
                                Actor target = Actor.findById(arg1);
                                targetX = (int)(target.x >> 8) - screenWidth2 / 2;
                                targetY = (int)(target.y >> 8) - screenHeight2 / 2;
                            }
                            Sprite.setPosition(0, targetX + (int)arg2, targetY + (int)arg3);
                            camera.x = Sprite.frames[0][12] << 8;
                            camera.y = Sprite.getY(0) << 8;
                            cameraTarget3 = null;
                        }
                        break;
                    }
                    case 21: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Positions are kept shifted left by 8, so an argument of 10 becomes 2560.
                        entryInstructions[index].x = (int)arg1 << 8;
                        entryInstructions[index].y = (int)arg2 << 8;
                        break;
                    }
                    case 22: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // The animation id is also stored in animFrame, and triggerObjectEvent is
                        // called after both are set.
                        entryInstructions[index].animator.play((int)arg1, -1);
                        entryInstructions[index].animFrame = (int)arg1;
                        triggerObjectEvent(entryInstructions[index]);
                        break;
                    }
                    case 23: {
                        // Built little-endian from four bytes into a full int, so unlike the
                        // 16-bit arguments it is not narrowed to a short.
                        int mask = ((code[pos + 3] & 0xFF) << 24) | ((code[pos + 2] & 0xFF) << 16) | ((code[pos + 1] & 0xFF) << 8) | (code[pos] & 0xFF);
                        pos += 4;
                        // Only the first matching test applies: 0x800000 takes precedence over bit
                        // 0, bit 0 over bit 1, and flags changes only when none of those three
                        // bits is set. Example: a mask of 3 sets mirrored but leaves alerted as it
                        // was; a mask of 4 is ORed into flags.
                        if ((mask & 0x800000) != 0) entryInstructions[index].active2 = true;
                        else if ((mask & 1) != 0) entryInstructions[index].mirrored = true;
                        else if ((mask & 2) != 0) entryInstructions[index].alerted = true;
                        else entryInstructions[index].flags |= mask;
                        break;
                    }
                    case 24: {
                        int mask = ((code[pos + 3] & 0xFF) << 24) | ((code[pos + 2] & 0xFF) << 16) | ((code[pos + 1] & 0xFF) << 8) | (code[pos] & 0xFF);
                        pos += 4;
                        // Same precedence as opcode 23; in the generic case every bit of the mask
                        // is cleared from flags.
                        if ((mask & 0x800000) != 0) entryInstructions[index].active2 = false;
                        else if ((mask & 1) != 0) entryInstructions[index].mirrored = false;
                        else if ((mask & 2) != 0) entryInstructions[index].alerted = false;
                        else entryInstructions[index].flags &= ~mask;
                        break;
                    }
                    case 25: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        int x1, y1;
                        // An id of 0 offsets from the actor's own position, otherwise from the
                        // looked-up actor's position. The offsets are shifted into fixed point
                        // before adding, so arg2 of 8 moves 2048 units.
                        if (arg1 == 0) {
                            x1 = entryInstructions[index].x;
                            y1 = entryInstructions[index].y;
                        } else {
                            Actor target = Actor.findById(arg1);
                            x1 = target.x;
                            y1 = target.y;
                        }
                        entryInstructions[index].x = x1 + ((int)arg2 << 8);
                        entryInstructions[index].y = y1 + ((int)arg3 << 8);
                        break;
                    }
                    case 31: {
                        // Opcode 31 skips two words without acting.
                        pos += 2;
                        pos += 2;
                        break;
                    }
                    case 32: {
                        // Opcode 32 skips one word without acting.
                        pos += 2;
                        break;
                    }
                    case 34: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Unused trailing parameters of applyToObject get -1; opcodes 34 to 36
                        // differ only in how many real arguments they supply.
                        applyToObject((int)arg1, (int)arg2, -1, -1);
                        break;
                    }
                    case 35: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        applyToObject((int)arg1, (int)arg2, (int)arg3, -1);
                        break;
                    }
                    case 36: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        applyToObject((int)arg1, (int)arg2, (int)arg3, (int)arg4);
                        break;
                    }
                    case 37: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Opcodes 37 to 39 take the command id from the script itself; most later
                        // opcodes fix the command id in code and pass only their arguments.
                        executeCommand((int)arg1, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 38: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand((int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 39: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand((int)arg1, (int)arg2, (int)arg3, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 41: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Same fixed-point conversion as opcode 21, applied to the entryTargets
                        // actor.
                        entryTargets[index].x = (int)arg1 << 8;
                        entryTargets[index].y = (int)arg2 << 8;
                        break;
                    }
                    case 42: {
                        // This opcode's animation id is a single unsigned byte rather than a word,
                        // so only one argument byte is consumed.
                        int value = code[pos++] & 0xFF;
                        // Unlike opcode 22, this leaves animFrame unchanged and does not call
                        // triggerObjectEvent.
                        entryTargets[index].animator.play((int)value, -1);
                        break;
                    }
                    case 43: {
                        int mask = ((code[pos + 3] & 0xFF) << 24) | ((code[pos + 2] & 0xFF) << 16) | ((code[pos + 1] & 0xFF) << 8) | (code[pos] & 0xFF);
                        pos += 4;
                        // Same first-match rules as opcode 23, applied to the entryTargets actor.
                        if ((mask & 0x800000) != 0) entryTargets[index].active2 = true;
                        else if ((mask & 1) != 0) entryTargets[index].mirrored = true;
                        else if ((mask & 2) != 0) entryTargets[index].alerted = true;
                        else entryTargets[index].flags |= mask;
                        break;
                    }
                    case 44: {
                        int mask = ((code[pos + 3] & 0xFF) << 24) | ((code[pos + 2] & 0xFF) << 16) | ((code[pos + 1] & 0xFF) << 8) | (code[pos] & 0xFF);
                        pos += 4;
                        if ((mask & 0x800000) != 0) entryTargets[index].active2 = false;
                        else if ((mask & 1) != 0) entryTargets[index].mirrored = false;
                        else if ((mask & 2) != 0) entryTargets[index].alerted = false;
                        else entryTargets[index].flags &= ~mask;
                        break;
                    }
                    case 50: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // From here most opcodes are thin wrappers: each reads a fixed number of
                        // words and forwards them under a fixed command id, with -1 in the
                        // remaining slots.
                        executeCommand(100, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 51: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(104, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 52: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(105, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 53: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(103, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 54: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(106, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 55: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Arguments are not passed in read order: words 1 and 2 go to command 104,
                        // words 4 and 5 to command 105, and word 3 to command 106, which runs
                        // last.
                        executeCommand(104, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        executeCommand(105, (int)arg4, (int)arg5, -1, -1, -1, -1, -1, -1);
                        executeCommand(106, (int)arg3, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 56: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(107, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 57: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Acts only when altBranch is true, and the command id comes from the
                        // first word; all four words are consumed either way.
                        if (altBranch) executeCommand((int)arg1, (int)arg2, (int)arg3, (int)arg4, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 58: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(109, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 59: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // The opposite guard to opcode 57: acts only when altBranch is false,
                        // under the fixed command 110.
                        if (!altBranch) executeCommand(110, (int)arg1, (int)arg2, (int)arg3, (int)arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 60: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(111, (int)arg1, (int)arg2, (int)arg3, (int)arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 61: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(112, (int)arg1, (int)arg2, (int)arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 62: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(113, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 63: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg6 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg7 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Seven words, the most of any wrapper except opcode 114, which fills all
                        // eight slots.
                        executeCommand(116, (int)arg1, (int)arg2, (int)arg3, (int)arg4, (int)arg5, (int)arg6, (int)arg7, -1);
                        break;
                    }
                    case 64: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Same as opcode 57 without the altBranch guard: the first word is the
                        // command id.
                        executeCommand((int)arg1, (int)arg2, (int)arg3, (int)arg4, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 65: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(118, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 66: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(119, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 67: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(123, (int)arg1, (int)arg2, (int)arg3, (int)arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 68: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(124, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 69: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(126, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 70: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(127, (int)arg1, (int)arg2, (int)arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 71: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(129, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 72: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(132, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 73: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(133, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 74: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(136, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 75: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(137, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 76: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(138, (int)arg1, (int)arg2, (int)arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 77: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(139, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 78: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg6 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Six words feed two commands, three each, with 140 running before 141.
                        executeCommand(140, (int)arg1, (int)arg2, (int)arg3, -1, -1, -1, -1, -1);
                        executeCommand(141, (int)arg4, (int)arg5, (int)arg6, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 79: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(142, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 80: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(143, (int)arg1, (int)arg2, (int)arg3, (int)arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 81: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(144, (int)arg1, (int)arg2, (int)arg3, (int)arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 82: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(145, (int)arg1, (int)arg2, (int)arg3, (int)arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 83: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(146, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 84: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(147, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 85: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(148, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 86: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(149, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 87: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(150, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 88: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(152, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 89: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(153, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 90: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(154, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 91: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(155, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 92: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(156, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 93: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(157, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 94: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(158, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 95: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Gated on isStageUnlocked of the first word, which is also passed on as
                        // the command's first parameter.
                        if (isStageUnlocked((int)arg1)) executeCommand(159, (int)arg1, (int)arg2, (int)arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 96: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(160, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 97: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Gated on isItemAvailable of the first word in the same way.
                        if (isItemAvailable((int)arg1)) executeCommand(161, (int)arg1, (int)arg2, (int)arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 98: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(162, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 99: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(163, (int)arg1, (int)arg2, (int)arg3, (int)arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 100: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(164, (int)arg1, (int)arg2, (int)arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 101: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(165, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 102: {
                        // Takes no arguments; opcodes 102, 105, 109, 117, 121, 128 and 141
                        // likewise consume only their opcode byte.
                        executeCommand(166, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 103: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(167, (int)arg1, (int)arg2, (int)arg3, (int)arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 104: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(131, (int)arg1, (int)arg2, (int)arg3, (int)arg4, (int)arg5, -1, -1, -1);
                        break;
                    }
                    case 105: {
                        executeCommand(168, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 106: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(169, (int)arg1, (int)arg2, (int)arg3, (int)arg4, (int)arg5, -1, -1, -1);
                        break;
                    }
                    case 107: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(170, (int)arg1, (int)arg2, (int)arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 108: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(171, (int)arg1, (int)arg2, (int)arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 109: {
                        executeCommand(172, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 110: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(175, (int)arg1, (int)arg2, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 111: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(176, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 112:
                    case 113: {
                        // Opcode 112 carries 5 ids and 113 carries 20, each a signed word,
                        // followed by two shared arguments; 112 therefore consumes 14 argument
                        // bytes and 113 consumes 44.
                        int length = 5;
                        if (opcode == 113) length = 20;
                        int[] ids = new int[length];
                        for (int j = 0; j < length; j++) {
                            ids[j] = (int)((short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF)));
                            pos += 2;
                        }
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        for (int j = 0; j < length; j++) {
                            // Ids of zero or below are skipped, so unused list slots can hold 0 or
                            // a negative value.
                            if (ids[j] > 0) applyToObject(ids[j], (int)arg1, (int)arg2, -1);
                        }
                        break;
                    }
                    case 114: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg6 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg7 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg8 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // The only opcode that fills all eight executeCommand parameters.
                        executeCommand(179, (int)arg1, (int)arg2, (int)arg3, (int)arg4, (int)arg5, (int)arg6, (int)arg7, (int)arg8);
                        break;
                    }
                    case 115: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(181, (int)arg1, (int)arg2, (int)arg3, (int)arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 116: {
                        // Opcode 116 has no arguments and only clears this stat.
                        camera2.stats[13] = 0;
                        break;
                    }
                    case 117: {
                        executeCommand(184, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 119: {
                        // Opcode 119 has no arguments.
                        clearSlots();
                        break;
                    }
                    case 120: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(206, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 121: {
                        executeCommand(189, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 122: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(196, (int)arg1, (int)arg2, (int)arg3, (int)arg4, (int)arg5, -1, -1, -1);
                        break;
                    }
                    case 123: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        camera2.stats[13] = 0;
                        // Runs in this order: the stat is cleared, slot 3 is set with the
                        // argument, then startSlotZero is called.
                        setSlot(3, 100, 100, 0, (int)arg1);
                        startSlotZero(4, 0, 0);
                        break;
                    }
                    case 125: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Turns and mirrors the argument around 90, then rescales from 360 steps
                        // to 256: 0 gives 64, 45 gives 32, 90 gives 0 and -90 gives 128. Java
                        // integer division truncates toward zero, so 180 gives -64.
                        angleSeed = ((180 - (arg1 + 90)) << 8) / 360;
                        // Called after angleSeed is written, so the new value is already set when
                        // it runs.
                        buildShadowMap();
                        break;
                    }
                    case 127: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(197, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 128: {
                        executeCommand(198, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 129: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(199, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 130: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(200, (int)arg1, (int)arg2, (int)arg3, (int)arg4, -1, -1, -1, -1);
                        break;
                    }
                    case 131: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(201, (int)arg1, (int)arg2, (int)arg3, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 132: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg3 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg4 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        short arg5 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(202, (int)arg1, (int)arg2, (int)arg3, (int)arg4, (int)arg5, -1, -1, -1);
                        break;
                    }
                    case 133: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(203, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 134: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // activateBlock runs only when isSecondaryMatched returns true; the word
                        // is consumed either way.
                        if (isSecondaryMatched()) activateBlock((int)arg1);
                        break;
                    }
                    case 135: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Same pattern, gated on isIdle.
                        if (isIdle()) activateBlock((int)arg1);
                        break;
                    }
                    case 136: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(204, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 137: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(205, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 138: {
                        // Walks the whole Actor list from Actor.head and sets kind to -1 on every
                        // actor whose kind is 16 and whose actorId is -5; no arguments are read.
                        Actor actor = Actor.head;
                        while (actor != null) {
                            if (actor.kind == 16 && actor.actorId == -5) actor.kind = -1;
                            actor = actor.next;
                        }
                        break;
                    }
                    case 139: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        // Scales from a 320-wide reference to the real screen width, multiplying
                        // before dividing to keep precision: 160 on a 640-wide screen gives 320.
                        animPhase = arg1 * Screen.screenWidth / 320;
                        break;
                    }
                    case 140: {
                        // Fixed values -100 and 1 are passed; the opcode itself has no arguments.
                        addSlotProgress(-100, 1);
                        break;
                    }
                    case 141: {
                        executeCommand(207, -1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                    case 142: {
                        short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        pos += 2;
                        executeCommand(188, (int)arg1, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                }
            }
            // The step is cleared before it is recomputed, so if the next block does not start
            // with a recognised move instruction, the entry stays still until that block fires.
            hits[index] = 0;
            misses[index] = 0;

            // Saved before endOffsets moves on, so it still names the block that just ran.
            savedIndex[index] = endOffsets[index];

            // pos now sits just past the last instruction. If it has reached the end bound there
            // is no next block; this call still returns false, and the next call reports
            // completion through the -1 check.
            if (pos >= nextOffsets[index]) {
                endOffsets[index] = -1;
            } else {
                // Otherwise the next block's header starts exactly where this block's instructions
                // ended.
                endOffsets[index] = pos;

                // The step spans the frames left until the next block fires: that block's wait
                // minus the current counter. Example: a next wait of 120 with the counter at 100
                // leaves 20, which is passed as 20 << 8 = 5120.
                int pendingStep = pendingIndex[index];
                // Here arg1 is the next block's wait word, not an instruction argument.
                short arg1 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                // Only the next block's first instruction is examined: pos+2 holds its count,
                // pos+3 its opcode, and that opcode's arguments start at pos+4.
                switch (actorType[index]) {
                    case 1: {
                        // When the next block starts with opcode 11, the x distance is the target
                        // minus sprite 0's current x. Java precedence applies the shift to the
                        // whole difference, and MathUtil.angleOf combines that distance with the
                        // shifted frame count to give the step.
                        if (code[pos + 3] == 11) {
                            short arg2 = (short)((code[pos + 4 + 1] & 0xFF) << 8 | (code[pos + 4] & 0xFF));
                            short arg3 = (short)((code[pos + 6 + 1] & 0xFF) << 8 | (code[pos + 6] & 0xFF));
                            hits[index] = MathUtil.angleOf(arg2 - Sprite.frames[0][12] << 8, arg1 - pendingStep << 8);
                            misses[index] = MathUtil.angleOf(arg3 - Sprite.getY(0) << 8, arg1 - pendingStep << 8);
                        } else if (code[pos + 3] == 14) {

                            short arg2 = (short)((code[pos + 4 + 1] & 0xFF) << 8 | (code[pos + 4] & 0xFF));
                            short arg3 = (short)((code[pos + 6 + 1] & 0xFF) << 8 | (code[pos + 6] & 0xFF));
                            short arg4 = (short)((code[pos + 8 + 1] & 0xFF) << 8 | (code[pos + 8] & 0xFF));
                            int tx, ty;
                            // Repeats opcode 14's target choice: id 0 uses the camera's current
                            // position, any other id the actor's centered position, and then the
                            // two offsets are added.
                            if (arg2 == 0) {
                                tx = Sprite.frames[0][12];
                                ty = Sprite.getY(0);
                            } else {
                                Actor target = Actor.findById(arg2);
                                tx = (target.x >> 8) - screenWidth2 / 2;
                                ty = (target.y >> 8) - screenHeight2 / 2;
                            }
                            hits[index] = MathUtil.angleOf(tx + arg3 - Sprite.frames[0][12] << 8, arg1 - pendingStep << 8);
                            misses[index] = MathUtil.angleOf(ty + arg4 - Sprite.getY(0) << 8, arg1 - pendingStep << 8);
                        } else if (code[pos + 3] == 12) {
                            // Uses opcode 12's centered target, so half the screen is subtracted
                            // before the target is compared with the sprite's position.
                            int arg2 = (short)((code[pos + 4 + 1] & 0xFF) << 8 | (code[pos + 4] & 0xFF)) - screenWidth2 / 2;
                            int arg3 = (short)((code[pos + 6 + 1] & 0xFF) << 8 | (code[pos + 6] & 0xFF)) - screenHeight2 / 2;
                            hits[index] = MathUtil.angleOf(arg2 - Sprite.frames[0][12] << 8, arg1 - pendingStep << 8);
                            misses[index] = MathUtil.angleOf(arg3 - Sprite.getY(0) << 8, arg1 - pendingStep << 8);
                        }
                        break;
                    }
                    case 2: {
                        // Steps for entryInstructions use MathUtil.difference between the
                        // fixed-point target and the actor's current position, instead of a plain
                        // subtraction.
                        if (code[pos + 3] == 21) {
                            short arg2 = (short)((code[pos + 4 + 1] & 0xFF) << 8 | (code[pos + 4] & 0xFF));
                            short arg3 = (short)((code[pos + 6 + 1] & 0xFF) << 8 | (code[pos + 6] & 0xFF));
                            hits[index] = MathUtil.angleOf(MathUtil.difference(arg2 << 8, entryInstructions[index].x), arg1 - pendingStep << 8);
                            misses[index] = MathUtil.angleOf(MathUtil.difference(arg3 << 8, entryInstructions[index].y), arg1 - pendingStep << 8);
                        } else if (code[pos + 3] == 25) {
                            short arg2 = (short)((code[pos + 4 + 1] & 0xFF) << 8 | (code[pos + 4] & 0xFF));
                            short arg3 = (short)((code[pos + 6 + 1] & 0xFF) << 8 | (code[pos + 6] & 0xFF));
                            short arg4 = (short)((code[pos + 8 + 1] & 0xFF) << 8 | (code[pos + 8] & 0xFF));
                            int x1, y1;
                            // Repeats opcode 25's target: the actor itself or the looked-up actor,
                            // plus the offsets in fixed point.
                            if (arg2 == 0) {
                                x1 = entryInstructions[index].x;
                                y1 = entryInstructions[index].y;
                            } else {
                                Actor target = Actor.findById(arg2);
                                x1 = target.x;
                                y1 = target.y;
                            }
                            hits[index] = MathUtil.angleOf(MathUtil.difference(x1 + ((int)arg3 << 8), entryInstructions[index].x), arg1 - pendingStep << 8);
                            misses[index] = MathUtil.angleOf(MathUtil.difference(y1 + ((int)arg4 << 8), entryInstructions[index].y), arg1 - pendingStep << 8);
                        }
                        break;
                    }
                    case 3: {
                        // For entryTargets only opcode 41 is recognised as a move at the start of
                        // the next block.
                        if (code[pos + 3] == 41) {
                            short arg2 = (short)((code[pos + 4 + 1] & 0xFF) << 8 | (code[pos + 4] & 0xFF));
                            short arg3 = (short)((code[pos + 6 + 1] & 0xFF) << 8 | (code[pos + 6] & 0xFF));
                            hits[index] = MathUtil.angleOf(MathUtil.difference(arg2 << 8, entryTargets[index].x), arg1 - pendingStep << 8);
                            misses[index] = MathUtil.angleOf(MathUtil.difference(arg3 << 8, entryTargets[index].y), arg1 - pendingStep << 8);
                        }
                        break;
                    }
                    // Type 111 sets no step: it passes the word at pos, the same bytes as the next
                    // block's wait, to command 176 each time a block finishes.
                    case 111: {
                        short arg2 = (short)((code[pos + 1] & 0xFF) << 8 | (code[pos] & 0xFF));
                        executeCommand(176, (int)arg2, -1, -1, -1, -1, -1, -1, -1);
                        break;
                    }
                }
            }
        } else if ((actorFlags[index] & 0x1) != 0) {
            // Between blocks, with bit 0 set, the stored step is applied once per call; on the
            // call where a block fires, this branch does not run.
            switch (actorType[index]) {
                case 1: {
                    // Each call starts from sprite 0's whole-pixel position, writes the moved
                    // position through Sprite.setPosition, then reloads camera from the sprite, so
                    // camera carries no fractional part from one call to the next.
                    camera.x = (Sprite.frames[0][12] << 8) + hits[index];
                    camera.y = (Sprite.getY(0) << 8) + misses[index];
                    Sprite.setPosition(0, camera.x >> 8, camera.y >> 8);
                    camera.x = Sprite.frames[0][12] << 8;
                    camera.y = Sprite.getY(0) << 8;
                    break;
                }
                case 2: {
                    entryInstructions[index].x += hits[index];
                    entryInstructions[index].y += misses[index];
                    // Only the type 2 actor has updateTile called after both coordinates change;
                    // the type 3 actor moves without it.
                    entryInstructions[index].updateTile();
                    break;
                }
                case 3: {
                    entryTargets[index].x += hits[index];
                    entryTargets[index].y += misses[index];
                    break;
                }
            }
        }

        // Still running, including the call on which the final block ran.
        return false;
    }

    /**
     * Steps every entry in the group range once and returns true only when all have finished, or
     * at once for an empty range. The &= on booleans always evaluates stepScript, so every entry
     * still advances even after one reports it is unfinished.
     */
    private static boolean stepGroup() {
        boolean allDone = true;
        for (int i = 0; i < activeCount; i++) {
            // Group entries are stepped whatever their actorActive value.
            int index = activeStart + i;
            allDone &= stepScript(index);
        }
        return allDone;
    }

    /**
     * Steps each active entry outside the group range, then hands on every entry whose script
     * reported finished.
     */
    private static void dispatchActors() {
        for (int index = 0; index < actorCount; index++) {
            if (!actorActive[index]) continue;
            // Entries in the group range are left to stepGroup, so a pass that calls both methods
            // steps each entry once.
            if (index >= activeStart && index < activeStart + activeCount) continue;
            // A true result comes one call after the last block ran, because running that block
            // only sets the offset to -1.
            boolean stepped = stepScript(index);
            if (stepped) {
                // Flag bit 1 sends the finished entry back through setupEntry with true; without
                // it, releaseEntry is called.
                if ((actorFlags[index] & 0x2) != 0) {
                    setupEntry(index, true);
                } else {
                    releaseEntry(index);
                }
            }
        }
    }
}
