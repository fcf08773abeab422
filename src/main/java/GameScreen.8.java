/**
 * Plays keyframed cinematic scripts stored as bytecode in cinematicData, one thread per slot index
 * into a set of parallel static arrays. runScript raises a thread's frame counter. When the
 * counter reaches the next keyframe's frame, it decodes that keyframe's commands, which move the
 * camera or the thread's actors directly or forward to executeCommand and setObjectState. It then
 * looks ahead to the following keyframe and computes per-frame steps for smooth movement on the
 * frames in between. allScriptsDone drives the foreground slot range and updateBackgroundScripts
 * drives every other active slot. playTrailer steps the foreground once per call or, on a skip
 * request, plays it out at once.
 */
public final class GameScreen extends GameCanvas {
	private static boolean cinematicStopped;

	public static int blinkTick;

	private static boolean cinematicPaused;

	private static boolean cinematicReset;

	private static boolean isFirstVisit;

	private static boolean cheatFlagS;

	/**
	 * Set from the argument of script command 139.
	 */
	private static int copChaseTarget;

	private static int[] cinematicSlots = new int[20];
	/**
	 * Entry i equals 3 * i, for i from 0 to 9.
	 */
	private static int[] rowOffsets = {
		0, 3, 6, 9, 12, 15, 18, 21,
		24, 27,
	};

	/**
	 * Number of thread slots that updateBackgroundScripts scans, so every per-thread array must
	 * have at least this many entries.
	 */
	private static int scriptCount;

	/**
	 * Bytecode shared by all threads, each reading its own span from a keyframe offset up to its
	 * eventDuration offset; multi-byte values are little-endian, 16-bit signed or 32-bit.
	 */
	private static byte[] cinematicData;

	/**
	 * Marks which slots hold a thread; updateBackgroundScripts skips a slot whose entry is false.
	 */
	private static boolean[] eventActive2;

	/**
	 * Per-thread frame counter, raised by one per runScript call unless cinematicsNeedLoad is set,
	 * and compared for equality with each keyframe's frame number.
	 */
	private static int[] eventTarget;

	/**
	 * What a thread animates: 1 moves the camera through map layer object 0, 2 moves its
	 * eventActors entry, 3 its eventSecondaryActors entry. Type 111 instead hands the next
	 * keyframe's frame number to command 176 each time a keyframe fires.
	 */
	private static byte[] eventType;

	/**
	 * Per-thread bits: value 1 turns on per-frame interpolation between keyframes, value 2 makes a
	 * finished background thread restart through initCinematicEvent instead of giving up its slot.
	 */
	private static byte[] eventFlags;

	/**
	 * Offset of the keyframe a thread fired most recently, copied from eventEnd just before
	 * eventEnd moves on.
	 */
	private static int[] eventStart;

	/**
	 * Offset of a thread's next keyframe in cinematicData, or -1 once the thread has run past its
	 * last byte, after which runScript returns true on every call.
	 */
	private static int[] eventEnd;

	/**
	 * Offset just past a thread's bytes; it is compared with the read position after a keyframe,
	 * so it holds a byte offset, not a frame count.
	 */
	private static int[] eventDuration;

	/**
	 * Per-frame steps in 1/256-pixel units, recomputed at every keyframe and added to the animated
	 * position on the frames in between; zero when the next keyframe does not open with a matching
	 * position command.
	 */
	private static int[] deltaX;

	/**
	 * Vertical counterpart of deltaX, cleared and set together with it.
	 */
	private static int[] deltaY;

	/**
	 * Actor moved by a thread's object commands 21 to 25 and by type-2 interpolation.
	 */
	private static Actor[] eventActors;

	/**
	 * Second actor per thread, driven by commands 41 to 44 and by type-3 interpolation.
	 */
	private static Actor[] eventSecondaryActors;

	/**
	 * Number of consecutive slots, starting at cinematicFirst, that make up the foreground
	 * cinematic; background updates skip this range.
	 */
	private static int cinematicCount2;

	private static int cinematicFirst;

	/**
	 * While true, playTrailer may take its skip path, and its fast-forward loop keeps running
	 * until this is cleared or a break condition fires.
	 */
	private static boolean cameraLocked;

	/**
	 * Cleared whenever a script command places the camera directly.
	 */
	private static Actor activeObject;

	/**
	 * While true, thread frame counters stand still, so keyframe waits do not progress.
	 */
	private static boolean cinematicsNeedLoad;

	/**
	 * Latches a skip request: once set, playTrailer takes the skip path on every call until the
	 * skip loop finishes and clears it.
	 */
	private static boolean dialogOpen;

