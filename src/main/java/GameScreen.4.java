/*
 * Drives the menu and dialog layer of the game and loads the saved state when a level starts. A
 * fade value, elapsedTime2 (0 to 300), is advanced by updateFade and read by drawDialog and
 * drawPanel, which reveal their boxes from the screen centre outwards. The open*Dialog methods
 * only set shared fields such as commandGroup, currentText and lastMeasure, and drawDialog lays
 * the box out from those fields later. Menus copy text ids into cinematicSlots, set the cursor
 * through initMenuPaging, and are then moved by handleMenuNavigation and drawn by drawMenuList.
 * initLevelState reads and writes the saveData byte array around the call to
 * GameCanvas.prepareLevel.
 */
import javax.microedition.lcdui.Graphics;

// Menús, diálogos y listas de misiones, más la preparación y el reinicio del nivel.
public final class GameScreen extends GameCanvas {

    /**
     * Values below 12 pick the first layer colour for every dialog box in drawDialog, and 12 or
     * more pick the second.
     */
    private static int alarmLevel;
    private static boolean pauseRequested;
    private static boolean resumeRequested;
    public static int score;
    private static int loadDelay;
    private static boolean levelLoaded;
    private static boolean levelStarted;
    public static int counterL;
    /**
     * Both message slots use -1 for "draw nothing". Other negative values select special frames in
     * drawMessages, and values of 0 or more are text ids.
     */
    private static int messageTop = -1;
    private static int messageBottom = -1;
    private static boolean debugLogging = false;
    private static boolean active = false;
    private static int commandGroup;     // 0 = solo texto, 1 = dos opciones fijas, 2 = lista de opciones
    private static int commandId;
    private static String debugText;
    private static int commandFlag;      // opción seleccionada en el diálogo
    private static boolean dialogOpen2;
    private static int lastMeasure;      // alto del texto del diálogo
    private static int itemCount;        // número de opciones en el diálogo
    private static int firstOptionKey;   // id del texto de la primera opción
    private static int missionIndex;
    /**
     * Stores a remembered cursor position for each menu id from 0 to 6, read by initMenuPaging, so
     * a menu id passed there must be below 7.
     */
    private static int[] menuPageStarts = new int[7];
    private static int[] activeMenu;
    /**
     * Text ids of the menu that is showing. Bit 31 of an entry marks it as disabled: navigation
     * skips it and drawMenuList greys it out.
     */
    private static int[] cinematicSlots = new int[20];
    private static int selectedIndex;    // cursor en los menús
    private static int scrollOffset;
    private static int listSize;         // número de items del menú actual
    private static int itemCount2;       // máximo de items visibles
    private static int loadMode;
    /**
     * Start index of each block in frameIds, three entries apart. The last block runs to the end
     * of frameIds.
     */
    private static int[] rowOffsets = {0, 3, 6, 9, 12, 15, 18, 21, 24, 27};
    private static int[] frameIds = {103, 105, 107, 109, 111, 113, 115, 117, 119, 121, 123, 125, 127, 129, 131, 133,
            135, 137, 139, 141, 143, 145, 147, 149, 151, 153, 155, 157, 159, 161};
    /**
     * Start index of each block in keyCodes, also used in initLevelState to index missionLevels.
     */
    private static int[] columnOffsets = {0, 3, 4, 7, 9, 12, 14, 17, 19, 22};
    private static int[] keyCodes = {72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 91,
            92, 93, 95, 96, 97, 98, 99};
    private static int[] inventoryStarts = {0, 3, 4, 8, 11, 14, 16, 19, 21, 24};
    private static int[] hintTextIds = {53, 34, 35, 28, 39};
    private static boolean cameraLocked;
    private static int[][] missionTable;
    private static int[][] gearSlots;
    private static int[][] itemSlots;
    private static int flashMode;
    private static int flashTimer;
    private static int modeDuration;
    static int playerX;
    static int playerY;
    private static boolean blinkPhase;
    private static int[] missionLevels;
    public static Sprite[] sprites;
    private static String currentText;
    private static int animPhase;
    /**
     * Rises towards 300 while animPhase is positive and falls towards 0 while it is negative.
     */
    private static long elapsedTime2;    // progreso del fundido, 0..300
    public static int gameState;
    private static long elapsedMillis;
    public static int currentMission;
    public static int lives;
    public static int camY;
    private static byte[] saveData;
    private static boolean needsRedraw;
    private static int pendingActionId;
    private static int subMenuIndex;
    private static int listIndex;
    private static int comboLevel;
    private static int firstVisible;
    private static int rangeEnd;
    private static boolean initialized2;

