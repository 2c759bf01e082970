package com.lanrerex.app.activities;

import android.database.Cursor;
import android.os.AsyncTask;

import androidx.appcompat.app.AppCompatActivity;

import adapter.VnoteListAdapter;

class CacheLoadTask extends AsyncTask<Void, Void, Void> {
    final VnoteListAdapter adapter;
    final int count;
    final Cursor cursor;
    final AppCompatActivity activity;
    final int dirId;

    CacheLoadTask(VnoteListAdapter adapter, int count, Cursor cursor,
                  AppCompatActivity activity, int dirId) {
        this.adapter = adapter;
        this.count = count;
        this.cursor = cursor;
        this.activity = activity;
        this.dirId = dirId;
    }

    @Override
    protected Void doInBackground(Void...params) {
        // The cache fills on the background thread. The adapter is then refreshed on the UI
        // thread.
        if (adapter != null) {
            adapter.fillSenderCache(count, cursor);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // This already runs on the UI thread, so the runnable runs at once. With a null adapter
        // nothing loads, but the select-all is still finished.
        activity.runOnUiThread(new PostLoadRunnable(this));
    }
}
