// Stand-in for OnItemClickListener (com.github.jdsjlzx.interfaces): a click on a data row of LRecyclerViewAdapter.
package com.github.jdsjlzx.interfaces;

import android.view.View;

public interface OnItemClickListener {

    /** position is the data index, headers not counted. */
    void onItemClick(View view, int position);
}
