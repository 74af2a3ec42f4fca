/*
 * Checks under Robolectric that the dashboard layout, inflated through the id held by
 * ResourceIdsMain, holds a TextViewCustom, and that app_name resolves through the generated R.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import com.norvotix.widgets.textview.TextViewCustom;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources pipeline: a layout inflated by its holder member, a string read through the generated R. */
@RunWith(RobolectricTestRunner.class)
public class ResourcePipelineTest {
    @Test
    public void inflatesHolderLayoutAndReadsString() {
        Context context = RuntimeEnvironment.getApplication();
        // A null root with attachToRoot false returns the layout's own root view, so the lookup
        // below searches only that tree.
        View row = LayoutInflater.from(context).inflate(ResourceIdsMain.LAYOUT_DASHBOARD_DEFAULT, null, false);
        // A missing id yields null, which also fails this instanceof check.
        assertTrue(row.findViewById(ViewIds.sectionTitle) instanceof TextViewCustom);
        assertEquals("Language course", context.getString(R.string.app_name));
    }
}
