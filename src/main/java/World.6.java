/**
 * Loads a packed script of actor blocks and controls which block's entries are live. parseBlocks
 * must run first: it splits the byte array into blocks and entries, sizes every per-entry array to
 * the total entry count, and records each entry's start offset. activateBlock then finds a block
 * by id, releases the current block's entries first when gameMode is 2, and runs setupEntry on
 * each entry of the new block. setupEntry resets that entry's counters and binds or creates an
 * Actor from the entry header. All state is static and shared, so an entry is addressed by a
 * global index that runs across all blocks in file order.
 */
public final class World extends MathUtil implements Sizes, Screen, Fractions, Collidable {

    private static int[] sectionStarts = {0, 4, 8, 11, 16, 19, 21};

    // =========================================================================
    //  ACTOR BLOCK TABLE
    // =========================================================================
    private static int blockCount;
    /**
     * Block ids and entry counts, in file order; a block's first global entry index is the sum of
     * the counts of the blocks before it.
     */
    private static short[] blockIds;
    private static byte[] blockSizes;

    private static int actorCount;
    /**
     * Start offset of each entry in code, plus one trailing offset for the end of the last entry,
     * so entry i spans entryOffsets[i] up to entryOffsets[i + 1].
     */
    private static short[] entryOffsets;
    private static byte[] code;

    private static boolean[] actorActive;
    private static int[] pendingIndex;
    private static byte[] actorType;
    /**
     * Copied from each entry's second header byte; setupEntry sets or clears bit 0x02 to record
     * whether the entry starts enabled.
     */
    private static byte[] actorFlags;
    private static int[] savedIndex;
    /**
     * After setupEntry, holds the offset just past the entry header and its instruction count,
     * where the first instruction begins.
     */
    private static int[] endOffsets;
    private static int[] nextOffsets;
    private static int[] hits;
    private static int[] misses;
    /**
     * Actor bound to each type 2 entry by setupEntry; releaseEntry sends it event 23 before
     * dropping it.
     */
    private static Actor[] entryInstructions;
    private static Actor[] entryTargets;

    /**
     * activeStart and activeCount give the global range of the block chosen by activateBlock:
     * entries activeStart through activeStart + activeCount - 1.
     */
    private static int activeCount;
    private static int activeStart;

    private static boolean dirty;
    private static Actor pendingStep;
    private static Actor cameraTarget3;
    private static boolean chargeArmed;
    public static int gameMode;

