/*
 * Checks the onboarding pager on the login screen that a first launch opens: the skip button, the
 * next button walking its pages, and a second launch that shows the form without it. Each test
 * reaches LoginActivity through Device.launch() and Device.startNext(). A hidden pager is
 * INVISIBLE, not GONE.
 */
package br.com.ixrenor.EADIM;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import br.com.ixrenor.EADIM.Login.LoginActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsLoginWithOnboardingThatSkipHides() {
        LoginActivity login = Device.startNext(Device.launch(), LoginActivity.class);
        ViewPager pager = login.findViewById(R.id.pager);
        assertEquals(View.VISIBLE, pager.getVisibility());

        login.findViewById(R.id.btnSkip).performClick();
        Device.idleUntil(() -> pager.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void nextWalksTheOnboardingAndTheLastPageHidesIt() {
        LoginActivity login = Device.startNext(Device.launch(), LoginActivity.class);
        ViewPager pager = login.findViewById(R.id.pager);
        View next = login.findViewById(R.id.btnNext);

        next.performClick();
        next.performClick();
        Device.idle();
        // Two presses of next move from page 0 to page 2 while the pager is still shown. The third
        // press, on the last page, hides it.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.VISIBLE, pager.getVisibility());

        next.performClick();
        Device.idleUntil(() -> pager.getVisibility() == View.INVISIBLE);
    }

    @Test
    public void relaunchShowsTheLoginFormWithoutOnboarding() {
        // The first launch in this test leaves state behind that turns onboarding off for the
        // second launch.
        Device.startNext(Device.launch(), LoginActivity.class);
        LoginActivity again = Device.startNext(Device.launch(), LoginActivity.class);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.pager).getVisibility());
    }
}
