/*
 * Runs incoming call requests, decoded into Spec.CallParams, by reflection against Java classes,
 * instances and variables, and returns encoded results. Both handleApiCall overloads go through
 * callApiImpl, which moves the work to the Android main thread when needed, and then
 * executeApiCall, which dispatches on callType to one implementation per call kind. Raw arguments
 * are decoded by proto and then converted to the declared parameter types by normalizeValue;
 * Bitmap parameters may first be loaded through AssetHelper. The async overload lets
 * implementations queue deferred work on an AsyncExecutionContext, while the sync overload blocks
 * and returns a JSON string. Instance arguments passed to instance calls are recorded as
 * dependencies of the receiving instance.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.IEventReceiver;
import com.volcengine.VolcApiEngine.VolcApiEngine;
import com.volcengine.VolcApiEngine.events.ProxyInvocationHandlerImpl;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;

public class MessageConsumer extends MessageSender {
    private static final VolcLogger logger = VolcLogger.getInstance();
    /**
     * Static, so every consumer shares this main-looper handler; callApiImpl posts main-thread
     * work to it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    
    public MessageConsumer(IEventReceiver receiver) {
        super(receiver);
    }

    /**
     * Async entry point: success and failure both reach the caller as a Spec.Return through
     * callback, never as a thrown exception.
     */
    public void handleApiCall(Spec.CallParams callParams, VolcApiEngine.CallApiCallback callback) {
        logger.debug("[MessageConsumer] Handling API call: %s", callParams.callType);
        AsyncHelper.CallApiResultHandler callResultHandler = new AsyncHelper.CallApiResultHandler() {
            @Override
            public void onResult(Exception e, Object value) {
                if(e != null) {
                    logger.error("[MessageConsumer] API call failed: %s - %s", callParams, e.getMessage());
                    e.printStackTrace();
                    callback.onReturn(Spec.Return.fail(e));
                    return;
                }
                logger.debug("[MessageConsumer] API call succeeded with value: %s", value);
                callback.onReturn(Spec.Return.success(value));
            }
        };
        // The context exists before callApiImpl runs so the implementations can queue tasks on it;
        // execute gets the immediate value, which is null when the real result was deferred to a
        // queued task.
        AsyncHelper.AsyncExecutionContext context = new AsyncHelper.AsyncExecutionContext(callResultHandler);
        try {
            logger.debug("[MessageConsumer] Executing API call: %s", callParams);
            Object value = callApiImpl(callParams, context);
            context.execute(value);
        } catch (Exception err) {
            logger.error("[MessageConsumer] Failed to execute API call: %s - %s", callParams, err.getMessage());
            // Errors thrown before or during dispatch go to the same handler, so the callback sees
            // one failure path whether an error happened at once or later.
            callResultHandler.onResult(err, null);
        }
    }

    /**
     * Sync entry point: passing a null context means no task can be queued, so every branch must
     * produce its value before returning; the Return is serialized to JSON here.
     */
    public String handleApiCall(Spec.CallParams callParams) {
        try {
            logger.debug("[MessageConsumer] Handling sync API call: %s", callParams);
            Object value = callApiImpl(callParams, null);
            return JsonHelper.getJsonString(Spec.Return.success(value));
        } catch (Exception e) {
            logger.error("[MessageConsumer] Sync API call failed: %s - %s", callParams, e.getMessage());
            e.printStackTrace();
            return JsonHelper.getJsonString(Spec.Return.fail(e));
        }
    }

    private Object callApiImpl(Spec.CallParams callParams, AsyncHelper.AsyncExecutionContext context) throws NoSuchFieldException, InvocationTargetException, IllegalAccessException, InstantiationException {
        // Main-thread rule: a service name starting with "$View", or runOnMainThread set to TRUE
        // (null counts as false). When the caller is already on the main thread the call runs
        // inline at the bottom.
        if ((callParams.serviceName.startsWith("$View") || Boolean.TRUE.equals(callParams.runOnMainThread)) && !isMainThread()) {
            if(context != null) {
                // Async path: the whole call becomes one queued task that posts to the main thread
                // and hands its value, or the wrapped failure, to handler.next.
                context.addAsyncTask(handler -> mainHandler.post(() -> {
                    try {
                        Object value = executeApiCall(callParams, context);
                        handler.next(value);
                    } catch (Exception e) {
                        // The failure is passed through next in place of a value, matching how
                        // varGetImpl reports errors.
                        handler.next(new RuntimeException(e));
                    }
                }));
            }else {
                // One-element arrays let the posted lambda hand back a result and an exception,
                // since captured locals must be effectively final.
                Object[] result = new Object[1];
                Exception[] exception = new Exception[1];
                CountDownLatch latch = new CountDownLatch(1);
                mainHandler.post(() -> {
                    try {
                        result[0] = executeApiCall(callParams, context);
                    } catch (Exception e) {
                        exception[0] = e;
                    }finally {
                        // Counting down in finally releases the waiting caller even when
                        // executeApiCall throws.
                        latch.countDown();
                    }
                });
                try {
                    // Blocks the calling thread until the main looper has run the call, so the
                    // main thread must not itself be waiting on this caller.
                    latch.await();
                    if(exception[0] != null) {
                        throw new RuntimeException(exception[0]);
                    }
                    return result[0];
                } catch (InterruptedException e) {
                    throw new RuntimeException("Main thread execution interrupted", e);
                }
            }
            // Reached only from the async branch; the real value arrives later through the queued
            // task.
            return null;
        }
        return executeApiCall(callParams, context);
    }

    private Object executeApiCall(Spec.CallParams callParams, AsyncHelper.AsyncExecutionContext context) throws NoSuchFieldException, InvocationTargetException, IllegalAccessException, InstantiationException {
        String callType = callParams.callType;
        String serviceName = callParams.serviceName;
        String memberName = callParams.memberName;
        String methodName = callParams.methodName;
        String instanceId = callParams._instanceId;
        String traceId = callParams._traceId;
        Object[] args = callParams.args;
        // A missing instance type falls back to AUTOMATIC before it is passed on to
        // newInstanceCallImpl.
        Spec.InstanceType instanceType = callParams._instanceType != null ? 
            callParams._instanceType : Spec.InstanceType.AUTOMATIC;
        
        logger.debug("[MessageConsumer] Processing API call - Type: %s, Service: %s, Method: %s",
            callType, serviceName, methodName);

        
        // A null callType is not checked here; the string switch below throws NullPointerException
        // on it, which both entry points report as a failure.
        if (serviceName == null) {
            logger.error("[MessageConsumer] Service name is null");
            throw new RuntimeException("Invalid service name");
        }
        switch (callType) {
            case "plain_api_call":
                logger.debug("[MessageConsumer] Handling PLAIN_API_CALL: %s.%s", serviceName, methodName);
                return plainApiCallImpl(serviceName, methodName, args, context);
            case "instance_member_get":
                return instanceMemberGetImpl(serviceName, instanceId, memberName);
            case "instance_member_set":
                return instanceMemberSetImpl(serviceName, instanceId, memberName, args);
            case "new_instance":
                logger.debug("[MessageConsumer] Handling NEW_INSTANCE: %s (id: %s)", serviceName, instanceId);
                return newInstanceCallImpl(serviceName, instanceId, args, instanceType, context);
            case "instance_method_invoke":
                logger.debug("[MessageConsumer] Handling INSTANCE_METHOD_CALL: %s.%s", serviceName, methodName);
                return instanceMethodCallImpl(serviceName, instanceId, methodName, args, context);
            case "var_get":
                logger.debug("[MessageConsumer] Handling VAR_GETTER: %s.%s", serviceName, memberName);
                return varGetImpl(memberName, args, context);
            case "instance_event_add":
                return instanceEventAddImpl(serviceName, instanceId, methodName);
            case "instance_event_remove":
                return instanceEventRemoveImpl(serviceName, instanceId, methodName);
            case "instance_event_result":
                // Reads args[0] directly, so an event result request must carry at least one
                // argument.
                return instanceEventResultImpl(serviceName, instanceId, traceId, args[0]);
            case "destroy_instance":
                return destroyInstanceImpl(instanceId);
            // An unknown call type is not an error: the caller gets a success Return with a null
            // value.
            default:
                logger.warn("[MessageConsumer] Unknown call type: %s", callType);
                return null;
        }
    }

    /**
     * Tries the synchronous getVar first and returns its encoded value if it is non-null.
     * Otherwise, with a context, the lookup is retried through the callback form of getVar as a
     * queued task; in the sync call a null variable simply yields null.
     */
    private Object varGetImpl(String varName, Object[] args, AsyncHelper.AsyncExecutionContext context) {
        Object[] decodedArgs = proto.decodeArgs(args).toArray();
        Object result = proto.variableManager.getVar(varName, decodedArgs);
        if(result != null) {
            return proto.encodeArg(result);
        }
        if(context != null) {
            context.addAsyncTask(handler -> proto.variableManager.getVar(varName, decodedArgs, (exception, asyncResult) -> {
                if(exception != null) {
                    handler.next(exception);
                    return;
                }
                handler.next(proto.encodeArg(asyncResult));
            }));
        }
        return null;
    }

    /**
     * Loads the service by fully qualified class name and passes the Class object itself as the
     * receiver, which Method.invoke ignores for static methods.
     */
    private Object plainApiCallImpl(String serviceName, String methodName, Object[] args,AsyncHelper.AsyncExecutionContext context) throws InvocationTargetException, IllegalAccessException {
        Class<?> clss;
        try {
            clss = Class.forName(serviceName);
        } catch (Exception err) {
            // The cause from Class.forName is not attached; only the name appears in the message.
            throw new RuntimeException("invalid class name:" + serviceName);
        }
        Method method = findMethod(clss, methodName, args);
        Object[] normalizedArgs = normalizeArguments(method, args, context);
        Object result = invokeFn(clss, method, normalizedArgs);
        return proto.encodeArg(result);
    }

    /**
     * Creates an instance in one of three ways and registers it under instanceId through
     * proto.encodeInstance with the given instance type.
     */
    private Object newInstanceCallImpl(String serviceName, String instanceId, Object[] args,
                                      Spec.InstanceType instanceType, AsyncHelper.AsyncExecutionContext context) throws InvocationTargetException, IllegalAccessException, InstantiationException {
        Class<?> clss;
        try {
            clss = Class.forName(serviceName);
        } catch (Exception err) {
            throw new RuntimeException("invalid class name:" + serviceName);
        }
        
        // Classes known to beanFactory get decoded arguments without normalizeValue conversion; a
        // null object from the factory becomes an error.
        if (beanFactory.contains(clss)) {
            Object[] decodedArgs = proto.decodeArgs(args).toArray();
            Object obj = beanFactory.createClassImpl(clss, instanceId, decodedArgs);
            if (obj != null) {
                return proto.encodeInstance(obj, instanceId, instanceType);
            }
            throw new RuntimeException("invalid abstract class, can't find implement class=" + serviceName);
        } else if (clss.isInterface()) {
            Object[] decodedArgs = proto.decodeArgs(args).toArray();
            Object proxy = Proxy.newProxyInstance(
                clss.getClassLoader(), new Class<?>[]{clss},
                    new ProxyInvocationHandlerImpl(this, clss, instanceId, decodedArgs));
            return proto.encodeInstance(proxy, instanceId, instanceType);
        } else {
            // Picks a public declared constructor whose parameter count equals args.length; if
            // several match, the last one in getDeclaredConstructors order wins, and that order is
            // not specified. A null args array throws here.
            Constructor<?>[] constructors = clss.getDeclaredConstructors();
            Constructor<?> constructor = null;
            for (Constructor<?> ctor : constructors) {
                int paramCount = ctor.getParameterTypes().length;
                if (Modifier.isPublic(ctor.getModifiers()) && paramCount == args.length) {
                    constructor = ctor;
                }
            }
            if (constructor == null) {
                throw new RuntimeException("invalid class, can't find available constructor" + serviceName);
            }
            // Constructor arguments go through the same conversion as method arguments, including
            // Bitmap loading.
            Object[] normalizedArgs = normalizeArguments(constructor, args, context);
            Object instance = constructor.newInstance(normalizedArgs);
            return proto.encodeInstance(instance, instanceId, instanceType);
        }
    }

    private Object instanceMethodCallImpl(String serviceName, String instanceId, String methodName,
                                         Object[] args, AsyncHelper.AsyncExecutionContext context) throws InvocationTargetException, IllegalAccessException {
        // The instance must already be registered under instanceId; an unknown id fails before any
        // argument is touched.
        Object instance = proto.decodeInstance(instanceId, serviceName);
        if (instance == null) {
            throw new RuntimeException("can't find instance " + instanceId);
        }

        // 添加依赖跟踪
        if (args != null) {
            // Scans the raw, still encoded arguments: a Map with _type "instance" names another
            // instance. For example, calling a method on "a" with the argument
            // {"_type":"instance","_instanceId":"b"} records a dependency from "a" to "b".
            for (Object arg : args) {
                if (arg instanceof Map) {
                    Map<String, Object> argMap = (Map<String, Object>) arg;
                    if ("instance".equals(argMap.get("_type"))) {
                        String argInstanceId = (String) argMap.get("_instanceId");
                        if (argInstanceId != null) {
                            logger.debug("[MessageConsumer] Adding dependency from %s to %s",
                                instanceId, argInstanceId);
                            proto.addDependency(instanceId, argInstanceId);
                        }
                    }
                }
            }
        }

        // The method is looked up on the runtime class of the instance, not on the class named by
        // serviceName.
        Method instanceMethod = findMethod(instance.getClass(), methodName, args);
        Object[] normalizedArgs = normalizeArguments(instanceMethod, args, context);
        // If normalization queued a pending task, such as loading a Bitmap, the invocation is
        // queued behind it. normalizedArgs is the same array the Bitmap callback writes into, so
        // the delayed invocation sees the loaded bitmap instead of the task.
        if(context != null && context.hasPendingTask()) {
            context.addAsyncTask(handler -> {
                Object handlerResult = invokeFn(instance, instanceMethod, normalizedArgs);
                handler.next(proto.encodeArg(handlerResult, false, instanceId));
            });
            return null;
        }
        Object result = invokeFn(instance, instanceMethod, normalizedArgs);
        return proto.encodeArg(result, false, instanceId);
    }

    /**
     * getDeclaredField searches only the runtime class itself, so an inherited field raises
     * NoSuchFieldException. The value is converted to the field's generic type, and setAccessible
     * allows private fields to be written.
     */
    private Object instanceMemberSetImpl(String serviceName, String instanceId, String memberName, Object[] args) throws IllegalAccessException, NoSuchFieldException {
        Object instance = proto.decodeInstance(instanceId, serviceName);
        if (instance == null) {
            throw new RuntimeException("can't find instance " + instanceId);
        }
        Class<?> clazz = instance.getClass();
        Field instanceField = clazz.getDeclaredField(memberName);
        Object normalizedValue = normalizeMemberSetValue(instanceField, args);
        instanceField.setAccessible(true);
        instanceField.set(instance, normalizedValue);

        // 添加依赖跟踪
        if (args != null && args.length > 0) {
            // Only the first argument is checked for an instance reference, recorded the same way
            // as in instanceMethodCallImpl.
            Object value = args[0];
            if (value instanceof Map) {
                Map<String, Object> valueMap = (Map<String, Object>) value;
                if ("instance".equals(valueMap.get("_type"))) {
                    String valueInstanceId = (String) valueMap.get("_instanceId");
                    if (valueInstanceId != null) {
                        logger.debug("[MessageConsumer] Adding property dependency from %s to %s",
                            instanceId, valueInstanceId);
                        proto.addDependency(instanceId, valueInstanceId);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Uses the same field lookup as instanceMemberSetImpl, so only fields declared on the runtime
     * class can be read, private ones included; the value is encoded before it is returned.
     */
    private Object instanceMemberGetImpl(String serviceName, String instanceId, String memberName) throws IllegalAccessException, NoSuchFieldException {
        Object instance = proto.decodeInstance(instanceId, serviceName);
        if (instance == null) {
            throw new RuntimeException("can't find instance " + instanceId);
        }
        Class<?> clazz = instance.getClass();
        Field instanceField = clazz.getDeclaredField(memberName);
        instanceField.setAccessible(true);
        Object value = instanceField.get(instance);
        return proto.encodeArg(value);
    }

    /**
     * Only checks that the instance exists, then returns null.
     */
    private Object instanceEventAddImpl(String serviceName, String instanceId, String eventName) {
        Object instance = proto.decodeInstance(instanceId, serviceName);
        if (instance == null) {
            throw new RuntimeException("can't find instance " + instanceId);
        }
        return null;
    }

    /**
     * Like instanceEventAddImpl, it only checks that the instance exists.
     */
    private Object instanceEventRemoveImpl(String serviceName, String instanceId, String eventName) {
        Object instance = proto.decodeInstance(instanceId, serviceName);
        if (instance == null) {
            throw new RuntimeException("can't find instance " + instanceId);
        }
        return null;
    }

    /**
     * Passes a result, converted by Spec.Return.fromObject and tagged with traceId, to the
     * instance's EventEmitter. For an EventEmitter that is the instance itself; for an
     * EventReceiver it is the public field named "ee".
     */
    private Object instanceEventResultImpl(String serviceName, String instanceId, String traceId, Object argsRawValue) {
        Object instance = proto.decodeInstance(instanceId, serviceName);
        if (instance == null) {
            throw new RuntimeException("can't find instance " + instanceId);
        }
        if (instance instanceof BeanFactory.EventEmitter) {
            ((BeanFactory.EventEmitter) instance).onResult(traceId, Spec.Return.fromObject(argsRawValue));
        } else if (instance instanceof BeanFactory.EventReceiver) {
            try {
                // getField finds only public fields, inherited ones included; a missing or
                // unreadable field fails the call.
                Field eventEmitterField = instance.getClass().getField("ee");
                BeanFactory.EventEmitter eventEmitter = (BeanFactory.EventEmitter) eventEmitterField.get(instance);
                eventEmitter.onResult(traceId, Spec.Return.fromObject(argsRawValue));
            } catch (NoSuchFieldException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        } else {
            // Any other instance type is only logged, and the caller still gets a success with
            // null.
            logger.warn("[MessageConsumer] Instance %s is neither EventEmitter nor EventReceiver", instanceId);
        }
        return null;
    }

    /**
     * Resolves a method in up to three steps. First comes the MethodSignature cache, keyed by
     * class name and method name only. Then declared methods, and finally public methods including
     * inherited ones, are searched by name. A single match is cached; among several overloads the
     * first whose parameter count equals args.length is returned without caching. For example,
     * with foo(int) and foo(int, int) and two arguments, the second is chosen and the search
     * repeats on every call.
     */
    private Method findMethod(Class<?> clss, String methodName, Object[] args) {
        logger.debug("[MessageConsumer] Finding method: %s in class: %s", methodName, clss.getName());

        // Because the cache key ignores arity, a method cached under a name is returned for any
        // argument count on later calls.
        Method method = MethodSignature.findClassMethod(clss.getName(), methodName);
        if (method != null) {
            logger.debug("[MessageConsumer] Found cached method: %s", method);
            return method;
        }

        Method[] methods = clss.getDeclaredMethods();
        ArrayList<Method> suitableMethods = new ArrayList<>();
        for (Method m : methods) {
            if (m.getName().equals(methodName)) {
                suitableMethods.add(m);
            }
        }
        if (suitableMethods.size() == 1) {
            method = suitableMethods.get(0);
            logger.debug("[MessageConsumer] Found single declared method: %s", method);
            MethodSignature.putClassMethod(clss.getName(), methodName, method);
            return method;
        }
        if (suitableMethods.size() > 1) {
            for (Method m : suitableMethods) {
                // getDeclaredMethods returns methods in no specified order, so between overloads
                // of equal arity the choice is not fixed. A null args array throws here when
                // overloads exist.
                if (m.getGenericParameterTypes().length == args.length) {
                    return m;
                }
            }
        }

        // Reached when no declared method matched by name or arity; getMethods adds public methods
        // inherited from superclasses and interfaces.
        methods = clss.getMethods();
        suitableMethods = new ArrayList<>();
        for (Method m : methods) {
            if (m.getName().equals(methodName)) {
                suitableMethods.add(m);
            }
        }
        if (suitableMethods.size() == 1) {
            method = suitableMethods.get(0);
            MethodSignature.putClassMethod(clss.getName(), methodName, method);
            return method;
        }
        if (suitableMethods.size() > 1) {
            for (Method m : suitableMethods) {
                if (m.getGenericParameterTypes().length == args.length) {
                    return m;
                }
            }
        }

        logger.error("[MessageConsumer] Could not find method: %s for class: %s", methodName, clss.getName());
        throw new RuntimeException("Can't find method for class " + clss.getName() + " and method " + methodName);
    }

    /**
     * Synchronized on this consumer, like the Method overload. It decodes the raw arguments and
     * requires at least as many values as parameters; extra values beyond the parameter count stay
     * unconverted in the returned array.
     */
    private synchronized Object[] normalizeArguments(Constructor<?> constructor, Object[] rawArgValues, AsyncHelper.AsyncExecutionContext context) {
        Object[] decodedArgs = proto.decodeArgs(rawArgValues).toArray();
        Type[] methodArgTypes = constructor.getGenericParameterTypes();
        if (decodedArgs.length < methodArgTypes.length) {
            throw new RuntimeException("constructor '" + constructor + "' require " + methodArgTypes.length + " args, but only received " + decodedArgs.length);
        } else {
            return normalizeArgumentsInput(decodedArgs, methodArgTypes, context);
        }
    }

    private synchronized Object[] normalizeArguments(Method method, Object[] rawArgValues, AsyncHelper.AsyncExecutionContext context) {
        Object[] decodedArgs = proto.decodeArgs(rawArgValues).toArray();
        Type[] methodArgTypes = method.getGenericParameterTypes();
        if (decodedArgs.length < methodArgTypes.length) {
            throw new RuntimeException("method '" + method + "' require " + methodArgTypes.length + " args, but only received " + decodedArgs.length);
        } else {
            return normalizeArgumentsInput(decodedArgs, methodArgTypes, context);
        }
    }

    /**
     * Converts each parameter's value in place in decodedArgs and returns that same array. A
     * Bitmap parameter may be resolved through AssetHelper, either by waiting for the load or by
     * queuing it on the context.
     */
    private Object[] normalizeArgumentsInput(Object[] decodedArgs, Type[] methodArgTypes,AsyncHelper.AsyncExecutionContext context) {
        for (int i = 0; i < methodArgTypes.length; i++) {
            Type type = methodArgTypes[i];
            Object arg = decodedArgs[i];
            Class<?> typeClass = Util.getTypeClass(type);
            Object convertedArg = normalizeValue(type, arg);
            if(typeClass != null && typeClass.equals(Bitmap.class)){
                // A null task means the value is not a loadable image resource, and the converted
                // value is kept as it is.
                AssetHelper.BitmapTask task = AssetHelper.tryResolveReactImageResource(convertedArg);
                if(task != null && context == null) {
                    // a sync call has no pending work to wait behind, so it waits for the bitmap here
                    Object[] bitmapBox = new Object[1];
                    CountDownLatch latch = new CountDownLatch(1);
                    // The error argument is not examined; whatever bitmap the callback receives,
                    // possibly null, becomes the argument.
                    task.setCallback((e, bitmap) -> {
                        bitmapBox[0] = bitmap;
                        latch.countDown();
                    });
                    // The callback is set before start, so a load that finishes at once still
                    // counts down the latch.
                    task.start();
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException("Bitmap loading interrupted", e);
                    }
                    convertedArg = bitmapBox[0];
                } else if(task != null) {
                    // the bitmap task stands in for the argument until it delivers the bitmap
                    convertedArg = task;
                    // A copy of i is needed for capture by the lambda; the callback writes the
                    // bitmap into that slot of the array the caller later invokes with.
                    int finalI = i;
                    context.addAsyncTask(handler -> task.setCallback((e, bitmap) -> {
                        decodedArgs[finalI] = bitmap;
                        handler.next(decodedArgs);
                    }));
                    task.start();
                }
            }
            // In the async branch the slot holds the task until the callback replaces it with the
            // bitmap.
            decodedArgs[i] = convertedArg;
        }
        return decodedArgs;
    }

    /**
     * Uses only the first decoded argument, so an empty args list throws here; the value is
     * converted to the field's generic type.
     */
    private Object normalizeMemberSetValue(Field field, Object[] args) {
        Object arg = proto.decodeArgs(args).get(0);
        Type type = field.getGenericType();
        return normalizeValue(type, arg);
    }

    /**
     * Converts a decoded value toward a declared Java type. A null value stays null, and a type
     * with no resolvable class turns any value into null. A value that matches no rule, or whose
     * conversion throws, is returned unchanged.
     */
    private Object normalizeValue(Type type, Object arg) {
        if (arg == null) {
            return null;
        }
        Class<?> typeClass = Util.getTypeClass(type);
        if (typeClass == null) {
            return null;
        }
        
        logger.debug("[MessageConsumer] Normalizing value of type: %s", typeClass.getName());
        
        try {
            // For a parameterized List the declared class is created through its no-arg
            // constructor; an interface such as List fails that and the ArrayList fallback is
            // used. Each element is converted recursively with the element type.
            if (List.class.isAssignableFrom(typeClass) && type instanceof ParameterizedType) {
                logger.debug("[MessageConsumer] Normalizing List type");
                Type subType = ((ParameterizedType) type).getActualTypeArguments()[0];
                List<Object> list = new ArrayList<>();
                try {
                    list = (List<Object>) typeClass.newInstance();
                } catch (IllegalAccessException | InstantiationException e) {
                    // 忽略异常
                }

                List<Object> source = (List<Object>) arg;
                for (int i = 0; i < source.size(); i++) {
                    list.add(normalizeValue(subType, source.get(i)));
                }
                return list;
            } else if (typeClass.isEnum()) {
                // Enums accept a String, decoded by name, or an Integer, decoded by number; other
                // value types fall through to the checks below.
                if (arg instanceof String) {
                    logger.debug("[MessageConsumer] Converting String to Enum: %s", arg);
                    return proto.decodeEnum((Class<? extends Enum>) typeClass, null, (String) arg);
                }
                if (arg instanceof Integer) {
                    logger.debug("[MessageConsumer] Converting Integer to Enum: %s", arg);
                    return proto.decodeEnum((Class<? extends Enum>) typeClass, (Integer) arg, null);
                }
            }
            // Any String whose target class Util.isPrimitiveClass rejects is handed to
            // decodeEnumLikeClass, and that result is returned directly.
            if ((arg instanceof String) && !Util.isPrimitiveClass(typeClass)) {
                return proto.decodeEnumLikeClass(typeClass, (String) arg);
            } else if (typeClass.equals(Float.TYPE)) {
                return Float.parseFloat(arg.toString());
            } else if (typeClass.equals(Double.TYPE)) {
                return Double.parseDouble(arg.toString());
            } else if (typeClass.equals(Long.TYPE)) {
                return Long.parseLong(arg.toString());
            } else if (typeClass.equals(Integer.TYPE)) {
                return Integer.parseInt(arg.toString());
            } else if (typeClass.equals(ByteBuffer.class) && arg instanceof byte[]) {
                return ByteBuffer.wrap((byte[]) arg);
            } else if (Map.class.isAssignableFrom(typeClass) && arg.getClass().equals(JSONObject.class)) {
                try {
                    return JsonHelper.convertToJavaMap((JSONObject) arg, typeClass);
                } catch (JSONException ignored) {
                    // 忽略异常
                }
            }
            if (typeClass.equals(org.json.JSONObject.class) && arg.getClass().equals(JSONObject.class)) {
                try {
                    return JsonHelper.convertToOrgJsonObject((JSONObject) arg);
                } catch (JSONException ignored) {
                    // 忽略异常
                }
            }
            if (typeClass.equals(JSONArray.class) && arg.getClass().equals(com.alibaba.fastjson.JSONArray.class)) {
                try {
                    return JsonHelper.convertToOrgJsonArray((com.alibaba.fastjson.JSONArray) arg);
                } catch (JSONException ignored) {
                    // 忽略异常
                }
            }
            // Array targets are given the result of convertToObjectArrayList for a fastjson array.
            if (typeClass.isArray() && arg.getClass().equals(com.alibaba.fastjson.JSONArray.class)) {
                try {
                    return JsonHelper.convertToObjectArrayList((com.alibaba.fastjson.JSONArray) arg);
                } catch (JSONException ignored) {
                    // 忽略异常
                }
            }
            // Any fastjson JSONObject still left becomes an org.json JSONObject, whatever the
            // declared type.
            if (arg.getClass().equals(JSONObject.class)) {
                try {
                    return JsonHelper.convertToOrgJsonObject((JSONObject) arg);
                } catch (JSONException ignored) {
                    // 忽略异常
                }
            }
        } catch (Exception e) {
            logger.error("[MessageConsumer] Error normalizing value: %s", e.getMessage());
        }
        return arg;
    }

    /**
     * Empty or null argument arrays are passed as a null array, which Method.invoke treats as no
     * arguments.
     */
    public Object invokeFn(Object instance, Method method, Object[] args) throws InvocationTargetException, IllegalAccessException {
        if (args != null && args.length != 0) {
            return method.invoke(instance, args);
        } else {
            return method.invoke(instance, (Object[]) null);
        }
    }

    /**
     * A null id is logged and ignored; otherwise removal is left to proto.destroyInstance and the
     * caller gets null.
     */
    private Object destroyInstanceImpl(String instanceId) {
        logger.debug("[MessageConsumer] Destroying instance: %s", instanceId);
        if (instanceId == null) {
            logger.warn("[MessageConsumer] Attempted to destroy null instanceId");
            return null;
        }
        proto.destroyInstance(instanceId);
        return null;
    }

    /**
     * Compares the current thread with the thread of the main looper.
     */
    private static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
