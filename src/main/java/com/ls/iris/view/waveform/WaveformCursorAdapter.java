package com.ls.iris.view.waveform;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.View;
import android.widget.SimpleCursorAdapter;

import com.ls.iris.view.ImageView2;
import com.ls.iris.view.OnSizeChangedListener;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Cursor adapter whose cells show a waveform thumbnail of their audio file. Thumbnails are drawn
 * off the main thread by the subclass and kept in a cache by row id; whether a file exists is
 * cached by path until the storage changes.
 */
public abstract class WaveformCursorAdapter extends SimpleCursorAdapter implements OnSizeChangedListener {

    private final LruCache<String, Bitmap> bitmapCache = new LruCache<>(64);
    private final Map<String, Boolean> fileExistsCache = new HashMap<>();
    private final Paint wavPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    protected WaveformCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
        super(context, layout, c, from, to, 0);
        wavPaint.setColor(Color.WHITE);
    }

    /**
     * Draws the waveform of the file at path; runs on a background thread. Null when it can't.
     */
    protected abstract Bitmap createWaveformBitmap(String path, Paint wavPaint, int width, int height);

    /**
     * A cell whose file is missing is drawn faded.
     */
    protected void bindFile(String path, View itemView) {
        itemView.setAlpha(fileExists(path) ? 1f : 0.5f);
    }

    protected boolean fileExists(String path) {
        Boolean exists = fileExistsCache.get(path);
        if (exists == null) {
            exists = new File(path).exists();
            fileExistsCache.put(path, exists);
        }
        return exists;
    }

    /**
     * Forgets which files exist, after the storage volumes changed.
     */
    public void refreshStorage() {
        fileExistsCache.clear();
    }

    protected void clearCache() {
        bitmapCache.evictAll();
        fileExistsCache.clear();
    }

    /**
     * Shows the cached thumbnail, or draws it in the background for the view's current size.
     */
    protected void loadWaveform(final WaveformLoadTask task, final ImageView2 view) {
        final String id = task.getId();
        Bitmap bitmap = bitmapCache.get(id);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
            return;
        }
        view.setImageDrawable(null);
        final String path = task.getPath();
        final int width = view.getWidth();
        final int height = view.getHeight();
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return createWaveformBitmap(path, wavPaint, width, height);
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                if (result != null) {
                    bitmapCache.put(id, result);
                    // The cell may show another row by now.
                    if (view.getTag() == task && id.equals(task.getId())) {
                        view.setImageBitmap(result);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSizeChanged(ImageView2 v, int w, int h, int oldw, int oldh) {
        Object tag = v.getTag();
        if (tag instanceof WaveformLoadTask && w > 0 && h > 0) {
            loadWaveform((WaveformLoadTask) tag, v);
        }
    }
}
