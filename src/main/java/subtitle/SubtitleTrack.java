/*
 * Base for subtitle tracks, holding an id, display name, group and position fixed at construction,
 * while subclasses supply select from Track.
 */
package subtitle;

public abstract class SubtitleTrack implements Track {
    private int id;
    private int position;
    private String name;
    private int group;

    /**
     * Package-private, so subclasses must live in this package.
     */
    SubtitleTrack(int id, String name, int group, int position) {
        this.id = id;
        this.position = position;
        this.name = name;
        this.group = group;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public int getGroup() {
        return group;
    }

    public int getId() {
        return id;
    }
}
