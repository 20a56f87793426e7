package com.baidu.input_spec;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.baidu.BaseDialog;
import com.baidu.DownloadThread;
import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.ResourceStrings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

// The cell dictionary manager. Only callers passing the int extra "key" 48424 get it. The settings
// send the byte extra "index" 1 for WORDUPDATE (with "fromsetting") and 2 for CELLMAN. Page 1 lists
// the cell dictionaries the server offers (urls[39] + "list", a line each: file, title, word count),
// and a tap downloads that file and installs it in the engine; page 2 lists the installed ones, and
// a tap removes one once confirmed.
public final class ImeCellManActivity extends ListActivity implements DialogInterface.OnClickListener {
    private String[] files;
    private String[] titles;
    private int chosen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getIntExtra("key", 0) != 48424) {
            finish();
            return;
        }
        if (getIntent().getByteExtra("index", (byte) 0) == 1) {
            new CellDownload((byte) 1, "list");
        } else {
            showInstalled();
        }
    }

    private void show(String[] names, String[] counts) {
        titles = names;
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < names.length; i++) {
            items.add(getString(R.string.cell_item, names[i], counts[i]));
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    }

    private void showInstalled() {
        String[] cells;
        synchronized (ImeState.engine) {
            cells = ImeState.engine.PlCellGetList();
        }
        int n = cells.length / 2;
        show(Arrays.copyOfRange(cells, 0, n), Arrays.copyOfRange(cells, n, 2 * n));
    }

    // the server's list, file<TAB>title<TAB>word count a line
    private void showOffers(String list) {
        String[] lines = list.split("\n");
        files = new String[lines.length];
        String[] names = new String[lines.length];
        String[] counts = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String[] f = (lines[i] + "\t\t").split("\t");
            files[i] = f[0];
            names[i] = f[1];
            counts[i] = f[2];
        }
        show(names, counts);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        chosen = position;
        if (files != null) {
            new CellDownload((byte) 2, files[position]);
        } else {
            new AlertDialog.Builder(this).setTitle(getTitle()).setMessage(getString(R.string.cell_remove, titles[position]))
                    .setPositiveButton(R.string.bt_confirm, this).setNegativeButton(R.string.bt_cancel, null).show();
        }
    }

    // removes the chosen cell dictionary
    @Override
    public void onClick(DialogInterface dialog, int which) {
        synchronized (ImeState.engine) {
            ImeState.engine.PlCellDelete(chosen);
        }
        showInstalled();
    }

    // Fetches the list (step 1) or the chosen cell (step 2) into baseDir on a DownloadThread; a cell
    // that came is installed there. A failure is shown, and closing it ends the screen.
    private final class CellDownload extends BaseDialog implements DialogInterface.OnDismissListener {
        private final String path;
        private int size;

        CellDownload(byte step, String file) {
            super(ImeCellManActivity.this);
            path = ImeState.baseDir + file;
            dialogTitle = getTitle().toString();
            buildProgress(dialogTitle, getString(R.string.dict_working));
            new DownloadThread(this, step, ResourceStrings.urls[39] + file, false).start();
        }

        @Override
        protected void onResult(int step, int size) {
            status = step;
            this.size = size;
            if (step == 2 && size > 0) {
                synchronized (ImeState.engine) {
                    this.size = ImeState.engine.PlImportWords(path, 1) < 0 ? 0 : size;
                }
            }
        }

        @Override
        public void run() {
            if (!active) {
                return;
            }
            showProgress(false);
            if (size <= 0) {
                showMessage(dialogTitle, getString(R.string.mm_nonet), null, 0, 0, R.string.bt_confirm).setOnDismissListener(this);
            } else if (status == 1) {
                showOffers(new String(AssetUtil.readFile(path, true), StandardCharsets.UTF_8));
            } else {
                showMessage(dialogTitle, getString(R.string.cell_installed, titles[chosen]), null, 0, 0, R.string.bt_confirm);
            }
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            finish();
        }
    }
}
