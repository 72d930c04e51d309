// A stand-in for the Carbon library's carbon.widget.Button, which no registry here serves.
package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A plain platform Button: SignUpActivity only finds it and sets a click listener, and layout
 * inflation needs the constructors below.
 */
public class Button extends android.widget.Button {

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