	public static int cinematicId;
	static int cinematicDepth;
	/**
	 * The camera commands 11, 12 and 14 move the camera only while this is 2; in any other state
	 * their arguments are still read and dropped.
	 */
	public static int gameState;
	/**
	 * Full view extent; half of it is taken off a point so that the point lies half a view in from
	 * the camera origin.
	 */
	public static int cameraOffsetX2;
	public static int cameraOffsetY2;
	/**
	 * Mirrors map layer object 0 in 1/256-pixel fixed point and is re-read from the layer after
	 * every move, so both always agree.
	 */
	public static Actor camera;
	public static Actor playerCar;
	/**
	 * Commands 116 and 123 zero entry 13 of its hurtCount.
	 */
	public static Actor copCar;
	private static boolean isGpsPursuit;
	public static int chaseTick;
	/**
	 * Set to true by command 125 together with hitCountMax.
	 */
	public static boolean invertNav;
	/**
	 * Derived by command 125 from an angle argument; see the worked numbers there.
	 */
	public static int hitCountMax;
	/**
	 * Read by commands 57 and 59 to run a command only when true or only when false; this code
	 * only reads it.
	 */
	private static boolean condResult;

	// Advances one script thread by a frame; returns true when the thread has already ended.
	private static boolean runScript(int index) {
		// An ended thread does nothing more and reports done, which is what lets allScriptsDone
		// return true once every thread in its range has ended.
		if(eventEnd[index] == -1) {
			return true;
		}
		else {
			// Holding the counter while cinematicsNeedLoad is set keeps keyframe waits from
			// elapsing.
			if(!cinematicsNeedLoad) {
				eventTarget[index] = eventTarget[index] + 1;
			}
			
			// Arguments are stored as little-endian 16-bit values.
			short wait = ((short) ((((cinematicData[eventEnd[index] + 1]) & 255) << 8) | ((cinematicData[eventEnd[index]]) & 255)));
			
			// Only exact equality fires a keyframe, so frame numbers must rise from one keyframe
			// to the next; a keyframe whose frame the counter has already passed never fires.
			// Example: counter raised to 40 fires wait 40, never wait 39.
			if(eventTarget[index] == wait) {
				// Keyframe layout: two-byte frame number, one-byte command count, then that many
				// commands, each a one-byte opcode and its fixed-size arguments; pos must end
				// exactly on the next keyframe.
				int pos = eventEnd[index] + 2;
				int count = (cinematicData[pos++]) & 255;
				
				// An opcode without a case reads no argument bytes, so any command with arguments
				// needs a case that advances pos by exactly its argument size.
				for(int n = 0; n < count; ++n) {
					int op;

					switch(op = (cinematicData[pos++]) & 255) {
						// Places map layer object 0 at an absolute pixel position and copies the
						// stored result back into camera; arguments are consumed in every
						// gameState.
						case 11 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							
							if(gameState == 2) {
								MapLayer.setObjectPos(0, ((int)(arg1)), ((int)(arg2)));
								camera.posX = MapLayer.objectData[0][12] << 8;
								camera.posY = MapLayer.getY(0) << 8;
								activeObject = null;
							}
							
							break;
						}
						// Takes the arguments as a point to centre on: x 500 with cameraOffsetX2
						// 240 puts the layer at x 380.
						case 12 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							
							if(gameState == 2) {
								MapLayer.setObjectPos(0, ((int)(arg1)) - (cameraOffsetX2 / 2), ((int)(arg2)) - (cameraOffsetY2 / 2));
								camera.posX = MapLayer.objectData[0][12] << 8;
								camera.posY = MapLayer.getY(0) << 8;
								activeObject = null;
							}
							
							break;
						}
						// One byte and two 16-bit values, five bytes in all.
						case 13 : {
							// The arguments of this command are skipped.
							pos++;
							pos += 2;
							pos += 2;
							break;
						}
						// The first argument picks the anchor: 0 is the layer's current position,
						// otherwise the actor with that id, turned back into pixels and offset by
						// half a view as in command 12; the last two arguments are added as a
						// pixel offset.
						case 14 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							
							if(gameState == 2) {
								int baseX;
								int baseY;

								if(((int)(arg1)) == 0) {
									baseX = MapLayer.objectData[0][12];
									baseY = MapLayer.getY(0);
								}
								else {
									Actor target;

									// The id must name an existing actor, since the lookup result
									// is dereferenced at once.
									baseX = (((target = Actor.findById(((int)(arg1)))).posX) >> 8) - (cameraOffsetX2 / 2);
									baseY = (((target.posY) >> 8)) - (cameraOffsetY2 / 2);
								}

								MapLayer.setObjectPos(0, baseX + ((int)(arg2)), baseY + ((int)(arg3)));
								camera.posX = MapLayer.objectData[0][12] << 8;
								camera.posY = MapLayer.getY(0) << 8;
								activeObject = null;
							}
							break;
						}
						// Pixel arguments become fixed point by the shift, so 100 is stored as
						// 25600.
						case 21 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							eventActors[index].posX = (int) (arg1) << 8;
							eventActors[index].posY = (int) (arg2) << 8;
							break;
						}
						// animIndex is updated before refreshActorAnim runs, so it sees the new
						// index.
						case 22 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							new StringBuffer().append("Object ").append(eventActors[index].id).append(" SetAnim ").append(arg1);
							eventActors[index].sprite.setAnim((int) (arg1),  -1);
							eventActors[index].animIndex = (int) (arg1);
							refreshActorAnim(eventActors[index]);
							break;
						}
						// Only the first matching test applies: the high mask, then bit value 1,
						// then 2; the generic flags field receives the word only when none match.
						// Example: word 3 sets flagOne alone and leaves flags unchanged, word 4 is
						// ORed into flags.
						case 23 : {
							int flagBits = ((((cinematicData[pos+3]) & 255 ) << 24) | (((cinematicData[pos+2]) & 255 ) << 16) | (((cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 ));
							pos += 4;

							if((flagBits & 8388608) != 0) {
								eventActors[index].flagHigh = true;
							}
							else if((flagBits & 1) != 0) {
								eventActors[index].flagOne = true;
							}
							else if((flagBits & 2) != 0) {
								eventActors[index].flagTwo = true;
							}
							else {
								eventActors[index].flags |= flagBits;
							}

							break;
						}
						// Mirror of command 23: the same precedence picks one boolean to clear,
						// otherwise the word's bits are removed from flags, so word 12 clears bit
						// values 4 and 8.
						case 24 : {
							int flagBits = ((((cinematicData[pos+3]) & 255 ) << 24) | (((cinematicData[pos+2]) & 255 ) << 16) | (((cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 ));
							pos += 4;

							if((flagBits & 8388608) != 0) {
								eventActors[index].flagHigh = false;
							}
							else if((flagBits & 1) != 0) {
								eventActors[index].flagOne = false;
							}
							else if((flagBits & 2) != 0) {
								eventActors[index].flagTwo = false;
							}
							else {
								eventActors[index].flags &= ~flagBits;
							}

							break;
						}
						// Anchor plus offset: with anchor 0 the actor itself is the base, so
						// arguments 0, 10, -5 add 2560 to posX and -1280 to posY.
						case 25 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							int baseX;
							int baseY;

							if(((int)(arg1)) == 0) {
								baseX = eventActors[index].posX;
								baseY = eventActors[index].posY;
							}
							else {
								Actor target;

								baseX = (target = Actor.findById(((int)(arg1)))).posX;
								baseY = target.posY;
							}

							eventActors[index].posX = baseX + ((arg2) << 8);
							eventActors[index].posY = baseY + ((arg3) << 8);
							break;
						}
						// Commands 31 and 32 consume four and two argument bytes and have no
						// effect.
						case 31 : {
							pos += 2;
							pos += 2;
							break;
						}
						case 32 : {
							pos += 2;
							break;
						}
						// Commands 34 to 36 forward to setObjectState, padding the arguments the
						// script leaves out with -1.
						case 34 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							setObjectState((int) (arg1), (int) (arg2), -1, -1);
							break;
						}
						case 35 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							setObjectState(arg1, arg2, arg3, -1);
							break;
						}
						case 36 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							setObjectState(arg1, arg2, arg3, arg4);
							break;
						}
						// Commands 37, 38, 39 and 64 take the executeCommand id from their first
						// argument instead of fixing it.
						case 37 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand((int) (arg1), -1, -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 38 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand((int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 39 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand((int) (arg1), (int) (arg2), (int) (arg3), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 41 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							eventSecondaryActors[index].posX = (int) (arg1) << 8;
							eventSecondaryActors[index].posY = (int) (arg2) << 8;
							break;
						}
						case 42 : {
							int animId = (cinematicData[pos++]) & 255;
							eventSecondaryActors[index].sprite.setAnim(animId, -1);
							break;
						}
						case 43 : {
							int flagBits = ((((cinematicData[pos+3]) & 255 ) << 24) | (((cinematicData[pos+2]) & 255 ) << 16) | (((cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 ));
							pos += 4;

							if((flagBits & 8388608) != 0) {
								eventSecondaryActors[index].flagHigh = true;
							}
							else if((flagBits & 1) != 0) {
								eventSecondaryActors[index].flagOne = true;
							}
							else if((flagBits & 2) != 0) {
								eventSecondaryActors[index].flagTwo = true;
							}
							else {
								eventSecondaryActors[index].flags |= flagBits;
							}

							break;
						}
						case 44 : {
							int flagBits = ((((cinematicData[pos+3]) & 255 ) << 24) | (((cinematicData[pos+2]) & 255 ) << 16) | (((cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 ));
							pos += 4;

							if((flagBits & 8388608) != 0) {
								eventSecondaryActors[index].flagHigh = false;
							}
							else if((flagBits & 1) != 0) {
								eventSecondaryActors[index].flagOne = false;
							}
							else if((flagBits & 2) != 0) {
								eventSecondaryActors[index].flagTwo = false;
							}
							else {
								eventSecondaryActors[index].flags &= ~flagBits;
							}

							break;
						}
						// From here most opcodes map to a fixed executeCommand id, passing their
						// arguments in order and -1 for the rest of the nine parameters.
						case 50 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							System.out.println(new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(arg1).append("   ").append(arg2).toString());
							executeCommand(100, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 51 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(104, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 52 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(105, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 53 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(103, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 54 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(106, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						// Issues three commands in this order: 104 with the first two arguments,
						// 105 with the fourth and fifth, then 106 with the third.
						case 55 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg5 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(104, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							executeCommand(105, (int) (arg4), (int) (arg5), -1, -1, -1, -1, -1, -1);
							executeCommand(106, (int) (arg3), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 56 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(107, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						// The script-chosen command runs only while condResult is true; its four
						// arguments are consumed either way.
						case 57 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;

							if(condResult) {
								executeCommand((int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), -1, -1, -1, -1, -1);
							}
							break;
						}
						case 58 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(109, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						// Counterpart of 57: command 110 runs only while condResult is false.
						case 59 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;

							if(!condResult) {
								executeCommand(110, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), -1, -1, -1, -1);
							}
							break;
						}
						case 60 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(111, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), -1, -1, -1, -1);
							break;
						}
						case 61 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(112, (int) (arg1), (int) (arg2), (int) (arg3), -1, -1, -1, -1, -1);
							break;
						}
						case 62 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(113, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 63 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg5 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg6 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg7 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(116, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), (int) (arg5), (int) (arg6), (int) (arg7), -1);
							break;
						}
						case 64 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand((int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), -1, -1, -1, -1, -1);
							break;
						}
						case 65 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(118, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 66 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(119, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 67 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(123, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), -1, -1, -1, -1);
							break;
						}
						case 68 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(124, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 69 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(126, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 70 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(127, (int) (arg1), (int) (arg2), (int) (arg3), -1, -1, -1, -1, -1);
							break;
						}
						case 71 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(129, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 72 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(132, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 73 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(133, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 74 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(136, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 75 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(137, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 76 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(138, (int) (arg1), (int) (arg2), (int) (arg3), -1, -1, -1, -1, -1);
							break;
						}
						case 77 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(139, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 78 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg5 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg6 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(140, (int) (arg1), (int) (arg2), (int) (arg3), -1, -1, -1, -1, -1);
							executeCommand(141, (int) (arg4), (int) (arg5), (int) (arg6), -1, -1, -1, -1, -1);
							break;
						}
						case 79 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(142, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 80 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(143, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), -1, -1, -1, -1);
							break;
						}
						case 81 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(144, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), -1, -1, -1, -1);
							break;
						}
						case 82 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(145, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), -1, -1, -1, -1);
							break;
						}
						case 83 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(146, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 84 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(147, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 85 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(148, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 86 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(149, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 87 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(150, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 88 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(152, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 89 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(153, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 90 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(154, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 91 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(155, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 92 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(156, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 93 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(157, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 94 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(158, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						// Command 159 runs only when isSlotAvailable accepts the first argument;
						// opcode 97 does the same with isHardSlotAvailable and command 161.
						case 95 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;

							if(isSlotAvailable((int) (arg1))) {
								executeCommand(159, (int) (arg1), (int) (arg2), (int) (arg3), -1, -1, -1, -1, -1);
							}
							break;
						}
						case 96 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(160, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 97 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;

							if(isHardSlotAvailable((int) (arg1))) {
								executeCommand(161, (int) (arg1), (int) (arg2), (int) (arg3), -1, -1, -1, -1, -1);
							}
							break;
						}
						case 98 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(162, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 99 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(163, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), -1, -1, -1, -1);
							break;
						}
						case 100 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(164, (int) (arg1), (int) (arg2), (int) (arg3), -1, -1, -1, -1, -1);
							break;
						}
						case 101 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(165, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 102 : {
							executeCommand(166, -1, -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 103 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(167, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), -1, -1, -1, -1);
							break;
						}
						case 104 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg5 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(131, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), (int) (arg5), -1, -1, -1);
							break;
						}
						case 105 : {
							executeCommand(168, -1, -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 106 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg5 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(169, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), (int) (arg5), -1, -1, -1);
							break;
						}
						case 107 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(170, (int) (arg1), (int) (arg2), (int) (arg3), -1, -1, -1, -1, -1);
							break;
						}
						case 108 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(171, (int) (arg1), (int) (arg2), (int) (arg3), -1, -1, -1, -1, -1);
							break;
						}
						case 109 : {
							executeCommand(172, -1, -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 110 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(175, (int) (arg1), (int) (arg2), -1, -1, -1, -1, -1, -1);
							break;
						}
						case 111 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(176, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						// Reads 5 ids for opcode 112 or 20 for 113, then two shared arguments, and
						// calls setObjectState for each id above zero, skipping the others; 112
						// thus takes 14 argument bytes and 113 takes 44.
						case 112 :
						case 113 : {
							int count2 = 5;

							if(op == 113) {
								count2 = 20;
							}

							int[] values = new int[count2];

							for(int j = 0; j < count2; ++j) {
								values[j] = ((short) ((((cinematicData[pos+1]) & 255) << 8) | ((cinematicData[pos]) & 255)));
								pos += 2;
							}

							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;

							for(int j = 0; j < count2; ++j) {
								if(values[j] > 0) {
									setObjectState(values[j], (int) (arg1), (int) (arg2), -1);
								}
							}

							break;
						}
						case 114 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg5 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg6 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg7 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg8 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(179, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), (int) (arg5), (int) (arg6), (int) (arg7), (int) (arg8));
							break;
						}
						case 115 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(181, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), -1, -1, -1, -1);
							break;
						}
						// Takes no arguments and zeroes one hurt counter of copCar.
						case 116 : {
							copCar.hurtCount[13] = 0;
							System.out.println("CCMD_RESET_ENEMY_CAR_HURT_COUNT");
							break;
						}
						case 117 : {
							executeCommand(184, -1, -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 119 : {
							clearMissions();
							break;
						}
						case 120 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(206, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 121 : {
							executeCommand(189, -1, -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 122 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg5 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(196, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), (int) (arg5), -1, -1, -1);
							break;
						}
						// Zeroes the same counter, then calls initProgressBar2 with the script
						// argument last and only then startMainProgressBar.
						case 123 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							copCar.hurtCount[13] = 0;
							initProgressBar2(3, 100, 100, 0, (int) (arg1));
							startMainProgressBar(4, 0, 0);
							break;
						}
						case 124 : {
							setMode(1, 20, 16777215);
							break;
						}
						// The argument is treated as an angle, and initRain is called only after
						// hitCountMax and invertNav are set.
						case 125 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							invertNav = true;
							System.out.println(new StringBuffer().append("param1: ").append(arg1).toString());
							// The shift binds looser than the subtraction: argument 0 gives 90 <<
							// 8 = 23040, divided by 360 is 64; argument 90 gives 0 and argument
							// -90 gives 128.
							hitCountMax = (180 - (((int)(arg1)) + 90) << 8) / 360;
							System.out.println(new StringBuffer().append("gameRainAngal: ").append(hitCountMax).toString());
							initRain();
							break;
						}
						case 127 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(197, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 128 : {
							executeCommand(198, -1, -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 129 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(199, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 130 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(200, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), -1, -1, -1, -1);
							break;
						}
						case 131 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(201, (int) (arg1), (int) (arg2), (int) (arg3), -1, -1, -1, -1, -1);
							break;
						}
						case 132 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg2 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg3 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg4 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							short arg5 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(202, (int) (arg1), (int) (arg2), (int) (arg3), (int) (arg4), (int) (arg5), -1, -1, -1);
							break;
						}
						case 133 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(203, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						// Opcodes 134 and 135 start the cinematic named by the argument only if
						// isPatrolReached or isCounterZero is true at this keyframe; the test is
						// made once and not repeated on later frames.
						case 134 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;

							if(isPatrolReached()) {
								startCinematic((int) (arg1));
							}
							break;
						}
						case 135 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;

							if(isCounterZero()) {
								startCinematic((int) (arg1));
							}
							break;
						}
						case 136 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(204, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 137 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(205, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						// Takes no arguments: every listed actor whose kind is 16 and id is -5 has
						// its kind set to -1.
						case 138 : {
							for(Actor actor = Actor.head; actor != null; actor = actor.next) {
								if(actor.kind == 16 && actor.id == -5) {
									actor.kind = -1;
								}
							}
							break;
						}
						case 139 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							copChaseTarget = ((int)(arg1));
							break;
						}
						case 140 : {
							addProgress(-100, 1);
							break;
						}
						case 141 : {
							executeCommand(207, -1, -1, -1, -1, -1, -1, -1, -1);
							break;
						}
						case 142 : {
							short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
							pos += 2;
							executeCommand(188, (int) (arg1), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
					}
				}
				
				// Steps are cleared before the lookahead, so a thread whose next keyframe has no
				// matching position command stays still instead of reusing the old step.
				deltaY[index] = 0;
				deltaX[index] = deltaY[index];
				eventStart[index] = eventEnd[index];
				
				// When the bytes run out the thread ends here; this keyframe's commands have
				// already run, but no interpolation follows it.
				if(pos >= eventDuration[index]) {
					eventEnd[index] = -1;
				}
				else {
					// The lookahead reads without moving pos: frame number at pos, count at pos+2,
					// first opcode at pos+3 and its arguments from pos+4; only that first command
					// is examined.
					eventEnd[index] = pos;
					// Work out the per-frame step towards the position set by the next keyframe.
					int frame = eventTarget[index];
					// arg1 - frame is the number of frames left, so a next keyframe at 40 seen
					// from frame 10 leaves 30.
					short arg1 = ((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )));
					
					switch(eventType[index]) {
						// The camera target is worked out as commands 11, 14 or 12 would set it,
						// minus the layer's current pixel position, and both distance and frame
						// count are shifted before GameCanvas.ratio. Example: layer x 100, command
						// 11 target 400, 30 frames left gives ratio(76800, 7680).
						case 1 : {
							if(cinematicData[pos+3] == 11) {
								short arg2 = ((short)(( ( (cinematicData[(pos+4)+1]) & 255 ) << 8) | ((cinematicData[pos+4]) & 255 )));
								short arg3 = ((short)(( ( (cinematicData[(pos+6)+1]) & 255 ) << 8) | ((cinematicData[pos+6]) & 255 )));
								deltaX[index] = GameCanvas.ratio((arg2 - MapLayer.objectData[0][12]) << 8, (arg1 - frame) << 8);
								deltaY[index] = GameCanvas.ratio((arg3 - MapLayer.getY(0)) << 8, (arg1 - frame) << 8);
							}
							else if(cinematicData[pos+3] == 14) {
								short arg2 = ((short)(( ( (cinematicData[(pos+4)+1]) & 255 ) << 8) | ((cinematicData[pos+4]) & 255 )));
								short arg3 = ((short)(( ( (cinematicData[(pos+6)+1]) & 255 ) << 8) | ((cinematicData[pos+6]) & 255 )));
								short arg4 = ((short)(( ( (cinematicData[(pos+8)+1]) & 255 ) << 8) | ((cinematicData[pos+8]) & 255 )));
								int targetX;
								int targetY;

								// With anchor 0 the current position cancels out, so an offset of
								// 50 means a 50-pixel move; an actor anchor is sampled now, so its
								// later movement is not followed.
								if(((int)(arg2)) == 0) {
									targetX = MapLayer.objectData[0][12];
									targetY = MapLayer.getY(0);
								}
								else {
									Actor target;

									targetX = (((target = Actor.findById(((int)(arg2)))).posX) >> 8) - (cameraOffsetX2 / 2);
									targetY = (((target.posY) >> 8)) - (cameraOffsetY2 / 2);
								}

								deltaX[index] = GameCanvas.ratio((targetX + ((arg3 - MapLayer.objectData[0][12]))) << 8, (arg1 - frame) << 8);
								deltaY[index] = GameCanvas.ratio((targetY + ((arg4 - MapLayer.getY(0)))) << 8, (arg1 - frame) << 8);
							}
							else if(cinematicData[pos + 3] == 12) {
								int targetX = ((short)(( ( (cinematicData[(pos+4)+1]) & 255 ) << 8) | ((cinematicData[pos+4]) & 255 ))) - (cameraOffsetX2 / 2);
								int targetY = ((short)(( ( (cinematicData[(pos+6)+1]) & 255 ) << 8) | ((cinematicData[pos+6]) & 255 ))) - (cameraOffsetY2 / 2);
								deltaX[index] = GameCanvas.ratio((targetX - MapLayer.objectData[0][12]) << 8, (arg1 - frame) << 8);
								deltaY[index] = GameCanvas.ratio((targetY - MapLayer.getY(0)) << 8, (arg1 - frame) << 8);
							}
							break;
						}
						// Actor targets follow commands 21 and 25; GameCanvas.diff of the
						// fixed-point target and current position supplies the distance, already
						// in 1/256 pixels.
						case 2 : {
							if(cinematicData[pos+3] == 21) {
								short arg2 = ((short)(( ( (cinematicData[(pos+4)+1]) & 255 ) << 8) | ((cinematicData[pos+4]) & 255 )));
								short arg3 = ((short)(( ( (cinematicData[(pos+6)+1]) & 255 ) << 8) | ((cinematicData[pos+6]) & 255 )));
								deltaX[index] = GameCanvas.ratio(GameCanvas.diff((int) (arg2) << 8, eventActors[index].posX), (arg1 - frame) << 8);
								deltaY[index] = GameCanvas.ratio(GameCanvas.diff((int) (arg3) << 8, eventActors[index].posY), (arg1 - frame) << 8);
							}
							else if(cinematicData[pos+3] == 25) {
								short arg2 = ((short)(( ( (cinematicData[(pos+4)+1]) & 255 ) << 8) | ((cinematicData[pos+4]) & 255 )));
								short arg3 = ((short)(( ( (cinematicData[(pos+6)+1]) & 255 ) << 8) | ((cinematicData[pos+6]) & 255 )));
								short arg4 = ((short)(( ( (cinematicData[(pos+8)+1]) & 255 ) << 8) | ((cinematicData[pos+8]) & 255 )));
								System.out.println(new StringBuffer().append("THREAD_TYPE_OBJECT CCMD_OBJ_LAYER_SET_POS, targetObjID: ").append(arg2).toString());
								System.out.println(new StringBuffer().append("THREAD_TYPE_OBJECT CCMD_OBJ_LAYER_SET_POS, offsetx: ").append(arg3).toString());
								System.out.println(new StringBuffer().append("THREAD_TYPE_OBJECT CCMD_OBJ_LAYER_SET_POS, offsety: ").append(arg4).toString());
								int baseX;
								int baseY;

								if(((int)(arg2)) == 0) {
									baseX = eventActors[index].posX;
									baseY = eventActors[index].posY;
								}
								else {
									Actor target;

									baseX = (target = Actor.findById(((int)(arg2)))).posX;
									baseY = target.posY;
								}

								deltaX[index] = GameCanvas.ratio(GameCanvas.diff(baseX + (((int)(arg3)) << 8), eventActors[index].posX), (arg1 - frame) << 8);
								deltaY[index] = GameCanvas.ratio(GameCanvas.diff(baseY + (((int)(arg4)) << 8), eventActors[index].posY), (arg1 - frame) << 8);
							}
							break;
						}
						// Secondary actors interpolate only toward a command 41 target.
						case 3 : {
							if(cinematicData[pos+3] == 41) {
								short arg2 = ((short)(( ( (cinematicData[(pos+4)+1]) & 255 ) << 8) | ((cinematicData[pos+4]) & 255 )));
								short arg3 = ((short)(( ( (cinematicData[(pos+6)+1]) & 255 ) << 8) | ((cinematicData[pos+6]) & 255 )));
								deltaX[index] = GameCanvas.ratio(GameCanvas.diff((int) (arg2) << 8, eventSecondaryActors[index].posX), (arg1 - frame) << 8);
								deltaY[index] = GameCanvas.ratio(GameCanvas.diff((int) (arg3) << 8, eventSecondaryActors[index].posY), (arg1 - frame) << 8);
							}
							break;
						}
						// No interpolation for this type; instead the next keyframe's frame number
						// is passed to command 176 each time a keyframe fires.
						case 111 : {
							executeCommand(176, ((int)((((short)(( ( (cinematicData[pos+1]) & 255 ) << 8) | ((cinematicData[pos]) & 255 )))))), -1, -1, -1, -1, -1, -1, -1);
							break;
						}
					}
				}
			}
			else if((eventFlags[index] & 1) != 0) {
				// On frames between keyframes the stored steps are applied only when bit value 1
				// of eventFlags is set; otherwise positions change only when keyframes fire.
				switch(eventType[index]) {
					case 1 : {
						// The step is added to the layer position in fixed point and cut to whole
						// pixels for setObjectPos, and the position is then read back from the
						// layer, so no fraction is carried over to the next frame.
						camera.posX = (MapLayer.objectData[0][12] << 8) + deltaX[index];
						camera.posY = (MapLayer.getY(0) << 8) + deltaY[index];
						MapLayer.setObjectPos(0, camera.posX >> 8, camera.posY >> 8);
						camera.posX = MapLayer.objectData[0][12] << 8;
						camera.posY = MapLayer.getY(0) << 8;
						break;
					}
					case 2 : {
						// Actors keep their fixed-point position, so fractional steps add up over
						// frames; applyMotion runs after each move.
						eventActors[index].posX += deltaX[index];
						eventActors[index].posY += deltaY[index];
						eventActors[index].applyMotion();
						break;
					}
					case 3 : {
						// Secondary actors only receive the step, without applyMotion.
						eventSecondaryActors[index].posX += deltaX[index];
						eventSecondaryActors[index].posY += deltaY[index];
						break;
					}
				}
			}
			
			// False on every call while the thread still has a keyframe ahead, even on frames
			// where nothing fires.
			return false;
		}
	}

	/**
	 * Runs every thread of the foreground range once and reports true only when all have ended; an
	 * empty range returns true at once.
	 */
	private static boolean allScriptsDone() {
		boolean all = true;
		
		for(int i = 0; i < cinematicCount2; ++i) {
			// The non-short-circuit &= makes every thread advance each call even after an earlier
			// one reports it is still running; with && the later threads would not run.
			all &= runScript(cinematicFirst + i);
		}
		
		return all;
	}

	/**
	 * Steps each active slot outside the foreground range once per call.
	 */
	private static void updateBackgroundScripts() {
		for(int i = 0; i < scriptCount; ++i) {
			boolean finished;
			
			// Because && short-circuits, runScript runs only for active slots outside the range;
			// it returns true only on the call after a thread's last keyframe, so the end is seen
			// one call late.
			if(eventActive2[i] && (i < cinematicFirst || i >= cinematicFirst + cinematicCount2) && (finished = runScript(i))) {
				// Threads with bit value 2 are set up again through initCinematicEvent with true;
				// the rest give their slot back through releaseSlot.
				if((eventFlags[i] & 2) != 0) {
					initCinematicEvent(i, true);
				}
				else {
					releaseSlot(i);
					System.out.println(new StringBuffer().append("Background Cinematic ").append(i).append(" Stopped").toString());
				}
			}
		}
	}

	/**
	 * Either advances the foreground cinematic by one step or, when a skip is requested, runs it
	 * to its end within this call.
	 */
	private static void playTrailer() {
		// Reads as key 18 down while cameraLocked, or dialogOpen, so once a skip has begun it
		// continues on later calls without the key.
		if(cameraLocked && GameCanvas.isKeyDown(18) || dialogOpen) {
			dialogOpen = true;
			// Keys are cleared so the press that started the skip is not seen again afterwards.
			GameCanvas.clearKeys();
			
			// Fast-forward the running cinematic until it ends or the game leaves the playing states.
			while(cameraLocked) {
				if(allScriptsDone()) {
					endCinematicSequence();
					break;
				}
				
				int state;

				// State 11 during the skip switches to state 22 and leaves the loop without
				// calling endCinematicSequence.
				if((state = GameScreen.gameState) == 11) {
					setState(22);
					break;
				}
				
				// Any state other than 1, 2, 3 or 8 forces the end; the state was captured before
				// endCinematicSequence and endMiniGame so it can be restored after them even if
				// they change gameState.
				if(GameScreen.gameState != 2 && GameScreen.gameState != 1 && GameScreen.gameState != 3 && GameScreen.gameState != 8 || GameScreen.gameState == 6) {
					System.out.println(new StringBuffer().append(">>> FORCE SKIP TRAILER = ").append(GameScreen.gameState).toString());
					endCinematicSequence();
					endMiniGame();
					setState(state);
					break;
				}
			}
			
			// After the loop all actors are released and the cinematic flags cleared, so the next
			// call takes the normal one-step path.
			Actor.releaseAll(true);
			cameraLocked = false;
			dialogOpen = false;
			isGpsPursuit = false;
			return;
		}
		
		// One step per call, ending the sequence on the call where every foreground thread reports
		// it has finished.
		if(allScriptsDone()) {
			endCinematicSequence();
		}
	}

}
