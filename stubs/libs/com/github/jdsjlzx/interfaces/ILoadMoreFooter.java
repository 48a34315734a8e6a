// Stand-in for ILoadMoreFooter (com.github.jdsjlzx.interfaces): the load-more footer LRecyclerView shows after the rows.
package com.github.jdsjlzx.interfaces;

import android.view.View;

public interface ILoadMoreFooter {

    /** Normal state: nothing is loading and more may follow. */
    void onReset();

    void onLoading();

    void onNoMore();

    View getFootView();
}
