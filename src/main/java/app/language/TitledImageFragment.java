/*
 * Shows a title and an image in an inflated layout. The two values come from the two-argument
 * constructor and survive recreation through the instance-state bundle under the keys args_1 and
 * args_2, which onViewCreated reads back whenever a bundle is present.
 */
package app.language;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

public class TitledImageFragment extends Fragment {
    public int imageRes;
    public String title;

    /**
     * Used when the framework recreates the fragment; title stays null and imageRes stays 0 until
     * they are restored from the saved bundle.
     */
    public TitledImageFragment() {
    }

    public TitledImageFragment(String title, int imageRes) {
        this.title = title;
        this.imageRes = imageRes;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(ResourceIdsMain.titledImageLayout, viewGroup, false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("args_1", this.title);
        bundle.putInt("args_2", this.imageRes);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // A non-null bundle overrides the constructor values; on first creation it is null and the
        // constructor values are shown.
        if (bundle != null) {
            this.title = bundle.getString("args_1");
            this.imageRes = bundle.getInt("args_2");
        }
        ((TextView) view.findViewById(ViewIds.titleText)).setText(this.title);
        ((ImageView) view.findViewById(ViewIds.titleImage)).setImageResource(this.imageRes);
    }
}
