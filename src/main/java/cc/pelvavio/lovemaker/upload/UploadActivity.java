package cc.pelvavio.lovemaker.upload;

import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.TaskInfo;
import cc.pelvavio.lovemaker.database.DaoImpl;

/**
 * The upload queue, as DaoImpl keeps it.
 */
public class UploadActivity extends BaseActivity {

	private static final String[] STATES = { "已暂停", "上传中", "上传失败" };
	private ListView listView;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_download_template);
	}

	@Override
	protected void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.upload);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		listView = (ListView) findViewById(R.id.listview);
	}

	@Override
	protected void initData() {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1);
		for (TaskInfo task : new DaoImpl(this).queryAll()) {
			adapter.add(task.taskName + "  " + STATES[task.status] + " " + task.progress + "%");
		}
		listView.setAdapter(adapter);
	}
}
