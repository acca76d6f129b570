package com.lanrovo.bassem.karbalae;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

  interface DeleteCallback {
    void done(boolean success);
  }

  private final DeleteCallback callback;

  FileDeleteTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute(Boolean success) {
    callback.done(success);
  }
}
