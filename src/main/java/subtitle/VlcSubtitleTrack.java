/*
 * A track of a VLC MediaPlayer whose name gets a "* " prefix; select sets the player's SPU track
 * to this track's position.
 */
package subtitle;

import org.videolan.libvlc.MediaPlayer;

public class VlcSubtitleTrack extends SubtitleTrack {
    private MediaPlayer player;

    public VlcSubtitleTrack(int id, String name, int group, int sub_track, MediaPlayer player) {
        super(id, "* " + name, group, sub_track);
        this.player = player;
    }

    @Override
    public void select() {
        player.setSpuTrack(getPosition());
    }
}
