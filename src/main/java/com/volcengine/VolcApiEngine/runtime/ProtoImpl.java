/*
 * Translates values between Java objects and a serialized call format, and keeps a registry of
 * live objects keyed by generated instance IDs. encodeArg turns outgoing values into plain values,
 * collections, Base64 buffers or instance references, and registers each non-plain object in the
 * two identity maps. decodeArg reverses this: JSON markers carrying "_type" are resolved back to
 * registered objects, variables, enums or bytes. Nested encodes record parent-to-child edges in
 * dependencyGraph, and destroyInstance walks those edges using each instance's AUTOMATIC or MANUAL
 * type to decide which children are released with it. The registry maps are guarded by lock, while
 * destroyedInstanceIds is a static set shared by every ProtoImpl.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.os.Build;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.BeanFactory;
import com.volcengine.VolcApiEngine.VolcApiEnginePool;
import com.volcengine.VolcApiEngine.events.EventEmitterImpl;
import com.volcengine.VolcApiEngine.logger.VolcLogger;
import com.volcengine.VolcApiEngine.runtime.Spec.ArgInstance;
import com.volcengine.VolcApiEngine.runtime.Spec.InstanceType;
import com.volcengine.VolcApiEngine.view.VolcViewManager;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ProtoImpl {
    private static final VolcLogger logger = VolcLogger.getInstance();
    /**
     * Static, so an ID destroyed through one ProtoImpl is reported as destroyed by
     * isInstanceDestroyed and decodeInstance on every other ProtoImpl too.
     */
    private static final Set<String> destroyedInstanceIds = new HashSet<>();
    /**
     * Guards the registry maps and the dependency graph; encodeInstance, decodeInstance,
     * destroyInstance, addDependency and dispose synchronize on it, and Java monitors are
     * reentrant, so destroyInstance can call decodeInstance while holding it.
     */
    private final Object lock = new Object();
    public NativeVariableManager variableManager;
    /**
     * Forward half of the registry; encodeInstance writes it together with instanceMapId and
     * instanceTypes, and destroyInstanceInternal removes from all three, so the maps stay in step.
     */
    public HashMap<String, Object> idMapInstance;
    /**
     * Reverse half, used to reuse an existing ID; being a HashMap it matches by equals/hashCode,
     * so two equal but distinct objects resolve to the same ID.
     */
    public HashMap<Object, String> instanceMapId;
    public SerializeHelper helper;
    private final Map<String, Set<String>> dependencyGraph; // 实例依赖图，key=实例ID，value=依赖当前实例的实例ID列表
    private final Map<String, Spec.InstanceType> instanceTypes; //保存实例的类型

    public ProtoImpl() {
        variableManager = new NativeVariableManager();
        idMapInstance = new HashMap<>();
        instanceMapId = new HashMap<>();
        helper = new SerializeHelper();

        dependencyGraph = new HashMap<>();
        instanceTypes = new HashMap<>();
    }

    /**
     * Encodes each argument independently with no parent ID; a null or empty input yields an empty
     * array rather than null.
     */
    public Object[] encodeArgs(Object[] args, boolean jsonAble) {
        logger.debug("[ProtoImpl] Encoding args with jsonAble: %b", jsonAble);
        if (args == null || args.length == 0) {
            logger.debug("[ProtoImpl] Args is null or empty");
            return new Object[0];
        }

        ArrayList<Object> ans = new ArrayList<>();
        for (Object arg : args) {
            ans.add(encodeArg(arg, jsonAble, null));
        }
        logger.debug("[ProtoImpl] Successfully encoded args: %s", ans);
        return ans.toArray();
    }

    public Object encodeArg(Object arg) {
        return encodeArg(arg, false, null);
    }

    public Object encodeArg(Object arg, boolean jsonAble) {
        return encodeArg(arg, jsonAble, null);
    }

    /**
     * Order of checks matters: boxed scalars, Long, enums, buffers and containers are handled
     * before the JSON and instance branches, so only other objects end up registered in the
     * instance maps.
     */
    public Object encodeArg(Object arg, boolean jsonAble, String parentInstanceId) {
        logger.debug("[ProtoImpl] Encoding arg: %s with jsonAble: %b", arg, jsonAble);
        if (arg == null) {
            logger.debug("[ProtoImpl] Arg is null");
            return null;
        }

        // When no parent is given, an already registered argument acts as its own parent, so
        // objects found inside a registered container get a dependency edge to that container.
        if (parentInstanceId == null) {
            parentInstanceId = instanceMapId.get(arg);
        }

        Class<?> argClass = arg.getClass();
        // Matches exact classes only, so Short, Byte and Character fall through to the later
        // branches.
        if (argClass.equals(String.class) || argClass.equals(Integer.class) || argClass.equals(Float.class)
            || argClass.equals(Double.class) || argClass.equals(Boolean.class)) {
            logger.debug("[ProtoImpl] Arg is primitive type");
            return arg;
        }

        // Sent as a string, so values beyond the range a double represents exactly keep every
        // digit.
        if (argClass.equals(Long.class)) {
            return arg.toString();
        }

        // Only the ordinal is sent; decodeEnum can fall back to the ordinal when the receiver
        // sends the number back.
        if (argClass.isEnum()) {
            return ((Enum<?>) arg).ordinal();
        }

        // Consumes the buffer's remaining bytes, leaving its position at its limit.
        if (ByteBuffer.class.isAssignableFrom(argClass)) {
            return Spec.ArgBuffer.fromBuffer((ByteBuffer) arg);
        }

        // Read through Array so that primitive arrays such as int[] work too.
        if (argClass.isArray()) {
            ArrayList<Object> ans = new ArrayList<>();
            for (int i = 0; i < Array.getLength(arg); i++) {
                ans.add(encodeArg(Array.get(arg, i), jsonAble, parentInstanceId));
            }
            return ans.toArray();
        }

        // Every List becomes a new ArrayList of encoded elements, preserving order and duplicates.
        if (List.class.isAssignableFrom(argClass)) {
            // 需要将list对象创建为java.util.List子类
            List<?> list = (List<?>) arg;
            List<Object> ans = new ArrayList<>();
            for (Object o : list) {
                ans.add(encodeArg(o, jsonAble, parentInstanceId));
            }
            return ans;
        }

        // Any other Collection becomes a HashSet, so elements that encode to equal values
        // collapse; for example two identical strings leave one entry.
        if (Collection.class.isAssignableFrom(argClass)) {
            // 需要将此对象创建为java.util.Set子类
            Collection<?> collection = (Collection<?>) arg;
            Collection<Object> ans = new HashSet<>();
            for (Object o : collection) {
                ans.add(encodeArg(o, jsonAble, parentInstanceId));
            }
            return ans;
        }

        // Only values are encoded; keys are copied as they are.
        if (Map.class.isAssignableFrom(argClass)) {
            Map<?, ?> map = (Map<?, ?>) arg;
            Map<Object, Object> ans = new HashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                ans.put(entry.getKey(), encodeArg(entry.getValue(), jsonAble, parentInstanceId));
            }
            return ans;
        }

        // Enum-like classes are sent as their class name only.
        if (helper.isEnumLikeClass(argClass)) {
            return encodeEnumLikeClass(argClass);
        }

        // Objects accepted by isJsonAble are sent as a JSON snapshot and also registered, so the
        // receiver gets the fields and an ID it can refer back to.
        if (jsonAble && isJsonAble(arg)) {
            try {
                logger.debug("[ProtoImpl] Converting object to JSON");
                JSONObject obj = JsonHelper.toJSONObject(arg);
                Spec.InstanceType instanceType = InstanceType.AUTOMATIC;
                if(arg instanceof Map) {
                    Object instanceTypeObj = ((Map<?, ?>) arg).get("instanceType");
                    if (instanceTypeObj != null) {
                        String type =  instanceTypeObj.toString().toLowerCase();
                        if("manual".equals(type)) {
                            instanceType = InstanceType.MANUAL;
                        }
                    }
                }
                // Registration reuses the existing ID if the object is already known, ignoring the
                // type chosen here.
                ArgInstance argInstance = encodeInstance(arg, instanceType);
                if (parentInstanceId != null) {
                    logger.debug("[ProtoImpl] Adding dependency from %s to %s", parentInstanceId, argInstance._instanceId);
                    addDependency(parentInstanceId, argInstance._instanceId);
                }
                // These two keys let decodeArg recognise the JSON as an instance reference on the
                // way back.
                obj.put("_instanceId", argInstance._instanceId);
                obj.put("_type", argInstance._type);
                return obj;
            } catch (Exception e) {
                logger.error("[ProtoImpl] Exception converting %s to JSON: %s", arg.getClass(), e.getMessage());
            }
        }
        // Reached when the JSON branch is skipped or its conversion throws; the object is then
        // sent as a bare ArgInstance registered as MANUAL.
        ArgInstance argInstance = encodeInstance(arg, InstanceType.MANUAL);
        if (parentInstanceId != null) {
            logger.debug("[ProtoImpl] Adding dependency from %s to %s", parentInstanceId, argInstance._instanceId);
            addDependency(parentInstanceId, argInstance._instanceId);
        }
        return argInstance;
    }

    public Object encodeEnumLikeClass(Class<?> obj) {
        return obj.getName();
    }

    /**
     * Listed classes always qualify; otherwise an already registered object is sent only by
     * reference, and the final test checks the class name text.
     */
    public boolean isJsonAble(Object obj) {
        if(Util.JsonAbleClass.contains(obj.getClass())) {
            return true;
        }

        if(instanceMapId.get(obj) != null) {
            return false;
        }

        // Class.toString gives text such as "class android.widget.TextView", which contains "view"
        // and is therefore sent by reference instead of as JSON.
        return !obj.getClass().toString().toLowerCase().contains("view");
    }

    public ArgInstance encodeInstance(Object o) {
        return encodeInstance(o, Util.uuid(), InstanceType.MANUAL);
    }

    public ArgInstance encodeInstance(Object o, InstanceType instanceType) {
        return encodeInstance(o, Util.uuid(), instanceType);
    }

    /**
     * Atomic lookup-or-insert under lock; if the object is already registered, the supplied
     * instanceId and instanceType are discarded and only a new ArgInstance wrapper with the old ID
     * is returned.
     */
    public ArgInstance encodeInstance(Object o, String instanceId, InstanceType instanceType) {
        synchronized (lock) {
            String existingId = instanceMapId.get(o);
            if (existingId != null) {
                logger.debug("[ProtoImpl] Found existing instance ID: %s", existingId);
                return ArgInstance.fromId(existingId);
            }
            logger.debug("[ProtoImpl] Generated new instance ID: %s, type: %s", instanceId, instanceType);
            idMapInstance.put(instanceId, o);
            instanceMapId.put(o, instanceId);
            instanceTypes.put(instanceId, instanceType);
            ArgInstance arg = new ArgInstance(instanceId);
            logger.debug("[ProtoImpl] Successfully registered instance: %s", instanceId);
            return arg;
        }

    }

    /**
     * Null input yields an empty list; each element is decoded on its own and results keep their
     * positions.
     */
    public ArrayList<Object> decodeArgs(Object[] args) {
        if (args == null) {
            return new ArrayList<>();
        }

        ArrayList<Object> ans = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            Object decoded = decodeArg(arg);
            // Identity comparison: decodeArg returned the same object, so it recognised nothing,
            // and non-primitive leftovers get a second attempt through the engine pool.
            if (decoded == arg && !Util.isPrimitiveValue(arg)) {
                // 未能解码的非基本类型交给引擎池解码
                decoded = VolcApiEnginePool.getInstance().decodeArg(arg, this);
            }
            ans.add(decoded);
        }
        return ans;
    }

    /**
     * Scalars pass through, Doubles are normalised to whole numbers where possible, and JSON
     * markers are dispatched on their "_type" value; anything unrecognised is returned unchanged.
     */
    public Object decodeArg(Object arg) {
        logger.debug("[ProtoImpl] Decoding arg: %s", arg);
        if (arg == null) {
            logger.debug("[ProtoImpl] Arg is null");
            return null;
        }

        if (arg instanceof String) {
            logger.debug("[ProtoImpl] Arg is String");
            return arg;
        }

        if (arg instanceof Boolean) {
            logger.debug("[ProtoImpl] Arg is Boolean");
            return arg;
        }

        // Whole doubles become Integer, so 3.0 becomes 3, or Long past the int range, so a
        // millisecond timestamp keeps its value. longValue() clamps Infinity to Long.MAX_VALUE.
        // NaN fails the comparison and stays a Double.
        if (arg instanceof Double) {
            logger.debug("[ProtoImpl] Arg is Double");
            Double num = (Double) arg;
            if (num == Math.floor(num)) {
                if (num < Integer.MIN_VALUE || num > Integer.MAX_VALUE) {
                    return num.longValue();
                }
                return num.intValue();
            }
            return num;
        }

        if (arg instanceof Number) {
            logger.debug("[ProtoImpl] Arg is Number");
            return arg;
        }

        // Exact class match, so subclasses of JSONObject are returned untouched.
        if (arg.getClass().equals(JSONObject.class)) {
            logger.debug("[ProtoImpl] Arg is JSONObject");
            JSONObject jsonObject = (JSONObject) arg;
            if (jsonObject.containsKey("_type")) {
                String type = jsonObject.getString("_type");
                if (Spec.ARG_TYPE.INSTANCE.equals(type)) {
                    String id = jsonObject.getString("_instanceId");
                    String serviceName = jsonObject.getString("_serviceName");
                    Object ret;
                    if (serviceName != null) {
                        ret = decodeInstance(id, serviceName);
                    } else {
                        ret = decodeInstance(id);
                    }
                    // An unknown, not destroyed ID gives back the original JSON object, so the
                    // caller still receives the marker's data.
                    if (ret == null) {
                        return arg;
                    } else {
                        return ret;
                    }
                } else if (Spec.ARG_TYPE.VARIABLE.equals(type)) {
                    String varName = jsonObject.getString("_varName");
                    return decodeVariable(varName);
                } else if (Spec.ARG_TYPE.ENUM.equals(type)) {
                    String enumName = jsonObject.getString("_enumName");
                    Integer value = jsonObject.getInteger("_value");
                    String name = jsonObject.getString("_name");
                    return decodeEnum(enumName, value, name);
                } else if (Spec.ARG_TYPE.BASE64.equals(type)) {
                    return decodeBase64(jsonObject);
                } else if (Spec.ARG_TYPE.ASSET.equals(type)) {
                    return decodeAsset(jsonObject);
                }
            }
            return arg;
        } else if (arg.getClass().equals(JSONArray.class)) {
            logger.debug("[ProtoImpl] Arg is JSONArray");
            JSONArray jsonArray = (JSONArray) arg;
            return decodeArgs(jsonArray.toArray());
        } else {
            logger.debug("[ProtoImpl] No matching type found, returning original value");
            return arg;
        }
    }

    /**
     * Missing "_value" gives null; otherwise the Base64 text is decoded with Android's DEFAULT
     * flags, which also accept the line breaks that ArgBuffer may produce.
     */
    private Object decodeBase64(JSONObject args) {
        String base64Content = args.getString("_value");
        if(base64Content == null) {
            return null;
        }
        return Base64.decode(base64Content, Base64.DEFAULT);
    }

    /**
     * Throws IllegalStateException for an ID in the static destroyed set; an ID that was never
     * registered simply returns null.
     */
    public Object decodeInstance(String id) {
        synchronized (lock) {
            if (isInstanceDestroyed(id)) {
                logger.error("[ProtoImpl] Attempted to decode a destroyed instance ID: %s", id);
                throw new IllegalStateException("Instance with ID " + id + " has been destroyed.");
            }
            return idMapInstance.get(id);
        }
    }

    /**
     * Looks up the registry first and, for service names starting with "$View", falls back to the
     * view manager; the destroyed check runs only when both lookups found nothing.
     */
    public Object decodeInstance(String id, String serviceName) {
        synchronized (lock) {
            Object ret = idMapInstance.get(id);
            if(ret == null && serviceName != null && serviceName.startsWith("$View")) {
                ret = VolcViewManager.getViewById(id);
            }

            // 检查ID是否已被销毁
            if (ret == null && isInstanceDestroyed(id)) {
                logger.error("[ProtoImpl] Attempted to decode a destroyed instance ID: %s", id);
                throw new IllegalStateException("Instance with ID " + id + " has been destroyed.");
            }
            return ret;
        }
    }

    public Object decodeAsset(JSONObject args) {
        return null;
    }

    /**
     * Unknown variable names resolve to the null default passed here.
     */
    public Object decodeVariable(String varName) {
        return variableManager.getVar(varName, null);
    }

    /**
     * RuntimeExceptions, including the not-an-enum case, pass through unchanged, while checked
     * failures such as ClassNotFoundException are wrapped in a RuntimeException.
     */
    public Enum<?> decodeEnum(String enumName, Integer value, String name) {
        Class<?> clazz;
        try {
            clazz = Class.forName(enumName);
            if (!clazz.isEnum()) {
                throw new RuntimeException("class " + enumName + " is not enum.");
            }
            Class<? extends Enum> enumClass = clazz.asSubclass(Enum.class);
            return decodeEnum(enumClass, value, name);
        } catch (RuntimeException runtimeException){
            throw runtimeException;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Matching order is: name, then the public "value" field, then the ordinal. The ordinal is
     * tried only when no constant's value field matches. For example, with A(value=1) and
     * B(value=0), a value of 0 returns B.
     */
    public Enum<?> decodeEnum(Class<? extends Enum> enumCls, Integer value, String name) {
        try {
            // 优先按name匹配枚举
            if (name != null) {
                try {
                    return Enum.valueOf(enumCls, name);
                } catch (Exception e) {
                    // 如果name不匹配，继续尝试value
                }
            }
            if (value != null) {
                Method valuesMethod = enumCls.getMethod("values");
                Enum<?>[] enumValues = (Enum<?>[]) valuesMethod.invoke(null);
                for (Enum<?> en : enumValues) {
                    try {
                        // getField finds public fields only, and matching uses Integer.equals, so
                        // an int field matches but a long field never does: a constant with value
                        // 5L does not match 5 and falls to the ordinal loop.
                        Field valueField = en.getClass().getField("value");
                        Object enValue = valueField.get(en);
                        if (enValue != null && enValue.equals(value)) {
                            return en;
                        }
                    } catch (Exception e) {
                        // 如果没有value字段或反射失败，跳过
                    }
                }
                for (Enum<?> en : enumValues) {
                    // 如果value字段匹配失败，使用ordinal作为备选方案
                    if (en.ordinal() == value) {
                        return en;
                    }
                }
            }
            // name和value都未匹配，直接抛出异常
            throw new RuntimeException("invalid enum value: " + value + " or " + name);
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * getDeclaredField sees only fields declared on clazz itself, not inherited ones, and no
     * access override is made, so a non-public field fails as IllegalAccessException wrapped in a
     * RuntimeException.
     */
    public Object decodeEnumLikeClass(Class<?> clazz, String fieldName) {
        if (fieldName == null) {
            return null;
        }
        try {
            Field field = clazz.getDeclaredField(fieldName);
            if (!Modifier.isStatic(field.getModifiers())) {
                throw new RuntimeException("class " + clazz.getName() + " Field " + fieldName + " is not static.");
            }
            return field.get(null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException("Field " + fieldName + " not found in " + clazz.getName(), e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Cannot access field " + fieldName + " in " + clazz.getName(), e);
        }
    }

    /**
     * 清零
     */
    public void dispose() {
        logger.debug("[ProtoImpl] Clearing all maps");
        // Also clears the static destroyedInstanceIds, which affects every other ProtoImpl sharing
        // it; afterwards a previously destroyed ID decodes to null instead of throwing.
        synchronized (lock) {
            dependencyGraph.clear();
            instanceTypes.clear();
            idMapInstance.clear();
            instanceMapId.clear();
            destroyedInstanceIds.clear();
        }
        logger.debug("[ProtoImpl] Successfully cleared all data");
    }

    /**
     * Depth-first walk over the parent-to-children edges. The visited set stops cycles and self
     * edges. Children of an AUTOMATIC parent are destroyed only if they are AUTOMATIC too.
     * Children of a MANUAL parent are never destroyed here, but their own chains are still walked.
     * For example, destroying A(AUTOMATIC) with edges A->B(AUTOMATIC) and B->C(MANUAL) removes B
     * and leaves C registered.
     */
    private void cleanupDependencyChain(String instanceId, Set<String> visited) {
        logger.debug("[ProtoImpl] Starting cleanup dependency chain for instance: %s", instanceId);
        if (visited.contains(instanceId)) {
            logger.debug("[ProtoImpl] Instance %s has already visited, skipping", instanceId);
            return;
        }
            
        visited.add(instanceId);
        logger.debug("[ProtoImpl] added instance %s to visited set", instanceId);
        // 获取依赖当前实例的所有实例
        Set<String> dependents = dependencyGraph.get(instanceId);
        if (dependents != null) {
            logger.debug("[ProtoImpl] Found dependencies for instance: %s", instanceId);
            // 判断当前实例的类型
            Spec.InstanceType sourceType = instanceTypes.get(instanceId);
            logger.debug("[ProtoImpl] Instance type: %s", sourceType);
            
            for (String dependentId : dependents) {
                Spec.InstanceType dependentType = instanceTypes.get(dependentId);
                // Children with no recorded type, for example ones already destroyed, are skipped
                // entirely.
                if (dependentType != null) {
                    logger.debug("[ProtoImpl] processing dependency %s of type %s", dependentId, dependentType);
                    // 对于AUTOMATIC类型的实例
                    if (sourceType == InstanceType.AUTOMATIC) {
                        // 比较依赖实例的类型
                        if (dependentType == InstanceType.AUTOMATIC) {
                            // AUTOMATIC-AUTOMATIC：
                            logger.debug("[ProtoImpl] Both source and dependency are AUTOMATIC, cleaning up dependency %s", dependentId);
                            // The child's own subtree is handled before the child is removed, so
                            // its grandchildren are still looked up while it is registered.
                            cleanupDependencyChain(dependentId, visited);
                            destroyInstanceInternal(dependentId);
                        } else {
                            // AUTOMATIC-MANUAL：跳过当前依赖实例的销毁
                            logger.debug("[ProtoImpl] Dependency %s is MANUAL, skipping destruction", dependentId);
                        }
                    } else {
                        // 对于MANUAL类型的实例，只清理依赖关系
                        logger.debug("[ProtoImpl] Source is MANUAL, only cleaning dependency chain for %s", dependentId);
                        // The walk may destroy AUTOMATIC grandchildren under this child, because
                        // the child becomes the source in the recursive call.
                        cleanupDependencyChain(dependentId, visited);
                    }
                } else {
                    logger.debug("[ProtoImpl] Instance type not found for dependency: %s", dependentId);
                }
            }
        } else {
            logger.debug("[ProtoImpl] No dependencies found for instance: %s", instanceId);
        }
        logger.debug("[ProtoImpl] Finished cleanup dependency chain for instance: %s", instanceId);
        // The parent's edge set is dropped after its children are processed, whether or not any of
        // them was destroyed.
        dependencyGraph.remove(instanceId);
    }

    // 通过字段反射清理
    private void cleanupEventReceiver(Object instance) {
        // Only EventReceiver instances are touched; the "ee" field is read reflectively, its
        // emitter is cleaned up if it is an EventEmitterImpl, and then the field is nulled.
        if (instance instanceof BeanFactory.EventReceiver) {
            try {
                // 获取ee字段
                Field eeField = instance.getClass().getField("ee");
                // getField throws NoSuchFieldException rather than returning null, which the catch
                // below turns into a warning.
                if (eeField != null) {
                    BeanFactory.EventEmitter eventEmitter = (BeanFactory.EventEmitter) eeField.get(instance);
                    if (eventEmitter != null) {
                        // 清理事件发射器
                        if (eventEmitter instanceof EventEmitterImpl) {
                            ((EventEmitterImpl) eventEmitter).cleanup();
                        }
                        // 将ee设置为null
                        eeField.set(instance, null);
                    }
                }
            } catch (NoSuchFieldException | IllegalAccessException e) {
                logger.warn("[ProtoImpl] Failed to clean up event emitter: %s", e.getMessage());
            }
        }
    }

    /**
     * Removes the instance from the three registry maps only; it does not add the ID to
     * destroyedInstanceIds or touch dependencyGraph, which cleanupDependencyChain handles.
     */
    private void destroyInstanceInternal(String instanceId) {
        Object instance = idMapInstance.get(instanceId);
        if (instance == null) return;
        
        // 清理EventReceiver的事件发射器
        cleanupEventReceiver(instance);

        // 从映射表中移除
        idMapInstance.remove(instanceId);
        instanceMapId.remove(instance);
        instanceTypes.remove(instanceId);
    }
        
     public void destroyInstance(String instanceId) {
        logger.debug("[ProtoImpl] Destroying instance: %s", instanceId);
        if (instanceId == null) {
            logger.warn("[ProtoImpl] Attempted to destroy null instanceId");
            return;
        }
            
        // decodeInstance throws IllegalStateException for an ID already destroyed, so destroying
        // the same ID twice raises rather than hitting the not-found warning.
        synchronized (lock) {
            // 检查实例是否存在
            Object instance = decodeInstance(instanceId);
            if (instance == null) {
                logger.warn("[ProtoImpl] Instance not found for id: %s", instanceId);
                return;
            }
            
            // 首先清理依赖链
            cleanupDependencyChain(instanceId, new HashSet<>());
            // 销毁主实例
            destroyInstanceInternal(instanceId);
            // 将ID标记为已销毁
            destroyedInstanceIds.add(instanceId);
        }
        logger.debug("[ProtoImpl] Successfully destroyed instance: %s", instanceId);
    }

    // 添加依赖关系
    public void addDependency(String parentId, String childId) {
        // Edges go from parent to child, and the Set makes repeated calls with the same pair a
        // no-op; both branches below have the same effect, with computeIfAbsent used only where
        // the API level allows it.
        synchronized (lock) {
            // 使用 computeIfAbsent 方法简化代码
            Set<String> dependents;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dependents = dependencyGraph.computeIfAbsent(parentId, k -> new HashSet<>());
            } else {
                // Android 7.0 以下版本的兼容实现
                dependents = dependencyGraph.get(parentId);
                if (dependents == null) {
                    dependents = new HashSet<>();
                    dependencyGraph.put(parentId, dependents);
                }
            }
            dependents.add(childId);
            logger.debug("[ProtoImpl] Added dependency: %s -> %s", parentId, childId);
        }
    }

    // 检查ID是否已被销毁
    public static boolean isInstanceDestroyed(String instanceId) {
        // Reads the static set without taking lock.
        return destroyedInstanceIds.contains(instanceId);
    }
}
