/*
 * Lists the apps stored as blocked and lets the user remove them one at a time. onCreate loads the
 * list through C.getBlockedApps, chooses between the RecyclerView and an empty-state text, and
 * installs a NoticeAdapter. The adapter reads the activity's appSelectionList field directly.
 * Tapping a row's remove icon deletes that package from the DataAppsSelection database, reloads
 * the whole list and refreshes the adapter. onDestroy closes the database and the AppHandler.
 */
package com.quasatec.notice;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatec.notice.utils.AppHandler;
import com.quasatec.notice.utils.BaseActivity;
import com.quasatec.notice.utils.C;
import com.quasatec.notice.utils.DataAppsSelection;
import com.quasatec.notice.utils.InfoAppsSelection;

import java.util.List;
import java.util.Map;

import org.jsoup.internal.StringUtil;

public class ListAppsSelector extends BaseActivity {
	private List<InfoAppsSelection> appSelectionList;
	private RecyclerView recycleView;
	private boolean cBoxNoticeOk = true;
	private NoticeAdapter adapter = null;
	private AppHandler appHandler;
	private TextView emptyView;
	private ProgressDialog progressBar;
	/**
	 * Opened in onCreate and used by every remove tap. onDestroy closes it and sets it to null.
	 */
	private DataAppsSelection db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.blocked_apps);
		setBasicBackKeyAction();
		try {
			appHandler = new AppHandler(this);
			recycleView = findViewById(R.id.recycler_view);
			emptyView = findViewById(R.id.empty_view);
			db = new DataAppsSelection(this);
			// The activity owns this list, not the adapter. Binding and getItemCount read the
			// field, so assigning a new list and calling notifyDataSetChanged is enough to change
			// the rows.
			appSelectionList = C.getBlockedApps(this);
			// Visibility is chosen here; removing the last app shows the empty view.
			if (appSelectionList.size() == 0) {
				recycleView.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
			} else {
				recycleView.setVisibility(View.VISIBLE);
				emptyView.setVisibility(View.GONE);
			}
			RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
			// The adapter keeps only the row layout id and the context. All row data comes from
			// appSelectionList.
			adapter = new NoticeAdapter(this, R.layout.list_apps_selector);
			recycleView.setLayoutManager(mLayoutManager);
			recycleView.setAdapter(adapter);
		} catch (Exception e) {
			// appHandler is created as the first step of the try, so this handler can log any
			// failure in the later steps.
			appHandler.saveErrorLog(null, e);
		}
	}

	private int calculateNoOfColumns() {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		float dpWidth = displayMetrics.widthPixels;
		return (int) (dpWidth / C.dpToPx(this, 80));
	}

	private void dialogPrimeUpgrade() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(ListAppsSelector.this);
			builder.setTitle(getString(R.string.update_prime));
			builder.setMessage(getString(R.string.update_prime_desc));
			builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					Intent intent = new Intent();
					intent.putExtra("upgradePrime", true);
					setResult(RESULT_OK, intent);
					finish();
				}
			});
			AlertDialog ad = builder.create();
			ad.show();
		} catch (Exception e) {
			appHandler.saveErrorLog(null, e);
		}
	}

	/**
	 * Dismisses a progress dialog that is still showing, closes the database and AppHandler, and
	 * clears the list. All of these share one try, so a failure skips the remaining steps, yet
	 * super.onDestroy still runs afterwards.
	 */
	protected void onDestroy() {
		try {
			if (progressBar != null && progressBar.isShowing()) {
				progressBar.dismiss();
			}
			if (db != null) {
				db.close();
				db = null;
			}
			appHandler.close();
			appSelectionList.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.list_apps_selector_main;
	}

	private class NoticeAdapter extends RecyclerView.Adapter<ViewHolder> {
		private int layoutId;
		private Context context;
		private Map<String, Drawable> mIcons;

		NoticeAdapter(Context context, int layoutId) {
			this.layoutId = layoutId;
			this.context = context;
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			// Inflating against the parent with attachToRoot false gives the row layout params
			// from the RecyclerView and leaves adding the view to the RecyclerView.
			final View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
			return new ViewHolder(view);
		}

		@Override
		public void onBindViewHolder(ViewHolder viewHolder, final int position) {
			// The listener captures the position it was bound at. After a removal, the list is
			// reloaded and notifyDataSetChanged rebinds every visible row, so each holder gets a
			// listener for its new position.
			viewHolder.imgRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					db.removeApp(appSelectionList.get(position).getAppPkg());
					appSelectionList = C.getBlockedApps(context);
					notifyDataSetChanged();
					// Only the switch to the empty state happens here, because this screen only
					// removes rows. The opposite choice is made in onCreate.
					if (appSelectionList.size() == 0) {
						recycleView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				}
			});
			// Shows the label from C.getAppName when it is not blank, otherwise the package name.
			// StringUtil.isBlank treats null, empty and whitespace-only text as blank, so a
			// package without a resolvable label shows as its package id.
			String pkg = appSelectionList.get(position).getAppPkg();
			String label = C.getAppName(context, pkg);
			if (!StringUtil.isBlank(label)) {
				viewHolder.txtNoticeAppName.setText(label);
			} else {
				viewHolder.txtNoticeAppName.setText(pkg);
			}
		}

		@Override
		public int getItemCount() {
			// Reads the current list field, so after a reload it reports the new size. For
			// example, removing one of three apps makes it return 2.
			return appSelectionList.size();
		}
	}

	/**
	 * Caches the three row views so binding does not search the layout again. The row is
	 * registered as its own click listener, but that onClick is empty, so only imgRemove reacts to
	 * a tap.
	 */
	private static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView txtNoticeAppName;
		ImageView imgNoticeApp;
		ImageView imgRemove;

		ViewHolder(View v) {
			super(v);
			txtNoticeAppName = v.findViewById(R.id.txtNoticeAppName);
			imgNoticeApp = v.findViewById(R.id.imgNoticeApp);
			imgRemove = v.findViewById(R.id.imgRemove);
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View view) {
		}
	}
}
