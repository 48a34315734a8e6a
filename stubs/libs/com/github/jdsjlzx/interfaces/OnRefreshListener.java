// Stand-in for OnRefreshListener (com.github.jdsjlzx.interfaces): LRecyclerView's pull-down refresh.
package com.github.jdsjlzx.interfaces;

public interface OnRefreshListener {

    void onRefresh();
}
