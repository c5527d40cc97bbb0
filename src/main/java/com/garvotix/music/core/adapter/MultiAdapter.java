/*
 * Merges several child adapters into one RecyclerView adapter: setItems keeps only items some
 * child accepts, and a row's view type is the index of its child in registration order. Creating,
 * binding, click handling and grid span sizes all go to that child, while this class owns only the
 * flat item list. Children must be added before setItems, since an item with no matching child yet
 * is dropped.
 */
package com.garvotix.music.core.adapter;

import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * One list built from child adapters: each item goes to the first child whose isAdapterForObject
 * accepts it, and the child's index is the view type.
 */
public class MultiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final int spanCount;
    /**
     * Only ever appended to, so the first child matching an item, and with it that item's view
     * type, stays the same after later additions.
     */
    private final List<Adapter> adapters = new ArrayList<>();
    private final List<Object> items = new ArrayList<>();

    public MultiAdapter(int spanCount) {
        this.spanCount = spanCount;
    }

    public void addAdapter(Adapter<?, ?> adapter) {
        adapters.add(adapter);
    }

    /** Replaces the rows; an item that no child adapter takes is left out. */
    public void setItems(List<?> newItems) {
        items.clear();
        if (newItems != null) {
            for (Object item : newItems) {
                if (adapterFor(item) != null) items.add(item);
            }
        }
        notifyDataSetChanged();
    }

    /** Hands obj to the addData of the child adapter that takes it; null goes nowhere. */
    @SuppressWarnings("unchecked")
    public void addItems(Object obj) {
        if (obj == null) return;
        Adapter adapter = adapterFor(obj);
        // Only the child's own data changes; this adapter's items stay as they are and nothing is
        // notified.
        if (adapter != null) adapter.addData(obj);
    }

    private Adapter adapterFor(Object obj) {
        for (Adapter adapter : adapters) {
            if (adapter.isAdapterForObject(obj)) return adapter;
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return adapters.indexOf(adapterFor(items.get(position)));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapters.get(viewType).createViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Object item = items.get(position);
        // The child is found from the holder's view type, which is the same index getItemViewType
        // produced for this row.
        final Adapter adapter = adapters.get(holder.getItemViewType());
        adapter.bindViewHolder(holder, item);
        if (adapter.isClickable(item)) {
            holder.itemView.setOnClickListener(v -> adapter.onItemClick(item));
        } else {
            // Clearing the listener keeps a recycled holder from firing the click of the item it
            // showed before.
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** In a grid, each row takes the span its child adapter asks for. */
    @SuppressWarnings("unchecked")
    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // Only a GridLayoutManager already set at attach time gets the lookup; one set later keeps
        // a span size of 1 for every item.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    Object item = items.get(position);
                    // The child gets the total spanCount from the constructor; with spanCount 3,
                    // returning 3 fills a line and returning 1 fills one cell.
                    return adapterFor(item).getSpanSize(item, spanCount);
                }
            });
        }
    }

    public interface Adapter<H extends RecyclerView.ViewHolder, T> {
        boolean isAdapterForObject(Object object);

        H createViewHolder(ViewGroup parent);

        void bindViewHolder(H holder, T item);

        boolean isSelectableInSelectMode();

        boolean isClickable(T item);

        void onItemClick(T item);

        int getSpanSize(T item, int spanCount);

        void addData(T item);
    }
}
