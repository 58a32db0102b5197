/*
 * Starts, pauses, tags and stops recordings by sending intents to SoundProcessingService, and
 * turns the stored format and quality preferences into a SoundConfig. A lazily created singleton
 * holds per-device PCM sample rates chosen once in its constructor. createSoundConfig pairs a
 * fixed sample rate with a quality-dependent bitrate for AAC, or uses a quality-dependent sample
 * rate for PCM. startRecording reads both preferences, builds the config, and packs it into the
 * start intent with the category, star flag, title and a notification PendingIntent.
 * showSaveDialog builds the save prompt, whose buttons report back through
 * SaveDialogClickListener.
 */
package com.ls.iris.apps.recorder.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.ls.iris.apps.recorder.audio.SoundProcessingService;
import com.ls.iris.apps.recorder.light.R;
import com.ls.iris.apps.recorder.ui.QualityLevel;
import com.ls.iris.apps.recorder.ui.RecordActivity;
import com.ls.iris.common.util.FileNameInputFilter;
import com.ls.iris.engines.soundprocessing.AacSoundConfig;
import com.ls.iris.engines.soundprocessing.SoundConfig;
import com.ls.iris.engines.soundprocessing.recorder.RecordFormat;

public final class RecordingLauncher {

    /**
     * Sample rate used for every AAC config. The static block sets it to 8000 or 44100 according
     * to useLowRate, so it is 44100 while useLowRate is false.
     */
    private static final int sampleRate;
    private static final boolean useLowRate = false;

    // Bitrates in bits per second
    private static final int[] bitrates = { 160000, 128000, 48000 };
    /**
     * PCM sample rates indexed by quality: 0 for HIGH, 1 for MEDIUM, 2 for LOW. They are filled
     * once in the constructor.
     */
    private final int[] sampleRates;

    static {
        // Get sample rate in Hz
        sampleRate = useLowRate ? 8000 : 44100;
    }

    // Singleton
    private static RecordingLauncher instance;

    // Converts a bitrate in bits per second to megabytes per minute
    private static float bitrateToMegabytesPerMinute(float bitrate) {
        // Bits per second times 60 gives bits per minute, divided by 8 for bytes and twice by 1024
        // for megabytes. For example, 128000 becomes 7680000 bits, then 960000 bytes, about 0.92
        // MB per minute.
        return bitrate * 60 / 8.0f / 1024 / 1024;
    }

    public static float getMegabytesPerMinute(SoundConfig soundConfig) {
        // The estimate depends only on the config's bitrate, not on its sample rate.
        return RecordingLauncher.bitrateToMegabytesPerMinute(soundConfig.getBitrate());
    }

