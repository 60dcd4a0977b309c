/*
 * Shows the fragment's users list in a RecyclerView, each row with a name, a text line and a
 * circular Picasso image. The list is read from the fragment on every call, so any change to it
 * needs an adapter notify. Tapping a row opens PlayActivity with the extras "userid", "username",
 * "imagePath" and "actext", the keys that activity reads in onCreate.
 */
package com.brimevo.hackmeifyoucan;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class SearchedUserRecyclerViewAdapter extends RecyclerView.Adapter {
    StartActivityTabPageOneFragment fragment;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = fragment.getLayoutInflater().inflate(R.layout.oneusersearchresultsitemlayout, parent, false);
        return new MyViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final UsersSearchedOneItemClass oneUser = fragment.users.get(position);
        MyViewHolder myViewHolder = (MyViewHolder) holder;

        final String imagePath = oneUser.getImagePath();
        myViewHolder.textView1.setText(oneUser.getUsername());
        // The user id is kept as the name view's tag.
        myViewHolder.textView1.setTag(oneUser.getUserIdInDB());
        myViewHolder.textView2.setText(oneUser.getText());

        Picasso.with(this.fragment.getActivity())
                .load("http://www.gameserver.example/uploads/" + (imagePath.equalsIgnoreCase("pimagedefault.png") ? "" : imagePath))
                .placeholder(R.mipmap.ic_launcher_round)   // optional
                .transform(new CircleTransform())
                .into(myViewHolder.imageView1);

        myViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Context cnt = view.getContext();
                Intent intent = new Intent(cnt, PlayActivity.class);
                Log.i("---ggg---", String.valueOf(oneUser.getUserIdInDB()));
                // PlayActivity finishes at once if this id is zero or negative.
                intent.putExtra("userid", oneUser.getUserIdInDB());
                intent.putExtra("username", oneUser.getUsername());
                intent.putExtra("imagePath", imagePath);
                intent.putExtra("actext", oneUser.getText());
                cnt.startActivity(intent);
            }
        });

    }

    @Override
    public int getItemCount() {
        return fragment.users.size();
    }

    SearchedUserRecyclerViewAdapter(StartActivityTabPageOneFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Caches the row's three views, looked up once per inflated row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textView1, textView2;
        ImageView imageView1;

        public MyViewHolder(View v) {
            super(v);
            imageView1 = (ImageView) v.findViewById(R.id.ousrImageView);
            textView1 = (TextView) v.findViewById(R.id.ousrNameTextView);
            textView2 = (TextView) v.findViewById(R.id.ousrTitleTextView);
        }
    }
}
