// Plain stand-in for the AnyThink ad SDK: the error a failed load reports.
package com.anythink.core.api;

public class AdError {
    private final String code;
    private final String desc;

    public AdError(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /** The whole error as text. */
    public String printStackTrace() {
        return "code[ " + code + " ],desc[ " + desc + " ]";
    }
}
