/*
 * Tests the map page opened from the keyboard's candidate bar. openMapPage() sets a last known GPS
 * location and starts the keyboard, then types 你 with a space. It taps the bar's buttons for
 * function keys 14 and then 73 and builds ImeMultiMediaActivity from the intent the service
 * started. openMap() also starts the server and waits for the map picture. Further helpers tap the
 * map, run a place search through ImeSearchActivity, and restart input so the keyboard puts in
 * what the page returned. The tests check location text, search results, the framed picture a
 * share produces, failure dialogs and the link committed to the field.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

    /**
     * Set by openMapPage and used by every helper after it; each test builds them anew.
     */
    private ImeService ime;
    private EditText field;
    private ImeMultiMediaActivity page;
    private GeoLocateView geo;

    /** Taps the bar's button of that function key, at that part of its width. */
    private void tapBar(int fn, float at) {
        CandidateBar bar = ime.candidateBarView.renderer;
        // Region 0 is skipped. A button matches when its key equals 983040 + fn, so fn 14 looks
        // for 983054 and fn 73 for 983113.
        Rect[] regions = ReflectionHelpers.getField(bar, "regionRects");
        for (int i = 1; i < regions.length; i++) {
            if (bar.candidateState.layout.getButton(i).key == 983040 + fn) {
                // at is a fraction of the width: a region at left 100 and 80 wide, with at 0.75,
                // is touched at x 160.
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
        // GPS is enabled on the location service's shadow with a last known location of longitude
        // 116.3976 and latitude 39.9086; the first test reads these back as strings.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLongitude(116.3976);
        here.setLatitude(39.9086);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ime = Robolectric.buildService(ImeService.class).create().get();
        field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        // The space commits 你 before the page opens, which is why the returned link later follows
        // 你 in the field.
        StartHost.type(ime, "n", "i", "空格");
        StartHost.draw(ime.mainView);
        // 50 ms on the looper's clock lets the bar's posted work run before its buttons are
        // tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        tapBar(14, 0.75f);
        tapBar(73, 0.5f);
        Intent open = shadowOf(ime).getNextStartedActivity();
        assertEquals(ImeMultiMediaActivity.class.getName(), open.getComponent().getClassName());
        page = Robolectric.buildActivity(ImeMultiMediaActivity.class, open).setup().get();
        // The map view is taken as the second child of locate_title's grandparent, so this depends
        // on that nesting in the page's layout.
        geo = (GeoLocateView) ((ViewGroup) page.findViewById(R.id.locate_title).getParent().getParent()).getChildAt(1);
    }

    private void openMap() throws Exception {
        ServerHost.start();
        openMapPage();
        // The map picture arrives from the server, so the wait ends once mapBitmap is set; the
        // draw after it lays the view out for touches.
        ServerHost.waitFor(() -> ReflectionHelpers.getField(geo, "mapBitmap") != null);
        StartHost.draw(geo);
    }

    /** The keyboard is back on the field: its next frame puts in what the page sent. */
    private void backToTheField() {
        shadowOf(Looper.getMainLooper()).idle();
        // A new EditorInfo with restarting true is the return to the field that the draw after it
        // acts on.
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

    /** Taps the map a quarter of its width right of and below its centre, and waits for the pin's label. */
    private void tapMap() throws Exception {
        // A quarter of the picture's width is used for both offsets. For a 400-wide map, the touch
        // lands 100 px right of and 100 px below the view's centre.
        int quarter = ReflectionHelpers.<Bitmap>getField(geo, "mapBitmap").getWidth() / 4;
        SymbolPanelTest.touch(geo, geo.getWidth() / 2 + quarter, geo.getHeight() / 2 + quarter);
        // Slot 2 of locationInfo is filled once the lookup for the tapped point has answered.
        ServerHost.waitFor(() -> ReflectionHelpers.<String[]>getField(geo, "locationInfo")[2] != null);
    }

    /** Searches the places for that text through the page's search button and its search box. */
    private void search(String text) throws Exception {
        // buttonRects[0] is treated as the search button; DOWN and UP are sent at the same time at
        // its centre.
        Rect search = ((Rect[]) ReflectionHelpers.getField(geo, "buttonRects"))[0];
        long t = SystemClock.uptimeMillis();
        geo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, search.centerX(), search.centerY(), 0));
        geo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, search.centerX(), search.centerY(), 0));
        // The search activity is built from the page's request and told its caller. Its result
        // code and intent are then handed back to the page by hand with receiveResult.
        ShadowActivity.IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
        ImeSearchActivity box = Robolectric.buildActivity(ImeSearchActivity.class, open.intent).setup().get();
        shadowOf(box).setCallingActivity(page.getComponentName());
        box.searchEdit.setText(text);
        box.searchEdit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(page).receiveResult(open.intent, shadowOf(box).getResultCode(), shadowOf(box).getResultIntent());
        // The wait ends when query is null again, and the draw after it shows the result list.
        ServerHost.waitFor(() -> ReflectionHelpers.getField(geo, "query") == null);
        StartHost.draw(geo);
    }

    @Test
    public void aPlaceSearchListsThePlacesNearIt() throws Exception {
        openMap();
        search("北京");
        ListAdapter places = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().getAdapter();
        // Each item is a String array whose first entry is the place name: four places, 天安门 first
        // and 北京站 last.
        assertEquals(4, places.getCount());
        assertEquals("天安门", ((String[]) places.getItem(0))[0]);
        assertEquals("北京站", ((String[]) places.getItem(3))[0]);
    }

    /** A place picked after a tap on the map is the new map's point, and its lookup sends its label as a value. */
    @Test
    public void aPickedPlaceIsThePointAfterATap() throws Exception {
        openMap();
        tapMap();
        search("北京");
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        // Picking item 3 starts a new lookup, so the wait is on the longitude string turning to
        // 北京站's value.
        ServerHost.waitFor(() -> "116.4274".equals(ReflectionHelpers.getField(geo, "longitude")));
        String[] at = ReflectionHelpers.getField(geo, "locationInfo");
        assertEquals("116.4274", at[0]);
        assertEquals("39.9029", at[1]);
        // The label, newline included, is URL-encoded as UTF-8 at the end of the request URL.
        assertTrue(ReflectionHelpers.<String>getField(geo, "requestUrl")
                .endsWith("&addr=" + URLEncoder.encode("北京站\n北京市东城区毛家湾胡同甲13号", "UTF-8")));
    }

    @Test
    public void shareUploadsTheFramedMap() throws Exception {
        openMap();
        page.findViewById(R.id.bt_share).performClick();
        ServerHost.waitFor(() -> page.intentChooser != null);
        // The upload recorded under "share" must carry micimetitle with the encoded place label.
        assertTrue(ServerHost.uploads("share").contains("micimetitle=" + URLEncoder.encode("天安门\n北京市东城区长安街", "UTF-8")));
        Uri shared = ReflectionHelpers.<Intent>getField(page.intentChooser, "intent").getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap framed = BitmapFactory.decodeFile(shared.getPath());
        Bitmap map = BitmapFactory.decodeFile(ResourceStrings.paths[39] + "geo.jpg");
        assertEquals(map.getWidth() + 30, framed.getWidth());
        assertEquals(map.getHeight() + 75, framed.getHeight());
        // The framed picture is 30 px wider and 75 px taller than the map. ORing with 0x070307 and
        // comparing to white needs alpha 0xFF, red and blue at least 0xF8, and green at least 0xFC
        // at (5, 5).
        assertEquals(0xffffffff, framed.getPixel(5, 5) | 0x070307);
    }

    /** The shared picture has the pin where a tap on the map put it: a quarter of the map right of and below its centre. */
    @Test
    public void theSharedMapHasThePinWhereTheTapPutIt() throws Exception {
        openMap();
        tapMap();
        page.findViewById(R.id.bt_share).performClick();
        ServerHost.waitFor(() -> page.intentChooser != null);
        Bitmap framed = BitmapFactory.decodeFile(ResourceStrings.paths[39] + "geo_frame.jpg");
        Bitmap map = BitmapFactory.decodeFile(ResourceStrings.paths[39] + "geo.jpg");
        // The check takes the map as drawn 15 px in from the frame's left and top. A touch a
        // quarter past the centre puts the pin at three quarters of the map, so a 400×300 map
        // gives pixel (315, 240), which must be strongly red and low in green.
        int pin = framed.getPixel(15 + map.getWidth() * 3 / 4, 15 + map.getHeight() * 3 / 4);
        assertTrue(Integer.toHexString(pin), Color.red(pin) > 200 && Color.green(pin) < 100);
    }

    /** A failed share is told once: the next draw of the page, once the message is closed, does not bring it back. */
    @Test
    public void aFailedShareIsToldOnce() throws Exception {
        openMap();
        LocalServer.stop();
        page.findViewById(R.id.bt_share).performClick();
        // Each poll also draws the map view. The wait ends only when a showing alert carries the
        // upload-failed text.
        ServerHost.waitFor(() -> {
            StartHost.draw(geo);
            return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(page.getString(R.string.mm_upload_failed));
        });
        AlertDialog failed = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One more draw after the alert is closed; the alert must stay closed.
        StartHost.draw(geo);
        assertFalse(failed.isShowing());
    }

    @Test
    public void theReturnedLinkIsCommittedIntoTheField() throws Exception {
        openMap();
        page.findViewById(R.id.bt_complete).performClick();
        ServerHost.waitFor(page::isFinishing);
        backToTheField();
        // The field must hold 你, an ideographic space U+3000, and then a share link on the local
        // server with a numeric file name.
        assertTrue(field.getText().toString().matches("你\u3000http://127.0.0.1:8765/share/share-\\d+\\.txt"));
    }

    @Test
    public void aFailedLookupShowsItsMessageAndLeavesTheField() throws Exception {
        // The server is stopped before the page opens, so its first lookup fails; the wait draws
        // and looks for texts[27] as the alert's message.
        LocalServer.stop();
        openMapPage();
        String before = field.getText().toString();
        ServerHost.waitFor(() -> {
            StartHost.draw(geo);
            return ShadowAlertDialog.getLatestAlertDialog() != null
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(ImeMultiMediaActivity.texts[27]);
        });
        // The page is finished by hand, and after the return the field must hold exactly what it
        // held before.
        page.finish();
        backToTheField();
        assertEquals(before, field.getText().toString());
    }
}
