package com.baidu.input_spec;

import android.app.Activity;
import android.os.Bundle;

// Runs one job picked by the byte extra "type": 3 cloud optimisation, 7 update check (also with
// "from_keyboard"), 8 import, 11 export and 12 reset (with "name", the entry's title, and
// "restype" 1..5), 9 and 10 the phone entries, 13 default settings, 14 list clean, 15 feedback.
public final class ImeUpdateActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // none of the jobs is shown by its callers: what each one downloads, imports, exports or
        // resets needs engine and server calls nothing in the tree makes
        throw new UnsupportedOperationException("gap");
    }
}
