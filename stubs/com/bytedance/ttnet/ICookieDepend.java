// Stand-in for the TTNet network stack: its config classes and start, no networking.
package com.bytedance.ttnet;

public interface ICookieDepend {
    CookieConfig getCookieConfig();
}
