package com.baidu.input_spec;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

import java.nio.charset.StandardCharsets;

// The double-pinyin scheme editor that the settings keys spedit2 and spedit6 open, with the byte
// extra "key" 2 (the engine's scheme) or 6 (the custom scheme file, baseDir + paths[3]): a line
// "key initial finals" a key. Confirm saves it, and the engine's double pinyin takes it.
public final class ImeSpEditActivity extends Activity implements View.OnClickListener {
    private EditText editor;
    private String customPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        editor = new EditText(this);
        if (getIntent().getByteExtra("key", (byte) 0) == 6) {
            customPath = ImeState.baseDir + ResourceStrings.paths[3];
            editor.setText(new String(AssetUtil.readFile(customPath, false), StandardCharsets.UTF_8));
        } else {
            synchronized (ImeState.engine) {
                editor.setText(ImeState.engine.PlSPGetScheme());
            }
        }
        Button confirm = new Button(this);
        confirm.setText(R.string.bt_confirm);
        confirm.setOnClickListener(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(confirm);
        layout.addView(editor);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        String scheme = editor.getText().toString();
        if (customPath != null) {
            AssetUtil.writeFile(customPath, scheme.getBytes(StandardCharsets.UTF_8));
        }
        synchronized (ImeState.engine) {
            ImeState.engine.PlSPSetScheme(scheme);
        }
        finish();
    }
}
