package app.profile;

import android.content.Context;

/**
 * The photo source dialog (gallery, camera, remove) of the profile editor; type 1 is opened from
 * the avatar card and 2 from the logo card. The callback runs when it closes.
 */
public class PhotoSourceDialog extends ActionDialog {
    public SourceCallback callback;

    public PhotoSourceDialog(Context context) {
        super(context);
    }

    public void setCallback(SourceCallback callback) {
        this.callback = callback;
    }

    public void show(int type) {
        dialog.setOnDismissListener(d -> {
            if (callback != null) callback.onChanged();
        });
        show(true);
    }

    public interface SourceCallback {
        void onChanged();
    }
}
