package br.com.ixrenor.EADIM.Curso;

import android.content.ContentValues;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import br.com.ixrenor.EADIM.Base.AppGlobal;
import br.com.ixrenor.EADIM.Base.WebService;
import br.com.ixrenor.EADIM.Base.ZoomOutPageTransformer;
import br.com.ixrenor.EADIM.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.vimeo.networking.VimeoClient;
import com.vimeo.networking.callbacks.ModelCallback;
import com.vimeo.networking.model.Video;
import com.vimeo.networking.model.error.VimeoError;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoActivity extends AppCompatActivity implements GestureDetector.OnGestureListener {

    private SectionsPagerAdapter mSectionsPagerAdapter;
    private float motionY;
    private DisplayMetrics metrics;
    private boolean longPress;
    private boolean videoLandscape;
    private int positionVideo;
    private ViewPager viewPager;
    private VideoView videoView;
    private SimpleExoPlayer exoPlayer;
    private String videoUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video);
        setTitle("");

        if (getSupportActionBar() != null)
          getSupportActionBar().hide();

        loadObjectsView();
        loadObjectEvents();

        // get the metrics of the device so we set the height and width of the video according to device
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // get the extras with will send if the video will be in landscape mode or not
        Bundle extra = this.getIntent().getExtras();

        // if the intent has a extra named landscape we will set the boolean value to a variable
        if (extra.containsKey("landscape"))
            videoLandscape = extra.getString("landscape").equalsIgnoreCase("S");
        else
            videoLandscape = true;

        // flag that indicates when the user long-presses the screen, initially false
        longPress = false;

        // if the intent has a position extra the videos are shown in the view pager, where
        // you have to swipe to the right or to the left to change videos
        if (extra.containsKey("position")) {
            // Pager mode is locked to portrait, although the user may still choose the upside-down
            // portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);

            // we create a new adapter and set to view pager. Make the
            // videoView and arrowDown invisible
            mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

            viewPager.setPageTransformer(true, new ZoomOutPageTransformer());
            viewPager.setAdapter(mSectionsPagerAdapter);

            // Jumps straight to the requested video without the page animation.
            viewPager.setCurrentItem(extra.getInt("position"), false);

            videoView.setVisibility(View.GONE);
            findViewById(R.id.ivDown).setVisibility(View.GONE);
        } else {
            // make the view pager invisible
            findViewById(R.id.pager).setVisibility(View.GONE);

            // Single-video mode on the ExoPlayer view. A downward drag of more than 150 px between
            // press and release closes the activity. Other events are forwarded to the player view
            // so its controls keep working.
            findViewById(R.id.playerView).setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        motionY = event.getY();
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (event.getY() - motionY > 150)
                            finish();
                    } else {
                        ((StyledPlayerView) v).onTouchEvent(event);
                    }

                    // Returning false leaves the event unconsumed, so the view's own handling
                    // still runs.
                    return false;
                }
            });

            // get the url to the video and set the url to player
            videoUrl = extra.getString("videoUrl");

            // criar midiaItem a partir de uma url
            MediaItem mediaItem = MediaItem.fromUri(videoUrl);

            // criar instancia de ExoPlayer
            exoPlayer = new SimpleExoPlayer.Builder(this).build();

            // definir midiaItem
            exoPlayer.setMediaItem(mediaItem);

            // Bind the player to the view.
            StyledPlayerView playerView = findViewById(R.id.playerView);

            // player video
            playerView.setPlayer(exoPlayer);

            // definir controles
            playerView.setShowFastForwardButton(true);
            playerView.setShowNextButton(false);
            playerView.setShowPreviousButton(false);
            playerView.setKeepScreenOn(true);

            // prepare ExoPlayer
            exoPlayer.prepare();

            // start play video when ready
            exoPlayer.play();

            // verificar se possui o estado da aplicacao anterior e continua player na mesma posicao
            if (savedInstanceState != null)
                if (savedInstanceState.containsKey("positionVideo"))
                    exoPlayer.seekTo(0, savedInstanceState.getLong("positionVideo"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // get the metrics of the device so we set the height and width of the video according to device
        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // get the parameters object of the videoView
        RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

        // make the video view uses the entire width of the device
        rlParams.width = metrics.widthPixels;
        // The video view is given the full screen size before the top margin is chosen. For
        // example, 1080 × 1920 px in portrait with a landscape video gives a 640 px top margin.
        rlParams.height = metrics.heightPixels;
        rlParams.leftMargin = 0;

        videoView.setLayoutParams(rlParams);

        // if the device orientation is portrait and the boolean videoLandscape is true
        // set the top margin of the video view as third of the device height
        final int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT && videoLandscape)
            rlParams.topMargin = metrics.heightPixels/3;
        else
            rlParams.topMargin = 0;

        rlParams.bottomMargin = 8;
        videoView.setLayoutParams(rlParams);
    }

    @Override
    protected void onDestroy() {
        // Tells the list adapter, when there is one, that the player screen is closing.
        if (AppGlobal.getInstance().getInicioVideosAdapter() != null)
          AppGlobal.getInstance().getInicioVideosAdapter().onCloseVideo();

        // libera recursos internos usados pelo ExoPlayer
        if (exoPlayer != null)
            exoPlayer.release();

        super.onDestroy();
    }

    // method called when you press the screen firstly and gives you the motionEvent
    @Override
    public boolean onDown(MotionEvent e) {
        ((PlaceholderFragment) ((SectionsPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem())).pauseVideo();
        return false;
    }

    // method called while you press and move the finger
    // give you the new position of the MotionEvent
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    // method called when you press and release the screen quickly
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        ((PlaceholderFragment) ((SectionsPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem())).resumeVideo();

        final DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // A tap on the left half goes back one video, and a tap on the right half goes forward.
        if (e.getX() < metrics.widthPixels / 2)
            previousVideo();
        else
            nextVideo();

        return false;
    }

    // method called when you press and have not yet moved or released
    @Override
    public void onShowPress(MotionEvent e) {

    }

    // method called when you press the screen and hold for a little
    @Override
    public void onLongPress(MotionEvent e) {
        longPress = true;
    }

    // method called when you press and depress after a swipe with a great speed
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // if the user moves his finger down the screen which means he wants to close
        // the video
        if (e2.getY() - e1.getY() >= 150) {
            finishVideo(viewPager.getCurrentItem());
            ((PlaceholderFragment) ((SectionsPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem())).cancelTask();
            finish();
        } else {
            finishVideo(viewPager.getCurrentItem());
            ((PlaceholderFragment) ((SectionsPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem())).cancelTask();

            // if the video is the last one and the user swipes to the left, that
            // means the user wants to stop watching videos
            if (e1.getX() >= e2.getX() && viewPager.getCurrentItem() == (AppGlobal.getInstance().getListVideos().size() - 1))
                finish();
        }

        return false;
    }

    private void previousVideo() {
        finishVideo(viewPager.getCurrentItem());

        // On the first video a tap on the left only reports the end; the page stays the same.
        if (viewPager.getCurrentItem() > 0)
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1, true);
    }

    private void nextVideo() {
        finishVideo(viewPager.getCurrentItem());

        // Moving past the last video closes the activity instead of changing page.
        if (viewPager.getCurrentItem() < AppGlobal.getInstance().getListVideos().size() - 1)
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        else {
            ((PlaceholderFragment) ((SectionsPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem())).cancelTask();
            finish();
        }
    }

    public void finishVideo(int position) {
        final ContentValues cv = AppGlobal.getInstance().getListVideos().get(position);

        // The same three empty forms of ended_at mean the end was not yet reported. The PUT is
        // sent once, and success stores 1 in the shared ContentValues to stop repeats.
        if (cv.getAsString("ended_at") == null || cv.getAsString("ended_at").equalsIgnoreCase("") || cv.getAsString("ended_at").equalsIgnoreCase("null")) {
            // Builds a path such as "shortVideos/42/end" from the video id.
            String endPoint = String.format("shortVideos/%d/end", cv.getAsInteger("id"));
            new WebService(new WebService.WebServiceListener() {
                @Override
                public void onWebServiceReturn(JSONObject json, String url, int tag) throws JSONException {
                    if (json.getString("success").equals("true")) {
                        cv.put("ended_at", 1);
                    } else {
                        // mostra snackBar mostrando que não foi possível finalizar o vídeo corretamente
                        AppGlobal.getInstance().showSnackBar(AppGlobal.getInstance().getMainActivity().getInicioFragment().getView(), "Não foi possível finalizar o vídeo corretamente.");
                    }
                }
            }, endPoint, "", "PUT", 0).execute();
        }
    }

    private void loadObjectsView() {
        // bind the video view from the layout to change video view parameters
        videoView = findViewById(R.id.video);

        // bind the view pager from the layout to change the fragments
        viewPager = findViewById(R.id.pager);
    }

    private void loadObjectEvents() {
        // The activity is its own gesture listener, so the onDown, onSingleTapUp, onLongPress and
        // onFling handlers above act on the pager's touches.
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(this, this);
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The release that ends a long press resumes playback and is not passed to the
                // gesture detector, so it is not taken as a tap that would switch videos.
                if (longPress && event.getAction() == MotionEvent.ACTION_UP) {
                    longPress = false;
                    ((PlaceholderFragment) ((SectionsPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem())).resumeVideo();
                } else
                    gestureDetector.onTouchEvent(event);

                return false;
            }
        });
    }

    public boolean isVideoLandscape() {
        return videoLandscape;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // método chamado toda vez que o estado da aplicação é finalizado e salva a posicao atual do video
        super.onSaveInstanceState(outState);

        // salvar posicao atual do player para quando for rotacionar a tela continue na mesma
        if (exoPlayer != null)
            outState.putLong("positionVideo", exoPlayer.getCurrentPosition());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Clears the global playing flag as soon as the screen is no longer visible. The ExoPlayer
        // exists only in single-video mode, so in pager mode there is nothing to pause.
        AppGlobal.getInstance().setPlayingVideo(false);

        // verifica se possui player
        // Paused while hidden: onRestart plays it again, and onDestroy releases it.
        if (exoPlayer != null)
            exoPlayer.pause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (exoPlayer != null)
            exoPlayer.play();
    }

    /**
     * A [FragmentStatePagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The cache has one slot per video, sized once from the list when the adapter is created.
         * getItem fills a slot lazily, and instantiateItem puts in the fragment the pager really
         * shows (after a restore, the one it kept), so each position returns the fragment instance
         * that the activity later casts and calls pauseVideo, resumeVideo or cancelTask on.
         */
        PlaceholderFragment[] arrayFragments = new PlaceholderFragment[AppGlobal.getInstance().getListVideos().size()];

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Creating the fragment only when the slot is empty means the activity's gesture
            // handlers reach the same instance the pager shows.
            if (arrayFragments[position] == null)
                arrayFragments[position] = PlaceholderFragment.newInstance(position);

            return arrayFragments[position];
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            arrayFragments[position] = (PlaceholderFragment) super.instantiateItem(container, position);
            return arrayFragments[position];
        }

        @Override
        public int getCount() {
            // The count is read from the global list on every call, while arrayFragments keeps the
            // size it had at construction. Both depend on the list staying the same length while
            // the activity is open.
            return AppGlobal.getInstance().getListVideos().size();
        }
    }

    /**
     * A fragment that plays one video of the list.
     */
    public static class PlaceholderFragment extends Fragment {

        private static final String ARG_SECTION_NUMBER = "section_number";
        private VideoView videoView;
        private FrameLayout flProgressBar;
        private FrameLayout flUnderProgressBar;
        private RelativeLayout rlVideo;
        private ImageView ivImageVideo;
        private TextView tvVideoTitulo;
        private int positionVideo;

        private AsyncTask<Void, Void, Boolean> taskProgress;

        public PlaceholderFragment() {
        }

        public static PlaceholderFragment newInstance(int sectionNumber) {
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_video, container, false);
            videoView = rootView.findViewById(R.id.video);
            flProgressBar = rootView.findViewById(R.id.flProgressBar);
            flUnderProgressBar = rootView.findViewById(R.id.flUnderProgressBar);
            rlVideo = rootView.findViewById(R.id.rlVideo);
            ivImageVideo = rootView.findViewById(R.id.ivImageVideo);
            tvVideoTitulo = rootView.findViewById(R.id.tvVideoTitulo);

            rootView.findViewById(R.id.icClose).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stops the progress task and reports the current page's video as ended before
                    // closing.
                    cancelTask();
                    ((VideoActivity) PlaceholderFragment.this.getActivity()).finishVideo(((VideoActivity) PlaceholderFragment.this.getActivity()).getViewPager().getCurrentItem());
                    getActivity().finish();
                }
            });

            flUnderProgressBar.setVisibility(View.VISIBLE);
            flProgressBar.setVisibility(View.VISIBLE);

            // get the arguments and start the viewgroup that contains the video view and its controlers
            positionVideo = getArguments().getInt(ARG_SECTION_NUMBER);

            // The pager can build neighbouring pages ahead of time. Only the page the user
            // actually sees starts playing; the others wait for setUserVisibleHint.
            if (getUserVisibleHint())
                startVideo();

            return rootView;
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);

            // setUserVisibleHint can arrive before onCreateView has bound the views. With
            // videoView still null, nothing is done here, and onCreateView starts the video later
            // if the page is visible.
            if (videoView != null) {
                if (isVisibleToUser) {
                    // Any earlier progress task is cancelled before startVideo creates a new one,
                    // so two tasks never resize the same bar.
                    if (taskProgress != null)
                        taskProgress.cancel(true);

                    startVideo();
                } else {
                    if (taskProgress != null)
                        taskProgress.cancel(true);

                    videoView.stopPlayback();
                    videoView.suspend();
                }
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            ContentValues cv = AppGlobal.getInstance().getListVideos().get(positionVideo);

            // get the metrics of the device so we set the height and width of the video according to device
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // get the parameters of the videoView
            RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();

            // make the video view uses the entire width of the device
            rlParams.width = metrics.widthPixels;
            rlParams.height = metrics.heightPixels;
            rlParams.leftMargin = 0;

            videoView.setLayoutParams(rlParams);

            // A missing landscape value counts as landscape, which matches the activity's default
            // when its own extra is absent.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && (cv.getAsString("landscape") == null || cv.getAsString("landscape").equalsIgnoreCase("S")))
                rlParams.topMargin = metrics.heightPixels/3;
            else
                rlParams.topMargin = 0;

            rlParams.bottomMargin = 8;
            videoView.setLayoutParams(rlParams);
        }

        private void startTaskProgressBar(final MediaPlayer mp) {
            taskProgress = new AsyncTask<Void, Void, Boolean>() {
                private int positionOlder;

                @Override
                protected Boolean doInBackground(Void... voids) {
                    try {
                        // Loops until the player reports its position equal to its duration. A
                        // player that is released or reset throws IllegalStateException, which
                        // ends the loop with false.
                        while (mp.getCurrentPosition() != mp.getDuration()) {
                            if (mp.isPlaying() && mp.getCurrentPosition() > 0)
                                if (positionOlder / mp.getCurrentPosition() >= 0.3)
                                    publishProgress();

                            positionOlder = mp.getCurrentPosition();
                        }

                        return true;
                    } catch (IllegalStateException e) {
                        return false;
                    } catch (ArithmeticException e) {
                        return false;
                    } catch (NullPointerException e) {
                        return false;
                    }
                }

                @Override
                protected void onProgressUpdate(Void... values) {
                    super.onProgressUpdate(values);

                    double videoViewCurrentPosition = videoView.getCurrentPosition();
                    double videoViewDuration = videoView.getDuration();

                    final DisplayMetrics metrics = new DisplayMetrics();
                    AppGlobal.getInstance().getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    // Leaves 24 dp of horizontal space out of the full screen width, so the bar
                    // never spans the whole screen.
                    int width = metrics.widthPixels - AppGlobal.getInstance().getPixelFromDips(24);

                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) flProgressBar.getLayoutParams();
                    // The bar width is the usable width scaled by the fraction played. For
                    // example, with a 1080 px wide screen and 24 dp converted to 72 px, 1008 px
                    // are usable, and 30 s played of 60 s gives 504 px.
                    layoutParams.width = (int) (width * (videoViewCurrentPosition / videoViewDuration));
                    flProgressBar.setLayoutParams(layoutParams);
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);

                    // Only a false result (an exception in the loop) restarts the task. A true
                    // result means the position reached the duration, and tracking stops there.
                    if (!aBoolean)
                        startTaskProgressBar(mp);
                }
            };

            taskProgress.execute();
        }

        private void startVideo() {
            final ContentValues cv = AppGlobal.getInstance().getListVideos().get(positionVideo);

            // The start call is sent only while started_at is null, empty or the text "null". On
            // success it is set to "1" in the shared ContentValues, so revisiting the page does
            // not send it again.
            if (cv.getAsString("started_at") == null || cv.getAsString("started_at").equalsIgnoreCase("") || cv.getAsString("started_at").equalsIgnoreCase("null")) {
                String endPoint = String.format("shortVideos/%d/start", cv.getAsInteger("id"));
                new WebService(new WebService.WebServiceListener() {
                    @Override
                    public void onWebServiceReturn(JSONObject json, String url, int tag) throws JSONException {
                        if (json.getString("success").equals("true")) {
                            cv.put("started_at", "1");
                        } else {
                            // mostra snackBar mostrando que não foi possível iniciar o vídeo corretamente
                            AppGlobal.getInstance().showSnackBar(AppGlobal.getInstance().getMainActivity().getInicioFragment().getView(), "Não foi possível iniciar o vídeo corretamente.");
                        }
                    }
                }, endPoint, "", "PUT", 0).execute();
            }

            // if contentValues has urlVideo
            if (AppGlobal.getInstance().getListVideos().get(positionVideo).containsKey("urlVideo")) {
                String urlImagem = cv.getAsString("urlImage");
                Glide.with(getActivity()).load(urlImagem).override(88, 88).transforms(new CenterCrop(), new RoundedCorners(65)).diskCacheStrategy(DiskCacheStrategy.NONE).into(ivImageVideo);
                tvVideoTitulo.setText(cv.getAsString("name"));

                String urlVideo = cv.getAsString("urlVideo");
                videoView.setVideoURI(Uri.parse(urlVideo));
                videoView.start();
            } else {
                // Get the video model from the API using the unique identifier
                String resource = cv.getAsString("resource");
                // Keeps the text from the last "/" of the resource onward. For example,
                // "/users/7/videos/123" gives "/videos/123".
                final String path = "/videos" + resource.substring(resource.lastIndexOf("/"));
                VimeoClient.getInstance().fetchNetworkContent(path, new ModelCallback<Video>(Video.class) {
                    @Override
                    public void success(Video video) {
                        // At this point the video has loaded; use its downloadable sources if there are any
                        if (video.download != null) {
                            if (video.pictures != null) {
                                // Uses the second picture size, so the sizes list must hold at
                                // least two entries.
                                String urlImagem = video.pictures.sizes.get(1).link;
                                cv.put("urlImage", urlImagem);
                                Glide.with(getActivity()).load(urlImagem).override(88, 88).transforms(new CenterCrop(), new RoundedCorners(65)).diskCacheStrategy(DiskCacheStrategy.NONE).into(ivImageVideo);
                                tvVideoTitulo.setText(cv.getAsString("name"));
                            }

                            String videoPath = "";
                            for (int i = 0; i < video.download.size(); i++) {
                                // take the last source with height or width up to 360 and record its orientation
                                if (video.download.get(i).getHeight() <= 360 || video.download.get(i).getWidth() <= 360) {
                                    videoPath = video.download.get(i).getLink();

                                    if (video.download.get(i).getWidth() > video.download.get(i).getHeight())
                                        cv.put("landscape", "S");
                                    else
                                        cv.put("landscape", "N");
                                }
                            }

                            // if no source was small enough, fall back to the first one
                            if (videoPath.equalsIgnoreCase("") && video.download.size() > 0)
                                videoPath = video.download.get(0).getLink();

                            cv.put("urlVideo", videoPath);
                            videoView.setVideoURI(Uri.parse(videoPath));
                            videoView.start();
                        }
                    }

                    @Override
                    public void failure(VimeoError error) {
                        // There was an error making the request to the API
                        Toast.makeText(getActivity(), "Erro ao carregar video", Toast.LENGTH_LONG).show();
                    }
                });
            }

            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Progress tracking starts only once the first video frame is rendered, so the
                    // MediaPlayer passed to the task is already playing real content.
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                        startTaskProgressBar(mp);

                    return false;
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The progress task is stopped before the player is torn down. Then the
                    // activity moves to the next video, or closes after the last one.
                    cancelTask();
                    videoView.stopPlayback();
                    videoView.suspend();

                    ((VideoActivity) PlaceholderFragment.this.getActivity()).nextVideo();
                }
            });
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // The view's player is released with it, so its progress task stops here instead of
            // polling, and restarting on, a dead player.
            cancelTask();
        }

        public void cancelTask() {
            if (taskProgress != null)
                taskProgress.cancel(true);
        }

        public void pauseVideo() {
            videoView.pause();
        }

        public void resumeVideo() {
            videoView.start();
        }
    }
}
