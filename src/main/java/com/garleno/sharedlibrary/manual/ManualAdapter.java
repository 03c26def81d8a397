/*
 * Supplies a RecyclerView with one image per manual page. The page count and each position's
 * drawable resource id both come from the manualPageResources list on the StaticApp singleton, and
 * each bind decodes that resource into a new Bitmap for the row's ImageView.
 */
package com.garleno.sharedlibrary.manual;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

class ManualAdapter extends RecyclerView.Adapter<ManualAdapter.PageViewHolder>{

    private int screenWidth = 10;
    private BitmapFactory.Options options = new BitmapFactory.Options();
    ManualAdapter () {
        // With inScaled off, BitmapFactory keeps the resource's own pixel size rather than scaling
        // it to the screen density, and this one options object is reused for every decode.
        options.inScaled = false;
        screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
    }
    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.page_image, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {

        // A row scrolled back into view decodes its page again, because nothing is cached between
        // binds.
        Bitmap bitmap = BitmapFactory.decodeResource(StaticApp.getContext().getResources(), StaticApp.getInstance().manualPageResources.get(position), options);

        holder.imageView.setImageBitmap(bitmap);
    }

    @Override
    public int getItemCount() {
        return StaticApp.getInstance().manualPageResources.size();
    }

    class PageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        public PageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.pdf_page_image);

        }
    }
}
