/*
 * Shows render, upload or download progress in a non-cancelable dialog with a close button.
 * onCreate picks the hint text: a non-null name gives the download message with that name,
 * otherwise isCreate picks the generation or the upload message. The close button calls the
 * OnCloseListener, if one is set, and then dismisses the dialog.
 */
package cc.pelvavio.lovemaker.create;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cc.pelvavio.lovemaker.R;
import cc.pelvavio.lovemaker.widget.CircularProgressBar;

public class CreateDialog extends Dialog implements View.OnClickListener {
	private CircularProgressBar progressBar;
	private TextView textHint;
	private ImageButton btnClose;
	private OnCloseListener listener;
	private boolean isCreate = true;
	private String name = null;
	
	public CreateDialog(Context context, String name) {
		super(context, R.style.BaseDialog);
		this.name = name;
	}
	
	public CreateDialog(Context context, boolean isCreate) {
		super(context, R.style.BaseDialog);
		this.isCreate = isCreate;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_create);
		setCancelable(false);
		progressBar = (CircularProgressBar) findViewById(R.id.progressbar);
		textHint = (TextView) findViewById(R.id.tv_hint);
		btnClose = (ImageButton) findViewById(R.id.btn_close);
		btnClose.setOnClickListener(this);
		if( name == null ){
			if(isCreate){
				textHint.setText("高清生成中...");
			}else{
				textHint.setText(" 努力上传中...");
			}
		} else {
			textHint.setText(name + "正在努力下载中...");
		}
	}
	
	/**
	 * Uses views bound in onCreate, so call it only after the dialog has been shown; 45 appears as
	 * "45%".
	 */
	public void setProgress(int progress){
		progressBar.setProgress(progress);
		progressBar.setTitle(progress + "%");
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onClose();
		}
		dismiss();
	}
	
	public interface OnCloseListener {
		void onClose();
	}
	
	public void setOnCloseListener(OnCloseListener listener) {
		this.listener = listener;
	}

}
