/*
 * Stand-in for the device's messaging API (JSR-120, javax.wireless.messaging),
 * which no registry serves here: only what CirClient calls.
 */
package javax.wireless.messaging;

public interface Message {
}
