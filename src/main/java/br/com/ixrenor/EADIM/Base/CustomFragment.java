/*
 * Base fragment whose hooks do nothing, for subclasses to override; by default goBack only calls
 * hideKeyboard.
 */
package br.com.ixrenor.EADIM.Base;

import android.app.Fragment;

public class CustomFragment extends Fragment {

    public void goBack() {
        hideKeyboard();
    }

    public void hideKeyboard() {
    }

    public void getData(Boolean checkLocal) {
    }

    public void onRequestPermissionsResult(int requestCode, String permission) {
    }

}
