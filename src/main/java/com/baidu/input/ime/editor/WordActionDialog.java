/*
 * Shows a menu of actions for one candidate word, attached to the candidate bar's window, with one
 * instance kept per input service. setWord loads the word's contacts from the engine into
 * contactMap, grouped by key. showWordMenu offers delete or restore-frequency and contacts.
 * onClick then dispatches on mode: 1 word menu, 2 confirm, 3 checkable contact list, 4 group list.
 * onItemClick toggles checklist rows or opens a group's list. setMode keeps ImeState.dialogShowing
 * in step with mode, and finishAction resets it and refreshes the key handler.
 */
package com.baidu.input.ime.editor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.baidu.input.pub.CoreString;
import com.baidu.input.pub.ImeState;
import com.baidu.input.pub.PubUtil;
import com.baidu.input_spec.ImeService;
import com.baidu.input_spec.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class WordActionDialog implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener
{
	private ImeService ime;
	private AlertDialog dialog;
	/**
	 * 0 means no dialog; 1 word menu, 2 delete/restore confirm, 3 contact checklist, 4 contact
	 * group list.
	 */
	private byte mode;
	
	/**
	 * One flag per checklist row, matched by index to itemTexts and to the rows on screen.
	 */
	private boolean[] itemChecked;
	private CoreString currentWord;
	private String[] itemTexts;
	private String title;
	private boolean resumable;
	/**
	 * First option of the word menu, so that item 0 in onClick can be resolved by comparing it
	 * against the three labels.
	 */
	private String pendingLabel;
	private String resumeLabel;
	private String deleteLabel;
	private String contactLabel;
	/**
	 * Maps a group key to an ArrayList of "name : value" strings; words without a group key are
	 * filed under the word itself.
	 */
	private HashMap contactMap;
	/**
	 * Keys in map iteration order, so a row position in the group list maps back to its contactMap
	 * entry.
	 */
	private String[] groupKeys;
	
	private static WordActionDialog instance = null;
	
	private WordActionDialog(ImeService _ime)
	{
		ime = _ime;
		setMode((byte) 0);
	}
	
	private final void setMode(byte _mode)
	{
		ImeState.dialogShowing = _mode > 0;
		mode = _mode;
	}
	
	/**
	 * The window token comes from the candidate bar because a dialog shown from an input method
	 * service has no activity window of its own; the bar's view must already be attached.
	 */
	private void showDialog(AlertDialog.Builder b)
	{
		dialog = b.create();
		Window dlgWindow = dialog.getWindow();
		WindowManager.LayoutParams lp = dlgWindow.getAttributes();
		lp.token = ime.candidateBarView.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		dlgWindow.setAttributes(lp);
		dialog.show();
	}
	
	private void showListDialog(ArrayList items, byte kind)
	{
		setMode(kind);
		// The checklist rewrites items in place and clears them on a bad entry, so the empty check
		// has to follow parsing.
		if (kind == 3)
		{
			parseItems(items);
		}
		// With nothing to list no dialog opens, so none is marked as showing.
		if (items == null || items.size() <= 0)
		{
			setMode((byte) 0);
			return;
		}
		AlertDialog.Builder b = new AlertDialog.Builder(ime);
		ListView listView = new ListView(ime);
		// The group list is a plain single-line list; checklists use multiple-choice rows whose
		// state is restored from itemChecked below.
		int itemType = kind == 4 ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_multiple_choice;
		ColorArrayAdapter adapter = new ColorArrayAdapter(this, ime, itemType, items);
		listView.clearChoices();
		if (listView.getAdapter() == null)
			listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setItemsCanFocus(false);
		if (kind == 4)
		{
			listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
			b.setTitle(title);
			b.setCancelable(true);
			b.setNegativeButton(R.string.bt_cancel, this);
		}
		else
		{
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			for (int i = 0; i < itemChecked.length; i++)
				listView.setItemChecked(i, itemChecked[i]);
			b.setTitle(title);
			b.setPositiveButton(R.string.bt_yes, this);
			b.setNegativeButton(R.string.bt_no, this);
			b.setCancelable(false);
		}
		listView.setDivider(new ColorDrawable(0xFFCCCCCC));
		listView.setDividerHeight(1);
		b.setView(listView);
		showDialog(b);
		((FrameLayout) listView.getParent()).setBackgroundColor(0xFFFFFFFF);
	}
	
	/**
	 * true asks to delete and false asks to restore frequency; both confirm through the same
	 * engine command in onClick mode 2.
	 */
	private final void showDeleteConfirm(boolean delete)
	{
		setMode((byte) 2);
		AlertDialog.Builder b = new AlertDialog.Builder(ime);
		if (delete)
			b.setMessage(R.string.delDialog1);
		else
			b.setMessage(R.string.delDialog2);
		b.setTitle(currentWord.value);
		b.setPositiveButton(R.string.bt_yes, this);
		b.setNegativeButton(R.string.bt_no, this);
		b.setCancelable(false);
		showDialog(b);
	}
	
	/**
	 * Each entry starts with a one-digit type, and the rest is its text. For "1Home : 555", type
	 * is 1, so the row starts checked, and its text becomes contactTypeLabels[1] + "Home : 555". A
	 * non-numeric first character empties the whole list, so showListDialog opens nothing.
	 */
	private final void parseItems(ArrayList items)
	{
		itemChecked = new boolean[items.size()];
		itemTexts = new String[items.size()];
		for (int i = 0; i < itemChecked.length; i++)
		{
			String contact = (String) items.get(i);
			String typeText = contact.substring(0, 1);
			String nameText = contact.substring(1);
			int type = -1;
			try
			{
				type = Integer.parseInt(typeText);
			}
			catch (Exception ex)
			{
				items.clear();
				return;
			}
			
			if (type == 0 || type == 1)
				itemChecked[i] = true;
			
			itemTexts[i] = PubUtil.contactTypeLabels[type] + nameText;
			items.set(i, itemTexts[i]);
		}
	}
	
	public static WordActionDialog getInstance(ImeService _ime)
	{
		// A new service, as after the old one was destroyed, gets a new instance built on it.
		if (instance == null || instance.ime != _ime)
		{
			instance = new WordActionDialog(_ime);
		}
		
		// Labels and shared resources are reloaded on every call, even when the instance is
		// reused.
		instance.loadLabels(_ime);
		
		return instance;
	}
	
	private final void loadLabels(ImeService _ime)
	{
		resumeLabel = ime.getResources().getString(R.string.resumeFrequence);
		deleteLabel = ime.getResources().getString(R.string.deleteWord);
		contactLabel = ime.getResources().getString(R.string.contact);
		PubUtil.loadResources(_ime);
	}
	
	/**
	 * The engine returns names in the first half of the array and values in the second, paired as
	 * contacts[i] and contacts[i + count]. Example with ["a", "b", "x``G", "y"]: count is 2, "a :
	 * x" goes under key "G", and "b : y" goes under the word itself. The arrays sized here are
	 * replaced when a group list is parsed.
	 */
	private final void loadContacts()
	{
		if (currentWord.hasFlag((short) 1))
		{
			title = currentWord.value;
			
			String[] contacts;
			// Both engine calls run under one lock on the shared engine, and the count call must
			// come before the fetch.
			synchronized (ImeState.engine)
			{
				int count = ImeState.engine.PlCtGetCount(currentWord.value);
				contacts = ImeState.engine.PlCtGetContact(count);
			}
			
			// Without contacts from the core, none of the last word's are kept.
			contactMap = null;
			if (contacts != null)
			{
				int count = contacts.length >> 1;
				itemTexts = new String[count];
				itemChecked = new boolean[count];
				
				contactMap = new HashMap();
				for (int i = 0; i < count; i++)
				{
					int index = contacts[i + count].indexOf("``");
					if (index == -1)
					{
						String value = contacts[i] + " : " + contacts[i + count];
						if (contactMap.containsKey(title))
						{
							ArrayList list = (ArrayList) contactMap.get(title);
							list.add(value);
						}
						else
						{
							ArrayList list = new ArrayList();
							list.add(value);
							
							contactMap.put(title, list);
						}
					}
					else
					{
						String key = contacts[i + count].substring(index + 2);
						String value = contacts[i] + " : " + contacts[i + count].subSequence(0, index);
						if (contactMap.containsKey(key))
						{
							ArrayList list = (ArrayList) contactMap.get(key);
							list.add(value);
						}
						else
						{
							ArrayList list = new ArrayList();
							list.add(value);
							
							contactMap.put(key, list);
						}
					}
				}
			}
		}
	}
	
	private final void finishAction()
	{
		setMode((byte) 0);
		// uiMode 1 also marks the config for refresh.
		if (ImeState.uiMode == 1)
		{
			ime.imeConfig.needsUpdate = true;
		}
		ime.keyHandler.update();
	}
	
	/**
	 * Two null labels give null, so no menu opens. One null gives a single option, and otherwise
	 * both options are kept in order.
	 */
	private String[] pickLabels(String label1, String label2)
	{
		if (label1 == label2)
			return null;
		
		if (label1 == null || label2 == null)
		{
			String[] labels = new String[1];
			if (label1 != null)
				labels[0] = label1;
			else
				labels[0] = label2;
			return labels;
		}
		return new String[] { label1, label2 };
	}
	
	public final void setWord(CoreString word)
	{
		if (word == null)
		{
			currentWord = null;
		}
		else
		{
			currentWord = new CoreString();
			currentWord.copy(word);
			
			// Contacts are loaded at once, so contactMap always belongs to the latest word set.
			loadContacts();
		}
	}
	
	/**
	 * Close Dialog
	 */
	public final void close()
	{
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
		}
		currentWord = null;
		ImeState.dialogShowing = false;
	}
	
	/**
	 * Show word operation menu
	 */
	public final void showWordMenu()
	{
		String resume = null;
		String remove = null;
		String contact = null;
		
		// The delete or restore option is listed first. Index 1 can only exist when both options
		// are present, and it is then always the contact option.
		if (currentWord != null)
		{
			if (ImeState.featureFlags[4] && currentWord.canDel())
			{
				synchronized (ImeState.engine)
				{
					// Engine command 21 on the word's index decides which label is offered: above
					// 0 offers restore, otherwise delete.
					resumable = ImeState.engine.PlQueryCmd(currentWord.index, 21) > 0;
				}
				if (resumable)
					resume = resumeLabel;
				else
					remove = deleteLabel;
			}
			
			if (currentWord.hasFlag((short) 1))
				contact = contactLabel;
			
			String[] options = pickLabels(remove != null ? remove : resume, contact);
			if (options != null)
			{
				setMode((byte) 1);
				// Pending input and popups are cleared before the menu opens over the keyboard.
				if (ImeState.imeService.keyHandler != null)
				{
					ImeState.imeService.keyHandler.cancelPendingInput();
					ImeState.imeService.keyHandler.dismissPopups();
				}
				refreshIme();
				AlertDialog.Builder b = new AlertDialog.Builder(ime);
				b.setTitle(currentWord.value);
				b.setCancelable(false);
				b.setNegativeButton(R.string.bt_cancel, this);
				b.setItems(options, this);
				pendingLabel = options[0];
				showDialog(b);
			}
		}
	}
	
	/**
	 * Refresh internal input method state to normal
	 */
	public final void refreshIme()
	{
		ImeState.isReloading = true;
		// hasPN is read before clearComposition, and update runs only when it was set beforehand.
		boolean hasPN = ime.keyboardState.hasPending;
		ime.keyHandler.clearComposition();
		if (hasPN)
		{
			ime.keyHandler.update();
		}
	}
	
	/**
	 * Show contact menu
	 */
	public final void showContacts()
	{
		// A single group goes straight to its checklist; several groups first show a list of group
		// keys in mode 4.
		if (contactMap != null)
		{
			int count = contactMap.size();
			groupKeys = new String[count];
			Iterator iterator = contactMap.keySet().iterator();
			if (count == 1)
			{
				String key = (String) iterator.next();
				groupKeys[0] = key;
				showListDialog((ArrayList) contactMap.get(key), (byte) 3);
			}
			else if (count > 1)
			{
				ArrayList list = new ArrayList();
				int i = 0;
				while (iterator.hasNext())
				{
					String key = (String) iterator.next();
					groupKeys[i++] = key;
					list.add(key);
				}
				
				showListDialog(list, (byte) 4);
			}
		}
		// Chosen from the word menu with no contacts to show, the action ends as on cancel.
		if (mode == 1)
			finishAction();
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// In mode 1, which is the picked item index, and the cancel button falls to the default
		// branch.
		switch (mode)
		{
		case 1:
			switch (which)
			{
			case 0:
				if (pendingLabel.equals(deleteLabel))
					showDeleteConfirm(true);
				else if (pendingLabel.equals(resumeLabel))
					showDeleteConfirm(false);
				else if (pendingLabel.equals(contactLabel))
					showContacts();
				
				pendingLabel = null;
				break;
			case 1:
				showContacts();
				break;
			default:
				finishAction();
				this.dialog = null;
				currentWord = null;
				break;
			}
			break;
		case 2:
			// Only the positive button runs command 4 on the word; either button ends the action.
			if (which == DialogInterface.BUTTON_POSITIVE)
				synchronized (ImeState.engine)
				{
					ImeState.engine.PlQueryCmd(currentWord.index, 4);
				}
			finishAction();
			this.dialog = null;
			currentWord = null;
			break;
		case 3:
			if (which == DialogInterface.BUTTON_POSITIVE)
			{
				// Checked rows are committed after the word and a colon. If the text just before
				// the cursor already equals the title, only ":" is added. Each row loses its first
				// colon, so "Tel : 555" is appended as " Tel  555".
				InputConnection con = ime.getCurrentInputConnection();
				CharSequence before = null;
				if (con != null)
					before = con.getTextBeforeCursor(title.length(), 0);
				
				StringBuilder builder = null;
				if (before == null || !title.contentEquals(before))
					builder = new StringBuilder(title + ":");
				else
					builder = new StringBuilder(":");
				
				boolean hasContent = false;
				for (int i = 0; i < itemChecked.length; i++)
				{
					if (itemChecked[i])
					{
						String text = itemTexts[i];
						int index = text.indexOf(":");
						if (index != -1)
						{
							String head = text.substring(0, index);
							String tail = text.substring(index + 1);
							builder.append(" " + head + tail);
							hasContent = true;
						}
					}
				}
				// Nothing is committed when no checked row contained a colon.
				if (hasContent)
					ime.keyHandler.commitText(builder.toString());
			}
			finishAction();
			this.dialog = null;
			currentWord = null;
			break;
		case 4:
			finishAction();
			this.dialog = null;
			currentWord = null;
			break;
		}
	}
	
	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// Row toggles are tracked in itemChecked, which onClick reads, and the view is updated to
		// match.
		if (mode == 3)
		{
			if (view instanceof CheckedTextView)
			{
				itemChecked[position] = !itemChecked[position];
				((CheckedTextView) view).setChecked(itemChecked[position]);
			}
		}
		else if (mode == 4)
		{
			// The position indexes groupKeys; the group dialog is dismissed before that group's
			// checklist opens.
			if (groupKeys != null && groupKeys.length > 1)
			{
				ArrayList items = (ArrayList) contactMap.get(groupKeys[position]);
				dialog.dismiss();
				showListDialog(items, (byte) 3);
			}
		}
	}
}
