/*
 * A vertical, centered LinearLayout that builds its own content: an indeterminate spinner above a
 * label read from the wait string resource. Both constructors run the same init, so the view looks
 * the same whether it is inflated from XML or created in code.
 */
package adam.bhol.util;

import adam.bhol.R;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class WaitView extends LinearLayout
{

    public WaitView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context);
    }

    public WaitView(Context context)
    {
        super(context);

        init(context);
    }

    private void init(Context context)
    {
        // Fills the parent so that the centered content sits in the middle of the available space.
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);

        ProgressBar progress = new ProgressBar(context);
        LayoutParams progressLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progress.setLayoutParams(progressLP);
        // Indeterminate, so it animates without needing any progress value.
        progress.setIndeterminate(true);

        addView(progress);

        TextView tv = new TextView(context);
        LayoutParams tvLP = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tv.setLayoutParams(tvLP);
        tv.setText(context.getResources().getString(R.string.wait));
        addView(tv);
    }

}
