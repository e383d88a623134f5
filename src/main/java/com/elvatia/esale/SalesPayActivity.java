/*
 * Shows one sales order with its customer details and goods, lets the user pick a payment method,
 * and records payment for an unpaid order. onCreate hides the save button, loads the payment
 * methods and wires the button, then loads the order named by the salesOrderId string extra. The
 * order response fills the header fields and the goods table, and it shows the save button only
 * when no payer name is present. Saving posts the order id and the chosen method, broadcasts the
 * returned order as a SalesModel and closes the activity.
 */
package com.elvatia.esale;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.elvatia.esale.adapter.SalesEditGoodsAdapter;
import com.elvatia.esale.adapter.SpinnerAdapter;
import com.elvatia.esale.model.EditGoodsModel;
import com.elvatia.esale.model.JsonModel;
import com.elvatia.esale.model.SalesModel;
import com.elvatia.esale.util.HttpCallBack;
import com.elvatia.esale.util.HttpGetAsyncTask;
import com.elvatia.esale.util.HttpPostAsyncTask;
import com.elvatia.esale.util.JSONUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 销售收款
 */
public class SalesPayActivity extends BaseActivity {

    /**
     * Stays 0 when no salesOrderId extra arrives; in that case no order is loaded and the save
     * button stays hidden.
     */
    private int salesOrderId = 0;//销售单id
    private String date;//开票日期
    private String kindName;
    private String customerName;
    private String linkman;
    private String phone;
    private String fax;
    private String address;
    private String deliveryDate;
    /**
     * Boxed values read from the order response; their toString gives the text shown on screen.
     */
    private Double discount;
    private Double total;
    private Double subTotal = 0.0;
    /**
     * Name of the spinner item last selected, sent as the payStyle query value.
     */
    private String payStyle;
    /**
     * An empty string means unpaid; this value controls both the save button's visibility and the
     * click check in initSave.
     */
    private String paidUserName;

    private TextView txtKindName;
    private TextView txtCustomerName;
    private TextView txtLinkman;
    private TextView txtPhone;
    private TextView txtFax;
    private TextView txtAddress;
    private TextView txtDeliveryDate;
    private TextView txtDiscount;
    private TextView txtTotal;

    private TextView txtTotalQty;
    private TextView txtTotalAmount;
    private TextView txtTotalPrice;

    private Button btnSave;

    private ListView listView;
    /**
     * Used by initGoods; bindGoods builds its own local SimpleAdapter with the same name instead.
     */
    private SalesEditGoodsAdapter adapter;

    private Spinner spiPayStyle;
    private SpinnerAdapter payStyleAdapter;

    private Toast toast; //提示