    private static void initLevelState() {
        System.out.println("--------------- Loading Init --------------------");
        resetFade();

        // Inicializar gearSlots y itemSlots con valores por defecto
        if (!initialized2) {
            for (int i3 = 0; i3 < gearSlots.length; i3++) {
                gearSlots[i3][0] = -1;
                gearSlots[i3][1] = -1;
                gearSlots[i3][2] = -1;
            }
            for (int i3 = 0; i3 < itemSlots.length; i3++) {
                itemSlots[i3][0] = -1;
                itemSlots[i3][1] = -1;
                itemSlots[i3][2] = -1;
            }
        }

        // A mission that is not among the missionLevels entries picked by columnOffsets loads its
        // ten mission records from saveData. Otherwise the table stays as clearMissions left it.
        clearMissions();
        // Cargar las misiones desde saveData si la misión actual no coincide con ninguna de las listadas
        boolean matched = false;
        for (int i2 = 0; i2 < columnOffsets.length; i2++) {
            if (currentMission == missionLevels[columnOffsets[i2]]) {
                matched = true;
                break;
            }
        }
        if (!matched) {
            // Each mission owns a 50-byte block starting at offset 39. For example, mission 2
            // starts at 89, so record 3 uses bytes 104 to 108.
            int startIndex = 39 + 50 * (currentMission - 1);
            for (int i3 = 0; i3 < 10; i3++) {
                // The first two bytes form a little-endian 16-bit value. The cast to short
                // sign-extends it, so the bytes FF FF become -1, which is the empty marker tested
                // below.
                missionTable[i3][0] = (short) ((saveData[0 + (startIndex) + (i3 * 5)] & 0x00FF) | ((saveData[1 + (startIndex) + (i3 * 5)] << 8) & 0xFF00));
                missionTable[i3][1] = saveData[2 + (startIndex) + (i3 * 5)];
                missionTable[i3][2] = saveData[3 + (startIndex) + (i3 * 5)];
                missionTable[i3][3] = saveData[4 + (startIndex) + (i3 * 5)];
                if (missionTable[i3][0] != -1)
                    System.out.println("load s_inventoryMissions[" + i3 + "]: " + missionTable[i3][0]);
            }
        }

        GameCanvas.prepareLevel();
        flashMode = -1;
        flashTimer = 0;
        modeDuration = 0;
        camY = 100;

        boolean isStarting = false;

        // When currentMission appears in inventoryStarts, the stored play time starts again from
        // zero.
        for (int i = 0; i < inventoryStarts.length; i++) {
            if (currentMission == inventoryStarts[i]) {
                elapsedMillis = 0;
                isStarting = true;
                break;
            }
        }

        // Only when elapsedMillis equals -619 and the mission is not a start mission is the time
        // reloaded. It is read from bytes 0x0A to 0x0D as a little-endian count of seconds, then
        // multiplied by 1000.
        if (!isStarting && elapsedMillis == -619) {
            elapsedMillis = 1000 * ((int) ((saveData[0x000A] & 0x00FF) + ((saveData[0x000B] << 8) & 0xFFFF) + ((saveData[0x000C] << 16) & 0xFFFFFF) + (saveData[0x000D] << 24)));
        }

        // Writes the time back as whole seconds in the same little-endian four bytes, then saves,
        // so leftover milliseconds are dropped. For example, 61500 ms is stored as 61.
        saveData[0x000A] = (byte) (int) (elapsedMillis / 1000);
        saveData[0x000B] = (byte) ((int) (elapsedMillis / 1000) >> 8);
        saveData[0x000C] = (byte) ((int) (elapsedMillis / 1000) >> 16);
        saveData[0x000D] = (byte) ((int) (elapsedMillis / 1000) >> 24);
        saveGame();
    }

