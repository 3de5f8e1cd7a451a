/*
 * Lends int arrays and takes them back newest first, so obtain and release calls must nest like a
 * stack.
 */
package unnamed;

import java.util.Vector;

// shared int arrays, handed out and given back in stack order
public final class IntPool {

    private static final IntPool shared = new IntPool();
    private final Vector free = new Vector();
    private final Vector used = new Vector();

    public static IntPool getShared() {
        return shared;
    }

    public int[] obtain(int n) {
        int[] result = null;
        for (int i = free.size() - 1; i >= 0 && result == null; i--) {
            int[] a = (int[]) free.elementAt(i);
            // The newest free array at least n long is reused, so a result may be longer than n
            // and still hold old values.
            if (a.length >= n) {
                free.removeElementAt(i);
                result = a;
            }
        }
        if (result == null)
            result = new int[n];
        used.addElement(result);
        return result;
    }

    public void release() {
        int last = used.size() - 1;
        free.addElement(used.elementAt(last));
        used.removeElementAt(last);
    }
}
