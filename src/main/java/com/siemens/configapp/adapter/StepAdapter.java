/*
 * Keeps a growing list of text messages for a RecyclerView, each row shown with the platform's
 * one-line list item; addMessage appends a message and announces only the new row, removeItem
 * drops the row at the holder's current adapter position, and refresh redraws every row after
 * outside changes.
 */
package com.siemens.configapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of short messages, one row each, in the order they were added.
 */
public class StepAdapter extends RecyclerView.Adapter<StepAdapter.MessageHolder> {

    private final Context context;
    private final List<String> messages = new ArrayList<>();

    public StepAdapter(Context context) {
        this.context = context;
    }

    public void addMessage(String message) {
        messages.add(message);
        // The new message is last, so its position is the size minus one; announcing only that
        // insert lets the list animate one row instead of rebinding all of them.
        notifyItemInserted(messages.size() - 1);
    }

    /**
     * Removes the row the holder shows, e.g. after a swipe.
     */
    public void removeItem(RecyclerView.ViewHolder holder) {
        int position = holder.getAdapterPosition();
        // NO_POSITION comes back for a holder no longer bound to a row, and the size check keeps a
        // stale position from removing past the end of the list.
        if (position != RecyclerView.NO_POSITION && position < messages.size()) {
            messages.remove(position);
            notifyItemRemoved(position);
        }
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public MessageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        return new MessageHolder(view);
    }

    @Override
    public void onBindViewHolder(MessageHolder holder, int position) {
        holder.messageView.setText(messages.get(position));
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView messageView;

        MessageHolder(View itemView) {
            super(itemView);
            messageView = itemView.findViewById(android.R.id.text1);
        }
    }
}
