/*
 * Writes every resource file the game loads into the folder held in `out`, which main sets before
 * any writer runs. main first walks the fixed tables (texts, portraits, meshes, textures, model
 * action lists, music) and then builds the maps. Almost every file goes through open, which
 * creates missing parent folders; writeImage is the exception and writes straight to `out`. Each
 * map is a Level whose item types and units go into two in-memory byte streams, with running
 * counts, as they are added. Level.write then emits the header, tile types and cell grid before
 * copying both buffers, so every item and unit must be added before write is called.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources under the folder given as the first argument (the default is
 * src/main/resources/res): the text table, placeholder images, meshes, textures, model tables and
 * silent music. It is not part of the game's jar; run it with `java tools/ResourceGenerator.java`.
 */
public final class ResourceGenerator {
    /**
     * Output root shared by all writers; names such as "N1/N1.mesh" are resolved beneath it.
     */
    private static File out;

    // GameConfig.texts: 0 title, 1-14 the states' labels, 15-25 menu entries, 30-32 help, 33 about.
    private static final String[] TEXTS = {
        "方块潜行", "关卡", "载入中...", "任务失败", "过关", "重试", "下一关", "原地复活", "无限能量", "开启全部关卡",
        "得分", "能量不足", "无法连接", "未开启", "排行榜", "继续游戏", "声音", "开", "关", "重新开始",
        "帮助", "主菜单", "退出", "开始游戏", "选择关卡", "关于", "", "", "", "",
        "方向键移动，推动箱子，爬上方块。", "5 键行动，0 键放置道具，右软键暂停。",
        "躲开守卫的视线，走到出口即可过关。雷达显示八格之内的守卫。", "一款 3D 解谜潜行游戏。",
        // 34 and up: the maps' scenes and info points.
        "欢迎来到训练场。向上走到出口，完成训练。", "提示：面对方块按 5 键可以爬上去。", "小心守卫！别走进他们前方三格的视线。",
        "机关启动，桥已经放下。", "遥控装置已连接：方向键操纵地雷，靠近守卫即可引爆。",
        "守卫已经倒下，遥控地雷派不上用场了。",
    };

    // Unit.actionNames without its null entry, plus CATCH and CATCHED, which Unit also sets.
    private static final String[] ACTIONS = {
        "STAND", "WALK", "PUSH", "PUT_ITEM", "BOMBED", "CLIMB_UP", "CLIMB_DN", "KILL_PRE", "KILL", "KILLED", "DUN",
        "DUN_FINISH", "OPEN", "OPEN_FINISH", "TOSKY", "SKY", "ATK_PRE", "ATK", "ATKED", "TOFLO", "FALLDOWN", "FDUP",
        "CATCH", "CATCHED",
    };

    // GameCanvas.musicFiles.
    private static final String[] MUSIC = {
        "head", "movie", "options", "boss", "tail", "bomb", "detected", "info", "kill", "lose", "Pushbox", "swich", "win",
    };

    // Mesh uvs are in texels (MeshBatch scales them by 1 / the larger texture side); the t*.tex
    // textures are this size, so 0..TEX covers one of them once.
    static final int TEX = 8;

