/*
 * Shows a saved image, then opens a share chooser and occasionally asks the user to rate the app.
 * status moves LOAD, then SHARE, then RATE or DONE: run, posted from onResume, first shows the
 * image and reposts itself after SHARE_DELAY to open the chooser. A share counter in shared
 * preferences decides on RATE, and the next onResume queues a confirm dialog through
 * DialogActivity.Queue, whose reply returns via onActivityResult. Rating addresses are fetched in
 * the background and cached in the same preferences as newline-separated text. LoadPreview
 * separately swaps in a downsampled bitmap once the view has a size.
 */
package com.evsanex.weixinfake.billions;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsanex.weixinfake.billions.util.Image;
import com.evsanex.weixinfake.billions.util.Linq;
import com.evsanex.weixinfake.billions.util.Util;

public class PreviewActivity extends Activity implements View.OnClickListener, Runnable {
    public static final String URI = "uri";

    /**
     * Together with RATE_TRY, the rating prompt comes on every 8th share up to 3 times, at shares
     * 8, 16 and 24, until the user has rated.
     */
    public static final int RATE_FREQUENCY = 8;
    public static final int RATE_TRY = 3;

    public static final String RATED = "rated";
    public static final String SHARE_COUNT = "shareCount";
    public static final String RATE_ADDRESSES = "rateAddresses";
    private static final String RATE_ADDRESS_SEPERATOR = "\n";

    /**
     * Milliseconds between showing the image and opening the share chooser.
     */
    private static final long SHARE_DELAY = 1000;

    private Uri uri;

    /**
     * Holds the downsampled bitmap so releaseBitmap can recycle it; null tells LoadPreview the
     * bitmap still has to be loaded.
     */
    private BitmapDrawable bitmapDrawable = null;
    private ImageView preview;
    private ProgressBar progress;
    private ImageView okay;

    private Handler handler = new Handler();

    private enum Status {
	LOAD, SHARE, RATE, DONE
    }

    private Status status = Status.LOAD;

