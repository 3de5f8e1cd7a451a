package unnamed;

/**
 * Entries of -1 mark high bytes that have no model file.
 */
public interface ButtonMap {

    // model file id for each high byte of a node id (see RaceScreen.classifyPart)
    int[] modelFiles = {-1, 58, 64, -1, -1, 49};
}
