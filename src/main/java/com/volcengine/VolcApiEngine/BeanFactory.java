/*
 * Maps a base type's name to an implementation class and builds instances of it wired to an event
 * emitter. The static register methods fill one map shared by every factory. createClassImpl later
 * looks up the requested type, builds an EventEmitterImpl from the event names in args[0] and the
 * factory's MessageSender, and passes it to the implementation's constructor.
 */
package com.volcengine.VolcApiEngine;

import com.volcengine.VolcApiEngine.events.EventEmitterImpl;
import com.volcengine.VolcApiEngine.runtime.MessageSender;
import com.volcengine.VolcApiEngine.runtime.Spec;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class BeanFactory {
    public interface EventReceiver {
        EventEmitter ee = null;
    }

    protected static HashMap<String, Class<?>> classImplMap = new HashMap<>();

    public static void register(Class<?> interfaceClass, Class<?> implClass) {
        classImplMap.put(interfaceClass.getName(), implClass);
    }

    /**
     * Keys by the direct superclass, so a class extending Object directly is keyed as
     * java.lang.Object, and a null superclass (interfaces, Object itself, primitives) registers
     * nothing.
     */
    public static void register(Class<?> implClass) {
        Class parentClass = implClass.getSuperclass();
        if (parentClass == null) {
            return;
        }
        classImplMap.put(parentClass.getName(), implClass);
    }

    private final MessageSender client;

    public BeanFactory(MessageSender client){
        this.client = client;
    }

    public boolean contains(Class<?> interfaceClass) {
        return classImplMap.containsKey(interfaceClass.getName());
    }

    /**
     * Returns null both for an unregistered type and for any reflection failure. args[0] must be a
     * list of event-name strings, and a missing or differently typed argument is not caught here.
     */
    public Object createClassImpl(Class<?> interfaceClass, String instanceId, Object[] args) {
        Class implClass = classImplMap.get(interfaceClass.getName());
        if (implClass == null) {
            return null;
        }
        try {
            Constructor constructor = implClass.getConstructor(EventEmitter.class);
            ArrayList<String> list = (ArrayList<String>) args[0];
            String[] eventNames = Arrays.copyOf(list.toArray(), list.toArray().length, String[].class);
            EventEmitter emitter = createEventEmitter(instanceId, eventNames);
            return constructor.newInstance(emitter);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException |
                 InstantiationException e) {
            return null;
        }
    }

    private EventEmitterImpl createEventEmitter(String instanceId, String[] events) {
        return new EventEmitterImpl(client, instanceId, events);
    }

    public interface EventEmitter {
        void sendEvent(String event, Object... args);

        Object sendEventSyncWithResult(String event, Object... args);

        void addVar(Object obj);

        void onResult(String uuid, Spec.Return result);
    }
}
