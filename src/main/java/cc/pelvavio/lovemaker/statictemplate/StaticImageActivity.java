/*
 * Shows one row per media slot of a static template, each pairing the template's sample thumbnail
 * with the picture or video the user chose, and returns the finished picto list to the caller. The
 * intent supplies the template folder name, the StaticTemplate and a picto list; the adapter reads
 * mediaList and pictoList at the same index, so pictoList needs at least as many entries as there
 * are medias. Slots are filled through the gallery, either one at a time or in batch, or edited in
 * the image or video editor. onActivityResult writes each returned Picto back into pictoList by
 * result code and refreshes the list. Thumbnails of chosen items are decoded on a small thread
 * pool and applied on the handler's side.
 */
package cc.pelvavio.lovemaker.statictemplate;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cc.pelvavio.lovemaker.BaseActivity;
import cc.pelvavio.lovemaker.MyHandler;
import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.bean.Media;
import cc.pelvavio.lovemaker.bean.Picto;
import cc.pelvavio.lovemaker.bean.StaticTemplate;
import cc.pelvavio.lovemaker.utils.StorageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StaticImageActivity extends BaseActivity {
	//多选时允许的类型
	public static final int   ALLOWIMAGE= 1;
	public static final int   ALLOWVIDEO= 2;
	public static final int   ALLOWBOTH= 3;
	/**
	 * Stays -1 unless the template allows multi-selection; in that case the batch button is
	 * hidden, so this value is never sent.
	 */
	private int allowType = -1;
	private String           template;
	private ArrayList<Media> mediaList;
	private ArrayList<Picto> pictoList;
	private RecyclerView listView;
	private Button btnBatch;
	private StaticRecyclerAdapter adapter;

	/**
	 * Caps concurrent thumbnail decoding at two rows; onDestroy shuts it down.
	 */
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);//限定可用最大2个线程
	
	/**
	 * 菜单
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.static_image, menu);
		return true;
	}
	/**
	 * 菜单
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()){
		// Confirm hands the whole pictoList back under "list" with result code 200, including any
		// slots still of type -1.
		case R.id.action_ok:
			Intent intent = new Intent();
			Bundle bundle=new Bundle();
			bundle.putParcelableArrayList("list", pictoList);
			intent.putExtras(bundle);
			setResult(200,intent);
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	@Override
	protected void setContent() {
		setContentView(R.layout.activity_static_image);
	}

	@Override
	protected void initView() {
		listView = (RecyclerView) findViewById(R.id.recycler_static);
		btnBatch = (Button) findViewById(R.id.btn_batch);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}
	
	private StaticTemplate staticTemplate;
	private MyHandler handler;
	
	@Override
	protected void initData() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.static_image_title);
		handler = new MyHandler();
		template = getIntent().getStringExtra("template");
		staticTemplate = (StaticTemplate) getIntent().getSerializableExtra("staticTemplate");
		pictoList = getIntent().getParcelableArrayListExtra("list");
		// Slot i of mediaList describes the sample and the accepted types for entry i of
		// pictoList; the two lists are never resized here, only entries are replaced.
		mediaList = staticTemplate.medias;
		
		//是否允许多选
		if(staticTemplate.allowmulti){
			// Only the first media decides the batch type: an accept list of two entries allows
			// both, otherwise its first entry is compared with "image" and anything else counts as
			// video.
			Media media=mediaList.get(0);
			//如果允许两种类型的，则允许选择两种类型都选
			if(media.accept.size()==2){
				allowType = ALLOWBOTH;
			}else{//单种类型则只显示一种
				if (media.accept.get(0).equals("image")) {
					allowType = ALLOWIMAGE;
				}else{
					allowType = ALLOWVIDEO;
				}
			}
		}else{//不允许多选则隐藏该按钮
			btnBatch.setVisibility(View.GONE);
		}
		// The listener is attached even when the button is hidden; a gone view gets no clicks.
		btnBatch.setOnClickListener(buttonClickListener);

		LinearLayoutManager layoutManagerTemplate = new LinearLayoutManager(this);
		layoutManagerTemplate.setOrientation(LinearLayoutManager.VERTICAL);
		listView.setLayoutManager(layoutManagerTemplate);
		listView.setAdapter(adapter = new StaticRecyclerAdapter());
	}
	
	
	class StaticRecyclerAdapter extends RecyclerView.Adapter<StaticRecyclerAdapter.ViewHolder>{
		@Override
		public int getItemCount() {
			return mediaList.size();
		}

		@Override
		public void onBindViewHolder(final ViewHolder holder, int position) {
			// The picto is stored as the tag of the add view so the background decode can later
			// check that the row still shows this same object.
			final Picto picto = pictoList.get(position);
			holder.add.setTag(picto);
			//加载示例图
			loadLocalImage(holder.example, StorageUtil.STATICTEMPLATEDIR + template + File.separator +  mediaList.get(position).thumb);
			//加载添加，图片的编辑修改
			switch (picto.type) {
			// Type -1 marks an empty slot, which shows only the add icon and starts no decoding.
			case-1:
				holder.add.setImageResource(R.drawable.ic_join_add);
				break;
			case 0://图片
				holder.btnEdit.setText("裁切");
				Drawable drawableTop = new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_crop));
				holder.btnEdit.setCompoundDrawablesWithIntrinsicBounds(null, drawableTop, null, null);
				threadPool.submit(new Runnable() {//在线程池中获取该图片的返回bitmap
					@Override
					public void run() {
						// If the row is recycled before this finishes, the bitmap is dropped: the
						// holder's tag names the slot it shows now.
						final Bitmap bmp=getPicture(picto,size);
						handler.submitTask(new Runnable() {//提交一个runnable,改变view的用户界面
							@Override
							public void run() {
								// Identity, not equality, is checked: after the row is rebound,
								// its tag is a different Picto object, and the bitmap is dropped.
								if (holder.add.getTag() == picto) {
									holder.add.setImageBitmap(bmp);
								}
							}
						});
					}
				});
				break;
			case 1:
				holder.btnEdit.setText("剪辑");
				Drawable drawableTopVideo = new BitmapDrawable(
						BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_video_edit));
				holder.btnEdit.setCompoundDrawablesWithIntrinsicBounds(null, drawableTopVideo, null, null);
				// Same flow as the image case; getPicture is also used for the video's preview.
				threadPool.submit(new Runnable() {
					@Override
					public void run() {
						final Bitmap bmp=getPicture(picto,size);
						handler.submitTask(new Runnable() {
							@Override
							public void run() {
								if (holder.add.getTag() == picto) {
									holder.add.setImageBitmap(bmp);
								}
							}
						});
					}
				});
				break;
			default:
				break;
			}
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup parent, int itemtype) {
			View v=LayoutInflater.from(parent.getContext())
					.inflate(R.layout.list_item_static_image, parent, false);
			return new ViewHolder(v);
		}

		public  class ViewHolder extends RecyclerView.ViewHolder implements
				View.OnClickListener {
			public View view;
			public ImageView example;
			public ImageView add;
			public TextView btnEdit;

			public ViewHolder(View view) {
				super(view);
				this.view = view;
				example = (ImageView) view.findViewById(R.id.iv_example);
				add= (ImageView) view.findViewById(R.id.iv_add);
				btnEdit=(TextView) view.findViewById(R.id.btn_edit);
				add.setOnClickListener(this);
				btnEdit.setOnClickListener(this);
			}

			@Override
			public void onClick(View v) {
				Bundle bundle;
				switch (v.getId()) {
				case R.id.iv_add:
					// The row's adapter position indexes both mediaList and pictoList, so the
					// slot's own accept list decides the gallery type.
					int position = listView .getChildPosition(view);
					Media media = mediaList.get(position);
					// The same choice as for the batch button, here for one slot only.
					int allowType;
					//如果允许两种类型，则允许选择两种类型
					if (media.accept.size() == 2) {
						allowType = ALLOWBOTH;
					} else {// 单种类型则只显示一种
						if (media.accept.get(0).equals("image")) {
							allowType = ALLOWIMAGE;
						} else {
							allowType = ALLOWVIDEO;
						}
					}
					bundle = new Bundle();
					bundle.putInt("position", position);
					// A total of 1 asks the gallery for one item; the position lets the returned
					// Picto be written back to this slot.
					bundle.putInt("total", 1);
					bundle.putInt("allowType", allowType);
					startActivityForResult(bundle, StaticGalleryActivity.class, 200);
					break;
				case R.id.btn_edit:
					int p = listView .getChildPosition(view);
					media = mediaList.get(p);
					final Picto picto = pictoList.get(p);
					switch (picto.type) {
					case 0:
						//跳转到图片编辑页面
						bundle = new Bundle();
						bundle.putInt("position", p);
						bundle.putParcelable("picto", picto);
						// The mask list and template folder are sent only when the slot has at
						// least one mask; with null masks the editor hides its mask switch.
						if(media.masks!=null&&media.masks.size()>0){
							bundle.putStringArrayList("masks", media.masks);
							bundle.putString("templatePath", StorageUtil.STATICTEMPLATEDIR + template + File.separator);
						}else{
							bundle.putStringArrayList("masks", null);
						}
						startActivityForResult(bundle,StaticImageEditActivity.class, 200);
						break;
					case 1:
						//跳转到视频裁剪页面
						bundle=new Bundle();
						bundle.putInt("position", p);
						bundle.putParcelable("picto", picto);
						// The slot's length in seconds is passed as the upper limit for trimming.
						bundle.putInt("maxTime", (int) media.duration);
						startActivityForResult(bundle, StaticVideoEditActivity.class, 200);
						break;
					}
					break;
				}
			}
		}
	}
	
	/**
	 * 点击按钮事件
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Bundle bundle;
			switch (v.getId()) {

			case R.id.btn_batch://点击批量按钮
				// If no slot has type -1, nothing is left to fill and only a toast is shown.
				if(getNullPictoCount()==0){
					showToast("已添加完成");
				}else{
					bundle=new Bundle();
					// Position -1 marks a batch request, and total is the number of empty slots.
					// For example, three slots with types -1, 0 and -1 send total 2.
					bundle.putInt("position", -1);
					bundle.putInt("allowType", allowType);
					bundle.putInt("total", getNullPictoCount());
					startActivityForResult(bundle, StaticGalleryActivity.class, 200);
				}
				break;
			default:
				break;
			}
		}
	};
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A single returned item replaces its slot but keeps that slot's previous scale. For
		// example, with an old scale of 1.5 at position 2, the new picto at position 2 gets scale
		// 1.5.
		if (resultCode == 202) {// 部分图片时返回
			int position = data.getIntExtra("position", -1);
			Picto p = data.getParcelableExtra("picto");
			//在旧值中取之前的scale
			float scale = pictoList.get(position).scale;
			p.scale = scale;
			pictoList.set(position, p);
			adapter.notifyDataSetChanged();
		} else if (resultCode == 200) {// 全部达到后返回
			ArrayList<Picto> temList = data.getParcelableArrayListExtra("list");
			for (Picto picto : temList) {
				for (int i = 0; i < pictoList.size(); i++) {
					Picto p = pictoList.get(i);
					if (p.type == -1) {// 如果该元素为空,则添加
						//在旧值中取之前的scale
						float scale = pictoList.get(i).scale;
						picto.scale = scale;
						pictoList.set(i, picto);
						break;
					}
				}
			}
			adapter.notifyDataSetChanged();
		} else if (resultCode == 201) {// 剪辑图片视频时返回
			int position = data.getIntExtra("position", -1);
			Picto p = data.getParcelableExtra("picto");
			float scale = pictoList.get(position).scale;
			p.scale = scale;
			pictoList.set(position, p);
			adapter.notifyDataSetChanged();
		}
	}
		
	
	/**
	 * Counts the empty slots (type -1). It runs twice per batch click, once for the check and once
	 * for the total.
	 */
	private int getNullPictoCount() {
		int nullCount = 0;
		for (Picto picto : pictoList) {
			if (picto.type == -1) {
				nullCount++;
			}
		}
		return nullCount;
	}

	@Override
	protected void onDestroy() {
		// shutdownNow interrupts pending and running decodes so that none of them post to the
		// handler after the activity is gone.
		threadPool.shutdownNow();
		super.onDestroy();
	}
}
