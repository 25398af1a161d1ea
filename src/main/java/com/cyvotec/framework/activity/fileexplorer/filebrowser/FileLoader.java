/*
 * Reads one directory into FileItem records, filters them by extension and hidden names, then
 * sorts folders and files separately and joins the two groups into one list. loadFiles returns an
 * empty list when the path cannot be read or listed. sortType chooses the comparators and whether
 * folders or files come first. typeFilterMode decides which file extensions pass, and folders are
 * never subject to that filter.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileLoader {

	public static ArrayList<FileItem> loadFiles(String path, int sortType, int typeFilterMode, boolean showHiddenMode) {

		File currentFile = new File(path);
		ArrayList<FileItem> list = new ArrayList<FileItem>();
		ArrayList<FileItem> dirList = new ArrayList<FileItem>();
		ArrayList<FileItem> fileList = new ArrayList<FileItem>();

		String fileExtension = null;
		// A path that cannot be read skips all work and returns the empty list.
		if (currentFile.canRead())	{

			File [] files = currentFile.listFiles();
			// listFiles returns null for a non-directory or on an I/O error, which gives an empty
			// result.
			if (files == null) {
				return list;
			}

			for ( int i=0; i < files.length; i++ )	{

				// Mode 1 keeps every file. Modes 2 to 6 keep only files with a matching extension.
				// Any other mode keeps no files, only folders.
				if (typeFilterMode != 1) {
					// 디렉토리와 파일 타입을 필터링함
					if(files[i].isDirectory() == false) {

						String strPath = files[i].getName();
						try {
							// The extension keeps its dot, e.g. report.XLSX gives .XLSX. With no
							// dot, lastIndexOf returns -1 and substring throws, so the extension
							// becomes empty and matches nothing.
							fileExtension = strPath.substring(strPath.lastIndexOf("."), strPath.length());
						} catch(IndexOutOfBoundsException e) {
							fileExtension = "";
						}

						Log.d("FileLoader", "<<< ext : " + fileExtension );

						boolean fileMatch = false;
						// 텍스트 파일 타입
						if(typeFilterMode == 2) {
							// The match ignores case, so .TXT passes mode 2 as well.
							if(fileExtension.equalsIgnoreCase(".txt")) {
								fileMatch = true;
							}
						}
						// 엑셀 파일 타입
						else if(typeFilterMode == 3) {
							if(fileExtension.equalsIgnoreCase(".xls") ||
									fileExtension.equalsIgnoreCase(".xlsx")) {
								fileMatch = true;
							}
						}
						// 파워포인트 파일 타입
						else if(typeFilterMode == 4) {
							if(fileExtension.equalsIgnoreCase(".ppt") ||
									fileExtension.equalsIgnoreCase(".pptx")) {
								fileMatch = true;
							}
						}
						// PDF 파일 타입
						else if(typeFilterMode == 5) {
							if(fileExtension.equalsIgnoreCase(".pdf")) {
								fileMatch = true;
							}
						}
						// 한글문서 파일 타입
						else if(typeFilterMode == 6) {
							if(fileExtension.equalsIgnoreCase(".hwp")) {
								fileMatch = true;
							}
						}

						if(!fileMatch) {
							continue;
						}
					}
				}

				FileItem fileItem = new FileItem();
				fileItem.directory = files[i].isDirectory();
				fileItem.size = files[i].length();
				fileItem.name = files[i].getName();
				fileItem.path = files[i].getPath();
				fileItem.selected = false;
				fileItem.name.toString().startsWith(".");
				fileItem.lastModified = files[i].lastModified();
				Log.d("FileLoader", "<<< path : " + files[i].getPath() );

				// Names starting with a dot are dropped unless showHiddenMode is true, and this
				// applies to folders too.
				if (files[i].getName().toString().startsWith(".") && (showHiddenMode == false)) {continue; }

				if (files[i].isDirectory())	{
					dirList.add(fileItem);
				} else {
					fileList.add(fileItem);
				}
			}

			// Odd sort types put folders before files and even types put files first. Unknown
			// values behave like type 1.
			switch (sortType) {
				case 1: {
					Collections.sort(dirList, new NameAscComparator());
					Collections.sort(fileList, new NameAscComparator());
					appendLists(list, dirList, fileList);
					break;
				}
				case 2: {
					Collections.sort(dirList, new NameDescComparator());
					Collections.sort(fileList, new NameDescComparator());
					appendLists(list, fileList, dirList);
					break;
				}
				case 3: {
					Collections.sort(dirList, new NameAscComparator());
					Collections.sort(fileList, new SizeAscComparator());
					appendLists(list, dirList, fileList);
					break;
				}
				case 4: {
					Collections.sort(dirList, new NameAscComparator());
					Collections.sort(fileList, new SizeDescComparator());
					appendLists(list, fileList, dirList);
					break;
				}
				case 5: {
					Collections.sort(dirList, new NameAscComparator());
					// ExtensionDescComparator compares the left extension to the right one, so
					// files run a to z by extension, e.g. doc before txt.
					Collections.sort(fileList, new ExtensionDescComparator());
					appendLists(list, dirList, fileList);
					break;
				}
				case 6: {
					Collections.sort(dirList, new NameDescComparator());
					Collections.sort(fileList, new ExtensionComparator());
					appendLists(list, fileList, dirList);
					break;
				}
				case 7: {
					Collections.sort(dirList, new DateAscComparator());
					Collections.sort(fileList, new DateAscComparator());
					appendLists(list, dirList, fileList);
					break;
				}
				case 8: {
					Collections.sort(dirList, new DateDescComparator());
					Collections.sort(fileList, new DateDescComparator());
					appendLists(list, fileList, dirList);
					break;
				}
				default: {
					Collections.sort(dirList, new NameAscComparator());
					Collections.sort(fileList, new NameAscComparator());
					appendLists(list, dirList, fileList);
					break;
				}
			}
		}

		return list;
	}
	
	/**
	 * Copies each source list into container in the order given, which is how the sort type
	 * decides which group leads.
	 */
	private static void appendLists(ArrayList<FileItem> container, ArrayList<FileItem>... sources) {
		if (sources.length == 0) {
			return;
		}

		for (int i = 0; i < sources.length; i++) {
			for (int j = 0; j < sources[i].size(); j++) {
				container.add(sources[i].get(j));
			}
		}
	}

	static class NameAscComparator implements Comparator {
		
		@Override 
		public int compare(Object lhs, Object rhs) {
			FileItem lhs_fileItem = (FileItem) lhs;
			FileItem rhs_fileItem = (FileItem) rhs;
			// String.compareTo is case-sensitive, so a name such as Zeta sorts before alpha
			// because uppercase letters have lower codes.
			return lhs_fileItem.name.compareTo(rhs_fileItem.name);
		}
	}
	
	static class NameDescComparator implements Comparator {
		
		@Override 
		public int compare(Object lhs, Object rhs) {
			FileItem lhs_fileItem = (FileItem) lhs;
			FileItem rhs_fileItem = (FileItem) rhs;			
			return rhs_fileItem.name.compareTo(lhs_fileItem.name);
		}
	}
	
	static class SizeAscComparator implements Comparator {
		
		@Override 
		public int compare(Object lhs, Object rhs) {
			FileItem lhs_fileItem = (FileItem) lhs;
			FileItem rhs_fileItem = (FileItem) rhs;			
			long sz1 = lhs_fileItem.size;
			long sz2 = rhs_fileItem.size;
            // Explicit comparison avoids the overflow that could come from subtracting two long
            // sizes and casting the result to int.
            return sz1 < sz2 ? -1 : sz1 > sz2 ? 1 : 0;
		}
	}
	
	static class SizeDescComparator implements Comparator {
		
		@Override 
		public int compare(Object lhs, Object rhs) {
			FileItem lhs_fileItem = (FileItem) lhs;
			FileItem rhs_fileItem = (FileItem) rhs;						
			// Swapping the operands reverses the order, so larger files come first.
			long sz1 = rhs_fileItem.size;
			long sz2 = lhs_fileItem.size;
            return sz1 < sz2 ? -1 : sz1 > sz2 ? 1 : 0;
		}
	}
	
	static class ExtensionComparator implements Comparator {
		
		@Override 
		public int compare(Object lhs, Object rhs) {
			FileItem lhs_fileItem = (FileItem) lhs;
			FileItem rhs_fileItem = (FileItem) rhs;								
			String fn1 = rhs_fileItem.name;
			String fn2 = lhs_fileItem.name;
			String ext1, ext2;
			boolean dir1 = rhs_fileItem.directory;
    		boolean dir2 = lhs_fileItem.directory;
    	
			try {
    			// ext1 comes from the left item, so extensions still sort in ascending order. A
    			// name with no dot uses the whole name, e.g. README gives readme.
    			ext1 = fn2.substring(fn2.lastIndexOf(".") + 1, fn2.length()).toLowerCase();
    			ext2 = fn1.substring(fn1.lastIndexOf(".") + 1, fn1.length()).toLowerCase();
			} catch(IndexOutOfBoundsException e) {
				return 0;
			}
    		int res = ext1.compareTo(ext2);  		
    		if (res == 0) {
    			// Equal extensions fall back to a case-insensitive compare of the right name
    			// against the left, so ties run in descending name order.
    			res = fn1.toLowerCase().compareTo(fn2.toLowerCase());
    		} else {
    			if (dir1 && !dir2) {
    				res = -1;
    			} else if (!dir1 && dir2) {
    				res = 1;
    			} else {
	    			// When extensions differ, a dot-named item sorts after a plain one and
	    			// overrides the extension order. The folder checks above matter only when
	    			// folders are in the list.
	    			if (fn1.startsWith(".") && !fn2.startsWith(".")) {
    					res = -1;
    				} else if (!fn1.startsWith(".") && fn2.startsWith(".")) {
    					res = 1;
    				}
    			}
    		}
    		
    		return res;
		}
	}
	
	static class ExtensionDescComparator implements Comparator {
		
		@Override 
		public int compare(Object lhs, Object rhs) {
			FileItem lhs_fileItem = (FileItem) lhs;
			FileItem rhs_fileItem = (FileItem) rhs;								
			String fn1 = lhs_fileItem.name;
			String fn2 = rhs_fileItem.name;
			String ext1, ext2;			
			boolean dir1 = lhs_fileItem.directory;
    		boolean dir2 = rhs_fileItem.directory;
    		
			try {
    			ext1 = fn1.substring(fn1.lastIndexOf(".") + 1, fn1.length()).toLowerCase();
    			ext2 = fn2.substring(fn2.lastIndexOf(".") + 1, fn2.length()).toLowerCase();
			} catch(IndexOutOfBoundsException e) {
				return 0;
			}
			
    		int res = ext1.compareTo(ext2);
    		if (res == 0) {
    			// Equal extensions break ties by case-insensitive name in ascending order.
    			res = fn1.toLowerCase().compareTo(fn2.toLowerCase());
    		} else {
    			if (dir1 && !dir2) {
    				res = -1;
    			} else if (!dir1 && dir2) {
    				res = 1;
    			} else {
	    			// When extensions differ, a dot-named item sorts before a plain one here, the
	    			// reverse of ExtensionComparator.
	    			if (fn1.startsWith(".") && !fn2.startsWith(".")) {
    					res = -1;
    				} else if (!fn1.startsWith(".") && fn2.startsWith(".")) {
    					res = 1;
    				}
    			}
    		}
    		
    		return res;
		}
	}
	
	static class DateAscComparator implements Comparator {
		
		@Override 
		public int compare(Object lhs, Object rhs) {
			FileItem lhs_fileItem = (FileItem) lhs;
			FileItem rhs_fileItem = (FileItem) rhs;					
			long date1 = lhs_fileItem.lastModified;
			long date2 = rhs_fileItem.lastModified;
            // lastModified is in epoch milliseconds, so older items come first.
            return date1 < date2 ? -1 : date1 > date2 ? 1 : 0;
		}
	}
	
	static class DateDescComparator implements Comparator {
		
		@Override 
		public int compare(Object lhs, Object rhs) {
			FileItem lhs_fileItem = (FileItem) lhs;
			FileItem rhs_fileItem = (FileItem) rhs;		
			// Swapping the operands puts the newest items first.
			long date1 = rhs_fileItem.lastModified;
			long date2 = lhs_fileItem.lastModified;
            return date1 < date2 ? -1 : date1 > date2 ? 1 : 0;
		}
	}
}
