/*
 * Shows a text field prefilled with a name stored before the view is built and hands the trimmed
 * text to the host activity. The hand-off happens when the keyboard's Done action fires or when
 * the clear view is touched, and the back row removes the fragment. setName must run before
 * onViewCreated, because bindViews reads name only once, while the views are bound.
 */
package app.profile;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import achievements.AlphaTouchListener;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.BaseAuthActivity;
import com.norvotix.utils.AppUtils;

public class EditNameFragment extends Fragment {

    public String name;
    public EditText nameEdit;

    /**
     * Runs from onViewCreated. The layout must contain the name field, clear view, back row and
     * title, or findViewById returns null and setting the listeners throws.
     */
    private void bindViews(View view) {

        nameEdit = view.findViewById(ViewIds.name_edit);

        // A null or empty name leaves the field with the layout's own text.
        if (name != null && !name.isEmpty()) {
            nameEdit.setText(name);
        }

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submitName();
                }

                // Returning false marks the action as not consumed, so the editor's default Done
                // handling still runs after submitName.
                return false;
            }
        });

        View clear = view.findViewById(ViewIds.clear_button);

        RelativeLayout back = view.findViewById(ViewIds.back_layout);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                hideFragment();
            }
        });

        // Touching the clear view takes the same submit path as the Done key.
        AlphaTouchListener listener = new AlphaTouchListener(clear, true);

        listener.setTouchListener(new AlphaTouchListener.AlphaTouchCallback() {
            @Override
            public boolean onTouched(View view) {

                submitName();
                return false;
            }
        });

        TextView title = view.findViewById(ViewIds.name_title_text);
        title.setText(ResourceIds2.edit_name_title);
    }

    public final void submitName() {

        // nameEdit is null until bindViews has run, and without an attached activity there is
        // nothing to hand the text to.
        if (getActivity() != null && nameEdit != null) {

            String nameUser = nameEdit.getText().toString().trim();

            if (getActivity() != null) {

                // The keyboard is hidden before the hand-off. The host must be a BaseAuthActivity
                // or the cast throws ClassCastException.
                AppUtils.hideKeyboard(getActivity(), nameEdit);
                ((BaseAuthActivity)getActivity()).signInWithEmail(nameUser);
            }
        }
    }

    public final void hideFragment() {

        if (getActivity() != null) {
            AppUtils.removeFragment(getActivity(), this);
        }
    }

    /**
     * This only changes the shown text if it is called before the view is created, because later
     * calls update the field but not nameEdit.
     */
    public void setName(String nameUser) {
        this.name = nameUser;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(ResourceIdsMain.fragment_edit_name, container, false);

        // RTL direction is forced only when the stored language id is right-to-left. Otherwise the
        // layout keeps its default direction.
        if (AppUtils.isRtlLanguage(getActivity(), AppUtils.getLanguageId(getActivity()))) {
            view.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        bindViews(view);
    }
}