    private DialogActivity.Queue dialogs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);

	Intent intent = getIntent();
	if (intent != null) {
	    uri = intent.getParcelableExtra(URI);
	    if (uri != null) {
		setContentView(R.layout.preview);

		preview = (ImageView) findViewById(R.id.preview);
		progress = (ProgressBar) findViewById(R.id.progress);

		okay = (ImageView) findViewById(R.id.okay);
		okay.setOnClickListener(this);

		TextView filePath = (TextView) findViewById(R.id.filePath);
		filePath.setText(uri.toString());

		dialogs = new DialogActivity.Queue(this);

		Advertisement.set(this, Advertisement.SwitchMode.ON);
	    } else {
		finish();
	    }
	} else {
	    finish();
	}
    }

    @Override
    protected void onResume() {
	super.onResume();

	// LoadPreview is posted on every resume because onStop recycles the bitmap and drops pending
	// callbacks.
	handler.post(new LoadPreview());

	// RATE is set only after the chooser was started, so this branch runs when the user comes back
	// from sharing. status becomes DONE even with no addresses, so the prompt is queued at most
	// once per activity.
	if (status == Status.LOAD || status == Status.SHARE) {
	    handler.post(this);
	} else if (status == Status.RATE) {
	    String[] addresses = getRateAddresses();
	    if (addresses.length > 0)
		dialogs.offer(new Rate(addresses));
	    status = Status.DONE;
	}
    }

    @Override
    public void onClick(View v) {
	if (v == okay) {
	    finish();
	}
    }

    @Override
    public void run() {
	switch (status) {
	case LOAD:
	    // setImageURI gives a quick first image; LoadPreview later replaces it with a size-limited
	    // bitmap.
	    preview.setImageURI(uri);
	    preview.setVisibility(View.VISIBLE);

	    progress.setVisibility(View.GONE);

	    status = Status.SHARE;
	    // run is reposted, so the SHARE case runs one second later.
	    handler.postDelayed(this, SHARE_DELAY);

	    // The fetch runs only while no address text is cached; once stored, it is not fetched
	    // again here.
	    if (getRateAddressText() == null) {
		// 从服务器获得评分地址
		new RateAddress().execute();
	    }
	    break;

	case SHARE:
	    Intent share = new Intent(Intent.ACTION_SEND);
	    share.setType("image/*");
	    share.putExtra(Intent.EXTRA_STREAM, uri);

	    String shareVia = getResources().getString(R.string.share_via);
	    share = Intent.createChooser(share, shareVia);

	    startActivity(share);

	    SharedPreferences setting = getSharedPreferences(WeChatedActivity.SETTING, MODE_PRIVATE);
	    int shareCount = setting.getInt(SHARE_COUNT, 0);
	    SharedPreferences.Editor editor = setting.edit();
	    shareCount += 1;
	    editor.putInt(SHARE_COUNT, shareCount);
	    editor.commit();

	    boolean rated = setting.getBoolean(RATED, false);
	    // Example: not yet rated and shareCount 16 gives 16 % 8 == 0 and 16 <= 24, so RATE;
	    // shareCount 32 fails the second test and goes to DONE.
	    if (!rated && (shareCount % RATE_FREQUENCY) == 0 && shareCount <= RATE_FREQUENCY * RATE_TRY) {
		status = Status.RATE;

	    } else {
		status = Status.DONE;
	    }

	    break;

	default:
	    break;
	}
    }

    private String getRateAddressText() {
	SharedPreferences setting = getSharedPreferences(WeChatedActivity.SETTING, MODE_PRIVATE);
	String rateAddresses = setting.getString(RATE_ADDRESSES, null);
	return rateAddresses;
    }

    private String[] getRateAddresses() {
	String rateAddresses = getRateAddressText();
	String[] addresses;
	if (rateAddresses != null) {
	    // Lines without "://" are dropped, so only URI-like entries are offered.
	    String[] li = rateAddresses.split(RATE_ADDRESS_SEPERATOR);
	    addresses = Linq.where(li, new Linq.Where<String>() {
		@Override
		public boolean where(String e) {
		    return e.contains("://");
		}
	    }).toArray(new String[0]);
	} else {
	    addresses = new String[0];
	}
	return addresses;
    }

    private class Rate implements DialogActivity.Request {
	private String[] addresses;

	public Rate(String[] addresses) {
	    this.addresses = addresses;
	}

	@Override
	public Intent getIntent() {
	    Intent intent = new Intent(PreviewActivity.this, ConfirmDialogActivity.class);
	    intent.putExtra(ConfirmDialogActivity.MESSAGE, R.string.rate);
	    intent.putExtra(ConfirmDialogActivity.BRIGHT_COLOR, R.color.preview_bright);
	    intent.putExtra(ConfirmDialogActivity.DARK_COLOR, R.color.preview_dark);
	    return intent;
	}

	@Override
	public void response(Intent data) {
	    boolean confirmed = data.getBooleanExtra(ConfirmDialogActivity.CONFIRMED, false);
	    if (confirmed) {
		for (String address : addresses) {
		    // Addresses are tried in order, and the first one some app can open ends the loop.
		    // RATED is stored only then, so if none opens, later shares can prompt again.
		    if (ask(address)) {
			new Util.SharedPreferences(PreviewActivity.this, WeChatedActivity.SETTING).putBoolean(RATED, true);
			break;
		    }
		}
	    }
	}

	private boolean ask(String address) {
	    Uri uri = Uri.parse(address);
	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(uri);
	    boolean result;
	    try {
		PreviewActivity.this.startActivity(intent);
		result = true;
	    } catch (ActivityNotFoundException e) {
		result = false;
	    }
	    return result;
	}
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);

	dialogs.response(requestCode, resultCode, data);
    }

    private class LoadPreview implements Runnable {
	private static final int MAX_PREVIEW_SIZE = 1500000;
	private static final long LOAD_PERIOD = 500;

	@Override
	public void run() {
	    // Width and height are zero before layout, so while the view is unmeasured the task
	    // reposts itself every LOAD_PERIOD ms.
	    if (bitmapDrawable == null && preview.getWidth() > 0 && preview.getHeight() > 0) {
		Point size = Image.size(uri, getContentResolver());
		if (size != null) {
		    // The decode factor is chosen from the image size, the view size and the
		    // MAX_PREVIEW_SIZE limit.
		    int sampleSize = Image.sampleSize(size, new Point(preview.getWidth(), preview.getHeight()),
			    MAX_PREVIEW_SIZE);
		    Bitmap bitmap = Image.bitmap(uri, getContentResolver(), sampleSize);
		    if (bitmap != null) {
			bitmapDrawable = new BitmapDrawable(bitmap);
			preview.setImageDrawable(bitmapDrawable);
		    } else {
			preview.setImageResource(R.drawable.image_not_found);
		    }
		} else {
		    preview.setImageResource(R.drawable.image_not_found);
		}
	    } else {
		handler.postDelayed(this, LOAD_PERIOD);
	    }
	}
    }

    private void releaseBitmap() {
	if (bitmapDrawable != null) {
	    // The drawable is detached before recycle so the view never draws a recycled bitmap.
	    preview.setImageDrawable(null);
	    Bitmap bitmap = bitmapDrawable.getBitmap();
	    bitmap.recycle();
	    bitmapDrawable = null;
	}
    }

    @Override
    protected void onStop() {
	// Pending run calls and LoadPreview polls are dropped so none touches the views after stop;
	// onResume posts them again.
	handler.removeCallbacksAndMessages(null);

	releaseBitmap();

	super.onStop();
    }

    @Override
    public void finish() {
	// finish can come before onStop, for example from the okay button, so it clears the handler
	// and bitmap the same way.
	handler.removeCallbacksAndMessages(null);

	releaseBitmap();

	super.finish();
    }

    private class RateAddress extends AsyncTask<Integer, Boolean, String[]> {
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int RESPONSE_TIMEOUT = 10000;

	@Override
	protected String[] doInBackground(Integer... params) {
	    InternetConsole internetConsole = new InternetConsole(CONNECT_TIMEOUT, RESPONSE_TIMEOUT);
	    // Lines are kept if they are non-blank after trimming, but the untrimmed text is what gets
	    // stored.
	    String[] lines = internetConsole.http("wecheat_rateAddress.php?mode=" + Atmosphere.getMode());
	    String[] addresses = Linq.where(lines, new Linq.Where<String>() {
		@Override
		public boolean where(String e) {
		    String t = e.trim();
		    return t.length() > 0;
		}
	    }).toArray(new String[0]);
	    return addresses;
	}

	@Override
	protected void onPostExecute(String[] addresses) {
	    super.onPostExecute(addresses);

	    // An empty result leaves the cache unset, so the next LOAD tries the fetch again. A joined
	    // result equal to the literal "yet" is also not stored.
	    if (addresses.length > 0) {
		String joined = Util.join(RATE_ADDRESS_SEPERATOR, addresses);
		if (!"yet".equals(joined)) {
		    new Util.SharedPreferences(PreviewActivity.this, WeChatedActivity.SETTING).putString(RATE_ADDRESSES, joined);
		}
	    }
	}
    }
}