    @SuppressLint("ShowToast")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salespay);

        actionBar.setTitle("销售收款");

        // One centred toast is reused for every message, so a new message replaces the old text
        // rather than stacking toasts.
        toast = Toast.makeText(this,"",Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);

        txtKindName = (TextView) findViewById(R.id.customerKind);
        txtCustomerName = (TextView) findViewById(R.id.customerName);
        txtLinkman = (TextView) findViewById(R.id.linkman);
        txtPhone = (TextView) findViewById(R.id.phone);
        txtFax = (TextView) findViewById(R.id.fax);
        txtAddress = (TextView) findViewById(R.id.address);
        txtDeliveryDate = (TextView) findViewById(R.id.deliveryDate);
        txtDiscount = (TextView) findViewById(R.id.discount);
        txtTotal = (TextView) findViewById(R.id.total);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setVisibility(View.GONE);

        initPayStyle();

        // The button gets its listener before the order loads, so it already works when bindData
        // makes it visible.
        initSave();


        //获取传递参数
        Intent intent = getIntent();
        if(intent.hasExtra("salesOrderId")){
            // The extra must be a string of digits, because Integer.parseInt throws on anything
            // else.
            salesOrderId = Integer.parseInt(intent.getStringExtra("salesOrderId"));
            bindData();
        }

    }

    /**
     * load data
     */
    private void bindData(){
        // Relative path with the order id appended, for example Outstorage/GetSalesOrder/42.
        String requestUrl = "Outstorage/GetSalesOrder/" + salesOrderId;

        HttpGetAsyncTask getAsyncTask = new HttpGetAsyncTask(SalesPayActivity.this, requestUrl, new HttpCallBack() {

            @SuppressLint("ShowToast")
            @Override
            public void execute(JsonModel result) {

                if(result.status == 200){

                    try {
                        //bind data
                        salesOrderId = result.data.getInt("SalesOrderId");
                        kindName = result.data.getString("CustomerKindName");
                        customerName = result.data.getString("CustomerName");
                        linkman = result.data.getString("CustomerLinkman");
                        phone = result.data.getString("CustomerPhone");
                        fax = result.data.getString("CustomerFax");
                        address = result.data.getString("CustomerAddress");
                        date = result.data.getString("Date");
                        deliveryDate = result.data.getString("DeliveryDate");
                        discount = result.data.getDouble("Discount");
                        total = result.data.getDouble("Total");
                        // An unpaid order may carry a JSON null here, read as no payer; getString
                        // would turn it into the text "null".
                        paidUserName = result.data.isNull("PaidUserName") ? "" : result.data.getString("PaidUserName");

                        txtKindName.setText(kindName);
                        txtCustomerName.setText(customerName);
                        txtLinkman.setText(linkman);
                        txtPhone.setText(phone);
                        txtFax.setText(fax);
                        txtAddress.setText(address);
                        txtDeliveryDate.setText(deliveryDate);
                        txtDiscount.setText(discount.toString());
                        txtTotal.setText(total.toString());

                        //货品
                        JSONArray goods = result.data.getJSONArray("Goods");
                        // Each goods object becomes a map whose keys match the names that
                        // bindGoods binds to views.
                        List<Map<String, Object>> list = JSONUtil.toMapList(goods);
                        bindGoods(list);

                        //状态判断
                        if(paidUserName == null || paidUserName.equals("")){
                            //显示保存按钮
                            btnSave.setVisibility(View.VISIBLE);
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }else{
                    toast.setText(result.msg);
                    toast.show();
                }
            }
        });
        getAsyncTask.execute();
    }

    private void bindGoods(List<Map<String, Object>> list){
        listView = (ListView) findViewById(R.id.list_goods);
        // Binds the seven response keys, in order, to the seven text views of each goods row.
        SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.listitem_sales_goods, new String[]{
                "GoodsName",
                "Spec",
                "ColorCode",
                "Quantity",
                "Unit",
                "Price",
                "Amount"
        }, new int[]{
                R.id.nameItem,
                R.id.specItem,
                R.id.ccodeItem,
                R.id.qtyItem,
                R.id.unitItem,
                R.id.priceItem,
                R.id.amountItem
        });
        listView.setAdapter(adapter);
        // 重新设置listview的高度
        int totalHeight = 0;
        // Sizes the list to show every row at once. Each row view is built and measured
        // unconstrained, then the dividers between rows are added: three rows of 40 px with a 1 px
        // divider give 120 + 2 = 122.
        for (int i = 0, len = adapter.getCount(); i < len; i++) {
            View listItem = adapter.getView(i, null, listView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * 付款方式下拉
     */
    private void initPayStyle(){
        ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
        // Created empty so the spinner has an adapter at once; names are added when the pay style
        // response arrives.
        payStyleAdapter = new SpinnerAdapter(this, items);
        // 获得SPINNER按钮
        spiPayStyle = (Spinner) findViewById(R.id.spiPayStyle);
        // 为SPINNER按钮设置适配器
        spiPayStyle.setAdapter(payStyleAdapter);
        // 设置SPINNER按钮监听
        spiPayStyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @SuppressLint("ShowToast")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                SpinnerAdapter adapter = (SpinnerAdapter) parent.getAdapter();
                // Keeps the selected item's Name for postData.
                payStyle = adapter.getItem(position).get("Name").toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        String url = "Outstorage/GetPayStyle";

        HttpGetAsyncTask task = new HttpGetAsyncTask(SalesPayActivity.this, url, new HttpCallBack() {
            @Override
            public void execute(JsonModel result) {

                if(result.status == 200){
                    //加载列表
                    try {
                        // Each returned object contributes only its Name.
                        for (int i = 0; i < result.list.length(); i++) {
                            JSONObject jobj = result.list.getJSONObject(i);
                            HashMap<String, Object> map = new HashMap<String, Object>();
                            map.put("Name", jobj.getString("Name"));
                            payStyleAdapter.addItem(map);
                        }
                        // Setting the adapter again after the items are added makes the spinner
                        // show the loaded names.
                        spiPayStyle.setAdapter(payStyleAdapter);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        task.execute();
    }

    /**
     * Builds an editable goods list on the shared list view and keeps its height matched to its
     * rows, re-measuring on every data change with the same sum that bindGoods uses.
     */
    private void initGoods(){
        listView = (ListView) findViewById(R.id.list_goods);
        List<EditGoodsModel> list = new ArrayList<EditGoodsModel>();
        adapter = new SalesEditGoodsAdapter(SalesPayActivity.this, list);

        listView.setAdapter(adapter);

        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // 重新设置listview的高度
                int totalHeight = 0;
                for (int i = 0, len = adapter.getCount(); i < len; i++) {
                    View listItem = adapter.getView(i, null, listView);
                    listItem.measure(0, 0);
                    totalHeight += listItem.getMeasuredHeight();
                }

                ViewGroup.LayoutParams params = listView.getLayoutParams();
                params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
                listView.setLayoutParams(params);
            }
        });
    }

    private void initSave(){
        //保存
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Posts only while the order is unpaid, which bindData records as an empty string.
                // A JSON error while building the request is logged and nothing is sent.
                if(paidUserName.equals("")){//状态判断
                    try {
                        postData();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void postData() throws JSONException{

        // Empty body, because the order id and the pay style go in the query string instead.
        JSONObject param = new JSONObject();
        String url = "Outstorage/SalesOrderPay?id="+ salesOrderId + "&payStyle=" + payStyle;

        HttpPostAsyncTask task = new HttpPostAsyncTask(SalesPayActivity.this, url, param, new HttpCallBack() {
            @Override
            public void execute(JsonModel result) throws JSONException {

                if (result.status == 200) {

                    //刷新列表
                    Intent intent = new Intent();
                    SalesModel model = new SalesModel();
                    // The success response must contain SalesOrderId, UserName and PaidUserName; a
                    // missing key throws out of execute before the broadcast is sent.
                    model.setSalesOrderId(result.data.getInt("SalesOrderId"));
                    model.setUserName(result.data.getString("UserName"));
                    model.setPaidUserName(result.data.getString("PaidUserName"));

                    // Broadcast under action.refreshSalesPayList so that a receiver registered for
                    // that action can update its row; finish then closes this screen.
                    intent.putExtra("SalesModel", model);
                    intent.setAction("action.refreshSalesPayList");

                    sendBroadcast(intent);

                    finish();

                } else {
                    //返回提示
                    toast.setText(result.msg);
                    toast.show();
                }
            }
        });
        task.setMsg("正在保存...");
        task.execute();
    }

}