    // Reads the block table and records where each entry starts by skipping
    // over every operation's operand bytes.
    private static void parseBlocks(byte[] script) {
        actorCount = 0;
        short p = 0;

        // Header layout: one unsigned block count, then for each block a little-endian 16-bit id
        // and a one-byte entry count.
        blockCount = script[p] & 0xFF; p++;

        blockIds = new short[blockCount];
        blockSizes = new byte[blockCount];

        int totalActors = 0;
        for (int i = 0; i < blockCount; i++) {
            // Little-endian: the bytes 0x34 then 0x12 give id 0x1234.
            blockIds[i] = (short)((script[p + 1] & 0xFF) << 8 | (script[p] & 0xFF)); p += 2;
            blockSizes[i] = script[p++];
            totalActors += blockSizes[i];
        }
        actorCount = totalActors;

        // Arrays are sized from the summed block counts before any entry is walked, so every entry
        // in every block gets one slot.
        entryOffsets = new short[actorCount + 1];
        actorActive = new boolean[actorCount];
        pendingIndex = new int[actorCount];
        actorType = new byte[actorCount];
        actorFlags = new byte[actorCount];
        savedIndex = new int[actorCount];
        endOffsets = new int[actorCount];
        nextOffsets = new int[actorCount];
        hits = new int[actorCount];
        misses = new int[actorCount];
        entryInstructions = new Actor[actorCount];
        entryTargets = new Actor[actorCount];

        code = script;

        int globalIdx = 0;
        for (int b = 0; b < blockCount; b++) {
            for (int a = 0; a < blockSizes[b]; a++) {
                entryOffsets[globalIdx] = p;

                byte instType = script[p];
                actorType[globalIdx] = instType;
                actorFlags[globalIdx] = script[p + 1];

                // The entry header is a type byte and a flags byte; types 2 and 3 also carry a
                // 16-bit actor id, which setupEntry reads later.
                p += 2;
                if (instType == 2 || instType == 3) {
                    p += 2;
                }

                short instrCount = (short) ((script[p + 1] & 0xFF) << 8 | (script[p] & 0xFF));
                p += 2;

                for (int i = 0; i < instrCount; i++) {
                    // Each instruction has two bytes not read here, then an argument count, then
                    // that many opcodes, each followed by a fixed number of operand bytes.
                    p += 2;
                    byte argc = script[p++];

                    for (int j = 0; j < argc; j++) {
                        int opcode = script[p++] & 0xFF;
                        // Operand length depends only on the opcode, and any opcode not listed is
                        // treated as having none; a wrong length would shift every later entry
                        // offset. For example, opcode 13 and its operands move p forward by 6
                        // bytes in total.
                        switch (opcode) {
                            case 42:
                                p += 1;
                                break;
                            case 22: case 32: case 37: case 53: case 54: case 62:
                            case 66: case 69: case 74: case 75: case 85: case 86:
                            case 89: case 91: case 92: case 96: case 98: case 111:
                            case 120: case 123: case 125: case 127: case 129: case 133:
                            case 134: case 135: case 136: case 137: case 139: case 142:
                                p += 2;
                                break;
                            case 11: case 12: case 21: case 23: case 24: case 31:
                            case 34: case 38: case 41: case 43: case 44: case 50:
                            case 51: case 52: case 56: case 58: case 65: case 68:
                            case 71: case 72: case 73: case 77: case 79: case 83:
                            case 84: case 87: case 88: case 90: case 93: case 94:
                            case 101: case 110:
                                p += 4;
                                break;
                            case 13:
                                p += 5;
                                break;
                            case 14: case 25: case 35: case 39: case 61: case 70:
                            case 76: case 95: case 97: case 100: case 107: case 108:
                            case 131:
                                p += 6;
                                break;
                            case 36: case 57: case 59: case 60: case 64: case 67:
                            case 80: case 81: case 82: case 99: case 103: case 115:
                            case 130:
                                p += 8;
                                break;
                            case 55: case 104: case 106: case 122: case 132:
                                p += 10;
                                break;
                            case 78:
                                p += 12;
                                break;
                            case 63: case 112:
                                p += 14;
                                break;
                            case 114:
                                p += 16;
                                break;
                            case 113:
                                p += 44;
                                break;
                            // no operands
                            case 102: case 105: case 109: case 116: case 117: case 118:
                            case 119: case 121: case 126: case 128: case 138: case 140:
                            case 141:
                                break;
                            default:
                                break;
                        }
                    }
                }

                globalIdx++;
            }
        }
        // The trailing sentinel gives the last entry an end offset for nextOffsets.
        entryOffsets[actorCount] = p;

        chargeArmed = false;
    }

