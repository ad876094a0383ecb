package com.volcengine.VolcApiEngine.runtime;

import com.volcengine.VolcApiEngine.IEventReceiver;

/**
 * The message client an engine talks through: MessageConsumer under its callers' name.
 */
public class MessageClient extends MessageConsumer {
    public MessageClient(IEventReceiver receiver) {
        super(receiver);
    }
}
