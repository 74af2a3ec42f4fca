/*
 * Presents a single-choice list of languages and stores the choice as the native language
 * preference. The constructor picks the starting id and pushes a locale configuration to the
 * hosting context, which must be a SplashActivity because it is cast to one. It then loads rows
 * from the courses database. When the short-list preference is on, only the selected row is kept
 * and shown with a separate layout. The first tap then expands to the full list and calls
 * onRevert; later taps change the selection, save it, update the locale and call onSelect.
 */
package app.language.ui;

import achievements.AlphaTouchListener;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import app.database.CoursesDatabase;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.activities.SplashActivity;
import com.norvotix.utils.AppPreferences;
import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import java.util.ArrayList;

/** RecyclerView adapter for the native language selection list. */
public class LanguageRadioAdapter extends RecyclerView.Adapter {

    public final Context context;
    public final ChangeListener listener;
    public final LayoutInflater inflater;
    public ArrayList items;
    /**
     * Id of the checked language; binding compares rows against it, and it also chooses the
     * language the names are loaded in.
     */
    public Integer selectedId;
    /**
     * True while the list is collapsed to the selected row; the first tap clears it here and in
     * preferences.
     */
    public boolean shortListShown;

    /**
     * Callbacks to the host: onSelect after a new language is chosen, onRevert after the collapsed
     * list has been expanded.
     */
    public interface ChangeListener {
        void onSelect();
        void onRevert();
    }

    public LanguageRadioAdapter(Context context, ChangeListener listener, boolean isNativeLangScreen) {
        this.context = context;
        this.listener = listener;
        // The native-language screen reads the stored code and saves it straight back, so the
        // preference holds a value from here on; other screens start from the app language id.
        if (isNativeLangScreen) {
            selectedId = AppPreferences.getNativeLanguageCode(context, true);
            AppPreferences.setNativeLanguageCode(context, selectedId);
        } else {
            selectedId = AppUtils.getLanguageId(context);
        }
        ((SplashActivity) context).onConfigurationChanged(AppUtils.createLocaleConfiguration(context, AppUtils.getLanguageId(context)));
        inflater = LayoutInflater.from(context);
        // Names are loaded in the selected language, so every title reads in the language
        // currently chosen.
        items = loadLanguages(selectedId);
        shortListShown = AppPreferences.isOnboardingShowLanguageShort(context);
        // Collapses to one row; if the selected id is not found, findSelectedPosition returns 0
        // and the first language is kept instead.
        if (shortListShown && !items.isEmpty()) {
            LanguageItem selected = (LanguageItem) items.get(findSelectedPosition());
            items = new ArrayList<>();
            items.add(selected);
        }
    }

    /** Loads languages that are localized for the given display language. */
    public final ArrayList loadLanguages(int localeLanguageId) {
        // Each row yields the language id, its title translated into the display language (alias
        // x), and its title translated into itself as the native name, ordered by ParamID1. A
        // display id of -1 stands for the system language id.
        ArrayList result = new ArrayList();
        String query = "Select LanguageID, x.LanguageTitle, "
                + "(Select LanguageTitle from LanguageTranslations "
                + "where LanguageIDFrom = LanguageDescriptors.LanguageID "
                + "and LanguageIDTo = LanguageDescriptors.LanguageID) as original "
                + "from LanguageDescriptors, LanguageTranslations as x "
                + "where  AppID = 4 and DescriptorID = 2 "
                + "and x.LanguageIDFrom == LanguageID "
                + "and x.LanguageIdTo = "
                + (localeLanguageId == -1 ? AppUtils.getSystemLanguageId(context) : localeLanguageId)
                + " order by ParamID1";
        Cursor cursor = CoursesDatabase.getInstance(context).rawQuery(query);
        // A null cursor or an empty result gives an empty list; a non-null cursor is closed after
        // reading.
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    result.add(new LanguageItem(cursor.getInt(0), cursor.getString(1), cursor.getString(2)));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return result;
    }

    /** Returns the adapter position of the currently selected language. */
    public int findSelectedPosition() {
        // Scans for the row whose id equals selectedId and returns its index, falling back to 0
        // when the list is empty or no row matches.
        if (!items.isEmpty()) {
            for (LanguageItem item : (ArrayList<LanguageItem>) items) {
                if (item.getId() == selectedId) {
                    return items.indexOf(item);
                }
            }
        }
        return 0;
    }

