/*
 * A Groupie list row for one recording: bind shows the stored title in recording_layout and wires
 * the play, next and rewind buttons to the shared PlayerHolder. Each button passes the item's
 * context and title, so the player always acts on the recording this row shows.
 */
package com.sytevio.audiodetector.happycat.recordings;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevio.audiodetector.happycat.player.PlayerHolder;
import com.sytevio.happycat.R;

import com.xwray.groupie.kotlinandroidextensions.GroupieViewHolder;
import com.xwray.groupie.kotlinandroidextensions.Item;

public final class RecordingItem extends Item {
    private final String title;

    private final Context context;

    public RecordingItem(String title, Context context) {
        this.title = title;
        this.context = context;
    }

    @Override
    public int getLayout() {
        return R.layout.recording_layout;
    }

    @Override
    public void bind(GroupieViewHolder viewHolder, int position) {
        TextView filename = viewHolder.getContainerView().findViewById(R.id.recording_title_textview);

        filename.setText(title);

        ImageView playfab = viewHolder.getContainerView().findViewById(R.id.playfab);
        ImageView nextbtn = viewHolder.getContainerView().findViewById(R.id.nextbtn);
        ImageView rewindbtn = viewHolder.getContainerView().findViewById(R.id.rewindbtn);
        // Listeners are set again on every bind. On a recycled view each one replaces the previous
        // row's listener, so a tap always targets the title bound last.
        playfab.setOnClickListener(view -> {
            PlayerHolder.INSTANCE.play(getContext(), getTitle());
        });
        nextbtn.setOnClickListener(view -> {
            PlayerHolder.INSTANCE.next(getContext(), getTitle());
        });
        rewindbtn.setOnClickListener(view -> {
            PlayerHolder.INSTANCE.rewind(getContext(), getTitle());
        });
    }

    public final Context getContext() {
        return this.context;
    }

    public final String getTitle() {
        return this.title;
    }
}
