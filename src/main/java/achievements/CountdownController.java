package achievements;

import android.content.Context;
import android.widget.TextView;

import com.norvotix.utils.AppUtils;

import java.util.Locale;

/**
 * Shows the time left until the finish time as hours:minutes:seconds in a text view, once a
 * second, and stops at zero. The ticks run on the view, so a view taken off screen stops them.
 */
public class CountdownController {
    public final Context context;
    public final TextView view;
    public final long startTime, finishTime;

    public CountdownController(Context context, TextView view, long startTime, long finishTime) {
        this.context = context;
        this.view = view;
        this.startTime = startTime;
        this.finishTime = finishTime;
    }

    public void startTimer() {
        long left = Math.max(0L, finishTime - AppUtils.getTrueTimeMillis());
        long seconds = left / 1000L;
        view.setText(String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600L, seconds / 60L % 60L, seconds % 60L));
        if (left > 0L) {
            view.postDelayed(this::startTimer, 1000L);
        }
    }
}
