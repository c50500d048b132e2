// Stand-in for the WMA (JSR-120) API, with only the members an SMS sender calls; no transport is rebuilt.
package javax.wireless.messaging;

public interface Message
{
    void setAddress(String address);
}