    public final boolean onItemClicked(LanguageItem item, View v) {
        // In collapsed mode the tapped row only expands the list. The selection is kept, and the
        // expanded state is saved so the list is not collapsed again later.
        if (shortListShown) {
            shortListShown = false;
            AppPreferences.setOnboardingShowLanguageShort(context, false);
            items = loadLanguages(selectedId);
            notifyDataSetChanged();
            if (listener != null) {
                listener.onRevert();
            }
        } else {
            // Reloading with the new id shows every name in the newly chosen language, and
            // notifyDataSetChanged moves the radio check to the tapped row.
            selectedId = item.getId();
            items = loadLanguages(selectedId);
            AppPreferences.setNativeLanguageCode(context, selectedId);
            ((SplashActivity) context).onConfigurationChanged(AppUtils.updateLocaleConfiguration(context, AppUtils.getLanguageId(context)));
            notifyDataSetChanged();
            if (listener != null) {
                listener.onSelect();
            }
        }
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType returns type 0 only for the first row while collapsed, and that row gets
        // the short layout; every other row uses the full layout.
        if (viewType == 0) {
            return new LanguageViewHolder(inflater.inflate(ResourceIdsMain.v_holder_language_short, parent, false));
        }
        return new LanguageViewHolder(inflater.inflate(ResourceIdsMain.v_holder_language, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        LanguageViewHolder holder = (LanguageViewHolder) viewHolder;
        LanguageItem item = (LanguageItem) items.get(position);

        // The click handler captures the item bound at this position, so each rebind points a
        // recycled row at its current language.
        new AlphaTouchListener(LanguageViewHolder.getRow(holder), true).setTouchListener(v -> onItemClicked(item, v));

        int flagResId = AppUtils.getDrawableIdOrDefault(context, "flag_" + item.getId());
        LanguageViewHolder.getFlag(holder).setImageResource(flagResId);

        // A U+200E left-to-right mark is put before both texts so the start of each text resolves
        // as left-to-right.
        String nameText = "\u200e" + item.getName();
        LanguageViewHolder.getNameText(holder).setText(nameText);

        String nativeText = "\u200e" + item.getNativeName();
        LanguageViewHolder.getNativeNameText(holder).setText(nativeText);

        // Only the row whose id equals selectedId is checked, so the radios act as one group.
        LanguageViewHolder.getRadio(holder).setChecked(item.getId() == selectedId);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // While the short list is shown its only row is position 0, which therefore takes type 0.
        return (position == 0 && shortListShown) ? 0 : 1;
    }

    /** ViewHolder for a single language item. */
    public static class LanguageViewHolder extends RecyclerView.ViewHolder {
        public final ImageView flag;
        public final LinearLayout row;
        public final TextViewCustom nameText;
        public final TextViewCustom nativeNameText;
        public final RadioButton radio;

        public LanguageViewHolder(View itemView) {
            super(itemView);
            row = itemView.findViewById(ViewIds.language_holder);
            flag = itemView.findViewById(ViewIds.language_flag);
            nameText = itemView.findViewById(ViewIds.language_name);
            nativeNameText = itemView.findViewById(ViewIds.language_native_name);
            radio = itemView.findViewById(ViewIds.language_radio);
        }

        /**
         * Static accessors that onBindViewHolder uses to reach the holder's views.
         */
        public static LinearLayout getRow(LanguageViewHolder holder) { return holder.row; }
        public static ImageView getFlag(LanguageViewHolder holder) { return holder.flag; }
        public static RadioButton getRadio(LanguageViewHolder holder) { return holder.radio; }
        public static TextViewCustom getNameText(LanguageViewHolder holder) { return holder.nameText; }
        public static TextViewCustom getNativeNameText(LanguageViewHolder holder) { return holder.nativeNameText; }

    }

    /** Model for a language entry in the list. */
    public static class LanguageItem {
        public final int id;
        /**
         * Title in the display language, from the query's second column.
         */
        public final String name;
        /**
         * The language's name in itself, from the query's original column.
         */
        public final String nativeName;

        public LanguageItem(int id, String name, String nativeName) {
            this.id = id;
            this.name = name;
            this.nativeName = nativeName;
        }

        public int getId() { return id; }
        public String getName() { return name; }
        public String getNativeName() { return nativeName; }
    }
}
