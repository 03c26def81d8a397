package com.garleno.sharedlibrary.pdf;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garleno.sharedlibrary.R;

/**
 * One item per page of the renderer's document. Each page is rendered to a bitmap as wide as the
 * screen when it is bound; the renderer must stay open while the adapter is shown.
 */
class PdfAdapter extends RecyclerView.Adapter<PdfAdapter.PageViewHolder> {

    private PdfRenderer pdfRenderer;
    private int screenWidth;

    PdfAdapter(PdfRenderer pdfRenderer) {
        this.pdfRenderer = pdfRenderer;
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
        // Only one page may be open at a time, so it is closed before the next bind. The page
        // keeps its aspect ratio; e.g. a 612x792 page on a 1080 pixel screen gives 1080x1397.
        PdfRenderer.Page page = pdfRenderer.openPage(position);
        int height = (int) ((long) screenWidth * page.getHeight() / page.getWidth());
        Bitmap bitmap = Bitmap.createBitmap(screenWidth, height, Bitmap.Config.ARGB_8888);
        // Pages have no background of their own, so the bitmap starts white.
        bitmap.eraseColor(Color.WHITE);
        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        page.close();

        holder.imageView.setImageBitmap(bitmap);
    }

    @Override
    public int getItemCount() {
        return pdfRenderer.getPageCount();
    }

    class PageViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        public PageViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.pdf_page_image);
        }
    }
}
