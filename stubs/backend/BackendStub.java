package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's back end, which can't be had here. A plain HTTP server on the JDK that
 * answers every call the app makes (shared/BACKEND.md) with real work on its own data, loaded
 * from stubs/seed.json at start and changed in memory by the calls.
 */
public class BackendStub {
	static final int PAGE_SIZE = 10;

	private final HttpServer server;
	private final JSONObject seed;
	private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
	private final List<JSONObject> purchaseOrders = new ArrayList<JSONObject>();
	private final List<JSONObject> salesOrders = new ArrayList<JSONObject>();
	private final List<JSONObject> transfers = new ArrayList<JSONObject>();
	private int nextId = 1;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
		start(port, "stubs/seed.json");
		System.out.println("Back-end stand-in listening on http://127.0.0.1:" + port + "/api/");
	}

	public static BackendStub start(int port, String seedPath) throws IOException, JSONException {
		return new BackendStub(port, new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
	}

	private BackendStub(int port, String seedText) throws IOException, JSONException {
		seed = new JSONObject(seedText);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	// ---- HTTP envelope ----

	static class Failure extends Exception {
		Failure(String msg) {
			super(msg);
		}
	}

	static class Unauthorized extends Exception {
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		String body;
		try {
			String path = ex.getRequestURI().getRawPath().replaceAll("/+", "/").replaceFirst("^/(api/)?", "");
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			String text = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
			JSONObject reply;
			synchronized (this) {
				reply = route(path, query, text, ex.getRequestHeaders().getFirst("Authorization"));
			}
			body = reply.toString();
		} catch (Unauthorized e) {
			code = 401;
			body = "";
		} catch (Failure e) {
			body = envelope(500, e.getMessage()).toString();
		} catch (Exception e) {
			body = envelope(500, "服务器错误：" + e).toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0;)
			buf.write(chunk, 0, n);
		return buf.toByteArray();
	}

	/**
	 * Query values are decoded as a web server decodes a URL's query: percent escapes as UTF-8,
	 * with a '+' left as '+'.
	 */
	static Map<String, String> parseQuery(String raw) throws UnsupportedEncodingException {
		Map<String, String> query = new HashMap<String, String>();
		if (raw == null)
			return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
		}
		return query;
	}

	private JSONObject route(String path, Map<String, String> q, String body, String auth) throws Exception {
		String[] parts = path.split("/");
		String call = parts.length > 1 ? parts[0] + "/" + parts[1] : path;
		int id = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
		if (call.equals("Account/Login"))
			return login(new JSONObject(body));
		JSONObject user = session(auth);
		switch (call) {
		case "Account/AppVersion": return ok(seed.getJSONObject("version"));
		case "Inventory/Inventorys": return inventorys(q.get("name"));
		case "Inventory/StorageSpaces": return storageSpaces(intArg(q, "storageId"), intArg(q, "goodsId"));
		case "Inventory/WarningData": return warningData();
		case "Inventory/StoragesData": return storagesData();
		case "Inventory/TransfersGridData": return paged(reversed(transfers), intArg(q, "page"), "TransfersId", "StorageId", "StorageName", "CreateOn", "UserName", "Remark");
		case "Inventory/GetTransfers": return ok(find(transfers, "TransfersId", id));
		case "Inventory/StorageSpaceTran": return storageSpaceTran(intArg(q, "storageId"));
		case "Inventory/TransfersEdit": return transfersEdit(new JSONObject(body), user);
		case "Inventory/GoodsData": return goodsData(q.get("n"));
		case "Inventory/CustomersData": return customersData(intArg(q, "kindId"), q.get("n"));
		case "Customer/KindsData": return list(seed.getJSONArray("customerKinds"));
		case "Customer/CustomerGridData": return customerGridData(intArg(q, "customerKindId"), q.get("name"), intArg(q, "page"));
		case "Customer/GetCustomer": return ok(find(rows("customers"), "CustomerId", id));
		case "Customer/CustomerEdit": return customerEdit(new JSONObject(body));
		case "Instorage/PurchaseOrderGridData": return orderGrid(purchaseOrders, q, "PurchaseOrderId", "Number", "Date", "DeliveryDate", "UserName", "StorageStateId", "StorageState");
		case "Instorage/GetPurchaseOrder": return getPurchaseOrder(id);
		case "Instorage/PurchaseOrderEdit": return purchaseOrderEdit(new JSONObject(body), user);
		case "Instorage/PurchaseOrderDelete": return deleteOrder(purchaseOrders, "PurchaseOrderId", id);
		case "Instorage/GetPurchaseOrderIn": return getOrderSpaces(order(purchaseOrders, "PurchaseOrderId", id), "PurchaseOrderId", "Valided");
		case "Instorage/PurchaseOrderIn": return moveOrder(purchaseOrders, "PurchaseOrderId", new JSONObject(body), user, 1, "已入库");
		case "Outstorage/SalesOrderGridData": return orderGrid(salesOrders, q, SALES_ROW);
		case "Outstorage/SalesOrderPayGridData": return orderGrid(salesOrders, q, SALES_ROW);
		case "Outstorage/GetSalesOrder": return getSalesOrder(id);
		case "Outstorage/EmployeeList": return list(seed.getJSONArray("employees"));
		case "Outstorage/ColorCodeAutoData": return colorCodeData(intArg(q, "goodsId"));
		case "Outstorage/SalesOrderEdit": return salesOrderEdit(new JSONObject(body), user);
		case "Outstorage/SalesOrderDelete": return deleteOrder(salesOrders, "SalesOrderId", id);
		case "Outstorage/GetSalesOrderOut": return getOrderSpaces(order(salesOrders, "SalesOrderId", id), "SalesOrderId", "Outed");
		case "Outstorage/StorageSpaceOut": return storageSpaceOut(intArg(q, "storageId"), intArg(q, "goodsId"), q.get("colorCode"));
		case "Outstorage/SalesOrderOut": return moveOrder(salesOrders, "SalesOrderId", new JSONObject(body), user, -1, "已出库");
		case "Outstorage/SalesDetailGridData": return salesDetails(new JSONArray(body), intArg(q, "page"));
		case "Outstorage/GetPayStyle": return payStyles();
		case "Outstorage/SalesOrderPay": return salesOrderPay(intArg(q, "id"), q.get("payStyle"), user);
		case "Outstorage/SalesOrderValid": return salesOrderValid(intArg(q, "id"), user.getString("Name"));
		case "Outstorage/SalesOrderUnValid": return salesOrderValid(intArg(q, "id"), "");
		default: throw new Failure("未知的请求：" + path);
		}
	}

	private JSONObject session(String auth) throws Unauthorized {
		if (auth == null || !auth.startsWith("Basic "))
			throw new Unauthorized();
		String pair;
		try {
			pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new Unauthorized();
		}
		JSONObject user = sessions.get(pair.substring(pair.lastIndexOf(':') + 1));
		if (user == null)
			throw new Unauthorized();
		return user;
	}

	// ---- replies ----

	static JSONObject envelope(int status, String msg) {
		JSONObject reply = new JSONObject();
		try {
			reply.put("status", status);
			reply.put("msg", msg);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return reply;
	}

	static JSONObject ok(JSONObject data) throws JSONException, Failure {
		if (data == null)
			throw new Failure("记录不存在");
		return envelope(200, "成功").put("data", data);
	}

	static JSONObject list(JSONArray rows) throws JSONException {
		return envelope(200, "成功").put("list", rows).put("page", 1).put("total", 1).put("records", rows.length());
	}

	/** One page (1-based) of the rows, each cut down to the given keys. */
	static JSONObject paged(List<JSONObject> rows, int page, String... keys) throws JSONException {
		page = Math.max(page, 1);
		JSONArray list = new JSONArray();
		for (int i = (page - 1) * PAGE_SIZE; i < Math.min(rows.size(), page * PAGE_SIZE); i++)
			list.put(pick(rows.get(i), keys));
		return envelope(200, "成功").put("list", list).put("page", page)
				.put("total", (rows.size() + PAGE_SIZE - 1) / PAGE_SIZE).put("records", rows.size());
	}

	static JSONObject pick(JSONObject row, String... keys) throws JSONException {
		JSONObject out = new JSONObject();
		for (String key : keys)
			out.put(key, row.get(key));
		return out;
	}

	// ---- data helpers ----

	List<JSONObject> rows(String name) throws JSONException {
		JSONArray array = seed.getJSONArray(name);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++)
			rows.add(array.getJSONObject(i));
		return rows;
	}

	static JSONObject find(List<JSONObject> rows, String key, int id) throws JSONException {
		for (JSONObject row : rows)
			if (row.getInt(key) == id)
				return row;
		return null;
	}

	static List<JSONObject> reversed(List<JSONObject> rows) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (int i = rows.size() - 1; i >= 0; i--)
			out.add(rows.get(i));
		return out;
	}

	static int intArg(Map<String, String> q, String key) {
		String value = q.get(key);
		return value == null || value.isEmpty() || value.equals("null") ? 0 : Integer.parseInt(value);
	}

	static boolean contains(String text, String part) {
		return part == null || text.contains(part);
	}

	static LocalDate date(String text) {
		String[] p = text.trim().split("-");
		return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
	}

	static String today() {
		LocalDate d = LocalDate.now();
		return d.getYear() + "-" + d.getMonthValue() + "-" + d.getDayOfMonth();
	}

	JSONObject goods(int goodsId) throws JSONException, Failure {
		JSONObject goods = find(rows("goods"), "GoodsId", goodsId);
		if (goods == null)
			throw new Failure("商品不存在：" + goodsId);
		return goods;
	}

	/** "Number Name" with "_Spec" when the goods has one. */
	static String label(JSONObject goods) throws JSONException {
		String spec = goods.getString("Spec");
		return goods.getString("Number") + " " + goods.getString("Name") + (spec.isEmpty() ? "" : "_" + spec);
	}

	String storageName(int storageId) throws JSONException {
		JSONObject storage = find(rows("storages"), "StorageId", storageId);
		return storage == null ? "" : storage.getString("Name");
	}

	/** The stock row of a storage, space, goods and colour code; created empty when asked to. */
	JSONObject stockRow(int storageId, String space, int goodsId, String colorCode, boolean create) throws JSONException {
		JSONArray stock = seed.getJSONArray("stock");
		for (int i = 0; i < stock.length(); i++) {
			JSONObject row = stock.getJSONObject(i);
			if (row.getInt("StorageId") == storageId && row.getString("SpaceName").equals(space)
					&& row.getInt("GoodsId") == goodsId && row.getString("ColorCode").equals(colorCode))
				return row;
		}
		if (!create)
			return null;
		JSONObject row = new JSONObject().put("StorageId", storageId).put("SpaceName", space)
				.put("GoodsId", goodsId).put("ColorCode", colorCode).put("Quantity", 0);
		stock.put(row);
		return row;
	}

	/** Sums the stock rows that pass the filter into one row per grouping key, in first-seen order. */
	interface StockFilter {
		boolean keep(JSONObject row) throws JSONException, Failure;
	}

	Map<String, JSONObject> sumStock(StockFilter filter, String... keys) throws JSONException, Failure {
		Map<String, JSONObject> sums = new LinkedHashMap<String, JSONObject>();
		for (JSONObject row : rows("stock")) {
			if (row.getInt("Quantity") <= 0 || !filter.keep(row))
				continue;
			StringBuilder key = new StringBuilder();
			for (String k : keys)
				key.append(row.get(k)).append('|');
			JSONObject sum = sums.get(key.toString());
			if (sum == null)
				sums.put(key.toString(), sum = pick(row, keys).put("Quantity", 0));
			sum.put("Quantity", sum.getInt("Quantity") + row.getInt("Quantity"));
		}
		return sums;
	}

	// ---- Account ----

	private JSONObject login(JSONObject param) throws JSONException, Failure {
		for (JSONObject user : rows("users")) {
			if (user.getString("UserName").equals(param.optString("username"))
					&& user.getString("Password").equals(param.optString("password"))) {
				String guid = UUID.randomUUID().toString();
				sessions.put(guid, user);
				return list(user.getJSONArray("Permissions")).put("msg", guid + "," + user.getString("UserName"));
			}
		}
		throw new Failure("用户名或密码错误");
	}

	// ---- Inventory ----

	private JSONObject inventorys(final String name) throws JSONException, Failure {
		JSONArray list = new JSONArray();
		for (JSONObject sum : sumStock(row -> contains(goods(row.getInt("GoodsId")).getString("Name"), name),
				"StorageId", "GoodsId", "ColorCode").values()) {
			JSONObject goods = goods(sum.getInt("GoodsId"));
			list.put(sum.put("StorageName", storageName(sum.getInt("StorageId"))).put("GoodsName", goods.getString("Name"))
					.put("Goods", label(goods)).put("Spec", goods.getString("Spec")).put("Unit", goods.getString("Unit")));
		}
		return list(list);
	}

	private JSONObject storageSpaces(final int storageId, final int goodsId) throws JSONException, Failure {
		JSONArray list = new JSONArray();
		String unit = goods(goodsId).getString("Unit");
		for (JSONObject sum : sumStock(row -> row.getInt("StorageId") == storageId && row.getInt("GoodsId") == goodsId,
				"SpaceName", "ColorCode").values())
			list.put(sum.put("Unit", unit));
		return list(list);
	}

	private JSONObject warningData() throws JSONException, Failure {
		JSONArray list = new JSONArray();
		for (JSONObject goods : rows("goods")) {
			if (goods.getBoolean("IsVirtual"))
				continue;
			int storageId = goods.getInt("StorageId");
			int qty = 0;
			for (JSONObject row : rows("stock"))
				if (row.getInt("GoodsId") == goods.getInt("GoodsId") && row.getInt("StorageId") == storageId)
					qty += row.getInt("Quantity");
			if (qty < goods.getInt("Warning"))
				list.put(new JSONObject().put("StorageName", storageName(storageId)).put("GoodsNumber", goods.getString("Number"))
						.put("GoodsName", goods.getString("Name")).put("Spec", goods.getString("Spec"))
						.put("Unit", goods.getString("Unit")).put("Quantity", qty));
		}
		return list(list);
	}

	private JSONObject storagesData() throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject storage : rows("storages"))
			list.put(pick(storage, "StorageId", "Name"));
		return list(list);
	}

	private JSONObject storageSpaceTran(final int storageId) throws JSONException, Failure {
		JSONArray list = new JSONArray();
		for (JSONObject sum : sumStock(row -> row.getInt("StorageId") == storageId, "GoodsId", "SpaceName").values()) {
			JSONObject goods = goods(sum.getInt("GoodsId"));
			list.put(sum.put("Goods", label(goods)).put("Unit", goods.getString("Unit")));
		}
		return list(list);
	}

	/** Moves each line's quantity from one space to another, colour code by colour code. */
	private JSONObject transfersEdit(JSONObject param, JSONObject user) throws JSONException, Failure {
		int storageId = param.getInt("StorageId");
		JSONArray lines = param.getJSONArray("Goods");
		if (lines.length() == 0)
			throw new Failure("请设置划拨商品");
		JSONArray saved = new JSONArray();
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			int goodsId = line.getInt("GoodsId");
			int qty = line.getInt("Quantity");
			String from = line.getString("FromSpace"), to = line.getString("ToSpace");
			if (qty <= 0 || from.equals(to))
				throw new Failure("调拨数量或货位不正确");
			if (spaceQuantity(storageId, from, goodsId) < qty)
				throw new Failure("货位 " + from + " 库存不足");
			saved.put(new JSONObject().put("GoodsId", goodsId).put("Goods", label(goods(goodsId)))
					.put("FromSpace", from).put("ToSpace", to).put("Quantity", qty));
		}
		for (int i = 0; i < saved.length(); i++) {
			JSONObject line = saved.getJSONObject(i);
			int left = line.getInt("Quantity");
			for (JSONObject row : rows("stock")) {
				if (left == 0)
					break;
				if (row.getInt("StorageId") != storageId || row.getInt("GoodsId") != line.getInt("GoodsId")
						|| !row.getString("SpaceName").equals(line.getString("FromSpace")))
					continue;
				int take = Math.min(left, row.getInt("Quantity"));
				row.put("Quantity", row.getInt("Quantity") - take);
				JSONObject dest = stockRow(storageId, line.getString("ToSpace"), row.getInt("GoodsId"), row.getString("ColorCode"), true);
				dest.put("Quantity", dest.getInt("Quantity") + take);
				left -= take;
			}
		}
		JSONObject transfer = new JSONObject().put("TransfersId", nextId++).put("StorageId", storageId)
				.put("StorageName", storageName(storageId)).put("CreateOn", today()).put("UserName", user.getString("Name"))
				.put("Remark", "").put("Goods", saved);
		transfers.add(transfer);
		return ok(transfer);
	}

	int spaceQuantity(int storageId, String space, int goodsId) throws JSONException {
		int qty = 0;
		for (JSONObject row : rows("stock"))
			if (row.getInt("StorageId") == storageId && row.getString("SpaceName").equals(space) && row.getInt("GoodsId") == goodsId)
				qty += row.getInt("Quantity");
		return qty;
	}

	private JSONObject goodsData(String text) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject goods : rows("goods"))
			if (contains(goods.getString("Number") + " " + goods.getString("Name"), text))
				list.put(new JSONObject().put("GoodsId", goods.getInt("GoodsId")).put("Goods", label(goods))
						.put("Unit", goods.getString("Unit")).put("Transform", 1).put("IsVirtual", goods.getBoolean("IsVirtual")));
		return list(list);
	}

	private JSONObject customersData(int kindId, String text) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject c : rows("customers"))
			if ((kindId == 0 || c.getInt("CustomerKindId") == kindId) && contains(c.getString("Name"), text))
				list.put(pick(c, "CustomerId", "Name", "Linkman", "Phone", "Fax", "Address")
						.put("CustomerKindName", kindName(c.getInt("CustomerKindId"))));
		return list(list);
	}

	String kindName(int kindId) throws JSONException {
		JSONObject kind = find(rows("customerKinds"), "CustomerKindId", kindId);
		return kind == null ? "" : kind.getString("Name");
	}

	// ---- Customer ----

	private JSONObject customerGridData(int kindId, String name, int page) throws JSONException {
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject c : reversed(rows("customers")))
			if ((kindId == 0 || c.getInt("CustomerKindId") == kindId) && contains(c.getString("Name"), name))
				rows.add(c);
		return paged(rows, page, "CustomerId", "CustomerKindId", "Number", "Name", "Linkman", "Phone", "Mobile");
	}

	private JSONObject customerEdit(JSONObject param) throws JSONException, Failure {
		String number = param.optString("Number").trim(), name = param.optString("Name").trim();
		if (number.isEmpty() || name.isEmpty())
			throw new Failure("请输入客户编号和名称");
		int id = param.optInt("CustomerId");
		for (JSONObject c : rows("customers"))
			if (c.getString("Number").equals(number) && c.getInt("CustomerId") != id)
				throw new Failure("客户编号已存在");
		JSONObject customer;
		if (id == 0) {
			int max = 0;
			for (JSONObject c : rows("customers"))
				max = Math.max(max, c.getInt("CustomerId"));
			customer = new JSONObject().put("CustomerId", max + 1).put("Fax", "");
			seed.getJSONArray("customers").put(customer);
		} else if ((customer = find(rows("customers"), "CustomerId", id)) == null) {
			throw new Failure("客户不存在");
		}
		for (String key : new String[] { "CustomerKindId", "Number", "Name", "Linkman", "Phone", "Mobile", "Address" })
			customer.put(key, param.opt(key) == null ? "" : param.get(key));
		return ok(customer);
	}

	// ---- orders ----

	static final String[] SALES_ROW = { "SalesOrderId", "Number", "Date", "DeliveryDate", "UserName", "StorageStateId",
			"StorageState", "CustomerName", "Total", "SaleUserName", "PaidUserName", "ValidUserName" };

	/** Orders dated from start to end (both inclusive) whose number or customer holds name, newest first. */
	private JSONObject orderGrid(List<JSONObject> orders, Map<String, String> q, String... keys) throws JSONException {
		LocalDate start = q.get("start") == null ? LocalDate.MIN : date(q.get("start"));
		LocalDate end = q.get("end") == null ? LocalDate.MAX : date(q.get("end"));
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject order : reversed(orders)) {
			LocalDate d = date(order.getString("Date"));
			if (!d.isBefore(start) && !d.isAfter(end)
					&& contains(order.getString("Number") + " " + order.optString("CustomerName"), q.get("name")))
				rows.add(order);
		}
		return paged(rows, intArg(q, "page"), keys);
	}

	static JSONObject order(List<JSONObject> orders, String idKey, int id) throws JSONException, Failure {
		JSONObject order = find(orders, idKey, id);
		if (order == null)
			throw new Failure("单据不存在");
		return order;
	}

	/** The order's lines as sent: GoodsId, ColorCode, Quantity (whole), Price, Amount. */
	JSONArray orderLines(JSONArray sent) throws JSONException, Failure {
		if (sent.length() == 0)
			throw new Failure("请添加商品");
		JSONArray lines = new JSONArray();
		for (int i = 0; i < sent.length(); i++) {
			JSONObject line = sent.getJSONObject(i);
			JSONObject goods = goods(line.getInt("GoodsId"));
			lines.put(new JSONObject().put("GoodsId", goods.getInt("GoodsId")).put("ColorCode", line.optString("ColorCode"))
					.put("Quantity", (int) line.getDouble("Quantity")).put("Price", line.getDouble("Price"))
					.put("Amount", line.getDouble("Amount")));
		}
		return lines;
	}

	/** The lines as the screens show them, with the goods' label, name, spec and unit. */
	JSONArray shownLines(JSONObject order) throws JSONException, Failure {
		JSONArray lines = order.getJSONArray("Goods");
		JSONArray shown = new JSONArray();
		for (int i = 0; i < lines.length(); i++) {
			JSONObject line = lines.getJSONObject(i);
			JSONObject goods = goods(line.getInt("GoodsId"));
			shown.put(new JSONObject(line.toString()).put("Goods", label(goods)).put("GoodsName", goods.getString("Name"))
					.put("Spec", goods.getString("Spec")).put("Unit", goods.getString("Unit"))
					.put("StorageId", goods.getInt("StorageId")).put("IsVirtual", goods.getBoolean("IsVirtual")));
		}
		return shown;
	}

	/** A new order (id 0) with a number from its prefix, or the stored one, which must still be editable. */
	JSONObject editable(List<JSONObject> orders, String idKey, int id, String prefix, JSONObject user, String state)
			throws JSONException, Failure {
		if (id == 0) {
			int newId = nextId++;
			JSONObject order = new JSONObject().put(idKey, newId).put("Number", String.format("%s%04d", prefix, newId))
					.put("UserName", user.getString("Name")).put("StorageStateId", 0).put("StorageState", state)
					.put("Spaces", new JSONArray());
			orders.add(order);
			return order;
		}
		JSONObject order = order(orders, idKey, id);
		if (order.getInt("StorageStateId") != 0 || !order.optString("ValidUserName").isEmpty())
			throw new Failure("单据已" + (order.getInt("StorageStateId") != 0 ? order.getString("StorageState") : "审核") + "，不能修改");
		return order;
	}

	private JSONObject deleteOrder(List<JSONObject> orders, String idKey, int id) throws JSONException, Failure {
		JSONObject order = order(orders, idKey, id);
		if (order.getInt("StorageStateId") != 0)
			throw new Failure("单据" + order.getString("StorageState") + "，不能删除");
		orders.remove(order);
		return envelope(200, "删除成功");
	}

	/** The order's stock lines (virtual goods aside) and the spaces set for them. */
	private JSONObject getOrderSpaces(JSONObject order, String idKey, String doneKey) throws JSONException, Failure {
		JSONArray goods = new JSONArray();
		JSONArray shown = shownLines(order);
		for (int i = 0; i < shown.length(); i++)
			if (!shown.getJSONObject(i).getBoolean("IsVirtual"))
				goods.put(pick(shown.getJSONObject(i), "GoodsId", "ColorCode", "Goods", "StorageId", "Unit", "Quantity"));
		return ok(new JSONObject().put(idKey, order.getInt(idKey)).put("DeliveryDate", order.getString("DeliveryDate"))
				.put(doneKey, order.getInt("StorageStateId") != 0).put("Spaces", order.getJSONArray("Spaces")).put("Goods", goods));
	}

	/**
	 * Puts the order's goods into (sign 1) or takes them out of (sign -1) the spaces sent. Every
	 * stock line must be placed in full, and no space may give more than it holds.
	 */
	private JSONObject moveOrder(List<JSONObject> orders, String idKey, JSONObject param, JSONObject user, int sign, String state)
			throws JSONException, Failure {
		JSONObject order = order(orders, idKey, param.getInt(idKey));
		if (order.getInt("StorageStateId") != 0)
			throw new Failure("单据" + order.getString("StorageState"));
		JSONArray spaces = param.getJSONArray("Spaces");
		Map<String, Integer> placed = new HashMap<String, Integer>();
		Map<String, Integer> taken = new HashMap<String, Integer>();
		for (int i = 0; i < spaces.length(); i++) {
			JSONObject s = spaces.getJSONObject(i);
			int qty = s.getInt("Quantity");
			if (qty <= 0 || s.getString("SpaceName").trim().isEmpty())
				throw new Failure("货位或数量不正确");
			placed.merge(s.getInt("GoodsId") + "|" + s.getString("ColorCode"), qty, Integer::sum);
			String space = s.getInt("StorageId") + "|" + s.getString("SpaceName") + "|" + s.getInt("GoodsId") + "|" + s.getString("ColorCode");
			taken.merge(space, qty, Integer::sum);
			JSONObject row = stockRow(s.getInt("StorageId"), s.getString("SpaceName"), s.getInt("GoodsId"), s.getString("ColorCode"), false);
			if (sign < 0 && (row == null || row.getInt("Quantity") < taken.get(space)))
				throw new Failure("货位 " + s.getString("SpaceName") + " 库存不足");
		}
		JSONArray shown = shownLines(order);
		for (int i = 0; i < shown.length(); i++) {
			JSONObject line = shown.getJSONObject(i);
			Integer qty = placed.remove(line.getInt("GoodsId") + "|" + line.getString("ColorCode"));
			if (!line.getBoolean("IsVirtual") && (qty == null || qty != line.getInt("Quantity")))
				throw new Failure("请设置每个商品的货位：" + line.getString("Goods"));
		}
		if (!placed.isEmpty())
			throw new Failure("货位中有单据以外的商品");
		for (int i = 0; i < spaces.length(); i++) {
			JSONObject s = spaces.getJSONObject(i);
			JSONObject row = stockRow(s.getInt("StorageId"), s.getString("SpaceName"), s.getInt("GoodsId"), s.getString("ColorCode"), true);
			row.put("Quantity", row.getInt("Quantity") + sign * s.getInt("Quantity"));
		}
		order.put("Spaces", spaces).put("StorageStateId", 1).put("StorageState", state).put("OutUserName", user.getString("Name"));
		return ok(pick(order, "StorageStateId", "StorageState"));
	}

	// ---- Instorage ----

	private JSONObject getPurchaseOrder(int id) throws JSONException, Failure {
		JSONObject order = order(purchaseOrders, "PurchaseOrderId", id);
		return ok(pick(order, "PurchaseOrderId", "Total", "Date", "DeliveryDate")
				.put("Valided", order.getInt("StorageStateId") != 0).put("Goods", shownLines(order)));
	}

	private JSONObject purchaseOrderEdit(JSONObject param, JSONObject user) throws JSONException, Failure {
		JSONArray lines = orderLines(param.getJSONArray("Goods"));
		JSONObject order = editable(purchaseOrders, "PurchaseOrderId", param.getInt("PurchaseOrderId"), "CG", user, "未入库");
		order.put("Date", param.getString("Date")).put("DeliveryDate", param.getString("DeliveryDate"))
				.put("Total", param.getDouble("Total")).put("Goods", lines);
		return ok(pick(order, "PurchaseOrderId", "Number", "Date", "DeliveryDate", "StorageState", "UserName"));
	}

	// ---- Outstorage ----

	private JSONObject getSalesOrder(int id) throws JSONException, Failure {
		JSONObject order = order(salesOrders, "SalesOrderId", id);
		return ok(pick(order, "SalesOrderId", "CustomerKindId", "CustomerKindName", "CustomerId", "CustomerName",
				"CustomerLinkman", "CustomerPhone", "CustomerFax", "CustomerAddress", "SaleUserId", "Date", "DeliveryDate",
				"Discount", "Total", "Appendfee", "AppendfeeFrom", "Verify")
				// no payer yet is a JSON null here, unlike the lists' empty text
				.put("PaidUserName", order.getString("PaidUserName").isEmpty() ? JSONObject.NULL : order.getString("PaidUserName"))
				.put("Valided", !order.getString("ValidUserName").isEmpty()).put("Goods", shownLines(order)));
	}

	private JSONObject colorCodeData(int goodsId) throws JSONException, Failure {
		JSONObject goods = goods(goodsId);
		JSONArray codes = goods.getJSONArray("ColorCodes");
		JSONArray list = new JSONArray();
		for (int i = 0; i < codes.length(); i++) {
			int qty = 0;
			for (JSONObject row : rows("stock"))
				if (row.getInt("GoodsId") == goodsId && row.getString("ColorCode").equals(codes.getString(i)))
					qty += row.getInt("Quantity");
			list.put(new JSONObject().put("ColorCode", codes.getString(i)).put("Unit", goods.getString("Unit")).put("Quantity", qty));
		}
		return list(list);
	}

	private JSONObject salesOrderEdit(JSONObject param, JSONObject user) throws JSONException, Failure {
		JSONArray lines = orderLines(param.getJSONArray("Goods"));
		int kindId = param.getInt("CustomerKindId");
		JSONObject customer = find(rows("customers"), "CustomerId", param.optInt("CustomerId"));
		if (kindId != 1 && customer == null)
			throw new Failure("请选择客户");
		String linkman = param.optString("CustomerLinkman"), phone = param.optString("CustomerPhone");
		if (kindId == 1 && (linkman.isEmpty() || phone.isEmpty()))
			throw new Failure("请输入客户信息");
		JSONObject saler = find(rows("employees"), "UserId", param.optInt("SaleUserId"));
		JSONObject order = editable(salesOrders, "SalesOrderId", param.getInt("SalesOrderId"), "XS", user, "未出库");
		order.put("CustomerKindId", kindId).put("CustomerKindName", kindName(kindId))
				.put("CustomerId", customer == null ? 0 : customer.getInt("CustomerId"))
				.put("CustomerName", customer == null ? param.optString("CustomerName", linkman) : customer.getString("Name"))
				.put("CustomerLinkman", linkman).put("CustomerPhone", phone)
				.put("CustomerFax", param.optString("CustomerFax")).put("CustomerAddress", param.optString("CustomerAddress"))
				.put("SaleUserId", saler == null ? 0 : saler.getInt("UserId")).put("SaleUserName", saler == null ? "" : saler.getString("Name"))
				.put("Date", param.getString("Date")).put("DeliveryDate", param.getString("DeliveryDate"))
				.put("Discount", param.optDouble("Discount", 0)).put("Total", param.optDouble("total", 0))
				.put("Verify", param.optDouble("Verify", 0)).put("Appendfee", param.optDouble("Appendfee", 0))
				.put("AppendfeeFrom", param.optInt("AppendfeeFrom")).put("Goods", lines)
				.put("PaidUserName", order.optString("PaidUserName")).put("ValidUserName", order.optString("ValidUserName"))
				.put("OutUserName", order.optString("OutUserName"));
		return ok(pick(order, "SalesOrderId", "Number", "Date", "DeliveryDate", "StorageState", "UserName"));
	}

	private JSONObject storageSpaceOut(final int storageId, final int goodsId, final String colorCode) throws JSONException, Failure {
		JSONArray list = new JSONArray();
		for (JSONObject sum : sumStock(row -> row.getInt("StorageId") == storageId && row.getInt("GoodsId") == goodsId
				&& row.getString("ColorCode").equals(colorCode), "SpaceName").values())
			list.put(sum);
		return list(list);
	}

	/** One page of the orders dated within the posted s.Date conditions, each with its goods lines. */
	private JSONObject salesDetails(JSONArray conditions, int page) throws JSONException, Failure {
		LocalDate start = LocalDate.MIN, end = LocalDate.MAX;
		for (int i = 0; i < conditions.length(); i++) {
			JSONObject c = conditions.getJSONObject(i);
			if (!c.getString("Field").equals("s.Date"))
				throw new Failure("不支持的条件：" + c.getString("Field"));
			if (c.getString("Condition").equals(">="))
				start = date(c.getString("Value"));
			else if (c.getString("Condition").equals("<="))
				end = date(c.getString("Value"));
			else
				throw new Failure("不支持的条件：" + c.getString("Condition"));
		}
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (JSONObject order : reversed(salesOrders)) {
			LocalDate d = date(order.getString("Date"));
			if (d.isBefore(start) || d.isAfter(end))
				continue;
			JSONArray goods = new JSONArray();
			JSONArray shown = shownLines(order);
			for (int i = 0; i < shown.length(); i++)
				goods.put(pick(shown.getJSONObject(i), "GoodsName", "Unit", "Spec", "ColorCode", "Price", "Quantity", "Amount"));
			rows.add(new JSONObject(order.toString()).put("goods", goods));
		}
		return paged(rows, page, "SalesOrderId", "Number", "Date", "CustomerName", "UserName", "OutUserName", "Total", "goods");
	}

	private JSONObject payStyles() throws JSONException {
		JSONArray styles = seed.getJSONArray("payStyles");
		JSONArray list = new JSONArray();
		for (int i = 0; i < styles.length(); i++)
			list.put(new JSONObject().put("Name", styles.getString(i)));
		return list(list);
	}

	private JSONObject salesOrderPay(int id, String payStyle, JSONObject user) throws JSONException, Failure {
		JSONObject order = order(salesOrders, "SalesOrderId", id);
		if (!order.getString("PaidUserName").isEmpty())
			throw new Failure("单据已收款");
		boolean known = false;
		JSONArray styles = seed.getJSONArray("payStyles");
		for (int i = 0; i < styles.length(); i++)
			known |= styles.getString(i).equals(payStyle);
		if (!known)
			throw new Failure("请选择收款方式");
		order.put("PayStyle", payStyle).put("PaidUserName", user.getString("Name"));
		return ok(pick(order, "SalesOrderId", "UserName", "PaidUserName"));
	}

	private JSONObject salesOrderValid(int id, String validUserName) throws JSONException, Failure {
		JSONObject order = order(salesOrders, "SalesOrderId", id);
		order.put("ValidUserName", validUserName);
		return ok(pick(order, "SalesOrderId", "UserName", "ValidUserName"));
	}
}
