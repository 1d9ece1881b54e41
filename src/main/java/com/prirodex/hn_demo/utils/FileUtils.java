/*
 * Helpers for listing files on external storage, filtering them by extension and paging the
 * resulting path lists. The listing methods read one directory level with File.listFiles and
 * return null, not an empty list, when that call fails or the path is not a directory. Filtering
 * by type goes through checkFileFromPath, which turns a rejected path into an empty string that
 * the caller then skips. getSDPath returns null when no card is mounted, and getUriFromSD relies
 * on it.
 */
package com.prirodex.hn_demo.utils;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {
	/**
	 * Matched case-sensitively by checkVideoExtension, so the upper-case .MP4 needs its own entry,
	 * and other upper-case forms do not match.
	 */
	public static final String[] VIDEO_EXTENSIONS = { ".mp4", ".flv", ".avi",
			".wmv", ".rmvb", ".3gp", ".MP4", ".264", ".mkv", ".mpeg" };

	/**
	 * get files array of the given type from uri
	 * 
	 * @param uri
	 *            檔案路徑
	 * @param type
	 *            (images:圖片,video:影片,其他:全部檔案)
	 * @return
	 */
	public static ArrayList<String> getFilesFromUri(String uri, String type) {
		ArrayList<String> it = null;
		File f = new File(uri);
		File[] files = f.listFiles();

		if (null != files) {
			it = new ArrayList<String>();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (null != file) {
					// Types other than "images" and "video" leave the path unchanged, so every
					// entry is kept.
					String fileUri = checkFileFromPath(file.getPath(), type);
					if (!(fileUri.equals("")))
						it.add(file.getPath());
				}
			}
		}
		return it;
	}

	/**
	 * get files array from uri
	 * 
	 * @param uri
	 *            檔案路徑
	 * 
	 */
	public static ArrayList<String> getFilesFromUri(String uri) {
		ArrayList<String> it = null;
		File f = new File(uri);
		File[] files = f.listFiles();

		if (null != files) {
			it = new ArrayList<String>();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (null != file) {
					it.add(file.getPath());
				}
			}
		}
		return it;
	}

	/**
	 * 判斷該路徑的檔案類型是否符合需要搜尋的檔案
	 * 
	 * @param uri
	 * @param fileType
	 * @return
	 */
	private static String checkFileFromPath(String uri, String fileType) {
		if (fileType.equals("images")) {
			if (!checkImageFile(uri))
				uri = "";
		} else if (fileType.equals("video")) {
			if (!checkVideoExtension(uri))
				uri = "";
		}
		return uri;
	}

	/**
	 * check image file valid
	 * 
	 * @param fName
	 * @return
	 */
	public static boolean checkImageFile(String fName) {
		// The extension is the text after the last dot, lower-cased. With no dot, lastIndexOf
		// gives -1 and the whole path is compared; for example, "/sdcard/A.JPG" yields "jpg" and
		// passes.
		boolean re = true;

		// get file extension
		String end = fName.substring(fName.lastIndexOf(".") + 1, fName.length())
				.toLowerCase();

		// get useable file
		if (end.equals("jpg") || end.equals("gif") || end.equals("png")
				|| end.equals("jpeg") || end.equals("bmp")) {
			re = true;
		} else {
			re = false;
		}

		return re;
	}

	public static boolean checkVideoExtension(String uri) {
		String[] exts = VIDEO_EXTENSIONS;
		File file = new File(uri);
		String fName = file.getName();
		for (int i = 0; i < exts.length; i++) {
			// The index must be above 0, so the extension may sit anywhere after the first
			// character: "clip.mp4" matches at 4, but a name that begins with ".mp4" does not.
			if ((fName.indexOf(exts[i])) > 0)
				return true;
		}
		return false;
	}

	/*
	 * get path from sdcard
	 */
	public static List<String> getUriFromSD() {
		List<String> uris = null;
		String SDPath = getSDPath();
		if (SDPath != null) {
			uris = new ArrayList<String>();

			File image = new File(SDPath + "/nvcam/images");
			if (!image.exists()) {
				image.mkdir();
			}
			// The path is added whether or not mkdir succeeded.
			uris.add(getSDPath() + "/nvcam/images");
		}
		return uris;
	}

	// SDCard path, null when no SD card is mounted
	public static String getSDPath() {
		File sdDir = null;
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			sdDir = Environment.getExternalStorageDirectory(); // get root path
		}
		return sdDir == null ? null : sdDir.toString();
	}

	/*
	 * show paging content
	 */
	public static List<String> getPageContent(int pageNow, List<String> src) {
		List<String> list = null;
		if (pageNow > 0) {
			list = new ArrayList<String>();

			// items per page
			int an = 9;
			// Pages are 1-based with 9 items each. Page 2 starts at index 9 and ends at 17, or at
			// the last index when the list is shorter, so with 12 items it returns indices 9 to
			// 11. A page past the end leaves start above end and yields an empty list, and a
			// pageNow of 0 or below returns null.
			int myStartExclude = (pageNow * an - an);
			int myEndExclude = (myStartExclude + an - 1);

			int start = myStartExclude;
			int end = (src.size() > (myStartExclude + an)) ? myEndExclude : src
					.size() - 1;
			for (int i = start; i <= end; i++) {
				String temp = src.get(i);
				list.add(temp);
			}

		}
		return list;
	}

	public static String getFileNameFromUrl(String url) {
		String fileName = null;

		if (url != null && !url.equals("")) {
			String[] sp = url.split("/");
			// String.split drops trailing empty strings, so "a/b.jpg" gives "b.jpg" and "a/b/"
			// gives "b".
			fileName = sp[(sp.length - 1)];
		}

		return fileName;
	}

	/**
	 * get Directory array from uri
	 * 
	 * @param uri
	 *            檔案路徑
	 * 
	 */
	public static ArrayList<String> getDirectoryFromUri(String uri) {
		ArrayList<String> it = null;
		File f = new File(uri);
		File[] files = f.listFiles();

		if (null != files) {
			it = new ArrayList<String>();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					it.add(file.getPath());
				}
			}
		}
		return it;
	}
}
