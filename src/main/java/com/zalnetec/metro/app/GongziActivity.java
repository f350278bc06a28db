/*
 * Shows the logged-in user's salary entries for one month and lets the user pick another month.
 * onCreate fixes the current year and 1-based month as the default selection. It then fills the
 * header from the static login info and builds the entry list and two single-row month grids: the
 * current year up to the current month, and all twelve months of the previous year. getInfo clears
 * the shared entry list, posts the selected year and month, and on a success state lets the parser
 * refill that list before the list view refreshes. Tapping a month cell changes the selection,
 * refetches, relabels the title and redraws both grids to move the highlight.
 */
package com.zalnetec.metro.app;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalnetec.metro.BaseActivity;
import com.zalnetec.metro.MetroApplication;
import com.zalnetec.metro.R;
import com.zalnetec.metro.entity.FinanceInfo;
import com.zalnetec.metro.net.MetroJsonParser;
import com.zalnetec.metro.net.ServerAPICreator;
import com.zalnetec.metro.widget.DialogCreator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GongziActivity extends BaseActivity {

	TextView name;
	TextView company;
	TextView department;
	TextView postname;
	TextView time;
	ListView listview;
	GridView grid1, grid2;
	GridViewAdapter adapter1, adapter2;
	MyAdapter listAdapter;
	/**
	 * One list shared by three users: MyAdapter reads it, parseFinanceInfo fills it, and getInfo
	 * clears it before each request.
	 */
	ArrayList<FinanceInfo.FinanceInfoNode> info = new ArrayList<FinanceInfo.FinanceInfoNode>();
	private Dialog mLoadDialog = null;
	/**
	 * year and month are fixed at creation, with month running 1 to 12. selectedYear and
	 * selectedMonth change when a month cell is tapped.
	 */
	int year,month, selectedYear, selectedMonth;
	int onePageNum = 4;
	/**
	 * This is the width of one month cell, set to screen width divided by onePageNum. For example,
	 * 1080 pixels / 4 gives 270 pixels per cell.
	 */
	int gridWidth = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gongzi_info);
		// Must run before initViews, which reads month and the selected date for the title and the
		// grid sizes.
		getCurrentDate();
		initViews();
		getInfo();
	}

	private void initViews() {
	    TextView midleText = (TextView) findViewById(R.id.tmiddleText);
	    midleText.setText(R.string.gongzi_title);

	    View trightImage = findViewById(R.id.trightImage);
	    trightImage.setVisibility(View.GONE);

	    View temp = findViewById(R.id.tleftImage);
	    temp.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	GongziActivity.this.finish();
	        }
	    });

		name = (TextView) findViewById(R.id.name);
		name.setText(getString(R.string.name_label) + MetroApplication.sLoginInfo.FullName);
		
		company = (TextView) findViewById(R.id.company);
		company.setText(getString(R.string.company_label) + MetroApplication.sLoginInfo.CompanyName);
		
		department = (TextView) findViewById(R.id.department);
		department.setText(getString(R.string.department_label) + MetroApplication.sLoginInfo.DepartmentName);
		
		postname = (TextView) findViewById(R.id.postname);
		postname.setText(getString(R.string.postname_label) + MetroApplication.sLoginInfo.PostName);

		ImageView icon = (ImageView) findViewById(R.id.icon);
		Picasso.with(this).load(MetroApplication.sLoginInfo.LoginImgUrl).placeholder(R.drawable.logo).error(R.drawable.logo)
				.into(icon);
		
		time = (TextView) findViewById(R.id.time);
		time.setText(selectedYear + "年"+ selectedMonth + "月份工资");
		
		listAdapter = new MyAdapter(GongziActivity.this, R.layout.gongzi_item, info);
		listview = (ListView) findViewById(R.id.list);
		listview.setAdapter(listAdapter);
		// The empty text shows whenever the adapter count is 0, for example before the first
		// response or after a failed one.
		listview.setEmptyView(findViewById(R.id.emptyText));
		
		DisplayMetrics dm = new DisplayMetrics();  
		WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        windowMgr.getDefaultDisplay().getMetrics(dm); 
        gridWidth = dm.widthPixels / onePageNum;
        
		grid1 = (GridView) findViewById(R.id.grid1);
		// The second argument is used as the cell count. In March, grid1 has 3 cells labelled 3, 2
		// and 1.
		adapter1 = new GridViewAdapter(getApplicationContext(), month, null);
		adapter1.setLastYear(false);
		grid1.setAdapter(adapter1);
		// One column per cell keeps every month on a single row. In March, the width of 3 × 270 =
		// 810 pixels makes the row scroll sideways.
		grid1.setNumColumns(adapter1.getCount());
		ViewGroup.LayoutParams params = grid1.getLayoutParams(); 
        params.width = gridWidth * month; 
        grid1.setLayoutParams(params);
		
        grid2 = (GridView) findViewById(R.id.grid2);
		// grid2 always shows 12 months, labelled 12 down to 1, for the previous year.
		adapter2 = new GridViewAdapter(getApplicationContext(), 12, null);
		adapter2.setLastYear(true);
		grid2.setAdapter(adapter2);
		grid2.setNumColumns(adapter2.getCount());
		ViewGroup.LayoutParams params1 = grid2.getLayoutParams(); 
        params1.width = gridWidth * 12; 
        grid2.setLayoutParams(params1);
		
        TextView lastyear = (TextView) findViewById(R.id.lastYear);
        lastyear.setText((year-1) + "年工资");
	}
	
	 /**
	  * Called once from onCreate and again from each month tap, always for selectedYear and
	  * selectedMonth.
	  */
	 private void getInfo() {
			JSONObject object = new JSONObject();

			showProgressDialog();
			try {
				object.put("LoginId", MetroApplication.sLoginInfo.LoginId);
				object.put("Year", selectedYear);
				object.put("Month", selectedMonth);
				object.put("action", "JHCW_FinanceInfo");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			JsonObjectRequest jsonRequet = new JsonObjectRequest(
					Request.Method.POST, ServerAPICreator.getFinanceURL(), object,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject result) {
							log("result=" + result);
							dismissProgressDialog();
							try {
								// On any other state nothing is parsed, so the list stays empty
								// because it was cleared before queueing.
								if (result.getString("State").equals("Sucess")) {
									try {
										MetroJsonParser.parseFinanceInfo(result, info);
									} catch (Exception e) {
										// Parser exceptions are only printed; the refresh below
										// still runs.
										e.printStackTrace();
									}

								}
							} catch (Exception e) {
								e.printStackTrace();
								Toast.makeText(GongziActivity.this, "Get Info failed",
										Toast.LENGTH_SHORT).show();
							}
							// Runs on every response path, so the list view matches whatever info
							// now holds.
							listAdapter.notifyDataSetChanged();
						}

					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							log("error=" + error);
							dismissProgressDialog();
							Toast.makeText(GongziActivity.this, "Sever error",
									Toast.LENGTH_SHORT).show();
							// The list is refreshed even on error, showing the cleared, empty list
							// and its empty view.
							listAdapter.notifyDataSetChanged();
						}
					});
			log("object=" + object);
			// The entries are cleared before queueing, so a new month never shows rows from the
			// previous request.
			info.clear();
			MetroApplication.mQueue.add(jsonRequet);
		}
	 
	
	 private void dismissProgressDialog() {
			log("dismissProgressDialog()");
			if ((mLoadDialog != null) && mLoadDialog.isShowing() && !isFinishing()) {
				mLoadDialog.dismiss();
				mLoadDialog = null;
			}
		}

		private void showProgressDialog() {
			log("showProgressDialog()");
			// A month tap can start a new fetch while the last dialog is still up, so the old one
			// is dismissed before it is replaced.
			if (mLoadDialog != null) {
				mLoadDialog.dismiss();
			}
			mLoadDialog = DialogCreator.createLoadingDialog(this,
					getString(R.string.getting_gongzi));
			mLoadDialog.setCancelable(false);
			mLoadDialog.show();
		}
		
		private void getCurrentDate() {
			Calendar c = Calendar.getInstance();

			year = c.get(Calendar.YEAR);  
			// Calendar.MONTH counts from 0, so adding 1 gives the 1 to 12 range used for labels
			// and requests.
			month = c.get(Calendar.MONTH) + 1;  

			selectedYear = year;
			selectedMonth = month;
			
			GongziActivity.this.log("year=" + year);
			GongziActivity.this.log("month=" + month);
			
		}
	
		@Override
		protected void onDestroy() {
			super.onDestroy();
		}
	
		void log(String msg) {
			if (MetroApplication.IS_DEBUG) {
				Log.e("GongziActivity", msg);
			}
		}
		
		// Month picker: "resource" carries the number of months shown, listed from the latest down.
		public class GridViewAdapter extends ArrayAdapter {

			Context context;
			/**
			 * Picks the year the cells belong to: year - 1 when true (grid2), year otherwise
			 * (grid1).
			 */
			boolean isLastYear = false;
			/**
			 * Serves as both the cell count and the label of the first cell.
			 */
			int num;
			
			public GridViewAdapter(Context context, int resource, List objects) {
				super(context, resource, objects);
				this.context = context;
				this.num = resource;
			}
			public void setLastYear(boolean isLast) {
				isLastYear = isLast;
			}
			@Override
			public int getCount() {
				return num;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public long getItemId(int position) {
				// Ids equal positions, which matches hasStableIds because the cell set never
				// changes after construction.
				return position;
			}

			@Override
			public View getView(final int position, View convertView,
					ViewGroup parent) {
				int thisYear, thisMonth;
				
				if (isLastYear) {
					thisYear = year - 1;
				} else {
					thisYear = year;
				}
				
				// Months are listed in reverse. With num = 12, position 0 is month 12 and position
				// 11 is month 1.
				thisMonth = num - position;
				
				View view;
				if (convertView == null) {
					LayoutInflater inflater = LayoutInflater
							.from(context);
					view = inflater.inflate(R.layout.month_list_item,
							null);
				} else {
					view = convertView;
				}
				
				// The listener is set on every bind, so a recycled view always acts for its
				// current position.
				view.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (isLastYear) {
							selectedYear = year - 1;
						} else {
							selectedYear = year;
						}
						selectedMonth = num - position;
						// Starts the fetch, then updates the title to match the new selection.
						getInfo();
						time.setText(selectedYear + "年" + selectedMonth + "月份工资");
						// Both grids are redrawn so the highlight leaves the old cell, even when
						// it was in the other grid.
						adapter1.notifyDataSetChanged();
						adapter2.notifyDataSetChanged();
					}
				});
				
				TextView tv = (TextView) view
						.findViewById(R.id.month_text);
				tv.setText((num - position) + "月");
				
				// A cell is green only when both its year and its month match the selection, so a
				// month number shown in both grids is highlighted in one only.
				if (selectedYear == thisYear && selectedMonth == thisMonth) {
					tv.setTextColor(context.getResources().getColor(R.color.green));
				} else {
					tv.setTextColor(context.getResources().getColor(R.color.grey));
				}
				return view;
			}
		}
		
		
	// Shows two finance entries per row.
	class MyAdapter extends ArrayAdapter<FinanceInfo.FinanceInfoNode> {
		
		/**
		 * This is the same list object as info, so clears and parser additions show here after
		 * notifyDataSetChanged.
		 */
		List<FinanceInfo.FinanceInfoNode> data;
		
		
		public MyAdapter(Context context, int resource, List<FinanceInfo.FinanceInfoNode> objects) {
			super(context, resource, objects);
			this.data = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			log("getView position=" + position);
			View view;
			if (null == convertView) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.gongzi_item, null);
			} else {
				view = convertView;
			}
			
			TextView left =  (TextView) view.findViewById(R.id.leftText);
			TextView right =  (TextView) view.findViewById(R.id.rightText);
			
			// Row p shows entries 2p and 2p+1. For example, row 1 shows entries 2 and 3.
			FinanceInfo.FinanceInfoNode node1 = data.get(position * 2);
			left.setText(node1.typename + " : " + node1.count);
			// When the entry count is odd, the last row has no second entry and its right cell is
			// blanked.
			if (data.size() > position * 2 + 1) {
				FinanceInfo.FinanceInfoNode node2 = data.get(position * 2 + 1);
				right.setText(node2.typename + " : " + node2.count);
			} else {
				right.setText("");
			}
			
			return view;
		}

		@Override
		public int getCount() {
			// Rounds up to whole rows: 5 entries give 3 rows, 4 give 2, and 0 give 0.
			return (data.size() + 1) / 2;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
	}
	
}
