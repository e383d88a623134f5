/*
 * Shows a paged list of sales orders for outbound stock, filtered by a start date and an end date
 * that the user picks in dialogs. Searching resets the list and fetches page 1. The footer button
 * fetches the next page and appends it, and each response's record count decides whether that
 * button stays. Tapping a row stores its adapter index, and that index drives the single action
 * button, which opens the order's outbound screen. A broadcast sent back for the selected row
 * updates that row's storage state in place; its receiver is registered in onCreate and removed in
 * onDestroy.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.SalesAdapter;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.model.SalesModel;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 销售出库列表
 */
public class SalesOutListActivity extends BaseActivity{

    private TextView startDate;
    private TextView endDate;

    private SalesAdapter adapter;
    private Button loadMoreButton;
    private View loadMoreView;
    private ListView listView;
    /**
     * Shared calendar, read only at creation to fill both date fields with today.
     */
    private Calendar c = Calendar.getInstance();
    /**
     * One-based page number sent to the server; refreshData resets it to 1 and each load-more tap
     * raises it by one.
     */
    private int pageIndex = 1;

    /**
     * Query template whose %d takes the page number; loadData appends the start and end dates
     * after it.
     */
    String baseUrl = "/Outstorage/SalesOrderGridData?name=&page=%d";

    private Button btnOut;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salesoutlist);

        actionBar.setTitle("销售出库");

        // Builds year-month-day with no zero padding, shifting Calendar's zero-based month to
        // 1-12; setDatePicker parses this same format, so both must change together.
        String now = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH);
        startDate = (TextView) findViewById(R.id.startDate);
        endDate = (TextView) findViewById(R.id.endDate);
        startDate.setText(now);
        endDate.setText(now);

        //开始日期
        startDate.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {

                TextView view = (TextView) v;

                setDatePicker(view);
            }
        });

        //结束日期
        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView view = (TextView) v;

                setDatePicker(view);
            }
        });

        //查询
        Button btnSearch = (Button) findViewById(R.id.btnSerach);
        btnSearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                refreshData();

            }
        });

        btnOut = (Button) findViewById(R.id.btnOut);
        // Hidden until a row is picked. refreshData clears the selection but leaves the button as
        // it was, so a click can still arrive with no selection, which the else branch below
        // handles.
        btnOut.setVisibility(View.GONE);

        //出库,查看
        btnOut.setOnClickListener(new View.OnClickListener() {

            @SuppressLint("ShowToast")
            @Override
            public void onClick(View v) {

                if(adapter.selectItem > -1){
                    // The order id travels to the next screen as a string extra.
                    String salesOrderId = adapter.getItem(adapter.selectItem).getSalesOrderId() + "";

                    Intent intent = new Intent(SalesOutListActivity.this,SalesOutActivity.class);
                    intent.putExtra("salesOrderId", salesOrderId);
                    startActivity(intent);

                }else{
                    Toast.makeText(getApplicationContext(), "请选择一条记录", Toast.LENGTH_SHORT).show();
                }
            }
        });


        initListView();
        //register receiver
        refreshDataReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // Applies the returned storage state to the currently selected row only, and
                // ignores the broadcast when nothing is selected; an absent storageStateId extra
                // reads as 0, which brings back the 出库 label.
                if(intent.getAction().equals("action.refreshSalesOutList")){
                    if(adapter.selectItem > -1){
                        int storageStateId = intent.getIntExtra("storageStateId", 0);
                        String storageState = intent.getStringExtra("storageState");
                        SalesModel item = adapter.getItem(adapter.selectItem);
                        item.setStorageStateId(storageStateId);
                        item.setStorageState(storageState);

                        adapter.setItem(adapter.selectItem, item);

                        adapter.notifyDataSetChanged();
                        // Checks the row again after the data change so its highlight stays, then
                        // relabels the action button for the new state.
                        listView.setItemChecked(listView.getCheckedItemPosition(), true);
                        setOperationState();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.refreshSalesOutList");
        // Registered for the activity's whole life; onDestroy unregisters it.
        registerReceiver(refreshDataReceiver, intentFilter);

        // Initial load, with both dates set to today.
        refreshData();
    }

    /**
     * 显示日历控制
     */
    void setDatePicker(final TextView view){
        String currStr = view.getText().toString();
        // The text splits on '-' into year, month and day, and the month is made zero-based for
        // DatePickerDialog, so a field showing month 3 opens the picker at index 2; text in any
        // other shape throws here.
        int year = Integer.parseInt(currStr.split("-")[0]);
        int month = Integer.parseInt(currStr.split("-")[1]) - 1;
        int day = Integer.parseInt(currStr.split("-")[2]);

        Dialog dateDialog = new DatePickerDialog(SalesOutListActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dp, int year, int month,int dayOfMonth) {
                StringBuilder str = new StringBuilder("");
                // Writes the picked date back in the same unpadded form, adding 1 to the
                // zero-based month; the new date takes effect only on the next search or
                // load-more.
                str.append(year + "-" + (month + 1) + "-" + dayOfMonth);
                view.setText(str);
            }

        }, year, month, day);
        dateDialog.setTitle("请选择日期");
        dateDialog.show();
    }

    void initListView(){
        // Footer holding the load-more button, which starts hidden; loadData shows it only while
        // fewer rows are loaded than the server reports.
        loadMoreView = getLayoutInflater().inflate(R.layout.list_loadmore, null);

        loadMoreButton = (Button) loadMoreView.findViewById(R.id.loadMoreButton);
        loadMoreButton.setVisibility(View.GONE);
        loadMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Moves to the next page and appends it without clearing the rows already shown.
                pageIndex += 1;
                loadData();
            }
        });

        listView = (ListView) findViewById(R.id.list_purchase);
        listView.addFooterView(loadMoreView);//加载更多按钮
        //listview添加标题栏
        LinearLayout view = (LinearLayout) LayoutInflater.from(SalesOutListActivity.this).inflate(R.layout.listitem_sales, null);
        TextView number = (TextView) view.findViewById(R.id.numberItem);
        TextView date = (TextView) view.findViewById(R.id.dateItem);
        TextView deliveryDate = (TextView) view.findViewById(R.id.deliveryDateItem);
        TextView userName = (TextView) view.findViewById(R.id.userItem);
        TextView state = (TextView) view.findViewById(R.id.stateItem);

        number.setText("编号");
        date.setText("开票日期");
        deliveryDate.setText("到货日期");
        userName.setText("制单人");
        state.setText("状态");
        view.setBackgroundColor(Color.rgb(168, 227, 253));
        listView.addHeaderView(view);

        List<SalesModel> list = new ArrayList<SalesModel>();
        adapter = new SalesAdapter(SalesOutListActivity.this, list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                Log.w("activity", position + "");
                listView.setItemChecked(position, true);
                // Converts the list position to an adapter index by removing the header offset; the
                // header itself gives -1, which selects no order.
                adapter.setSelectItem(position-1);
                // Only a real row updates the button; tapping the header leaves the button as it
                // was.
                if(adapter.selectItem > -1){
                    setOperationState();
                }
            }
        });
    }

    /**
     * 设置按钮状态
     */
    void setOperationState(){
        // Expects selectItem to point at a loaded row, so callers check that it is above -1 first.
        SalesModel model = adapter.getItem(adapter.selectItem);
        // A storage state id of 0 labels the button 出库 and any other id labels it 查看; either way
        // the same screen opens.
        if(model.getStorageStateId() == 0){
            //显示出库按钮
            btnOut.setVisibility(View.VISIBLE);
            btnOut.setText("出库");
        }else{
            btnOut.setVisibility(View.VISIBLE);
            btnOut.setText("查看");
        }
    }

    /**
     * 刷新数据
     */
    void refreshData(){
        // The selection and checked state are cleared along with the rows so no stale index
        // survives, and the page goes back to 1 before loadData reads it.
        adapter.selectItem = -1;
        adapter.clear();
        adapter.notifyDataSetChanged();
        listView.clearChoices();
        pageIndex = 1;
        loadData();

    }

    void loadData(){
        loadMoreButton.setText("正在加载...");
        String start = startDate.getText().toString();
        String end = endDate.getText().toString();

        // With pageIndex 2 this gives /Outstorage/SalesOrderGridData?name=&page=2, followed by
        // &start= and &end= carrying the field texts as typed, without encoding.
        String requestUrl = String.format(baseUrl, pageIndex);
        requestUrl = requestUrl + "&start=" + start + "&end=" + end;

        HttpGetAsyncTask getAsyncTask = new HttpGetAsyncTask(SalesOutListActivity.this, requestUrl, new HttpCallBack() {

            @SuppressLint("ShowToast")
            @Override
            public void execute(JsonModel result) {

                if(result.status == 200){
                    getDataList(result);
                }else{
                    Toast.makeText(getApplicationContext(), result.msg, Toast.LENGTH_SHORT).show();
                }

                loadMoreButton.setText("加载更多");

                // Runs for failed responses too. With 25 server records and 20 rows loaded the
                // button stays visible; once 25 are loaded it hides.
                if (adapter.getCount() >= result.records) {
                    loadMoreButton.setVisibility(View.GONE);
                }else{
                    loadMoreButton.setVisibility(View.VISIBLE);
                }

            }
        });
        getAsyncTask.execute();
    }

    private void getDataList(JsonModel result) {
        try {

            JSONArray jsonArray = result.list;
            // Each element must carry all seven fields. A missing or mistyped field throws, ends
            // the loop and keeps the rows already added.
            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jobj = jsonArray.getJSONObject(i);
                SalesModel model = new SalesModel();


                model.setSalesOrderId(jobj.getInt("SalesOrderId"));
                model.setNumber(jobj.getString("Number"));
                model.setDate(jobj.getString("Date"));
                model.setDeliveryDate(jobj.getString("DeliveryDate"));
                model.setUserName(jobj.getString("UserName"));
                model.setStorageStateId(jobj.getInt("StorageStateId"));
                model.setStorageState(jobj.getString("StorageState"));

                adapter.addItem(model);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        // Runs even after a parse failure, so the rows added before it are shown.
        adapter.notifyDataSetChanged();

    }

    private BroadcastReceiver refreshDataReceiver = null;
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in onCreate.
        unregisterReceiver(refreshDataReceiver);
    }

}
