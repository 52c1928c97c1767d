package com.qd.recorder;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the FFmpeg camera recorder, which no registry serves and which needs a camera: its
 * record button saves a clip of CLIP_SECONDS s (an MP4 whose header carries the duration and size,
 * with blank frame data) to the camera folder, adds it to the media store and closes.
 */
public class FFmpegRecorderActivity extends Activity {

	private static final int CLIP_SECONDS = 5;
	private static final int SIZE = 480;
	private static final int FRAME_BYTES = 16 * 1024;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button record = new Button(this);
		record.setText("录制");
		record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
				File clip = new File(dir, "VID_" + System.currentTimeMillis() + ".mp4");
				try {
					dir.mkdirs();
					writeClip(clip);
					ContentValues values = new ContentValues();
					values.put(MediaStore.Video.Media.DATA, clip.getAbsolutePath());
					values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
					values.put(MediaStore.Video.Media.DURATION, CLIP_SECONDS * 1000);
					values.put(MediaStore.Video.Media.SIZE, clip.length());
					values.put(MediaStore.Video.Media.DATE_ADDED, System.currentTimeMillis() / 1000);
					values.put(MediaStore.Video.Media.WIDTH, SIZE);
					values.put(MediaStore.Video.Media.HEIGHT, SIZE);
					getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
					setResult(RESULT_OK);
				} catch (Exception e) {
					e.printStackTrace();
				}
				finish();
			}
		});
		setContentView(record);
	}

	/**
	 * ftyp, then moov with the movie header (time scale 1000) and one video track header, then
	 * the frame data.
	 */
	private static void writeClip(File file) throws IOException {
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try {
			out.writeInt(20);
			out.writeBytes("ftypisom");
			out.writeInt(0);
			out.writeBytes("mp41");
			int mvhd = 108, tkhd = 92, hdlr = 33, mdia = 8 + hdlr, trak = 8 + tkhd + mdia;
			out.writeInt(8 + mvhd + trak);
			out.writeBytes("moov");
			out.writeInt(mvhd);
			out.writeBytes("mvhd");
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(0);
			out.writeInt(1000);
			out.writeInt(CLIP_SECONDS * 1000);
			out.write(new byte[mvhd - 28]);
			out.writeInt(trak);
			out.writeBytes("trak");
			out.writeInt(tkhd);
			out.writeBytes("tkhd");
			out.write(new byte[tkhd - 16]);
			out.writeInt(SIZE << 16);
			out.writeInt(SIZE << 16);
			out.writeInt(mdia);
			out.writeBytes("mdia");
			out.writeInt(hdlr);
			out.writeBytes("hdlr");
			out.writeInt(0);
			out.writeInt(0);
			out.writeBytes("vide");
			out.write(new byte[13]);
			out.writeInt(8 + FRAME_BYTES);
			out.writeBytes("mdat");
			out.write(new byte[FRAME_BYTES]);
		} finally {
			out.close();
		}
	}
}
