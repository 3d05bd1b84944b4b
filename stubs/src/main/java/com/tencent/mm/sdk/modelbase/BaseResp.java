/* Stand-in for WeChat's SDK: only the members that the apps call. */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

/** WeChat's answer; toBundle writes it into the extras that handleIntent reads back. */
public abstract class BaseResp {
    public int errCode;

    public abstract int getType();

    /**
     * Only type and errCode here; WeChat's also writes errStr and transaction.
     */
    public void toBundle(Bundle bundle) {
        bundle.putInt("wx_resp_type", getType());
        bundle.putInt("wx_resp_errcode", errCode);
    }

    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("wx_resp_errcode");
    }
}
