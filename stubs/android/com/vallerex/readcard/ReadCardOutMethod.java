/* Stand-in for the card-reading SDK's reader handle, as ReadCardManager's builder makes it. */
package com.vallerex.readcard;

import android.content.Intent;

import com.vallerex.listener.InitListener;
import com.vallerex.listener.ReadCardListener;

public interface ReadCardOutMethod {
    void readCardInit(InitListener listener);

    void readCardStart(ReadCardListener listener);

    void readCardStart(Intent intent, ReadCardListener listener);

    void readCardStop();

    void readCardReleaseDestory();

    String readCardDeviceid();
}
