package cc.solrelor.qinsmoon;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void pkg() {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals("cc.solrelor.qinsmoon.coco", c.getPackageName());
        assertEquals(0x7f020038, c.getResources().getIdentifier("icon", "drawable", c.getPackageName()));
    }
}
