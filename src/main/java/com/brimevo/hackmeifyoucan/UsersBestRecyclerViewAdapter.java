package com.brimevo.hackmeifyoucan;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

/**
 * The adapter keeps no copy of the rows. It reads fragment.users on every bind and count, so the
 * fragment must notify it after changing the list.
 */
public class UsersBestRecyclerViewAdapter extends RecyclerView.Adapter {
    StartActivityTabPageFourFragment fragment;

    UsersBestRecyclerViewAdapter(StartActivityTabPageFourFragment fragment) {
        this.fragment=fragment;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        ImageView imageView1;
        TextView textView1,textView2;

        public MyViewHolder(View itemView) {
            super(itemView);
            imageView1 = (ImageView) itemView.findViewById(R.id.ousrImageView);
            textView1 = (TextView) itemView.findViewById(R.id.ousrNameTextView);
            textView2 = (TextView) itemView.findViewById(R.id.ousrTitleTextView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = fragment.getLayoutInflater().inflate(R.layout.oneusersearchresultsitemlayout,parent,false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final UsersBestOneItemClass oneUser=fragment.users.get(position);
        final MyViewHolder myHolder=(MyViewHolder)holder;

        final String imagePath=oneUser.getImagePath();

        myHolder.textView1.setText(oneUser.getUsername());
        // The user id is kept as the name view's tag.
        myHolder.textView1.setTag(oneUser.getUserIdInDB());
        myHolder.textView2.setText(oneUser.getActext());

        String imgPath=imagePath;

        // The default image name, in any case, is replaced by an empty name, so the request goes
        // to the bare uploads path. The launcher icon stays as the placeholder until a load
        // succeeds.
        if(imagePath.equalsIgnoreCase("pimagedefault.png"))
            imgPath="";

        Picasso.with(fragment.getActivity()).load("http://www.gameserver.example/uploads/"+imgPath).placeholder(R.mipmap.ic_launcher_round).transform(new CircleTransform()).into(myHolder.imageView1);

        myHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(view.getContext(),PlayActivity.class);
                intent.putExtra("userid",oneUser.getUserIdInDB());
                intent.putExtra("username",oneUser.getUsername());
                // The click passes the path as received, even when it is the default name.
                intent.putExtra("imagePath",imagePath);
                intent.putExtra("actext",oneUser.getActext());
                view.getContext().startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return fragment.users.size();
    }
}
