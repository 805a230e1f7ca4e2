/*
 * Maps each of the two job tags to a new GcmIntentService or ReRegisterService for the job
 * library, and returns null for any other tag.
 */
package io.utk.gcm;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class GcmJobCreator implements JobCreator {
    public static final String GCM_INTENT_SERVICE = "GcmIntentService.Tag";
    public static final String REGISTER_SERVICE = "ReRegisterService.Tag";

    @Override
    public Job create(String tag) {
        switch (tag) {
            case GCM_INTENT_SERVICE:
                return new GcmIntentService();
            case REGISTER_SERVICE:
                return new ReRegisterService();
            default:
                return null;

        }
    }
}
