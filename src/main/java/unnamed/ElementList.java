/*
 * A Vector in which add and append both insert at index 0 and takeFirst removes from the end, so
 * elements come out in the order they went in.
 */
package unnamed;

import java.util.Vector;

/**
 * A list stored goal-first: new elements go in at the front and takeFirst hands back the one at
 * the back, so a path queued end to start is walked start to end.
 */
public final class ElementList extends Vector {
    public ElementList() {
    }

    public ElementList(final int capacity) {
        super(capacity);
    }

    public final Object takeFirst() {
        final Object last = lastElement();
        // On an empty list lastElement throws NoSuchElementException, so callers check size first.
        removeElementAt(size() - 1);
        return last;
    }

    public final boolean add(final Object element) {
        insertElementAt(element, 0);
        return true;
    }

    public final void append(final Object element) {
        insertElementAt(element, 0);
    }
}
