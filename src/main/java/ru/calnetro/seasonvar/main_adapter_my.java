/*
 * Binds main_item_my entries to grid card views for ViewPagerFragment, reading the list it was
 * given by reference, so the fragment's edits show after notifyDataSetChanged. getView reuses
 * recycled views, loads the cover with Picasso, and sets the title, episode, season and lock badge
 * on each call.
 */
package ru.calnetro.seasonvar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.BlurTransformation;

class main_adapter_my extends BaseAdapter {
    private Context context;
    private LayoutInflater lInflater;
    /**
     * Held by reference, not copied; getCount and getItem read it live.
     */
    private ArrayList<main_item_my> objects;

    main_adapter_my(Context context, ArrayList<main_item_my> objects) {
        this.context = context;
        this.objects = objects;
        lInflater = (LayoutInflater) this.context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
    }

    // количество элементов
    @Override
    public int getCount() { return objects.size(); }

    @Override
    public Object getItem(int position) { return objects.get(position); }

    // id
    @Override
    public long getItemId(int position) { return objects.get(position).id; }

    // пункт списка
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        // Recycled views keep the previous item's state, so every field below, including the lock
        // badge visibility, is set on each call.
        if (view == null) {
            view = lInflater.inflate(R.layout.item_serials_grid_card, parent, false);
        }

        final main_item_my p = objects.get(position);

        final ImageView cover = view.findViewById(R.id.serial_cover);
        // First tries Picasso's cache only (OFFLINE policy) with a blur of radius 1 and sampling
        // 1; on a cache miss onError loads the same URL from the network without the blur.
        Picasso.with(context)
                .load(p.image_small)
                .transform(new BlurTransformation(context, 1, 1))
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(cover, new Callback() {

                    @Override
                    public void onSuccess() { }

                    @Override
                    public void onError() {
                        Picasso.with(context)
                                .load(p.image_small)
                                .into(cover);
                    }
                });

        String serial_title;
        // Both titles present gives "En / Ru"; otherwise concatenation yields whichever one is
        // non-empty, or an empty string.
        if (!p.en_title.equals("") && !p.ru_title.equals("")) {
            serial_title = p.en_title + " / " + p.ru_title;
        } else {
            serial_title = p.en_title + p.ru_title;
        }
        ((TextView) view.findViewById(R.id.serials_title)).setText(serial_title);
        ((TextView) view.findViewById(R.id.serials_episode)).setText(p.series);
        ((TextView) view.findViewById(R.id.serials_season)).setText(p.season);

        // Only the exact string "1" shows the lock badge; any other value hides it.
        if (p.locked.equals("1")) {
            view.findViewById(R.id.serials_locked).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.serials_locked).setVisibility(View.GONE);
        }

        return view;
    }
}
