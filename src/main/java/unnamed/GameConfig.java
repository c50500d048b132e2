/*
 * Holds mutable global settings as static fields, and `initialize` loads the localized text table
 * and builds two pairs of parallel key/index arrays for two menus. The length of each menu table
 * depends on `musicEnabled` and `sfxEnabled`, so those flags must be set before `initialize` runs.
 * `texts`, `softKeys`, `softKeyIndexes`, `menuKeys` and `menuIndexes` stay null until `initialize`
 * has run. `initialize` also rewrites `texts` entries 32 and 33 in place, after reading a fresh
 * table each time it is called.
 */
package unnamed;

/**
 * 游戏静态配置中心
 * 持有游戏全局常量和可调配置项，供其他类按需读取
 */
public final class GameConfig {

    /**
     * These defaults are plain public statics; nothing in this file reads or changes them.
     */
    public static int lineSpacing = 35;

    public static int timeoutMs = 2000;

    public static boolean debugEnabled = false;

    public static int startLevel = 0;

    public static int startMode = 0;

    /** 屏幕宽度（默认 240） */
    public static int screenWidth = 240;

    /** 屏幕高度（默认 320） */
    public static int screenHeight = 320;

    // ─────────────────────────────────────────────
    //  音频开关
    // ─────────────────────────────────────────────

    /** 音乐开关（默认开启） */
    public static boolean musicEnabled = true;

    /** 音效开关（默认开启） */
    public static boolean sfxEnabled = true;

    // ─────────────────────────────────────────────
    //  菜单项表
    // ─────────────────────────────────────────────

    /** 文本字符串表，存储从 txt.lang 资源文件读取的本地化文本 */
    public static String[] texts;

    /** 第二组菜单项编号表 */
    public static int[] menuKeys;

    /** 第二组菜单项对应的序号 */
    public static int[] menuIndexes;

    /** 第一组菜单项编号表 */
    public static int[] softKeys;

    /** 第一组菜单项对应的序号 */
    public static int[] softKeyIndexes;

    /**
     * 初始化游戏配置
     * 读取本地化文本文件、构建菜单项表和关于对话框文本
     *
     * @param withExtraItem 是否在第二组菜单中加入额外项
     * @param version      版本号
     */
    public static void initialize(boolean withExtraItem, String version) {
        // 读取本地化文本文件
        texts = ResourceReader.readStringArray("/res/txt.lang");

        // 构建第一组菜单项表
        int entryCount = 5;
        // One audio entry is added if either music or effects is on, so the table has 6 slots
        // instead of 5.
        if (musicEnabled || sfxEnabled) {
            entryCount++;
        }
        softKeys = new int[entryCount];
        softKeyIndexes = new int[entryCount];

        // `slot` counts filled entries, so the later items shift left when the optional audio
        // entry is absent.
        int slot = 0;
        softKeys[0] = 23;
        softKeyIndexes[0] = 0;
        slot++;
        softKeys[1] = 24;
        softKeyIndexes[1] = 1;
        slot++;
        // This must test the same condition as the sizing above, or the writes would not match the
        // array length.
        if (musicEnabled || sfxEnabled) {
            softKeys[2] = 16;
            softKeyIndexes[2] = 2;
            slot++;
        }
        // From here on, slot is 2 without the audio entry and 3 with it, so the last write lands at
        // entryCount-1.
        softKeys[slot] = 20;
        // The index values are fixed per item, not per slot. With audio off, `softKeys` is
        // {23,24,20,25,22} and `softKeyIndexes` is {0,1,3,4,5}, leaving a gap at 2.
        softKeyIndexes[slot] = 3;
        slot++;
        softKeys[slot] = 25;
        softKeyIndexes[slot] = 4;
        slot++;
        softKeys[slot] = 22;
        softKeyIndexes[slot] = 5;

        // 构建第二组菜单项表
        entryCount = 4;
        // The size is 4 plus one for audio plus one for the extra item, so with both present it is
        // 6.
        if (musicEnabled || sfxEnabled) {
            entryCount++;
        }
        if (withExtraItem) {
            entryCount++;
        }
        menuKeys = new int[entryCount];
        menuIndexes = new int[entryCount];

        slot = 0;
        menuKeys[0] = 15;
        menuIndexes[0] = 0;
        slot++;
        // The extra item always takes slot 1, ahead of the audio entry. For example, with the
        // extra item and audio off, `menuKeys` is {15,19,20,21,22} and `menuIndexes` is
        // {0,3,4,5,6}.
        if (withExtraItem) {
            menuKeys[1] = 19;
            menuIndexes[1] = 3;
            slot++;
        }
        if (musicEnabled || sfxEnabled) {
            menuKeys[slot] = 16;
            menuIndexes[slot] = 1;
            slot++;
        }
        menuKeys[slot] = 20;
        menuIndexes[slot] = 4;
        slot++;
        menuKeys[slot] = 21;
        menuIndexes[slot] = 5;
        slot++;
        menuKeys[slot] = 22;
        menuIndexes[slot] = 6;

        // 构建关于对话框文本（索引33）
        StringBuffer aboutBuilder = new StringBuffer(40);
        // The about text wraps `texts[0]` at the top and the original `texts[33]` at the bottom.
        // The loaded table therefore needs at least 34 entries, or this throws.
        aboutBuilder.append('\n');
        aboutBuilder.append(texts[0]);
        aboutBuilder.append('\n');
        aboutBuilder.append('\n');
        aboutBuilder.append("制造商");
        aboutBuilder.append('\n');
        aboutBuilder.append("星河互动工作室 ");
        aboutBuilder.append('\n');
        aboutBuilder.append('\n');
        aboutBuilder.append("技术支持:");
        aboutBuilder.append('\n');
        aboutBuilder.append("www.studio.example");
        aboutBuilder.append('\n');
        aboutBuilder.append("support@studio.example");
        aboutBuilder.append('\n');
        aboutBuilder.append("客服电话:");
        aboutBuilder.append('\n');
        aboutBuilder.append("10000000000");
        aboutBuilder.append('\n');
        aboutBuilder.append("客服邮箱:");
        aboutBuilder.append('\n');
        aboutBuilder.append("service@");
        aboutBuilder.append('\n');
        aboutBuilder.append("studio.example");
        aboutBuilder.append('\n');
        aboutBuilder.append('\n');
        aboutBuilder.append("版本: ");
        // The version string is appended as given; a null becomes the text "null" through
        // `StringBuffer.append`.
        aboutBuilder.append(version);
        aboutBuilder.append('\n');
        aboutBuilder.append('\n');
        aboutBuilder.append(texts[33]);

        texts[33] = null;
        // Entry 33 is replaced by the combined text, so its original content now exists only at
        // the end of that text.
        texts[33] = aboutBuilder.toString();

        // 将索引 30~32 的文本合并到索引 32
        StringBuffer infoBuilder = new StringBuffer(10 + texts[30].length() + texts[31].length() + texts[32].length());
        infoBuilder.append(texts[30]);
        infoBuilder.append('\n');
        infoBuilder.append(texts[31]);
        infoBuilder.append('\n');
        infoBuilder.append('\n');
        infoBuilder.append(texts[32]);

        texts[32] = null;
        texts[32] = infoBuilder.toString();
    }
}
