/*
 * Lets the user browse device storage in a list or grid and tick up to maxSelectCount files, then
 * returns their paths to the caller. onCreate reads the language, start directory, project home
 * and limit from the launching Intent, wires both views and calls openDirectory. openDirectory
 * loads FileItems through FileLoader with the current sort and type filter, swaps in a fresh
 * adapter, and rebuilds the path buttons and bottom bar. Checkbox clicks set each FileItem's
 * selected flag and rebuild selectedPaths from those flags. While any path is selected, item taps
 * are ignored and any key press or the parent button clears the selection instead of navigating.
 * Scroll positions are remembered per directory path and restored after each navigation.
 */
package com.cyvotec.framework.activity.fileexplorer.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.honorscredit.groupware.R;

import mime.MimeTypeUtil;
import dialog.OptionDialog;
import option.OptionItem;
import app.util2.FileUtil;
import app.util2.LanguageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

/**
 * Main UI for the file list application.
 */
public class NAFileExplorerActivity extends ListActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Both views live in the layout at once; only the one matching viewMode is made visible by
	 * openDirectory.
	 */
	private ListView listView = null;
	private GridView gridView = null;
	private LinearLayout pathButtonsLayout;
	/**
	 * 0 shows listView and any other value shows gridView; the view-mode button toggles it between
	 * 0 and 1.
	 */
	private int viewMode;

	private String currentDir = null; // 현재 보여지는 디렉토리의 경로
	/**
	 * Filled from File.getParent, so it is null when currentDir is "/"; both navigation paths that
	 * use it skip the move at "/".
	 */
	private String parentDir = null; // 상단 ↑ 버튼을 눌렀을 때 이동할 상위 디렉토리의 경로
	/**
	 * Falls back to externalStoragePath in onCreate when the Intent has no "projectHomeDir", so it
	 * is non-null once onCreate has run.
	 */
	String projectHomeDir = null; // 프로젝트 홈 디렉토리
	/**
	 * Read once when the class loads; storageRoot and the fixed shortcut folders below all derive
	 * from it.
	 */
	private static final String externalStoragePath = Environment.getExternalStorageDirectory().getPath();
	static final String storageRoot = externalStoragePath;
	static final String musicDir = storageRoot + "/Music";
	static final String dcimDir = storageRoot + "/DCIM";
	static final String bluetoothDir = storageRoot + "/Bluetooth";
	static final String downloadDir = storageRoot + "/Download";

	private String secretKeySource = "[B@50607"; // 암호화를 위한 key 값
	private byte[] secretKeyBytes = null; // secretKeySource에서 얻은 key 바이트
	private boolean checkable = true; // 화면에 체크박스를 보여줄 것인가 여부
	/**
	 * Restored from the saved Bundle under "mylist:star_states", otherwise created as 1000 false
	 * entries, and written back in onSaveInstanceState.
	 */
	private boolean[] starStates = null;

	/**
	 * Always rebuilt from the selected flags in fileItems by collectSelectedPaths, cleared by
	 * openDirectory, and handed back as the "filenames" result.
	 */
	private ArrayList<String> selectedPaths = new ArrayList<String>(); // 체크된 항목들의 파일 경로를 저장하는
																		// 변수
	ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
	/**
	 * Maps a directory path to the first visible item position last seen there, so returning to a
	 * folder reopens it near the same place.
	 */
	HashMap<String, Integer> scrollPositions = new HashMap<String, Integer>();
	/**
	 * sortMode runs 1 to 8 in ascending/descending pairs for name, size, type and date;
	 * typeFilterMode and gotoFolderMode run 1 to 6, matching the option ids in the popup menus.
	 */
	int sortMode, typeFilterMode, gotoFolderMode;
	/**
	 * Overwritten in onCreate from the "maxSelectCount" Intent extra, which also defaults to 10.
	 */
	int maxSelectCount = 10; // 기본값 10개

	private ItemClickListener itemClickListener;
	private ItemLongClickListener itemLongClickListener;
	/**
	 * One shared instance is attached to every adapter openDirectory creates.
	 */
	CheckboxClickListener checkboxListener = new CheckboxClickListener();
	/**
	 * Kept so a second over-limit warning is not stacked on one that is still showing.
	 */
	protected AlertDialog warningDialog = null;

	public NAFileExplorerActivity() {
		super();
		new HashMap<>();
	}


	// ListView의 어댑터를 획득하여 변경사항 알림에 의해 강제로 다시 불러오는 메소드 (체크박스 클릭 등의 이벤트에서 호출)
	private void refreshAdapter() {
		// Assumes openDirectory has installed the adapter class that matches the current viewMode.
		if (viewMode == 0) {
			((ListFileAdapter) listView.getAdapter()).notifyDataSetChanged();
		} else {
			((GridFileAdapter) gridView.getAdapter()).notifyDataSetChanged();
		}
	}

	// 첨부파일로 선택된 항목경로를 비우고, 현재 디렉토리의 fileItems 선택 상태를 모두 해제하는 메소드
	private void clearSelection() {
		// 체크박스 해제
		selectedPaths.clear();
		// Only flags in the current directory are reset; callers must refresh the adapter
		// afterwards so the checkboxes redraw unticked.
		for (int i = 0; i < this.fileItems.size(); i++) {
			FileItem fileItem = this.fileItems.get(i);
			fileItem.selected = false;
		}
	}

	// scrollPositions에 해당 dir의 스크롤 위치가 기록되어 있으면 그 위치로 이동
	private void restoreScrollPosition(String selectedDir) {
		// Nothing to restore for an empty listing, a null path or a folder that was never
		// recorded.
		if (this.fileItems.size() == 0
				|| selectedDir == null
				|| scrollPositions.isEmpty()
				|| !scrollPositions.containsKey(selectedDir))
			return;

		// The saved position is applied to both views, each only if it is in range, so it survives
		// a view-mode switch; for example position 25 is skipped by a view holding 20 items.
		int position = scrollPositions.get(selectedDir);

		if (position < listView.getCount()) {
			listView.setSelectionFromTop(position, 0);
		}

		if (position < gridView.getCount()) {
			gridView.setSelection(position);
		}
	}

	/**
	 * Records the first visible position of whichever view viewMode makes active; called on touch
	 * release and just before an entry is opened.
	 */
	static void saveScrollPosition(NAFileExplorerActivity activity, String selectedDir) {
		if (activity.fileItems.size() == 0 || selectedDir == null)
			return;

		// The empty-listing guard above matters because an empty folder installs no new adapter,
		// so the view may still show the previous folder's items.
		int position;
		if (activity.viewMode == 0) {
			position = activity.listView.getFirstVisiblePosition();
			activity.scrollPositions.put(selectedDir, position);
		} else {
			position = activity.gridView.getFirstVisiblePosition();
			activity.scrollPositions.put(selectedDir, position);
		}
	}

	/**
	 * Builds a content URI through FileProvider with authority packageName + ".provider" from
	 * Android N upward, and a file URI below that; any exception, such as a file outside the
	 * provider's configured paths, yields null.
	 */
	private Uri getFileUri(File file) {
		Uri fileUri = null;
		Log.d("NAFileExplorerActivity", "getFileUri()");
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				fileUri = FileProvider.getUriForFile(NAFileExplorerActivity.this, this.getPackageName() + ".provider", file);
			} else {
				fileUri = Uri.fromFile(file);
			}

			Log.d("NAFileExplorerActivity", ">>> fileUri = " + fileUri);
			return fileUri;
		} catch (Exception e) {
			Log.d("NAFileExplorerActivity", ">>> e = " + e.toString());
			return null;
		}
	}

	// 상단의 path 버튼들을 루트 디렉토리부터 현재 디렉토리까지를 만드는 메소드
	private void updatePathButtons(){
		// Nothing to draw until openDirectory has set a directory.
		if (currentDir == null)
			return;


		final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.scroll_text);

		File file = new File(currentDir);
		String fullPath = file.getAbsolutePath();
		// For example "/storage/emulated/0/Download" splits into "", "storage", "emulated", "0",
		// "Download"; the empty first element is why the loop below starts at 1.
		String[] path = fullPath.split("/"); // 전체 경로를 "/" 단위로 잘라 배열로 만들어낸다.
		// The crumbs are rebuilt from scratch on every call, so old buttons must go first.
		pathButtonsLayout.removeAllViews();
	    pathButtonsLayout.setGravity(Gravity.CENTER_VERTICAL);
		// The home button opens the filesystem root "/", not the storage root.
		findViewById(R.id.btn_home_dir).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openDirectory("/"); // home directory로 이동한다.
				restoreScrollPosition(currentDir);
			}
		});

		findViewById(R.id.btn_parent_dir).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// 선택된 첨부항목이 있을 경우, 그 선택된 항목들을 해제
				if (selectedPaths.size() > 0) {
					clearSelection();
					refreshAdapter();
					updateSelectionButtons();
					return;
				}
			
				// At "/" parentDir is null, so navigation is skipped there.
				if (!currentDir.equals("/")) {
					openDirectory(parentDir);
					restoreScrollPosition(currentDir);
				}
			}

		});
		// Adds a leading separator before the first crumb.
		if(path.length > 1){
			// 경로 구분용 이미지를 생성한다.
			FrameLayout fl1 = new FrameLayout(this);
			fl1.setBackgroundResource(R.drawable.ic_list_more);
			// 레이아웃 속성을 설정한다. 파라미터는 레이아웃의 넓이와 높이를 나타낸다.
			fl1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
			pathButtonsLayout.addView(fl1);
		}
		String currPath = "";
		// currPath grows one segment per pass: "/storage", then "/storage/emulated", and so on, so
		// each crumb opens its own prefix.
		for (int i = 1; i < path.length; i++) { // 처음 path는 제외하고 비교
			currPath += "/";
			// 전체 경로를 누적하면서 이동할 경로를 만들어낸다.
			currPath += path[i];

			// 경로 구분용 이미지를 생성한다.
			FrameLayout fl1 = new FrameLayout(this);
			fl1.setBackgroundResource(R.drawable.ic_list_more);
			// 레이아웃 속성을 설정한다. 파라미터는 레이아웃의 넓이와 높이를 나타낸다.
			fl1.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

			// When the prefix equals storageRoot, an SD-card icon button replaces the text button
			// for that segment.
			if (currPath.equals(storageRoot)) { // SDCARD 경로
				ImageButton btn = new ImageButton(this);
				btn.setImageResource(R.drawable.ic_file_sdcard48);
				btn.setBackgroundColor(getResources().getColor(	R.color.transparent));

				// 버튼의 사이즈를 지정한다.
				btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				// 버튼을 눌렀을 때의 리스너를 등록한다.
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						openDirectory(NAFileExplorerActivity.externalStoragePath);
						restoreScrollPosition(currentDir);
					}

				});
				pathButtonsLayout.addView(btn);
			} else if (currPath.equals("/system")) { // SYSTEM 경로
				ImageButton btn = new ImageButton(this);
				btn.setImageResource(R.drawable.ic_file_system48);
				btn.setBackgroundColor(getResources().getColor(R.color.transparent));

				// 버튼의 사이즈를 지정한다.
				btn.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				// 버튼을 눌렀을 때의 리스너를 등록한다.
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						openDirectory("/system");
						restoreScrollPosition(currentDir);
					}

				});
				pathButtonsLayout.addView(btn);
			} else {
				// A text button stores its cumulative path in its tag, and onClick reads it back
				// from the view, so each button opens the prefix it was built for.
				Button btn = new Button(this);

				// 버튼의 사이즈를 지정한다.
				btn.setLayoutParams(new LinearLayout.LayoutParams(	LinearLayout.LayoutParams.WRAP_CONTENT,	LinearLayout.LayoutParams.WRAP_CONTENT));
				btn.setTextAppearance(this, R.style.ButtonText);
				btn.setBackgroundColor(getResources().getColor(R.color.transparent));

				// 버튼에 이름을 부여한다.
				btn.setText(path[i]);
				btn.setTag(currPath);

				// 버튼을 눌렀을 때의 리스너를 등록한다.
				btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						String buttonPath = (String) view.getTag(); // 현재
																	// 클릭
																	// 중인
																	// 버튼
																	// 경로
						openDirectory(buttonPath);
						restoreScrollPosition(currentDir);
					}
				});

				pathButtonsLayout.addView(btn);
				 // Scrolling to the end is delayed 100 ms so the new buttons are laid out first;
				 // one such post is queued for each text button.
				 scrollView.postDelayed(new Runnable() {
		              @Override
		               public void run() {
			              // 경로 버튼 목록의 끝(오른쪽)으로 스크롤한다.
			              HorizontalScrollView sview = (HorizontalScrollView)findViewById(R.id.scroll_text);
			              sview.fullScroll(View.FOCUS_RIGHT);
			              }

		           }, 100);
			}
			// A separator follows every crumb except the last, giving separator, crumb, separator,
			// crumb and so on.
			if (path.length > 1 && i < path.length-1){
				pathButtonsLayout.addView(fl1);
			}
		}
	}

	// 갱신된 새로운 목록으로 다시 물어와서 해당 디렉토리를 스크롤
		public void reloadCurrentDir() {
			// Reloads with the current sort, filter and view mode; openDirectory also drops any
			// selection.
			openDirectory(currentDir);
			restoreScrollPosition(currentDir);
		  }

		// 하단 버튼들 중 현재 선택된 버튼에만 외곽선을 표시한다.
		public void updateBottomButtonHighlight(int selectedButtonId, boolean selected) {
			// All three outlines are removed first so at most one is shown; openDirectory calls
			// this with (0, false) to clear them all.
			View viewModeLayout = findViewById(R.id.ll_bottom_file_sort);
			View typeSearchLayout = findViewById(R.id.ll_bottom_type_search);
			View gotoFolderLayout = findViewById(R.id.ll_bottom_goto_folder);
			viewModeLayout.setBackgroundResource(R.color.transparent);
			typeSearchLayout.setBackgroundResource(R.color.transparent);
			gotoFolderLayout.setBackgroundResource(R.color.transparent);

			// 모든 외곽선을 제거하고, 선택된 버튼만 외곽선을 보이게 한다.
			if (selected) {
				if (selectedButtonId == R.id.btn_bottom_file_sort) {
					viewModeLayout
							.setBackgroundResource(R.drawable.shape_round_line_rect_1);
				} else if (selectedButtonId == R.id.btn_bottom_type_search) {
					typeSearchLayout
							.setBackgroundResource(R.drawable.shape_round_line_rect_1);
				} else if (selectedButtonId == R.id.btn_bottom_goto_folder) {
					gotoFolderLayout
							.setBackgroundResource(R.drawable.shape_round_line_rect_1);
				}
			}
		}

		// 각 버튼 icon 설정
		public void updateBottomButtonIcons() {
			View viewModeButton = findViewById(R.id.btn_bottom_view_mode);
			View sortButton = findViewById(R.id.btn_bottom_file_sort);
			View typeSearchButton = findViewById(R.id.btn_bottom_type_search);
			View gotoFolderButton = findViewById(R.id.btn_bottom_goto_folder);

			// Shows the mode a tap would switch to: list mode shows the grid icon and grid mode
			// shows the list icon.
			switch (this.viewMode) {
			case 0: // LIST
				viewModeButton.setBackgroundResource(R.drawable.ic_view_grid);
				break;
			case 1: // GRID
				viewModeButton.setBackgroundResource(R.drawable.ic_view_list);
				break;
			}
			// Values outside 1 to 8 fall back to the name-ascending icon.
			switch (sortMode)
			{
			case 1: // 1: 이름 asc, 2: 이름 desc
				sortButton.setBackgroundResource(R.drawable.ic_sort_file_name_asc);
				break;
			case 2:
				sortButton.setBackgroundResource(R.drawable.ic_sort_file_name_desc);
				break;
			case 3: // 3: 크기 asc, 4: 크기 desc
				sortButton.setBackgroundResource(R.drawable.ic_sort_file_size_asc);
				break;
			case 4:
				sortButton.setBackgroundResource(R.drawable.ic_sort_file_size_desc);
				break;
			case 5: // 5: 종류 asc, 6: 종류 desc
				sortButton.setBackgroundResource(R.drawable.ic_sort_file_type_asc);
				break;
			case 6:
				sortButton.setBackgroundResource(R.drawable.ic_sort_file_type_desc);
				break;
			case 7: // 7: 날짜 asc, 8: 날짜 desc
				sortButton.setBackgroundResource(R.drawable.ic_sort_file_lastmod_asc);
				break;
			case 8:
				sortButton.setBackgroundResource(R.drawable.ic_sort_file_lastmod_desc);
				break;
			default:
				sortButton.setBackgroundResource(R.drawable.ic_sort_file_name_asc);
			}

			// Values outside 1 to 6 leave the existing icon unchanged; the same holds for
			// gotoFolderMode below.
			switch (typeFilterMode)
			{
			case 1:
				typeSearchButton.setBackgroundResource(R.drawable.ic_ts_all);
				break;
			case 2:
				typeSearchButton.setBackgroundResource(R.drawable.ic_ts_txt);
				break;
			case 3:
				typeSearchButton.setBackgroundResource(R.drawable.ic_ts_xls);
				break;
			case 4:
				typeSearchButton.setBackgroundResource(R.drawable.ic_ts_ppt);
				break;
			case 5:
				typeSearchButton.setBackgroundResource(R.drawable.ic_ts_pdf);
				break;
			case 6:
				typeSearchButton.setBackgroundResource(R.drawable.ic_ts_hwp);
				break;
			}

			switch (gotoFolderMode)
			{
			case 1:
				gotoFolderButton.setBackgroundResource(R.drawable.ic_goto_sdcard);
				break;
			case 2:
				gotoFolderButton.setBackgroundResource(R.drawable.ic_goto_bluetooth);
				break;
			case 3:
				gotoFolderButton.setBackgroundResource(R.drawable.ic_goto_camera);
				break;
			case 4:
				gotoFolderButton.setBackgroundResource(R.drawable.ic_goto_music);
				break;
			case 5:
				gotoFolderButton.setBackgroundResource(R.drawable.ic_goto_download);
				break;
			case 6:
				gotoFolderButton.setBackgroundResource(R.drawable.ic_goto_project_home);
				break;
			}
		}

		// 선택 항목에 대하여 처리화면과 선택보기화면을 toggle 시킨다.
		public void updateSelectionButtons() {
			// 파일 선택 목록이 1개 이상일 경우 파일 선택을 처리하는 버튼들을 보여준다.
			View wrapperLayout = findViewById(R.id.ll_bottom_file_attach);
			View layBottomButtons = findViewById(R.id.ll_bottom_buttons);
			Button btnOk = (Button) findViewById(R.id.btnSelectOk);
			Button btnCancel = (Button) findViewById(R.id.btnSelectCancel);

			// A non-empty selection swaps the sort/filter/folder bar for the confirm/cancel bar.
			if (selectedPaths.size() > 0) {
				wrapperLayout.setVisibility(View.VISIBLE);
				layBottomButtons.setVisibility(View.GONE);
			} else {
				wrapperLayout.setVisibility(View.GONE);
				layBottomButtons.setVisibility(View.VISIBLE);
			}

			int selectedCount = selectedPaths.size();
			// With 3 selected and a limit of 10 the label reads "<Ok text>(3/10)".
			String btnText = String
					.format("%s(%d/%d)", getString(R.string.Ok), selectedCount, maxSelectCount);
			btnOk.setText(btnText);
			btnCancel.setText(getString(R.string.Cancel));
		}

		@Override
		protected void onActivityResult(int reqCode, int resCode, Intent data) {

			super.onActivityResult(reqCode, resCode, data);

			// Only request code 1 is handled, and it only logs.
			switch (reqCode) {

			case (1): {

				Log.d("activity started", "gesture detected");
				break;
			}
			}

		}

		/**
		 * Dispatches by view id; each bottom entry matches both its layout id and its button id,
		 * so a tap on either opens the same menu.
		 */
		public void onClick(View source) {
			int id = source.getId();
			if (id == R.id.btn_back) {
				finish();
			} else if (id == R.id.btn_menu) {

			}else if(id == R.id.btnSelectOk){
				// The result reuses the launching Intent with the selected paths added under
				// "filenames".
				Intent intent = getIntent();

				intent.putStringArrayListExtra("filenames", this.selectedPaths);

				setResult(Activity.RESULT_OK, intent);
				finish();
				return;
			}else if(id == R.id.btnSelectCancel){
				
				clearSelection();
				refreshAdapter();
				updateSelectionButtons();
				return;
			}else { // 하단 버튼 처리
				if (id == R.id.ll_bottom_view_mode || id == R.id.btn_bottom_view_mode) {
					// Flips the mode and reloads so the newly shown view gets a fresh adapter; the
					// icon is updated after the flip so it shows the next mode.
					this.viewMode = this.viewMode == 0 ? 1 : 0;
					reloadCurrentDir(); // refresh after change to listview or
										// gridview

					updateBottomButtonIcons(); // AFTER CHANGING, to update icon
				} else if (id == R.id.ll_bottom_file_sort || id == R.id.btn_bottom_file_sort) {
					int buttonId = source.getId();
					// The outline stays until a later call clears it; openDirectory clears it on
					// every load.
					updateBottomButtonHighlight(R.id.btn_bottom_file_sort, true); // to
																					// show
																					// around
																					// line

					// 정렬방식 아이콘 object를 누를 시 화면에 정렬 항목 목록을 보여준다.
					OptionDialog popupMenu = new OptionDialog(this, 1);

					// 현재 정렬 상태가 오름차순이면 해당 항목에 내림차순 아이콘을 보여준다.
					int icon = sortMode == 1 ? R.drawable.ic_sort_file_name_desc : R.drawable.ic_sort_file_name_asc;
					popupMenu.addItem(new OptionItem(1, getString(R.string.sort_name), getResources().getDrawable(icon)));
					icon = sortMode == 3 ? R.drawable.ic_sort_file_size_desc : R.drawable.ic_sort_file_size_asc;
					popupMenu.addItem(new OptionItem(2, getString(R.string.sort_size), getResources().getDrawable(icon)));
					icon = sortMode == 5 ? R.drawable.ic_sort_file_type_desc : R.drawable.ic_sort_file_type_asc;
					popupMenu.addItem(new OptionItem(3, getString(R.string.sort_type), getResources().getDrawable(icon)));
					icon = sortMode == 7 ? R.drawable.ic_sort_file_lastmod_desc : R.drawable.ic_sort_file_lastmod_asc;
					popupMenu.addItem(new OptionItem(4, getString(R.string.sort_lastmod), getResources().getDrawable(icon)));

					// The chosen option is handled by SortOptionListener; SortDismissListener runs
					// when the menu closes.
					popupMenu.setOnOptionSelectedListener(new SortOptionListener(this));
					popupMenu.setOnOptionDismissListener(new SortDismissListener(this));
					popupMenu.setVisibleCount(4);
					popupMenu.show(source);
				} else if (id == R.id.ll_bottom_type_search || id == R.id.btn_bottom_type_search) {
					int buttonId = source.getId();
					updateBottomButtonHighlight(R.id.btn_bottom_type_search, true); // to
																						// show
																						// around
																						// line

					OptionDialog popupMenu = new OptionDialog(this, 1);
					// The option ids 1 to 6 here match the typeFilterMode values that
					// updateBottomButtonIcons maps to icons.
					popupMenu.addItem(new OptionItem(1, getString(R.string.type_search_all), getResources().getDrawable(R.drawable.ic_ts_all)));
					popupMenu.addItem(new OptionItem(2, getString(R.string.type_search_txt), getResources().getDrawable(R.drawable.ic_ts_txt)));
					popupMenu.addItem(new OptionItem(3, getString(R.string.type_search_xls), getResources().getDrawable(R.drawable.ic_ts_xls)));
					popupMenu.addItem(new OptionItem(4, getString(R.string.type_search_ppt), getResources().getDrawable(R.drawable.ic_ts_ppt)));
					popupMenu.addItem(new OptionItem(5, getString(R.string.type_search_pdf), getResources().getDrawable(R.drawable.ic_ts_pdf)));
					popupMenu.addItem(new OptionItem(6, getString(R.string.type_search_hwp), getResources().getDrawable(R.drawable.ic_ts_hwp)));

					popupMenu.setOnOptionSelectedListener(new SearchTypeListener(this));
					popupMenu.setOnOptionDismissListener(new DismissListener(this));
					popupMenu.setVisibleCount(4);
					popupMenu.show(source);
				} else if ((id == R.id.ll_bottom_goto_folder || id == R.id.btn_bottom_goto_folder)) {
					int buttonId = source.getId();
					updateBottomButtonHighlight(R.id.btn_bottom_goto_folder, true); // to
																						// show
																						// around
																						// line

					OptionItem itemProjectHome = new OptionItem(6,
							getString(R.string.goto_project_home_folder), getResources().getDrawable(R.drawable.ic_goto_project_home));
					OptionItem itemSdcard = new OptionItem(1,
							getString(R.string.goto_sdcard_folder), getResources().getDrawable(R.drawable.ic_goto_sdcard));
					OptionItem itemCamera = new OptionItem(3,
							getString(R.string.goto_camera_folder), getResources().getDrawable(R.drawable.ic_goto_camera));
					OptionItem itemBluetooth = new OptionItem(2,
							getString(R.string.goto_bluetooth_folder), getResources().getDrawable(R.drawable.ic_goto_bluetooth));
					OptionItem itemDownload = new OptionItem(5, getString(R.string.goto_download_folder), getResources().getDrawable(R.drawable.ic_goto_download));
					OptionItem itemMusic = new OptionItem(4,
							getString(R.string.goto_music_folder),
							getResources().getDrawable(R.drawable.ic_goto_music));

					// 존재하는 폴더만 이동 항목으로 추가한다.
					OptionDialog popupMenu = new OptionDialog(this, 1);
					// Only folders that exist right now are offered; the SD card entry is always
					// added.
					if(new File(projectHomeDir).exists()){
						popupMenu.addItem(itemProjectHome);
					}
					popupMenu.addItem(itemSdcard);
					if(new File(musicDir).exists()){
						popupMenu.addItem(itemMusic);
					}
					if(new File(downloadDir).exists()){
						popupMenu.addItem(itemDownload);
					}				
					if(new File(dcimDir).exists()){
						popupMenu.addItem(itemCamera);
					}
					if(new File(bluetoothDir).exists()){
						popupMenu.addItem(itemBluetooth);
					}

					popupMenu.setOnOptionSelectedListener(new GotoOptionListener(this));
					popupMenu.setOnOptionDismissListener(new GotoDismissListener(this));
					popupMenu.setVisibleCount(4);
					popupMenu.show(source);
				}
			}
			

		}

