/* Stand-in for the E5_FNT POS terminal's card adapter (a device whose SDK is not to be had). */
package com.renletro.reader.pos;

public class ESAPOSReader extends AbsentPosReader {
}
