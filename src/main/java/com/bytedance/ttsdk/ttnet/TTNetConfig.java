/*
 * Read-only holder of the QUIC config and cookie-manager flag that MNetConfig reads. It is built
 * only through its nested Builder, which copies its fields into the holder at build time.
 */
package com.bytedance.ttsdk.ttnet;

import com.bytedance.ttnet.QuicConfig;

public class TTNetConfig {
    private final QuicConfig quicConfig;
    /** 是否需要cookie，默认不需要 */
    private boolean needInitCookieManager = false;

    private TTNetConfig(Builder builder) {
        quicConfig = builder.quicConfig;
        needInitCookieManager = builder.needInitCookieManager;
    }

    public QuicConfig getQuicConfig() {
        return quicConfig;
    }

    public boolean isNeedInitCookieManager() {
        return needInitCookieManager;
    }

    public static class Builder {

        private QuicConfig quicConfig;
        /** 是否需要cookie，默认不需要 */
        private boolean needInitCookieManager = false;

        /**
         * A null QUIC config here lets MNetConfig take QUIC settings from CloudControl.
         */
        public Builder setQuicConfig(final QuicConfig quicConfig) {
            this.quicConfig = quicConfig;
            return this;
        }

        /**
         * Each build makes a new holder from the current builder values, so the builder can be
         * reused.
         */
        public TTNetConfig build() {
            return new TTNetConfig(this);
        }

        public Builder setNeedInitCookieManager(final boolean needInitCookieManager) {
            this.needInitCookieManager = needInitCookieManager;
            return this;
        }

    }
}
