package com.rallevel.constants;

/**
 * Pay platforms, by the number that the game's C++ passes.
 */
public enum PayPlatformType {
    /**
     * Must equal the numbers native code passes to pay and hasPayPlatform.
     */
    WECHAT(1),
    ALIPAY(2);

    private final int value;

    PayPlatformType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
