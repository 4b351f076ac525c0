/*
 * Lists titles in a RecyclerView and shows a completed-progress icon on each row, based on
 * reading-plan state kept in PreferenceStore. The constructor parses the stored days-completed
 * string into 365 per-day visibility values. From these it derives 53 week flags: a week is
 * visible only when all its days are. In mode 1 the rows are weeks and use those flags; in a
 * higher mode the rows are the days of week mode−2 and use the per-day values. Row clicks reach
 * the registered item listener with the row's position.
 */
package com.BelriTro.AudioBibleEsV2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.StringTokenizer;

class ChapterAdapter extends RecyclerView.Adapter<ChapterAdapter.ChapterViewHolder> {

    private int mode;
    /**
     * 52 weeks of 7 days plus week 53, which is day 365 alone.
     */
    private int[] visibilityFlags = new int[53];
    /**
     * Holds View visibility constants, so a stored 0 (View.VISIBLE) marks a day as completed.
     */
    private int[] dayStates = new int[365];

    private final CharSequence[] items;
    private OnItemClickListener itemClickListener;
    private OnButtonClickListener buttonListener;

    private ChapterViewHolder viewHolder;
    ChapterAdapter(Context context, String[] items, int mode) {

        this(items);
        this.mode = mode;

        Arrays.fill(dayStates, View.INVISIBLE);
        Arrays.fill(visibilityFlags, View.INVISIBLE);

        // An empty stored string means no progress, and every icon stays hidden.
        if ("".equals(App.getReadingState().getDaysCompleted())) {
            Arrays.fill(dayStates, View.INVISIBLE);
            Arrays.fill(visibilityFlags, View.INVISIBLE);
            return;
        }

        // one stored visibility value per day of the year
        StringTokenizer st = new StringTokenizer(App.getReadingState().getDaysCompleted(), ",");

        // The stored string needs at least 365 comma-separated integers; fewer makes nextToken
        // throw NoSuchElementException, and a non-number makes parseInt throw
        // NumberFormatException.
        for (int i = 0; i < dayStates.length; i++)
            dayStates[i] = Integer.parseInt(st.nextToken());
        /*
        a week is shown as completed when all of its seven days are completed
         */

        // the last day of the year forms the final week on its own
        if (dayStates[364] == 0)
            visibilityFlags[52] = View.VISIBLE;


        // Week w covers days 7w to 7w+6, so week 2 is days 14–20; the loop stops before index 52,
        // which was already set from day 364.
        for (int w = 0; w < visibilityFlags.length - 1; w++) {
            if ((dayStates[7 * w] == 0) && (dayStates[7 * w + 1] == 0) && (dayStates[7 * w + 2] == 0) && (dayStates[7 * w + 1] == 0)) {
                if ((dayStates[7 * w + 3] == 0) && (dayStates[7 * w + 4] == 0) && (dayStates[7 * w + 5] == 0) && (dayStates[7 * w + 6] == 0))
                    visibilityFlags[w] = View.VISIBLE;
            }
        }
    }

    private ChapterAdapter(CharSequence[] items) {
        this.items = items;
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(ChapterViewHolder holder, int i) {
        bindHolder(holder, i);
    }

    @Override
    public ChapterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    /**
     * Inflates one row and also keeps the newest holder in viewHolder.
     */
    public ChapterViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.dialog_customlistitem, parent, false);
        viewHolder = new ChapterViewHolder(view, this);

        return viewHolder;
    }

    /**
     * Mode 1 indexes the week flags by row. Otherwise mode−2 is a week number: mode 5 gives week
     * 3, so row i shows dayStates[21 + i]. Mode 54 is week 52, whose only day is index 364.
     */
    @SuppressLint("SetTextI18n")
    public void bindHolder(ChapterViewHolder holder, int i) {
        holder.titleView.setText(items[i]);
        holder.imageButton.setTag(i);

        if (mode == 1) {
            holder.imageButton.setVisibility(visibilityFlags[i]);
        } else {
            int dayIndex = (mode - 2) * 7;

            if (mode - 2 == 52) {
                holder.imageButton.setVisibility(dayStates[364]);
            } else {
                holder.imageButton.setVisibility(dayStates[dayIndex + i]);
            }
        }
    }



    /**
     * The click handler ignores every click until this listener is set.
     */
    void setItemListener(OnItemClickListener itemListener) {
        this.itemClickListener = itemListener;
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    interface OnButtonClickListener {
        void onButtonClick(int position);
    }

    interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class ChapterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView titleView;
        final ImageView imageButton;
        final ChapterAdapter adapter;

        ChapterViewHolder(View itemView, ChapterAdapter adapter) {
            super(itemView);
            int imageId;
            titleView = (TextView) itemView.findViewById(R.id.md_title);
            imageButton = (ImageView) itemView.findViewById(R.id.md_button);
            // Theme 1 picks the dark progress drawable; any other value, including the default −1,
            // picks the light one.
            if (App.getReadingState().getTheme() == 1)
                imageId = R.drawable.progress_dark;
            else
                imageId = R.drawable.completedprogress;

            imageButton.setImageResource(imageId);

            this.adapter = adapter;
            itemView.setOnClickListener(this);
            imageButton.setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            if (adapter.itemClickListener == null)
                return;

            // A view that is a Button goes to buttonListener; any other view, such as the row or
            // the ImageView, goes to onItemClick with the holder's current adapter position.
            if (v instanceof Button)
                adapter.buttonListener.onButtonClick(getAdapterPosition());
            else
                adapter.itemClickListener.onItemClick(getAdapterPosition());
        }
    }
}
