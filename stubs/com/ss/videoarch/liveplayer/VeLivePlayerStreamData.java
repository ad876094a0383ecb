// Stand-in for the live player SDK: keeps what it is given and reports status, no decoding, rendering or network.
package com.ss.videoarch.liveplayer;

import java.util.ArrayList;
import java.util.List;

public class VeLivePlayerStreamData {
    public List<String> mainStreamList = new ArrayList<>();
    public boolean enableABR;
}
