// Stand-in for OnLoadMoreListener (com.github.jdsjlzx.interfaces): LRecyclerView scrolled to its end.
package com.github.jdsjlzx.interfaces;

public interface OnLoadMoreListener {

    void onLoadMore();
}
