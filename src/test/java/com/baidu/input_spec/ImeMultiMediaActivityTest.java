package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import com.baidu.input.multimedia.GeoLocateView;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImeMultiMediaActivityTest {
    @Test
    public void completedUploadHandsTheUrlToTheKeyboard() {
        // the keyboard that opens the page has loaded the string tables
        ResourceStrings.load(RuntimeEnvironment.getApplication(), true);
        ImeMultiMediaActivity page = Robolectric.buildActivity(ImeMultiMediaActivity.class).setup().get();
        ViewGroup content = (ViewGroup) page.findViewById(R.id.locate_title).getParent().getParent();
        GeoLocateView geo = (GeoLocateView) content.getChildAt(1);
        geo.toUI(15, new String[] {"true", "http://127.0.0.1:8765/s/1"});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1:8765/s/1", ImeState.takePendingText());
        assertTrue(page.isFinishing());
    }
}
