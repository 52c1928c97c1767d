/*
 * Edits the title and subtitle of a Picto and hands it back to the calling activity. The Intent
 * may carry a "picto" and a "position". Without a picto, a new one is made and the result code is
 * 200; with one, its texts fill the fields and the code is 201. On OK, the input is checked,
 * written into the picto, and returned with the same position.
 */
package cc.pelvavio.lovemaker.create;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.Picto;

public class TextEditActivity extends BaseActivity {

	private EditText etTitle;
	private EditText etSubTitle;
	private Picto picto;
	private int position;

	private int resultCode;
	@Override
	protected void setContent() {
		setContentView(R.layout.activity_text_edit);
	}

	@Override
	protected void initView() {
		etTitle = (EditText) findViewById(R.id.et_title);
		etSubTitle = (EditText) findViewById(R.id.et_subtitle);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}

	@Override
	protected void initData() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.title_text_edit);

		position = this.getIntent().getIntExtra("position", 0);
		picto = this.getIntent().getParcelableExtra("picto");
		// A missing picto means a new item, of type 2 and with date 0.
		if(picto == null){
			resultCode = 200;
			picto = new Picto();
			picto.date = 0L;
			picto.type = 2;
		}else{
			resultCode = 201;
			etTitle.setText(picto.title);
			if(picto.subTitle!=null)  etSubTitle.setText(picto.subTitle);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.textedit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_ok) {
			String title = etTitle.getText().toString();
			String subTitle = etSubTitle.getText().toString();

			// A title of only whitespace is refused.
			if (TextUtils.getTrimmedLength(title) == 0) {
				showToast("标题不能为空哦");
			} else if (xLen(title) > 24 || xLen(subTitle) > 24) {
				showToast("不能超过12个汉字");
			} else {
				picto.title = title;
				picto.subTitle = subTitle;
				Intent mIntent = new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putParcelable("picto", picto);
				mBundle.putInt("position", position);
				mIntent.putExtras(mBundle);
				setResult(resultCode, mIntent);
				this.finish();
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	// characters outside the listed ASCII set count twice
	private int xLen(String str) {
		// Adds the length of the string after the listed characters are removed, so each other
		// character counts twice; e.g. "ab" plus one Chinese character gives 3 + 1 = 4.
		int len = str.length();
		return len
				+ str.replaceAll(
						"[ 0-9a-zA-Z\\.,\\<\\>\\[\\]\\-\\+\\=\\_\\{\\}\\:\\;\\'\\\"]", "")
						.length();
	}
}