    public static void main(String[] args) throws IOException {
        // A relative default, so it resolves against the working directory the tool is started
        // from.
        out = new File(args.length > 0 ? args[0] : "src/main/resources/res");
        // This call must come first: its open() creates `out` itself, and writeImage below writes
        // with a bare File, which creates no folders.
        writeLang("txt.lang", TEXTS);
        writeImage("energy.png", 48, 14, 0x404040);
        writeImage("scroll.png", 16, 16, 0x806020);
        writeImage("panel.png", 80, 24, 0x203040);
        writeImage("radar.png", 8 * 6, 6, 0xffffff);
        writeImage("arrow.png", 16, 16, 0xffffff);
        String[] portraits = { "Michael", "jack", "guard", "Aretha" };
        for (int i = 0; i < portraits.length; i++) {
            writeImage(portraits[i] + ".png", 48, 48, 0x808080);
        }

        // Effect meshes from GameWorld.load, drawn at a unit, a cell or a falling shot.
        writeBox("com_T1.lq3d", 12, 12, 80, 92);
        writeBox("com_T2.lq3d", 6, 6, 80, 104);
        writeBox("zdzd.lq3d", 48, 48, 0, 2);
        writeBox("DC.lq3d", 64, 64, 0, 2);
        writeBox("shuij.lq3d", 16, 16, 0, 24);
        // Item meshes for ItemDef paths, one cell (64 units) wide, inset 2 units a side.
        writeBox("box.lq3d", 60, 60, 64);
        writeBox("block.lq3d", 60, 60, 96);
        // Unlike the others, gate.lq3d spans the full 64-unit cell width and is only 8 deep.
        writeBox("gate.lq3d", 64, 8, 96);
        writeBox("plate.lq3d", 48, 48, 4);

        // The uvs in GameCanvas (blockQuad, cornerQuad, lineQuads) reach 127, so the effect
        // texture is 128 texels wide; grey, since it is drawn with modulate blending.
        writeTex("com_effect.tex", 128, 128, 0x808080);
        writeTex("t1.tex", TEX, TEX, 0x6a8a4a);
        writeTex("t2.tex", TEX, TEX, 0x8a6a4a);
        writeTex("t3.tex", TEX, TEX, 0x4a6a8a);

        // One action range is named "sp", covering 0..4.
        writeModel("sp", new String[] { "sp" }, 4);
        // Each character model gets every name in ACTIONS, and so the same frame ranges.
        for (String path : new String[] { "N1/N1", "boss/boss", "N2/N2" }) {
            writeModel(path, ACTIONS, 4);
        }

        // Each name becomes name + ".mid", for example "head.mid".
        for (String name : MUSIC) {
            writeSilentMidi(name + ".mid");
        }
        writeMaps();
    }

    // Item types of every map, in this order (Level.standard).
    static final int HERO = 0, BOX = 1, BLOCK = 2, GUARD = 3, MARKER = 4, BOSS = 5, PLATFORM = 6, POST = 7, HERO_UNHURT = 8;

    // Tile types: 0 floor (a box may enter), 1 closed, 2 water (a box sinks and fills it).
    static final int FLOOR = 0, CLOSED = 1, WATER = 2;

    static void writeMaps() throws IOException {
        prologue("xumu.dxobj");
        // Each builder returns a new Level, so the map is written as soon as it is built.
        push().write("map_0.dxobj");
        climb().write("map_1.dxobj");
        gate().write("map_2.dxobj");
        guard().write("map_3.dxobj");
        // The repeats add the dangers the radar knows. Stage 8: a live wire (kind 17) lies along
        // row 3 over columns 1..3, beside the way; touching it loses the hero.
        Level level = push();
        level.unit(3, 17, new int[] { 1, 1 }, MARKER, 3, 2, 0, 30, 4);
        level.write("map_4.dxobj");
        // Stage 9: a mine (kind 14) walks after the hero from the far corner; the wall stops it.
        level = climb();
        // item() returns the next type index. standard() has already used 0..8, so this mine's
        // type is 9 and it lies outside the HERO..HERO_UNHURT constants.
        int mine = level.item(0, "/res/box.lq3d", 0, 2);
        // The unit starts at row 5, column 0. Its id 3 differs from climb()'s 1, 2, 6 and 8.
        level.unit(3, 14, new int[] { 1 }, mine, 5, 0, 0, 30, 40);
        level.write("map_5.dxobj");
        // Stage 10: a beam (kind 16) across the bridge cell, on for 40 ticks and off for 80.
        level = gate();
        // Id 5 is free in gate(), which uses ids 1, 3, 4 and 8.
        level.unit(5, 16, new int[] { 1, 0, 40, 80 }, MARKER, 2, 3, 0, 30, 4);
        level.write("map_6.dxobj");
        // Stage 12: a turret (kind 15, range 2) faces away from the marked box (variant 1) once it
        // stands beside it: pushed up from (4,4) to (5,4), the box turns it onto the guard. The
        // panel at (1,0) hands the keys to a mine (kind 14, idle) that blows up beside the guard;
        // once the guard is down (phase 1) it only says so, as the mine could never be lost.
        level = guard();
        // guard() also starts from standard(), so this mine type is again index 9.
        mine = level.item(0, "/res/box.lq3d", 0, 2);
        // The new ids 10, 2, 3 and 4 avoid guard()'s own 1, 5, 7, 9 and the exit's 8.
        level.unit(10, 15, new int[] { 2, 1 }, POST, 5, 3, 270, 30, 64);
        level.unit(2, 5, new int[] { 1, 0, 0 }, BOX, 4, 4, 0, 30, 64);
        level.unit(3, 14, new int[] { 0 }, mine, 3, 0, 0, 30, 40);
        // The else branch's op 17 names unit 3, the mine added just above. The op 2 lines carry 39
        // and 38, the two remote-mine lines of TEXTS that follow the entries from 34 up.
        level.unit(4, 0, new int[] { 0, 0, 0 }, POST, 1, 0, 0, 30, 64,
                new Track(3).when(2, new int[] { 5 }).op(2, new int[] { 0, 39 })
                        .orElse(2, new int[] { 0, 38 }).orElse(17, new int[] { 3 }));
        level.write("map_7.dxobj");
        boss("boss.dxobj");
        // The .gch files use the same flag/count/UTF layout as the text table.
        writeLang("1.gch", new String[] { "训练结束。", "真正的任务现在开始：潜入仓库，找到出口。" });
        writeLang("2.gch", new String[] { "仓库的守卫越来越多。", "利用箱子和方块，避开他们的视线。" });
        writeLang("3.gch", new String[] { "所有的线索都指向地下的首领。", "准备好炸弹，最后的战斗开始了。" });
    }

