package cc.pelvavio.lovemaker.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.net.bean.Video;
import cc.pelvavio.lovemaker.utils.VideoUtil;

/**
 * A grid of server videos (cover, title, like count) filled page by page: each page goes after
 * the last one, whose last V_ID is the cursor for the next; an empty page is the end.
 */
public class VideoGridAdapter extends ArrayAdapter<Video> {

	public interface CoverLoader {
		void loadCover(ImageView view, String url);
	}

	private final CoverLoader coverLoader;
	/** the last video's id, null before the first page */
	public Long startId;
	public boolean loading;
	public boolean end;

	public VideoGridAdapter(Context context, CoverLoader coverLoader) {
		super(context, R.layout.grid_item_find_recommend);
		this.coverLoader = coverLoader;
	}

	/** Starts again from the first page. */
	public void restart() {
		startId = null;
		end = false;
	}

	public void addPage(Video[] page) {
		loading = false;
		if (startId == null) {
			clear();
		}
		if (page.length == 0) {
			end = true;
			return;
		}
		startId = page[page.length - 1].V_ID;
		for (Video video : page) {
			add(video);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.grid_item_find_recommend, parent, false);
		}
		Video video = getItem(position);
		((TextView) convertView.findViewById(R.id.tv_title)).setText(video.V_Title);
		((TextView) convertView.findViewById(R.id.tv_like_count)).setText(VideoUtil.getShowCount(video.V_Like));
		coverLoader.loadCover((ImageView) convertView.findViewById(R.id.iv_cover), video.V_Cover);
		return convertView;
	}
}
