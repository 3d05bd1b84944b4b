/* Stand-in for WeChat's SDK: only the members that the apps call. */
package com.tencent.mm.sdk.modelbase;

import java.io.Serializable;

/** A request to WeChat; sendReq hands it over as an intent extra. */
public abstract class BaseReq implements Serializable {
    public String transaction;

    public abstract int getType();
}
