/*
 * Sends events from Java instances back to the event receiver. Both sendEvent overloads encode
 * their arguments with proto, wrap them in an EmitEvent CallParams and pass its JSON to
 * receiver.OnEvent under the name "emitEvent". The receiver and a BeanFactory bound to this sender
 * are fixed at construction and shared with the subclass MessageConsumer.
 */
package com.volcengine.VolcApiEngine.runtime;

import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

public class MessageSender extends MessageBase {
    private static final VolcLogger logger = VolcLogger.getInstance();
    protected final IEventReceiver receiver;
    protected final BeanFactory beanFactory;

    public MessageSender(IEventReceiver receiver) {
        logger.debug("[MessageSender] Initializing with receiver: %s", receiver);
        this.receiver = receiver;
        // The factory is given this sender while the object is still being constructed, before any
        // subclass constructor body runs.
        this.beanFactory = new BeanFactory(this);
    }

    /**
     * Untraced event; with a null receiver it is a logged no-op.
     */
    public void sendEvent(String instanceId, String eventName, Object[] args) {
        if (receiver == null) {
            logger.error("[MessageSender] Cannot send event - receiver is null");
            return;
        }
        logger.debug("[MessageSender] Sending event - instanceId: %s, event: %s", instanceId, eventName);
        Spec.CallParams callParams = Spec.CallParams.EmitEvent(instanceId, eventName, proto.encodeArgs(args, true));
        logger.debug("[MessageSender] Encoded event params: %s", JsonHelper.getJsonString(callParams));
        send(callParams);
    }

    /**
     * Traced variant: the same as above, but EmitEvent also receives traceId and a true flag.
     */
    public void sendEvent(String instanceId, String eventName, Object[] args, String traceId) {
        if (receiver == null) {
            logger.error("[MessageSender] Cannot send event - receiver is null");
            return;
        }
        logger.debug("[MessageSender] Sending traced event - instanceId: %s, event: %s, traceId: %s",
            instanceId, eventName, traceId);
        Spec.CallParams callParams = Spec.CallParams.EmitEvent(instanceId, eventName, proto.encodeArgs(args, true), traceId, true);
        logger.info("[MessageSender] Encoded event params: %s", JsonHelper.getJsonString(callParams));
        send(callParams);
    }

    /**
     * Exceptions from serialization or from the receiver are logged and swallowed, so sending
     * never throws to the caller.
     */
    private void send(Spec.CallParams callParams) {
        try {
            String paramsStr = JsonHelper.getJsonString(callParams);
            logger.info("[MessageSender] Sending message to receiver - params: %s", paramsStr);
            receiver.OnEvent("emitEvent", paramsStr);
        } catch (Exception e) {
            logger.error("[MessageSender] Failed to send message: %s", e.getMessage());
        }
    }
}
