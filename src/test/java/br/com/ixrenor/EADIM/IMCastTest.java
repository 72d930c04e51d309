/*
 * Opens the IMCast page from menu entry 6. With nothing to list, it must show an empty list at
 * full opacity with its loading indicator hidden, and a pull-to-refresh must end with the spinner
 * stopped and the list still visible.
 */
package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.ixrenor.EADIM.IMCast.IMCastFragment;

@RunWith(RobolectricTestRunner.class)
public class IMCastTest {

    @Test
    public void imcastShowsItsListAndRefreshes() throws Exception {
        MainActivity main = Steps.logIn("maria@example.com", "senha123");
        Steps.menu(main, 6);
        assertEquals("IMCast", Steps.title(main));
        View page = Steps.shown(main, IMCastFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.recycler);
        assertEquals(1, list.getAlpha(), 0);
        assertEquals(0, page.findViewById(R.id.activityIndicator).getAlpha(), 0);
        assertEquals(0, list.getAdapter().getItemCount());

        SwipeRefreshLayout swipe = page.findViewById(R.id.swipeContainer);
        Steps.pull(swipe);
        // After the pull, the refresh spinner must have stopped even though the list stays empty.
        assertFalse(swipe.isRefreshing());
        assertEquals(1, list.getAlpha(), 0);
    }
}
