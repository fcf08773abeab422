// Cinematic and event-slot handling: starting, stopping and ending cinematics,
// and releasing the actors bound to their event slots.
public final class GameScreen extends GameCanvas {
    private static final int GAME_MODE_CINEMATIC = 2;

    private static boolean cinematicStopped;
    private static boolean cinematicPaused;
    private static boolean cinematicReset;
    private static int[] cinematicSlots = new int[20];
    private static int[] rowOffsets= {0,3,6,9,12,15,18,21,24,27};
    private static int cinematicCount;
    /**
     * Parallel to cinematicLengths, and both are read over the first cinematicCount entries; a
     * cinematic's slots follow, in table order, the slots of every cinematic listed before it.
     */
    private static short[] cinematicIds;
    private static byte[] cinematicLengths;
    /**
     * The per-slot arrays eventActive2, eventFlags, eventActors and eventSecondaryActors are all
     * indexed by that flattened slot number.
     */
    private static boolean[] eventActive2;
    private static byte[] eventFlags;
    private static Actor[] eventActors;
    private static Actor[] eventSecondaryActors;
    /**
     * cinematicFirst and cinematicCount2 hold the slot range last chosen by beginCinematic or
     * applyToCinematic, and endCinematicSequence releases exactly that range.
     */
    private static int cinematicCount2;
    private static int cinematicFirst;
    private static boolean cameraLocked;
    private static Actor cameraTarget;
    private static Actor activeObject;
    public static int gameState;

    /**
     * Marks the slot inactive, sets animation 23 with -1 on its bound actor, and drops both actor
     * references, so the slot is free for a later cinematic.
     */
    private static void releaseSlot(int slot) {
        eventActive2[slot] = false;
        Actor actor;
        if ((actor = eventActors[slot]) != null) {
            actor.setAnimation(23, -1);
            // Only an actor in state 5 is also deactivated; actors in other states keep running
            // after the slot lets them go.
            if (actor.state == 5) {
                actor.setActive(0, false);
            }
        }

        eventActors[slot] = null;
        eventSecondaryActors[slot] = null;
    }

    // action: 0 releases the slots, 1 deactivates them, 2 activates them
    private static boolean applyToCinematic(int cinematicId, int action) {
        // Only the first entry whose id matches is used; if none matches, no slot changes and
        // false is returned.
        for (int i = 0; i < cinematicCount; i++) {
            if (cinematicIds[i] == cinematicId) {
                int mode = action;
                int index = i;

                // The offset is the sum of the earlier lengths, e.g. lengths {2,3,4} and index 2
                // give offset 5 and slots 5 to 8.
                int offset = 0;
                for (int j = 0; j < index; j++) {
                    offset += cinematicLengths[j];
                }

                // This also overwrites the range that a later endCinematicSequence will release.
                cinematicFirst = offset;
                cinematicCount2 = cinematicLengths[index];

                for (int j = 0; j < cinematicCount2; j++) {
                    switch (mode) {
                        case 0:
                            releaseSlot(cinematicFirst + j);
                            break;
                        case 1:
                            eventActive2[cinematicFirst + j] = false;
                            break;
                        case 2:
                            eventActive2[cinematicFirst + j] = true;
                            break;
                        default:
                            break;
                    }
                }

                return true;
            }
        }

        System.out.println("Fail to Stop Cinematic");

        return false;
    }

    private static boolean endCinematic(int cinematicId) {
        for (int i = 0; i < cinematicCount; i++) {
            if (cinematicIds[i] == cinematicId) {
                System.out.println(new StringBuffer().append("Stop Cinematic End = ").append(i).toString());
                // Only the flag with value 2 is cleared on each slot; the slots stay active and
                // their actors stay bound.
                clearCinematicFlags(i);
                return true;
            }
        }

        System.out.println("Fail to Stop Cinematic End");
        return false;
    }

    // Clears bit 2 of the flags of every event slot of the cinematic
    private static void clearCinematicFlags(int index) {
        int offset = 0;

        for (int i = 0; i < index; i++) {
            offset += cinematicLengths[i];
        }

        for (int i = 0; i < cinematicLengths[index]; i++) {
            // Masking with ~2 leaves every other flag bit of the slot as it was.
            eventFlags[offset + i] &= ~2;
        }
    }

    static boolean startCinematic(int cinematicId) {
        for (int i = 0; i < cinematicCount; i++) {
            if (cinematicIds[i] == cinematicId) {
                System.out.println(new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(cinematicId).toString());
                // A running cinematic is released first, because beginCinematic overwrites
                // cinematicFirst and cinematicCount2 and its slots could not be found again
                // afterwards.
                if (gameState == GAME_MODE_CINEMATIC) {
                    endCinematicSequence();
                }
                beginCinematic(i);
                return true;
            }
        }

        System.out.println(new StringBuffer().append("Fail to Start Cinematic  : ").append(cinematicId).toString());
        return false;
    }

    private static void beginCinematic(int index) {
        System.out.println("Set Game State to Cinematic");
        setState(GAME_MODE_CINEMATIC);
        cameraLocked = false;
        System.out.println("TODO Damn the camera target is null, saved target will be PC");
        cameraTarget = null;
        activeObject =  null;
        System.out.println("TODO Stop Main Character from Moving");
        // Computed as in applyToCinematic; the stored range is what endCinematicSequence later
        // releases.
        int offset = 0;

        for (int i = 0; i < index; i++) {
            offset += cinematicLengths[i];
        }

        cinematicFirst = offset;
        cinematicCount2 = cinematicLengths[index];

        for (int i = 0; i < cinematicCount2; i++) {
            // Foreground cinematics always pass false to initCinematicEvent, while background ones
            // pass the caller's flag.
            initCinematicEvent(cinematicFirst + i, false);
        }
    }

    /**
     * Unlike startCinematic, this neither changes the game state nor touches the stored slot
     * range, and an unknown id is skipped with no message or result.
     */
    private static void startBackgroundCinematic(int cinematicId, boolean enable) {
        System.out.println(new StringBuffer().append("_nCinematicsCount = ").append(cinematicCount).toString());

        for (int i = 0; i < cinematicCount; i++) {
            if (cinematicIds[i] == cinematicId) {
                System.out.println(new StringBuffer().append("StartBackGroundCinematicID ").append(cinematicId).toString());
                activateCinematicSlots(i, enable);
                return;
            }
        }
    }

    private static void activateCinematicSlots(int index, boolean enable) {
        int offset = 0;

        for (int i = 0; i < index; i++) {
            offset += cinematicLengths[i];
        }

        for (int i = 0; i < cinematicLengths[index]; i++) {
            initCinematicEvent(offset + i, enable);
        }
    }

    /**
     * Must follow a beginCinematic, since it relies on the range that call stored; with
     * cinematicCount2 at zero it only changes the state.
     */
    private static void endCinematicSequence() {
        for (int i = 0; i < cinematicCount2; i++) {
            releaseSlot(cinematicFirst + i);
        }

        setState(3);
    }

}
