/*
 * Shows a locate-and-share map screen: it finds the device position, asks a server for a label, a
 * map image and nearby points of interest, and lets the user move a pin by tapping or dragging
 * before sharing a framed picture of the map. Requests go out through UrlTask, MapRequestTask and
 * UploadTask with a type byte, and every reply comes back through toUI, which branches on that
 * byte and often starts the next request, so one locate runs onReceive, then type 20, then type
 * 35. Network callbacks do not open dialogs themselves; they set flags such as showErrorPending or
 * showPoiList and call postInvalidate, and onDraw then opens the dialog. Position, label and uid
 * share the four-slot locationInfo array, and a search result list is kept flat in poiData.
 */
package com.baidu.input.multimedia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.baidu.TaskHost;
import com.baidu.UrlTask;
import com.baidu.UploadTask;
import com.baidu.MapRequestTask;
import com.baidu.input.pub.ActionDispatcher;
import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;
import com.baidu.input_spec.ImeMultiMediaActivity;
import com.baidu.input_spec.R;
import com.baidu.location.i;
import com.baidu.location.n;
import com.baidu.location.p;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A custom View that also listens to its own dialogs, receives task results and serves as a
 * multimedia item of the hosting ImeMultiMediaActivity; the constructor expects a Context of that
 * activity type, because several methods cast getContext to it.
 */
