/*
 * Shows a screen listing the built-in conversation templates and the saved conversations kept in
 * the app's private files folder. The user can filter them by the typed name, delete them, or pick
 * one, which is returned to the caller as a File extra under FILE. Subclasses supply the title and
 * decide through selectedFile what the okay button returns. onStart empties both lists and posts
 * run, which writes the built-in templates once, then scans the folder and rebuilds the rows. Each
 * row is an Item whose view carries the Item as its tag, so filtering and deleting find the items
 * again from the layouts.
 */
package com.evsanex.weixinfake.billions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsanex.weixinfake.billions.WeChatView.BubbleDirection;
import com.evsanex.weixinfake.billions.WeChatView.Template;
import com.evsanex.weixinfake.billions.WeChatView.Template.BubbleData;
import com.evsanex.weixinfake.billions.util.Util;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public abstract class FileActivity extends Activity implements TextWatcher, View.OnClickListener, Runnable {
	public static final String FILE = "file";
	
	protected static final String FILE_EXTENSION = ".sav";

	/**
	 * Each single character of this string is stripped from the typed name by afterTextChanged.
	 */
	private static final String REJECTED_FILE_NAME = "/><|:&\\";
	
	private static final String TEMPLATE_EXTENSION = ".tpl";
	
	/**
	 * Preference flag that is set once the built-in templates have been written, so run writes
	 * them only while it reads false.
	 */
	private static final String TEMPLATE_CREATED = "templateCreated";
	
	/**
	 * Recovers the Item objects stored as tags on the group's child views, in child order;
	 * children whose tag is not an Item are skipped.
	 */
	protected static Item[] getItems(ViewGroup itemGroup) {
		List<Item> items = new LinkedList<Item>();
		
		for (int i = 0; i < itemGroup.getChildCount(); i++) {
			View itemView = itemGroup.getChildAt(i);
			if (itemView.getTag() instanceof Item) {
				items.add((Item) itemView.getTag());
			}
		}
		
		return items.toArray(new Item[0]);
	}
	
	/**
	 * An item stays visible when its name contains the filter text, and an empty filter shows
	 * every item. The header is shown only if at least one item stayed visible, so a list with no
	 * rows or no matches also hides its header.
	 */
	private static void filter(View header, ViewGroup itemGroup, String name) {
		boolean included = false;
		
		for (Item item : getItems(itemGroup)) {
			if (item.name().contains(name) || name.length() <= 0) {
				item.getView().setVisibility(View.VISIBLE);
				included = true;
			} else {
				item.getView().setVisibility(View.GONE);
			}
		}
		
		header.setVisibility(included? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Returns null when the file is null, cannot be read, or does not deserialize to a Template.
	 */
	public static Template load(File file) {
		Template template = null;
		
		if (file != null) {
			byte[] data = Util.WholeFile.read(file);
			
			if (data != null) {
				Serializable serializable = Util.deSerialize(data);
				if (serializable instanceof Template) {
					template = (Template) serializable;
				}
			}
		}
		
		return template;
	}
	
    /**
     * Created while the activity is constructed on the main thread, so run, posted to it, executes
     * on the main thread after onStart returns.
     */
    private final Handler handler = new Handler();

    private TextView templateHeader;
    
    private LinearLayout templates;
    
    private TextView saveHeader;
    
    private LinearLayout saves;
    
    protected EditText name;
    
    private Button okay;
    
    private ProgressBar progress;
    
    protected LinearLayout getTemplates() {
		return templates;
	}
    
    protected LinearLayout getSaves() {
		return saves;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.file);
        
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(titleText());
        
        templateHeader = (TextView) findViewById(R.id.templateHeader);
        templates = (LinearLayout) findViewById(R.id.templates);
        
        saveHeader = (TextView) findViewById(R.id.saveHeader);
        saves = (LinearLayout) findViewById(R.id.saves);
        
        name = (EditText) findViewById(R.id.name);
        name.addTextChangedListener(this);
        
        okay = (Button) findViewById(R.id.okay);
        okay.setOnClickListener(this);
        
        progress = (ProgressBar) findViewById(R.id.progress);
        
        // Ads are switched on only when the stored share count exceeds 24: a count of 25 turns
        // them on, and 24 leaves them off.
        Advertisement.set(this, getSharedPreferences(WeChatedActivity.SETTING, Context.MODE_PRIVATE).getInt(PreviewActivity.SHARE_COUNT, 0) > 24 ? Advertisement.SwitchMode.ON : Advertisement.SwitchMode.OFF);
    }
    
    /**
     * Subclasses return the file the okay button should hand back, or null to keep the screen
     * open.
     */
    protected abstract File selectedFile();
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Rows are rebuilt on every start, so both lists are emptied first; otherwise returning to
    	// the screen would add every row a second time.
    	templates.removeAllViews();
    	saves.removeAllViews();
    	
    	progress.setVisibility(View.VISIBLE);
    	handler.post(this);
    }
    
	/**
	 * On the first pass, each built-in template is serialized into a file named after it with the
	 * .tpl extension. A template that fails to serialize is skipped, and the flag is still set.
	 * Every pass then lists the files folder and makes one row for each .tpl and each .sav file,
	 * in the order File.list gives, which is not guaranteed to be sorted. Other files are ignored.
	 * Finally it hides the progress bar and applies the current filter text.
	 */
	public void run() {
		SharedPreferences sharedPreferences = getSharedPreferences(WeChatedActivity.SETTING, Context.MODE_PRIVATE);
		boolean templateCreated = sharedPreferences.getBoolean(TEMPLATE_CREATED, false);
		
		if (!templateCreated) {
			NamedTemplate[] namedTemplates = NamedTemplate.create(this);
			
			File folder = getFilesDir();
			
			for (NamedTemplate namedTemplate : namedTemplates) {
				byte[] bytes = Util.serialize(namedTemplate.getTemplate());
				if (bytes != null) {
					File file = new File(folder, namedTemplate.getName() + TEMPLATE_EXTENSION);
					Util.WholeFile.write(file, bytes);
				}
			}
			
			new Util.SharedPreferences(this, WeChatedActivity.SETTING).putBoolean(TEMPLATE_CREATED, true);
		}
		
		List<TemplateItem> templateItems = new LinkedList<TemplateItem>();
		List<FileItem> fileItems = new LinkedList<FileItem>();
		
		File folder = getFilesDir();
		
		String[] fileNames = folder.list();
		// File.list returns null when the folder cannot be listed, which leaves both lists empty.
		if (fileNames != null) {
			for (String fileName : fileNames) {
				File file;
				if (fileName.endsWith(TEMPLATE_EXTENSION)) {
					file = new File(folder, fileName);
					templateItems.add(new TemplateItem(file));
				} else if (fileName.endsWith(FILE_EXTENSION)) {
					file = new File(folder, fileName);
					fileItems.add(new FileItem(file));
				}
			}
		}
		
		for (TemplateItem templateItem : templateItems) {
			templates.addView(templateItem.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		for (FileItem fileItem : fileItems) {
			saves.addView(fileItem.getView(), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		
		progress.setVisibility(View.GONE);
		filter();
	}

	public void onClick(View v) {
		if (v == okay) {
			File file = selectedFile();
			if (file != null) {
				select(file);
			}
		}
	}
	
	/**
	 * Hands the file back as a Serializable extra with RESULT_OK and closes the screen.
	 */
	private void select(File file) {
		Intent intent = new Intent();
		intent.putExtra(FILE, file);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Strips the rejected characters, so typing a/b becomes ab. When something was removed,
	 * setText fires this method again with the cleaned text, which then takes the filter branch.
	 * This means filtering runs on clean text only. The cursor is put at the end of the cleaned
	 * text so typing can continue.
	 */
	public void afterTextChanged(Editable s) {
		if (s != null) {
			String text = s.toString();
			
			String retified = text;
			
			for (int i = 0; i < REJECTED_FILE_NAME.length(); i++) {
				String rejected = REJECTED_FILE_NAME.substring(i, i+1);
				retified = retified.replace(rejected, "");
			}
			
			if (retified.equals(text)) {
				filter();
			} else {
				name.setText(retified);
				name.setSelection(retified.length());
			}
		} else {
			filter();
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	
	private void filter() {
		String filterName = name.getText().toString();
		filter(templateHeader, templates, filterName);
		filter(saveHeader, saves, filterName);
	}
	
	/**
	 * Row for a .tpl file, kept in the templates list.
	 */
	private class TemplateItem extends Item {

		/**
		 * Number of preview characters kept before an ellipsis is added.
		 */
		private static final int DESCRIPTION_LENGTH = 30;

		public TemplateItem(File file) {
			super(file);
		}

		@Override
		public String name() {
			return Util.removeEnd(file.getName(), TEMPLATE_EXTENSION);
		}

		@Override
		protected String description() {
			NamedTemplate[] templates = NamedTemplate.create(FileActivity.this);
			for (NamedTemplate namedTemplate : templates) {
				if (namedTemplate.getName().equals(name())) {
					String preview = namedTemplate.getPreview();
					if (preview.length() > DESCRIPTION_LENGTH) {
						preview = preview.substring(0, DESCRIPTION_LENGTH) + "...";
					}
					return preview;
				}
			}
			
			return getString(R.string.template);
		}

		@Override
		protected ViewGroup getViewGroup() {
			return templates;
		}
	}
	
	/**
	 * Row for a .sav save file, kept in the saves list.
	 */
	private class FileItem extends Item {

		public FileItem(File file) {
			super(file);
		}

		@Override
		public String name() {
			return Util.removeEnd(file.getName(), FILE_EXTENSION);
		}

		@Override
		protected String description() {
			Calendar calendar = Util.calendar(file.lastModified());
			return new SimpleDateFormat().format(calendar.getTime());
		}

		@Override
		protected ViewGroup getViewGroup() {
			return saves;
		}
	}
	
	/**
	 * Base row: it inflates file_item, tags the view with itself so getItems can recover it, and
	 * fills the name and description from the subclass. Those overridden methods run inside this
	 * constructor, so they may rely on file but not on fields that a subclass sets later.
	 */
	protected abstract class Item implements View.OnClickListener {
		public final File getFile() {
			return file;
		}

		public final View getView() {
			return view;
		}

		protected final File file;
		
		protected final View view;
		
		public Item(File file) {
			this.file = file;
			view = View.inflate(FileActivity.this, R.layout.file_item, null);
			view.setTag(this);
			view.setOnClickListener(this);
			
			dumpView = view.findViewById(R.id.dump);
			dumpView.setOnClickListener(this);
			
			TextView name = (TextView) view.findViewById(R.id.name);
			name.setText(name());
			
			TextView description = (TextView) view.findViewById(R.id.description);
			description.setText(description());
		}
		
		private final View dumpView;
		
		/**
		 * Tapping the row returns its file. Tapping the dump button deletes the file, removes the
		 * row from its own list and reapplies the filter, so the header hides when no visible row
		 * is left.
		 */
		public void onClick(View v) {
			if (v == view) {
				select(file);
			}
			
			if (v == dumpView) {
				file.delete();
				getViewGroup().removeView(view);
				filter();
			}
		}
		
		public abstract String name();
		
		protected abstract String description();
		
		protected abstract ViewGroup getViewGroup();
	}
	
	protected abstract int titleText();

	/**
	 * Built-in conversations, each with a localized name and a getTemplate that builds its bubbles
	 * in order from string resources.
	 */
	public static abstract class NamedTemplate {
		private static final String PREVIEW_LINE_SEPERATOR = " ";
		
		/**
		 * Builds a fresh set of eight templates on every call. Their names become the .tpl file
		 * names written by run and are matched again by TemplateItem.description.
		 */
		public static NamedTemplate[] create(Activity activity) {
			return new NamedTemplate[] {
					new Rude(activity),
					new Cheater(activity),
					new Batman(activity),
					new Rocket(activity),
					new Declare(activity),
					new AverageSize(activity),
					new Toilet(activity),
					new Pregnant(activity),
			};
		}

		public final String getName() {
			return name;
		}

		private final Activity activity;
		
		private final String name;
		
		/**
		 * The name is looked up with activity.getString directly, so it never becomes part of the
		 * preview.
		 */
		public NamedTemplate(Activity activity, int name) {
			this.activity = activity;
			this.name = activity.getString(name);
		}
		
		/**
		 * Resource lookup used by getTemplate. While a preview is being collected, it also appends
		 * each looked-up string, with a space before every string except the first.
		 */
		protected String getString(int stringId) {
			String string = activity.getString(stringId);
			
			if (previewing) {
				if (preview.length() > 0) {
					preview += PREVIEW_LINE_SEPERATOR;
				}
				preview += string;
			}
			
			return string;
		}

		private String preview = null;
		
		private boolean previewing = false;
		
		/**
		 * The first call runs getTemplate with previewing switched on, so the preview gathers the
		 * text of every text bubble in order, joined by spaces, and the result is cached. Voice
		 * bubbles add nothing, so Rude's preview is only its first line.
		 */
		public String getPreview() {
			if (preview == null) {
				preview = "";
				
				previewing = true;
				getTemplate();
				previewing = false;
			}
			return preview;
		}
		
		public abstract Template getTemplate();
		
		private static class Rude extends NamedTemplate {
			public Rude(Activity activity) {
				super(activity, R.string.templateRude);
			}
			
			public Template getTemplate() {
				Queue<BubbleData> bubbleDatas = new LinkedList<Template.BubbleData>();
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateRude1)));
				bubbleDatas.offer(BubbleData.voiceBubble(BubbleDirection.FROM, 6));
				bubbleDatas.offer(BubbleData.voiceBubble(BubbleDirection.FROM, 14));
				bubbleDatas.offer(BubbleData.voiceBubble(BubbleDirection.FROM, 32));
				bubbleDatas.offer(BubbleData.voiceBubble(BubbleDirection.FROM, 47));
				bubbleDatas.offer(BubbleData.voiceBubble(BubbleDirection.TO, 59));

				return new Template(null, bubbleDatas);
			}
		}
		
		private static class Cheater extends NamedTemplate {
			public Cheater(Activity activity) {
				super(activity, R.string.templateCheater);
			}
			
			public Template getTemplate() {
				Queue<BubbleData> bubbleDatas = new LinkedList<Template.BubbleData>();
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateCheater1)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateCheater2)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateCheater3)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateCheater4)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateCheater5)));

				return new Template(null, bubbleDatas);
			}
		}
		
		private static class Batman extends NamedTemplate {
			public Batman(Activity activity) {
				super(activity, R.string.templateBatman);
			}
			
			public Template getTemplate() {
				Queue<BubbleData> bubbleDatas = new LinkedList<Template.BubbleData>();
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateBatman1)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateBatman2)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateBatman3)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateBatman4)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateBatman5)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateBatman6)));

				return new Template(null, bubbleDatas);
			}
		}
		
		private static class Rocket extends NamedTemplate {
			public Rocket(Activity activity) {
				super(activity, R.string.templateRocket);
			}
			
			public Template getTemplate() {
				Queue<BubbleData> bubbleDatas = new LinkedList<Template.BubbleData>();
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateRocket1)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateRocket2)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateRocket3)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateRocket4)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateRocket5)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateRocket6)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateRocket7)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateRocket8)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateRocket9)));

				return new Template(null, bubbleDatas);
			}
		}
		
		private static class Declare extends NamedTemplate {
			public Declare(Activity activity) {
				super(activity, R.string.templateDeclare);
			}
			
			public Template getTemplate() {
				Queue<BubbleData> bubbleDatas = new LinkedList<Template.BubbleData>();
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateDeclare1)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateDeclare2)));

				return new Template(null, bubbleDatas);
			}
		}
		
		private static class AverageSize extends NamedTemplate {
			public AverageSize(Activity activity) {
				super(activity, R.string.templateAverageSize);
			}
			
			public Template getTemplate() {
				Queue<BubbleData> bubbleDatas = new LinkedList<Template.BubbleData>();
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateAverageSize1)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateAverageSize2)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateAverageSize3)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateAverageSize4)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateAverageSize5)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateAverageSize6)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateAverageSize7)));

				return new Template(null, bubbleDatas);
			}
		}
		
		private static class Toilet extends NamedTemplate {
			public Toilet(Activity activity) {
				super(activity, R.string.templateToilet);
			}
			
			public Template getTemplate() {
				Queue<BubbleData> bubbleDatas = new LinkedList<Template.BubbleData>();
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateToilet1)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateToilet2)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateToilet3)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templateToilet4)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templateToilet5)));

				return new Template(null, bubbleDatas);
			}
		}
		
		private static class Pregnant extends NamedTemplate {
			public Pregnant(Activity activity) {
				super(activity, R.string.templatePregnant);
			}
			
			public Template getTemplate() {
				Queue<BubbleData> bubbleDatas = new LinkedList<Template.BubbleData>();
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templatePregnant1)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templatePregnant2)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templatePregnant3)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templatePregnant4)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.FROM, getString(R.string.templatePregnant5)));
				bubbleDatas.offer(BubbleData.textBubble(BubbleDirection.TO, getString(R.string.templatePregnant6)));

				return new Template(null, bubbleDatas);
			}
		}
	}
}
