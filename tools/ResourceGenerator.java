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
 * src/main/resources/res): the text table and the placeholder images. It is not part of the
 * game's jar; run it with `java tools/ResourceGenerator.java`.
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
}
