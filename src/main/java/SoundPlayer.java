/*
 * Plays numbered WAV resources with one Player slot per clip. Each play closes that slot's old
 * player and builds a new one from the resource stream. A missing resource, a null player or any
 * thrown error sets unavailable, and from then on every play returns at once. setVolume, pause and
 * stop act on every live slot.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * 声音：count 段声音，第 clip 段是资源 "/sound" + (firstId + clip) + ".wav"（audio/x-wav）。
 * 音乐用 (音乐编号, 1)，音效用 (12, 2)：sound12 未击中，sound13 击中/升级。
 * 设备不能播放时保持无声，不影响游戏。
 */
public final class SoundPlayer {
    private int firstId;
    private Player[] players;
    private boolean unavailable;
    private int volume = 5;

    public SoundPlayer(int firstId, int count) {
        this.firstId = firstId;
        players = new Player[count];
    }

    /** loops：-1 无限循环，1 播放一次。每次从头播放。 */
    public void play(int clip, int loops) {
        // A clip index outside the slot array is ignored instead of throwing.
        if (unavailable || clip < 0 || clip >= players.length) {
            return;
        }
        // Closing first makes a clip restart from the beginning and keeps a slot from holding two
        // players.
        close(clip);
        try {
            InputStream in = getClass().getResourceAsStream(new StringBuffer("/sound").append(firstId + clip).append(".wav").toString());
            if (in == null) {
                unavailable = true;
                return;
            }
            Player player = Manager.createPlayer(in, "audio/x-wav");
            if (player == null) {
                unavailable = true;
                return;
            }
            players[clip] = player;
            player.realize();
            applyVolume(player);
            // A loop count of 1 is the Player default, so only other counts, such as -1 for
            // endless play, need to be set.
            if (loops != 1) {
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Throwable e) {
            unavailable = true;
            close(clip);
        }
    }

    /** level：0..10 */
    public void setVolume(int level) {
        volume = level;
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                applyVolume(players[i]);
            }
        }
    }

    private void applyVolume(Player player) {
        try {
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                // Maps levels 0 to 10 onto the control's 0 to 100 scale, so level 5 becomes 50.
                control.setLevel(volume * 10);
            }
        } catch (Throwable e) {
        }
    }

    public void pause() {
        for (int i = 0; i < players.length; i++) {
            if (players[i] != null) {
                try {
                    players[i].stop();
                } catch (Throwable e) {
                }
            }
        }
    }

    public void stop() {
        for (int i = 0; i < players.length; i++) {
            close(i);
        }
    }

    public void close() {
        stop();
    }

    /**
     * Setting the slot to null makes play and the loops skip it later.
     */
    private void close(int clip) {
        if (players[clip] != null) {
            try {
                players[clip].close();
            } catch (Throwable e) {
            }
            players[clip] = null;
        }
    }
}
