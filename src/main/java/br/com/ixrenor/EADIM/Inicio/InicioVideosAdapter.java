/*
 * Shows short videos as thumbnail cells and opens the player when one is tapped. Binding a video
 * without a cached urlImage fetches its metadata from Vimeo. The fetch then writes urlImage,
 * urlVideo and landscape back into that shared ContentValues, so later bindings and the player
 * reuse them. A tap acts only once urlVideo exists: it copies the list into AppGlobal, registers
 * this adapter there and starts VideoActivity at the tapped position. onCloseVideo refreshes the
 * cells and clears that registration.
 */
package br.com.ixrenor.EADIM.Inicio;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Curso.VideoActivity;
import br.com.ixrenor.EADIM.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.vimeo.networking.Configuration;
import com.vimeo.networking.VimeoClient;
import com.vimeo.networking.callbacks.ModelCallback;
import com.vimeo.networking.model.Video;
import com.vimeo.networking.model.error.VimeoError;

import java.util.ArrayList;
import java.util.List;

public class InicioVideosAdapter extends RecyclerView.Adapter<InicioVideosAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {

        private ProgressBar progress;
        private ImageView ivImageVideo;
        private ImageView ivBackGround;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);

            ivBackGround = itemView.findViewById(R.id.ivBackGround);
            ivImageVideo = itemView.findViewById(R.id.ivImageVideo);
            progress = itemView.findViewById(R.id.progress);
        }
    }

    private Context context;
    /**
     * Entries are the ContentValues built by InicioFragment. This adapter adds keys to them but
     * never adds or removes entries.
     */
    private List<ContentValues> videos;
    private int idVideo;

    public InicioVideosAdapter(Context context, List<ContentValues> videos){
        this.context = context;
        this.videos = videos;
        idVideo = 0;
    }

    @Override
    public void onBindViewHolder(@NonNull InicioVideosAdapter.ViewHolder holder, int position) {

        ContentValues video = this.videos.get(position);
        // A real started_at value, one that is not null, empty or the text "null", selects the
        // grey circle background; every other video gets the plain one.
        if (video.getAsString("started_at") != null && !video.getAsString("started_at").equalsIgnoreCase("") && !video.getAsString("started_at").equalsIgnoreCase("null")) {
            holder.ivBackGround.setImageResource(R.drawable.ic_background_circle_video_gray);
        }
        else {
            holder.ivBackGround.setImageResource(R.drawable.ic_background_video);
        }

        // A cached thumbnail needs no network call, so the spinner is hidden straight away.
        if (video.containsKey("urlImage")) {

            holder.progress.setVisibility(View.GONE);
            holder.ivBackGround.setVisibility(View.VISIBLE);

            String urlImage = video.getAsString("urlImage");

            // Disk caching is off, and the corners are rounded with a radius of 65 pixels.
            Glide.with(context).load(urlImage).transforms(new CenterCrop(), new RoundedCorners(65)).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.ivImageVideo);
        }
        else {

            // Holds the list's own entry, so the callback writes the fetched URLs where later
            // bindings and the player will read them.
            final ContentValues _video = video;

            // The spinner shows and the old image is cleared, because a recycled cell may still
            // display another video's thumbnail.
            holder.progress.setVisibility(View.VISIBLE);
            holder.ivBackGround.setVisibility(View.INVISIBLE);
            holder.ivImageVideo.setImageDrawable(null);

            final String resource = video.getAsString("resource");
            // Keeps only the last path segment of resource, for example "/users/5/videos/123"
            // becomes "/videos/123".
            String resourceClearVimeoId = "/videos" + resource.substring(resource.lastIndexOf("/"));

            VimeoClient.getInstance().fetchNetworkContent(resourceClearVimeoId, new ModelCallback<Video>(Video.class) {

                @Override
                public void success(Video video) {

                    String urlVideo = "";
                    // The cell may show another video by now: the data is kept, the cell is left.
                    boolean sameCell = holder.getAdapterPosition() == position;

                    if (video.pictures != null) {
                        // Takes the second entry of the picture sizes, so that list must hold at
                        // least two sizes.
                        String urlImage = video.pictures.sizes.get(1).link;
                        _video.put("urlImage", urlImage);

                        if (sameCell)
                            Glide.with(context).load(urlImage).transforms(new CenterCrop(), new RoundedCorners(65)).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.ivImageVideo);
                    }

                    if (video.download != null) {

                        // keeps the last rendition with a side of at most 360 px
                        for (int i = 0; i < video.download.size(); i++) {
                            // A rendition qualifies when either side is at most 360, so 640x360
                            // and 360x640 both qualify while 1280x720 does not. landscape records
                            // whether the last qualifying rendition is wider than it is tall.
                            if (video.download.get(i).getHeight() <= 360 || video.download.get(i).getWidth() <= 360) {
                                urlVideo = video.download.get(i).getLink();
                                if (video.download.get(i).getWidth() > video.download.get(i).getHeight())
                                    _video.put("landscape", "S");
                                else
                                    _video.put("landscape", "N");
                            }
                        }

                        // With no qualifying rendition, the first download link is used and
                        // landscape stays unset.
                        if (urlVideo.equalsIgnoreCase("") && video.download.size() > 0)
                            urlVideo = video.download.get(0).getLink();

                        // Once urlVideo is set, tapping the cell opens the player.
                        _video.put("urlVideo", urlVideo);
                    }

                    if (sameCell) {
                        holder.progress.setVisibility(View.GONE);
                        holder.ivBackGround.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void failure(VimeoError error) {
                    // A failed fetch caches nothing, so the next binding of this entry fetches
                    // again.
                    if (holder.getAdapterPosition() == position) {
                        holder.progress.setVisibility(View.GONE);
                        holder.ivBackGround.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        holder.ivImageVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The cell flashes from invisible back to visible as feedback for the tap.
                holder.itemView.setAlpha(0);
                holder.itemView.animate().alpha(1);

                // Taps made before the metadata fetch has finished do nothing.
                if (video.containsKey("urlVideo")){

                    // A new list holding the same entry objects, so VideoActivity sees the URLs
                    // already fetched into them.
                    List<ContentValues> videosRetrieve = new ArrayList<>();
                    for(ContentValues video : videos){
                        videosRetrieve.add(video);
                    }

                    VimeoClient.initialize(new Configuration.Builder(AppGlobal.getInstance().getTokenVimeo()).build());

                    AppGlobal.getInstance().setListVideos(videosRetrieve);
                    AppGlobal.getInstance().setInicioVideosAdapter(InicioVideosAdapter.this);

                    Intent intent = new Intent(context, VideoActivity.class);
                    // The position captured at bind time indexes into the copied list.
                    intent.putExtra("position", position);
                    AppGlobal.getInstance().getMainActivity().startActivity(intent);

                }
            }
        });
    }

    /**
     * Rebinds every cell, so entries that now hold urlImage show their cached thumbnails, then
     * drops the adapter that was registered in AppGlobal on tap.
     */
    public void onCloseVideo(){
        notifyDataSetChanged();
        AppGlobal.getInstance().setInicioVideosAdapter(null);
    }

    @NonNull
    @Override
    public InicioVideosAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.cell_inicio_video, parent, false);
        return new InicioVideosAdapter.ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.videos.size();
    }
}
