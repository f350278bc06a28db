/*
 * A ListView with a footer button that drives paging. Tapping the button, or scrolling to the end
 * while auto-loading is on, runs the click listener set through setOnBottomListener; that listener
 * should fetch data and then report back through onLoadingFinish. isOnLoading blocks a second load
 * until the first one finishes. After a successful load, hasMore decides whether the footer stays
 * or is removed. The view registers itself as its own scroll listener and forwards events to the
 * listener given to setOnScrollListener. With setHasViewPager, it stops intercepting horizontal
 * drags so child views can handle them.
 */
package com.zalnetec.metro.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalnetec.metro.R;
import com.zalnetec.metro.net.NetworkUtils;

public class DataLoadListView extends ListView implements AbsListView.OnScrollListener {

	private AbsListView.OnScrollListener onScrollListener;

	private Context context;

	private RelativeLayout footerLayout;

	private Button footerButton;

	private ProgressBar footerProgressBar;

	/**
	 * Starts from the R.bool.isAutoLoading resource in init; setAutoLoading can change it later.
	 */
	private boolean isAutoLoading = false;

	/**
	 * 是否有更多 这里设置true 可以在第一页的时候，即使size=0也显示「加载更多」
	 */
	private boolean hasMore = true;

	/**
	 * 当前request是否执行
	 */
	private boolean isOnLoading = false;

	/**
	 * 是否删除了添加的footerView
	 */
	private boolean isFooterRemoved = false;


	/**
	 * 相应拖拽事件
	 */
	private float actionDownPointY;

	/**
	 * The system touch slop in pixels; a horizontal move larger than this counts as a sideways
	 * drag in onInterceptTouchEvent.
	 */
	private int mSlop;

	/**
	 * Recorded only while hasViewPager is true.
	 */
	private float mDownX;

	private float mDownY;

	private boolean hasViewPager = false;

	public DataLoadListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public DataLoadListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public DataLoadListView(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		isAutoLoading = context.getResources().getBoolean(R.bool.isAutoLoading);
		initLoadLayout();
		ViewConfiguration vc = ViewConfiguration.get(getContext());
		mSlop = vc.getScaledTouchSlop();

		// Calls super because the overridden setOnScrollListener only stores a delegate; without
		// this call onScroll would never run and auto-loading would never start.
		super.setOnScrollListener(this);
	}

