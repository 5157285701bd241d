/*
 * Lets the user pick a start and an end day, then fetches the matching bills five per page from
 * zztQueryBills.do and shows them in a list with a paging footer. onCreate builds the shared date
 * dialog, the header and the footer, and sets both dates to today. The dialog callback and the
 * view clicks change the dates or currentPage, then call queryBills, which checks the dates and
 * calls loadPage. The reply arrives in handleResponse, which fills the totals, the bill rows and
 * the footer state from the parsed response.
 */
package com.midario.zztong.hp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.midario.framework.AppState;
import com.midario.framework.CryptoSession;
import com.midario.framework.LogUtil;
import com.midario.framework.LuaTableHelper;
import lua.runtime.core.vm.ParsedResponse;
import com.midario.framework.util.DateFormatter;
import com.midario.framework.util.CommonUtil;
import com.midario.zztong.cmbc.R;
import com.midario.zztong.hp.adapter.BillAdapter;
import com.midario.zztong.hp.model.TransactionInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

@SuppressLint("HandlerLeak")
public class QueryBills extends ZZTong implements DialogInterface.OnClickListener, View.OnClickListener {

	private DatePicker datePicker;
	ListView listView;
	private LinearLayout pageFooter;
	private TextView pageInfoView;
	private Button firstPageButton;
	private Button lastPageButton;
	private Button prevPageButton;
	private Button nextPageButton;

	private TextView startDateView;
	private TextView endDateView;
	private TextView amountsView;
	private TextView itemsView;

	private Date startDate, endDate;
	private AlertDialog dateDialog;

	/**
	 * Chooses which date the shared dialog writes on OK: true for the start row, false for the end
	 * row. The row clicks set it just before the dialog is shown.
	 */
	private boolean pickingStart = false;

	/**
	 * 1-based page number sent as pageNo. The paging buttons change it before each query, and
	 * handleResponse reads it to label the footer and enable the previous and next buttons.
	 */
	private int currentPage = 1;
	/**
	 * Page count from the last response, and -1 until a response has set it.
	 */
	private Double totalPages = -1D;


	private List<TransactionInfo> bills;

	BillAdapter billAdapter;
	private Handler refreshHandler = new QueryBillsHandler(this);

	/**
	 * Builds the request for one page: both dates as yyyyMMddHHmmss, a fixed page size of 5, the
	 * page number, the CSN value from AppState passed through CryptoSession with mode 1, and the
	 * channel. The reply comes back through handleResponse.
	 */
	private void loadPage(int pageIndex) {
		Hashtable<String, String> params = new Hashtable<String, String>();
		params.put("startTime", DateFormatter.format(startDate, "yyyyMMddHHmmss"));
		params.put("endTime", DateFormatter.format(endDate, "yyyyMMddHHmmss"));
		params.put("pageSize", "5");
		params.put("pageNo", pageIndex + "");

		String csn = (String) AppState.getInstance().get("CSN");

		params.put("csn", CryptoSession.getInstance().encryptOrDecrypt (csn, 1, null));

		params.put("channel", AppState.channel);
		postRequest(this, "zztQueryBills.do", params);
	}

	/**
	 * Alerts and returns without a request if either date is missing or start is after end; only
	 * then shows progress and loads currentPage. With the defaults, start is 00:00:00.000 and end
	 * is 23:59:59.999 of the same day, so exactly one day is queried.
	 */
	private void queryBills() {
		if (startDate == null) {
			showAlertByResource(this, R.string.tip, R.string.select_start_date_tip);
			return;
		}
		if (endDate == null) {
			showAlertByResource(this, R.string.tip, R.string.select_end_date_tip);
			return;
		}
		if (startDate.after(endDate)) {
			showAlertByResource(QueryBills.this, R.string.tip, R.string.select_date_tip);
			return;
		}
		showProgress(QueryBills.this, getString(R.string.loading));
		loadPage(currentPage);
	}

