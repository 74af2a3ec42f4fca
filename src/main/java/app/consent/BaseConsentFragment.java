/*
 * Holds the state shared by the consent screens: a flag for whether the header shows, and a holder
 * for the agree or decline callback. The holder is created lazily, so setListener works before any
 * holder exists.
 */
package app.consent;

import androidx.fragment.app.Fragment;

public abstract class BaseConsentFragment extends Fragment {
    public boolean showHeader;
    public ListenerHolder holder;

    public ListenerHolder getHolder() {
        if (holder != null) return holder;
        holder = new ListenerHolder();
        return holder;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public void setListener(ConsentListener listener) {
        getHolder().listener = listener;
    }

    public interface ConsentListener {
        void onAgree();

        void onDecline();
    }

    public static class ListenerHolder {
        public ConsentListener listener;
    }
}
