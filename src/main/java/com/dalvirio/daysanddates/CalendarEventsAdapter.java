/*
 * Keeps the user's events and the device events in one list sorted by date, for a RecyclerView.
 * setLocal and setRemote rebuild that list through merge. setDate2 and setInsertedId only redraw,
 * because the order depends on event dates alone. Each row shows the item's colour mark, name,
 * date and the day count to date2. The row whose local id equals the inserted id is highlighted. A
 * tap on a local row starts EditEventActivity for a result, passing the event and the current
 * date2; remote rows ignore taps.
 */
package com.dalvirio.daysanddates;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * The user's events and the device calendars' events in one list by date, each with the days
 * between it and date2. A tap on one of the user's events opens it in EditEventActivity.
 */
public class CalendarEventsAdapter extends RecyclerView.Adapter<CalendarEventsAdapter.ViewHolder> {
    /**
     * Holds the caller's list by reference. merge copies its items into items_, so later changes
     * to this list show only after the next merge.
     */
    private Vector<CalendarItemLocal> local_;
    /**
     * Starts empty so that the constructor's merge works before any device events have been read.
     */
    private Vector<CalendarItemRemote> remote_ = new Vector<CalendarItemRemote>();
    /**
     * The merged, date-sorted list that every position in this adapter refers to. It is cleared
     * and refilled in place, never replaced.
     */
    private final Vector<CalendarItemLocal> items_ = new Vector<CalendarItemLocal>();
    private DaysCalendar date2_;
    /**
     * Stays 0 until setInsertedId is called.
     */
    private long insertedId_;

    /**
     * Caches the four row views once per inflated row, so binding does no lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final View color;
        final TextView name;
        final TextView date;
        final TextView days;

        ViewHolder(View itemView) {
            super(itemView);
            color = itemView.findViewById(R.id.eventColor);
            name = (TextView) itemView.findViewById(R.id.eventName);
            date = (TextView) itemView.findViewById(R.id.eventDate);
            days = (TextView) itemView.findViewById(R.id.eventDays);
        }
    }

    /**
     * local must not be null, because merge passes it to addAll straight away.
     */
    public CalendarEventsAdapter(Vector<CalendarItemLocal> local, DaysCalendar date2) {
        local_ = local;
        date2_ = date2;
        merge();
    }

    public void setDate2(DaysCalendar date2) {
        date2_ = date2;
        notifyDataSetChanged();
    }

    public void setLocal(Vector<CalendarItemLocal> local) {
        local_ = local;
        merge();
    }

    public void setRemote(Vector<CalendarItemRemote> remote) {
        remote_ = remote;
        merge();
    }

    public void setInsertedId(long id) {
        insertedId_ = id;
        notifyDataSetChanged();
    }

    /**
     * The position of the inserted local event, or 0 when there is none.
     */
    public int getInsertedIndex() {
        // A linear scan that returns the first position whose item isInserted accepts.
        for (int i = 0; i < items_.size(); i++) {
            if (isInserted(items_.get(i))) {
                return i;
            }
        }
        // This is also the result when the inserted event is the top row, so a caller scrolling
        // here reaches the top row in both cases.
        return 0;
    }

    private boolean isInserted(CalendarItemLocal item) {
        // Remote items are built with id 0, so without the instanceof check they would match
        // whenever insertedId_ is 0.
        return !(item instanceof CalendarItemRemote) && item.id == insertedId_;
    }

    private void merge() {
        items_.clear();
        // Local items go in before remote ones. Collections.sort is stable, so a local event stays
        // ahead of a remote event on the same date.
        items_.addAll(local_);
        items_.addAll(remote_);
        Collections.sort(items_, new Comparator<CalendarItemLocal>() {
            @Override
            public int compare(CalendarItemLocal a, CalendarItemLocal b) {
                // Calendar.compareTo orders by instant in milliseconds. Every item is at a local
                // midnight, so this is the day order.
                return a.date.compareTo(b.date);
            }
        });
        // Any row may have moved, so the whole list is redrawn.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items_.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_event_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final CalendarItemLocal item = items_.get(position);
        final View view = holder.itemView;
        Resources res = view.getResources();
        // getColor gives the shared local colour for the user's events and the calendar's own
        // colour for remote ones.
        holder.color.setBackgroundColor(item.getColor());
        holder.name.setText(item.name);
        holder.date.setText(item.date.toString(res));
        // The count is absolute. For example, an event 3 days before or 3 days after date2 both
        // read as 3 days.
        holder.days.setText(new DaysBetween(item.date, date2_, false).getShortDescription(res));
        // The background is set on every bind, to 0 when not inserted, because a recycled row may
        // still carry the highlight.
        view.setBackgroundColor(isInserted(item) ? ContextCompat.getColor(view.getContext(), R.color.colorHighlight) : 0);
        if (item instanceof CalendarItemRemote) {
            // A recycled holder may still hold a listener from a local row, so it is cleared here.
            view.setOnClickListener(null);
            return;
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // date2_ is read when the tap happens, not when the row was bound, so a later
                // setDate2 without a rebind is still honoured.
                Intent intent = new Intent(v.getContext(), EditEventActivity.class);
                intent.putExtra(EditEventActivity.EXTRA_ID, item.id);
                intent.putExtra(EditEventActivity.EXTRA_NAME, item.name);
                intent.putExtra(EditEventActivity.EXTRA_DATE1, item.date.getTimeInMillis());
                intent.putExtra(EditEventActivity.EXTRA_DATE2, date2_.getTimeInMillis());
                ((Activity) v.getContext()).startActivityForResult(intent, EditEventActivity.REQUEST_CODE_MAIN);
            }
        });
    }
}