	/**
	 * On the first call footerLayout is null, so the else branch inflates the footer, looks up its
	 * button and progress bar, and adds it.
	 */
	private void initLoadLayout() {
		if (footerLayout != null && this.getFooterViewsCount() == 0) {
			addFooterView(footerLayout);
		} else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing the list as parent with attachToRoot false gives the footer the right layout
			// params without attaching it; addFooterView attaches it.
			footerLayout = (RelativeLayout) inflater.inflate(R.layout.load_list_footer, this, false);

			footerButton = (Button) footerLayout.findViewById(R.id.load_more_list_footer_button);
			footerButton.setDrawingCacheBackgroundColor(Color.TRANSPARENT);
			footerButton.setEnabled(true);
			footerProgressBar = (ProgressBar) footerLayout.findViewById(R.id.load_more_list_footer_progress_bar);

			addFooterView(footerLayout);
		}
	}

	public void setAutoLoading(boolean isAutoLoading) {
		this.isAutoLoading = isAutoLoading;
	}

	public Button getFooterButton() {
		return footerButton;
	}

	/**
	 * Stores the caller's listener as a delegate instead of replacing the internal one, so paging
	 * and the caller both get scroll events.
	 */
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		onScrollListener = l;
	}

	/**
	 * This listener is the load callback: autoLoading runs it through performClick, so it must
	 * start the request and later call onLoadingFinish.
	 */
	public void setOnBottomListener(View.OnClickListener l) {
		footerButton.setOnClickListener(l);
	}

	/**
	 * Does nothing while getCount is zero.
	 */
	public void showNoConnectedNetwork() {
		if (this.getCount() != 0) {
			footerButton.setText(context.getText(R.string.no_network));
			footerButton.setEnabled(false);
		}
	}

	/**
	 * With hasViewPager set, a move that drifts more than mSlop sideways from the down point
	 * returns false, so the list does not take the gesture. For example, with mSlop 16, a down at
	 * x=100 and a move to x=120 give dx 20, which is over 16. Smaller moves fall through to the
	 * normal ListView handling.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (hasViewPager) {
			final int action = ev.getAction();
			switch (action) {
			case MotionEvent.ACTION_DOWN: {
				mDownX = ev.getX();
				mDownY = ev.getY();
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				float curEvnetX = ev.getX();
				float curEvnetY = ev.getY();
				float dx = curEvnetX - mDownX;
				float dy = curEvnetY - mDownY;
				if (Math.abs(dx) > mSlop) {
					// 左右拖动
					return false;
				} else {
					// 上下拖动
					break;
				}
			}
			case MotionEvent.ACTION_UP: {
				break;
			}
			default:// 其他事件
				break;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			actionDownPointY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			// Turns the vertical scrollbar back on at the end of a touch if something turned it
			// off.
			if (!isVerticalScrollBarEnabled()) {
				setVerticalScrollBarEnabled(true);
			}
			break;
		default:
			break;
		}

		return super.onTouchEvent(event);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		if (isAutoLoading && hasMore) {
			// Needs firstVisibleItem above 0, so a list that fits on screen without scrolling
			// never auto-loads and the user must tap. Otherwise, with total 20, first 15 and 5
			// visible, 15+5 equals 20, so the last row is in view and a load starts.
			if (firstVisibleItem > 0
					&& (totalItemCount > 0)
					&& firstVisibleItem + visibleItemCount == totalItemCount) {

				autoLoading();
			}
		}
		if (onScrollListener != null) {
			onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
					totalItemCount);
		}
	}


	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		if (onScrollListener != null) {
			onScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	/**
	 * Sets the same busy footer as autoLoading but clicks nothing, for loads the caller starts
	 * itself; it does nothing while a load is already running.
	 */
	public void onLoadingStart() {
		if (!isOnLoading) {
			isOnLoading = true;
			footerButton.setEnabled(false);
			footerProgressBar.setVisibility(View.VISIBLE);
			footerButton.setText(context
					.getString(R.string.load_loading_text));
		}
	}

	public void autoLoading() {
		
		if (!isOnLoading) {
			// Set before performClick so that repeated onScroll calls during the fetch do not
			// start the load again.
			isOnLoading = true;
			footerButton.setEnabled(false);
			footerProgressBar.setVisibility(View.VISIBLE);
			footerButton.setText(context
					.getString(R.string.load_loading_text));
			
			footerButton.performClick();
		}
	}

	/**
	 * 加载完成
	 * 
	 * @param isSuccess
	 *            是否加载成功
	 */
	public void onLoadingFinish(boolean isSuccess, String errMsg) {
		// hide progress bar
		footerProgressBar.setVisibility(View.GONE);

		if (TextUtils.isEmpty(errMsg)) {
			// 加载成功
			if (isSuccess) {
				if(!hasMore){
					footerButton.setEnabled(true);
					// The flag lets reAddFooterIfRemoved put the footer back after a later
					// successful load with hasMore true.
					isFooterRemoved = true;
					removeFooterView(footerLayout);
				}else{
					reAddFooterIfRemoved();
					footerButton.setText(context.getString(R.string.load_more_text));
					footerButton.setEnabled(true);
				}
					
			} 
			// 加载失败
			else {
				footerButton.setEnabled(true);
				// 第一页失败
				if (this.getCount() == 0) {
					footerButton.setText(context
							.getString(R.string.refresh));
				}
				// 翻页失败
				else {
					footerButton.setText(context
							.getString(R.string.load_more_text));
				}
			}
		} else {
			footerButton.setVisibility(View.VISIBLE);
			footerButton.setEnabled(true);
			if (!NetworkUtils.isNetworkConnected(context)) {
				footerButton.setText(context.getText(R.string.no_network));
				footerButton.setEnabled(true);
			} else {
				footerButton.setText(errMsg);
			}
		}

		
		// Cleared on every path, so the next tap or auto-load can start.
		isOnLoading = false;
		
	}

	public void showNoNetwork() {
		if (this.getCount() != 0) {// 有item时才提示
			footerButton.setText(context.getText(R.string.no_network));
			footerButton.setEnabled(false);
		}
	}

	/**
	 * 用于判断是否有更多……
	 * 
	 * @param hasMore
	 */
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
	
	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasViewPager(boolean hasViewPager) {
		this.hasViewPager = hasViewPager;
	}

	public boolean isOnLoading() {
		return isOnLoading;
	}

	public RelativeLayout getfooterLayout() {
		return footerLayout;
	}

	/**
	 * 如果曾经删除过footerview，恢复
	 * 
	 */
	public void reAddFooterIfRemoved() {
		// The flag stops the same footer from being added twice.
		if (footerLayout != null && isFooterRemoved) {
			addFooterView(footerLayout);
			isFooterRemoved = false;
		}
	}
	
}
