/*
 * Edits the user's phrases through three views: a group list, the phrases of one group, and a
 * delete list, with groupMode and deleteMode recording which one is showing. Menus are rebuilt
 * from those flags each time they open, and their item ids route back through
 * onOptionsItemSelected to the matching view. Back steps from the delete list to the list it came
 * from, from phrases to groups, and from groups out of the screen; on destroy the views are
 * cleaned and the engine flushed.
 */
package com.baidu.input_spec;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.baidu.input.ime.ImeSettings;
import com.baidu.input.layout.myphrase.MyPhraseDeleterView;
import com.baidu.input.layout.myphrase.MyPhraseEditView;
import com.baidu.input.layout.myphrase.MyPhraseGroupView;
import com.baidu.input.pub.ActionDispatcher;
import com.baidu.input.pub.AssetUtil;
import com.baidu.input.pub.DeviceUtil;
import com.baidu.input.pub.ImeState;

import java.util.ArrayList;

public final class ImeMyPhraseActivity extends Activity {
	private MyPhraseEditView editView;
	private MyPhraseDeleterView deleteView;
	private MyPhraseGroupView groupView;
	public ArrayList phraseItems;
	public ArrayList groupItems;
	public static String[] phraseLabels;
	private boolean finishing;
	public boolean deleteMode, groupMode;
	private boolean showMenuLogo;

	/**
	 * groupMode is left as it is, so Back returns to the list that opened this one; group is -1
	 * from the group menu or the current group from the phrase menu.
	 */
	public final void initDeleteList(final int group) {
		closeOptionsMenu();
		if (groupMode)
			setTitle(phraseLabels[7]);
		else
			setTitle(phraseLabels[8]);
		deleteMode = true;
		deleteView.init(group);
		setContentView(deleteView);
	}

	public final void initGroupList() {
		closeOptionsMenu();
		if (phraseLabels != null)
			setTitle(phraseLabels[7]);
		groupMode = true;
		deleteMode = false;
		if (groupView != null) {
			groupView.init();
			setContentView(groupView);
		}
	}

	public final void initPhraseList(final int group) {
		closeOptionsMenu();
		setTitle(phraseLabels[8]);
		groupMode = false;
		deleteMode = false;
		editView.init(group);
		setContentView(editView);
	}

	/**
	 * 创建
	 */
	@Override
	protected final void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		Intent it = getIntent();
		// Without the expected "key" extra the screen finishes before building any views.
		if (it.getIntExtra("key", 0) != 48424) {
			finish();
		} else {
			showMenuLogo = it.getBooleanExtra("menulogo", false);
			phraseLabels = AssetUtil.loadStringArray(this,
					"myci");
			DeviceUtil.applyDisplayConfig(getResources());
			ImeSettings.apply(this, true);
			ImeState.applyEngineConfig(false, false);
			// All three views must exist before initGroupList, which shows the group view first.
			editView = new MyPhraseEditView(this);
			deleteView = new MyPhraseDeleterView(this);
			groupView = new MyPhraseGroupView(this);
			initGroupList();
			finishing = false;
		}
	}

	/**
	 * 销毁
	 */
	@Override
	protected final void onDestroy() {
		super.onDestroy();
		ImeState.isShowHints = true;
		// A screen finished in onCreate built no views and has nothing to flush.
		if (editView == null)
			return;

		editView.clean();
		editView = null;
		deleteView.clean();
		deleteView = null;
		groupView.clean();
		groupView = null;
		phraseItems = null;
		groupItems = null;
		phraseLabels = null;
		System.gc();

		// update words to engine
		synchronized (ImeState.engine) {
			ImeState.engine.PlFlush();
		}
	}

	/**
	 * 按键
	 */
	@Override
	public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
		boolean result = true;
		// Once finishing is set, every key is swallowed and true returned. Back leaves delete mode
		// for the list beneath it, leaves the screen from the group list (first dispatching action
		// 13 when "menulogo" was set), and otherwise returns to the groups.
		if (!finishing) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (deleteMode) {
					deleteMode = false;
					if (groupMode)
						setContentView(groupView);
					else
						setContentView(editView);
				} else if (groupMode) {
					finishing = true;
					if (showMenuLogo)
						ActionDispatcher.dispatch(this, (byte) 13, null);
					finish();
				} else {
					initGroupList();
				}
			} else {
				result = super.onKeyDown(keyCode, event);
			}
		}
		return result;
	}

	/**
	 * 选项项目
	 */
	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		final int id = item.getItemId();
		// Ids match onPrepareOptionsMenu: 11–12 for the group list, 21–22 for the phrase list, 2–5
		// for the delete list; unknown ids are still reported as handled.
		switch (id) {
		case 11:
			groupView.buildEditDialog(true);
			break;
		case 12:
			initDeleteList(-1);
			break;
		case 21:
			editView.buildEditDialog(true);
			break;
		case 22:
			initDeleteList(editView.currentGroup);
			break;
		case 2:
		case 3:
		case 4:
			deleteView.selectChange(id);
			break;
		case 5: // 删除词条
			deleteView.buildDelDialog();
			break;
		}
		return true;
	}

	/**
	 * 准备选项菜单
	 */
	@Override
	public final boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared and refilled on every open so it follows the current mode; the
		// delete label is phraseLabels[1] followed by deleteView.countDelItem() in parentheses.
		menu.clear();
		if (deleteMode) {
			StringBuilder sb = new StringBuilder();
			sb.append(phraseLabels[1]).append('(')
					.append(deleteView.countDelItem()).append(')');
			if (groupMode)
				menu.add(0, 5, 0, sb.toString()).setIcon(
						android.R.drawable.ic_menu_delete);
			else
				menu.add(0, 5, 0, sb.toString()).setIcon(
						android.R.drawable.ic_menu_delete);
			menu.add(0, 2, 0, phraseLabels[3]).setIcon(
					android.R.drawable.ic_menu_agenda);
			menu.add(0, 3, 0, phraseLabels[5]).setIcon(
					android.R.drawable.ic_menu_close_clear_cancel);
			menu.add(0, 4, 0, phraseLabels[4]).setIcon(
					android.R.drawable.ic_menu_agenda);
		} else if (groupMode) {
			menu.add(0, 11, 0, phraseLabels[0]).setIcon(
					android.R.drawable.ic_menu_add);
			menu.add(0, 12, 0, phraseLabels[1]).setIcon(
					android.R.drawable.ic_menu_agenda);
		} else {
			menu.add(0, 21, 0, phraseLabels[0]).setIcon(
					android.R.drawable.ic_menu_add);
			menu.add(0, 22, 0, phraseLabels[1]).setIcon(
					android.R.drawable.ic_menu_agenda);
		}
		return true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen ends it, and onDestroy then flushes the engine.
		finish();
	}
}
