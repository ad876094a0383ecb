/*
 * Forwards events from a native object to the MessageSender, tagged with the instance id, but only
 * for event names listed at construction. sendEvent is fire-and-forget, while
 * sendEventSyncWithResult parks the calling thread until onResult delivers the reply carrying the
 * same generated uuid. The pending-result map is the state shared between those two sides, and
 * cleanup empties it.
 */
package com.volcengine.VolcApiEngine.events;

import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.MessageSender;
import com.volcengine.VolcApiEngine.runtime.Spec;
import com.volcengine.VolcApiEngine.runtime.Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class EventEmitterImpl implements BeanFactory.EventEmitter {
    private static final VolcLogger logger = VolcLogger.getInstance();
    public final String TAG = "EventEmitterImpl";
    private final String instanceId;
    private final MessageSender client;
    private final List<String> listenEvents;
    // Sync events add entries on their own threads while onResult removes them on another.
    private final Map<String, Result> resultHashMap = Collections.synchronizedMap(new HashMap<>());

    public EventEmitterImpl(MessageSender client, String instanceId, String[] events) {
        this.client = client;
        this.instanceId = instanceId;
        // Arrays.asList gives a fixed-size view of the array, so the listened events cannot change
        // after construction.
        this.listenEvents = Arrays.asList(events);
    }

    @Override
    public void sendEvent(String event, Object... args) {
        if (listenEvents.contains(event)) {
            logger.debug("Sending event: %s with args: %s", event, Arrays.toString(args));
            client.sendEvent(instanceId, event, args);
        } else {
            logger.debug("Event %s is not in listen events list", event);
        }
    }

    @Override
    public Object sendEventSyncWithResult(String event, Object... args) {
        if (!listenEvents.contains(event)) {
            logger.debug("Event %s is not in listen events list", event);
            return null;
        }
        CountDownLatch countDownLatch = new CountDownLatch(1);
        // A one-slot array lets the anonymous Result write a value back, since captured locals
        // must be effectively final.
        Object[] resultBox = new Object[1];
        // Generate UUID for result callback
        String uuid = Util.uuid();
        Result eventResult = new Result() {
            @Override
            public void success(Object obj) {
                logger.info("Event %s completed successfully with result: %s", event, obj);
                resultBox[0] = obj;
                countDownLatch.countDown();
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                logger.error("Event %s failed. Code: %s, Message: %s, Details: %s",
                        event, errorCode, errorMessage, errorDetails);
                countDownLatch.countDown();
            }

            @Override
            public void notImplemented() {
                logger.warn("Event %s not implemented", event);
                countDownLatch.countDown();
            }
        };

        // The entry is stored before the event is sent so that a reply arriving immediately still
        // finds it.
        resultHashMap.put(uuid, eventResult);
        client.sendEvent(instanceId, event, args, uuid);
        try {
            // Waits with no timeout, and apart from interruption only an onResult with this uuid
            // releases it.
            countDownLatch.await();
        } catch (InterruptedException e) {
            logger.error("Event %s interrupted: %s", event, e.getMessage());
            return null;
        }
        return resultBox[0];
    }

    @Override
    public void addVar(Object obj) {
        client.proto.encodeInstance(obj);
    }

    @Override
    public void onResult(String uuid, Spec.Return result) {
        Result eventResult = resultHashMap.get(uuid);
        if (eventResult != null) {
            // Each pending result is handled only once
            resultHashMap.remove(uuid);

            switch (result.status) {
                case "failed":
                    // Error code and message are left empty, and the reply's msg is passed as the
                    // details.
                    eventResult.error("", "", result.msg);
                    break;
                case "success":
                    eventResult.success(result.msg);
                    break;
                case "not_implemented":
                    eventResult.notImplemented();
                    break;
                // An unknown status has already removed the entry but calls no Result method, so a
                // thread waiting on it is not released.
                default:
            }
        }
    }

    public void cleanup() {
        logger.debug("[EventEmitterImpl] Cleaning up event emitter resources");
        // Threads still waiting are not counted down, and their entries are dropped, so later
        // replies for them are ignored.
        resultHashMap.clear();
    }

    interface Result {
        void error(String errorCode, String errorMessage, Object errorDetails);

        void success(Object result);

        void notImplemented();
    }
}
