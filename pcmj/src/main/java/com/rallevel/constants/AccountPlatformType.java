package com.rallevel.constants;

/**
 * Account platforms, by the number that the game's C++ passes.
 */
public enum AccountPlatformType {
    /**
     * Must equal the number native code passes to signIn and signOut.
     */
    WECHAT(1);

    private final int value;

    AccountPlatformType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
