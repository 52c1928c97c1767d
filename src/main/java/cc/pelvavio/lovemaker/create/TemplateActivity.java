/*
 * Empty Activity subclass with no behaviour of its own.
 */
package cc.pelvavio.lovemaker.create;

import android.app.Activity;

public class TemplateActivity extends Activity {
}
