package com.baidu.input_spec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.input.multimedia.GeoLocateView;
import com.baidu.input.multimedia.IntentChooser;
import com.baidu.input.multimedia.MultiMediaItem;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

// Hosts a media page (the map page, GeoLocateView) under a bar with its title, a share button and
// a complete button. Either button uploads the page's result; dialog 3 shows while that runs and
// dialog 2 tells that it failed. The keyboard opens it (CandidateManager.openMedia) with the media
// type (tIndex: 1 the map page, the only one), the page's start type (gIndex) and its night mode.
public final class ImeMultiMediaActivity extends Activity implements View.OnClickListener,
        DialogInterface.OnCancelListener {
    public static String[] texts;
    public static final UsageStats stats = new UsageStats();
    public IntentChooser intentChooser;
    private MultiMediaItem item;
    private boolean uploading;

    // how often each media action was used, by action id
    public static final class UsageStats {
        private final SparseIntArray counts = new SparseIntArray();

        public synchronized void count(int id) {
            counts.put(id, counts.get(id) + 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        texts = getResources().getStringArray(R.array.mm_texts);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(this);
        TextView title = new TextView(this);
        title.setId(R.id.locate_title);
        bar.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button share = new Button(this);
        share.setId(R.id.bt_share);
        share.setText(R.string.mm_share);
        share.setOnClickListener(this);
        bar.addView(share);
        Button complete = new Button(this);
        complete.setId(R.id.bt_complete);
        complete.setOnClickListener(this);
        bar.addView(complete);
        content.addView(bar);
        GeoLocateView geo = new GeoLocateView(this, content);
        content.addView(geo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // at night the page is dark, as the keyboard that opened it
        if (getIntent().getBooleanExtra("night", false)) {
            content.setBackgroundColor(0xff000000);
        }
        setContentView(content);
        item = geo;
        item.setStartType(getIntent().getByteExtra("gIndex", (byte) 2));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        item.onConfigChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
        // the page asks for a second tap to be ignored while its upload runs
        if (uploading && item.checkMultiClick()) {
            return;
        }
        uploading = true;
        showDialog(3);
        boolean isShare = v.getId() == R.id.bt_share;
        item.onCompelet(v.getId(), (byte) (isShare ? 2 : 1), false);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.mm_uploading));
            dialog.setOnCancelListener(this);
            return dialog;
        }
        return new AlertDialog.Builder(this).setMessage(R.string.mm_upload_failed)
                .setPositiveButton(R.string.bt_confirm, null).create();
    }

    // the text of the search box that the page opened (ActionDispatcher action 26) is the page's result data
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            item.setResultData(data.getStringExtra(Intent.EXTRA_TEXT).getBytes(StandardCharsets.UTF_8), (byte) requestCode);
        }
    }

    // cancelling the upload progress cancels the upload
    @Override
    public void onCancel(DialogInterface dialog) {
        item.onCancelUpload();
    }

    public void setUploadFinish() {
        uploading = false;
    }

    public static boolean compressImg(String path, Bitmap bitmap, Bitmap.CompressFormat format) {
        try {
            FileOutputStream out = new FileOutputStream(path);
            try {
                return bitmap.compress(format, 100, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    // offers the page's share intent to the apps that take it
    public void startIntentChoose(String[] reply, String label, byte type, boolean finish) {
        intentChooser = new IntentChooser(this, item.getMmIntent());
        intentChooser.show(label);
    }

    // hands the uploaded result (1, the reply's url) to the keyboard through EventReceiver and
    // closes the page; type is the usage id (stats) of a handed result
    public void setUploadResult(byte result, String[] reply, byte type) {
        stats.count(type);
        Intent intent = new Intent("com.baidu.input.mm");
        intent.setPackage(getPackageName());
        intent.putExtra("result", result);
        intent.putExtra("url", reply[1]);
        sendBroadcast(intent);
        finish();
    }

    // The shared picture's frame, under the map that is drawn at (left, top): white margins and,
    // below the map, a caption band with the app's name.
    public void drawFrameBg(Canvas canvas, int width, int height, int left, int top, int right, int bottom) {
        canvas.drawColor(0xffffffff);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xff3c6baf);
        paint.setTextSize(bottom / 3);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getString(R.string.app_name), width / 2, height - bottom / 3, paint);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        item.onDestory();
    }
}
