package unnamed;

/**
 * Indexed by Audio's sound index; its length sizes Audio.players.
 */
public interface KeyMap {

    // sound resource id for each sound index, -1 for none:
    // 1 menu music, 2 and 3 race music, 4 music preview, 6 cursor click
    int[] sounds = {-1, 100, 101, 102, 103, -1, 104};
}
