package com.volcengine.VolcApiEngine;

/**
 * Receives the engine's messages for JS, e.g. name "emitEvent" with the event's JSON.
 */
public interface IEventReceiver {
    void OnEvent(String name, String data);
}
