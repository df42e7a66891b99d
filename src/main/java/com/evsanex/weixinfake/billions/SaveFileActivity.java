/*
 * Turns the text typed in the inherited name field into a .sav file inside the app's private files
 * folder, or null when nothing was typed.
 */
package com.evsanex.weixinfake.billions;

import java.io.File;

public class SaveFileActivity extends FileActivity {

	@Override
	protected int titleText() {
		return R.string.save;
	}

	@Override
	protected File selectedFile() {
		//create a new file with given name
		File folder, file = null;
		String string = name.getText().toString();
		if(string.length() > 0) {
			folder = getFilesDir();
			file = new File(folder, string+".sav");
		}
		return file;
	}

}
