import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private static int screenState;
    private static int hitCount;
    public static int lives = 3;
    static Fighter player = new Fighter();
    static Enemy2[] sprites = new Enemy2[20];
    static Item[] items = new Item[20];
    static MissionManager controls = new MissionManager();
    public static int screenWidth;
    public static int screenHeight;
    private static int endNode;
    private static int[] counterTable;
    private int boardSize = 9;
    private static int[][] gridA;
    private static int[][] gridB;
    private int pointerX;
    private int pointerY;
    private static boolean locked;
    private static boolean exitRequested;
    private static int[] cachedTiles;

    // Save the current gameplay state into the "3win" RMS record store.
    private static boolean saveGame() {
        System.out.println("<saveGame>");
        Object placeholder = null;
        boolean result;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dataOut;
            (dataOut = new DataOutputStream(bytes)).writeInt(endNode);
            for (int i = 0; i < gridA.length; i++) {
                for (int j = 0; j < gridA[i].length; j++) {
                    dataOut.writeInt(gridA[i][j]);
                }
            }
            for (int i = 0; i < gridB.length; i++) {
                for (int j = 0; j < gridB[i].length; j++) {
                    dataOut.writeInt(gridB[i][j]);
                }
            }
            for (int i = 0; i < counterTable.length; i++) {
                dataOut.writeInt(counterTable[i]);
            }
            for (int i = 0; i < MissionManager.missionStates.length; i++) {
                dataOut.writeInt(MissionManager.missionStates[i]);
            }
            MissionManager controls1 = controls;
            dataOut.writeInt(MissionManager.getCurrentMission());
            MissionManager controls2 = controls;
            dataOut.writeInt(MissionManager.getCurrentTask());
            MissionManager controls3 = controls;
            dataOut.writeInt(MissionManager.getMessageIndex());
            dataOut.writeInt(controls.getCompletedCount());
            MissionManager controls4 = controls;
            // The active-mission count is written before the entries so loadGame knows how many
            // ints to read back for this variable-length list.
            dataOut.writeInt(MissionManager.getActiveMissions().length);
            int idx = 0;
            while (true) {
                MissionManager controls5 = controls;
                if (idx >= MissionManager.getActiveMissions().length) {
                    break;
                }
                MissionManager controls6 = controls;
                dataOut.writeInt(MissionManager.getActiveMissions()[idx]);
                idx++;
            }
            dataOut.writeInt(lives);
            dataOut.writeInt(player.getLevel());
            dataOut.writeInt(player.getExperience());
            dataOut.writeInt(player.getAttack());
            dataOut.writeInt(player.getMaxBlood());
            dataOut.writeInt(player.getBlood());
            System.out.println(new StringBuffer("blood=").append(player.getBlood()).toString());
            System.out.println(new StringBuffer("maxblood=").append(player.getMaxBlood()).toString());
            dataOut.writeInt(player.getMaxDander());
            dataOut.writeInt(player.getDander());
            System.out.println(new StringBuffer("dander=").append(player.getDander()).toString());
            System.out.println(new StringBuffer("maxDander=").append(player.getMaxDander()).toString());
            byte[] data = bytes.toByteArray();
            bytes.close();
            dataOut.close();
            RecordStore store;
            // The record layout is positional: every field is written in a fixed order and
            // loadGame reads them back in exactly that order, so adding, removing or reordering a
            // write here breaks every existing save unless loadGame changes in step.
            if ((store = RecordStore.openRecordStore("3win", true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                // Only record 1 is ever used; once the store holds any record, later saves
                // overwrite it rather than appending.
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        }
        catch (Exception e) {
            System.out.println(new StringBuffer("save game err--------").append(e).toString());
            result = false;
        }
        return result;
    }

    // Restore gameplay state from the "3win" RMS record store (reverse of saveGame).
    private static boolean loadGame() {
        System.out.println("<readGame>");
        // The stage value is printed on failure: 0 means the store or record could not be opened,
        // 1 means the data ran short or mismatched while reading fields.
        int stage = 0;
        try {
            RecordStore store;
            // Opening with create=false throws when the store is missing, so a first run with no
            // save ends in the catch block and returns false.
            if ((store = RecordStore.openRecordStore("3win", false)) == null) {
                return false;
            }
            ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream dataIn = new DataInputStream(input);
            stage = 1;
            endNode = dataIn.readInt();
            // The grid and table sizes come from the arrays already allocated, not from the
            // record, so they must match the sizes in use when the save was written or every later
            // field is read misaligned.
            for (int i = 0; i < gridA.length; i++) {
                for (int j = 0; j < gridA[i].length; j++) {
                    gridA[i][j] = dataIn.readInt();
                }
            }
            for (int i = 0; i < gridB.length; i++) {
                for (int j = 0; j < gridB[i].length; j++) {
                    gridB[i][j] = dataIn.readInt();
                }
            }
            for (int i = 0; i < counterTable.length; i++) {
                counterTable[i] = dataIn.readInt();
            }
            for (int i = 0; i < MissionManager.missionStates.length; i++) {
                MissionManager.missionStates[i] = dataIn.readInt();
            }
            MissionManager controls1 = controls;
            MissionManager.setCurrentMission(dataIn.readInt());
            MissionManager controls2 = controls;
            MissionManager.setCurrentTask(dataIn.readInt());
            MissionManager controls3 = controls;
            MissionManager.setMessageIndex(dataIn.readInt());
            controls.completedCount = dataIn.readInt();
            // Active missions are added one by one rather than assigned, so the list should be
            // empty before loading or restored entries land after any already present.
            int count = dataIn.readInt();
            for (int i = 0; i < count; i++) {
                MissionManager controls4 = controls;
                MissionManager.addActiveMission(dataIn.readInt());
            }
            lives = dataIn.readInt();
            player.setLevel(dataIn.readInt());
            player.setExperience(dataIn.readInt());
            player.setAttack(dataIn.readInt());
            player.setMaxBlood(dataIn.readInt());
            player.setBlood(dataIn.readInt());
            System.out.println(new StringBuffer("--blood=").append(player.getBlood()).toString());
            System.out.println(new StringBuffer("--maxblood=").append(player.getMaxBlood()).toString());
            player.setMaxDander(dataIn.readInt());
            player.setDander(dataIn.readInt());
            System.out.println(new StringBuffer("--dander=").append(player.getDander()).toString());
            System.out.println(new StringBuffer("--maxDander=").append(player.getMaxDander()).toString());
            input.close();
            dataIn.close();
            store.closeRecordStore();
            return true;
        }
        catch (Exception e) {
            System.err.println(new StringBuffer("E: ").append(e).append(" debug=").append(stage).toString());
            return false;
        }
    }

    // Start a scene transition by raising the "locked" flag.
    public static void requestTransition() {
        locked = true;
    }

    // Full-screen wipe made of black bars, either opening from the centre or closing from the edges.
    private void drawWipe(Graphics graphics, boolean forward, int speed) {
        // Opening: bars move outward from the centre until the screen is clear
        if (forward) {
            int half = screenWidth >> 1;
            // Bars are drawn 330 pixels tall regardless of screenHeight.
            graphics.setClip(0, 0, screenWidth, 330);
            graphics.setColor(0);
            graphics.fillRect(half - 1 - 1 - this.pointerX, 0, 1, 330);
            graphics.fillRect(half + 1 + this.pointerX, 0, 1, 330);
            graphics.fillRect(half - 10 - 4 - this.pointerX, 0, 4, 330);
            graphics.fillRect(half + 10 + this.pointerX, 0, 4, 330);
            graphics.fillRect(half - 19 - 5 - this.pointerX, 0, 5, 330);
            graphics.fillRect(half + 19 + this.pointerX, 0, 5, 330);
            // Everything outside the outermost bar is filled solid; edge is the width of that
            // margin and shrinks as pointerX grows.
            int edge = half - 27 - this.pointerX;
            graphics.fillRect(0, 0, edge, 330);
            graphics.fillRect(half + 27 + this.pointerX, 0, edge, 330);
            // The first two frames only advance pointerY, holding the bars still briefly before
            // they start moving 8 pixels per frame.
            if (this.pointerY > 1) {
                this.pointerX += 8;
            } else {
                ++this.pointerY;
            }
            // Once the gap reaches half the width the screen is clear; exitRequested is dropped
            // and both counters are reset so the next wipe starts from zero.
            if (this.pointerX >= half) {
                exitRequested = false;
                this.pointerY = 0;
                this.pointerX = 0;
            }
            return;
        }
        // Closing: bars move inward from the edges; once closed, the state changes
        int half = screenWidth >> 1;
        graphics.setClip(0, 0, screenWidth, 330);
        graphics.setColor(0);
        // The closing wipe is done when the bars are within 4 pixels of the centre; it holds one
        // fully black frame, then switches state and leaves pointerY at 0 and pointerX at 0 after
        // the increments below.
        if (this.pointerX >= half - 4) {
            if (this.pointerY > 0) {
                graphics.fillRect(0, 0, screenWidth, 330);
                locked = false;
                GameCanvas.setWorldMapState(0);
                GameCanvas.changeState(4);
                this.pointerY = -1;
                // Set to -8 so the += 8 at the end of this frame brings it back to 0.
                this.pointerX = -8;
            }
            ++this.pointerY;
        }
        graphics.fillRect(0 + this.pointerX, 0, 1, 330);
        graphics.fillRect(screenWidth - this.pointerX, 0, 1, 330);
        graphics.fillRect(-10 + this.pointerX, 0, 4, 330);
        graphics.fillRect(screenWidth + 10 - this.pointerX, 0, 4, 330);
        graphics.fillRect(-19 + this.pointerX, 0, 5, 330);
        graphics.fillRect(screenWidth + 19 - this.pointerX, 0, 5, 330);
        // edge is negative until pointerX exceeds 27, so the margin fills draw nothing for the
        // first four frames.
        int edge = -27 + this.pointerX;
        graphics.fillRect(0, 0, edge, 330);
        graphics.fillRect(screenWidth + 27 - this.pointerX, 0, edge, 330);
        this.pointerX += 8;
    }

    // Build a black ARGB pixel buffer of the given size, masked to set its alpha.
    private static void createWipeBuffer(int width, int height, int mask) {
        // The buffer is reallocated on each call; drawWipeBuffer must be given the same width and
        // height used here or drawRGB reads past the array.
        cachedTiles = new int[width * height];
        Image image;
        Graphics graphics;
        (graphics = (image = Image.createImage(width, height)).getGraphics()).setColor(0);
        graphics.fillRect(0, 0, width, height);
        image.getRGB(cachedTiles, 0, width, 0, 0, width, height);
        for (int i = 0; i < cachedTiles.length; i++) {
            // With mask keeping only the low 24 bits plus a chosen alpha byte, e.g. 0x80FFFFFF,
            // every black pixel becomes half-transparent black.
            cachedTiles[i] &= mask;
        }
    }

    // Draw the translucent pixel buffer at the top-left corner.
    private static void drawWipeBuffer(Graphics graphics, int width, int height, int extra1, int extra2) {
        // The last argument enables alpha blending so the masked alpha from createWipeBuffer takes
        // effect.
        graphics.drawRGB(cachedTiles, 0, width, 0, 0, width, height, true);
    }

    // Draw a small blinking arrow at (x, y) pointing in the given direction.
    private static void drawArrow(Graphics graphics, int x, int y, int direction, int extra) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        // The arrow is drawn only on blink-on frames, so it flashes rather than staying visible.
        if (isBlinkOn(3)) {
            switch (direction) {
                case 0: {
                    // Each direction draws three lines of length 1, 3 and 5 pixels, giving a small
                    // filled triangle with its tip at (x, y).
                    for (int n = 0; n < 3; n++) {
                        graphics.drawLine(x - n, y + n, x + n, y + n);
                    }
                    break;
                }
                case 1: {
                    for (int n = 0; n < 3; n++) {
                        graphics.drawLine(x - n, y - n, x + n, y - n);
                    }
                    break;
                }
                case 2: {
                    for (int n = 0; n < 3; n++) {
                        graphics.drawLine(x + n, y - n, x + n, y + n);
                    }
                    break;
                }
                case 3: {
                    for (int n = 0; n < 3; n++) {
                        graphics.drawLine(x - n, y - n, x - n, y + n);
                    }
                    break;
                }
            }
        }
    }
}