    private static void restartLevel() {
        System.out.println("--------------- Restart Level --------------------");
        Actor.reset(-1);
        resetGameState();
        countCopObjects();
    }

    /**
     * The bottom message comes first in the parameter list and the top message second.
     */
    private static void setMessages(int bottom, int top, boolean debug) {
        messageTop = top;
        messageBottom = bottom;
        debugLogging = debug;
    }

    private static void drawMessages(Graphics g) {
        // Does nothing until the font sprite in slot 2 exists.
        if (sprites[2] == null) return;
        sprites[2].setFontColor(0);
        if (messageTop != -1) {
            // Top message -2 shows text 5 when gameState is 1 or 2 and the camera is locked.
            // Otherwise it shows text 0xF6, except in state 19, where nothing is drawn.
            if (messageTop == -2) {
                if ((gameState == 2 || gameState == 1) && cameraLocked) {
                    sprites[2].drawString(g, getText(0x0005), 0x0003, 0x013D, 0x24, true);
                } else if (gameState != 19) {
                    sprites[2].drawString(g, getText(0x00F6), 0x0003, 0x013D, 0x24, true);
                }
            } else if (messageTop == -3) {
                sprites[11].drawFrame(g, 17, 0, 320, 0, 0, 0);
            } else {
                sprites[2].drawString(g, getText(messageTop), 0x0003, 0x013D, 0x24, true);
            }
        }

        // Bottom message -2 and -4 draw frames instead of text. Any other value is drawn as text
        // at x 0xED.
        if (messageBottom != -1) {
            if (messageBottom == -2) {
                sprites[4].drawFrame(g, 260, 240, 320, 0, 0, 0);
            } else if (messageBottom == -4) {
                sprites[11].drawFrame(g, 18, 240, 320, 0, 0, 0);
            } else {
                sprites[2].drawString(g, getText(messageBottom), 0x00ED, 0x013D, 0x28, true);
            }
        }
    }

    private static void clearMessages() {
        messageTop = -1;
        messageBottom = -1;
        debugLogging = false;
    }

    // Diálogo de solo texto.
    private static void openDialog(int leer) {
        // Group 0 is a text-only box. It has no options, so commandFlag is left unchanged.
        commandGroup = 0;
        commandId = leer;
        debugText = getText(leer);
        // Text is wrapped to 198 pixels so it fits inside the 218-wide box. The height is read
        // from Sprite.lastHeight right after measureText, because each measureText call overwrites
        // that shared value.
        currentText = sprites[2].wrapText(debugText, 200 - 2);
        sprites[2].measureText(currentText, null);
        lastMeasure = Sprite.lastHeight;
        needsRedraw = true;
    }

    // Diálogo con tres opciones (textos 42..44).
    private static void openOptionDialog(final int optionCount, final int r5, final int last, final int itemCountRange, boolean longAnger, int firstOffset) {
        // The arguments other than firstOffset are not read. The box always shows text 41 with the
        // three options 42, 43 and 44, and the cursor starts on the first one.
        commandGroup = 2;
        dialogOpen2 = true;
        commandId = 41;
        firstOptionKey = 42;
        debugText = getText(41);
        commandFlag = 0;
        itemCount = 3;
        missionIndex = firstOffset;
        currentText = sprites[2].wrapText(debugText, 200 - 2);
        sprites[2].measureText(currentText, null);
        lastMeasure = Sprite.lastHeight;
        needsRedraw = true;
    }

    private static void openTextDialog(final int acceptText, int cancelText, boolean important) {
        // Group 1 shows the prompt text above two fixed options, texts 6 and 7, and resets the
        // selection to 0.
        commandGroup = 1;
        dialogOpen2 = true;
        commandId = acceptText;
        debugText = getText(acceptText);
        commandFlag = 0;
        currentText = sprites[2].wrapText(debugText, 200 - 2);
        sprites[2].measureText(currentText, null);
        lastMeasure = Sprite.lastHeight;
        needsRedraw = true;
    }

