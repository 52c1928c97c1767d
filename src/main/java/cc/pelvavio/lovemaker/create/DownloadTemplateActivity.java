/*
 * Shows the server's templates in a list whose adapter starts empty and is filled by the
 * onGetTemplate callback. A tap hands that Template to DownloadUtil, which starts three downloads
 * and records their ids in templateMap.
 */
package cc.pelvavio.lovemaker.create;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.net.bean.Template;
import cc.pelvavio.lovemaker.net.service.MeVideo;
import cc.pelvavio.lovemaker.utils.DownloadUtil;

/**
 * The templates the server offers; a tap downloads one with its music and cover, which
 * DownloadCompleteReceiver then installs.
 */
public class DownloadTemplateActivity extends BaseActivity implements MeVideo.OnGetTemplateHandler {

	private ListView listView;
	/**
	 * The adapter is shared by the click listener, which reads items from it, and the callback,
	 * which adds them.
	 */
	private ArrayAdapter<Template> adapter;

	@Override
	protected void setContent() {
		setContentView(R.layout.activity_download_template);
	}

	@Override
	protected void initView() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		listView = (ListView) findViewById(R.id.listview);
	}

	@Override
	protected void initData() {
		getSupportActionBar().setTitle(R.string.download_template_title);
		// The row layout is the one used for music rows: the title field shows the template's
		// title and the singer field shows its music title.
		adapter = new ArrayAdapter<Template>(this, R.layout.list_item_music_child) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Rows are inflated only when the list has no recycled view to reuse.
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.list_item_music_child, parent, false);
				}
				Template t = getItem(position);
				((TextView) convertView.findViewById(R.id.tv_title)).setText(t.nt_title);
				((TextView) convertView.findViewById(R.id.tv_singer)).setText(t.nt_music_title);
				return convertView;
			}
		};
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DownloadUtil.down.downloadTemplate(adapter.getItem(position));
				showToast("开始下载模板");
			}
		});
		// The adapter is attached before the request, so the callback can add rows to a list that
		// already shows them.
		MeVideo.getTemplate(null, 100, 1).onResult(this);
	}

	@Override
	public void onGetTemplate(int errno, String message, Template[] result) {
		// On a nonzero errno the server's message is shown and the list stays empty.
		if (errno != 0) {
			showToast(message);
			return;
		}
		for (Template t : result) {
			// Each add refreshes the list.
			adapter.add(t);
		}
	}
}
