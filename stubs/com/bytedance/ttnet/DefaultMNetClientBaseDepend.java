// Stand-in for the TTNet network stack: its config classes and start, no networking.
package com.bytedance.ttnet;

/**
 * Base of what the app hands the stack at start; it adds configs by implementing the I...Depend
 * interfaces.
 */
public class DefaultMNetClientBaseDepend {
}