    // Dibuja el diálogo activo, revelado desde el centro según el fundido.
    private static void drawDialog(Graphics g) {
        // The reveal width grows with the fade. At elapsedTime2 150, halfW is 120, and because
        // shift binds more loosely than minus, the clip starts at (240-120)>>1 = 60 and is 120
        // wide, centred on the 240-pixel screen.
        int halfW = (int) (240L * elapsedTime2 / 300L);
        GameCanvas.setClipRect(240 - halfW >> 1, 0, halfW, 320);
        // The box is the text height plus 32 pixels of padding, centred on y 160. Each group draws
        // a filled layer, two white borders and a 4-pixel black strip just under the box.
        int bh = lastMeasure + 32;

        if (commandGroup == 0) {
            GameCanvas.setLayerColor(alarmLevel < 12 ? -2144127594 : -13421162);
            drawLayer(11, 160 - (bh >> 1), 218, bh);
            GameCanvas.screenGraphics.setColor(-1);
            GameCanvas.drawRect(11, 160 - (bh >> 1), 218, bh);
            GameCanvas.drawRect(12, 160 - (bh >> 1) + 1, 216, bh - 2);
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.fillRect(11, 160 + (bh >> 1) + 1, 218, 4);
            sprites[2].drawTextBlock(g, currentText, 120, 160, 3);
            return;
        }

        if (commandGroup == 1) {
            // Adds room for the two option rows.
            bh += 78;
            GameCanvas.setLayerColor(alarmLevel < 12 ? -2144127594 : -13421162);
            drawLayer(11, 160 - (bh >> 1), 218, bh);
            GameCanvas.screenGraphics.setColor(-1);
            GameCanvas.drawRect(11, 160 - (bh >> 1), 218, bh);
            GameCanvas.drawRect(12, 160 - (bh >> 1) + 1, 216, bh - 2);
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.fillRect(11, 160 + (bh >> 1) + 1, 218, 4);

            int oy = 160 - (bh >> 1) + 16 + (lastMeasure >> 1);
            sprites[2].drawTextBlock(g, currentText, 120, oy, 3);

            // Moves oy from the text centre down past its lower half and a gap to the first option
            // row. Text 6 is measured only so its height sizes the highlight bar.
            oy += (lastMeasure >> 1) + 15 + 24;
            sprites[2].measureText(getText(6), null);
            int kh = Sprite.lastHeight;
            // El resaltado baja a la segunda fila cuando la opción 0 está seleccionada
            GameCanvas.setLayerColor(-798461201);
            // The absolute value of commandFlag is used, so -1 highlights the same row as 1.
            // Selection 0 shifts the bar 28 pixels down to the second row, text 7, and selection 1
            // leaves it on the first row, text 6.
            drawLayer(13, oy - (kh >> 1) + ((commandFlag < 0 ? -commandFlag : commandFlag) == 0 ? 28 : 0) - 5, 215, kh + 10);
            sprites[2].setFontColor((commandFlag < 0 ? -commandFlag : commandFlag) == 1 ? 0 : 1);
            sprites[2].drawString(g, getText(6), 120, oy, 3, true);

            oy += 28;
            sprites[2].setFontColor((commandFlag < 0 ? -commandFlag : commandFlag) == 0 ? 0 : 1);
            sprites[2].drawString(g, getText(7), 120, oy, 3, true);
            return;
        }

        if (commandGroup == 2) {
            final int lineHeight = 24;
            // Adds a 30-pixel margin plus 24 pixels per option. For the three options, bh grows by
            // 102.
            bh += 30 + itemCount * lineHeight;

            GameCanvas.setLayerColor(alarmLevel < 12 ? -2144127594 : -13421162);
            drawLayer(11, 160 - (bh >> 1), 218, bh);
            GameCanvas.screenGraphics.setColor(-1);
            GameCanvas.drawRect(11, 160 - (bh >> 1), 218, bh);
            GameCanvas.drawRect(12, 160 - (bh >> 1) + 1, 216, bh - 2);
            GameCanvas.screenGraphics.setColor(0);
            GameCanvas.fillRect(11, 160 + (bh >> 1) + 1, 218, 4);

            int oy = 160 - (bh >> 1) + 16 + (lastMeasure >> 1);
            sprites[2].drawTextBlock(g, currentText, 120, oy, 3);

            oy += (lastMeasure >> 1) + 15 + lineHeight;
            for (int i = 0; i < itemCount; i++) {
                sprites[2].measureText(getText(firstOptionKey + i), null);
                int kh2 = Sprite.lastHeight;
                if ((commandFlag < 0 ? -commandFlag : commandFlag) == i) {
                    GameCanvas.setLayerColor(-798461201);
                    drawLayer(13, oy - (kh2 >> 1) - 5, 215, kh2 + 10);
                }
                sprites[2].setFontColor((commandFlag < 0 ? -commandFlag : commandFlag) == i ? 0 : 1);
                sprites[2].drawString(g, getText(firstOptionKey + i), 120, oy, 3, true);
                // The third option gets an extra overlay frame while isHardUnlocked() is false.
                if (i == 2 && !isHardUnlocked())
                    sprites[4].drawFrame(GameCanvas.screenGraphics, 259, 195, oy - 8, 0, 0, 0);
                oy += lineHeight;
            }
        }
    }

