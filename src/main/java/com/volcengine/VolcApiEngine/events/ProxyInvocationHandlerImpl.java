/*
 * Acts as the InvocationHandler behind a dynamic proxy for a listener type, turning callbacks into
 * events sent through the MessageSender under one instance id. invoke answers hashCode, equals and
 * toString itself and forwards listed void methods whose names start with "on". It runs default
 * methods through a method handle on Android O and later, and otherwise calls the method on an
 * instance made from proxyInterface, falling back to null or a primitive zero. The listen list is
 * fixed at construction, and instance is only assigned there.
 */
package com.volcengine.VolcApiEngine.events;

import android.os.Build;

import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.MessageSender;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProxyInvocationHandlerImpl implements InvocationHandler {
    private static final VolcLogger logger = VolcLogger.getInstance();
    private final String instanceId;
    private final MessageSender msgClient;
    private final List<String> listenEvents;
    private final Class<?> proxyInterface;
    private Object instance;

    public ProxyInvocationHandlerImpl(MessageSender client, Class<?> proxyInterface, String instanceId, Object[] listenEvents) {
        logger.debug("[ProxyInvocationHandler] Initializing with interface: %s, instanceId: %s",
                proxyInterface.getName(), instanceId);
        this.msgClient = client;
        this.proxyInterface = proxyInterface;
        try {
            // Class.newInstance needs an accessible no-argument constructor, and for an interface
            // it throws InstantiationException, leaving instance null so invoke falls back to
            // default values.
            this.instance = proxyInterface.newInstance();
        } catch (IllegalAccessException | java.lang.InstantiationException e) {
            logger.error("[ProxyInvocationHandler] Failed to create instance: %s", e.getMessage());
            e.printStackTrace();
        }
        this.instanceId = instanceId;
        // listenEvents[0] is expected to be a list of event-name strings, and copying into
        // String[] throws ArrayStoreException for any non-string element.
        ArrayList<String> list = (ArrayList<String>) listenEvents[0];
        String[] events = Arrays.copyOf(list.toArray(), list.toArray().length, String[].class);
        this.listenEvents = Arrays.asList(events);
        logger.debug("[ProxyInvocationHandler] Registered events: %s", Arrays.toString(events));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        String fnName = method.getName();
        // Proxies pass null for no-argument methods, and an empty array keeps the logging and
        // invocation below uniform.
        if (args == null) {
            args = new Object[0];
        }
        // Object methods are matched by name only, so any interface method named hashCode, equals
        // or toString is also handled here.
        if (fnName.equals("hashCode")) {
            logger.debug("[ProxyInvocationHandler] Handling hashCode");
            return System.identityHashCode(proxy);
        }
        if (fnName.equals("equals")) {
            logger.debug("[ProxyInvocationHandler] Handling equals");
            return proxy == args[0];
        }
        if (fnName.equals("toString")) {
            logger.debug("[ProxyInvocationHandler] Handling toString");
            return proxyInterface.getName();
        }
        // An event callback returns null whether or not it was forwarded, which is valid because
        // its return type is void.
        if (fnName.startsWith("on") && method.getReturnType() == Void.TYPE) {
            if (listenEvents.contains(fnName)) {
                logger.debug("[ProxyInvocationHandler] Sending event: %s with args: %s",
                        fnName, Arrays.toString(args));
                msgClient.sendEvent(instanceId, fnName, args);
            }
            return null;
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && method.isDefault()) {
                logger.debug("[ProxyInvocationHandler] Handling default method: %s", fnName);
                try {
                    MethodHandles.Lookup lookup = MethodHandles.lookup();
                    // findSpecial with proxyInterface as the special caller selects the
                    // interface's own default body, and bindTo(proxy) makes the proxy its
                    // receiver, so calls it makes to other methods come back through invoke.
                    MethodHandle methodHandle = lookup.findSpecial(
                            proxyInterface,
                            fnName,
                            MethodType.methodType(method.getReturnType(), method.getParameterTypes()),
                            proxyInterface
                    );
                    return methodHandle.bindTo(proxy).invokeWithArguments(args);
                } catch (Throwable e) {
                    logger.error("[ProxyInvocationHandler] Failed to invoke default method: %s", e.getMessage());
                    throw e;
                }
            } else {
                if (instance != null) {
                    try {
                        // An exception from the instance method is logged and swallowed, and the
                        // call then falls through to the default value.
                        return method.invoke(instance, args);
                    } catch (Exception e) {
                        logger.error("[ProxyInvocationHandler] Failed to invoke instance method: %s", e.getMessage());
                    }
                }
                // A primitive return type gets its zero value. Returning null there would make the
                // proxy throw NullPointerException when unboxing.
                if (method.getReturnType().isPrimitive() && method.getReturnType() != Void.TYPE) {
                    logger.debug("[ProxyInvocationHandler] Returning default primitive value for method: %s", fnName);
                    // A one-element array of the return type starts zeroed, so reading slot 0
                    // gives, for example, 0 for int and false for boolean, and void is excluded
                    // because no void array exists.
                    return Array.get(Array.newInstance(method.getReturnType(), 1), 0);
                } else {
                    logger.debug("[ProxyInvocationHandler] Returning null for method: %s", fnName);
                    return null;
                }
            }
        }
    }
}
