/*
 * Items expose their library group and can be told to repaint their progress.
 */
package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.mylibrary.MyLibraryGroup;

public interface NewspaperItemViewDownloadInterface {
  void invalidateProgress();
  MyLibraryGroup getMyLibraryGroupItem();
}