	@Override
	public boolean handleResponse(String action, Hashtable<String, Object> params, boolean formatErrorMsg) {
		// The base class handles the reply first; a true result means it has dealt with it and
		// nothing below runs.
		if (super.handleResponse(action, params, formatErrorMsg)) {
			return true;
		}
		byte[] bytes = (byte[]) params.get("respData");
		ParsedResponse response = LuaTableHelper.parseLuaTable(bytes, binaryResponse);
		// Any responseCode present counts as a failure here: its errMessage is logged and toasted,
		// and the list is left as it was.
		Double rc = (Double) response.get ("responseCode");
		if (rc != null) {
			String msg = (String) response.get ("errMessage");
			LogUtil.error("netResponse", "errMsg:" + msg);
			AppState.showToast(this, msg);
			return true;
		}

		// amounts is divided by 100 before formatting, so 12345 reaches formatAmount as 123.45; a
		// zero, negative or missing total clears the text. The string resource takes the light
		// blue color and the value as format arguments and is rendered as HTML.
		Double amounts = (Double) response.get ("amounts");
		if (amounts != null && amounts.intValue() > 0) {

			String amountsText = getString(R.string.infoamounts, getResources().getColor(R.color.light_blue),
					CommonUtil.formatAmount(amounts / 100));
			amountsView.setText(android.text.Html.fromHtml(amountsText));
		}
		else {
			amountsView.setText("");

		}

		// items is shown as a whole number the same way, or cleared when it is missing or not
		// positive.
		Double items = (Double) response.get ("items");
		if (items != null && items.intValue() > 0) {
			String itemsText = getString(R.string.infoitems, getResources().getColor(R.color.light_blue),
					items.intValue());
			itemsView.setText(android.text.Html.fromHtml(itemsText));
		}
		else {
			itemsView.setText ("");
		}

		totalPages = (Double) response.get ("totalPages");
		ParsedResponse list = (ParsedResponse) response.get ("list");
		Vector<ParsedResponse> billLists = LuaTableHelper.arraySubTables(list);

		// A fresh list and adapter replace the previous page. Rows are added after the adapter is
		// attached, and the handler message further down is sent after the additions.
		if (list != null) {
			bills = new ArrayList<TransactionInfo>();
			billAdapter = new BillAdapter(QueryBills.this, bills);
			listView.setAdapter(billAdapter);
			
			for (ParsedResponse res : billLists) {
				bills.add(CommonUtil.toTransactionInfo(res));
			}
		}			

		// With no rows, an alert is shown and the adapter is emptied. The footer is hidden only on
		// the first page, so on later pages the paging buttons stay and the user can move back.
		if (billLists == null || billLists.size() == 0) {
			showAlertByResource(this, R.string.tip, R.string.no_data);

			//如果为零个结果，也设置Footer
			billAdapter = new BillAdapter(QueryBills.this, new ArrayList<TransactionInfo>());
			listView.setAdapter(billAdapter);
			if (currentPage < 2) {
				pageFooter.setVisibility (View.GONE);
			}
			return false;
		}

		// The footer label reads as page currentPage of totalPages, e.g. page 2 of 4.
		pageInfoView.setText("第" + currentPage + "页  共" + totalPages.intValue() + "页");

		// Posts an empty message to refreshHandler now that bills holds every row of this page.
		refreshHandler.sendMessage(refreshHandler.obtainMessage());

		pageFooter.setVisibility (View.VISIBLE);
		if (currentPage == 1) {
			prevPageButton.setEnabled(false);
		}
		else {
			prevPageButton.setEnabled(true);
		}
		// totalPages is unboxed and compared as a double, so currentPage 3 with totalPages 3.0
		// disables the next button.
		if (currentPage == totalPages) {
			nextPageButton.setEnabled(false);
		}
		else {
			nextPageButton.setEnabled(true);
		}

		return false;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			Calendar calendar = Calendar.getInstance();
			// clear() zeroes the time fields, so the picked day starts at 00:00:00.000.
			calendar.clear();
			calendar.set(Calendar.YEAR, datePicker.getYear());
			calendar.set(Calendar.MONTH, datePicker.getMonth());
			calendar.set(Calendar.DATE, datePicker.getDayOfMonth());
			if (pickingStart) {
				startDateView.setText(DateFormatter.format(calendar.getTime(), "yyyy-MM-dd"));
				startDate = calendar.getTime();
			}
			else {
				endDateView.setText(DateFormatter.format(calendar.getTime(), "yyyy-MM-dd"));
				// Moves the end date to the last millisecond of the picked day: midnight plus
				// DAY_IN_MILLIS minus 1 gives 23:59:59.999, so the whole of that day falls inside
				// the range.
				endDate = new Date(calendar.getTimeInMillis() + DateUtils.DAY_IN_MILLIS - 1L);
			}
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.goBackButton:
			closeActivity();
			break;
		// Both rows share one dialog; the flag set here tells the dialog callback which date to
		// update.
		case R.id.startDateRow:
			pickingStart = true;
			dateDialog.show();
			break;
		case R.id.endDateRow:
			pickingStart = false;
			dateDialog.show();
			break;
		// A new query and the btnIndex button both restart from page 1.
		case R.id.queryButton:
			currentPage = 1;
			queryBills();
			break;
		case R.id.btnIndex:
			currentPage = 1;
			queryBills();
			break;
		// btnLast steps back one page and btnNext forward one; btnEnd jumps to the page count from
		// the last response.
		case R.id.btnLast:
			currentPage -= 1;
			queryBills();
			break;			
		case R.id.btnNext:
			currentPage += 1;
			queryBills();
			break;			
		case R.id.btnEnd:
			currentPage = totalPages.intValue();
			queryBills();
			break;								
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.querybills);

