/*
 * Defines the wire vocabulary shared by the runtime: string constants for argument markers, call
 * kinds and result statuses, plus the small classes that carry them. CallParams is built from an
 * incoming map or for event emission, Return wraps a call's outcome for JSON serialization, and
 * ArgCallback, ArgInstance and ArgBuffer are outgoing markers whose public "_type" field lets the
 * other side recognise them. InstanceType tells ProtoImpl whether an instance is released together
 * with its parent.
 */
package com.volcengine.VolcApiEngine.runtime;

import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.volcengine.VolcApiEngine.logger.VolcLogger;

import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.List;
import java.util.Map;

public class Spec {

    private static final VolcLogger logger = VolcLogger.getInstance();

    /**
     * Values of the "_type" key; ProtoImpl.decodeArg compares against these and the Arg* classes
     * below emit them.
     */
    public static class ARG_TYPE {
        public static final String INSTANCE = "instance";
        public static final String CALLBACK = "callback";
        public static final String VARIABLE = "variable";
        public static final String ENUM = "enum";
        public static final String BASE64 = "base64";
        public static final String ASSET = "asset";
    }

    /**
     * Values of callType naming which runtime operation a CallParams requests.
     */
    public static class CALL_TYPE {
        public static final String NEW_INSTANCE = "new_instance";
        public static final String INSTANCE_METHOD_CALL = "instance_method_invoke";
        public static final String INSTANCE_MEMBER_SET = "instance_member_set";
        public static final String INSTANCE_MEMBER_GET = "instance_member_get";
        public static final String INSTANCE_EVENT_ADD = "instance_event_add";
        public static final String INSTANCE_EVENT_REMOVE = "instance_event_remove";
        public static final String INSTANCE_EVENT_EMIT = "instance_event_emit";
        public static final String INSTANCE_EVENT_RESULT = "instance_event_result";
        public static final String VAR_GETTER = "var_get";
        public static final String PLAIN_API_CALL = "plain_api_call";
        public static final String DESTROY_INSTANCE = "destroy_instance";
    }

    /**
     * Values of Return.status.
     */
    public static class API_CALL_STATUS {
        public static final String SUCCESS = "success";
        public static final String FAILED = "failed";
        public static final String NOT_IMPLEMENTED = "not_implemented";
    }

    /**
     * Fields prefixed with "_" are filled from map keys without the prefix, for example
     * "instanceId" into _instanceId.
     */
    static public class CallParams {
        public String callType;

        public Object[] args;

        public String _instanceId;

        public InstanceType _instanceType;

        public String serviceName;

        public String methodName;

        public String memberName;

        public String _traceId;

        public Boolean waitResult;

        public Boolean runOnMainThread;

        // 从Map对象构造CallParams
        public static CallParams fromMap(Map<String, Object> map) {
            // Each value is cast directly, so a value of the wrong type throws ClassCastException,
            // and a missing "args" entry throws NullPointerException at toArray.
            CallParams callParams = new CallParams();

            callParams.callType = (String) map.get("callType");
            List<?> argsList = (List<?>) map.get("args");
            callParams.args = argsList.toArray();
            callParams.serviceName = (String) map.get("serviceName");
            callParams.methodName = (String) map.get("methodName");
            callParams.memberName = (String) map.get("memberName");
            callParams._instanceId = (String) map.get("instanceId");
            callParams._traceId = (String) map.get("traceId");
            callParams.waitResult = (Boolean) map.get("waitResult");
            callParams.runOnMainThread = (Boolean) map.get("runOnMainThread");

            // Case-insensitive: "Manual" or "MANUAL" give MANUAL, and any other value, or no value
            // at all, gives AUTOMATIC.
            Object instanceType = map.get("instanceType");
            if(instanceType != null) {
                String type = instanceType.toString().toLowerCase();
                if ("manual".equals(type)) {
                    callParams._instanceType = InstanceType.MANUAL;
                } else {
                    callParams._instanceType = InstanceType.AUTOMATIC;
                }
            } else {
                callParams._instanceType = InstanceType.AUTOMATIC;
            }

            return callParams;
        }

        /**
         * Uses an empty trace ID and does not wait for a result.
         */
        public static CallParams EmitEvent(String instanceId, String serviceName, Object[] args) {
            logger.debug("[CallParams] Creating EmitEvent params for instance: %s, service: %s", instanceId, serviceName);
            return EmitEvent(instanceId, serviceName, args, "", false);
        }