    // An exit marker: the stage ends when the hero steps next to it.
    static void exit(Level level, int row, int col) throws IOException {
        // Every stage's exit is unit id 8; the builders give their other units different ids.
        level.unit(8, 0, new int[] { 0, 0, 0 }, MARKER, row, col, 0, 24, 4, new Track(0).op(19, new int[] { 0 }));
    }

    // Stage 0: a scene runs on arrival (camera move and message), then the hero walks to the exit.
    static void prologue(String name) throws IOException {
        Level level = Level.standard(6, 6);
        // The hero is 32 units across (half 16) and 60 high, and faces 90 degrees. The other
        // stages pass {0, 0, 1} too, except the boss stage.
        level.unit(1, 19, new int[] { 0, 0, 1 }, HERO, 0, 2, 90, 16, 60);
        // Each camera waypoint is seven floats: eye (0, -300, 500), target (0, 0, 0) and 20
        // frames. The op 2 line carries TEXTS entry 34, and op 11 names this marker's own id, 12.
        level.unit(12, 0, new int[] { 0, 0, 0 }, MARKER, 5, 0, 0, 24, 4,
                new Track(1).camera(0, -300, 500, 0, 0, 0, 20).op(2, new int[] { 5, 34 }).op(11, new int[] { 12 }));
        exit(level, 5, 2);
        level.write(name);
    }

    // The far side is only reached over the water, once a box is pushed in.
    static Level push() throws IOException {
        Level level = Level.standard(5, 6);
        // Column 4 is water on all five rows, so the only way to the exit is over water. Tile type
        // 2 takes TILE_FLAGS {1, 5, 12}: a box may enter, the hero may not.
        for (int row = 0; row < 5; row++) level.tiles[row][4] = WATER;
        // The hero (2,1), the box (2,2) and the exit (2,5) share row 2. Pushing the box right goes
        // 2 -> 3 -> 4, and it sinks into the water at (2,4).
        level.unit(1, 19, new int[] { 0, 0, 1 }, HERO, 2, 1, 0, 16, 60);
        level.unit(2, 5, new int[] { 0, 0, 0 }, BOX, 2, 2, 0, 30, 64);
        exit(level, 2, 5);
        return level;
    }