		// One DatePicker and one dialog serve both dates, and this activity listens to both dialog
		// buttons.
		this.datePicker = new DatePicker(QueryBills.this);
		this.dateDialog = new AlertDialog.Builder(this)
		.setTitle(R.string.select_date)
		.setView(datePicker)
		.setPositiveButton(R.string.ok, QueryBills.this)
		.setNegativeButton(R.string.cancel, QueryBills.this)
		.create();

		((Button) findViewById(R.id.goBackButton)).setOnClickListener(this);
		
		listView = (ListView) findViewById(R.id.queryBillsListView);
		
		LayoutInflater inflater = LayoutInflater.from(this);
		// The footer is added to the list rather than the layout, so it scrolls after the rows;
		// its four buttons route to onClick here.
		pageFooter = (LinearLayout) inflater.inflate(R.layout.more_item, null);
		pageInfoView = (TextView) pageFooter.findViewById(R.id.tvPageInfo);

		firstPageButton = (Button) pageFooter.findViewById(R.id.btnIndex);
		lastPageButton = (Button) pageFooter.findViewById(R.id.btnEnd);
		prevPageButton = (Button) pageFooter.findViewById (R.id.btnLast);
		nextPageButton = (Button) pageFooter.findViewById (R.id.btnNext);

        firstPageButton.setOnClickListener(this);
        lastPageButton.setOnClickListener(this);
		prevPageButton.setOnClickListener(this);
		nextPageButton.setOnClickListener(this);
		// The paging buttons show once a query has returned a page and its page count.
		pageFooter.setVisibility(View.GONE);
		
        listView.addFooterView(pageFooter);

		// The header holds the query button, the two date rows and the totals, and is added to the
		// list as its header view.
		LinearLayout headerView = (LinearLayout) inflater.inflate(R.layout.querybillspath, null);
		
		((Button) headerView.findViewById(R.id.queryButton)).setOnClickListener(this);
		((TableRow) headerView.findViewById (R.id.startDateRow)).setOnClickListener (this);
		((TableRow) headerView.findViewById (R.id.endDateRow)).setOnClickListener (this);

		Date now = new Date();
		// Formatting to yyyyMMdd and parsing back drops the time of day, leaving today at
		// midnight.
		now = DateFormatter.parse(DateFormatter.format(now, "yyyyMMdd"), "yyyyMMdd");

		this.startDateView = (TextView) headerView.findViewById (R.id.startDateShowTextView);
		this.endDateView = (TextView) headerView.findViewById (R.id.endDateShowTextView);
		startDateView.setText(DateFormatter.format(now, "yyyy-MM-dd"));
		this.startDate = now;
		endDateView.setText(DateFormatter.format(now, "yyyy-MM-dd"));
		// The defaults span all of today: start at midnight, end at 23:59:59.999.
		this.endDate = new Date(now.getTime() + DateUtils.DAY_IN_MILLIS - 1L);

		listView.addHeaderView(headerView);
		// The list has no adapter until the first reply, when handleResponse sets one.
		listView.setAdapter(null);

		amountsView = (TextView) headerView.findViewById (R.id.tvAmounts);
		amountsView.setText("");
		itemsView = (TextView) headerView.findViewById (R.id.tvItems);
		itemsView.setText("");


	}

}
