package app.resources;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcePipelineTest {
    @Test
    public void readsAppStringThroughGeneratedR() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Language course", context.getString(R.string.app_name));
    }
}
