/* Stand-in for the Huazhirong NEW9220/9210 terminal's card adapter (a device whose SDK is not to be had). */
package com.renletro.reader.pos;

import android.content.Context;

public class HuazhirongPosReader extends AbsentPosReader {
    public HuazhirongPosReader(Context context) {
    }
}
