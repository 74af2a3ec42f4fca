/*
 * A fragment that builds its form in code: a title taken from the reported card's text, a
 * multi-line comment field and a send button. onCreateView reads the report data from the
 * arguments before it builds any view, because the title needs reportData. sendReport puts the
 * platform, package, app id, card type and id, the word's progress id and the comment into a map.
 * It calls the REPORT_item_report Firebase callable with that map, then removes the fragment from
 * its parent manager without waiting for the call's result.
 */
package app.endgame;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.functions.FirebaseFunctions;

import java.util.HashMap;

import app.model3.WordDescription;
import app.models.CardItem;
import model2.ItemDetails;
import res.R;

/**
 * The report form for one card of the report list: it shows what is reported, takes the user's
 * comment and sends both to the report function, then closes itself.
 */
public class RapportItemFragment extends Fragment {
    public int appId;
    public CardItem reportData;
    public ItemDetails rulesData;
    public WordDescription wpDescription;
    public EditText commentText;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            // AppID falls back to 2 when the argument is missing.
            appId = args.getInt("AppID", 2);
            reportData = (CardItem) args.getSerializable("reportData");
            rulesData = (ItemDetails) args.getSerializable("rulesData");
            wpDescription = args.getParcelable("wpDescription");
        }
        // This is 16 dp in pixels; at density 2.0 the padding is 32 px.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        // A clickable root consumes taps, so they do not pass through to views under this
        // fragment.
        root.setClickable(true);
        TextView title = new TextView(getContext());
        title.setText(reportData != null ? reportData.getText() : "");
        root.addView(title);
        commentText = new EditText(getContext());
        commentText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        commentText.setHint(R.string.report_comment_hint);
        root.addView(commentText);
        Button send = new Button(getContext());
        send.setText(R.string.report_send);
        send.setOnClickListener(v -> sendReport());
        root.addView(send);
        return root;
    }

    public final void sendReport() {
        // Without an Activity the package name cannot be read, so nothing is sent and the fragment
        // stays.
        if (getActivity() == null) return;
        HashMap<String, Object> map = new HashMap<>();
        map.put("platform", 1);
        map.put("package", getActivity().getPackageName());
        map.put("appId", appId);
        // type and id are sent only when a card is present; a report without a card still carries
        // the comment.
        if (reportData != null) {
            map.put("type", reportData.getType());
            map.put("id", reportData.getId());
        }
        if (wpDescription != null) map.put("wordId", wpDescription.getProgressID());
        map.put("comment", commentText.getText().toString());
        // The returned task is not observed, so the fragment closes whether or not the call
        // succeeds.
        FirebaseFunctions.getInstance().getHttpsCallable("REPORT_item_report").call(map);
        getParentFragmentManager().beginTransaction().remove(this).commit();
    }
}
