// Stand-in for the phone's messaging API (JSR 120), which no registry serves: the called types only.
package javax.wireless.messaging;

public interface Message {
}