    // A closed column with one block in it: climb on it and step down the other side. An info
    // point stands behind the hero's start.
    static Level climb() throws IOException {
        Level level = Level.standard(6, 6);
        // Every cell of column 3 is closed except row 1, which is left as floor for the block to
        // stand on.
        for (int row = 0; row < 6; row++) level.tiles[row][3] = CLOSED;
        level.tiles[1][3] = FLOOR;
        level.unit(1, 19, new int[] { 0, 0, 1 }, HERO, 1, 1, 0, 16, 60);
        level.unit(2, 0, new int[] { 0, 0, 0 }, BLOCK, 1, 3, 0, 30, 64);
        // The info post's third parameter, 35, matches the climbing-hint entry of TEXTS.
        level.unit(6, 11, new int[] { 1, 0, 35 }, POST, 0, 1, 0, 30, 64);
        exit(level, 4, 4);
        return level;
    }

    // A chasm: the lever (FIRE facing it) slides the bridge (kind 9) from (0,3) into (2,3).
    static Level gate() throws IOException {
        Level level = Level.standard(6, 6);
        // Type -1 means no tile, so write() emits only the short for these cells and no geometry.
        for (int row = 0; row < 6; row++) level.tiles[row][3] = -1;
        level.unit(1, 19, new int[] { 0, 0, 1 }, HERO, 2, 2, 90, 16, 60);
        level.unit(3, 9, new int[] { 0, 2, 3, 0, 3 }, PLATFORM, 0, 3, 0, 30, 40);
        // Op 28 names unit 3, the bridge platform added just above; op 2 then carries TEXTS entry
        // 37.
        level.unit(4, 0, new int[] { 0, 0, 0 }, POST, 3, 2, 0, 30, 64,
                new Track(3).op(28, new int[] { 3 }).op(2, new int[] { 0, 37 }));
        exit(level, 2, 5);
        return level;
    }

    // A guard watches the left side; the way along the bottom row and the right column passes an
    // energy pickup and a man who warns of guards.
    static Level guard() throws IOException {
        Level level = Level.standard(6, 6);
        level.unit(1, 19, new int[] { 0, 0, 1 }, HERO, 0, 0, 90, 16, 60);
        level.unit(5, 21, new int[] { 0, 0, 0 }, GUARD, 5, 1, 270, 16, 60);
        // Op 15 gets three one-row arrays, which writeInts stores as 2 columns by 3 rows. Op 9
        // names this marker's own id, 9.
        level.unit(9, 0, new int[] { 0, 0, 0 }, MARKER, 0, 3, 0, 24, 4,
                new Track(0).op(15, new int[] { 0, 1 }, new int[] { 0, 1 }, new int[] { 0, 1 }).op(9, new int[] { 9 }));
        // Two waypoints of seven floats each, the second reached after 40 frames. Op 11 names this
        // post's own id, 7.
        level.unit(7, 0, new int[] { 0, 0, 0 }, POST, 1, 4, 0, 30, 64,
                new Track(0).camera(0, -300, 500, 0, 0, 0, 20).camera(100, -200, 400, 100, 100, 0, 40)
                        .op(2, new int[] { 2, 36 }).op(11, new int[] { 7 }));
        exit(level, 5, 5);
        return level;
    }

    // The last stage: the boss (kind 18) in a walled corner; its bar empties in five bomb hits
    // ('0' places a bomb, '0' again two cells away sets it off) and its fall ends the game.
    static void boss(String name) throws IOException {
        Level level = Level.standard(6, 6);
        // Closing (0,1) and (1,0) leaves the boss's cell (0,0) reachable only diagonally.
        level.tiles[0][1] = CLOSED;
        level.tiles[1][0] = CLOSED;
        // The only hero that uses HERO_UNHURT and a third parameter of 10 rather than 1.
        level.unit(1, 19, new int[] { 0, 0, 10 }, HERO_UNHURT, 2, 2, 0, 16, 60);
        // The boss's track has the same op 19 as the exit markers, on event 2.
        level.unit(11, 18, new int[] { 1, 0, 0, 0, 0 }, BOSS, 0, 0, 0, 30, 80, new Track(2).op(19, new int[] { 0 }));
        level.write(name);
    }

