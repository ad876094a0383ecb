/*
 * Keeps rolling histories of render stalls, one list for video and one for audio, and reports how
 * many stalls and how much stall time fall inside a configured period in milliseconds. config
 * reads the settings from JSON, and addStallRecord first trims entries older than the period and
 * then appends the new one. getRenderStallCount and getRenderStallTime filter the entries against
 * the current wall-clock time. Each list is guarded by locking on the list itself, while the
 * settings fields are read without a lock. Until a positive period is configured, no records are
 * kept and both queries return 0.
 */
package com.ss.videoarch.liveplayer.log;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;

import org.json.JSONObject;

public class LineSwitcherOnRenderStall {
    /**
     * Pairs a stall's duration with the time it was recorded, and equality compares both values.
     */
    public static class StallTimeRecord {
        public StallTimeRecord(long stallTime, long timestamp) {
            this.stallTime = stallTime;
            this.timestamp = timestamp;
        }

        public long stallTime;

        public long timestamp;

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof StallTimeRecord) {
                return (stallTime == ((StallTimeRecord) obj).stallTime && timestamp == ((StallTimeRecord) obj).timestamp);
            }
            return false;
        }
    }

    private int mEnable;
    private int mPeriod;
    private int mCountThreshold;
    private long mTimeThreshold;
    private final List<StallTimeRecord> mVideoStallRecords;
    private final List<StallTimeRecord> mAudioStallRecords;

    public LineSwitcherOnRenderStall() {
        mEnable = -1;
        mPeriod = -1;
        mCountThreshold = -1;
        mTimeThreshold = -1;
        mVideoStallRecords = new ArrayList<>();
        mAudioStallRecords = new ArrayList<>();
    }

    /**
     * The given lists are stored as they are, so the caller shares them, and every lock in this
     * class is taken on those same objects.
     */
    public LineSwitcherOnRenderStall(ArrayList<StallTimeRecord> videoStallRecords, ArrayList<StallTimeRecord> audioStallRecords) {
        mEnable = -1;
        mPeriod = -1;
        mCountThreshold = -1;
        mTimeThreshold = -1;
        mVideoStallRecords = videoStallRecords;
        mAudioStallRecords = audioStallRecords;
    }

    public void config(JSONObject json) {
        if (json == null) {
            return;
        }
        // Missing keys fall back to -1, which isEnable, addStallRecord and the queries all treat
        // as switched off.
        mEnable = json.optInt("enable", -1);
        mPeriod = json.optInt("period", -1);
        mCountThreshold = json.optInt("count", -1);
        mTimeThreshold = json.optLong("time", -1);
    }

    public boolean isEnable() {
        // Only enable and period are checked, and the count and time thresholds are just stored
        // for callers to read.
        return mEnable > 0 && mPeriod > 0;
    }

    public void clear() {
        mEnable = -1;
        mPeriod = -1;
        mCountThreshold = -1;
        mTimeThreshold = -1;
        // Resetting period to -1 also stops addStallRecord from recording until config runs again.
        synchronized (mVideoStallRecords) {
            mVideoStallRecords.clear();
        }
        synchronized (mAudioStallRecords) {
            mAudioStallRecords.clear();
        }
    }

    public void addStallRecord(long stallTime, long timestamp, boolean isVideo) {
        if (mPeriod <= 0) {
            return;
        }
        if (isVideo) {
            synchronized (mVideoStallRecords) {
                // The incoming timestamp serves as "now" here, so with a period of 5000, adding at
                // 20000 drops leading records stamped before 15000.
                clearStallRecord(mVideoStallRecords, timestamp, mPeriod);
                mVideoStallRecords.add(new StallTimeRecord(stallTime, timestamp));
            }
        } else {
            synchronized (mAudioStallRecords) {
                clearStallRecord(mAudioStallRecords, timestamp, mPeriod);
                mAudioStallRecords.add(new StallTimeRecord(stallTime, timestamp));
            }
        }
    }

    public int getPeriod() {
        return mPeriod;
    }

    public int getCountThreshold() {
        return mCountThreshold;
    }

    public long getTimeThreshold() {
        return mTimeThreshold;
    }

    public int getRenderStallCount(boolean isVideo) {
        // Reading the period once into a local keeps the window fixed even if config or clear runs
        // during the call.
        int period = mPeriod;
        if (period <= 0) {
            return 0;
        }
        List<StallTimeRecord> records = isVideo ? mVideoStallRecords : mAudioStallRecords;
        return getStallCount(records, period);
    }

    public long getRenderStallTime(boolean isVideo) {
        int period = mPeriod;
        if (period <= 0) {
            return 0;
        }
        List<StallTimeRecord> records = isVideo ? mVideoStallRecords : mAudioStallRecords;
        return getStallTime(records, period);
    }

    private static int getStallCount(List<StallTimeRecord> records, int period) {
        // The window is inclusive, so with a period of 3000 a record stamped exactly 3000 ms ago
        // still counts. Stale records are only skipped here, because removal happens only on add.
        long now = System.currentTimeMillis();
        synchronized (Objects.requireNonNull(records)) {
            int count = 0;
            for (StallTimeRecord record : records) {
                if (now - record.timestamp <= period) {
                    count++;
                }
            }
            return count;
        }
    }

    private static long getStallTime(List<StallTimeRecord> records, int period) {
        long now = System.currentTimeMillis();
        synchronized (Objects.requireNonNull(records)) {
            long sumStallTime = 0;
            for (StallTimeRecord record : records) {
                // For example, stalls of 200 and 350 inside the window and one of 900 outside it
                // give 550.
                if (now - record.timestamp <= period) {
                    sumStallTime += record.stallTime;
                }
            }
            return sumStallTime;
        }
    }

    // Walks on from the oldest record, dropping records older than the period until one is still inside it.
    private static void clearStallRecord(List<StallTimeRecord> records, long now, int period) {
        if (records.isEmpty()) {
            return;
        }

        ListIterator<StallTimeRecord> iterator = records.listIterator();
        while (iterator.hasNext()) {
            StallTimeRecord record = iterator.next();
            // Later entries are never examined, so this relies on the list being ordered oldest
            // first, as appending in rising timestamp order keeps it.
            if (now - record.timestamp > period) {
                iterator.remove();
            } else {
                break;
            }
        }
    }
}
