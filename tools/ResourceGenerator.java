import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources under the folder given as the first argument (the default is
 * src/main/resources/res): the text table, placeholder images, meshes, textures, model tables and
 * silent music. It is not part of the game's jar; run it with `java tools/ResourceGenerator.java`.
 */
public final class ResourceGenerator {
    private static File out;

    // GameConfig.texts: 0 title, 1-14 the states' labels, 15-25 menu entries, 30-32 help, 33 about.
    private static final String[] TEXTS = {
        "方块潜行", "关卡", "载入中...", "任务失败", "过关", "重试", "下一关", "原地复活", "无限能量", "开启全部关卡",
        "得分", "能量不足", "无法连接", "未开启", "排行榜", "继续游戏", "声音", "开", "关", "重新开始",
        "帮助", "主菜单", "退出", "开始游戏", "选择关卡", "关于", "", "", "", "",
        "方向键移动，推动箱子，爬上方块。", "5 键行动，0 键放置道具，右软键暂停。",
        "躲开守卫的视线，走到出口即可过关。雷达显示八格之内的守卫。", "一款 3D 解谜潜行游戏。",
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
        out = new File(args.length > 0 ? args[0] : "src/main/resources/res");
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
        writeBox("gate.lq3d", 64, 8, 96);
        writeBox("plate.lq3d", 48, 48, 4);

        // The uvs in GameCanvas (blockQuad, cornerQuad, lineQuads) reach 127, so the effect
        // texture is 128 texels wide; grey, since it is drawn with modulate blending.
        writeTex("com_effect.tex", 128, 128, 0x808080);
        writeTex("t1.tex", TEX, TEX, 0x6a8a4a);
        writeTex("t2.tex", TEX, TEX, 0x8a6a4a);
        writeTex("t3.tex", TEX, TEX, 0x4a6a8a);

        writeModel("sp", new String[] { "sp" }, 4);
        for (String path : new String[] { "N1/N1", "boss/boss", "N2/N2" }) {
            writeModel(path, ACTIONS, 4);
        }

        for (String name : MUSIC) {
            writeSilentMidi(name + ".mid");
        }
    }

    private static DataOutputStream open(String name) throws IOException {
        File file = new File(out, name);
        file.getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(file));
    }

    // The ResourceReader layout: flag 1 (strings in UTF), count, strings.
    static void writeLang(String name, String[] lines) throws IOException {
        try (DataOutputStream d = open(name)) {
            d.writeByte(1);
            d.writeShort(lines.length);
            for (String line : lines) d.writeUTF(line);
        }
    }

    // A plain filled rectangle stands in for the missing art.
    static void writeImage(String name, int width, int height, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        g.dispose();
        ImageIO.write(image, "png", new File(out, name));
    }

    // An axis-aligned box centred on x and y, standing on z = 0.
    static void writeBox(String name, int sx, int sy, int sz) throws IOException {
        writeBox(name, sx, sy, 0, sz);
    }

    // An axis-aligned box centred on x and y from z0 to z1: the top and four sides, each a
    // four-vertex strip of its own so that it gets its own uvs. No bottom.
    static void writeBox(String name, int sx, int sy, int z0, int z1) throws IOException {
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
            int nx = e[4] * e[8] - e[5] * e[7], ny = e[5] * e[6] - e[3] * e[8], nz = e[3] * e[7] - e[4] * e[6];
            strips[f] = new short[4];
            for (int k = 0; k < 4; k++) {
                int v = f * 4 + k, i = corner[k][0], j = corner[k][1];
                for (int c = 0; c < 3; c++) {
                    positions[v * 3 + c] = (short) (e[c] + i * e[3 + c] + j * e[6 + c]);
                }
                normals[v * 3] = (short) (127 * Integer.signum(nx));
                normals[v * 3 + 1] = (short) (127 * Integer.signum(ny));
                normals[v * 3 + 2] = (short) (127 * Integer.signum(nz));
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
            d.write(new byte[width * height]);
        }
    }

    // A model for MeshNode and SpriteSheetTable: path.mesh for the stand-in Loader (one node,
    // userID 1), path.lang naming that node "Hero", and path_act.lang giving each action a range
    // of the given number of frames. Width and height 64 make the aspect 1, so Action.scale is 1.
    static void writeModel(String path, String[] actions, int frames) throws IOException {
        try (DataOutputStream d = open(path + ".mesh")) {
            d.writeShort(1);
            d.writeInt(1);
        }
        writeLang(path + ".lang", new String[] { "Hero", "1" });
        String[] lines = new String[2 + actions.length * 3];
        lines[0] = "64";
        lines[1] = "64";
        for (int i = 0; i < actions.length; i++) {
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
            d.writeInt(track.length);
            d.write(track);
        }
    }
}
