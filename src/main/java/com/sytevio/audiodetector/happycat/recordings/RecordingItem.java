package com.sytevio.audiodetector.happycat.recordings;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytevio.audiodetector.happycat.player.PlayerHolder;
import com.sytevio.happycat.R;

import d.c.a.h.b_2;

/**
 * Binds one recording title to a list row; the row's play, next and rewind buttons each pass that
 * title and the stored context to the shared PlayerHolder.
 */
public final class RecordingItem extends d.c.a.h.a {
    private final String title;

    private final Context context;

    public RecordingItem(String title, Context context) {
        this.title = title;
        this.context = context;
    }

    @Override
    public int h() {
        return R.layout.recording_layout;
    }

    @Override
    public void d(b_2 viewHolder, int position) {
        TextView filename = viewHolder.a.findViewById(R.id.recording_title_textview);

        filename.setText(title);

        ImageView playfab = viewHolder.a.findViewById(R.id.playfab);
        ImageView nextbtn = viewHolder.a.findViewById(R.id.nextbtn);
        ImageView rewindbtn = viewHolder.a.findViewById(R.id.rewindbtn);
        // setOnClickListener replaces any earlier listener, so a recycled row acts on the newly
        // bound title, not the previous one.
        playfab.setOnClickListener((View.OnClickListener) view -> {
            PlayerHolder.INSTANCE.play(getContext(), getTitle());
        });
        nextbtn.setOnClickListener((View.OnClickListener) view -> {
            PlayerHolder.INSTANCE.next(getContext(), getTitle());
        });
        rewindbtn.setOnClickListener((View.OnClickListener) view -> {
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
