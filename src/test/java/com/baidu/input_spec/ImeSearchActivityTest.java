/*
 * Follows the search screen from two entry points. The keyboard's search key seeds the box with
 * the selected text and hands it to a web search, and the map page's search mode gets the typed
 * text back as an activity result.
 */
package com.baidu.input_spec;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.text.InputType;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.baidu.input.multimedia.GeoLocateView;
import com.baidu.input.pub.ResourceStrings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ImeSearchActivityTest {
    private static EditText box(Activity search) {
        // The search screen's content frame holds the EditText as its first child.
        return (EditText) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void theSearchKeyOpensTheSearchBoxWithTheSelectedTextAndSearchesTheWebForIt() {
        ImeService ime = Robolectric.buildService(ImeService.class).create().get();
        EditText field = StartHost.startInput(ime, InputType.TYPE_CLASS_TEXT);
        field.setText("hello world");
        // Selecting 6 to 11 of "hello world" marks "world", the text the search box must show.
        field.setSelection(6, 11);
        StartHost.type(ime, "9键", "编辑", "搜索");

        ImeSearchActivity search = Robolectric.buildActivity(ImeSearchActivity.class,
                shadowOf(ime).getNextStartedActivity()).setup().get();
        assertEquals("world", box(search).getText().toString());
        box(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent web = shadowOf(search).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, web.getAction());
        assertEquals("world", web.getStringExtra(SearchManager.QUERY));
    }

    @Test
    public void theMapPagesSearchModeOpensTheBoxWhoseTextThePageSearches() {
        ResourceStrings.load(RuntimeEnvironment.getApplication(), true);
        ImeMultiMediaActivity page = Robolectric.buildActivity(ImeMultiMediaActivity.class).setup().get();
        ViewGroup content = (ViewGroup) page.findViewById(R.id.locate_title).getParent().getParent();
        GeoLocateView geo = (GeoLocateView) content.getChildAt(1);
        geo.setStartType((byte) 1);

        ShadowActivity.IntentForResult open = shadowOf(page).getNextStartedActivityForResult();
        ImeSearchActivity search = Robolectric.buildActivity(ImeSearchActivity.class, open.intent).setup().get();
        // Robolectric does not wire separately built activities together, so the caller is set
        // here and the result is handed back to the page by hand below.
        shadowOf(search).setCallingActivity(page.getComponentName());
        box(search).setText("天安门");
        box(search).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(page).receiveResult(open.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        // The page keeps the searched text in a private field, read here by reflection.
        assertEquals("天安门", ReflectionHelpers.getField(geo, "query"));
    }
}
