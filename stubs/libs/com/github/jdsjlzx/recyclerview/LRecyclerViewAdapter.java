// Stand-in for LRecyclerViewAdapter (com.github.jdsjlzx.recyclerview): header and footer rows around an adapter.
package com.github.jdsjlzx.recyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.github.jdsjlzx.interfaces.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

/** Rows: header views, the inner adapter's items, footer views, the LRecyclerView's load-more footer. */
@SuppressWarnings({"rawtypes", "unchecked"})
public class LRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Header i has type HEADER - i, footer i FOOTER - i; the inner adapter's are not negative.
    private static final int HEADER = -1000;
    private static final int FOOTER = -2000;
    private static final int LOAD_MORE = -3000;

    private final RecyclerView.Adapter inner;
    private final List<View> headers = new ArrayList<>();
    private final List<View> footers = new ArrayList<>();
    private OnItemClickListener clickListener;
    private LRecyclerView recyclerView;

    public LRecyclerViewAdapter(RecyclerView.Adapter inner) {
        this.inner = inner;
        inner.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int start, int count) {
                notifyItemRangeChanged(start + headers.size(), count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notifyItemRangeInserted(start + headers.size(), count);
            }

            @Override
            public void onItemRangeRemoved(int start, int count) {
                notifyItemRangeRemoved(start + headers.size(), count);
            }

            @Override
            public void onItemRangeMoved(int from, int to, int count) {
                notifyDataSetChanged();
            }
        });
    }

    public void addHeaderView(View view) {
        headers.add(view);
        notifyDataSetChanged();
    }

    public void addFooterView(View view) {
        footers.add(view);
        notifyDataSetChanged();
    }

    public View getFooterView() {
        return footers.isEmpty() ? null : footers.get(0);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        recyclerView = rv instanceof LRecyclerView ? (LRecyclerView) rv : null;
    }

    private View loadMoreView() {
        return recyclerView == null ? null : recyclerView.loadMoreView();
    }

    @Override
    public int getItemCount() {
        // Counts no pull-refresh header row, and adds the load-more row only while LRecyclerView
        // returns a load-more view. The library's LRecyclerViewAdapter also counts a
        // refresh-header row at position 0, so header, item and footer positions here sit one
        // lower than there.
        return headers.size() + inner.getItemCount() + footers.size() + (loadMoreView() == null ? 0 : 1);
    }

    @Override
    public int getItemViewType(int position) {
        int index = position - headers.size();
        if (index < 0) return HEADER - position;
        if (index < inner.getItemCount()) return inner.getItemViewType(index);
        index -= inner.getItemCount();
        return index < footers.size() ? FOOTER - index : LOAD_MORE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == LOAD_MORE) view = loadMoreView();
        else if (viewType <= FOOTER) view = footers.get(FOOTER - viewType);
        else if (viewType <= HEADER) view = headers.get(HEADER - viewType);
        else return inner.onCreateViewHolder(parent, viewType);
        return new RecyclerView.ViewHolder(view) { };
    }

    /** The inner adapter and the click listener get the data index. */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int index = position - headers.size();
        if (index < 0 || index >= inner.getItemCount()) return;
        inner.onBindViewHolder(holder, index);
        if (clickListener == null) return;
        holder.itemView.setOnClickListener(v -> {
            int clicked = holder.getAdapterPosition() - headers.size();
            if (clicked >= 0) clickListener.onItemClick(v, clicked);
        });
    }
}
