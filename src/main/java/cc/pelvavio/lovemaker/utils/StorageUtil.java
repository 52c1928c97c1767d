package cc.pelvavio.lovemaker.utils;

import android.content.Context;
import android.os.Environment;

import cc.pelvavio.ccplus.PUtil;
import cc.pelvavio.lovemaker.bean.Music;
import cc.pelvavio.lovemaker.bean.Property;
import cc.pelvavio.lovemaker.bean.Template;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Where the app keeps its files. Every directory ends with "/", so a file name can be appended.
 * The paths depend on the context, so init must run before anything reads them.
 */
public class StorageUtil {

	/** internal files folder, without the trailing slash */
	public static String DATAROOTPATH;
	/** the template being previewed is unzipped here */
	public static String PREVIEWDIR;
	/** the renderer's project file, in the preview folder */
	public static String JSPATH;
	/** the serialized current draft */
	public static String DRAFTPATH;
	/** copies of the drafts of finished videos, one file a video */
	public static String DRAFTSDIR;
	/** the serialized list of videos made on this device */
	public static String LOCALVIDEOPATH;
	/** downloads land here, then move to the folders below (same volume) */
	public static String DATATEMPDIR;
	public static String TEMPLATEDIR;
	public static String MUSICDIR;
	public static String COVERDIR;
	public static String STATICTEMPLATEDIR;
	/** the finished videos, in the MeVideo folder of the external storage */
	public static String VIDEODIR;

	private static final String PROPERTYNAME = "property.json";
	/** descriptor of a static template, inside its folder */
	private static final String STATICTEMPLATENAME = "template.json";

	public static void init(Context context) {
		DATAROOTPATH = context.getFilesDir().getAbsolutePath();
		PREVIEWDIR = DATAROOTPATH + "/preview/";
		JSPATH = PREVIEWDIR + "video.json";
		DRAFTPATH = DATAROOTPATH + "/draft";
		DRAFTSDIR = DATAROOTPATH + "/drafts/";
		LOCALVIDEOPATH = DATAROOTPATH + "/localvideos";
		File external = context.getExternalFilesDir(null);
		if (external == null) {
			external = context.getFilesDir();
		}
		String root = external.getAbsolutePath();
		DATATEMPDIR = root + "/temp/";
		TEMPLATEDIR = root + "/template/";
		MUSICDIR = root + "/music/";
		COVERDIR = root + "/cover/";
		STATICTEMPLATEDIR = root + "/static/";
		VIDEODIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MeVideo/";
		for (String dir : new String[] { DATATEMPDIR, TEMPLATEDIR, MUSICDIR, COVERDIR,
				STATICTEMPLATEDIR }) {
			new File(dir).mkdirs();
		}
	}

	/**
	 * The property file lists the installed templates and music; null when it is missing.
	 */
	public static String readProperty() {
		return readText(TEMPLATEDIR + PROPERTYNAME);
	}

	public static void saveProperty(Property p) {
		FileUtil.writeJson(GsonUtil.getJson(p), TEMPLATEDIR + PROPERTYNAME);
	}

	/**
	 * Installs the templates, music and covers bundled in the assets (listed by property.json
	 * there) and writes the property file that lists them.
	 */
	public static void copyTemplate(Context context) {
		Property p = GsonUtil.getObj(readAsset(context, PROPERTYNAME), Property.class);
		if (p == null) {
			p = new Property();
		}
		if (p.templateList == null) {
			p.templateList = new ArrayList<Template>();
		}
		if (p.musicList == null) {
			p.musicList = new ArrayList<Music>();
		}
		try {
			for (Template t : p.templateList) {
				copyAsset(context, "template/" + t.templatePath, TEMPLATEDIR + t.templatePath);
				copyAsset(context, "cover/" + t.templateCover, COVERDIR + t.templateCover);
			}
			for (Music m : p.musicList) {
				copyAsset(context, "music/" + m.musicPath, MUSICDIR + m.musicPath);
				copyAsset(context, "cover/" + m.musicCover, COVERDIR + m.musicCover);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		saveProperty(p);
	}

	/**
	 * Removes the installed set of built-in templates and music, so copyTemplate installs the
	 * current one.
	 */
	public static void clearInternalTemplate() {
		new File(TEMPLATEDIR + PROPERTYNAME).delete();
	}

	public static void checkPreviewPath() {
		new File(PREVIEWDIR).mkdirs();
	}

	public static void checkVideoPath() {
		new File(VIDEODIR).mkdirs();
	}

	public static void checkStaticTemplatePath(String name) {
		new File(STATICTEMPLATEDIR + name).mkdirs();
	}

	public static String readStaticTemplate(String template) {
		return readText(STATICTEMPLATEDIR + template + File.separator + STATICTEMPLATENAME);
	}

	public static void clearStaticTemplate(String template) {
		PUtil.removeRecursive(new File(STATICTEMPLATEDIR + template));
	}

	public static void clearDraft() {
		new File(DRAFTPATH).delete();
	}

	private static String readText(String path) {
		try {
			InputStream in = new FileInputStream(path);
			return read(in);
		} catch (IOException e) {
			return null;
		}
	}

	private static String readAsset(Context context, String name) {
		try {
			return read(context.getAssets().open(name));
		} catch (IOException e) {
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PUtil.copyStream(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static void copyAsset(Context context, String name, String path) throws IOException {
		InputStream in = context.getAssets().open(name);
		OutputStream out = new FileOutputStream(path);
		try {
			PUtil.copyStream(in, out);
		} finally {
			in.close();
			out.close();
		}
	}
}
