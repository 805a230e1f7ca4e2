/*
 * Supplies Job instances to the job library by tag: only FcmRegisterService's tag produces a job,
 * and any other tag returns null so no job is created.
 */
package io.utk.fcm;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class FcmJobCreator implements JobCreator {
    @Override
    public Job create(String tag) {
        switch (tag) {
            case FcmRegisterService.Tag:
                return new FcmRegisterService();

            default:
                return null;
        }
    }
}
