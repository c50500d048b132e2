/*
 * Plays audio tracks described by a table whose rows give a resource index, a MIME index and a
 * skip flag. It uses either one prefetched `Player` per track or a single `Player` that is closed
 * and rebuilt when the track changes. The constructor picks the mode: multi-player mode loads
 * every track up front, while single mode loads on the first `play`. `play`, `stopTrack`,
 * `releaseTrack` and `loadPlayer` share `currentIndex`, `singleIndex` and the player fields.
 * Exceptions from loading and starting are caught and logged, so a failed load leaves the slot
 * null and later plays of that track return quietly.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 音频播放控制器
 * 管理多首音乐和音效的加载、播放、停止和释放
 */
public final class SoundPlayer {

    /** 音频总开关。false 时阻止 {@link #play(int)} 实际启动音频 */
    public boolean enabled = true;

    /** 当前音轨的资源列表（MIDI/AMR/MMF 等 raw 资源路径） */
    private String[] resourcePaths = null;

    /** 音轨信息表。结构为 {@code [i] = { resourceIndex, mimeTypeIndex, skipFlag }} */
    private int[][] trackTable = null;

    /** 循环标志位数组。true 表示该音轨循环播放 */
    private boolean[] loopFlags = null;

    /** MIME 类型常量表索引：0=audio/midi, 1=audio/amr, 2=audio/mmf, 3=audio/x-wav */
    private static final String[] mimeTypes = {
        "audio/midi",
        "audio/amr",
        "audio/mmf",
        "audio/x-wav"
    };

    /** 多 Player 数组（{@link #singleMode} 为 false 时使用），每轨一个 Player */
    private Player[] players = null;

    /** 单 Player 实例（{@link #singleMode} 为 true 时使用，复用同一 Player 切换音轨） */
    private Player singlePlayer = null;

    /** 单 Player 模式下当前绑定的音轨索引 */
    private int singleIndex;

    /** 单 Player 模式开关。true 时只创建一个 Player 动态切换音源 */
    private boolean singleMode = false;

    /** 当前正在播放的音轨索引。-1 表示无音频在播 */
    public int currentIndex = -1;

    /** 恢复播放标志，{@link #replay()} 时清除 */
    public boolean resumeFlag;

    /** java.lang.System 的 Class 缓存，用于读取资源 */
    public static Class classCache;

    /**
     * 构造函数
     *
     * @param resourcePaths 音轨资源路径数组（MIDI 文件路径）
     * @param trackTable    音轨信息表 {@code [trackIndex] = [resIndex, mimeIndex, skipFlag]}
     * @param loopFlags     循环标志数组
     * @param singleMode    是否单 Player 模式
     */
    public SoundPlayer(String[] resourcePaths, int[][] trackTable, boolean[] loopFlags, boolean singleMode) {
        this.resourcePaths = resourcePaths;
        this.trackTable = trackTable;
        this.loopFlags = loopFlags;
        this.singleMode = singleMode;
        // In single mode nothing is created here; the one `Player` is built on demand inside
        // `play`.
        if (!this.singleMode) {
            initPlayers();
        }
    }

