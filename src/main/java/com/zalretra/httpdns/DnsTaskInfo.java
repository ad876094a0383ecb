/*
 * Records one DNS lookup with its duration, error code, kind and, for DoH, per-IP-version
 * sub-lookups, and serializes it to JSON. The HTTP DNS sub type is fixed at construction from the
 * shared HttpDns service. toJson adds the sub type and sub-lookups only for HTTPDNS records.
 */
package com.zalretra.httpdns;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsTaskInfo {
	public enum DnsType {
		/**
		 * The value, not the ordinal, is written as "type" in toJson.
		 */
		HTTPDNS(0), LOCALDNS(1);

		public final int value;

		DnsType(final int value) {
			this.value = value;
		}
	}

    public enum SubHttpDnsType {
        /**
         * Ordinals 0 and 1 are written as httpdns_subtype, so reordering the constants changes the
         * output codes.
         */
        PRIVATE_PROTOCOL,
        DOH,
    }

    public static class DohSubTaskInfo {
        public enum IpVersion {
            /**
             * The ordinal is written as a sub entry's type: IPV4 is 0 and IPV6 is 1.
             */
            IPV4,
            IPV6,
        }

        public IpVersion ipVersion;
        public int netError;
        public long duration;
    }

	public final long mDuration;

	public final int mNetError;

	public final DnsType mType;

    public SubHttpDnsType mSubHttpDnsType = SubHttpDnsType.PRIVATE_PROTOCOL;

    /**
     * Holds the sub-task references passed in; the getter returns this live list, so callers can
     * append to it.
     */
    public final List<DohSubTaskInfo> mDohSubTaskInfos = new ArrayList<>();

	public DnsTaskInfo(final long duration, final DnsType type,
                       final int netError) {
		super();
		this.mDuration = duration;
		this.mType = type;
		this.mNetError = netError;
        // DOH is chosen when the service's e() returns true, overriding the field's
        // PRIVATE_PROTOCOL default.
        this.mSubHttpDnsType = HttpDns.getService().e() ?
                SubHttpDnsType.DOH : SubHttpDnsType.PRIVATE_PROTOCOL;
	}

    public DnsTaskInfo(final long duration, final DnsType type,
                       final int netError, final List<DohSubTaskInfo> infos) {
        super();
        this.mDuration = duration;
        this.mType = type;
        this.mNetError = netError;

        if (infos != null) {
            this.mDohSubTaskInfos.addAll(infos);
        }
        this.mSubHttpDnsType = HttpDns.getService().e() ?
                SubHttpDnsType.DOH : SubHttpDnsType.PRIVATE_PROTOCOL;
    }

    public List<DohSubTaskInfo> getDohSubTaskInfos() {
        return mDohSubTaskInfos;
    }

	public long getDuration() {
		return mDuration;
	}

	public int getNetError() {
		return mNetError;
	}

    public SubHttpDnsType getSubHttpDnsType() {
        return mSubHttpDnsType;
    }

	public int getType() {
		return mType.value;
	}

	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try {
			json.put("type", mType.value);
			json.put("duration", getDuration());
			json.put("error", getNetError());

            // An HTTPDNS DOH record with one IPV6 sub task gives httpdns_subtype 1 and
            // doh_task_infos [{type 1, duration, error}]. LOCALDNS records carry only type,
            // duration and error.
            if (mType == DnsType.HTTPDNS) {
                json.put("httpdns_subtype", mSubHttpDnsType.ordinal());
                if (mSubHttpDnsType == SubHttpDnsType.DOH) {
                    JSONArray jsonArray = new JSONArray();
                    for (DohSubTaskInfo subTaskInfo: mDohSubTaskInfos) {
                        JSONObject subJson = new JSONObject();
                        subJson.put("type", subTaskInfo.ipVersion.ordinal());
                        subJson.put("duration", subTaskInfo.duration);
                        subJson.put("error", subTaskInfo.netError);
                        jsonArray.put(subJson);
                    }
                    json.put("doh_task_infos", jsonArray);
                }
            }
		} catch (JSONException e) {
			// A JSON failure is printed, and the object filled so far is returned.
			e.printStackTrace();
		}

		return json;
	}
}
