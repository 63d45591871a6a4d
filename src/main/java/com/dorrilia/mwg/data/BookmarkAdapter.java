package com.dorrilia.mwg.data;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.util.AppUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BookmarkAdapter extends SimpleCursorAdapter {
    private Bitmap defaultThumbnail;

    public BookmarkAdapter(Context context, int layout, Cursor c,
                           String[] from, int[] to) {
        super(context, layout, c, from, to);
        createDefaultThumbnail(context);
    }

    /**
     * Scales the bundled icon to 70 by 60 dp. At density 2.0 the target is 140 by 120 pixels, so a
     * source 70 pixels wide gets scaleWidth 2.0.
     */
    private void createDefaultThumbnail(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        InputStream is = context.getResources().openRawResource(R.drawable.bookmarkthumbnail64);
        Bitmap bmp = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
        }
        // Each target size is cast to int before dividing, so fractional pixels are dropped.
        float scaleWidth = (float) ((int) (70 * density)) / bmp.getWidth();
        float scaleHeight = (float) ((int) (60 * density)) / bmp.getHeight();
        Matrix m = new Matrix();
        m.postScale(scaleWidth, scaleHeight);
        // Built once per adapter and shared by every row that has no stored thumbnail.
        defaultThumbnail = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        TextView url = (TextView) v.findViewById(R.id.BookmarkRow_Url);
        ImageView thumbnail = (ImageView) v.findViewById(R.id.BookmarkRow_Thumbnail);

        String fullTitle = url.getText().toString();
        // Limits the title to twice the parent width minus 130 dp. For example, a 720 px parent at
        // density 2 gives (720 - 260) * 2 = 920 px.
        url.setText(AppUtils.ellipsize(url.getPaint(), fullTitle, (int) ((parent.getMeasuredWidth() - 130 * parent.getContext().getResources().getDisplayMetrics().density) * 2)));

        // super.getView has just moved the cursor to this position, so this reads the current row.
        // A null blob falls back to the shared default image.
        byte[] thubmbytes = getCursor().getBlob(getCursor().getColumnIndex("thumbnail"));
        if (thubmbytes != null) {
            ByteArrayInputStream imageStream = new ByteArrayInputStream(thubmbytes);
            Bitmap bitmap = BitmapFactory.decodeStream(imageStream);
            thumbnail.setImageBitmap(bitmap);
        } else {
            thumbnail.setImageBitmap(defaultThumbnail);
        }
        return v;
    }
}
