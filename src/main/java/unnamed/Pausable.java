/*
 * Declares a pause and a resume call, with no arguments or results.
 */
package unnamed;

public interface Pausable {

    void pause();

    void resume();
}
