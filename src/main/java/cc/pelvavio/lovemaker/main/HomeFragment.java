/*
 * Home screen with one create button. The button starts a new video in GalleryActivity or, when a
 * stored draft has enough items, asks whether to go on editing that draft.
 */
package cc.pelvavio.lovemaker.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import cc.pelvavio.lovemaker.BaseFragment;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.Draft;
import cc.pelvavio.lovemaker.create.NewPreviewActivity;
import cc.pelvavio.lovemaker.create.GalleryActivity;
import cc.pelvavio.lovemaker.utils.StorageUtil;

public class HomeFragment extends BaseFragment {
	private ImageButton btnCreate;
	private Draft draft;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		btnCreate = (ImageButton) view.findViewById(R.id.btn_create);
		draft = readDraft();
		btnCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (draft != null) {
					// A draft with fewer than MINIMUMNUM items is not offered for resuming; the
					// gallery opens instead.
					if (draft.list == null || draft.list.size() < GalleryActivity.MINIMUMNUM) {
						startActivity(GalleryActivity.class);
					} else {
						showDialog("是否继续编辑上一个视频?");
					}
				} else {
					startActivity(GalleryActivity.class);
				}
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		// The draft is read again on each resume, so the button reflects a draft that was saved or
		// cleared while another screen was open.
		draft = readDraft();
		super.onResume();
	}

	@Override
	protected void onYes() {
		// Accepting resumes the stored draft in NewPreviewActivity.
		startActivity(NewPreviewActivity.class);
		super.onYes();
	}

	@Override
	protected void onNo() {
		// Declining deletes the stored draft before the gallery opens, so it is not offered again.
		StorageUtil.clearDraft();
		startActivity(GalleryActivity.class);
		super.onNo();
	}
}