    private static DataOutputStream open(String name) throws IOException {
        File file = new File(out, name);
        // Creates missing folders such as "N1" for "N1/N1.mesh". The caller owns the stream, and
        // every caller closes it with try-with-resources.
        file.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(file));
    }

    // The ResourceReader layout: flag 1 (strings in UTF), count, strings.
    static void writeLang(String name, String[] lines) throws IOException {
        // The count is a short and writeUTF fails on any line whose encoded form exceeds 65535
        // bytes. Each CJK character takes three bytes.
        try (DataOutputStream d = open(name)) {
            d.writeByte(1);
            d.writeShort(lines.length);
            for (String line : lines) d.writeUTF(line);
        }
    }

    // A plain filled rectangle stands in for the missing art.
    static void writeImage(String name, int width, int height, int rgb) throws IOException {
        // TYPE_INT_RGB has no alpha, so Color(int) drops the high byte of rgb and the image is
        // opaque.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        // ImageIO writes straight to the file and creates no folders, so `out` must already exist.
        ImageIO.write(image, "png", new File(out, name));
    }

    // An axis-aligned box centred on x and y, standing on z = 0.
    static void writeBox(String name, int sx, int sy, int sz) throws IOException {
        writeBox(name, sx, sy, 0, sz);
    }

    // An axis-aligned box centred on x and y from z0 to z1: the top and four sides, each a
    // four-vertex strip of its own so that it gets its own uvs. No bottom.
    static void writeBox(String name, int sx, int sy, int z0, int z1) throws IOException {
        // x and y are half-extents and h is the height: a 60 by 60 box from 0 to 64 gives x = y =
        // 30 and h = 64.
        int x = sx / 2, y = sy / 2, h = z1 - z0;
        // Each face: corner a, then the edges a->b and a->d; b-a cross d-a points out.
        int[][] faces = {
            { -x, -y, z1, sx, 0, 0, 0, sy, 0 },
            { x, -y, z0, 0, sy, 0, 0, 0, h },
            { -x, y, z0, 0, -sy, 0, 0, 0, h },
            { x, y, z0, -sx, 0, 0, 0, 0, h },
            { -x, -y, z0, sx, 0, 0, 0, 0, h },
        };
        short[] positions = new short[faces.length * 12];
        short[] uvs = new short[faces.length * 8];
        short[] normals = new short[faces.length * 12];
        short[][] strips = new short[faces.length][];
        // Corners in strip order a, b, d, c: both triangles then wind counter-clockwise seen
        // from outside (TriMesh flips every second triangle of a strip).
        int[][] corner = { { 0, 0 }, { 1, 0 }, { 0, 1 }, { 1, 1 } };
        for (int f = 0; f < faces.length; f++) {
            int[] e = faces[f];
            // The normal is b x d. For the top face, (sx,0,0) x (0,sy,0) = (0,0,sx*sy), which
            // points up. For the second face, (0,sy,0) x (0,0,h) = (sy*h,0,0), which points +x.
            int nx = e[4] * e[8] - e[5] * e[7], ny = e[5] * e[6] - e[3] * e[8], nz = e[3] * e[7] - e[4] * e[6];
            strips[f] = new short[4];
            for (int k = 0; k < 4; k++) {
                // The vertex index runs f*4 + k, so five faces give 20 vertices. Each position is
                // a + i*b + j*d, with i and j taken from corner[k].
                int v = f * 4 + k, i = corner[k][0], j = corner[k][1];
                for (int c = 0; c < 3; c++) {
                    positions[v * 3 + c] = (short) (e[c] + i * e[3 + c] + j * e[6 + c]);
                }
                // Since every face is axis-aligned, the sign alone gives the unit normal, scaled
                // to 127.
                normals[v * 3] = (short) (127 * Integer.signum(nx));
                normals[v * 3 + 1] = (short) (127 * Integer.signum(ny));
                normals[v * 3 + 2] = (short) (127 * Integer.signum(nz));
                // With TEX 8, corners a, b, d and c get uvs (0,8), (8,8), (0,0) and (8,0), so v
                // falls along the a->d edge.
                uvs[v * 2] = (short) (i * TEX);
                uvs[v * 2 + 1] = (short) ((1 - j) * TEX);
                strips[f][k] = (short) v;
            }
        }
        writeMesh(name, positions, uvs, normals, strips);
    }

    // The TriMesh layout: vertex count; 3 position, 2 uv and 3 normal shorts a vertex, each as a
    // block; face count; each face a triangle strip of at least 3 indices.
    static void writeMesh(String name, short[] positions, short[] uvs, short[] normals, short[][] strips)
            throws IOException {
        try (DataOutputStream d = open(name)) {
            // For the five-face box this is 60/3 = 20. uvs must then hold 40 shorts and normals
            // 60; nothing here checks the lengths.
            d.writeShort(positions.length / 3);
            for (short v : positions) d.writeShort(v);
            for (short v : uvs) d.writeShort(v);
            for (short v : normals) d.writeShort(v);
            d.writeShort(strips.length);
            for (short[] strip : strips) {
                d.writeShort(strip.length);
                for (short v : strip) d.writeShort(v);
            }
        }
    }

    // The TextureData layout with no alpha and a one-colour palette: every pixel is index 0.
    static void writeTex(String name, int width, int height, int rgb) throws IOException {
        try (DataOutputStream d = open(name)) {
            d.writeShort(width);
            d.writeShort(height);
            d.writeByte(0);
            d.writeByte(1);
            d.writeShort(1);
            d.writeInt(rgb);
            // One index byte per pixel, all zero: 8*8 = 64 bytes for t1..t3 and 128*128 = 16384
            // bytes for com_effect.
            d.write(new byte[width * height]);
        }
    }

    // A model for MeshNode and SpriteSheetTable: path.mesh for the stand-in Loader (one node,
    // userID 1), path.lang naming that node "Hero", and path_act.lang giving each action a range
    // of the given number of frames. Width and height 64 make the aspect 1, so Action.scale is 1.
    static void writeModel(String path, String[] actions, int frames) throws IOException {
        // This is the short count and int userIDs that the stub Loader reads back, here a single
        // node with userID 1.
        try (DataOutputStream d = open(path + ".mesh")) {
            d.writeShort(1);
            d.writeInt(1);
        }
        writeLang(path + ".lang", new String[] { "Hero", "1" });
        // Two size lines, then three lines per action: name, left and right. The 24 ACTIONS give 2
        // + 72 = 74 lines.
        String[] lines = new String[2 + actions.length * 3];
        lines[0] = "64";
        lines[1] = "64";
        for (int i = 0; i < actions.length; i++) {
            // Each range starts one past the previous right value. With 4 frames, STAND is 0..4,
            // WALK is 5..9 and the 24th entry, CATCHED, is 115..119.
            int left = i * (frames + 1);
            lines[2 + i * 3] = actions[i];
            lines[3 + i * 3] = String.valueOf(left);
            lines[4 + i * 3] = String.valueOf(left + frames);
        }
        writeLang(path + "_act.lang", lines);
    }

    // A format 0 Standard MIDI File, 96 ticks a quarter: one track with a tempo event, a quarter
    // note's rest and the end of track.
    static void writeSilentMidi(String name) throws IOException {
        byte[] track = {
            0x00, (byte) 0xFF, 0x51, 0x03, 0x07, (byte) 0xA1, 0x20,
            0x60, (byte) 0xFF, 0x2F, 0x00,
        };
        try (DataOutputStream d = open(name)) {
            d.writeBytes("MThd");
            d.writeInt(6);
            d.writeShort(0);
            d.writeShort(1);
            d.writeShort(96);
            d.writeBytes("MTrk");
            // The chunk length counts only the event bytes after it (11 here), not the "MTrk" tag
            // or the length field.
            d.writeInt(track.length);
            d.write(track);
        }
    }

    // ArrayCodec's 2D layout: type, cols, rows, then the values row by row; ints are type 3.
    static void writeInts(DataOutputStream d, int[][] rows) throws IOException {
        d.writeByte(3);
        // Only rows[0].length is stored, so every row must have that many values. For new int[][]
        // { {0, 39} } the output is type 3, cols 2, rows 1, then 0 and 39. Counts over 255 keep
        // only their low byte.
        d.writeByte(rows.length == 0 ? 0 : rows[0].length);
        d.writeByte(rows.length);
        for (int[] row : rows) for (int v : row) d.writeInt(v);
    }

    // ArrayCodec's 1D layout for a boolean array (type 0).
    static void writeFlags(DataOutputStream d, int count, int... set) throws IOException {
        boolean[] flags = new boolean[count];
        // An index at or above count throws ArrayIndexOutOfBoundsException. A repeated index just
        // sets the same flag again.
        for (int i : set) flags[i] = true;
        d.writeByte(0);
        d.writeByte(count);
        for (boolean f : flags) d.writeBoolean(f);
    }

    // One event track of a unit (AnimationData): a camera path and ops run when its conditions
    // hold, and the "else" path and ops when they do not.
    static final class Track {
        final int event;
        final List<float[]> path = new ArrayList<>();
        final List<Object[]> ops = new ArrayList<>(), elseOps = new ArrayList<>(), conditions = new ArrayList<>();

        Track(int event) {
            this.event = event;
        }

        // A camera waypoint: eye, target, time in frames.
        Track camera(float... eyeTargetTime) {
            path.add(eyeTargetTime);
            return this;
        }

        Track op(int code, int[]... args) {
            ops.add(new Object[] { code, args });
            return this;
        }

        Track orElse(int code, int[]... args) {
            elseOps.add(new Object[] { code, args });
            return this;
        }

        Track when(int code, int[]... args) {
            conditions.add(new Object[] { code, args });
            return this;
        }

        /**
         * The three lists are written as ops, else-ops, conditions whatever order the builder
         * methods were chained in. when() in the map code therefore still lands last.
         */
        void write(DataOutputStream d) throws IOException {
            d.writeByte(event);
            d.writeInt(path.size());
            for (float[] point : path) {
                // The number of floats per waypoint is not written, so each must be exactly seven,
                // as every camera() call here passes.
                for (float v : point) d.writeFloat(v);
                d.writeBoolean(false);
            }
            writeOps(d, ops);
            // A zero count is always written between the ops and the else-ops.
            d.writeInt(0);
            writeOps(d, elseOps);
            writeOps(d, conditions);
        }

        private static void writeOps(DataOutputStream d, List<Object[]> list) throws IOException {
            d.writeInt(list.size());
            for (Object[] op : list) {
                // The code was boxed into Object[] by op(), orElse() and when(), hence the cast
                // back. All of an entry's argument arrays go out as one 2D int block.
                d.writeByte((Integer) op[0]);
                writeInts(d, (int[][]) op[1]);
            }
        }
    }

    /**
     * A level in GameWorld.load's layout: flat cells 64 units square, one tile type
     * per cell (-1 for none), the textures t1..t3, item types and units.
     */
    static final class Level {
        static final int CELL = 64;
        final int rows, cols;
        final int[][] tiles;
        final ByteArrayOutputStream items = new ByteArrayOutputStream(), units = new ByteArrayOutputStream();
        int itemCount, unitCount;

        Level(int rows, int cols) {
            this.rows = rows;
            this.cols = cols;
            tiles = new int[rows][cols];
        }

        // A grid of floor with the item types HERO..HERO_UNHURT. Item flags: 0 solid, 2 can be
        // hit, 11 climbable.
        static Level standard(int rows, int cols) throws IOException {
            Level level = new Level(rows, cols);
            // The nine types are added in the order of HERO..HERO_UNHURT, so each constant equals
            // the index item() returns. Reordering these lines would shift every unit's item
            // reference.
            level.item(0, null, 0, 2);
            level.item(0, "/res/box.lq3d", 0);
            level.item(0, "/res/block.lq3d", 0, 11);
            level.item(0, null, 0, 2);
            level.item(0, "/res/plate.lq3d");
            level.item(0, null, 0, 2);
            level.item(0, "/res/box.lq3d");
            level.item(0, "/res/block.lq3d", 0);
            level.item(0, null, 0);
            return level;
        }

        // An item type; the hero's has no model.
        int item(int category, String mesh, int... flags) throws IOException {
            // DataOutputStream has no buffer of its own, so the bytes reach `items` at once; a new
            // wrapper per call needs no flush.
            DataOutputStream d = new DataOutputStream(items);
            d.writeByte(category);
            writeFlags(d, 16, flags);
            // True when there is no mesh. The path is still written, as an empty UTF string in
            // that case.
            d.writeBoolean(mesh == null);
            d.writeByte(0);
            d.writeUTF(mesh == null ? "" : mesh);
            // Returns the index of this type (0 for the first), which unit() takes as its item
            // argument.
            return itemCount++;
        }

        // A unit standing on cell (row, col), facing `facing` degrees, with its bounds, height
        // and tracks.
        void unit(int id, int kind, int[] params, int item, int row, int col, int facing, float half, float height,
                Track... tracks) throws IOException {
            DataOutputStream d = new DataOutputStream(units);
            d.writeInt(id);
            // The track count is a byte, and each track is serialized inline ahead of the kind.
            d.writeByte(tracks.length);
            for (Track track : tracks) track.write(d);
            d.writeByte(kind);
            // The params use the 1D array layout with type code 3 for ints, the same code
            // writeInts uses: type, length, values.
            d.writeByte(3);
            d.writeByte(params.length);
            for (int v : params) d.writeInt(v);
            d.writeShort(item);
            // The bounds are centred on the unit: half 30 gives -30..30 on x and y, then the
            // height.
            for (float v : new float[] { -half, -half, half, half, height }) d.writeFloat(v);
            // For push()'s hero at (2,1) on its 5 by 6 grid, x = -96 and y = 0.
            d.writeFloat(x(col));
            d.writeFloat(y(row));
            d.writeFloat(0);
            d.writeShort(0);
            d.writeShort(0);
            d.writeShort(facing);
            unitCount++;
        }

        float x(int col) {
            // The cell centre, measured from the grid's centre: with 6 columns, column 0 gives 32
            // - 192 = -160 and column 1 gives 96 - 192 = -96.
            return (col + 0.5f) * CELL - cols * CELL / 2f;
        }

        float y(int row) {
            // The same for rows: in a 5-row grid, row 2 gives 160 - 160 = 0, the middle row.
            return (row + 0.5f) * CELL - rows * CELL / 2f;
        }

        // Tile flags: 0 closed, 1 a box may enter, 5 the hero may not enter, 12 water.
        static final int[][] TILE_FLAGS = { { 1 }, { 0 }, { 1, 5, 12 } };

        void write(String name) throws IOException {
            int[][] tileFlags = TILE_FLAGS;
            try (DataOutputStream d = open(name)) {
                // The header is an int 0, then the texture size TEX by TEX and the number of tile
                // types (3).
                d.writeInt(0);
                d.writeShort(TEX);
                d.writeShort(TEX);
                d.writeInt(tileFlags.length);
                for (int[] flags : tileFlags) {
                    d.writeByte(0);
                    writeFlags(d, 16, flags);
                    d.writeByte(1);
                    d.writeShort(1);
                    // Eight fixed floats for each tile type, written the same way for all three.
                    for (float v : new float[] { 0, 0, 0, 1, 1, 0, 1, 1 }) d.writeFloat(v);
                }
                d.writeByte(rows);
                d.writeByte(cols);
                d.writeByte(CELL);
                d.writeByte(CELL);
                // Row-major, one record per cell. On a 6 by 6 grid, cell (0,0) spans -192..-128 on
                // both x and y, at z 0.
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        d.writeShort(tiles[r][c]);
                        // Cells without a tile (type -1) stop after their type short. Every other
                        // cell writes true and its four corners.
                        if (tiles[r][c] < 0) continue;
                        d.writeBoolean(true);
                        float x0 = x(c) - CELL / 2f, y0 = y(r) - CELL / 2f;
                        for (float v : new float[] { x0, y0, 0, x0, y0 + CELL, 0, x0 + CELL, y0, 0, x0 + CELL, y0 + CELL, 0 }) {
                            d.writeFloat(v);
                        }
                    }
                }
                // Floor, water, grey and tile slots, then one texture in each group.
                d.write(new byte[] { 0, 1, 2, 0 });
                d.write(new byte[] { 1, 1, 1 });
                d.writeUTF("/res/t1.tex");
                d.writeUTF("/res/t2.tex");
                d.writeUTF("/res/t3.tex");
                // The counts come from the fields, so only items and units added through item()
                // and unit() are valid in these buffers.
                d.writeInt(itemCount);
                d.write(items.toByteArray());
                d.writeInt(unitCount);
                d.write(units.toByteArray());
            }
        }
    }
}
