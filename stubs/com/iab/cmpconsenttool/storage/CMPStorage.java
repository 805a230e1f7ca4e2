// Stand-in for the IAB consent tool's CMPStorage (com.iab.cmpconsenttool, not served): writes the GDPR flag
// where the IAB consent framework v1 keeps it, the default SharedPreferences key "IABConsent_SubjectToGDPR".
package com.iab.cmpconsenttool.storage;

import android.content.Context;

import androidx.preference.PreferenceManager;

import com.iab.cmpconsenttool.model.SubjectToGdpr;

public final class CMPStorage {
    public static final String SUBJECT_TO_GDPR = "IABConsent_SubjectToGDPR";

    private CMPStorage() {
    }

    public static void setSubjectToGdpr(Context context, SubjectToGdpr subjectToGdpr) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(SUBJECT_TO_GDPR, subjectToGdpr.getValue()).apply();
    }
}
