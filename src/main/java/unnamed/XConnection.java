/*
 * A Connection whose close does nothing, so callers can close it like any other connection.
 */
package unnamed;

import javax.microedition.io.Connection;

// The connection handed out for "sms" addresses, which carry no HTTP request.
public final class XConnection implements Connection {
    public final void close() {
    }
}
