/*
 * Static helpers for video work: grabbing a frame with MediaMetadataRetriever, abbreviating counts
 * for display, formatting dates, and running an ffmpeg binary copied from the app's assets.
 * initFFmpeg has to run first, because it sets the shared ffmpegBinFile that cutVideo and
 * getVideoSize read. exec runs one command, reads stderr on a separate thread and stdout on the
 * caller's thread, then throws when the exit code is not zero. cutVideo chains two exec calls. The
 * first writes the source's metadata to a text file, and the second trims the video and passes
 * that file in as a second input.
 */
package cc.pelvavio.lovemaker.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class VideoUtil {

	/**
	 * Set by initFFmpeg and null until then, so cutVideo and getVideoSize throw a
	 * NullPointerException if they are called before it.
	 */
	private static File ffmpegBinFile;
	
	/**
	 * 提取视频帧图片
	 * @param time 时间点(毫秒)
	 * @param path 视频路径
	 * @return
	 */
	public static Bitmap getBitmapsFromVideo(int time, String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			// time is in milliseconds but getFrameAtTime takes microseconds. The 1000L makes the
			// product a long, so times past about 35 minutes do not overflow int.
			// OPTION_CLOSEST_SYNC returns the sync frame nearest that time, so the frame can land
			// slightly before or after it.
			return retriever.getFrameAtTime(time * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
		} finally {
			try {
				// Released in finally, so the retriever is freed even when setDataSource or the
				// frame grab throws.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 转换计数
	 * @param count
	 * @return
	 */
	public static String convertCount(int count) {
		int t = 10000;
		int pre;
		String postStr = null, str;

		// Counts below 10000, negatives included, come back as plain digits.
		if (count < t) {
			str = count + "";
		} else {
			pre = count / t;

			// Each further level divides by ten more until one leading digit is left, and the
			// suffix pads zeros to keep its place value. For 250000, the first level gives 25 and
			// the second gives 2, so the result is "20万+". Every later digit is dropped, so the
			// shown value rounds down.
			if (pre <= 9) {
				postStr = "万";
			} else {
				pre = count / 10 / t;

				if (pre <= 9) {
					postStr = "0万";
				} else {
					pre = count / 100 / t;

					if (pre <= 9) {
						postStr = "00万";
					} else {
						pre = count / 1000 / t;

						if (pre <= 9) {
							postStr = "000万";
						} else {
							// Counts from 100000000 up to 999999999 show one digit of 亿; for
							// example 300000000 gives "3亿+".
							pre = count / 10000 / t;
							if (pre <= 9) {
								postStr = "亿";
							}
						}
					}
				}
			}
			str = pre + postStr + "+";
		}

		return str;
	}
	
	public static String getShowCount(int count) {
		String s = "";
		int pre,post;
		if(count < 1000){
			s = count + "";
		} else if (1000 <= count && count < 10000) {
			// One decimal is kept by truncation: 1234 gives pre 1 and post 2, so "1.2k", while
			// 1050 gives post 0 and just "1k". Counts below 1000 show as they are.
			pre = count / 1000;
			post = (count - pre * 1000) / 100;
			if(post != 0){
				s = pre + "." + post + "k";
			} else {
				s = pre + "k";
			}
		} else if (10000 <= count  && count < 100000) {
			// The same scheme in units of 10000, so 56789 gives "5.6w"; from 100000 up every count
			// shows "10w+".
			pre = count / 10000;
			post = (count - pre * 10000) / 1000;
			if(post != 0){
				s = pre + "." + post + "w";
			} else {
				s = pre + "w";
			}
		} else {
			s = "10w+";
		}
		
		return s;
	}
	
	/**
	 * 获取日期
	 * @param date
	 * @return
	 */
	public static String dateToday(Date date) {

		// The single d leaves days unpadded, so the third part after splitting on "-" has one or
		// two digits.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-d", Locale.CHINA);

		String str = format.format(date);

		String day = str.split("-")[2] + "日";
		// A one-digit day such as "5日" has length 2 and gets two leading spaces; two-digit days
		// are returned unchanged.
		if (day.length() == 2) {
			day = "  " + day;
		}
		return day;
	}
	public static String dateToString(Date date) {
		
		// The month is padded to two digits but the day is not, and formatting uses the device's
		// default time zone.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-d", Locale.CHINA);
		
		String str = format.format(date);
		
		return str;
	}

	public static void initFFmpeg(Context ctx) throws IOException {
        // getDir with mode 0 returns a private directory under the app's data and creates it when
        // it is absent.
        ffmpegBinFile = new File(ctx.getDir("bin",0), "ffmpeg");
        // The binary is copied from assets until a copy is complete, which alone is marked
        // executable; a partial one from an interrupted copy is copied over.
        if (!ffmpegBinFile.canExecute()) {
            InputStream inStream = ctx.getAssets().open("ffmpeg");
            try {
                OutputStream outStream = new FileOutputStream(ffmpegBinFile);
                try {
                    byte[] buffer = new byte[1000];
                    int len;
                    // read returns -1 at end of stream, which ends the loop, and each chunk is
                    // written only as far as it was filled.
                    while ((len = inStream.read(buffer)) > 0)
                        outStream.write(buffer, 0, len);
                } finally {
                    outStream.close();
                }
            } finally {
                inStream.close();
            }
            ffmpegBinFile.setExecutable(true);
        }
    }
    public static void exec(String... cmd) throws Exception {
        // Passing an array runs the program without a shell, so each element arrives as one
        // argument and paths need no quoting.
        final Process p = Runtime.getRuntime().exec(cmd);
        // stderr is drained on its own thread while stdout is read here. If only one stream were
        // read, the other's pipe could fill up and stall ffmpeg.
        new Thread() {
            @Override
            public void run() {
                byte[] buff = new byte[500];
                InputStream istream = p.getErrorStream();
                try {
                    int len;
                    while ((len = istream.read(buff)) > 0) {
                        System.err.println(new String(buff, 0, len));

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            };
        }.start();
        try {
            InputStream istream = p.getInputStream();
            byte[] buff = new byte[500];
            int len;
            // Output is echoed in raw chunks decoded with the default charset, so one line can be
            // split across several prints.
            while ((len = istream.read(buff)) > 0) {
                System.out.println(new String(buff, 0, len));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A non-zero exit code is thrown, so callers such as cutVideo do not go on with a missing
        // or broken output.
        int c = p.waitFor();
        if (c != 0)
            throw new IOException("FFmpeg ended with code " + c);
    }
    public static File cutVideo(File video, File outputDir,int start,int length) throws Exception{
        // The names carry start and length, so different cuts of one file do not collide;
        // repeating the same cut overwrites the old file through -y.
        File outputFile = new File(outputDir, "_cut_"+start+"_"+length+"_"+ video.getName());
        File metaFile = new File(outputDir, "_cut_"+start+"_"+length+"_"+ video.getName()+"_meta.txt");
        // First pass: dumps the source's metadata to metaFile in ffmetadata format.
        exec(
                ffmpegBinFile.getAbsolutePath(),
                "-i", video.getAbsolutePath(),
                "-f", "ffmetadata",
                "-y", metaFile.getAbsolutePath()
        );
        // Second pass: -ss before -i seeks within the input, and milliseconds are scaled to
        // seconds, so a start of 1500 becomes about 1.5. The -f ffmetadata applies to the next -i,
        // which is the metadata file. Both streams are copied without re-encoding.
        exec(
                ffmpegBinFile.getAbsolutePath(),
                "-ss", "" + start*0.001,
                "-i", video.getAbsolutePath(),
                "-f", "ffmetadata",
                "-i", metaFile.getAbsolutePath(),
                "-c:v", "copy", "-c:a", "copy", "-y",
                "-t", ""+length*0.001,
                outputFile.getAbsolutePath()
        );
        // Reached only when both passes succeed; if either one throws, the metadata file stays in
        // outputDir.
        metaFile.delete();
        return outputFile;
    }

    public static int[] getVideoSize(File video)throws Exception{
        int x =0;
        int y =0;
        Process p = Runtime.getRuntime().exec(new String[]{ffmpegBinFile.getAbsolutePath(), "-i", video.getAbsolutePath()});
        InputStream in = p.getErrorStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String line=null;
        // Running ffmpeg with only -i prints stream info to stderr; the first line mentioning a
        // video stream that contains a "WIDTHxHEIGHT" pair followed by a comma, or by a space
        // before its aspect ratio, supplies the size.
        Pattern pattern = Pattern.compile("video.*?([0-9]+)x([0-9]+)[, ]",Pattern.CASE_INSENSITIVE);
        // Lines are read until the first match, and with no match the result stays {0, 0}. A line
        // like "Stream #0:0: Video: h264, yuv420p, 1280x720, 30 fps" gives {1280, 720}, width
        // first.
        while ((line = reader.readLine()) != null) {
            Matcher m = pattern.matcher(line);
            if (!m.find()) {
                continue;
            }
            System.out.println(line);
            x = Integer.parseInt(m.group(1));
            y = Integer.parseInt(m.group(2));
            break;
        }
        return new int[] {x, y};
    }
}