    @SuppressLint("NewApi")
    private RecordingLauncher(Context context) {
        // Initialize sample rates
        if (Build.VERSION.SDK_INT >= 17) {
            // Default kept when the platform does not supply a usable output rate.
            int rate = 44100;
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            try {
                // getProperty can return null when the device reports no rate, and parseInt then
                // throws NumberFormatException. Both catches leave the rate at 44100.
                rate = Integer.parseInt(
                        audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
            } catch (NullPointerException npe) {
                // Property not available, keep the default rate
            } catch (NumberFormatException nfe) {
                // Property not parsable, keep the default rate
            }

            // Clamps HIGH so it never drops below 44100: a reported 48000 is kept, and a reported
            // 16000 becomes 44100.
            if (rate < 44100) {
                // Never go below 44100 Hz
                rate = 44100;
            }

            // The HIGH slot takes the device's native output rate; MEDIUM and LOW stay at 22050
            // and 11025.
            sampleRates = new int[] {
                    useLowRate ? 8000 : rate,
                    useLowRate ? 8000 : 22050,
                    useLowRate ? 8000 : 11025
            };
        } else {
            // AudioManager.getProperty is unavailable before API 17, so HIGH uses a fixed 44100.
            sampleRates = new int[] {
                    useLowRate ? 8000 : 44100,
                    useLowRate ? 8000 : 22050,
                    useLowRate ? 8000 : 11025
            };
        }
    }

    /**
     * Maps a format and quality to a new config built from SoundConfig.createDefault(). AAC keeps
     * the static sampleRate and varies the bitrate, so HIGH gives 44100 Hz at 160000 bps. PCM
     * varies only the sample rate, so LOW gives 11025 Hz. Any other format throws
     * IllegalArgumentException.
     */
    public SoundConfig createSoundConfig(RecordFormat recorderFormat, QualityLevel sampleQuality) {
        SoundConfig soundConfig;

        switch (recorderFormat) {
            case AAC:
                final AacSoundConfig aacSoundConfig
                        = new AacSoundConfig(SoundConfig.createDefault());
                aacSoundConfig.setSampleRate(sampleRate);
                aacSoundConfig.setBitrate(bitrateFor(sampleQuality));
                soundConfig = aacSoundConfig;
                break;
            case PCM:
                soundConfig = new SoundConfig(SoundConfig.createDefault());
                soundConfig.setSampleRate(sampleRateFor(sampleQuality));
                break;
            default:
                throw new IllegalArgumentException("Unsupported format and quality combination");
        }

        return soundConfig;
    }

    /**
     * Any quality not listed falls back to the HIGH rate, whereas bitrateFor falls back to MEDIUM.
     */
    private int sampleRateFor(QualityLevel sampleQuality) {
        switch (sampleQuality) {
            case HIGH:
                return sampleRates[0];
            case MEDIUM:
                return sampleRates[1];
            case LOW:
                return sampleRates[2];
            default:
                return sampleRates[0];
        }
    }

    /**
     * MEDIUM returns 128000 bps, which bitrateToMegabytesPerMinute turns into about 0.92 MB per
     * minute.
     */
    private static int bitrateFor(QualityLevel sampleQuality) {
        switch (sampleQuality) {
            case HIGH:
                return bitrates[0];
            case MEDIUM:
                return bitrates[1];
            case LOW:
                return bitrates[2];
            default:
                return bitrates[1];
        }
    }

    /**
     * Synchronized so concurrent first calls still create a single instance. The sample rates are
     * fixed when the instance is created, so a later change in the device rate is not seen while
     * this static instance lives.
     */
    public synchronized static RecordingLauncher getInstance(Context context) {
        if (instance == null) {
            instance = new RecordingLauncher(context.getApplicationContext());
        }

        return instance;
    }

    public static void showSaveDialog(Activity activity,
                                      String recordingName, Cursor categoryCursor,
                                      long currentCategoryId, final RecordingSaveListener listener) {
        // Create dialog's content view
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because AlertDialog.setView attaches it afterwards.
        View dialogRootView = inflater.inflate(R.layout.dialog_save_recording, null);

        // Initialize name input field
        final EditText editName = (EditText) dialogRootView
                .findViewById(R.id.dialog_save_recording_edittext_name);
        // The proposed name is set as a hint, not as text; SaveDialogClickListener falls back to
        // it when the field is left blank.
        editName.setHint(recordingName);
        // Input passes through FileNameInputFilter and is cut at 255 characters.
        editName.setFilters(new InputFilter[] { new FileNameInputFilter(),
                new InputFilter.LengthFilter(255)
        });

        // Initialize category spinner
        String[] from = new String[] {
                "category_name"
        };
        int[] to = new int[]{ R.id.list_item_spinner_category_textview_title };
        // Shows category_name in the row text view. Item ids come from the cursor's _id column,
        // which the selection loop below compares against.
        CategorySpinnerAdapter adapter = new CategorySpinnerAdapter(activity, categoryCursor,
                from, to);
        final Spinner categorySpinner = (Spinner) dialogRootView
                .findViewById(R.id.dialog_save_recording_spinner_category);
        categorySpinner.setAdapter(adapter);

        // Move category spinner to current category
        if (currentCategoryId != -1) {
            // Linear scan for the row whose id equals currentCategoryId; passing -1 or finding no
            // match leaves the spinner on its first row. The false argument selects without
            // animation.
            for (int pos=0; pos < categorySpinner.getCount(); pos++) {
                long itemId = categorySpinner.getItemIdAtPosition(pos);
                if (itemId == currentCategoryId) {
                    categorySpinner.setSelection(pos, false);
                    break;
                }
            }
        }

        // Show dialog
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.save)
                .setPositiveButton(android.R.string.ok,
                        new SaveDialogClickListener(listener, categorySpinner, editName))
                .setNegativeButton(android.R.string.cancel,
                        new SaveDialogClickListener(listener, categorySpinner, editName))
                .setView(dialogRootView)
                .create();
        // On a finishing activity the dialog is not shown at all, so the listener is never called.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Records into the given category with no preset title.
     */
    public static void startRecordingInCategory(Context context, long categoryId, boolean starred,
                                                String format) {
        startRecording(context, categoryId, starred, format, null);
    }

    /**
     * Quality and format come from preferences on every call; the format parameter is only
     * forwarded to statisticsIntent. The convenience starters pass -1 as categoryId for no
     * category, and title may be null.
     */
    public static void startRecording(Context context, long categoryId,
                                      boolean starred, String format, String title) {
        // Initialize sound config
        QualityLevel soundQuality = getSoundQuality(context);
        RecordFormat recordFormat = getAudioFormat(context);
        // Goes through the singleton so device sample rates are resolved only once.
        SoundConfig soundConfig = RecordingLauncher.getInstance(context)
                .createSoundConfig(recordFormat, soundQuality);
        // Send request with 'extras' to start recording
        PendingIntent contentIntent = PendingIntent.getActivity(
                context,
                0,
                new Intent(context, RecordActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT);
        Intent startIntent = SoundProcessingService.statisticsIntent(context,
                "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_START", format);
        // Lets the service's notification reopen RecordActivity. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent across calls instead of creating a new one
        // each time.
        startIntent.putExtra("extra.notification.contentIntent",
                contentIntent);
        startIntent.putExtra("extra.soundconfig", soundConfig);
        startIntent.putExtra("com.ls.iris.apps.recorder.recording.extras.CATEGORY", categoryId);
        startIntent.putExtra("com.ls.iris.apps.recorder.recording.extras.IS_STARRED", starred);
        startIntent.putExtra("com.ls.iris.apps.recorder.recording.extras.TITLE", title);
        // startService only delivers the intent; the recording starts asynchronously inside the
        // service.
        context.startService(startIntent);
    }

    /**
     * Starts unstarred with no category (-1) and a null title.
     */
    public static void startRecordingNamed(Context context, String format) {
        startRecording(context, -1, false, format, null);
    }

    /**
     * Same as startRecordingNamed, but forwards the given title to the service.
     */
    public static void startRecordingWithTitle(Context context, String format, String title) {
        startRecording(context, -1, false, format, title);
    }

    /**
     * Defaults to "aac" when the preference was never set; RecordFormat.fromName resolves the
     * stored string.
     */
    public static RecordFormat getAudioFormat(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String formatStr = sharedPrefs.getString(context.getString(R.string.key_pref_audio_file_format),
                "aac");
        return RecordFormat.fromName(formatStr);
    }

    public static void pauseRecording(Context context, String format) {
        Intent pauseIntent = SoundProcessingService.statisticsIntent(context,
                "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_PAUSE", format);
        context.startService(pauseIntent);
    }

    /**
     * tagName travels as extra.tag.name and may be null, which is what the two-argument overload
     * passes.
     */
    public static void addRecordingTag(Context context, String format, String tagName) {
        Intent tagIntent = SoundProcessingService.statisticsIntent(context,
                "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_ADD_TAG", format);
        tagIntent.putExtra("extra.tag.name", tagName);
        context.startService(tagIntent);
    }

    /**
     * Defaults to MEDIUM's string form, so a fresh install records at MEDIUM quality.
     */
    public static QualityLevel getSoundQuality(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        String soundQualityStr = sharedPrefs.getString(
                context.getString(R.string.key_pref_sound_quality),
                QualityLevel.MEDIUM.toString());
        return QualityLevel.fromString(soundQualityStr);
    }

    public static void stopRecording(Context context, String format) {
        Intent stopIntent = SoundProcessingService.statisticsIntent(context,
                "com.ls.iris.engines.soundprocessing.ACTION_RECORDING_STOP", format);
        context.startService(stopIntent);
    }

    public static void stopCurrentRecording(Context context)
    {
        // Sends the stop action with a null format.
        stopRecording(context, null);
    }

    public static void addRecordingTag(Context context, String format) {
        addRecordingTag(context, format, null);
    }

    /**
     * Builds a throwaway config and converts its bitrate. For example, AAC at HIGH gives 160000
     * bps, about 1.14 MB per minute.
     */
    public float estimateMegabytesPerMinute(RecordFormat format, QualityLevel quality) {
        return getMegabytesPerMinute(createSoundConfig(format, quality));
    }
}
