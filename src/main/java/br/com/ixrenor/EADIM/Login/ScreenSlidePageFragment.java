/*
 * Builds one page of an intro slider from its index. create stores the index in the arguments
 * Bundle, onCreate reads it back, and onCreateView picks the text and background for that index.
 * Pages 0 to 2 show a slogan and an image. Page 3 clears the text and hides both images, and any
 * other index keeps the layout as inflated.
 */
package br.com.ixrenor.EADIM.Login;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.ixrenor.EADIM.R;

public class ScreenSlidePageFragment extends Fragment {
    public static final String ARG_PAGE = "page";

    private int mPageNumber;

    /**
     * Passing the index through arguments instead of a constructor lets it survive when the system
     * recreates the fragment with the empty constructor.
     */
    public static ScreenSlidePageFragment create(int pageNumber) {
        ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework needs this no-argument constructor to recreate the fragment.
     */
    public ScreenSlidePageFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the fragment having been built by create, since that is where the arguments
        // are set.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the pager's container adds the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);


        TextView tvSplash = rootView.findViewById(R.id.tvSplash);
        ImageView tvBackground = rootView.findViewById(R.id.tvBackground);
        ImageView ivTopo = rootView.findViewById(R.id.ivTopo);

        switch (mPageNumber) {
            case 0:
                tvSplash.setText("O seu mundo de possibilidades.\nAprenda a qualquer hora, em qualquer\nlugar de forma fácil e rápida.");
                tvBackground.setImageResource(R.drawable.splash01);
                break;
            case 1:
                tvSplash.setText("Cursos atualizados, divertidos e\ndinâmicos de aprender. Conte com\napoio dos professores.");
                tvBackground.setImageResource(R.drawable.splash02);
                break;
            case 2:
                tvSplash.setText("Transforme a sua vida por meio da educação\nprofissional. Cursos que vão te colocar\nno mercado de trabalho.");
                // Only page 2 sets a solid colour behind its image.
                tvBackground.setBackgroundColor(Color.rgb(167,81,204));
                tvBackground.setImageResource(R.drawable.splash03);
                break;
            case 3:
                // The last page shows neither text nor images, leaving the bare inflated layout.
                tvSplash.setText("");
                tvBackground.setBackgroundColor(Color.TRANSPARENT);
                tvBackground.setVisibility(View.GONE);
                ivTopo.setVisibility(View.GONE);

                break;
        }


        return rootView;
    }

    /**
     * Lets the host ask which index this page shows.
     */
    public int getPageNumber() {
        return mPageNumber;
    }
}
