/*
 * Callback that SuspensionWindow invokes with the touched view on touch release.
 */
package joy.sdk.floatutil;

import android.view.View;

public interface CustomOnClickListener {
    public void onClick(View v);
}
