package com.baidu.input_spec;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.baidu.BitmapLoader;
import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;

// The skin screen: the built-in skin, the skins of the skin folder on storage (each a folder of skin
// files that take the place of the built-in ones), and a photo or a picture of the gallery, cropped by
// ImeCropImageActivity into the keyboard's theme. Only callers passing the int extra "key" 48424 get it.
public final class ImeThemeActivity extends Activity implements AdapterView.OnItemClickListener {
    // the screen's labels (asset "theme"): 0 the title, 1 the built-in skin, 2 a photo, 3 a picture
    // of the gallery; [24] is the message for an image that cannot be read
    public static String[] themeLabels;
    private String[] skins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("key", 0) != 48424) {
            finish();
            return;
        }
        themeLabels = AssetUtil.loadStringArray(this, "theme");
        setTitle(themeLabels[0]);
        // a skin is a folder; other files there are not skins
        skins = new File(ResourceStrings.strings[8] + ResourceStrings.strings[11]).list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return new File(dir, name).isDirectory();
            }
        });
        if (skins == null) {
            skins = new String[0];
        }
        Arrays.sort(skins);
        ArrayList<String> items = new ArrayList<String>();
        items.add(themeLabels[1]);
        items.addAll(Arrays.asList(skins));
        items.add(themeLabels[2]);
        items.add(themeLabels[3]);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position > skins.length) {
            // type 0 the camera, which writes the photo where the crop reads it; 1 the gallery
            Intent intent = new Intent(this, ImeCropImageActivity.class);
            intent.putExtra("key", 48424);
            intent.putExtra("transfer", true);
            intent.putExtra("type", position - skins.length - 1);
            intent.putExtra("output", ResourceStrings.strings[8] + ResourceStrings.strings[29]);
            startActivityForResult(intent, 1);
            return;
        }
        SharedPreferences.Editor editor = getSharedPreferences(getPackageName() + "_preferences", MODE_PRIVATE).edit();
        if (position == 0) {
            editor.remove("SKT1");
        } else {
            editor.putString("SKT1", skins[position - 1]);
        }
        editor.commit();
        // a skin takes the place of the picture's theme
        new File(ResourceStrings.resolveName(ResourceStrings.strings[29], true)).delete();
        apply();
    }

    // The crop's file is in the result's action; "false" tells that the picture could not be read.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            AssetUtil.writeFile(ResourceStrings.resolveName(ResourceStrings.strings[29], true),
                    AssetUtil.readFile(Uri.parse(data.getAction()).getPath(), false));
            apply();
        } else if (data != null && "false".equals(data.getAction())) {
            Toast.makeText(this, themeLabels[24], Toast.LENGTH_LONG).show();
        }
    }

    // The skin in use is installed again, and the keyboard reloads it.
    private void apply() {
        BitmapLoader.install(this);
        if (ImeState.imeService != null) {
            ImeState.imeService.reloadSkin(false);
        }
        finish();
    }
}