    // Puebla una lista de menú.
    private static void setMenuItems(int main, int[] items, int itemCount) {
        activeMenu = items;
        listSize = items.length;
        // Sin partida guardada, el menú principal omite su primera entrada.
        if (main == 0 && saveData[0x0008] == 0) {
            listSize--;
            for (int i = 0; i < listSize; i++)
                cinematicSlots[i] = items[i + 1];
        } else {
            for (int i = 0; i < listSize; i++)
                cinematicSlots[i] = items[i];
        }
        // The cursor is restored from the remembered position for menu id main, with six rows
        // visible.
        initMenuPaging(main, 6);
    }

    // Abre la lista de submisiones del bloque comboLevel.
    private static void openSubMissionMenu() {
        int[] pool = keyCodes;
        // The block's items run from its start offset up to the next block's start. For example,
        // comboLevel 2 gives keyCodes indices 4 to 6, so listSize is 3. The last block runs to the
        // end of keyCodes.
        firstVisible = columnOffsets[comboLevel];
        rangeEnd = (comboLevel == columnOffsets.length - 1) ? keyCodes.length : columnOffsets[comboLevel + 1];
        activeMenu = pool;
        listSize = rangeEnd - firstVisible;

        for (int i = firstVisible, j = 0; i < rangeEnd; i++, j++)
            cinematicSlots[j] = pool[i];
        initMenuPaging(6, 6);

        // Sitúa el cursor en la última misión desbloqueada.
        for (int i = firstVisible; i < rangeEnd; i++)
            if (isMissionUnlocked(i)) selectedIndex = i;
        // After this, selectedIndex is relative to the block, and scrollOffset is set so that the
        // unlocked entry falls on the last of the visible rows.
        if ((selectedIndex -= firstVisible) > itemCount2 - 1) scrollOffset = selectedIndex - (itemCount2 - 1);

        System.out.println("firstSubMission: " + firstVisible);
        System.out.println("lastSubMission: " + rangeEnd);
        System.out.println("menu_Selection: " + selectedIndex);
        System.out.println("menu_MaxItemsShown: " + itemCount2);
        System.out.println("menu_StartIndex: " + scrollOffset);
        System.out.println("");

        pendingActionId = buildTitle(getText(427 + comboLevel), 201, sprites[1]);
        selectedIndex = 0;
        subMenuIndex = 0;
        listIndex = 0;
        needsRedraw = true;
    }

    // Abre la lista de misiones del bloque comboLevel.
    private static void openMissionMenu() {
        int[] pool = frameIds;
        // The blocks are three entries long, so comboLevel 9 covers frameIds 27 to 29.
        firstVisible = rowOffsets[comboLevel];
        rangeEnd = (comboLevel == rowOffsets.length - 1) ? frameIds.length : rowOffsets[comboLevel + 1];
        activeMenu = pool;
        listSize = rangeEnd - firstVisible;

        for (int i = firstVisible, j = 0; i < rangeEnd; i++, j++)
            cinematicSlots[j] = pool[i];
        initMenuPaging(6, 3);

        // The title id comes from the block and the cursor that initMenuPaging restored from menu
        // 6. For example, comboLevel 1 with selectedIndex 2 gives 104 + (5 << 1) = 114.
        pendingActionId = buildTitle(getText(104 + ((comboLevel * 3 + selectedIndex) << 1)), 110, sprites[1]);
        subMenuIndex = 0;
        listIndex = 0;
        needsRedraw = true;
    }