    /** 初始化多 Player 数组，逐轨创建 Player */
    private void initPlayers() {
        try {
            // The array is sized from `trackTable` even when music is off; `loadPlayer` then
            // returns early and leaves every slot null.
            this.players = new Player[this.trackTable.length];
            for (int i = 0; i < this.trackTable.length; i++) {
                loadPlayer(i);
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * 加载指定音轨的 Player
     * 跳过标志为 1 的音轨，从资源包读取音频文件并创建 Player
     *
     * @param trackIndex 音轨索引
     */
    private void loadPlayer(int trackIndex) {
        // With music disabled no `Player` is ever created, whatever `sfxEnabled` says.
        if (!GameConfig.musicEnabled) {
            return;
        }
        InputStream is = null;
        try {
            // A skip flag of 1 means the track never gets a `Player`; `play` and `stopTrack` test
            // the same flag and return early.
            if (trackTable[trackIndex][2] == 1) {
                return;
            }
            // The first call fills the static cache, and later loads reuse that Class to open
            // resources.
            Class cls = classCache != null ? classCache : (classCache = classForName("java.lang.System"));
            is = cls.getResourceAsStream(resourcePaths[trackTable[trackIndex][0]]);
            // A missing resource yields a null stream, which leaves the slot unset without logging
            // anything.
            if (is != null) {
                if (singleMode) {
                    singleIndex = trackIndex;
                    singlePlayer = Manager.createPlayer(is, mimeTypes[trackTable[trackIndex][1]]);
                    // `realize` and then `prefetch` move the `Player` through the states needed
                    // before `start`, so the first `play` does not pay the load cost.
                    singlePlayer.realize();
                    singlePlayer.prefetch();
                } else {
                    players[trackIndex] = Manager.createPlayer(is, mimeTypes[trackTable[trackIndex][1]]);
                    players[trackIndex].realize();
                    players[trackIndex].prefetch();
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        } finally {
            // The finally block runs on every exit, including the skip-flag return, so the stream
            // is always closed once opened.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignore) {}
            }
        }
    }

    /**
     * 开始播放指定音轨
     * 先停止已在播放的音轨，启动目标音轨
     *
     * @param trackIndex 音轨索引
     */
    public final void play(int trackIndex) {
        // This bound uses `loopFlags`, but `trackTable` and `players` are indexed with the same
        // value, so all three are expected to have equal length. A -1 also returns here, so
        // replaying or toggling with no current track does nothing.
        if (trackIndex < 0 || trackIndex >= loopFlags.length) {
            return;
        }
        try {
            // In `setLoopCount`, -1 repeats indefinitely and 1 plays once.
            int loopCount = loopFlags[trackIndex] ? -1 : 1;
            // 循环音轨播放中时不被单次音轨打断
            if (loopCount > 0 && currentIndex >= 0 && loopFlags[currentIndex]) {
                return;
            }
            // While disabled, the request is only recorded, so `toggleEnabled` can start this
            // track when sound is switched back on.
            if (!enabled) {
                currentIndex = trackIndex;
                return;
            }
            if (trackIndex == -1) {
                return;
            }
            if (trackTable[trackIndex][2] == 1) {
                return;
            }
            if (!singleMode) {
                // A slot left null earlier, for example because music was off at construction,
                // gets another load attempt here.
                if (players[trackIndex] == null) {
                    loadPlayer(trackIndex);
                }
                if (players[trackIndex] == null) {
                    return;
                }
                // 停止上一个音轨
                if (trackIndex != currentIndex && currentIndex != -1) {
                    stopTrack(currentIndex);
                }
                // A track that is already running is not restarted; calling `play` for it only
                // updates `currentIndex`.
                if (players[trackIndex].getState() != Player.STARTED) {
                    players[trackIndex].prefetch();
                    // Rewinding ensures a track that was stopped mid-way starts again from the
                    // beginning.
                    if (players[trackIndex].getMediaTime() != 0L) {
                        players[trackIndex].setMediaTime(0L);
                    }
                    players[trackIndex].setLoopCount(loopCount);
                    applyVolume(players[trackIndex]);
                    players[trackIndex].start();
                    System.currentTimeMillis();
                }
            } else {
                // In single mode, a player bound to a different track is deallocated and dropped
                // so that the next step loads the requested one.
                if (singlePlayer != null && singleIndex != trackIndex) {
                    stopTrack(trackIndex);
                    singleIndex = -1;
                    singlePlayer.deallocate();
                    singlePlayer.close();
                    singlePlayer = null;
                }
                if (singlePlayer == null) {
                    loadPlayer(trackIndex);
                } else if (trackIndex != currentIndex && currentIndex != -1) {
                    reloadTrack(trackIndex);
                }
                if (singlePlayer == null) {
                    return;
                }
                if (singlePlayer.getState() != Player.STARTED) {
                    singlePlayer.prefetch();
                    if (singlePlayer.getMediaTime() != 0L) {
                        singlePlayer.setMediaTime(0L);
                    }
                    singlePlayer.setLoopCount(loopCount);
                    applyVolume(singlePlayer);
                    singlePlayer.start();
                    System.currentTimeMillis();
                }
            }
            // This is reached only when the target player exists; the early returns above leave
            // `currentIndex` unchanged, except for the disabled case.
            currentIndex = trackIndex;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * 应用默认音量（50%）到 Player
     *
     * @param player Player 实例
     */
    private static void applyVolume(Player player) {
        VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
        // `VolumeControl` levels run from 0 to 100, so this sets half volume on every start.
        volumeControl.setLevel(50);
    }

    /** 重置播放器：停止当前音轨并清空当前索引 */
    public final void reset() {
        stopCurrent();
        // Clearing the index makes later `replay`, `toggleEnabled` and `restartIfLooping` calls do
        // nothing until a new track is played.
        currentIndex = -1;
    }

    /** 停止当前音轨 */
    public final void stopCurrent() {
        stopTrack(currentIndex);
    }

    /**
     * 停止指定音轨的播放状态
     *
     * @param trackIndex 音轨索引
     */
    private void stopTrack(int trackIndex) {
        try {
            // -1 means no track is current, which is the state after `reset`.
            if (trackIndex == -1) {
                return;
            }
            if (trackTable[trackIndex][2] == 1) {
                return;
            }
            if (singleMode) {
                if (singlePlayer == null) {
                    return;
                }
                // Only a started player is stopped and rewound; it stays prefetched, so a later
                // `play` can start it quickly.
                if (singlePlayer.getState() == Player.STARTED) {
                    singlePlayer.stop();
                    singlePlayer.setMediaTime(0L);
                }
            } else if (players[trackIndex] != null) {
                if (players[trackIndex].getState() == Player.STARTED) {
                    players[trackIndex].stop();
                    players[trackIndex].setMediaTime(0L);
                }
            }
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /**
     * 重新加载指定音轨（单 Player 模式切换音轨时用）
     *
     * @param trackIndex 音轨索引
     */
    private void reloadTrack(int trackIndex) {
        try {
            // Releasing first closes the shared single `Player`, so `loadPlayer` can bind a fresh
            // one to the new track.
            releaseTrack(trackIndex);
            loadPlayer(trackIndex);
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /** 切换音频总开关。关闭时停止当前音轨，开启时恢复播放 */
    public final void toggleEnabled() {
        enabled = !enabled;
        if (!enabled) {
            stopCurrent();
        } else {
            // Re-enabling replays `currentIndex`, which may be a track requested while sound was
            // off.
            play(currentIndex);
        }
    }

    /**
     * 释放指定音轨的 Player 资源
     *
     * @param trackIndex 音轨索引
     */
    private void releaseTrack(int trackIndex) {
        try {
            stopTrack(trackIndex);
            // In multi-player mode only that track's slot is freed; in single mode the shared
            // player is freed whichever index is passed.
            if (!singleMode) {
                if (players[trackIndex] != null) {
                    players[trackIndex].deallocate();
                    players[trackIndex].close();
                    players[trackIndex] = null;
                }
                return;
            } else if (singlePlayer == null) {
                return;
            }
            singleIndex = -1;
            singlePlayer.deallocate();
            singlePlayer.close();
            singlePlayer = null;
        } catch (Exception e) {
            DebugLog.logException(e);
        }
    }

    /** 暂停播放（停止当前音轨，不切换） */
    public final void pause() {
        stopCurrent();
    }

    /**
     * 查询当前音轨是否配置了循环
     *
     * @return true 表示当前音轨循环播放
     */
    public final boolean isCurrentLooping() {
        // `currentIndex` is not cleared when a one-shot track ends, so this reports on the last
        // requested track.
        if (currentIndex != -1 && loopFlags[currentIndex]) {
            return true;
        }
        return false;
    }

    /** 重新播放当前音轨（清除 resumeFlag 后重新 play） */
    public final void replay() {
        // Within this class, `resumeFlag` is only ever cleared here.
        resumeFlag = false;
        play(currentIndex);
    }

    /** 如果当前音轨配置了循环，重新 play 一次 */
    public final void restartIfLooping() {
        if (currentIndex != -1 && loopFlags[currentIndex]) {
            play(currentIndex);
        }
    }

    /**
     * 通过类名获取 Class 对象（XMessage 和 XConnection 返回 null，其余同 Class.forName）
     *
     * @param className 类名
     * @return Class 对象
     * @throws NoClassDefFoundError 类未找到
     */
    private static Class classForName(String className) {
        try {
            // The two listed names yield null and any other name loads normally. A missing class
            // becomes a `NoClassDefFoundError`, which is an Error and so is not caught by the
            // `catch (Exception)` in `loadPlayer`.
            return className.equals("XMessage") || className.equals("XConnection") ? null : Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
