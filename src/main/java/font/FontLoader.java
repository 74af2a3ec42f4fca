/*
 * Resolves Android Typefaces for fonts through two caches: base faces by family, and styled faces
 * by family and style. getTypeface checks the styled cache first. On a miss it calls loadTypeface,
 * which prefers the Font's own typeface and otherwise loads an asset, then passes the result to
 * applyStyle. Assets come from the View given as the drawable callback.
 */
package font;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.airbnb.lottie.model.Font;
import com.airbnb.lottie.model.MutablePair;

import java.util.HashMap;
import java.util.Map;

import com.airbnb.lottie.utils.Logger;
import com.airbnb.lottie.TextDelegate;

public class FontLoader {
    public final MutablePair<String> fontKeyCache;
    public final Map typefaceByKey;
    public final Map typefaceByFamily;
    public final AssetManager assets;
    public String extension;

    public FontLoader(Drawable.Callback callback, TextDelegate textDelegate) {
        fontKeyCache = new MutablePair<>();
        typefaceByKey = new HashMap();
        typefaceByFamily = new HashMap();
        extension = ".ttf";
        // Without a View there is no context to reach assets, so assets stays null and only a
        // warning is logged.
        if (!(callback instanceof View)) {
            Logger.warning("LottieDrawable must be inside of a view for images to work.");
            assets = null;
            return;
        }
        assets = ((View) callback).getContext().getAssets();
    }

    public final Typeface loadTypeface(Font fontFamily) {
        String family = fontFamily.getFamily();
        Typeface cached = (Typeface) typefaceByFamily.get(family);
        if (cached != null) return cached;

        fontFamily.getStyle();
        fontFamily.getName();

        Typeface provided = fontFamily.getTypeface();
        // A typeface supplied by the Font is returned as is and is not stored in the family cache.
        if (provided != null) return provided;

        // With the default extension, family Roboto loads fonts/Roboto.ttf. setExtension only
        // affects later loads, because cached families are returned before this point.
        String path = "fonts/" + family + extension;
        Typeface typeface = Typeface.createFromAsset(assets, path);
        typefaceByFamily.put(family, typeface);
        return typeface;
    }

    public Typeface getTypeface(Font fontFamily) {
        fontKeyCache.set(fontFamily.getFamily(), fontFamily.getStyle());

        Typeface cached = (Typeface) typefaceByKey.get(fontKeyCache);
        if (cached != null) return cached;

        Typeface base = loadTypeface(fontFamily);
        Typeface styled = applyStyle(base, fontFamily.getStyle());
        typefaceByKey.put(fontKeyCache, styled);
        return styled;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setTextDelegate(TextDelegate textDelegate) {
    }

    public final Typeface applyStyle(Typeface typeface, String style) {
        boolean italic = style.contains("Italic");
        boolean bold = style.contains("Bold");

        int mode = Typeface.NORMAL;
        if (italic && bold) {
            mode = Typeface.BOLD_ITALIC;
        } else if (italic) {
            mode = Typeface.ITALIC;
        } else if (bold) {
            mode = Typeface.BOLD;
        }

        // Style strings are matched by substring, so Bold Italic gives BOLD_ITALIC. If the base
        // already has that style, the same instance is returned rather than a new one.
        if (typeface.getStyle() == mode) return typeface;
        return Typeface.create(typeface, mode);
    }
}