    // Restaura la selección guardada del menú y ajusta el desplazamiento de la página.
    private static void initMenuPaging(int currentAction, int itemCount) {
        scrollOffset = 0;
        itemCount2 = itemCount;
        // A negative id starts the cursor at 0. A restored position greater than listSize also
        // falls back to 0.
        selectedIndex = (currentAction < 0) ? 0 : menuPageStarts[currentAction];
        if (selectedIndex > listSize) selectedIndex = 0;
        // Scrolls so the cursor sits on the last visible row. For example, 6 visible rows with the
        // cursor at 8 gives scrollOffset 3, which shows rows 3 to 8.
        if (selectedIndex > itemCount2 - 1)
            scrollOffset = selectedIndex - (itemCount2 - 1);
    }

    private static void removeMenuItem(int menuId, boolean state) {
        boolean found = false;
        // Once the matching entry is found, each later slot takes the value of the one after it,
        // closing the gap left by the removed entry.
        for (int i = 0; i < listSize; i++) {
            if (cinematicSlots[i] == menuId) {
                cinematicSlots[i] |= 0x80000000;
                found = true;
            }
            if (found) cinematicSlots[i] = cinematicSlots[i + 1];
        }

        // After a removal, listSize shrinks and the cursor and scroll offset are clamped again as
        // in initMenuPaging.
        if (found) {
            listSize--;
            if (selectedIndex > listSize)
                selectedIndex = 0;
            if (selectedIndex > itemCount2 - 1)
                scrollOffset = selectedIndex - (itemCount2 - 1);
        }
    }

