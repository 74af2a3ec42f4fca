// Stand-in for Play In-App Review's ReviewManager (not served here): there is no Play Store, so a
// flow is handed out and "shown" at once with nothing on screen, as Play does when it skips the card.
package com.google.android.play.core.review;

import android.app.Activity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class ReviewManager {
    ReviewManager() { }
    public Task<ReviewInfo> requestReviewFlow() { return Tasks.forResult(new ReviewInfo()); }
    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) { return Tasks.forResult(null); }
}