    /**
     * Releases any actor from a previous setup first, so it receives event 23 before being
     * replaced, then gives the entry fresh counters.
     */
    private static void setupEntry(int entryIndex, boolean startActive) {
        releaseEntry(entryIndex);

        actorActive[entryIndex] = true;
        pendingIndex[entryIndex] = -1;
        savedIndex[entryIndex] = -1;
        // Starts at the next entry's start offset, which is the end of this entry's bytes.
        nextOffsets[entryIndex] = entryOffsets[entryIndex + 1];
        hits[entryIndex] = 0;
        misses[entryIndex] = 0;

        int p = entryOffsets[entryIndex];

        // Skips the type and flags bytes, so p points at the id for types 2 and 3 and at the
        // instruction count otherwise.
        p += 2;

        short gfxIndex;
        switch (actorType[entryIndex]) {
            case 2:
                int lo3 = code[p] & 0xFF;
                int hi3 = code[p + 1] & 0xFF;
                gfxIndex = (short)((hi3 << 8) | lo3);
                p += 2;

                Actor actor = Actor.findById(gfxIndex);
                if (actor != null) {
                    entryInstructions[entryIndex] = actor;
                    // Only kinds 0, 1, 2, 3, 5, 6 and 7 receive event 22; actors of other kinds
                    // are bound without it.
                    if (actor.kind == 0 || actor.kind == 3 ||
                        actor.kind == 1 || actor.kind == 2 ||
                        actor.kind == 5 || actor.kind == 6 ||
                        actor.kind == 7) {
                        actor.handleEvent(22, -1);
                    }
                }
                break;
            case 3:
                int lo = code[p] & 0xFF;
                int hi = code[p + 1] & 0xFF;
                gfxIndex = (short)((hi << 8) | lo);
                p += 2;

                // Type 3 does not bind an existing actor; it passes Actor.createFromData a message
                // carrying the entry index and the id.
                int[] msg = {2, entryIndex, 0, 0, 0, gfxIndex};
                Actor.createFromData(msg);
                break;
        }

        // Skips the 16-bit instruction count, which every type has at this position.
        p += 2;

        endOffsets[entryIndex] = p;

        if (startActive) {
            actorFlags[entryIndex] |= 0x02;
        } else {
            actorFlags[entryIndex] &= ~0x02;
        }
    }

    /**
     * Marks the entry inactive and clears both actor slots; an entry with no bound actor only has
     * its fields cleared.
     */
    private static void releaseEntry(int entryIndex) {
        actorActive[entryIndex] = false;

        Actor actor = entryInstructions[entryIndex];
        if (actor != null) {
            actor.handleEvent(23, -1);
            // Kind 5 actors also have their action reset to 0.
            if (actor.kind == 5) {
                actor.setAction(0, false);
            }
        }

        entryInstructions[entryIndex] = null;
        entryTargets[entryIndex] = null;
    }

    /**
     * Returns false and changes nothing when no block has this id.
     */
    static boolean activateBlock(int blockId) {
        int foundIndex = -1;
        for (int i = 0; i < blockCount; i++) {
            if (blockIds[i] == blockId) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex < 0) {
            return false;
        }

        // In mode 2, the current block's entries are released and setState(3) runs before
        // setState(2).
        if (gameMode == 2) {
            deactivateBlock();
        }

        int savedBlockIndex = foundIndex;

        setState(2);

        dirty = false;
        pendingStep = null;
        cameraTarget3 = null;

        // With block sizes {3, 2, 4} and foundIndex 2, offset becomes 5, so entries 5 to 8 are set
        // up.
        int offset = 0;
        for (int i = 0; i < savedBlockIndex; i++) {
            offset += blockSizes[i];
        }

        activeStart = offset;
        activeCount = blockSizes[savedBlockIndex];

        for (int i = 0; i < activeCount; i++) {
            // Every entry starts with bit 0x02 cleared.
            setupEntry(activeStart + i, false);
        }

        return true;
    }

    /**
     * Re-runs setupEntry on every entry of the block with the given enable bit, leaving
     * activeStart, activeCount and the state untouched; an unknown id does nothing.
     */
    private static void setBlockEnabled(int blockId, boolean enable) {
        int foundIndex = -1;
        for (int i = 0; i < blockCount; i++) {
            if (blockIds[i] == blockId) {
                foundIndex = i;
                break;
            }
        }
        if (foundIndex < 0) {
            return;
        }

        boolean savedEnable = enable;
        int savedBlockIndex = foundIndex;

        int offset = 0;
        for (int i = 0; i < savedBlockIndex; i++) {
            offset += blockSizes[i];
        }

        for (int i = 0; i < blockSizes[savedBlockIndex]; i++) {
            setupEntry(offset + i, savedEnable);
        }
    }

    /**
     * Releases only the range recorded by the last activateBlock; activeStart and activeCount keep
     * their values.
     */
    private static void deactivateBlock() {
        for (int i = 0; i < activeCount; i++) {
            releaseEntry(activeStart + i);
        }
        setState(3);
    }


}
