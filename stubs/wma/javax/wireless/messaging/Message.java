// Stand-in for the WMA (JSR-120) API that no registry serves: only the types the game calls.
package javax.wireless.messaging;

public interface Message {
}
