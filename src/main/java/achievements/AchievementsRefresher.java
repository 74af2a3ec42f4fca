package achievements;

import android.content.Context;

import com.norvotix.utils.FileDownloaderUtil;

/**
 * After a sign-in sync, makes sure the achievement images are in place: repairs an interrupted
 * extraction and downloads them again when none are left.
 */
public class AchievementsRefresher {
    public void refresh(Context context) {
        new AchievementManager().checkResources(context);
        if (AchievementManager.getResourcesState(context) == 0) {
            FileDownloaderUtil.getInstance(context, true).downloadAchievements();
        }
    }
}
