/*
 * Empty type; LockMonitor and LockHandlerThread constructors take it, and callers pass null.
 */
package dorrevel.com.locker;

public class DumbClass {
}
