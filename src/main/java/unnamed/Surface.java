/*
 * Abstract render surface holding an optional texture cache and exposing a resource object and an
 * integer mode.
 */
package unnamed;

public abstract class Surface {
    public ObjectCache texture;

    public abstract Object getResource();

    public abstract int getMode();
}