@Override
public void onCreate(Bundle savedInstanceState) {
	// The language, defaulting to "ko", is applied before super.onCreate and setContentView
	// inflate the layout.
	Intent intent = getIntent();
	String language = intent.getStringExtra("langCode");

	if(language == null)
		language = "ko";

	LanguageUtil.setLanguage(this.getApplicationContext(), language);
	super.onCreate(savedInstanceState);
	setContentView(R.layout.file_list_main);
	Log.d("NAFileExplorerActivity",">>> onCreate : ");
	Log.d("NAFileExplorerActivity",">>> PROVIDER_PAUTHORITY : " + this.getPackageName() + ".provider" );
	pathButtonsLayout = (LinearLayout)findViewById(R.id.directory_buttons);
	gridView = (GridView) findViewById(R.id.grid);
	listView = (ListView) findViewById(android.R.id.list);

	// Scroll bars are turned off on both views.
	listView.setVerticalScrollBarEnabled(false); // setVerticalScrollBarEnabled(false)
														// 대신 XML 에서
														// scrollbars="none" 도
														// 가능함
	gridView.setVerticalScrollBarEnabled(false);

	// Both views share one click listener and one long-click listener, so behaviour is the same in
	// either mode.
	itemClickListener = new ItemClickListener();
	itemLongClickListener = new ItemLongClickListener();
	listView.setOnItemLongClickListener(itemLongClickListener);
	gridView.setOnItemLongClickListener(itemLongClickListener);
	listView.setOnItemClickListener(itemClickListener);
	gridView.setOnItemClickListener(itemClickListener);

	// On press, the parent is told not to intercept so the list scrolls instead of the enclosing
	// view; on release, interception is allowed again and the scroll position is saved. The event
	// is then passed to the view itself, and returning true marks it as consumed.
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Disallow ScrollView to intercept touch events.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				break;

			case MotionEvent.ACTION_UP:
				// Allow ScrollView to intercept touch events.
				v.getParent().requestDisallowInterceptTouchEvent(false);
				saveScrollPosition(NAFileExplorerActivity.this,	currentDir);
			}

			// Handle ListView touch events.
			v.onTouchEvent(event);
			return true;
		}
	};

	listView.setOnTouchListener(onTouchListener);
	gridView.setOnTouchListener(onTouchListener);

	secretKeyBytes = secretKeySource.getBytes();
	SecretKeySpec skeySpec = new SecretKeySpec(secretKeyBytes, 0, secretKeyBytes.length, "DES" );

	// 기본값 설정
	viewMode = 0; // list
	sortMode = 1; // 이름 asc
	typeFilterMode = 1; // all
	gotoFolderMode = 1; // sdcard

	updateBottomButtonIcons();
	// A failure while opening the start directory is only logged, leaving whatever the views
	// already show.
	try {
		// 시작 디렉토리가 지정되지 않으면 외부 저장소 경로를 연다.
		String dir = intent.getStringExtra("dir");
		projectHomeDir =intent.getStringExtra("projectHomeDir");
		maxSelectCount = intent.getIntExtra("maxSelectCount", 10);
		if(projectHomeDir == null)
			projectHomeDir = externalStoragePath;

		// Opens the "dir" extra when given, otherwise the external storage root.
		if (dir != null) {
			openDirectory(dir);
		} else {
			openDirectory(externalStoragePath);
		}
	} catch (Exception e) {
		Log.d("NAFileExplorerActivity", ">>> Exception " +  e.getMessage());
	}

	// Without saved state a fresh 1000-entry array is used.
	if (savedInstanceState != null) {
		starStates = savedInstanceState.getBooleanArray("mylist:star_states");
	} else {
		starStates = new boolean[1000];
	}

	// Runs again here even if the try block failed, since openDirectory sets currentDir before
	// loading.
	updatePathButtons(); // path 상단 경로 버튼들을 생성한다.
}

	@Override
	protected void onDestroy() {
		// Each adapter's bookmarkManager is released and the adapter emptied; a view that never
		// got an adapter is skipped.
		fileItems.clear();
		selectedPaths.clear();
		super.onDestroy();
		ListFileAdapter listAdapter = (ListFileAdapter) listView.getAdapter();
		if (listAdapter != null) {
			listAdapter.bookmarkManager.release();
			listAdapter.clear();
		}
		GridFileAdapter gridAdapter = (GridFileAdapter) gridView.getAdapter();
		if (gridAdapter != null) {
			gridAdapter.bookmarkManager.release();
			gridAdapter.clear();
		}
	}

	// 파일이 선택된 상태에서 back 버튼을 누를 경우 선택을 모두 취소하고, 선택된 상태가 아니면 상위 디렉토리로 이동한다.
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 선택된 첨부항목이 있을 경우, 그 선택된 항목들을 해제
		if (selectedPaths.size() > 0) {
			// Any key clears an active selection and is consumed, not only Back.
			clearSelection();
			refreshAdapter();
			updateSelectionButtons();
			return true;
		}

		// Back moves up a level, but stops at the external storage root and at "/", where it falls
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& !currentDir.equals(NAFileExplorerActivity.externalStoragePath)
				&& !currentDir.equals("/")) {
			openDirectory(parentDir);
			restoreScrollPosition(currentDir);
			return true;
		}

		// The search key is reported as unhandled.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBooleanArray("mylist:star_states", starStates);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding items, so the menu carries no entries.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	// ListView의 항목에 대한 체크박스 이벤트 리스너
	class CheckboxClickListener implements View.OnClickListener {
		@Override
		public void onClick(View source) {
			// 체크박스를 선택하거나 해제하면 첨부 항목으로 선택된 파일경로 목록을 새로고침 해야 한다.
			CheckBox checkbox = (CheckBox) source;
			// Resolves the row from the checkbox view in whichever view is active; the position
			// indexes fileItems.
			int pos = viewMode==0 ? listView.getPositionForView(source) : gridView.getPositionForView(source);
			Log.d("NAFileExplorerActivity", "OnFileItemCheckboxClickListener : " + pos);

			FileItem item = fileItems.get(pos);
			item.selected = checkbox.isChecked();
			// Rebuilds the whole path list from the flags rather than adding or removing a single
			// path.
			collectSelectedPaths(selectedPaths);

			// 선택 했을 경우 처리해야 하는 View 변경 부분
			View wrapperLayout = findViewById(R.id.ll_bottom_file_attach);
			View layBottomButtons = findViewById(R.id.ll_bottom_buttons);
			Button btnOk = (Button) findViewById(R.id.btnSelectOk);

			if (selectedPaths.size() > 0) {
				wrapperLayout.setVisibility(View.VISIBLE);
				layBottomButtons.setVisibility(View.GONE);
			} else {
				wrapperLayout.setVisibility(View.GONE);
				layBottomButtons.setVisibility(View.VISIBLE);
			}

			// 선택 개수 표시 및 최대 선택 파일 개수 제한 처리
			int selectedCount = selectedPaths.size();
			// Over the limit, the new tick is undone, the adapter redrawn and the list rebuilt;
			// with a limit of 10, an 11th tick reverts to 10. The early return leaves the button
			// label at its previous count.
			if(selectedCount > maxSelectCount){

				item.selected = false;
				refreshAdapter();
				collectSelectedPaths(selectedPaths);
				String message = String.format(getString(R.string.upload_error_max_count_over), maxSelectCount);
				String alertTitle = getString(R.string.Information);

				// A warning is only built when none is already showing.
				if (warningDialog == null || warningDialog.isShowing() == false)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(NAFileExplorerActivity.this);
					builder.setTitle(alertTitle);
					builder.setMessage(message);

					builder.setPositiveButton(getString(R.string.Ok), new NoOpClickListener(NAFileExplorerActivity.this));
					warningDialog = builder.create();
					warningDialog.show();
				}
				return;
			}


			// Shows the Select text with the count, e.g. "<Select text>(3/10)".
			String btnText = String.format("%s(%d/%d)", getString(R.string.Select), selectedCount, maxSelectCount);
			btnOk.setText(btnText);
		}
	}
	
	// 선택된 항목들의 파일 경로만 list에 모은다.
	public void collectSelectedPaths(List<String> list) {
		// The list is cleared first, so it ends up holding exactly the currently flagged paths in
		// fileItems order.
		list.clear();
		for (int i = 0; i < fileItems.size(); i++) {
			FileItem fileItem = fileItems.get(i);
			if (fileItem.selected)
				list.add(fileItem.path);
		}
	}

	/* ListItem을 눌렀을 때 호출되는 이벤트 function */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
			// Taps are ignored while a selection is in progress; only the checkboxes respond.
			if (selectedPaths.size() > 0) {
				return;
			}
			// Positions outside fileItems are ignored.
			if (position < 0 || position >= fileItems.size())
				return;

			FileItem item = fileItems.get(position);
			// 현재 디렉토리의 스크롤 위치를 기록한 뒤 항목을 연다.
			saveScrollPosition(NAFileExplorerActivity.this, currentDir);

			openEntry(item.path);
		}
	}

	/* ListItem을 길게 눌렀을 때 호출되는 이벤트 function */
	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		/**
		 * Returning true marks the long press as handled, so it triggers nothing else.
		 */
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			return true;
		}
	}

	/**
	 * Sets currentDir and parentDir, drops any selection, then reloads fileItems through
	 * FileLoader with the current sort and type filter. The old adapter's bookmarkManager is
	 * released before a new adapter is made, and the path buttons and bottom bar are refreshed at
	 * the end.
	 */
	public void openDirectory(String dir) {
		File current = new File(dir);
		currentDir = dir;
		parentDir = current.getParent();

		fileItems.clear();
		selectedPaths.clear(); // 보여지는 디렉토리가 갱신되므로 첨부할 파일목록도 모두 해제하도록 함
		// The fourth argument is the one logged as hidden; it is always false here.
		fileItems = FileLoader.loadFiles(dir, sortMode, typeFilterMode, false);
		Log.d("NAFileExplorerActivity",">>> hidden : false");
		Log.d("NAFileExplorerActivity",">>> currentdir : " + currentDir);
		Log.d("NAFileExplorerActivity",">>> parentfile : " + parentDir);

		View emptyView = findViewById(R.id.empty_view);

		// All three views are hidden first, then exactly one is shown.
		listView.setVisibility(View.GONE);
		gridView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);

		// For an empty folder the empty view is shown and the old adapter is left attached but
		// hidden.
		if (fileItems.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
		} else {
			// 파일/폴더 로딩이 됐다면 리스트 뷰 또는 그리드 뷰에 설정해준다.
			if (viewMode == 0) {
				ListFileAdapter listAdapter = (ListFileAdapter) listView
						.getAdapter();
				if (listAdapter != null) {
					listAdapter.bookmarkManager.release();
					listAdapter.clear();
				}
				listAdapter = new ListFileAdapter(this, fileItems);
				listAdapter.selectable = checkable;
				listAdapter.listener = checkboxListener;
				listView.setAdapter(listAdapter);
				listView.setVisibility(View.VISIBLE);
			} else {
				GridFileAdapter gridAdapter = (GridFileAdapter) gridView
						.getAdapter();
				if (gridAdapter != null) {
					gridAdapter.bookmarkManager.release();
					gridAdapter.clear();
				}
				gridAdapter = new GridFileAdapter(this, fileItems);
				gridAdapter.selectable = checkable;
				gridAdapter.listener = checkboxListener;
				gridView.setAdapter(gridAdapter);
				gridView.setVisibility(View.VISIBLE);
			}
		}
		updatePathButtons();
		updateBottomButtonHighlight(0, false);
		updateBottomButtonIcons();
	}

	// 항목을 선택했을 때 보여지는 액션을 정의한다.
	public void openEntry(String filename) {
		// The extension is compared against forms with a leading dot such as ".mp3".
		File file = new File(filename);
		String suffix = FileUtil.getExtension(filename);
		// A directory is opened whether or not it is readable.
		if (file.isDirectory()) {
			if (file.canRead()) {
				openDirectory(filename);

			} else {
				openDirectory(filename);
			}
		} else if (suffix.equalsIgnoreCase(".mp3")
				|| suffix.equalsIgnoreCase(".wav")) {
			try {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_VIEW);
				i.setDataAndType(getFileUri(file),"audio/*");
				i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (suffix.equalsIgnoreCase(".pdf")) {
			// PDF files use "application/pdf"; a failure is only printed, with no message to the
			// user.
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(getFileUri(file),"application/pdf");
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				startActivity(intent);
				
			} catch(Exception e) { 
				e.printStackTrace(); 
			} 
			

		} else {
			// Other files get a MIME type derived from the file name by MimeTypeUtil.
			String MIme = MimeTypeUtil.getMimeType(file.getName());
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(getFileUri(file),MIme);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			try {
				startActivity(intent);
			} catch(Exception e) {
				e.printStackTrace(); 
				// Only this branch tells the user when no app could open the file.
				Toast.makeText(this, "No application to open  file", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Changes to these three keys reload the current directory; other keys are ignored.
		if ("displayhiddenfiles".equals(key) || "sortby".equals(key)
				|| "ascending".equals(key)) {
			reloadCurrentDir();
		}
	}
}