public final class GeoLocateView extends View implements
        DialogInterface.OnCancelListener, DialogInterface.OnClickListener, TaskHost, MultiMediaItem, i, p {
    /**
     * Compared with startType; type 1 skips locating in setStartType and picks other statistic
     * counters in getMmIntent and onCompelet.
     */
    private static final int PIN_STATE_PRESSED = 1;

    private static final int PIN_STATE_DISABLED = 2;

    /**
     * Base margin in density-independent units; it is multiplied by ImeState.densityX to give
     * margin.
     */
    private static final int FRAME_OFFSET = 10;

    /**
     * Zoom bounds: the zoom-out button is greyed and ignored at 12 or lower, zoom-in at 18 or
     * higher, and setStartType resets an out-of-range level to 15.
     */
    private static final int MIN_ZOOM_LEVEL = 12;

    private static final int MAX_ZOOM_LEVEL = 18;

    private Context mContext = null;

    /**
     * Kept so onCancelUpload can cancel the share upload started by requestShare.
     */
    private UploadTask uploadTask;

    private byte startType;

    private byte errorCode;

    /**
     * Index 0 to 4 of the toolbar button under the finger, or -1 for none; set on touch down,
     * cleared by any accepted move and after touch up.
     */
    private byte hitIndex;

    /**
     * Shorter side of the display, set in onConfigChanged; it sizes the map request and the
     * minimum shown map width.
     */
    private int screenSize;

    /**
     * Set by a tap on the map; when the next type 20 reply arrives, it keeps the current map and
     * only redraws the pin instead of downloading a new map.
     */
    private boolean hasDragged;

    /**
     * True while a point chosen from the POI list is being resolved; the type 20 reply then snaps
     * the pin back to the map centre.
     */
    private boolean isPoiSelected = false;

    private boolean isLocatingDefault;

    private boolean showErrorPending;

    /**
     * Set when a share upload or its image fails; onDraw reacts by swapping activity dialogs and
     * clears it.
     */
    private boolean uploadFailed;

    private boolean resetText;

    /**
     * Set by a type 14 reply with at least one result so the next onDraw opens the POI dialog;
     * showPoiDialog therefore never sees an empty poiData.
     */
    private boolean showPoiList;

    private int viewHeight;

    /**
     * View centre, recomputed in every onDraw and used by onTouchEvent to turn a tap into an
     * offset from the map centre.
     */
    private int centerX, centerY;

    /**
     * Live drag distance from the touch-down point; the map is drawn shifted by it until the
     * finger lifts.
     */
    private int moveX, moveY;

    private int downX, downY;

    /**
     * Last accepted touch position, the reference for the move threshold.
     */
    private int lastX, lastY;

    /**
     * Offset in screen pixels of the pin from the centre of the shown map; the pin is drawn there
     * and buildMapBitmap scales it back onto the downloaded image.
     */
    private int dragOffsetX, dragOffsetY;

    private int zoomLevel;

    private int selectedButtonId;

    /**
     * Width of one icon in pinBitmap, which holds five toolbar icons side by side.
     */
    private int pinWidth;

    private int padding;

    private int bubbleHeight;

    private int margin;

    private int buttonWidth;

    /**
     * Ratio of shown map width to downloaded map width, 1.0 when no upscaling was needed; pixel
     * offsets are divided by it before conversion to coordinates.
     */
    private float mapScale;

    private TextView titleView;

    private Button shareButton;

    private TextView completeView;

    private Paint paint;

    private Bitmap pinBitmap;

    private Bitmap mapBitmap;

    private Bitmap centerPinBitmap;

    private NinePatch frameLeftPatch;

    private NinePatch buttonHighlightPatch;

    private NinePatch dividerPatch;

    /**
     * Query string of the last search or label request; toggleLocating clears it.
     */
    private String requestUrl;

    /**
     * Map image URL taken from the type 20 reply; requestMap reuses it and requestShare sends its
     * query part.
     */
    private String mapUrl;

    private String mapFilePath;

    /**
     * Search text from setResultData; when set, the next requestPoiSearch asks for a POI list
     * (type 14) instead of a label (type 20).
     */
    private String query;

    private String shareFilePath;

    /**
     * Line of the label shown below the name line, or the whole label; joined with the share file
     * path in onCompelet.
     */
    private String addressLabel;

    /**
     * Coordinates of the centre of the current map, copied from locationInfo when a map loads;
     * updateLocationFromOffset measures pin offsets from them.
     */
    private String longitude;

    private String latitude;

    /**
     * Four slots: 0 longitude, 1 latitude, 2 label text (name and address joined by a newline for
     * a chosen POI), 3 POI uid. Null until the first location reply.
     */
    private String[] locationInfo;

    /**
     * Flat POI list, six slots per entry: 0 name, 1 longitude, 2 latitude, 3 address, 4 readable
     * distance, 5 uid.
     */
    private String[] poiData;

    private n locationClient;

    private ProgressDialog progressDialog;

    /**
     * Hit areas of the five toolbar buttons, filled by drawButtons on each draw and read by
     * hitTestButtons.
     */
    private Rect[] buttonRects;

    /**
     * Loads the toolbar strip and nine-patch frames, turns dp sizes into pixels with
     * ImeState.densityX, wires the complete, share and title views of the given content view and
     * starts with both buttons disabled.
     */
    public GeoLocateView(Context context, View content) {
        super(context);
        mContext = context;
        pinBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.geo);
        // The strip holds five icons of equal width; a 200 pixel wide strip gives icons 40 pixels
        // wide.
        pinWidth = pinBitmap.getWidth() / 5;
        Bitmap frameLeft = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.geo_b1);
        frameLeftPatch = new NinePatch(frameLeft, frameLeft
                .getNinePatchChunk(), null);
        Bitmap buttonHighlight = BitmapFactory.decodeResource(context
                .getResources(), R.drawable.geo_b2);
        buttonHighlightPatch = new NinePatch(buttonHighlight,
                buttonHighlight.getNinePatchChunk(), null);
        Bitmap divider = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.geo_b4);
        dividerPatch = new NinePatch(divider, divider.getNinePatchChunk(), null);
        centerPinBitmap = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.geo_b3);
        buttonRects = new Rect[5];
        padding = (int) (16 * ImeState.densityX);
        bubbleHeight = (int) (34.666666666666664 * ImeState.densityX);
        margin = (int) (FRAME_OFFSET * ImeState.densityX);
        buttonWidth = (int) (58.666666666666664 * ImeState.densityX);
        paint = new Paint();
        completeView = (TextView) content.findViewById(R.id.bt_complete);
        setViewState(completeView, false, true);
        completeView.setText(ImeMultiMediaActivity.texts[9]);
        shareButton = (Button) content.findViewById(R.id.bt_share);
        setViewState(shareButton, false, false);
        titleView = (TextView) content.findViewById(R.id.locate_title);
        // No button is pressed until the first touch.
        hitIndex = -1;
        mapFilePath = ResourceStrings.paths[39] + "geo.jpg";
        shareFilePath = ResourceStrings.paths[39] + "geo_frame.jpg";
        isLocatingDefault = false;
        showErrorPending = false;
        poiData = null;
        // screenSize must be set before any map or search request, which use it for the image
        // size.
        onConfigChanged(null);
    }

    /**
     * Draws one line of the label; text that fits is centred on the display, and longer text is
     * left aligned at the inner frame edge and cut.
     */
    private final void drawTruncatedText(Canvas canvas, String text, int baseY) {
        // Room inside the label frame: the display width less the outer margin and the inner
        // padding on both sides.
        int availableWidth = ImeState.displayWidth - margin * 2 - (padding << 1);
        int startX;
        if (paint.measureText(text) > availableWidth) {
            startX = padding + margin;
            paint.setTextAlign(Paint.Align.LEFT);
            int length = text.length();
            for (int i = 1; i < length; i++) {
                // Finds the first prefix wider than the room; with a first overflow at 20
                // characters, 19 are kept and "..." is appended.
                if (paint.measureText(text, 0, i) > availableWidth) {
                    text = text.substring(0, i - 1) + "...";
                    break;
                }
            }
        } else {
            startX = ImeState.displayWidth >> 1;
            paint.setTextAlign(Paint.Align.CENTER);
        }
        canvas.drawText(text, startX, baseY, paint);
    }

    /**
     * Offers the POI list from a search for the user to choose from; with only one entry it
     * resolves that entry at once, without a dialog.
     */
    private final void showPoiDialog() {
        // Each POI takes six slots, so 18 slots mean three entries.
        int count = poiData.length / 6;
        if (count > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            List<String[]> poiList = new ArrayList<String[]>();
            String[] item;
            int j = 0;
            for (int i = 0; i < count; i++) {
                // Adapter row: 0 name, 1 address or an empty string, 2 readable distance, which
                // stays null when missing.
                item = new String[3];
                item[0] = poiData[j];
                if (poiData[j + 4] != null)
                    item[2] = poiData[j + 4];
                if (poiData[j + 3] != null)
                    item[1] = poiData[j + 3];
                else
                    item[1] = "";
                poiList.add(item);
                j += 6;
            }
            builder.setTitle(ImeMultiMediaActivity.texts[6]);
            // This view is the click and cancel listener, so a choice goes to onClick and a cancel
            // to onCancel.
            builder.setAdapter(new PoiAdapter(getContext(), poiList), this);
            builder.setNeutralButton(R.string.bt_cancel, this);
            builder.setOnCancelListener(this);
            builder.create().show();
        } else
            requestPoiSearch(0);
    }

    /**
     * Sends the current place for sharing: the label, the POI uid and the parameters of the
     * current map URL are joined into a query string, encrypted with ImeState.cipher and uploaded
     * as type 15, whose reply arrives in toUI.
     */
    private final void requestShare() {
        StringBuilder params = new StringBuilder();
        params.append("micimetitle=");
        if (locationInfo[2] != null)
            params.append(URLEncoder.encode(locationInfo[2]));
        params.append('&');
        params.append("poiuid=");
        if (locationInfo[3] != null)
            params.append(locationInfo[3]);
        if (mapUrl != null) {
            params.append('&');
            // Only the part after '?' is sent; a URL without '?' makes indexOf return -1, so the
            // whole URL is appended.
            params.append(mapUrl.substring(mapUrl.indexOf('?') + 1));
        }
        byte[] data = ImeState.cipher.encrypt(params.toString().getBytes());
        // Cleared before each upload, so onDraw only reacts to a failure of this one.
        uploadFailed = false;
        uploadTask = new UploadTask(this,
                (ImeMultiMediaActivity) getContext(),
                (byte) 15, data);
        if (UploadTask.needsContext())
            UploadTask.setContext(getContext());
        uploadTask.connect();
    }

    /**
     * Shows the text at index errorCode of the activity texts; does nothing when the texts are not
     * loaded.
     */
    private final void showErrorDialog() {
        if (ImeMultiMediaActivity.texts != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.app_name);
            builder.setMessage(ImeMultiMediaActivity.texts[errorCode]);
            builder.setNeutralButton(R.string.bt_confirm, null);
            builder.show();
        }
    }

    /**
     * Error dialogs are not shown here: the flag and code are saved, and the next onDraw shows the
     * dialog on the UI thread.
     */
    private final void setErrorState(byte errorId) {
        showErrorPending = true;
        errorCode = errorId;
        postInvalidate();
    }

    /**
     * Moves locationInfo from the current map centre by a pixel offset on the map, with y positive
     * upward, using a spherical earth of radius 6371004 metres.
     */
    private final void updateLocationFromOffset(int x, int y) {
        if (locationInfo != null) {
            if (mapScale != 1.0f) {
                // Turns shown pixels into downloaded map pixels; with scale 1.25 an offset of 100
                // becomes 80, cut to an integer by the compound assignment.
                x /= mapScale;
                y /= mapScale;
            }
            // Starts from the map centre; if the stored coordinates are missing or do not parse,
            // the offset is applied to 0,0.
            double lon = 0d, lat = 0d;
            try {
                if (latitude != null && longitude != null) {
                    lon = Double.parseDouble(longitude);
                    lat = Double.parseDouble(latitude);
                }
            } catch (Exception e) {
            }
            double cosLat = Math.cos(Math.PI * lat / 180);
            // One pixel is taken as cos(latitude) times 2 to the power (18 - zoom) metres; at zoom
            // 15 and latitude 0, 100 pixels give 800 metres.
            double dx = x * cosLat * Math.pow(2, 18 - zoomLevel);
            double dy = y * cosLat * Math.pow(2, 18 - zoomLevel);
            // Metres to degrees: 800 metres east add 180 * 800 / 6371004 / pi, about 0.0072
            // degrees of longitude; the cosine factor cancels here but not for latitude, so at
            // latitude 60 the same 100 pixels add only about 0.0036 degrees.
            lon += 180 * dx / 6371004 / Math.PI / cosLat;
            lat += 180 * dy / 6371004 / Math.PI;
            locationInfo[0] = String.valueOf(lon);
            locationInfo[1] = String.valueOf(lat);
        }
    }

    /**
     * Finds which of the five button rectangles holds the point and stores it in hitIndex, leaving
     * -1 when none does or when the hit zoom button cannot zoom further.
     */
    private final void hitTestButtons(int x, int y) {
        int i = 0;
        hitIndex = -1;
        // j counts along with i, so hitIndex ends up equal to the rectangle index.
        for (byte j = 0; i < 5; i++) {
            // A zero-width rectangle has not been laid out and is never hit.
            if (buttonRects[i].width() > 0 && buttonRects[i].contains(x, y)) {
                if (i == 3 && zoomLevel <= MIN_ZOOM_LEVEL)
                    hitIndex = -1;
                else if (i == 4 && zoomLevel >= MAX_ZOOM_LEVEL)
                    hitIndex = -1;
                else
                    hitIndex = j;
                break;
            }
            j++;
        }
    }

    /**
     * Lays out and draws the toolbar along the bottom, 8 dp above the view edge: buttons 0 to 2
     * side by side from the left margin and buttons 3 and 4 ending at the right margin, each group
     * on one frame.
     */
    private final void drawButtons(Canvas canvas) {
        int left = margin, bottom = (int) (viewHeight - 8 * ImeState.densityX), top = bottom
                - bubbleHeight;
        if (buttonRects[0] == null)
            buttonRects[0] = new Rect();
        buttonRects[0].left = left;
        buttonRects[0].right = left + buttonWidth;
        buttonRects[0].bottom = bottom;
        buttonRects[0].top = top;
        int dx = buttonWidth;
        if (buttonRects[1] == null)
            buttonRects[1] = new Rect();
        buttonRects[1].left = left + dx;
        buttonRects[1].right = left + dx + buttonWidth;
        buttonRects[1].bottom = bottom;
        buttonRects[1].top = top;
        if (buttonRects[2] == null)
            buttonRects[2] = new Rect();
        buttonRects[2].left = left + dx + dx;
        buttonRects[2].right = left + dx + dx + buttonWidth;
        buttonRects[2].bottom = bottom;
        buttonRects[2].top = top;
        // dest first spans the left group's frame, then is reused for the right group and for each
        // button's inner area.
        Rect dest = new Rect();
        dest.left = buttonRects[0].left;
        dest.right = buttonRects[2].right;
        dest.top = buttonRects[2].top;
        dest.bottom = buttonRects[2].bottom;
        frameLeftPatch.draw(canvas, dest);
        left = ImeState.displayWidth - margin;
        if (buttonRects[4] == null)
            buttonRects[4] = new Rect();
        buttonRects[4].right = left;
        buttonRects[4].left = left - buttonWidth;
        buttonRects[4].bottom = bottom;
        buttonRects[4].top = top;
        if (buttonRects[3] == null)
            buttonRects[3] = new Rect();
        buttonRects[3].right = left - buttonWidth;
        buttonRects[3].left = left - buttonWidth - buttonWidth;
        buttonRects[3].bottom = bottom;
        buttonRects[3].top = top;
        dest.left = buttonRects[3].left;
        dest.right = buttonRects[4].right;
        frameLeftPatch.draw(canvas, dest);
        Rect src = null, tmp = null;
        if (pinBitmap != null) {
            src = new Rect();
            tmp = new Rect();
            for (byte i = 0; i < 5; i++) {
                if (buttonRects[i].width() > 0) {
                    // The inner area of a button is 8 dp smaller than its hit rectangle in both
                    // directions and sits slightly above its centre.
                    int bw = (int) (buttonRects[i].width() - 8 * ImeState.densityX);
                    int bh = (int) (buttonRects[i].height() - 8 * ImeState.densityX);
                    dest.left = buttonRects[i].centerX() - (bw >> 1);
                    dest.right = dest.left + bw;
                    top = (int) (buttonRects[i].centerY() - 0.6666666666666666 * ImeState.densityX);
                    dest.top = top - (bh >> 1);
                    dest.bottom = dest.top + bh;
                    if (i == hitIndex)
                        buttonHighlightPatch.draw(canvas, dest);
                    // Zoom buttons that cannot act are drawn at alpha 153 of 255, matching the
                    // checks in hitTestButtons.
                    if (i == 3 && zoomLevel <= MIN_ZOOM_LEVEL)
                        paint.setAlpha(153);
                    else if (i == 4 && zoomLevel >= MAX_ZOOM_LEVEL)
                        paint.setAlpha(153);
                    else
                        paint.setAlpha(255);
                    // Icon i is the i-th slice of the strip; with 40 pixel icons, icon 3 is taken
                    // from x 120 to 160.
                    src.set(pinWidth * i, 0, pinWidth * (i + 1), pinBitmap.getHeight());
                    left = buttonRects[i].centerX() - (pinWidth >> 1);
                    bottom = top - (pinBitmap.getHeight() >> 1);
                    tmp.set(left, bottom, left + pinWidth, bottom
                            + pinBitmap.getHeight());
                    canvas.drawBitmap(pinBitmap, src, tmp, paint);
                    // Buttons 0, 1 and 3 each have a right neighbour in their group, so only they
                    // get a separator line on their right edge.
                    if (i == 0 || i == 1 || i == 3) {
                        paint.setColor(0x66434343);
                        canvas.drawLine(buttonRects[i].right, dest.top,
                                buttonRects[i].right, dest.bottom, paint);
                        paint.setColor(0x66111111);
                        tmp.left = buttonRects[i].right + 1;
                        tmp.top = dest.top;
                        tmp.right = buttonRects[i].right + 1;
                        tmp.bottom = dest.bottom;
                        dividerPatch.draw(canvas, tmp);
                    }
                }
            }
        }
    }

    /**
     * Draws the place label in a frame at the top; a label with a newline after its first
     * character takes two lines and a frame taller by padding, otherwise one line.
     */
    private final void drawAddressLabel(Canvas canvas) {
        if (locationInfo != null && locationInfo[2] != null) {
            int lfIndex = locationInfo[2].indexOf("\n");
            Rect labelRect = new Rect();
            labelRect.left = margin;
            labelRect.right = ImeState.displayWidth - margin;
            labelRect.top = (int) (6 * ImeState.densityX);
            labelRect.bottom = labelRect.top + bubbleHeight;
            if (lfIndex > 0)
                labelRect.bottom += padding;
            frameLeftPatch.draw(canvas, labelRect);
            paint.setAntiAlias(true);
            paint.setColor(0xffffffff);
            // The text size equals padding, 16 dp, which is also the gap between the two lines.
            paint.setTextSize(padding);
            int offset = padding / 5;
            if (lfIndex > 0) {
                int middle = labelRect.centerY() - offset;
                drawTruncatedText(canvas, locationInfo[2].substring(0, lfIndex), middle);
                // addressLabel keeps only the text after the newline, which later names the shared
                // picture.
                addressLabel = locationInfo[2].substring(lfIndex + "\n".length());
                drawTruncatedText(canvas, addressLabel, middle + padding);
            } else {
                addressLabel = locationInfo[2];
                drawTruncatedText(canvas, addressLabel, labelRect.centerY()
                        + (padding >> 1) - offset);
            }
        }
    }

    /**
     * Asks the server either for a POI list (when query is set, type 14) or for the label and map
     * URL of the current point (type 20); with an index of 0 or more it first moves locationInfo
     * to that entry of poiData.
     */
    private final void requestPoiSearch(int poiIndex) {
        boolean hasQuery;
        if (poiIndex >= 0) {
            // Index 2 becomes slot 12, the start of the third six-slot entry.
            poiIndex *= 6;
            locationInfo[0] = poiData[poiIndex + 1];
            locationInfo[1] = poiData[poiIndex + 2];
            locationInfo[2] = poiData[poiIndex + 0] + "\n"
                    + poiData[poiIndex + 3];
            locationInfo[3] = poiData[poiIndex + 5];
            isPoiSelected = true;
            showProgress(true);
        } else
            locationInfo[3] = null;
        hasQuery = query != null;
        StringBuilder params = new StringBuilder();
        if (hasQuery) {
            params.append("query=");
            params.append(URLEncoder.encode(query));
            params.append('&');
        }
        params.append("location=");
        // Without a longitude the location value stays empty, while the separator after it is
        // still added.
        if (locationInfo[0] != null && locationInfo[0].length() > 0) {
            params.append(locationInfo[0]);
            params.append(',');
            params.append(locationInfo[1]);
        }
        params.append('&');
        // Square image of four fifths of the shorter screen side, rounded down at the division:
        // screenSize 720 asks for 576 by 576.
        int w = ((screenSize / 5) << 2);
        params.append("width=" + w + "&height=" + w + "&zoom=");
        params.append(zoomLevel);
        if (locationInfo[2] != null) {
            params.append('&');
            params.append("addr=");
            params.append(URLEncoder.encode(locationInfo[2]));
        }
        requestUrl = params.toString();
        // The type byte decides which toUI branch handles the reply.
        int type = hasQuery ? 14 : 20;
        if (UrlTask.needsContext())
            UrlTask.setContext(getContext());
        new UrlTask(this, requestUrl, (byte) type).connect();
    }

    /**
     * Shows a cancelable progress dialog, reusing one that is already showing; cancelling it
     * reaches onCancel and stops locating.
     */
    private final void showProgress(boolean show) {
        if (show) {
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setTitle(R.string.app_name);
                progressDialog.setMessage(ImeMultiMediaActivity.texts[5]);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(this);
                progressDialog.show();
            }
        } else {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    /**
     * Starts or stops the n instance; when starting, this view is registered through both of its a
     * methods and the previous map and request URLs and any pending error are dropped.
     */
    private final void toggleLocating(boolean enabled) {
        if (enabled) {
            locationClient = new n(getContext());
            locationClient.t(ImeMultiMediaActivity.texts[13]);
            locationClient.u(ImeMultiMediaActivity.texts[12]);
            // isLocatingDefault picks whether bt or bu is called before start.
            if (isLocatingDefault) {
                locationClient.bt();
            }
            else {
                locationClient.bu();
            }
            locationClient.a((p) this);
            locationClient.a((i) this);
            locationClient.start();
            requestUrl = null;
            mapUrl = null;
            showErrorPending = false;
        } else {
            // Stopping twice does nothing the second time, because the reference is cleared.
            if (locationClient != null) {
                locationClient.stop();
                locationClient.bv();
                locationClient.bw();
                locationClient = null;
            }
        }
    }

    /**
     * Downloads the map image for mapUrl to mapFilePath as type 35, optionally first writing
     * zoomLevel into the zoom parameter; returns false, without a request, when there is no
     * location or no zoom parameter to change.
     */
    private final boolean requestMap(boolean updateZoom) {
        boolean result = false;
        if (locationInfo != null) {
            if (updateZoom) {
                int pos = mapUrl.indexOf("&zoom=");
                if (pos < 0)
                    return result;
                // pos now points at the zoom value: "a?x=1&zoom=15&s=2" with zoomLevel 16 becomes
                // "a?x=1&zoom=16&s=2"; when zoom is the last parameter, nothing follows the new
                // value.
                pos += 6;
                StringBuilder params = new StringBuilder();
                params.append(mapUrl.substring(0, pos));
                params.append(zoomLevel);
                if (pos > 0) {
                    pos = mapUrl.indexOf('&', pos);
                    if (pos > 0)
                        params.append(mapUrl.substring(pos));
                }
                mapUrl = params.toString();
            }
            resetText = false;
            new MapRequestTask(this, (byte) 35, mapUrl,
                    mapFilePath, false, true).connect();
            result = true;
        }
        return result;
    }

    /**
     * Decodes the downloaded map file and draws the pin on it; for sharing the map is placed on a
     * new RGB_565 image with a frame 15 dp at top and sides and 60 dp at the bottom drawn by the
     * activity. Returns null when the file cannot be read.
     */
    private Bitmap buildMapBitmap(boolean isShare) {
        Bitmap result = null;
        int marginTop = 0, marginRight = 0, marginBottom = 0;
        byte[] data = AssetUtil.readFile(mapFilePath, false);
        if (data != null) {
            Bitmap bitmap = null;
            if (isShare) {
                marginTop = (int) (15 * ImeState.densityX);
                marginRight = (int) (15 * ImeState.densityX);
                marginBottom = (int) (60 * ImeState.densityX);
            }
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            Canvas canvas = new Canvas();
            if (isShare) {
                result = Bitmap.createBitmap(bitmap.getWidth() + marginRight * 2, bitmap.getHeight() + marginTop + marginBottom, Bitmap.Config.RGB_565);
                canvas.setBitmap(result);
            } else {
                // Without sharing, the pin is drawn straight onto the decoded bitmap, which is
                // returned.
                canvas.setBitmap(bitmap);
            }
            if (isShare) {
                ImeMultiMediaActivity parent = (ImeMultiMediaActivity) mContext;
                parent.drawFrameBg(
                        canvas,
                        bitmap.getWidth() + marginRight * 2,
                        bitmap.getHeight() + marginTop + marginBottom,
                        marginRight,
                        marginTop,
                        marginRight,
                        marginBottom);
            }
            canvas.drawBitmap(bitmap, marginRight, marginTop, null);
            // The drag offset is in pixels of the shown map, scaled by mapScale, so it is scaled back
            // to this map. Example: width 576, pin 40, offset 60 at scale 1.25 give 268 + 48 = 316.
            int left = (bitmap.getWidth() - centerPinBitmap.getWidth() >> 1) + (int) (dragOffsetX / mapScale);
            int top = (bitmap.getHeight() - centerPinBitmap.getHeight() >> 1) + (int) (dragOffsetY / mapScale);
            canvas.drawBitmap(centerPinBitmap, marginRight + left, marginTop + top, null);
            if (!isShare)
                result = bitmap;
        }
        return result;
    }

    @Override
    public boolean checkMultiClick() {
        return true;
    }

    /**
     * Builds an ACTION_SEND intent for the framed JPEG written by onCompelet, or returns null
     * before a map has loaded; it also bumps a statistic that depends on startType.
     */
    @Override
    public final Intent getMmIntent() {
        Intent intent = null;
        if (mapBitmap != null) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + shareFilePath));
            if (startType == PIN_STATE_PRESSED)
                ImeMultiMediaActivity.stats.count(32);
            else
                ImeMultiMediaActivity.stats.count(26);
        }
        return intent;
    }

    @Override
    public final boolean isLast() {
        return true;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        showProgress(false);
        if (isPoiSelected)
            isPoiSelected = false;
        toggleLocating(false);
    }

    @Override
    public final boolean onCancel() {
        return true;
    }

    @Override
    public void onCancelShare() {

    }

    @Override
    public void onCancelUpload() {
        // The upload may not have started yet, so the task may be null.
        if (uploadTask != null)
            uploadTask.cancel(true);
        if (getContext() instanceof ImeMultiMediaActivity)
            ((ImeMultiMediaActivity) getContext()).setUploadFinish();
    }

    /**
     * A non-negative which is a POI list row; the neutral cancel button gives a negative value and
     * only closes the progress dialog.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which >= 0)
            requestPoiSearch(which);
        else
            showProgress(false);
    }

    @Override
    public final String onCompelet(int viewId, byte operation, boolean isShare) {
        String result = null;
        if (isShare) {
            Bitmap bitmap = buildMapBitmap(isShare);
            if (ImeMultiMediaActivity.compressImg(isShare ? shareFilePath : mapFilePath, bitmap, Bitmap.CompressFormat.JPEG))
                result = addressLabel + "#" + shareFilePath;
        } else {
            if (locationInfo != null) {
                selectedButtonId = viewId;
                // The share button path counts no statistic here.
                if (startType == PIN_STATE_PRESSED && viewId != R.id.bt_share)
                    ImeMultiMediaActivity.stats.count(30);
                else if (viewId != R.id.bt_share)
                    ImeMultiMediaActivity.stats.count(24);
                requestShare();
            }
        }
        return result;
    }

    @Override
    public final void onConfigChanged(Configuration cfg) {
        // screenSize is the shorter of the two sides. displayWidth also serves as the view width
        // throughout this class.
        if (ImeState.displayWidth < ImeState.displayHeight)
            screenSize = ImeState.displayWidth;
        else
            screenSize = ImeState.displayHeight;
    }

    @Override
    public final void onDestory() {
        toggleLocating(false);
        showProgress(false);
        locationClient = null;
        progressDialog = null;
        titleView = null;
        shareButton = null;
        completeView = null;
        buttonRects = null;
        if (mapBitmap != null && !mapBitmap.isRecycled())
            mapBitmap.recycle();
        mapUrl = null;
        requestUrl = null;
        locationInfo = null;
        paint = null;
        query = null;
        frameLeftPatch = null;
        buttonHighlightPatch = null;
        dividerPatch = null;
        if (centerPinBitmap != null && !centerPinBitmap.isRecycled())
            centerPinBitmap.recycle();
        pinBitmap = null;
        mapFilePath = null;
        poiData = null;
        latitude = null;
        longitude = null;
        addressLabel = null;
        uploadTask = null;
        System.gc();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        canvas.drawColor(0);
        // Height is taken from the clip bounds each frame, while the width used throughout is
        // ImeState.displayWidth.
        viewHeight = canvas.getClipBounds().height();
        centerX = ImeState.displayWidth >> 1;
        centerY = viewHeight >> 1;
        int mapX = centerX + moveX, mapY = centerY + moveY;
        if (mapBitmap != null) {
            canvas.drawBitmap(mapBitmap, mapX - (mapBitmap.getWidth() >> 1),
                    mapY - (mapBitmap.getHeight() >> 1), null);
            paint.setColor(0xff0000ff);
            int screenX = mapX + dragOffsetX;
            int screenY = mapY + dragOffsetY;
            canvas.drawBitmap(centerPinBitmap,
                    screenX - (centerPinBitmap.getWidth() >> 1), screenY
                            - (centerPinBitmap.getHeight() >> 1), null);
            drawAddressLabel(canvas);
        }
        drawButtons(canvas);
        // The complete and share buttons are enabled only while a map is shown.
        setViewState(completeView, mapBitmap != null, true);
        if (mapBitmap != null)
            setViewState(shareButton, true, false);
        else
            setViewState(shareButton, false, false);
        // An upload failure or a text reset swaps activity dialog 3 for dialog 2; in that frame a
        // pending POI list is not opened and waits for a later draw.
        if (resetText || uploadFailed) {
            if (resetText) {
                resetText = false;
                completeView.setText("");
            }
            uploadFailed = false;
            ((Activity) getContext()).dismissDialog(3);
            ((Activity) getContext()).showDialog(2);
        }
        else if (showPoiList) {
            showPoiList = false;
            showPoiDialog();
        }
        if (showErrorPending) {
            showErrorPending = false;
            showErrorDialog();
        }
    }

    @Override
    public void onFinishPicPath() {

    }

    @Override
    public final void onLocationChanged() {
        if (locationClient != null)
            locationClient.bx();
    }

    @Override
    public final void onReceive(String result) {
        locationInfo = new String[4];
        try {
            JSONObject content = (new JSONObject(result)).getJSONObject("content");
            JSONObject point = content.getJSONObject("point");
            String x = point.getString("x");
            String y = point.getString("y");
            if (x != null && y != null && x.length() != 0 && y.length() != 0) {
                locationInfo[0] = x;
                locationInfo[1] = y;
                locationInfo[2] = null;
                locationInfo[3] = null;
            } else {
                if (ImeState.videoPlayer != null)
                    ImeState.videoPlayer.report(3);
            }
        } catch (Exception e) {
            if (ImeState.videoPlayer != null)
                ImeState.videoPlayer.report(3);
        }
        toggleLocating(false);
        requestPoiSearch(-1);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        int x = (int) e.getX(), y = (int) e.getY();
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                moveX = 0;
                moveY = 0;
                // The press is only marked here and acted on at touch up.
                hitTestButtons(x, y);
                postInvalidate();
                break;
            default:
                // Only a move of more than paddingUnit pixels from the last accepted position counts as
                // a drag. The early return also skips updating lastX and lastY, so small moves add
                // up until they cross the threshold.
                if (Math.abs(lastX - x) > ImeState.paddingUnit || Math.abs(lastY - y) > ImeState.paddingUnit) {
                    // Any real move cancels a button press.
                    hitIndex = -1;
                    moveX = x - downX;
                    moveY = y - downY;
                    postInvalidate();
                } else
                    return true;
                break;
            case MotionEvent.ACTION_UP:
                // Button 0 switches to start type 1 and button 1 to start type 2 with locating
                // enabled; 2 reloads the map with the pin centred, and 3 and 4 zoom out or in by
                // one level.
                if (hitIndex >= 0) {
                    switch (hitIndex) {
                        case 0:
                            setStartType((byte) PIN_STATE_PRESSED);
                            break;
                        case 1:
                            isLocatingDefault = true;
                            isPoiSelected = true;
                            setStartType((byte) PIN_STATE_DISABLED);
                            break;
                        case 2:
                            if (locationInfo != null && mapUrl != null && requestMap(false)) {
                                dragOffsetX = 0;
                                dragOffsetY = 0;
                                showProgress(true);
                            }
                            break;
                        case 3:
                            if (locationInfo != null && mapBitmap != null && mapUrl != null && zoomLevel > MIN_ZOOM_LEVEL) {
                                --zoomLevel;
                                if (requestMap(true)) {
                                    dragOffsetX = 0;
                                    dragOffsetY = 0;
                                    showProgress(true);
                                }
                            }
                            break;
                        case 4:
                            if (locationInfo != null && mapBitmap != null && mapUrl != null && zoomLevel < MAX_ZOOM_LEVEL) {
                                ++zoomLevel;
                                if (requestMap(true)) {
                                    dragOffsetX = 0;
                                    dragOffsetY = 0;
                                    showProgress(true);
                                }
                            }
                            break;
                    }
                } else if (mapBitmap != null) {
                    // A tap with no drag moves the pin to the tapped point when it lies within
                    // half the map width of the view centre on both axes.
                    if (moveX == 0 && moveY == 0) {
                        int offsetX = x - centerX;
                        int offsetY = y - centerY;
                        int width = mapBitmap.getWidth() >> 1;
                        if (Math.abs(offsetX) < width && Math.abs(offsetY) < width) {
                            dragOffsetX = offsetX;
                            dragOffsetY = offsetY;
                            if (dragOffsetX != 0 || dragOffsetY != 0) {
                                // hasDragged makes the type 20 reply keep the current map and just
                                // redraw.
                                hasDragged = true;
                                query = null;
                                locationInfo[2] = null;
                                // Screen y grows downward while latitude grows northward, so y is
                                // negated.
                                updateLocationFromOffset(dragOffsetX, 0 - dragOffsetY);
                                showProgress(true);
                                requestPoiSearch(-1);
                            }
                        }
                    } else {
                        query = null;
                        // After a drag the pin offset takes the move; once it reaches half the map
                        // width, the pin and label reset and the reply to this request reloads the
                        // map.
                        dragOffsetX += moveX;
                        dragOffsetY += moveY;
                        int half = mapBitmap.getWidth() >> 1;
                        if (Math.abs(dragOffsetX) >= half || Math.abs(dragOffsetY) >= half) {
                            locationInfo[2] = null;
                            dragOffsetX = dragOffsetY = 0;
                        }
                        // The location shifts by the drag with both signs reversed compared with
                        // the tap branch: a 50 pixel drag to the right moves it 50 map pixels
                        // west.
                        updateLocationFromOffset(0 - moveX, moveY);
                        showProgress(true);
                        requestPoiSearch(-1);
                    }
                }
                hitIndex = -1;
                postInvalidate();
                break;
        }
        // Down, up and accepted moves all become the new reference for the threshold.
        lastX = x;
        lastY = y;
        return true;
    }

    @Override
    public final void setResultData(byte[] data, byte type) {
        try {
            query = new String(data, "UTF-8");
            showProgress(true);
            if (locationInfo == null) {
                try {
                    toggleLocating(true);
                } catch (Exception e) {
                    showProgress(false);
                    // A failure to start locating ends the wait and shows error text 27 on the
                    // next draw.
                    setErrorState((byte) 27);
                }
            } else {
                locationInfo[2] = null;
                requestPoiSearch(-1);
            }
        } catch (UnsupportedEncodingException e) {
        }
    }

    @Override
    public final void setStartType(byte type) {
        startType = type;
        hasDragged = false;
        if (type == PIN_STATE_PRESSED) {

            zoomLevel = 15;
            ImeMultiMediaActivity.stats.count(28);
            titleView.setText(ImeMultiMediaActivity.texts[3]);
            ActionDispatcher.dispatch(getContext(), (byte) 26, null);
        } else {
            if (zoomLevel < MIN_ZOOM_LEVEL || zoomLevel > MAX_ZOOM_LEVEL)
                zoomLevel = 15;
            ImeMultiMediaActivity.stats.count(22);
            titleView.setText(ImeMultiMediaActivity.texts[4]);
            query = null;
            showProgress(true);
            try {
                toggleLocating(true);
            } catch (Exception e) {
                showProgress(false);
                setErrorState((byte) 27);
            }
        }
        postInvalidate();
    }

    /**
     * Enables or disables a view; colour or alpha only changes when isTextView is true, white or
     * grey for a TextView and 255 or 128 for an ImageButton.
     */
    public final void setViewState(View view, boolean enabled,
            boolean isTextView) {
        view.setEnabled(enabled);
        if (isTextView)
            if (view instanceof TextView)
                ((TextView) view).setTextColor(enabled ? 0xffffffff : 0xff66696b);
            else if (view instanceof ImageButton)
                ((ImageButton) view).setAlpha(enabled ? 255 : 128);
    }

    @Override
    public final void toUI(int type, String[] result) {
        boolean completed = true;
        switch (type) {
            default:
                if (result != null && result[0].equals("true")) {
                    byte[] data = AssetUtil.readFile(mapFilePath, false);
                    if (data != null) {
                        completed = false;
                        // The new map is centred on the requested point, so it becomes the origin
                        // for later pin offsets.
                        longitude = locationInfo[0];
                        latitude = locationInfo[1];
                        Bitmap mapBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        int w = mapBitmap.getWidth();
                        // A map narrower than the shorter screen side is scaled up to a square of
                        // that size: 576 pixels on a 720 pixel side gives mapScale 1.25.
                        if (w < screenSize) {
                            mapScale = (float) screenSize / w;
                            this.mapBitmap = Bitmap.createScaledBitmap(
                                    mapBitmap, screenSize, screenSize, true);
                        } else {
                            mapScale = 1.0f;
                            this.mapBitmap = mapBitmap;
                        }
                    } else
                        mapBitmap = null;
                } else
                    mapBitmap = null;
                hasDragged = false;
                moveX = moveY = 0;
                // A pin left off centre moves locationInfo away from the new map centre again.
                if (dragOffsetX != 0 || dragOffsetY != 0)
                    updateLocationFromOffset(dragOffsetX, 0 - dragOffsetY);
                if (completed) {
                    if (ImeState.videoPlayer != null)
                        ImeState.videoPlayer.report(2);
                    setErrorState((byte) 27);
                } else
                    postInvalidate();
                showProgress(false);
                break;
            case 20:
                if (result != null && result[0].equals("true")) {
                    try {
                        JSONObject json = new JSONObject(result[1]);
                        String url, params;
                        url = json.getString("url");
                        params = json.getString("paras");
                        locationInfo[2] = json.getString("label");
                        locationInfo[2] = URLDecoder.decode(locationInfo[2]);
                        mapUrl = url + params;
                        // A chosen POI lies at the map centre, so the pin returns there.
                        if (isPoiSelected) {
                            dragOffsetX = dragOffsetY = 0;
                        }

                        // After a tap the map is kept and only the label changes; otherwise the
                        // new map is downloaded, and its reply closes the progress dialog.
                        if (hasDragged) {
                            hasDragged = false;
                            showProgress(false);
                            postInvalidate();
                        } else
                            requestMap(false);
                        completed = false;
                    } catch (Exception e) {
                    }
                }
                // Missing fields or a failed reply reset the pin and drag and show error text 27.
                if (completed) {
                    if (ImeState.videoPlayer != null)
                        ImeState.videoPlayer.report(2);
                    moveX = moveY = 0;
                    dragOffsetX = dragOffsetY = 0;
                    showProgress(false);
                    setErrorState((byte) 27);
                }
                if (isPoiSelected)
                    isPoiSelected = false;
                break;
            case 14:
                showProgress(false);
                completed = true;
                if (result != null && result[0].equals("true")) {
                    try {
                        // A search is used once; the next request for this point asks for a label
                        // again.
                        query = null;
                        JSONObject json = new JSONObject(result[1]);
                        poiData = null;
                        if (json != null) {
                            JSONArray results = json.getJSONArray("results");
                            int count = results.length(), j = 0;
                            // Six slots per result, in the layout described at poiData.
                            poiData = new String[count * 6];
                            for (int i = 0; i < count; i++) {
                                JSONObject item = (JSONObject) results.get(i);
                                poiData[j + 0] = item.getString("name");
                                poiData[j + 0] = URLDecoder
                                        .decode(poiData[j + 0]);
                                if (item.has("address"))
                                    poiData[j + 3] = item.getString("address");
                                if (item.has("uid"))
                                    poiData[j + 5] = item.getString("uid");
                                // Name, readable distance and location are read without a has
                                // check, so a result lacking them ends the parse and leads to the
                                // error branch.
                                poiData[j + 4] = item
                                        .getString("distance_readable");
                                JSONObject loc = new JSONObject(item
                                        .getString("location"));
                                poiData[j + 1] = loc.getString("lng");
                                poiData[j + 2] = loc.getString("lat");
                                j += 6;
                            }
                            if (count > 0) {
                                showPoiList = true;
                                postInvalidate();
                                completed = false;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // No results, bad JSON or a failed reply show error text 28.
                if (completed) {
                    if (ImeState.videoPlayer != null)
                        ImeState.videoPlayer.report(1);
                    setErrorState((byte) 28);
                }
                break;
            case 15:
                if (result != null && result[0].equals("true")) {
                    // For the share button the framed picture is built and the chooser opened,
                    // unless a chooser is already active; otherwise the reply goes to the
                    // activity.
                    if (selectedButtonId == R.id.bt_share) {
                        String compl = onCompelet(R.id.bt_share, (byte) 2, true);
                        boolean isDialogShowing = false;
                        IntentChooser intentDialog = ((ImeMultiMediaActivity) getContext()).intentChooser;
                        if (intentDialog != null)
                            isDialogShowing = intentDialog.isActive();
                        if (compl != null && !isDialogShowing)
                            ((ImeMultiMediaActivity) getContext()).startIntentChoose(result, addressLabel, (byte) 1, false);
                        else if (compl == null)
                            uploadFailed = true;
                        ((Activity) getContext()).dismissDialog(3);
                    } else {
                        ((ImeMultiMediaActivity) getContext()).setUploadResult((byte) 1, result, (byte) 40);
                    }
                } else {
                    uploadFailed = true;
                    if (ImeState.videoPlayer != null)
                        ImeState.videoPlayer.report(4);
                    ((Activity) getContext()).dismissDialog(3);
                }
                // A failure is shown on the next draw, and the activity is told the upload has
                // finished whatever the outcome.
                if (uploadFailed)
                    postInvalidate();
                if (getContext() instanceof ImeMultiMediaActivity)
                    ((ImeMultiMediaActivity) getContext()).setUploadFinish();
                break;
        }
    }
}
