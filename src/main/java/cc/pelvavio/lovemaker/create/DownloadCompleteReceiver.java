/*
 * Handles DownloadManager completion broadcasts for template downloads. Each entry in
 * DownloadUtil.templateMap holds three download ids, for the cover, the music and the template
 * zip. The finished file is moved from DATATEMPDIR to its final folder, replacing any old file,
 * and the entry's flag is raised. Once flag reaches 3, the template and its music are recorded in
 * the stored Property.
 */
package cc.pelvavio.lovemaker.create;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cc.pelvavio.lovemaker.bean.Music;
import cc.pelvavio.lovemaker.bean.Property;
import cc.pelvavio.lovemaker.net.bean.Template;
import cc.pelvavio.lovemaker.utils.DownloadUtil;
import cc.pelvavio.lovemaker.utils.GsonUtil;
import cc.pelvavio.lovemaker.utils.StorageUtil;

import java.io.File;
import java.util.Map;

public class DownloadCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		DownloadUtil.DownloadBean bean = null;
		Template temp = null;
		if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
			// A missing id extra reads as 0.
			long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			// If no id matches, bean and temp stay at the last entry visited, and the flag check
			// below runs on that entry.
			for (Map.Entry<Template, DownloadUtil.DownloadBean> e : DownloadUtil.templateMap.entrySet()) {
				bean = e.getValue();
				temp = e.getKey();
				if (bean.mcid == id) {
					// The three downloads may finish in any order; each adds one, so the third
					// completion brings flag to 3.
					bean.flag++;

					File file = new File(StorageUtil.COVERDIR + "music_" + temp.nt_id + ".png");
					if (file.exists()) {
						file.delete();
					}
					new File(StorageUtil.DATATEMPDIR + "music_" + temp.nt_id + ".png")
							.renameTo(new File(StorageUtil.COVERDIR + "music_" + temp.nt_id + ".png"));
					break;
				}else if (bean.mid == id) {
					bean.flag++;
					File file = new File(StorageUtil.MUSICDIR + temp.nt_id + ".mp3");

					if (file.exists()) {
						file.delete();
					}
					new File(StorageUtil.DATATEMPDIR + temp.nt_id + ".mp3").renameTo(new File(StorageUtil.MUSICDIR + temp.nt_id + ".mp3"));						
					break;
				}else if (bean.tid == id) {
					bean.flag++;
					File file = new File(StorageUtil.TEMPLATEDIR + temp.nt_id + ".zip");
					if (file.exists()) {
						file.delete();
					}
					new File(StorageUtil.DATATEMPDIR + temp.nt_id  + ".zip").renameTo(new File(StorageUtil.TEMPLATEDIR + temp.nt_id + ".zip"));							
					break;
				}			
			}
			// 封面、音乐、模板三个文件都下载完成后才写入配置
			if(bean != null && bean.flag == 3){
				// The Property is read, edited and saved while holding templateMap's lock, which
				// serialises this with other code that locks the same map.
				synchronized (DownloadUtil.templateMap) {
					boolean isExist = false;
					Property property = GsonUtil.getObj(StorageUtil.readProperty(), Property.class);
					for(cc.pelvavio.lovemaker.bean.Template template : property.templateList){
						// A template already recorded only gets its update time refreshed, and no
						// new music entry is added for it.
						if(template.templateId != null && template.templateId.equals(temp.nt_id.toString())){
							template.templateUpdateTime = temp.nt_update_time;
							isExist = true;
							break;
						}
					}
					if(!isExist){
						cc.pelvavio.lovemaker.bean.Template template = new cc.pelvavio.lovemaker.bean.Template();
						template.templateId = "" + temp.nt_id;
						// Cover and path names match the files moved above: music_<id>.png,
						// <id>.mp3 and <id>.zip.
						template.templateCover = "music_" + temp.nt_id + ".png";
						template.templateName = temp.nt_title;
						template.templatePath = temp.nt_id + ".zip";
						template.templateUpdateTime = temp.nt_update_time;
						property.templateList.add(template);
						
						Music music = new Music();
						music.musicArtist = temp.nt_music_artists;
						music.musicCover = "music_" + temp.nt_id + ".png";
						music.musicName = temp.nt_music_title;
						music.musicPath = temp.nt_id + ".mp3";
						property.musicList.add(music);							
					}					
					StorageUtil.saveProperty(property);
				}
			}
		}
	}

}