        /**
         * _instanceType and runOnMainThread stay null because this path does not set them.
         */
        public static CallParams EmitEvent(String instanceId, String serviceName, Object[] args, String traceId, Boolean waitResult) {
            logger.debug("[CallParams] Creating EmitEvent params with traceId: %s, waitResult: %b", traceId, waitResult);
            CallParams params = new CallParams();
            params.callType = CALL_TYPE.INSTANCE_EVENT_EMIT;
            params._instanceId = instanceId;
            params.serviceName = serviceName;
            params.args = args;
            params._traceId = traceId;
            params.waitResult = waitResult;
            return params;
        }

        @Override
        public String toString() {
            // Also logs the text each time it is called.
            String ans = "call callType=" + callType + " serviceName=" + serviceName + " methodName=" + methodName + " memberName=" + memberName;
            logger.debug("[CallParams] %s", ans);
            return ans;
        }
    }

    public static class Return {
        public String status;
        public Object msg;

        public Return() {}

        /**
         * A JSONObject is read as an already shaped result, and status is null if it lacks that
         * key; any other object is treated as a successful payload.
         */
        public static Return fromObject(Object o) {
            logger.debug("[Return] Creating return from object: %s", o);
            Return ret = new Return();
            if (o instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) o;
                ret.msg = jsonObject.get("msg");
                ret.status = jsonObject.getString("status");
            } else {
                ret.msg = o;
                ret.status = API_CALL_STATUS.SUCCESS;
            }
            return ret;
        }

        public static Return success(Object msg) {
            logger.debug("[Return] Creating success return with message: %s", msg);
            Return ret = new Return();
            ret.status = API_CALL_STATUS.SUCCESS;
            ret.msg = msg;
            return ret;
        }

        public static Return fail(String msg) {
            logger.error("[Return] Creating fail return with message: %s", msg);
            Return ret = new Return();
            ret.status = API_CALL_STATUS.FAILED;
            ret.msg = msg;
            return ret;
        }

        /**
         * The message becomes "error:" followed by the exception message, so an exception with no
         * message gives "error:null".
         */
        public static Return fail(Exception e) {
            logger.error("[Return] Creating fail return from exception: %s", e.getMessage());
            Return ret = new Return();
            ret.status = API_CALL_STATUS.FAILED;
            ret.msg = "error:" + e.getMessage();
            return ret;
        }

        public String toJsonString() {
            String jsonString = JsonHelper.getJsonString(this);
            logger.debug("[Return] Converting to JSON string: %s", jsonString);
            return jsonString;
        }
    }

    /**
     * Outgoing marker carrying a callback ID; _type is fixed so serialization always includes it.
     */
    public static class ArgCallback {
        public final String _type = ARG_TYPE.CALLBACK;
        public final String _callbackId;

        public ArgCallback(String id) {
            this._callbackId = id;
        }
    }

    /**
     * Reference to a registered object; produced by ProtoImpl.encodeInstance and recognised on the
     * way back by its "_type" of "instance".
     */
    public static class ArgInstance {
        public final String _type = ARG_TYPE.INSTANCE;
        public final String _instanceId;

        public ArgInstance(String id) {
            this._instanceId = id;
            logger.debug("[ArgInstance] Created new instance with ID: %s", id);
        }

        /**
         * Package-private, used when an object is already registered, so no new ID is created.
         */
        static ArgInstance fromId(String id) {
            logger.debug("[ArgInstance] Creating instance from ID: %s", id);
            return new ArgInstance(id);
        }


    }

    /**
     * Carries bytes as Base64 text under the "base64" type, which ProtoImpl.decodeBase64 turns
     * back into a byte array.
     */
    public static class ArgBuffer {
        public final String _type = ARG_TYPE.BASE64;
        public final String _value;

        public ArgBuffer(String bytes) {
            _value = bytes;
            logger.debug("[ArgBuffer] Created new buffer with Base64 string");
        }

        static ArgBuffer fromBuffer(ByteBuffer buffer) {
            logger.debug("[ArgBuffer] Converting ByteBuffer to Base64");
            // Copies only the bytes between position and limit, and reading them advances the
            // buffer's position to its limit.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            String base64;
            // java.util.Base64 produces one unbroken line, while Android's DEFAULT flag wraps
            // lines and ends with a newline; the receiving decoder must accept both forms.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // For API 26+
                base64 = Base64.getEncoder().encodeToString(bytes);
            } else {
                base64 = android.util.Base64.encodeToString(bytes, android.util.Base64.DEFAULT);
            }
            logger.debug("[ArgBuffer] Successfully converted to Base64");
            return new ArgBuffer(base64);
        }
    }

    /**
     * Drives ProtoImpl's dependency cleanup: an AUTOMATIC child of an AUTOMATIC parent is
     * destroyed with it, while MANUAL instances are kept until destroyed directly.
     */
    public enum InstanceType {
        AUTOMATIC,
        MANUAL
    }
}
