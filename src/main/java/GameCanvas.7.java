import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    public static final int ACTION_ATTACK = 5;

    private static final int KEY_BACK = -7;

    public static final Font font = Font.getFont(0, 1, 8);

    public static int cursorSlot = 4;

    public static TileMap level;


    private int frame = 0;
    int counter = 0;
    private String[][] dialogLines = new String[20][2];
    int dialogIndex = 0;
    int dialogPause = 0;
    int[] abilityCooldowns = new int[5];
    public final int spawnCount;
    public boolean bossActive;
    public static final int LAYER_COUNT = 4;
    public Actor enemy;
    public GameScene boss;
    public Actor[] enemies;
    public Actor[] bullets;
    public Actor[] drops;
    String[] wrappedLines;
    public static int flashPhase = 0;
    public static int comboCount2 = 0;
    public static boolean blocked = false;
    public static int distance = 0;
    public int startY;
    public int lastTrigger;
    public int step;
    public int lastX;
    public int lastY;
    /**
     * Reads one animation frame from the stream. The field order here must match the resource
     * format exactly, because every value is read in sequence and a skipped or reordered read
     * shifts every value after it.
     */
    public void loadFrame(DataInputStream dataInputStream, AnimFrame fakeFrame) {
        try {
            fakeFrame.partCount = dataInputStream.readByte();
            fakeFrame.offsetX = dataInputStream.readInt();
            fakeFrame.offsetY = dataInputStream.readInt();
            // All seven per-part arrays are sized from partCount, so a part index is valid in any
            // of them. A count of zero leaves empty arrays and no part is read.
            fakeFrame.imageIndices = new byte[fakeFrame.partCount];
            fakeFrame.drawX = new int[fakeFrame.partCount];
            fakeFrame.drawY = new int[fakeFrame.partCount];
            fakeFrame.srcX = new int[fakeFrame.partCount];
            fakeFrame.srcY = new int[fakeFrame.partCount];
            fakeFrame.partWidths = new int[fakeFrame.partCount];
            fakeFrame.partHeights = new int[fakeFrame.partCount];
            for (int i = 0; i < fakeFrame.partCount; i++) {
                fakeFrame.imageIndices[i] = dataInputStream.readByte();
                fakeFrame.drawX[i] = dataInputStream.readInt();
                fakeFrame.drawY[i] = dataInputStream.readInt();
                fakeFrame.srcX[i] = dataInputStream.readInt();
                fakeFrame.srcY[i] = dataInputStream.readInt();
                fakeFrame.partWidths[i] = dataInputStream.readInt();
                fakeFrame.partHeights[i] = dataInputStream.readInt();
            }
            // These slot records are four ints each and are read only to advance the stream past
            // them. Nothing from them is stored.
            byte slotCount = dataInputStream.readByte();
            for (int i = 0; i < slotCount; i++) {
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
                dataInputStream.readInt();
            }
            // Only the first box is stored in boxX..boxH. Later boxes are still read so the stream
            // stays aligned. With a count of zero the box fields keep their previous values.
            byte hitBoxCount = dataInputStream.readByte();
            for (int i = 0; i < hitBoxCount; i++) {
                if (i == 0) {
                    fakeFrame.boxX = dataInputStream.readInt();
                    fakeFrame.boxY = dataInputStream.readInt();
                    fakeFrame.boxW = dataInputStream.readInt();
                    fakeFrame.boxH = dataInputStream.readInt();
                } else {
                    dataInputStream.readInt();
                    dataInputStream.readInt();
                    dataInputStream.readInt();
                    dataInputStream.readInt();
                }
            }
            // Same rule as the box list above: only the first shape is kept in hitX..hitH, and the
            // rest are read and dropped.
            byte hitShapeCount = dataInputStream.readByte();
            for (int i = 0; i < hitShapeCount; i++) {
                if (i == 0) {
                    fakeFrame.hitX = dataInputStream.readInt();
                    fakeFrame.hitY = dataInputStream.readInt();
                    fakeFrame.hitW = dataInputStream.readInt();
                    fakeFrame.hitH = dataInputStream.readInt();
                } else {
                    dataInputStream.readInt();
                    dataInputStream.readInt();
                    dataInputStream.readInt();
                    dataInputStream.readInt();
                }
            }
        } catch (IOException ex) {
            System.out.println(ex
                    + "error in Frame.loadFrame");
        }
    }

    /**
     * The frame count is a signed byte, so a stored value above 127 reads as negative and the
     * array allocation fails.
     */
    public void loadAction(DataInputStream dataInputStream, Animation fakeAnim) {
        try {
            fakeAnim.frameCount = dataInputStream.readByte();
            fakeAnim.frames = new AnimFrame[fakeAnim.frameCount];
            for (int i = 0; i < fakeAnim.frameCount; i++) {
                fakeAnim.frames[i] = new AnimFrame();
                loadFrame(dataInputStream, fakeAnim.frames[i]);
            }
        } catch (IOException ex) {
            System.out.println(ex
                    + "error in Action.loadFrame");
        }
    }

    /**
     * The leading byte and the UTF string are read and discarded. They are still required to keep
     * the stream in step.
     */
    public void loadRole(DataInputStream dataInputStream, Actor fakeAiActor) {
        try {
            dataInputStream.readByte();
            dataInputStream.readUTF();
            fakeAiActor.state = dataInputStream.readByte();
            // infoCount is read here but used only after the seven ints that follow it, to size
            // the coordinate pairs further on.
            byte infoCount = dataInputStream.readByte();
            fakeAiActor.speed = dataInputStream.readInt();
            fakeAiActor.counter = dataInputStream.readInt();
            fakeAiActor.maxSteps = dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readInt();
            fakeAiActor.vertical = dataInputStream.readInt();
            int height = dataInputStream.readInt();
            fakeAiActor.hitPower = height;
            // The xs/ys pairs are read to stay aligned with the stream. They are not stored on the
            // actor.
            byte[] xs = new byte[infoCount];
            byte[] ys = new byte[infoCount];
            for (int i = 0; i < infoCount; i++) {
                xs[i] = dataInputStream.readByte();
                ys[i] = dataInputStream.readByte();
            }
            // tag doubles as the number of animations that follow. Each animation is read in full
            // by loadAction before the trailing bytes.
            fakeAiActor.tag = dataInputStream.readByte();
            byte byteNum2 = dataInputStream.readByte();
            fakeAiActor.animations = new Animation[fakeAiActor.tag];
            for (int i = 0; i < fakeAiActor.tag; i++) {
                fakeAiActor.animations[i] = new Animation();
                loadAction(dataInputStream, fakeAiActor.animations[i]);
            }
            // byteNum2 trailing bytes come after all the animations and are skipped.
            for (int i = 0; i < byteNum2; i++) {
                dataInputStream.readByte();
            }
        } catch (IOException ex) {
            System.out.println(ex
                    + "error in ROLE.loadRole");
        }
    }

    /**
     * Map file layout, in order: header bytes, image names, moving sprites, four bytes per cell,
     * zones, then tile infos. bullets must already hold the enemy templates before this is called,
     * because the cell loop copies from it and the method sets it to null at the end.
     */
    public void loadMap(String name, TileMap currentMap) {
        int spawnCount = 0;
        InputStream inputStream = this.getClass().getResourceAsStream("/res/"
                + name + ".map");
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        try {
            currentMap.mapWidth = dataInputStream.readByte();
            currentMap.mapHeight = dataInputStream.readByte();
            byte tileW = dataInputStream.readByte();
            byte tileH = dataInputStream.readByte();
            currentMap.tiles = new byte[currentMap.mapHeight][currentMap.mapWidth];
            currentMap.topTiles = new byte[currentMap.mapHeight][currentMap.mapWidth];
            currentMap.collisionTiles = new byte[currentMap.mapHeight][currentMap.mapWidth];
            currentMap.prevTiles = new byte[currentMap.mapHeight][currentMap.mapWidth];
            byte mapImgCount = dataInputStream.readByte();
            byte trapCount = dataInputStream.readByte();
            // The enemy array is sized from the header. Every spawn cell in the grid takes one
            // slot, so more spawn cells than this count overflow the array.
            enemies = new Actor[dataInputStream.readByte()];
            currentMap.imageFiles = new String[mapImgCount];
            currentMap.images = new Image[mapImgCount];
            for (int i = 0; i < mapImgCount; i++) {
                currentMap.imageFiles[i] = dataInputStream.readUTF();

            }
            currentMap.sprites = new MovingSprite[trapCount];
            currentMap.drawn = new boolean[trapCount];
            byte[] layeredSpriteIds = new byte[trapCount];

            byte layeredCount = 0;
            for (int i = 0; i < trapCount; i++) {
                currentMap.sprites[i] = new MovingSprite(currentMap);
                // Only sprites with at least one path step, meaning moving sprites, get a layered
                // id. Ids are stored 1-based so that 0 can still mean "no sprite" in the tile
                // layers.
                if (loadTitle(dataInputStream, currentMap.sprites[i], currentMap)) {
                    layeredSpriteIds[layeredCount] = (byte)(i + 1);
                    layeredCount++;
                }
            }
            // The sprite frames were already cut into their own sub-images by loadImages, so the
            // full source sheets are released here before the grid is read.
            if (currentMap.images != null) {
                for (int i = 0; i < currentMap.images.length; i++) {
                    currentMap.images[i] = null;
                }
                currentMap.images = null;
                System.gc();
            }
            int y;
            int x;
            for (y = 0; y < currentMap.mapHeight; y++) {
                for (x = 0; x < currentMap.mapWidth; x++) {
                    // Each cell holds four bytes in this order: prevTiles, collisionTiles,
                    // topTiles, tiles. prevTiles may be overwritten below when the cell shows a
                    // moving sprite.
                    currentMap.prevTiles[y][x] = dataInputStream.readByte(); // колизии
                    currentMap.collisionTiles[y][x] = dataInputStream.readByte(); // враги
                    // A nonzero spawn byte is a 1-based index into bullets. In the normal case the
                    // byte is then rewritten as the 1-based index of the spawned enemy. For
                    // example, with tileW = tileH = 16 and a spawn byte of 2 at x=5, y=3, template
                    // bullets[1] is copied to pixel (80, 64).
                    if (currentMap.collisionTiles[y][x] != 0) {
                        // In boss mode each spawn cell only moves the boss, so the last spawn cell
                        // in the grid sets its final position. No enemy is created.
                        if (bossActive) {
                            boss.x = x * tileW;
                            // The y coordinate is the bottom edge of the cell, row + 1, so the
                            // actor stands on the cell rather than starting at its top.
                            boss.y = (y + 1) * tileH;
                        } else {

                            enemies[spawnCount] = new Actor(currentMap);
                            copySprite(enemies[spawnCount], bullets[currentMap.collisionTiles[y][x] - 1], x * tileW,
                                    (y + 1) * tileH);
                            currentMap.collisionTiles[y][x] = (byte)(spawnCount + 1);
                            spawnCount++;
                        }
                    }
                    currentMap.topTiles[y][x] = dataInputStream.readByte();
                    currentMap.tiles[y][x] = dataInputStream.readByte();
                    try {
                        // If either visible layer of this cell shows a moving sprite, prevTiles
                        // gets that sprite's 1-based id. resolveMove's landing scan then finds the
                        // platform through prevTiles.
                        for (int i = 0; i < layeredCount; i++) {
                            if (layeredSpriteIds[i] == currentMap.topTiles[y][x]
                                    || layeredSpriteIds[i] == currentMap.tiles[y][x]) {
                              if (i == 2) System.out.println("ok " + i);
                                currentMap.prevTiles[y][x] = layeredSpriteIds[i];
                            }
                        }
                    } catch (Exception e) {

                        System.out.println(e);
                    }
                }
            }
            // Each zone record is a length, a row, a column, then length pairs of ints. zoneData
            // keeps them packed as [len, row, col, a0, b0, a1, b1, ...].
            byte zoneCount = dataInputStream.readByte();
            for (int i = 0; i < zoneCount; i++) {
                int zoneLength = dataInputStream.readInt();
                int[] zoneData = new int[(zoneLength * 2) + 3];
                zoneData[0] = zoneLength;
                zoneData[1] = dataInputStream.readInt();
                zoneData[2] = dataInputStream.readInt();

                for (int j = 0; j < zoneLength; j++) {
                    zoneData[j * 2 + 3] = dataInputStream.readInt();
                    zoneData[j * 2 + 4] = dataInputStream.readInt();
                }
                for (int j = 0; j < enemies.length; j++) {
                    // A zone attaches to the enemy spawned at its cell, matched by pixel position.
                    // The y test uses row + 1 to match the bottom-edge placement used at spawn
                    // time. For example, row 3 and col 5 with 16-pixel tiles matches an enemy at
                    // (80, 64).
                    if (enemies[j] != null && enemies[j].x == zoneData[2] * tileW && enemies[j].y == ((zoneData[1]+1)*tileH)) {
                        enemies[j].subFrame = zoneData[0];
                        enemies[j].scratch = new int[zoneData[0] * 2];
                        // Copies only the pairs and drops the three header ints, so scratch holds
                        // 2 * len values.
                        for (int k = 0; k < zoneLength * 2; k++) {
                            enemies[j].scratch[k] = zoneData[k + 3];
                        }
                    }
                }

            }
            // cursor is reused as the tile info count.
            currentMap.cursor = dataInputStream.readByte();
            currentMap.tileInfos = new TileInfo[currentMap.cursor];
            for (int i = 0; i < currentMap.cursor; i++) {
                currentMap.tileInfos[i] = new TileInfo();
                currentMap.tileInfos[i].label = dataInputStream.readUTF();
                // Tile info coordinates are stored as decimal strings in row/col units and
                // converted to pixels. y and height use +1 rows, so row 2 with tileH 16 gives y =
                // 48.
                currentMap.tileInfos[i].y = (Integer.parseInt(dataInputStream.readUTF()) + 1)*tileH;
                currentMap.tileInfos[i].x = Integer.parseInt(dataInputStream.readUTF())*tileW;
                currentMap.tileInfos[i].height = (Integer.parseInt(dataInputStream.readUTF()) + 1)*tileH;
                currentMap.tileInfos[i].width = Integer.parseInt(dataInputStream.readUTF())*tileW;
                currentMap.tileInfos[i].fileName = dataInputStream.readUTF();
                currentMap.tileInfos[i].frameIndex = Integer.parseInt(dataInputStream.readUTF());
                currentMap.tileInfos[i].duration = Integer.parseInt(dataInputStream.readUTF());
                currentMap.tileInfos[i].altText = dataInputStream.readUTF();
            }
            // The templates are only needed while spawning, so they are dropped once the grid is
            // done.
            bullets = null;
            System.gc();
            dataInputStream.close();
        } catch (IOException ex) {
            System.out.println(ex + "Старые карты?///заменить");
        }
    }

    /**
     * Edges are inclusive, so two boxes that only touch count as overlapping. For example, a =
     * (0,0,10,10) and b = (10,0,5,5) returns true.
     */
    public static final boolean checkOverlap(int ax, int ay, int aw, int ah,
            int bx, int by, int bw, int bh) {
        if (by + bh >= ay && ay + ah >= by && bx + bw >= ax && ax + aw >= bx) {
            return true;
        }
        return false;
    }

    /**
     * flashPhase alternates between 0 and 1, and comboCount2 alternates with it between 2 and -2.
     */
    public static void toggleFlash() {
        flashPhase++;
        if (flashPhase >= 2) {
            flashPhase = 0;
        }
        if (flashPhase % 2 == 0) {
            comboCount2 = 2;
        } else {
            comboCount2 = -2;
        }
    }

    /**
     * Collision scan for one movement step. A return of 1 means it landed on something, and startY
     * is then set to the top of the surface. 3 is a landing on a layer-3 sprite, 4 is a side block
     * by one, and 5 is a ceiling hit while moving up. 0 means nothing was hit. Tiles are taken as
     * 16 pixels here, regardless of the map's own tile size.
     */
    public int resolveMove(int direction, int groundState, int velocity, Actor actor,
                           int offsetX, int offsetY) {
        // The hit box is [x, y, w, h] and is shifted in place by the projected offset. When there
        // is no box, no collision is reported.
        int[] box = actor.getHitBox(1);
        if (box == null) {
            return 0;
        }
        box[0] = box[0] + offsetX;
        box[1] = box[1] + offsetY;
        int projectedX = offsetX + actor.x;
        int projectedY = offsetY + actor.y;
        // While airborne (groundState 0), the box is stretched down by the velocity so a fast fall
        // cannot pass through a thin platform. It is also widened by step toward the move
        // direction, where 1 is left and 3 is right.
        if (groundState == 0) {
            box[3] = box[3] + velocity;
            if (direction == 1) {
                box[0] = box[0] - step;
            } else if (direction == 3) {
                box[2] = box[2] + step;
            }
        } else if (groundState == 100) {
            box[3] = box[3] - 2;
        }
        int rowIndex = projectedY / 16;
        int tileIndex = projectedX / 16;
        if (groundState != 0 && rowIndex < level.mapHeight && rowIndex >= 0
                && tileIndex >= 0 && tileIndex < level.mapWidth) {
            // -127 in prevTiles marks a cell that counts as ground on its own. Any non-airborne
            // state lands there straight away.
            if (level.prevTiles[rowIndex][tileIndex] == -127) {
                startY = rowIndex * 16;

                return 1;
            }
            if (groundState == 1) {

                return 0;
            }
        }
        if (groundState == 0) {
            // Only an airborne actor looks for moving platforms, through the ids stored in
            // prevTiles. The platform position is its frame bounds, plus its cell, plus its
            // current path offset.
            for (int row = 0; row < level.mapHeight; row++) {
                for (int col = 0; col < level.mapWidth; col++) {
                    if (level.prevTiles[row][col] > 0 &&
                            level.sprites[level.prevTiles[row][col] - 1].getCurrentFrame().layer > 0) {
                        int trapX = level.sprites[level
                                .prevTiles[row][col] - 1]
                                        .getCurrentFrame().boundsX
                                + col * 16
                                + level.sprites[level.prevTiles[row][col]
                                        - 1].x;
                        int trapY = level.sprites[level
                                .prevTiles[row][col] - 1]
                                        .getCurrentFrame().boundsY
                                + row * 16
                                + level.sprites[level.prevTiles[row][col]
                                        - 1].y;
                        int trapWidth = level.sprites[level
                                .prevTiles[row][col] - 1]
                                        .getCurrentFrame().boundsWidth;
                        int trapHeight = level.sprites[level
                                .prevTiles[row][col] - 1]
                                        .getCurrentFrame().boundsHeight;
                        startY = trapY;
                        // While already riding this same platform and it has moved up, the box is
                        // raised by 2 so the overlap test still catches it.
                        if (blocked) {
                            if (lastTrigger == level.prevTiles[row][col] - 1) {
                                if (trapY - lastY < 0) {
                                    box[1] = box[1] - 2;
                                    lastY = trapY;
                                }
                            }
                        }
                        if (box[1] < trapY
                                && checkOverlap(box[0], box[1], box[2],
                                        box[3], trapX, trapY, trapWidth,
                                        trapHeight)) {
                            // The actor lands only if its previous bottom edge, before this step's
                            // velocity, was at or above the platform top within 3 pixels. This
                            // stops a landing from below.
                            if (trapY >= box[1] - velocity + box[3] - 3) {
                                if (!blocked) {
                                    lastTrigger = level.prevTiles[row][col] - 1;
                                    lastX = trapX;
                                    lastY = trapY;
                                    // The first contact records the platform id and position.
                                    // Later frames move the actor by the platform's change in x
                                    // since the last frame.
                                    distance = Math.abs(box[0] - trapX);
                                    blocked = true;
                                }
                                // a moving platform carries the actor along
                                actor.x = actor.x + (trapX - lastX);
                                actor.y = trapY;
                                lastX = trapX;
                                lastY = trapY;

                                return 1;
                            }
                        }
                    }
                }
            }
        }
        // Falling through to here means no platform carries the actor this frame, so the ride
        // state is cleared.
        blocked = false;
        boolean wallTrapHit = false;
        // Only the visible window firstRow..lastRow by firstCol..lastCol is scanned. topTiles is
        // checked before tiles in each cell, and the first hit returns.
        for (rowIndex = level.firstRow; rowIndex < level.lastRow; rowIndex++) {
            for (int tileX = level.firstCol; tileX < level.lastCol; tileX++) {
                if (level.topTiles[rowIndex][tileX] > 0
                        && level.sprites[level.topTiles[rowIndex][tileX]
                                - 1].getCurrentFrame().layer > 0) {
                    int trapX = level.sprites[level
                            .topTiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsX
                            + tileX * 16
                            + level.sprites[level.topTiles[rowIndex][tileX]
                                    - 1].x;
                    int trapY = level.sprites[level
                            .topTiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsY
                            + rowIndex * 16
                            + level.sprites[level.topTiles[rowIndex][tileX]
                                    - 1].y;
                    int trapW = level.sprites[level
                            .topTiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsWidth;
                    int trapH = level.sprites[level
                            .topTiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsHeight;
                    // Layer 3 sprites block from every side. Other layers with layer > 0 only
                    // block from above, and only while airborne.
                    if (level.sprites[level.topTiles[rowIndex][tileX]
                            - 1].getCurrentFrame().layer == 3) {

                        // Moving up with the box fully below the sprite is a ceiling hit. Above -8
                        // the y is pushed just under the sprite, and faster upward moves keep the
                        // projected y.
                        if (box[1] > trapY + trapH && velocity < 0) {
                            if (!wallTrapHit) {
                                wallTrapHit = true;
                            }
                            if (checkOverlap(box[0], box[1] + velocity, box[2],
                                    box[3], trapX, trapY, trapW, trapH)) {
                                if (velocity < -8) {
                                    startY = projectedY;

                                } else {
                                    startY = trapY + trapH + projectedY
                                            - box[1] + 10;
                                }
                                return 5;
                            }
                        } else if (direction == 1 || direction == 3) {
                            if (checkOverlap(box[0], box[1], box[2], box[3],
                                    trapX, trapY, trapW, trapH)) {
                                // During a sideways move, an overlap counts as a landing only if
                                // the previous bottom edge was above the sprite top while falling.
                                // Otherwise it is a wall.
                                if (box[1] + box[3] - velocity <= trapY
                                        && velocity > 0) {
                                    startY = trapY
                                            - (box[1] - projectedY - velocity)
                                            - box[3];

                                    return 3;
                                }

                                return 4;
                            }
                        } else {
                            if (checkOverlap(box[0], box[1], box[2], box[3],
                                    trapX, trapY, trapW, trapH)) {

                                startY = trapY
                                        - (box[1] - projectedY - velocity)
                                        - box[3];
                                return 3;
                            }
                        }
                    } else {
                        if (box[1] < trapY && groundState == 0) {

                            if (checkOverlap(box[0], box[1], box[2], box[3],
                                    trapX, trapY, trapW, trapH)) {

                                // This skips sprites the actor was already below on the previous
                                // step, so one-way surfaces can be passed from underneath.
                                if (groundState == 0
                                        && trapY < box[1] - velocity
                                                + box[3] - 3) {
                                    continue;
                                }

                                startY = trapY
                                        - (box[1] - projectedY - velocity)
                                        - box[3];

                                return 1;
                            }
                        }
                    }
                }
                if (level.tiles[rowIndex][tileX] > 0
                        && level.sprites[level.tiles[rowIndex][tileX]
                                - 1].getCurrentFrame().layer > 0) {
                    int trapX = level.sprites[level
                            .tiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsX
                            + tileX * 16
                            + level.sprites[level.tiles[rowIndex][tileX]
                                    - 1].x;
                    int trapY = level.sprites[level
                            .tiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsY
                            + rowIndex * 16
                            + level.sprites[level.tiles[rowIndex][tileX]
                                    - 1].y;
                    int trapW = level.sprites[level
                            .tiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsWidth;
                    int trapH = level.sprites[level
                            .tiles[rowIndex][tileX] - 1]
                                    .getCurrentFrame().boundsHeight;
                    if (level.sprites[level.tiles[rowIndex][tileX]
                            - 1].getCurrentFrame().layer == 3) {

                        if (box[1] > trapY + trapH && velocity < 0) {
                            if (!wallTrapHit) {
                                wallTrapHit = true;
                            }
                            if (checkOverlap(box[0], box[1] + velocity, box[2],
                                    box[3], trapX, trapY, trapW, trapH)) {

                                if (velocity < -8) {

                                    startY = projectedY;
                                } else {
                                    // This uses a 4-pixel margin under a ceiling, where the
                                    // topTiles branch uses 10.
                                    startY = trapY + trapH + projectedY
                                            - box[1] + 4;
                                }
                                return 5;
                            }
                        } else if (direction == 1 || direction == 3) {
                            if (checkOverlap(box[0], box[1], box[2], box[3],
                                    trapX, trapY, trapW, trapH)) {
                                if (box[1] + box[3] - velocity <= trapY
                                        && velocity > 0) {

                                    startY = trapY
                                            - (box[1] - projectedY - velocity)
                                            - box[3];
                                    return 3;
                                }

                                return 4;
                            }

                        } else {
                            if (checkOverlap(box[0], box[1], box[2], box[3],
                                    trapX, trapY, trapW, trapH)) {
                                startY = trapY
                                        - (box[1] - projectedY - velocity)
                                        - box[3];
                                return 3;
                            }
                        }
                    } else {
                        if (box[1] < trapY && groundState == 0) {
                            if (checkOverlap(box[0], box[1], box[2], box[3],
                                    trapX, trapY, trapW, trapH)) {

                                if (groundState != 0
                                        || trapY >= box[1] - velocity
                                                + box[3] - 3) {

                                    startY = trapY
                                            - (box[1] - projectedY - velocity)
                                            - box[3];

                                    return 1;
                                }
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Reads one sprite frame and cuts each of its parts out of a shared map image. The source
     * image is loaded on first use.
     */
    public void loadImages(DataInputStream dataIn, SpriteFrame sprFrame,
            TileMap map) {
        try {
            sprFrame.count = dataIn.readByte();
            sprFrame.images = new Image[sprFrame.count];
            sprFrame.offsetX = new int[sprFrame.count];
            sprFrame.offsetY = new int[sprFrame.count];
            dataIn.readInt();
            dataIn.readInt();
            dataIn.readInt();
            dataIn.readByte();
            sprFrame.layer = dataIn.readByte();
            sprFrame.boundsX = dataIn.readInt();
            sprFrame.boundsY = dataIn.readInt();
            sprFrame.boundsWidth = dataIn.readInt();
            sprFrame.boundsHeight = dataIn.readInt();
            for (int i = 0; i < sprFrame.count; i++) {
                int imgIndex = dataIn.readInt();
                sprFrame.offsetX[i] = dataIn.readInt();
                sprFrame.offsetY[i] = dataIn.readInt();
                int srcX = dataIn.readInt();
                int srcY = dataIn.readInt();
                int srcW = dataIn.readInt();
                int srcH = dataIn.readInt();
                if (map.images[imgIndex] == null) {
                    map.loadImage(imgIndex);
                }
                // Source rectangles that reach past the image edge are clipped, and the draw
                // offset moves by the same amount so the visible pixels stay in place. For
                // example, srcX = -3 with srcW = 20 becomes srcX 0, srcW 17 and offsetX + 3.
                if (srcY < 0) {
                    srcH += srcY;
                    sprFrame.offsetY[i] -= srcY;
                    srcY = 0;
                }
                if (srcX < 0) {
                    srcW += srcX;
                    sprFrame.offsetX[i] -= srcX;
                    srcX = 0;
                }
                if (srcX + srcW > map.images[imgIndex].getWidth()) {
                    srcW = map.images[imgIndex].getWidth() - srcX;
                }
                if (srcY + srcH > map.images[imgIndex].getHeight()) {
                    srcH = map.images[imgIndex].getHeight() - srcY;
                }
                sprFrame.images[i] = Image.createImage(map.images[imgIndex],
                        srcX, srcY, srcW, srcH, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only for sprites with at least one path step. loadMap treats those as moving
     * platforms.
     */
    public boolean loadTitle(DataInputStream dataIn, MovingSprite sprite,
            TileMap map) {
        try {
            sprite.x = dataIn.readInt();
            sprite.y = dataIn.readInt();
            sprite.frameCount = dataIn.readByte();
            sprite.stepCount = dataIn.readByte();
            sprite.frames = new SpriteFrame[sprite.frameCount];
            for (int i = 0; i < sprite.frameCount; i++) {
                sprite.frames[i] = new SpriteFrame(map);
                loadImages(dataIn, sprite.frames[i], map);
            }
            sprite.targetX = new int[sprite.stepCount];
            sprite.targetY = new int[sprite.stepCount];
            sprite.speeds = new int[sprite.stepCount];
            for (int i = 0; i < sprite.stepCount; i++) {
                sprite.targetX[i] = dataIn.readInt();
                sprite.targetY[i] = dataIn.readInt();
                sprite.speeds[i] = dataIn.readInt();

            }
        } catch (IOException ex) {
            System.out.println(ex + "error in loadTitle");
        }
        return sprite.stepCount > 0;
    }

    /**
     * Breaks text into lines no wider than maxWidth. A width below one wide glyph is raised to
     * that glyph's width so every line holds at least one character and the loop always advances.
     * Null input returns null.
     */
    public static final String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null) {
            return null;
        }
        if (maxWidth < font.charWidth('田')) {
            maxWidth = font.charWidth('田');
        }
        int width = 0;
        int index = 0;
        Vector lines = new Vector();
        int wordStart = 32;
        StringBuffer word = new StringBuffer(text);
        while (text.length() > index) {
            char ch = text.charAt(index);
            switch (ch) {
                // A tab is replaced by seven spaces in the text itself, and the same index is then
                // measured again as a space.
                case 9:
                    word.delete(0, word.length());
                    word.append(text);
                    word.deleteCharAt(index);
                    word.insert(index, "       ");
                    text = word.toString();
                    break;
                // A newline ends the line and is dropped. Measuring restarts on the remaining
                // text.
                case 10:
                    lines.addElement(text.substring(0, index));

                    text = text.substring(index + 1);
                    width = 0;
                    index = 0;
                    break;
                default:
                    // The character that does not fit starts the next line. It is not consumed
                    // here.
                    if (width + font.charWidth(ch) > maxWidth) {

                        lines.addElement(text.substring(0, index));
                        text = text.substring(index);
                        width = 0;
                        index = 0;
                        break;
                    }
                    width += font.charWidth(ch);

                    index++;
            }
        }
        // The remainder is always added, so an empty input or a trailing newline yields an empty
        // last line.
        lines.addElement(text);

        String lastword[] = new String[lines.size()];
        lines.copyInto(lastword);
        return lastword;
    }

    /**
     * The first character of data is a prefix that goes in front of the first line of each page.
     * Pages hold two wrapped lines, and an odd final line gets an empty second line. dialogLines
     * has 20 pages, so at most 40 wrapped lines fit.
     */
    public void buildMenu(String data) {
        String frameStr = data.substring(0, 1);
        wrappedLines = wrapText(data.substring(1), font, 200);
        int p = 0;
        for (int i = 0; i < wrappedLines.length; i += 2) {
            dialogLines[p][0] = frameStr + wrappedLines[i];
            if ((i + 1) < wrappedLines.length) {

                dialogLines[p][1] = wrappedLines[i + 1];
            } else {

                dialogLines[p][1] = "";
            }
            p++;

            System.out.println(" " + p);
        }
        // dialogIndex ends as the number of pages filled.
        dialogIndex = p;

        wrappedLines = null;
    }
}
