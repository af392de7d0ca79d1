/*
 * Stand-in for the phone's messaging API (JSR 120), which no package registry serves: only what the
 * game calls. On a phone the phone supplies the real one.
 */
package javax.wireless.messaging;

public interface Message {
}
