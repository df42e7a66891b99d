/*
 * Builds the editor screen for composing a chat mock-up: a WeChatView holds the bubbles, and three
 * inner panels connect buttons to it, with PanelSwitch showing or hiding the bottom panel,
 * WeChatPanel adding bubbles, and ControlPanel sharing a capture, saving, opening, clearing and
 * changing settings. Dialog-style requests are queued in DialogActivity queues and their results
 * come back through onActivityResult, which offers each result to the chat view's queue first and
 * to the control panel's queue second. Everything sits inside a FreezeLayout, which also hosts the
 * first-run tutorial overlay and is watched on each layout pass to detect the soft keyboard. The
 * "setting" shared preferences hold the tutorial flag, the server-issued identity and the
 * introduced flag, and these decide whether the tutorial, registration, the introducer check and
 * the image buttons come into play.
 */
package com.evsanex.weixinfake.billions;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.king.appx.GuangUtlis;
import com.umeng.analytics.MobclickAgent;
import com.evsanex.weixinfake.billions.util.Image;
import com.evsanex.weixinfake.billions.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

public class WeChatedActivity extends Activity
implements ViewTreeObserver.OnGlobalLayoutListener {
  /**
   * Shows or hides the collapsible panel and swaps the arrow icon to match; the bar, the arrow and
   * the panel itself all get this listener, but only taps on the bar or the arrow toggle it, so a
   * tap inside the open panel changes nothing.
   */
  private class PanelSwitch implements View.OnClickListener {
    private final ImageView direction;
    private final ViewGroup bar, panel, elements;

    /**
     * Exposes the bubble-button area so the tutorial's ElementStage can point at it.
     */
    public final ViewGroup getElements() {
      return elements;
    }

    public PanelSwitch(ViewGroup frame) {
      bar = clickable((ViewGroup) frame.findViewById(R.id.panelBar));
      direction =
          clickable((ImageView) frame.findViewById(R.id.panelDirection));
      panel = clickable((ViewGroup) frame.findViewById(R.id.panel));
      elements = (ViewGroup) frame.findViewById(R.id.elements);
    }

    private <Type extends View> Type clickable(Type view) {
      view.setOnClickListener(this);
      return view;
    }

    public boolean visible() {
      return panel.getVisibility() == View.VISIBLE;
    }

    /**
     * Opening the panel first hides the soft keyboard; otherwise the keyboard would stay up and
     * onGlobalLayout would close the panel again on the next layout pass.
     */
    public void visible(boolean value) {
      if (value) {
        hideKeyboard();
        panel.setVisibility(View.VISIBLE);
        direction.setImageResource(R.drawable.menu_down);
      } else {
        panel.setVisibility(View.GONE);
        direction.setImageResource(R.drawable.menu_up);
      }
    }

    public void toggle() {
      visible(!visible());
    }

    @Override
    public void onClick(View v) {
      // メニューバーがクリックされたら...
      if (Arrays.asList(bar, direction).contains(v)) toggle();
    }
  }

  /**
   * Maps each bubble button to a new bubble of the matching kind and appends it to the chat view;
   * the two image buttons start hidden and only showImageButtons, called from onResume once the
   * introduced flag is set, reveals them.
   */
  private class WeChatPanel implements View.OnClickListener {
    private final View fromTextButton;
    private final View fromImageButton;
    private final View fromVoiceButton;
    private final View dateButton;
    private final View toTextButton;
    private final View toImageButton;
    private final View toVoiceButton;

    public WeChatPanel(ViewGroup frame) {
      fromImageButton = clickable(frame.findViewById(R.id.fromImage));
      fromImageButton.setVisibility(View.GONE);
      fromTextButton = clickable(frame.findViewById(R.id.fromText));
      fromVoiceButton = clickable(frame.findViewById(R.id.fromVoice));
      dateButton = clickable(frame.findViewById(R.id.date));
      toVoiceButton = clickable(frame.findViewById(R.id.toVoice));
      toTextButton = clickable(frame.findViewById(R.id.toText));
      toImageButton = clickable(frame.findViewById(R.id.toImage));
      toImageButton.setVisibility(View.GONE);
    }

    private <Type extends View> Type clickable(Type view) {
      view.setOnClickListener(this);
      return view;
    }

    @Override
    public void onClick(View v) {
      // Stays null for a view that is none of the seven buttons, in which case nothing is added.
      WeChatView.Bubble bubble = null;

      if (v == fromImageButton)
        bubble = weChatView.new FromImageBubble();
      else if (v == fromTextButton)
        bubble = weChatView.new FromTextBubble();
      else if (v == fromVoiceButton)
        bubble = weChatView.new FromVoiceBubble();
      else if (v == dateButton)
        bubble = weChatView.new DateBubble();
      else if (v == toVoiceButton)
        bubble = weChatView.new ToVoiceBubble();
      else if (v == toTextButton)
        bubble = weChatView.new ToTextBubble();
      else if (v == toImageButton)
        bubble = weChatView.new ToImageBubble();

      if (bubble != null) weChatView.add(bubble);
    }

    public void showImageButtons() {
      fromImageButton.setVisibility(View.VISIBLE);
      toImageButton.setVisibility(View.VISIBLE);
    }
  }
  /**
   * Owns the share, save, open, clear and setting buttons; share runs at once, while the other
   * four are offered to a DialogActivity queue whose results come back through onActivityResult.
   */
  private class ControlPanel implements View.OnClickListener {
    public final View getShareButton() {
      return shareButton;
    }
    public final View getOpenButton() {
      return openButton;
    }
    /**
     * All five fields are assigned before the dialog queue is built, so a click can never see an
     * unset button.
     */
    private final View shareButton, saveButton, openButton, dumpButton,
        settingButton;

    public DialogActivity.Queue getDialogs() {
      return dialogs;
    }

    private final DialogActivity.Queue dialogs;

    public ControlPanel(ViewGroup frame) {
      shareButton = clickable(frame.findViewById(R.id.share));
      saveButton = clickable(frame.findViewById(R.id.save));
      openButton = clickable(frame.findViewById(R.id.open));
      dumpButton = clickable(frame.findViewById(R.id.dump));
      settingButton = clickable(frame.findViewById(R.id.setting));

      // The queue is bound to the activity so its requests start from it and its responses are
      // routed back by onActivityResult.
      dialogs = new DialogActivity.Queue(WeChatedActivity.this);
    }

    private <Type extends View> Type clickable(Type view) {
      view.setOnClickListener(this);
      return view;
    }

    @Override
    public void onClick(View v) {
      // ボタンが押されたら...
      if (v == shareButton)
        // 画面をキャプチャして共有
        new Share();
      else if (v == saveButton)
        // ファイルに保存
        dialogs.offer(new Save());
      else if (v == openButton)
        // ファイルを開く
        dialogs.offer(new Open());
      else if (v == dumpButton)
        // データを消去
        dialogs.offer(new Dump());
      else if (v == settingButton)
        // 設定
        dialogs.offer(new Setting());
    }

    /**
     * Captures the chat view to a PNG in a sequence of timed steps: the constructor prepares the
     * screen, HideKeyboard runs 500 ms later, and run() does the capture 1500 ms after that, about
     * two seconds in total.
     */
    private class Share implements Runnable {
      private static final long HIDE_PANEL_TIME = 500;
      /**
       * A Handler of its own, separate from the activity's handler field, carries both delayed
       * steps.
       */
      private final Handler handler = new Handler();

      public Share() {
        // セーブ時に外部ストレージが無い場合
        if (!checkExternalStorage()) return;

        // Freezing the layout, closing the panel, clearing focus and hiding cursors keep editing
        // chrome out of the captured image; run() undoes the freeze and cursor hiding at the end.
        freezeLayout.freeze(true);
        panelSwitch.visible(false);
        weChatView.focus(null);
        cursorVisible(weChatView.getView(), false);

        // キーボードを退場させ...
        handler.postDelayed(new HideKeyboard(), HIDE_PANEL_TIME);
      }

      /**
       * Walks the view tree depth first and sets cursor visibility on every EditText it finds;
       * views that are neither EditText nor ViewGroup are skipped.
       */
      private void cursorVisible(View view, boolean visibility) {
        if (view instanceof EditText) {
          // カーソル点滅コントロール
          EditText editText = (EditText) view;
          editText.setCursorVisible(visibility);
        } else if (view instanceof ViewGroup) {
          // 子要素に再帰
          ViewGroup viewGroup = (ViewGroup) view;
          for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childView = viewGroup.getChildAt(i);
            cursorVisible(childView, visibility);
          }
        }
      }

      // キーボードを隠してからキャプチャする
      private class HideKeyboard implements Runnable {
        private static final long HIDE_KEYBOARD_TIME = 1500;

        @Override
        public void run() {
          // キーボードを隠す...
          hideKeyboard();

          // 少し待ってキャプチャする
          handler.postDelayed(Share.this, HIDE_KEYBOARD_TIME);
        }
      }

      /**
       * Runs on the main thread after both delays; on success it opens the preview with the file's
       * Uri, on failure it shows a message, and either way it unfreezes the layout and restores
       * the cursors.
       */
      @Override
      public void run() {
        // キャプチャを保存して...
        File file = capture();

        // 保存に成功したなら...
        if (file != null) { // プレビューを表示して...
          Uri uri = Uri.fromFile(file);
          Intent intent = new Intent(WeChatedActivity.this, PreviewActivity.class);

          intent.putExtra(PreviewActivity.URI, uri);
          startActivity(intent);
        }
        // 失敗だったら...
        else // ユーザーに告げる
          MessageActivity.show(WeChatedActivity.this, R.string.capture_fail,
              R.color.edit_bright, R.color.edit_dark);

        // レイアウトの固定を解除して...
        freezeLayout.freeze(false);

        // カーソルを点滅させる
        cursorVisible(weChatView.getView(), true);
      }

      /**
       * Returns the written file, or null when no free file name was found or writing failed, so
       * run() can tell the two outcomes apart.
       */
      private File capture() {
        // キャプチャーして...
        View view = weChatView.getView();
        Bitmap bitmap = capture(view);

        // ファイル名を求めて...
        File file = destination();

        // ファイル名が用意できたら...
        if (file != null)
          // 保存する
          if (!save(bitmap, file))
            // 失敗時
            file = null;

        return file;
      }

      /**
       * The bitmap matches the view's current width and height in ARGB_8888, and the view draws
       * itself onto it through a Canvas, so what is captured is the view's own rendering rather
       * than the screen.
       */
      private Bitmap capture(View view) {
        int width = view.getWidth(), height = view.getHeight();
        Bitmap original = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Bitmap bitmap = Image.Management.add(original);
        Canvas canvas = new Canvas(bitmap);

        view.draw(canvas);

        // キャプチャー完了...
        return bitmap;
      }

      /**
       * Uses the public Pictures directory; mkdir's result is ignored, and isDirectory decides
       * whether the directory is usable whether it was just made or already existed.
       */
      private File destination() {
        // Picturesを求めて...
        File directory =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

        directory.mkdir();

        // Picturesが用意できたら...
        if (directory.isDirectory()) { // 現在日時を求めて...
          Calendar calendar = Calendar.getInstance();
          // The prefix is the current date and time with a trailing underscore, so a counter can
          // be appended to it.
          String name =
              new SimpleDateFormat("yyyyMMdd_kkmmss_").format(calendar.getTime());

          // 名前を作って...
          for (int i = 1; i < 20; i++) {
            File file = new File(directory, name + i + ".png");

            // 既に無かったなら...
            if (!file.exists())
              // これがいい
              return file;
          }

          // だめでした
          return null;
        } else // 失敗時
          return null;
      }

      /**
       * Returns true once the picture was written and the stream closed. A failure to add the
       * image to MediaStore is only logged and still counts as success.
       */
      private boolean save(Bitmap bitmap, File destination) {
        // Stays false unless the stream opened, compress reported success and close did not throw;
        // a failed compress still closes the stream and still registers the file with the media
        // store, yet returns false.
        boolean ok = false;

        // PNG保存して...
        FileOutputStream fos = null;
        try {
          fos = new FileOutputStream(destination);
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        }

        if (fos != null) {
          boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
          try {
            fos.close();

            // 画像管理データベースに登録する
            try {
              MediaStore.Images.Media.insertImage(getContentResolver(),
                  destination.getAbsolutePath(), destination.getName(), "");
            } catch (Exception e) {
              e.printStackTrace();
            }

            ok = compressed;
          } catch (IOException e) {
            e.printStackTrace();
          }
        }

        return ok;
      }

    }

    /**
     * Asks SaveFileActivity for a destination, then serializes the chat view's template and writes
     * the whole byte array to that file, reporting success or failure with a message.
     */
    private class Save implements DialogActivity.Request {
      @Override
      public Intent getIntent() {
        return new Intent(WeChatedActivity.this, SaveFileActivity.class);
      }

      @Override
      public void response(Intent intent) {
        File file = (File) intent.getSerializableExtra(FileActivity.FILE);

        // When the result carries no FILE extra nothing is written and no message appears.
        if (file != null) {
          WeChatView.Template template = weChatView.save();
          byte[] bytes = Util.serialize(template);

          if (Util.WholeFile.write(file, bytes))
            // 大成功！
            MessageActivity.show(WeChatedActivity.this, R.string.saved,
                R.color.file_bright, R.color.file_dark);
          else
            // 失敗時
            MessageActivity.show(WeChatedActivity.this, R.string.save_failed,
                R.color.file_bright, R.color.file_dark);
        }

      }
    }

    /**
     * Asks OpenFileActivity for a file and loads the template it holds into the chat view; a file
     * that FileActivity.load cannot read leaves the current chat untouched and shows a message.
     */
    private class Open implements DialogActivity.Request {
      @Override
      public Intent getIntent() {
        return new Intent(WeChatedActivity.this, OpenFileActivity.class);
      }

      @Override
      public void response(Intent intent) {
        File file = (File) intent.getSerializableExtra(FileActivity.FILE);

        if (file != null) { // 読み取りして...
          WeChatView.Template template = FileActivity.load(file);

          if (template != null)
            // 読み込む
            weChatView.load(template);
          else
            // だめでした
            MessageActivity.show(WeChatedActivity.this, R.string.read_failed,
                R.color.edit_bright, R.color.edit_dark);
        }
      }
    }

    /**
     * Asks for confirmation through ConfirmDialogActivity and clears the chat view only on an
     * explicit yes; a result without the CONFIRMED extra counts as no.
     */
    private class Dump implements DialogActivity.Request {
      @Override
      public Intent getIntent() {
        Intent intent =
            new Intent(WeChatedActivity.this, ConfirmDialogActivity.class);

        intent.putExtra(ConfirmDialogActivity.MESSAGE, R.string.dump);
        intent.putExtra(ConfirmDialogActivity.BRIGHT_COLOR, R.color.edit_bright);
        intent.putExtra(ConfirmDialogActivity.DARK_COLOR, R.color.edit_dark);

        return intent;
      }

      @Override
      public void response(Intent intent) {
        boolean confirmed = intent.getBooleanExtra(ConfirmDialogActivity.CONFIRMED, false);

        if (confirmed)
          // 忘れて
          weChatView.clear();
      }
    }

    /**
     * Sends the current background, the day and hour date formats, the tutorial flag and whether
     * an identity exists to SettingDialogActivity, then applies whatever values it returns.
     */
    private class Setting implements DialogActivity.Request {
      @Override
      public Intent getIntent() {
        Intent intent = new Intent(WeChatedActivity.this, SettingDialogActivity.class);

        // 背景画像を渡して...
        Uri background = ControlPanel.this.background != null
            ? ControlPanel.this.background.first : null;

        // The extra is null when no background is set, which the dialog receives as no current
        // image.
        intent.putExtra(SettingDialogActivity.BACKGROUND, background);
        
        // 日付フォーマットを設定して...
        WeChatView.DateFormat dateFormat = new WeChatView.DateFormat(WeChatedActivity.this);
        String format = dateFormat.dayFormat();

        // response() reads both formats back under the same keys.
        intent.putExtra(DATE_FORMAT, format);
        format = dateFormat.hourFormat();
        intent.putExtra(SettingDialogActivity.HOUR_FORMAT, format);

        SharedPreferences preferences = getSharedPreferences(SETTING, MODE_PRIVATE);
        // Defaults to false here, unlike onCreate, which defaults to true so that the tutorial
        // shows on first launch.
        boolean tutorial = preferences.getBoolean(TUTORIAL, false);

        intent.putExtra(TUTORIAL, tutorial);

        // 識別子があれば紹介可能
        String identity = preferences.getString(IntroduceActivity.IDENTITY, null);

        // Introducing is offered only after Register has stored an identity.
        intent.putExtra(SettingDialogActivity.INTRODUCABLE, identity != null);
        return intent;
      }

      @Override
      public void response(Intent intent) {
        // 背景画像を変更して...
        Uri background = intent.getParcelableExtra(SettingDialogActivity.BACKGROUND);
        // A null Uri from the dialog removes the current background without setting a new one.
        ControlPanel.this.setBackground(background);

        // 日付フォーマットを変更する
        String format = intent.getStringExtra(DATE_FORMAT);
        WeChatView.DateFormat dateFormat =
            new WeChatView.DateFormat(WeChatedActivity.this);
        dateFormat.dayFormat(format);

        String hourFormat = intent.getStringExtra(SettingDialogActivity.HOUR_FORMAT);
        dateFormat.hourFormat(hourFormat);

        // The new formats are written through DateFormat first, so the chat view redraws its date
        // bubbles with the updated patterns.
        weChatView.updateDateFormat();

        // チュートリアル
        boolean tutorial = intent.getBooleanExtra(TUTORIAL, false);
        Util.SharedPreferences preferences =
            new Util.SharedPreferences(WeChatedActivity.this, SETTING);
        // Storing true makes onCreate show the tutorial again on the next start of the activity.
        preferences.putBoolean(TUTORIAL, tutorial);
      }
    }

    // 最大サイズ
    private static final int MAX_BACKGROUND_SIZE = 1500000;
    
    // 背景画像設定
    private Pair<Uri, BitmapDrawable> background = null;

    /**
     * Replaces the chat background: the old one is detached from the view before its bitmap is
     * recycled, so the view never draws a recycled bitmap; if reading the size or decoding fails
     * the chat ends up with no background.
     */
    private void setBackground(Uri uri) {
      // 前の背景を破棄する
      if (background != null) {
        // 一旦解除して...
        weChatView.background(null);

        // ビットマップを解放
        Bitmap present = background.second.getBitmap();
        present.recycle();
        // nullにしとく
        background = null;
      }

      // 背景が指定されたとき
      if (uri != null) {
        // サイズ
        Point size = Image.size(uri, getContentResolver());

        if (size != null) { // 縮小率を調べて...
          Display display = getWindowManager().getDefaultDisplay();
          // The sample size comes from the image size measured against the display size and the
          // maximum, so a large photo is decoded at reduced scale instead of at full resolution.
          int sampleSize = Image.sampleSize(size, new Point(display.getWidth(),
              display.getHeight()), MAX_BACKGROUND_SIZE);

          // 背景をつくる
          Bitmap bitmap =
              Image.bitmap(uri, getContentResolver(), sampleSize);

          if (bitmap != null) {
            // 背景画像を更新して...
            BitmapDrawable drawable = new BitmapDrawable(bitmap);

            background = Pair.create(uri, drawable);

            // チャット画面に設定...
            weChatView.background(drawable);
          }
        }
      }
    }

    /**
     * Returns true only when the state is MEDIA_MOUNTED; any other state, read-only included,
     * shows the absent-storage message and returns false.
     */
    private boolean checkExternalStorage() {
      String state = Environment.getExternalStorageState();
      boolean ok = false;

      // マウントされている場合
      if (Environment.MEDIA_MOUNTED.equals(state))
        ok = true;
      else
        // ユーザーに告げる
        MessageActivity.show(WeChatedActivity.this, R.string.external_absent,
            R.color.edit_bright, R.color.edit_dark);

      return ok;
    }
  }
  /**
   * Scheduled after the first back press, it ends the one-second window in which a second press
   * exits.
   */
  private class StopExit implements Runnable {
    @Override
    public void run() {
      exitable = false;
    }
  }

  private FreezeLayout freezeLayout;
  private WeChatView weChatView;
  private Handler handler = new Handler();
  /**
   * True only within EXIT_PERIOD milliseconds after a back or home press that had nothing to
   * close.
   */
  private boolean exitable = false;
  private PanelSwitch panelSwitch;
  private WeChatPanel weChatPanel;
  private ControlPanel controlPanel;
  private StopExit stopExit = new StopExit();

  /**
   * Pixel gap between the root view and the layout above which onGlobalLayout treats the soft
   * keyboard as shown.
   */
  private static final int SOFT_KEYBOARD_HEIGHT = 100;
  private static final int EXIT_PERIOD = 1000;

  /**
   * Keys and the preference file name are shared with other activities; SETTING names the
   * preference file read throughout this class.
   */
  public static final String
    DATE_FORMAT = "dateFormat", TIME_FORMAT = "timeFormat", SETTING = "setting",
      TUTORIAL = "tutorial";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The inflated editor layout is wrapped by a FreezeLayout, which becomes the content view and
    // is later also the parent of the tutorial overlay.
    ViewGroup editView = (ViewGroup) View.inflate(this, R.layout.edit, null);

    freezeLayout = new FreezeLayout(this, editView);
    setContentView(freezeLayout);

    // キーボードが上がった検出...
    ViewTreeObserver viewTreeObserver = freezeLayout.getViewTreeObserver();
    // Registers for every layout pass so onGlobalLayout can react when the keyboard resizes the
    // window.
    if (viewTreeObserver != null)
      viewTreeObserver.addOnGlobalLayoutListener(this);

    // チャット画面
    weChatView = new WeChatView(this);

    // チャット画面を挿入して...
    ViewGroup container = (ViewGroup) editView.findViewById(R.id.container);
    container.addView(weChatView.getView(),
        new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT));

    // パネルを表示して...
    panelSwitch = new PanelSwitch(editView);
    // The panels are built after weChatView because their clicks use it, and before the tutorial
    // because its stages point at their views.
    weChatPanel = new WeChatPanel(editView);
    controlPanel = new ControlPanel(editView);

    // ユーザー設定
    SharedPreferences preferences = getSharedPreferences(SETTING, MODE_PRIVATE);

    // チュートリアルを出す?
    boolean tutorial = preferences.getBoolean(TUTORIAL, true);
    // A missing flag counts as true, so a first launch shows the tutorial until Tutorial.finish
    // stores false.
    if (tutorial) {
      Tutorial tutorialView = new Tutorial();
      freezeLayout.addView(tutorialView.getRelativeLayout(), FreezeLayout.fillLayout());
    }
    
    // サーバーに登録する
    if (identity() == null)
      new Register().execute();
    else { // 紹介済みでなければ紹介者をチェック
      boolean introduced = preferences.getBoolean(IntroduceActivity.INTRODUCED, false);
      if (!introduced) new IntroducerCheck().execute();
    }
  }

  @Override
  protected void onDestroy() {
    // 時間処理を中止して
    handler.removeCallbacksAndMessages(null);

    super.onDestroy();
  }

  @Override
  protected void onResume() {
    super.onResume();

    // 解析サーバー設定...
    MobclickAgent.onResume(this);

    // 画像ボタンを有効にしてよい?
    SharedPreferences preferences = getSharedPreferences(SETTING, MODE_PRIVATE);
    // IntroducerCheck stores this flag asynchronously, so the image buttons appear from the first
    // resume after it was saved.
    boolean introduced = preferences.getBoolean(IntroduceActivity.INTRODUCED, false);

    if (introduced) weChatPanel.showImageButtons();
  }

  /**
   * First-run walkthrough: each stage supplies a text, an optional view to point at and the next
   * stage, running Start, Start2, Design, Element, Template, Edit, Apply, Name, Icon, Send, Share,
   * Finish and Finish2, where a null next stage ends the chain.
   */
  private class Tutorial extends TutorialView {
    private class StartStage implements Stage {
      @Override
      public View view() {
        return null;
      }

      @Override
      public int text() {
        return R.string.tutorialStart;
      }

      @Override
      public Stage next() {
        return new Start2Stage();
      }
    }
    private class Start2Stage implements Stage {
      @Override
      public View view() {
        return null;
      }

      @Override
      public int text() {
        return R.string.tutorialStart2;
      }

      @Override
      public Stage next() {
        return new DesignStage();
      }
    }
    /**
     * One of three numbered title stages, with Apply and Send being 2 and 3.
     */
    private class DesignStage implements TitleStage {
      @Override
      public View view() {
        return null;
      }

      @Override
      public int index() {
        return 1;
      }

      @Override
      public int text() {
        return R.string.tutorialDesign;
      }

      @Override
      public Stage next() {
        return new ElementStage();
      }
    }
    private class ElementStage implements Stage {
      @Override
      public View view() {
        return panelSwitch.getElements();
      }

      @Override
      public int text() {
        return R.string.tutorialElements;
      }

      @Override
      public Stage next() {
        return new TemplateStage();
      }
    }
    private class TemplateStage implements Stage {
      @Override
      public View view() {
        return controlPanel.getOpenButton();
      }

      @Override
      public int text() {
        return R.string.tutorialTemplate;
      }

      /**
       * Advancing past this stage fills the chat with sample content: a date bubble, a received
       * text, a received voice bubble and an empty sent text, whose two text bubbles the following
       * stages edit.
       */
      @Override
      public Stage next() {
        // 日付を差し込んで...
        WeChatView.DateBubble dateBubble = weChatView.new DateBubble();
        Calendar calendar = Calendar.getInstance();
        // Sets the date one day, one hour and one minute before now, so the sample date bubble
        // shows a past time.
        calendar.add(Calendar.DATE, -1);
        calendar.add(Calendar.HOUR_OF_DAY, -1);
        calendar.add(Calendar.MINUTE, -1);
        dateBubble.setCalendar(calendar);
        weChatView.add(dateBubble);

        // 続いて受信テキスト
        WeChatView.FromTextBubble fromTextBubble = weChatView.new FromTextBubble();
        String text = getString(R.string.tutorialFromTextValue);
        fromTextBubble.setText(text);
        weChatView.add(fromTextBubble);

        // 受信ボイス
        WeChatView.FromVoiceBubble fromVoiceBubble = weChatView.new FromVoiceBubble();
        int length = fromVoiceBubble.length();
        // Doubles whatever default length the new voice bubble has before adding it.
        fromVoiceBubble.length(length * 2);
        weChatView.add(fromVoiceBubble);

        // 送信テキスト...
        WeChatView.ToTextBubble toTextBubble = weChatView.new ToTextBubble();
        weChatView.add(toTextBubble);

        return new EditStage(new TextBubblePair(fromTextBubble, toTextBubble));
      }
    }
    /**
     * Points at the sent text bubble, then fills it with sample text on the first advance.
     */
    private class EditStage extends ChangeStage {
      private TextBubblePair textBubblePair;

      public EditStage(TextBubblePair textBubblePair) {
        super(R.string.tutorialEdit);
        this.textBubblePair = textBubblePair;
      }

      @Override
      public View view() {
        return textBubblePair.toTextBubble.getText();
      }

      @Override
      public Stage next2() {
        return new ApplyStage(textBubblePair);
      }

      @Override
      protected void change() {
        String text = getString(R.string.tutorialToTextValue);
        textBubblePair.toTextBubble.setText(text);
      }
    }
    private class ApplyStage implements TitleStage {
      private TextBubblePair textBubblePair;

      public ApplyStage(TextBubblePair textBubblePair) {
        this.textBubblePair = textBubblePair;
      }

      @Override
      public View view() {
        return null;
      }

      @Override
      public Stage next() {
        return new NameStage(textBubblePair);
      }

      @Override
      public int index() {
        return 2;
      }

      @Override
      public int text() {
        return R.string.tutorialApply;
      }
    }
    /**
     * Points at the receiver name and, on the first advance, sets it to the sample name.
     */
    private class NameStage extends ChangeStage {
      private TextBubblePair textBubblePair;

      public NameStage(TextBubblePair textBubblePair) {
        super(R.string.tutorialName);
        this.textBubblePair = textBubblePair;
      }

      @Override
      public View view() {
        return weChatView.getReceiverText();
      }

      @Override
      public Stage next2() {
        return new IconStage(textBubblePair);
      }

      @Override
      protected void change() {
        weChatView.getReceiverText().setText(R.string.tutorialNameValue);
      }
    }
    /**
     * Points at the sent bubble's avatar and, on the first advance, gives both sample bubbles
     * picture avatars.
     */
    private class IconStage extends ChangeStage {
      private TextBubblePair textBubblePair;

      public IconStage(TextBubblePair textBubblePair) {
        super(R.string.tutorialIcon);
        this.textBubblePair = textBubblePair;
      }

      @Override
      public View view() {
        return textBubblePair.toTextBubble.getAvatar();
      }

      @Override
      public Stage next2() {
        return new SendStage();
      }

      @Override
      protected void change() {
        WeChatView.ResourceImage fromAvatar = new WeChatView.ResourceImage(R.drawable.baby1);
        textBubblePair.fromTextBubble.setAvatar(fromAvatar);

        WeChatView.ResourceImage toAvatar = new WeChatView.ResourceImage(R.drawable.baby2);
        textBubblePair.toTextBubble.setAvatar(toAvatar);
      }
    }
    private class SendStage implements TitleStage {
      @Override
      public View view() {
        return null;
      }

      @Override
      public Stage next() {
        return new ShareStage();
      }

      @Override
      public int index() {
        return 3;
      }

      @Override
      public int text() {
        return R.string.tutorialSend;
      }
    }
    private class ShareStage implements Stage {
      @Override
      public View view() {
        return controlPanel.getShareButton();
      }

      @Override
      public int text() {
        return R.string.tutorialShare;
      }

      @Override
      public Stage next() {
        return new FinishStage();
      }
    }
    private class FinishStage implements Stage {
      @Override
      public View view() {
        return null;
      }

      @Override
      public int text() {
        return R.string.tutorialFinish;
      }

      @Override
      public Stage next() {
        return new Finish2Stage();
      }
    }
    private class Finish2Stage implements Stage {
      @Override
      public View view() {
        return null;
      }

      @Override
      public int text() {
        return R.string.tutorialFinish2;
      }

      @Override
      public Stage next() {
        return null;
      }
    }
    /**
     * Carries the two sample text bubbles from TemplateStage through the Edit, Apply, Name and
     * Icon stages.
     */
    private class TextBubblePair {
      public TextBubblePair(WeChatView.FromTextBubble fromTextBubble, WeChatView.ToTextBubble toTextBubble) {
        this.fromTextBubble = fromTextBubble;
        this.toTextBubble = toTextBubble;
      }

      private final WeChatView.FromTextBubble fromTextBubble;
      private final WeChatView.ToTextBubble toTextBubble;
    }
    /**
     * Two-step stage: the first next() applies change() and returns this same stage, now with
     * text() 0, so the user sees the result; the second next() moves on through next2().
     */
    private abstract class ChangeStage implements Stage {
      private boolean changed = false;
      
      private final int text;

      public ChangeStage(int text) {
        this.text = text;
      }

      @Override
      public int text() {
        // Returns 0 once changed, for the second showing of the stage after its change has been
        // applied.
        return !changed ? text : 0;
      }

      @Override
      abstract public View view();

      @Override
      public Stage next() {
        // 状態を更新して...
        Stage stage;
        if (changed)
          stage = next2();
        else {
          change();
          changed = true;
          stage = this;
        }

        return stage;
      }

      abstract protected Stage next2();

      abstract protected void change();
    }

    /**
     * The overlay is attached to freezeLayout, and the first stage is set at once, so onCreate
     * only has to add the returned layout.
     */
    public Tutorial() {
      super(WeChatedActivity.this, freezeLayout);
      set(new StartStage());
    }

    /**
     * Saving false before removing the overlay keeps onCreate from showing the tutorial again;
     * tutoring() also stops finding the overlay once it is removed.
     */
    @Override
    protected void finish() {
      // 消して...
      Util.SharedPreferences preferences = new Util.SharedPreferences(WeChatedActivity.this, SETTING);
      preferences.putBoolean(TUTORIAL, false);

      // 今後見ない...
      freezeLayout.removeView(getRelativeLayout());
    }
  }

  /**
   * Asks the server whether the stored identity has been used as an introducer; only an exact
   * "true" reply sets the introduced flag, while a null or any other reply leaves it unset so the
   * check runs again on a later creation.
   */
  private class IntroducerCheck extends AsyncTask<Integer, Boolean, String> {
    private static final int CONNECT_TIMEOUT = 5000, RESPONSE_TIMEOUT = 5000;

    @Override
    protected String doInBackground(Integer... params) {
      String identity = identity();
      String result = null;

      // With no identity no request is made and the result stays null.
      if (identity != null) {
        InternetConsole console = new InternetConsole(CONNECT_TIMEOUT, RESPONSE_TIMEOUT);

        result = console.httpSingleLine(
            "wecheat_introducerCheck.php?introducer=" + identity);
      }

      return result;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      if ("true".equals(result)) {
        Util.SharedPreferences sharedPreferences =
          new Util.SharedPreferences(WeChatedActivity.this, SETTING);
        sharedPreferences.putBoolean(IntroduceActivity.INTRODUCED, true);
      }
    }
  }

  /**
   * Detects an active tutorial by scanning freezeLayout's children for one whose tag is a
   * Tutorial, stopping at the first match.
   */
  private boolean tutoring() {
    boolean tutoring = false;

    // 全ての画面に対して...
    for (int i = 0; !tutoring && i < freezeLayout.getChildCount(); i++) {
      View view = freezeLayout.getChildAt(i);
      Object tag = view.getTag();

      if (tag instanceof Tutorial) tutoring = true;
    }

    return tutoring;
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // チュートリアル中はなにもしなくてよい
    boolean result;

    // During the tutorial every key falls through to the default handling, so back, home and menu
    // skip the logic below.
    if (!tutoring()) // キーコードごとに...
      switch (keyCode) {
        // 戻るボタンか...
        case KeyEvent.KEYCODE_BACK:
        // Each press closes one thing, in order: the emoji menu, then the focused bubble and open
        // panel together, and only when nothing is open does it start or complete the exit.
        case KeyEvent.KEYCODE_HOME:
          // パネルを隠すとか...
          if (weChatView.getEmoji().menu() == WeChatView.SwitchMode.ON)
            weChatView.getEmoji().menu(WeChatView.SwitchMode.OFF);
          else if (weChatView.focus() != null || panelSwitch.visible()) {
            weChatView.focus(null);
            panelSwitch.visible(false);
          }

          // それ以外
          else // 終了
            if (!exitable) {
              // もう一度...
              handler.removeCallbacks(stopExit);
              // A first press arms exit for EXIT_PERIOD milliseconds and shows a toast; a second
              // press within that 1000 ms finishes the activity, otherwise StopExit disarms it.
              exitable = true;
              handler.postDelayed(stopExit, EXIT_PERIOD);
              Toast.makeText(this, R.string.exit, Toast.LENGTH_SHORT).show();
            } else
              finish();

          result = true;
          break;

        // メニューボタンか...
        case KeyEvent.KEYCODE_MENU:
          // パネルスイッチを反転して...
          panelSwitch.toggle();

          result = true;
          break;

        // 未定義キー
        default:
          result = super.onKeyUp(keyCode, event);
      }

    // チュートリアル中ならば無関係
    else
      result = super.onKeyUp(keyCode, event);

    return result;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Each queue's response returns whether it consumed the result, so a result belongs to at most
    // one of the two queues.
    super.onActivityResult(requestCode, resultCode, data);

    // チャットビューに転送...
    if (!weChatView.getDialogs().response(requestCode, resultCode, data))
      // 違ったらこっちに任せる
      controlPanel.getDialogs().response(requestCode, resultCode, data);
  }

  // キーボードの表示/非表示を検出する
  @Override
  public void onGlobalLayout() {
    // Compares the root view's height with the layout's height; for example a root of 1920 and a
    // layout of 1200 differ by 720, which is at least 100, so the keyboard counts as shown, while
    // a gap of 50 does not.
    View rootView = freezeLayout.getRootView();

    if (rootView != null) { // 高さを比較して...
      int heightDiff = rootView.getHeight() - freezeLayout.getHeight();
      boolean keyboardShown = SOFT_KEYBOARD_HEIGHT <= heightDiff;

      // ソフトキーボードが出ていればパネルを隠す
      if (keyboardShown && panelSwitch.visible()) {
        // The panel and emoji menu close whenever the keyboard appears, so they never share the
        // screen with it.
        panelSwitch.visible(false);
        weChatView.getEmoji().menu(WeChatView.SwitchMode.OFF);
      }
    }
  }

  public void hideKeyboard() {
    View view = getCurrentFocus();
    // Only an EditText holding focus makes the keyboard be hidden; with no focused view or another
    // kind of view nothing happens.
    if (view instanceof EditText) { // キーボードを隠す
      InputMethodManager inputMethodManager =
          (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

      inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  // サーバーに登録して識別子を受け取る
  private class Register extends AsyncTask<Integer, Boolean, String>
      implements Runnable {
    /**
     * With MAXIMUM_FAIL_COUNT 2 there are at most two attempts: a first failure makes failCount 1,
     * below 2, and schedules a retry in 30 seconds; a second failure makes it 2 and stops.
     */
    private static final int CONNECT_TIMEOUT = 10000, RESPONSE_TIMEOUT = 10000,
        RETRY_DELAY = 30000, MAXIMUM_FAIL_COUNT = 2;

    private int failCount = 0;

    @Override
    protected String doInBackground(Integer... params) {
      // 登録要求を出す
      InternetConsole internetConsole =
          new InternetConsole(CONNECT_TIMEOUT, RESPONSE_TIMEOUT);

      String result = internetConsole.register();

      return result;
    }

    @Override
    protected void onPostExecute(String result) {
      super.onPostExecute(result);

      // A null result means registration failed and goes to the retry branch.
      if (result != null) {
        // 保存して、二度と繰り返さないようにするよ
        if (identity() == null) {
          Util.SharedPreferences preferences = new Util.SharedPreferences(WeChatedActivity.this, SETTING);
          preferences.putString(IntroduceActivity.IDENTITY, result);
        }
      }

      else // 繰り返す回数が超えてないなら...
        if (++failCount < MAXIMUM_FAIL_COUNT)
          // もうちょっとあとで頑張る
          handler.postDelayed(this, RETRY_DELAY);
    }

    /**
     * Runs from the activity handler after RETRY_DELAY; a fresh task is needed because an
     * AsyncTask runs only once, and the fail count is copied so the limit spans attempts.
     */
    @Override
    public void run() {
      // 保存に成功してないなら...
      if (identity() == null) {
        // 再実行して...
        Register retry = new Register();
        retry.failCount = failCount;
        retry.execute();
      }
    }
  }

  /**
   * Reads the stored identity from the setting preferences, or null before a successful
   * registration.
   */
  private String identity() {
    return getSharedPreferences(SETTING, MODE_PRIVATE).getString(IntroduceActivity.IDENTITY,
        null);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Pairs with the analytics call in onResume so each visible period is reported.
    MobclickAgent.onPause(this);
  }

  @Override protected void onStart() {
    super.onStart();
    // Called on every start, each time with a new Handler created on the main thread.
    GuangUtlis.coverShow(this, new Handler(), "YOUR_APP_ID", "YOUR_APP_SECRET");
  }
}
