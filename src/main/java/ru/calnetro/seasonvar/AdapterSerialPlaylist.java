package ru.calnetro.seasonvar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Adapter over the playlist of the serial screen; the entry whose number equals rewind, the
 * bookmarked episode, is shown in the bookmark colour.
 */
class AdapterSerialPlaylist extends BaseAdapter {
    private LayoutInflater lInflater;
    private String rewind;
    private ArrayList<playlist_item> objects;

    AdapterSerialPlaylist(Context context, String rewind, ArrayList<playlist_item> objects) {
        this.rewind = rewind;
        this.objects = objects;
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() { return objects.size(); }

    @Override
    public Object getItem(int position) { return objects.get(position); }

    @Override
    public long getItemId(int position) { return objects.get(position).id; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = lInflater.inflate(R.layout.item_playlist_grid, parent, false);
        }
        playlist_item p = objects.get(position);
        Button episode_title = view.findViewById(R.id.episode_title_grid_item);
        episode_title.setText(p.title);
        // The same colours Serial gives a bookmarked and a plain episode.
        episode_title.setTextColor(p.number.equals(rewind) ? ContextCompat.getColor(parent.getContext(), R.color.colorPrimary) : 0xFFBCBCBC);
        return view;
    }
}
