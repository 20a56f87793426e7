package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.baidu.input.ime.cand.CandidateBar;
import com.baidu.input.multimedia.GeoLocateView;
import com.baidu.input.pub.ResourceStrings;

import java.io.File;
import java.net.URLEncoder;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import server.LocalServer;

/** The map page, opened from the started keyboard's candidate bar, and its result in the field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImeMultiMediaActivityTest {
    @Rule
    public final ServerHost serverHost = new ServerHost();

    private ImeService ime;
    private EditText field;
    private ImeMultiMediaActivity page;
    private GeoLocateView geo;

    /** Taps the bar's button of that function key, at that part of its width. */
    private void tapBar(int fn, float at) {
        CandidateBar bar = ime.inputView.renderer;
        Rect[] regions = ReflectionHelpers.getField(bar, "regionRects");
        for (int i = 1; i < regions.length; i++) {
            if (bar.candidateState.layout.getButton(i).key == 983040 + fn) {
                StartHost.touch(ime, regions[i].left + (int) (regions[i].width() * at), regions[i].centerY());
                return;
            }
        }
        throw new AssertionError(fn);
    }

    /**
     * The location stand-in is at Tiananmen; on a field where 你 is typed, a touch on the bar's
     * multimedia tab, then on its menu button, opens the map page.
     */
    private void openMapPage() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(116.3976);
        here.setLatitude(39.9086);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ime = Robolectric.buildService(ImeService.class).create().get();
        field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        StartHost.type(ime, "n", "i", "空格");
        StartHost.draw(ime.mainView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        tapBar(14, 0.75f);
        tapBar(73, 0.5f);
        Intent open = shadowOf(ime).getNextStartedActivity();
        assertEquals(ImeMultiMediaActivity.class.getName(), open.getComponent().getClassName());
        page = Robolectric.buildActivity(ImeMultiMediaActivity.class, open).setup().get();
        geo = (GeoLocateView) ((ViewGroup) page.findViewById(R.id.locate_title).getParent().getParent()).getChildAt(1);
    }

    private void openMap() throws Exception {
        ServerHost.start();
        openMapPage();
        ServerHost.waitFor(() -> ReflectionHelpers.getField(geo, "mapBitmap") != null);
        StartHost.draw(geo);
    }

    /** The keyboard is back on the field: its next frame puts in what the page sent. */
    private void backToTheField() {
        shadowOf(Looper.getMainLooper()).idle();
        ime.onStartInputView(new EditorInfo(), true);
        StartHost.draw(ime.mainView);
    }

    @Test
    public void theBarsMediaItemOpensTheMapPageAtTheLocation() throws Exception {
        openMap();
        String[] at = ReflectionHelpers.getField(geo, "locationInfo");
        assertEquals("116.3976", at[0]);
        assertEquals("39.9086", at[1]);
        assertEquals("天安门\n北京市东城区长安街", at[2]);
        assertTrue(page.findViewById(R.id.bt_share).isEnabled());
    }

    @Test
    public void aPlaceSearchListsThePlacesNearIt() throws Exception {
        openMap();
        Rect search = ((Rect[]) ReflectionHelpers.getField(geo, "buttonRects"))[0];
        long t = SystemClock.uptimeMillis();
        geo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, search.centerX(), search.centerY(), 0));
        geo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, search.centerX(), search.centerY(), 0));
        ShadowActivity.IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
        ImeSearchActivity box = Robolectric.buildActivity(ImeSearchActivity.class, open.intent).setup().get();
        shadowOf(box).setCallingActivity(page.getComponentName());
        box.searchEdit.setText("北京");
        box.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(page).receiveResult(open.intent, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
        ServerHost.waitFor(() -> ReflectionHelpers.getField(geo, "query") == null);
        StartHost.draw(geo);
        ListAdapter places = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter();
        assertEquals(4, places.getCount());
        assertEquals("天安门", ((String[]) places.getItem(0))[0]);
        assertEquals("北京站", ((String[]) places.getItem(3))[0]);
    }

    @Test
    public void shareUploadsTheFramedMap() throws Exception {
        openMap();
        page.findViewById(R.id.bt_share).performClick();
        ServerHost.waitFor(() -> page.intentChooser != null);
        assertTrue(ServerHost.uploads("share").contains("micimetitle=" + URLEncoder.encode("天安门\n北京市东城区长安街", "UTF-8")));
        Uri shared = ReflectionHelpers.<Intent>getField(page.intentChooser, "intent").getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap framed = BitmapFactory.decodeFile(shared.getPath());
        Bitmap map = BitmapFactory.decodeFile(ResourceStrings.paths[39] + "geo.jpg");
        assertEquals(map.getWidth() + 30, framed.getWidth());
        assertEquals(map.getHeight() + 75, framed.getHeight());
        assertEquals(0xffffffff, framed.getPixel(5, 5) | 0x070307);
    }

    @Test
    public void theReturnedLinkIsCommittedIntoTheField() throws Exception {
        openMap();
        page.findViewById(R.id.bt_complete).performClick();
        ServerHost.waitFor(page::isFinishing);
        backToTheField();
        assertTrue(field.getText().toString().matches("你\u3000http://127.0.0.1:8765/share/share-\\d+\\.txt"));
    }

    @Test
    public void aFailedLookupShowsItsMessageAndLeavesTheField() throws Exception {
        LocalServer.stop();
        openMapPage();
        String before = field.getText().toString();
        ServerHost.waitFor(() -> {
            StartHost.draw(geo);
            return ShadowAlertDialog.getLatestAlertDialog() != null
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(ImeMultiMediaActivity.texts[27]);
        });
        page.finish();
        backToTheField();
        assertEquals(before, field.getText().toString());
    }
}
