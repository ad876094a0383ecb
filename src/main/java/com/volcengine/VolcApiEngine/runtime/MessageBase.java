package com.volcengine.VolcApiEngine.runtime;

/**
 * Holds the protocol state (instances, variables) that a message client sends and receives with.
 */
public class MessageBase {
    public final ProtoImpl proto = new ProtoImpl();
}