    // Mueve el cursor saltando los items desactivados (bit alto).
    private static void handleMenuNavigation() {
        int keyCode;
        // Keys 1 and 8 move the cursor up, and keys 2 and 14 move it down. Both directions play
        // the same sound effect.
        if ((keyCode = GameCanvas.readKey()) == 1 || keyCode == 8) {
            playSoundEffect(1, 36, false, false);
            do {
                if (--selectedIndex < scrollOffset)
                    scrollOffset--;
                // Moving up past the top wraps to the last item and scrolls to the final page. For
                // example, with 10 items and 6 visible rows, the cursor goes to 9 and scrollOffset
                // to 4.
                if (selectedIndex < 0) {
                    selectedIndex = listSize - 1;
                    scrollOffset = ((0 > (listSize - (itemCount2))) ? 0 : (listSize - (itemCount2)));
                }
            } while ((cinematicSlots[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
        if (keyCode == 2 || keyCode == 14) {
            playSoundEffect(1, 36, false, false);
            do {
                if (++selectedIndex > (scrollOffset + itemCount2) - 1)
                    scrollOffset++;
                // Moving down past the last item wraps to the first item and to the top of the
                // list.
                if (selectedIndex == listSize) {
                    selectedIndex = 0;
                    scrollOffset = 0;
                }
            } while ((cinematicSlots[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
    }

    // Avanza el fundido; devuelve true al completarse.
    private static boolean updateFade(boolean showText) {
        // Setting loadMode while no fade is running starts a closing fade.
        if (loadMode != 0 && animPhase == 0) animPhase = -1;
        if (animPhase > 0) {
            elapsedTime2 += GameCanvas.frameDelta;
            needsRedraw = true;
            if (elapsedTime2 > 300) {
                elapsedTime2 = 300;
                animPhase = 0;
                return true;
            }
        } else if (animPhase < 0) {
            elapsedTime2 -= GameCanvas.frameDelta;
            needsRedraw = true;
            if (elapsedTime2 <= 0) {
                elapsedTime2 = 0;
                animPhase = 0;
                // When the closing fade ends, loadMode decides what follows. Mode 4 changes to the
                // state stored in loadDelay, and mode 1 changes to state 4. Modes 2 and 3 set
                // active to true or false and start an opening fade again.
                if (loadMode == 4) changeState(loadDelay);
                else if (loadMode == 1) changeState(4);
                else if (loadMode == 2) {
                    active = true;
                    animPhase = 1;
                } else if (loadMode == 3) {
                    active = false;
                    animPhase = 1;
                }
                // loadMode is cleared, so the next call does not start another closing fade.
                loadMode = 0;
                return true;
            }
        }
        return false;
    }

    // Panel del menú, revelado desde el medio hacia ambos lados.
    private static void drawPanel(Graphics g, int panelColor, int textPool) {
        // Uses the same centred reveal as drawDialog, so the panel opens together with the fade.
        int halfW = (int) (240L * elapsedTime2 / 300L);
        GameCanvas.setClipRect(240 - halfW >> 1, 0, halfW, 320);

        GameCanvas.setLayerColor(panelColor);
        drawLayer(45, 70, 150, 205);
        GameCanvas.screenGraphics.setColor(-1);
        GameCanvas.drawRect(45, 70, 150, 205);
        GameCanvas.drawRect(46, 71, 148, 203);
        GameCanvas.screenGraphics.setColor(0);
        GameCanvas.fillRect(45, 276, 150, 4);

        sprites[4].drawFrame(g, 255, 45, 70, 0, 0, 0);
    }

    private static void drawMenuList(Graphics g, int baseY) {
        final int lineHeight = 26;
        // Draws at most itemCount2 rows and shifts the first row up by 12 pixels for each extra
        // row. For example, 4 rows start at baseY - 36.
        int y = baseY - ((listSize < itemCount2 ? listSize : itemCount2) - 1) * 12;
        sprites[4].drawFrame(GameCanvas.screenGraphics, 253, 120, y - 15, 0, 0, 0);
        for (int i = 0; i < (listSize < itemCount2 ? listSize : itemCount2); i++) {
            int idx;
            if ((idx = (scrollOffset + i) % listSize) < 0) {
                y += lineHeight;
                continue;
            }
            // Sin lista activa, los items se numeran con el texto 0.
            String temp = (activeMenu != null)
                    ? getText(cinematicSlots[idx] & 0xfffffff)
                    : (getText(0) + " " + (idx + 1));

            sprites[2].measureText(temp.toUpperCase(), null);
            int sh = Sprite.lastHeight;
            // Disabled rows are drawn in colour 2 and are never highlighted, even when the cursor
            // is on them. The cursor row gets colour 0 and a highlight bar, and the other rows get
            // colour 1.
            if ((cinematicSlots[idx] & 0x80000000) == Integer.MIN_VALUE)
                sprites[2].setFontColor(2);
            else if (i + scrollOffset == selectedIndex) {
                sprites[2].setFontColor(0);
                GameCanvas.setLayerColor(-798461201);
                drawLayer(0x002f, y - (sh >> 1) - 5, 0x0093, sh + 10);
            } else {
                sprites[2].setFontColor(1);
            }

            sprites[2].drawString(g, temp.toUpperCase(), 240 / 2, y, 3, true);
            y += lineHeight;
        }
        // Steps back to the last drawn row, so the closing frame sits 15 pixels below it, matching
        // the opening frame 15 pixels above the first row.
        y -= lineHeight;
        sprites[4].drawFrame(GameCanvas.screenGraphics, 252, 120, y + 15, 0, 0, 0);
    }

    private static void drawTopBar(Graphics g) {
        // Draws frame 1 of sprites[6] 54 times, 6 pixels apart, at offsets 0 to 318 in its third
        // argument. While blinkPhase is set, an asterisk is also drawn.
        for (int i = 0; i <= 53; i++) {
            sprites[6].drawFrame(g, 1, 0, i * 6, 0, 0, 0);
        }

        if (blinkPhase)
            sprites[1].drawString(g, "*", 240 - 1, 1, 24, true);
    }

    private static void drawBottomBar(Graphics g) {
        // Draws frame 2 of sprites[6] 40 times, 6 pixels apart, at offsets 0 to 234 in its second
        // argument, with 44 fixed in the third.
        for (int i = 0; i < 40; i++) {
            sprites[6].drawFrame(g, 2, i * 6, 44, 0, 0, 0);
        }
    }

}
