/*
 * Pairs a UIEventID with an untyped payload; the constructor only stores both.
 */
package com.melletra.keywe;

import com.melletra.keywelib.UIEventID;

public class UIEvent {
    public UIEventID id;
    public Object extra;

    public UIEvent(UIEventID e, Object obj) {
        id = e;
        extra = obj;
    }

}
