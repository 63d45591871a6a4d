package com.dorrilia.mwg.data;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dorrilia.mwg.R;
import com.dorrilia.mwg.util.DownloadStorage;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * List adapter for download rows. It also records, per item, the views last bound to it, and
 * exposes them through the getters.
 */
public class DownloadAdapter extends BaseAdapter {

    private Context context;
    private List<DownloadItem> downloads;
    /**
     * Keyed by item and filled in getView, so an item has entries only once its row has been
     * shown. Hashtable rejects null keys and values.
     */
    private Map<DownloadItem, TextView> fileNameViews;
    private Map<DownloadItem, ProgressBar> progressBars;
    private Map<DownloadItem, ImageButton> stopButtons;

    public DownloadAdapter(Context context, List<DownloadItem> downloads) {
        this.context = context;
        this.downloads = downloads;
        this.fileNameViews = new Hashtable<DownloadItem, TextView>();
        this.progressBars = new Hashtable<DownloadItem, ProgressBar>();
        this.stopButtons = new Hashtable<DownloadItem, ImageButton>();
    }

    public Map<DownloadItem, TextView> getFileNameViews() {
        return fileNameViews;
    }

    public Map<DownloadItem, ProgressBar> getProgressBars() {
        return progressBars;
    }

    public Map<DownloadItem, ImageButton> getStopButtons() {
        return stopButtons;
    }

    /**
     * Rebinds the rows. Call this after changing the shared downloads list.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public int getCount() {
        return downloads.size();
    }

    public Object getItem(int position) {
        return downloads.get(position);
    }

    /**
     * The id is the position, so ids shift when an item is removed.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View downloadRow = convertView;
        // Recycled rows are reused, so text, progress, buttons and click handlers are set again below
        // because the row may have shown another item.
        if (downloadRow == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            downloadRow = inflater.inflate(R.layout.downloadrow, null);
        }
        final DownloadItem item = downloads.get(position);
        final ProgressBar progressBar = (ProgressBar) downloadRow.findViewById(R.id.DownloadRow_ProgressBar);
        final TextView fileNameView = (TextView) downloadRow.findViewById(R.id.DownloadRow_FileName);
        final ImageButton stopButton = (ImageButton) downloadRow.findViewById(R.id.DownloadRow_StopBtn);
        final ImageButton openButton = (ImageButton) downloadRow.findViewById(R.id.DownloadRow_OpenBtn);
        // Progress is treated as a percentage from 0 to 100.
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(item.getProgress());
        // Abort is checked before finish, so an item marked both aborted and finished shows the
        // aborted text.
        if (item.isAborted()) {
            fileNameView.setText(String.format(context
                    .getResources().getString(R.string.DownloadListActivity_Aborted), item.getFileName()));
            stopButton.setEnabled(true);
            openButton.setEnabled(false);
        } else if (item.isFinished()) {
            fileNameView.setText(String.format(context
                    .getResources().getString(R.string.DownloadListActivity_Finished), item.getFileName()));
            stopButton.setEnabled(true);
            openButton.setEnabled(true);
        } else {
            fileNameView.setText(item.getFileName());
            stopButton.setEnabled(true);
            openButton.setEnabled(false);
        }
        // For a finished download, stop means delete: it removes the item and its file. Otherwise
        // it aborts the download, disables both buttons and fills the bar.
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (item.isFinished()) {
                    try {
                        // Removing the item from the shared list changes getCount, so refresh runs
                        // afterwards.
                        downloads.remove(item);
                        String fullPath = DownloadStorage.getDownloadDirectory()
                                + "/" + item.getFileName();
                        File file = new File(fullPath);
                        file.delete();
                        Toast.makeText(v.getContext(),
                                v.getContext().getResources().getString(R.string.file_delete_summary), Toast.LENGTH_SHORT)
                                .show();
                        refresh();
                    } catch (Exception ex) {
                        Log.e(this.getClass().getSimpleName(),
                                "Exception while deleting the downloads::", ex);
                    }
                } else {
                    item.abort();
                    stopButton.setEnabled(false);
                    openButton.setEnabled(false);
                    fileNameView.setText(String.format(context
                            .getResources().getString(R.string.DownloadListActivity_Aborted), item.getFileName()));
                    progressBar.setProgress(progressBar.getMax());
                }
            }
        });

        openButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String fullPath = DownloadStorage.getDownloadDirectory()
                        + "/" + item.getFileName();
                File file = new File(fullPath);
                // The authority is the authority string resource plus ".fileProvider". It must
                // match a declared FileProvider, or getUriForFile fails.
                Uri contentUri = FileProvider.getUriForFile(context, context.getString(R.string.authority) + ".fileProvider", file);
                Intent intent = new Intent(Intent.ACTION_VIEW, contentUri);
                // Without this grant, the receiving app cannot read the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException noDefaultAppException) {
                    Toast toast = Toast.makeText(context, "No default app has installed to open this file type: ",
                            Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 10, 10);
                    toast.show();
                }
            }
        });

        // Overwrites earlier entries for this item. A recycled row's views may still be mapped to
        // the item it showed before.
        fileNameViews.put(item, fileNameView);
        progressBars.put(item, progressBar);
        stopButtons.put(item, stopButton);
        return downloadRow;
    }
}
