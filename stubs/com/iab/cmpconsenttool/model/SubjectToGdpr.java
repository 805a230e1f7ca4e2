// Stand-in for the IAB consent tool's SubjectToGdpr (com.iab.cmpconsenttool, not served): whether GDPR
// applies, with the value the IAB "IABConsent_SubjectToGDPR" preference stores for it.
package com.iab.cmpconsenttool.model;

public enum SubjectToGdpr {
    CMPGDPRUnknown("-1"),
    CMPGDPRDisabled("0"),
    CMPGDPREnabled("1");

    private final String value;

    SubjectToGdpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
