package com.galnonia.scarystories.helpers;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;

/**
 * The answer to the quote preview's review request: the review flow that Play prepared is kept
 * for a launch; a request that failed is logged.
 */
public class ReviewRequestListener implements OnCompleteListener<ReviewInfo> {

    public static ReviewInfo reviewInfo;

    @Override
    public void onComplete(Task<ReviewInfo> task) {
        if (task.isSuccessful()) {
            reviewInfo = task.getResult();
        } else {
            Utils.logException(task.getException());
        }
    }
}
