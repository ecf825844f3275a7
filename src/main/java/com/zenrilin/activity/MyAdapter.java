/*
 * Binds a list of SettingInfo entries to rows built from setting_item, with a title and a value.
 * Each bind sets the texts and attaches click and long-click handlers to the value view that look
 * up the entry's own listeners when the event happens, so listeners set on an entry later still
 * take effect.
 */
package com.zenrilin.activity;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrilin.R;
import com.zenrilin.config.SettingInfo;

import java.util.List;

/**
 * Shows one row per SettingInfo. A click or long click on the value hands its TextView to the
 * entry's listener, which may write a new value back into it.
 */
public class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {

    /**
     * Kept by reference, not copied; getItemCount reads its size each time.
     */
    private final List<SettingInfo> content;

    public MyAdapter(List<SettingInfo> content) {
        this.content = content;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView value;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            value = itemView.findViewById(R.id.value);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.setting_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Listeners are attached again on every bind because holders are recycled; the final local
        // ties them to this position's entry.
        final SettingInfo settingInfo = content.get(position);
        holder.title.setText(settingInfo.getTitle());
        holder.value.setText(settingInfo.getValue());
        holder.value.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener a click does nothing.
                if (settingInfo.getOnItemClickListener() != null) {
                    settingInfo.getOnItemClickListener().onClick(v);
                }
            }
        });
        holder.value.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (settingInfo.getOnItemLongClickListener() == null) {
                    // Returning false leaves the long press unhandled, so the view treats it like
                    // any unconsumed long press; true marks it consumed.
                    return false;
                }
                settingInfo.getOnItemLongClickListener().onLongClick(v);
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return content.size();
    }
}
