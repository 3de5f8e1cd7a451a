/*
 * Declares one call, initGameState, taking and returning nothing.
 */
package unnamed;

public interface Resettable {

    void initGameState();
}
