package achievements;

import android.content.res.Configuration;
import android.view.ContextThemeWrapper;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * Keeps the app's chosen locale and applies it to each activity as it is built.
 */
public class LocaleUtils {
    private static Locale locale;

    public static void setLocale(Locale newLocale) {
        locale = newLocale;
        if (locale != null) {
            Locale.setDefault(locale);
        }
    }

    /**
     * Must run from the activity's constructor, before its resources are first read.
     */
    public static void applyConfiguration(WeakReference<? extends ContextThemeWrapper> ref) {
        ContextThemeWrapper wrapper = ref.get();
        if (locale != null && wrapper != null) {
            Configuration configuration = new Configuration();
            configuration.setLocale(locale);
            wrapper.applyOverrideConfiguration(configuration);
        }
    }
}
