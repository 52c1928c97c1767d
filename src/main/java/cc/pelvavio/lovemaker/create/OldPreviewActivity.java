/*
 * Activity subclass with no members or behaviour of its own.
 */
package cc.pelvavio.lovemaker.create;

import android.app.Activity;

public class OldPreviewActivity extends Activity {
}
