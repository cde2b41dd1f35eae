/*
 * Pairs a thumbnail title with a download progress indicator for one library item and maps that
 * item's state to a progress state. setData sets the title, the cloud flag and the item, then
 * refreshes. setMyLibraryGroupItem only swaps the item, so invalidateProgress has to be called
 * afterwards for the indicator to match it.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.localstore.NewspaperDownloadProgress;
import com.evsanor.pressreader.android.localstore.NewspaperItemViewDownloadInterface;
import com.evsanor.pressreader.android.mylibrary.MyLibraryGroup;

public class OrderImageTitleLayout extends RelativeLayout implements NewspaperItemViewDownloadInterface {

    private OrderImageTitle thumbnailTitle;
    private NewspaperDownloadProgress mNewspaperProgress;
    private MyLibraryGroup myLibraryGroupItem;
    private boolean mInCloud;

    public OrderImageTitleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.order_title_layout, this);

        thumbnailTitle = (OrderImageTitle) findViewById(R.id.thumbnailTitle);

        mNewspaperProgress = (NewspaperDownloadProgress) findViewById(R.id.downloadProgress);
    }

    public void setData(MyLibraryGroup downloadItem, String title, boolean inCloud) {
        thumbnailTitle.setTitle(title);

        mInCloud = inCloud;

        myLibraryGroupItem = downloadItem;
        invalidateProgress();
    }

    /**
     * Does not refresh the indicator; call invalidateProgress afterwards to update it.
     */
    public void setMyLibraryGroupItem(MyLibraryGroup item) {
        myLibraryGroupItem = item;
    }

    public NewspaperDownloadProgress getDownloadProgress() {
        return mNewspaperProgress;
    }

    @Override
    public MyLibraryGroup getMyLibraryGroupItem() {
        return myLibraryGroupItem;
    }

    /**
     * States are checked in a fixed order and the first match wins: ready gives Ready, advice
     * gives Stopped, paused gives Cloud, and anything else gives Downloading with the item's
     * progress. For example, an item that is both ready and paused shows Ready. With no group, or
     * a group whose item is null, mInCloud picks Cloud or Stopped.
     */
    @Override
    public void invalidateProgress() {
        if (myLibraryGroupItem != null && myLibraryGroupItem.item != null) {
            if (myLibraryGroupItem.item.isReady()) {
                mNewspaperProgress.setState(NewspaperDownloadProgress.StateEnum.Ready, 0);
            } else if (myLibraryGroupItem.item.isAdvice()) {
                mNewspaperProgress.setState(NewspaperDownloadProgress.StateEnum.Stopped, 0);
            } else if (myLibraryGroupItem.item.isPaused()) {
                mNewspaperProgress.setState(NewspaperDownloadProgress.StateEnum.Cloud, 0);
            } else {
                mNewspaperProgress.setState(NewspaperDownloadProgress.StateEnum.Downloading, myLibraryGroupItem.item.getProgress());
            }
        } else {
            mNewspaperProgress.setState(mInCloud ? NewspaperDownloadProgress.StateEnum.Cloud : NewspaperDownloadProgress.StateEnum.Stopped, 0);
        }
    }
}
