package subtitle;

/**
 * A subtitle track the player can switch to.
 */
public interface Track {
  void select();
}
