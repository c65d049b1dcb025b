/*
 * Checks that CompatResources returns a framework color state list whose enabled and disabled
 * colors differ, and an app drawable whose intrinsic width the test expects to be 48.
 */
package compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.res.ColorStateList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dev.ZallaNix.XposedFirewall.R;

@RunWith(RobolectricTestRunner.class)
public class CompatResourcesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void looksUpColorStateListsAndDrawables() {
        ColorStateList colors = CompatResources.getColorStateList(context, android.R.color.primary_text_dark);
        // A negated attribute means the state is absent, so the two lookups compare the enabled
        // and disabled colors and show that a real state list came back.
        assertNotEquals(colors.getColorForState(new int[]{android.R.attr.state_enabled}, 0),
                colors.getColorForState(new int[]{-android.R.attr.state_enabled}, 0));

        assertEquals(48, CompatResources.getDrawable(context, R.drawable.app).getIntrinsicWidth());
    }
}
