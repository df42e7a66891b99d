/*
 * Resolves the typed name to a file to open. An exact name match wins at once; otherwise the name
 * must leave exactly one visible item across the saves and templates groups.
 */
package com.evsanex.weixinfake.billions;

import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class OpenFileActivity extends FileActivity {
    @Override
    protected int titleText() {
	return R.string.open;
    }

    @Override
    protected File selectedFile() {
	File result = null;

	String name = this.name.getText().toString();
	if (name.length() > 0) {
	    List<Item> items = new LinkedList<>();

	    // Saves are searched before templates, so a name present in both returns the saved file.
	    for (ViewGroup group : new ViewGroup[] { getSaves(), getTemplates() }) {
		for (Item item : getItems(group)) {
		    String itemName = item.name();
		    if (itemName.equals(name)) {
			return item.getFile();
		    } else if (item.getView().getVisibility() == View.VISIBLE) {
			items.add(item);
		    }
		}
	    }

	    // With zero or several visible candidates the name is ambiguous, so a message is shown and
	    // null is returned. An empty name returns null without a message.
	    if (items.size() == 1) {
		result = items.get(0).getFile();
	    } else {
		MessageActivity.show(this, R.string.file_not_exist, R.color.file_bright, R.color.file_dark);
	    }
	}

	return result;
    }
}
