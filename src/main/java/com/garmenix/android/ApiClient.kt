/*
 * Wraps a store backend's JSON-over-HTTP endpoints: login, product and category catalog, walk-in
 * order creation, order listing and a dashboard summary. Each call opens its own HttpURLConnection
 * against BASE_URL and does blocking I/O on the calling thread. It reads the whole body from the
 * input stream on a 2xx code or the error stream otherwise, then parses it with org.json, so
 * fields in error bodies are still read. The token and storeId from a successful login are passed
 * into every later call; nothing is kept between calls. Failures never throw: login and
 * createOrder return a failed result, the list fetches return what was parsed so far, and
 * fetchSummary returns null.
 */
package com.garmenix.android

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Singleton with no mutable state; the only varying input besides call arguments is the base URL
 * property.
 */
object ApiClient {
    // 10.0.2.2 is the emulator's alias for the host loopback; the store.base_url system property,
    // read at each call, points the app elsewhere
    private val BASE_URL get() = System.getProperty("store.base_url", "http://10.0.2.2/store/")

    /**
     * On failure only success and message are set; every other field keeps its empty default, so
     * callers must check success before using token or storeId.
     */
    data class LoginResult(
        val success: Boolean,
        val message: String,
        val token: String = "",
        val name: String = "",
        val email: String = "",
        val type: String = "",
        val permissions: List<String> = emptyList(),
        val storeId: Int = 0,
        val storeName: String = ""
    )

    data class Category(val id: Int, val name: String)

    /**
     * categoryId is 0 when the server omits category_id.
     */
    data class Product(val id: Int, val name: String, val price: Double, val categoryId: Int = 0)

    data class OrderResult(
        val success: Boolean,
        val message: String,
        val orderId: Int = 0,
        val total: Double = 0.0
    )

    /**
     * The same type is filled from two responses: source comes from source_device in fetchOrders
     * but from source in fetchSummary's latest list.
     */
    data class Order(val id: Int, val status: String, val total: Double, val source: String, val createdAt: String)

    /**
     * Each count/total pair comes from one nested object (today, all, mobile, web); a missing
     * object yields 0 and 0.0.
     */
    data class Summary(
        val todayCount: Int,
        val todayTotal: Double,
        val allCount: Int,
        val allTotal: Double,
        val mobileCount: Int,
        val mobileTotal: Double,
        val webCount: Int,
        val webTotal: Double,
        val latest: List<Order>
    )

    /**
     * The credentials and deviceName are sent as a JSON body. Success is decided by the body's
     * status field, not the HTTP code.
     */
    fun login(email: String, password: String, deviceName: String = "android-app"): LoginResult {
        return try {
            val url = URL(BASE_URL + "api/auth/login.php")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                doOutput = true
                connectTimeout = 15000
                readTimeout = 15000
            }
            val json = JSONObject().apply {
                put("email", email)
                put("password", password)
                put("device_name", deviceName)
            }
            // Closing the writer through use flushes the body before responseCode is read, which
            // is what sends the request and waits for the reply.
            OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }

            val code = conn.responseCode
            // On an error code with no body errorStream can be null; the reader then throws and
            // the catch below turns it into a failed result.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val resp = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            conn.disconnect()

            val respJson = JSONObject(resp)
            // A 200 reply whose status is false or missing counts as a failure, and an error-code
            // reply with status true counts as success.
            if (respJson.optBoolean("status", false)) {
                val user = respJson.optJSONObject("user")
                val perms = mutableListOf<String>()
                user?.optJSONArray("permissions")?.let { arr ->
                    for (i in 0 until arr.length()) perms += arr.optString(i)
                }
                val stores = respJson.optJSONArray("stores")
                // Only the first store in the array is used; later stores are ignored.
                val firstStore = stores?.optJSONObject(0)
                // storeId prefers the top-level store_id, then the first store's id, then 0. For
                // example, with no store_id and stores [{"id":7,"name":"Main"}], storeId is 7 and
                // storeName is Main. storeName always comes from the first store, even when
                // store_id names another.
                LoginResult(
                    success = true,
                    message = "OK",
                    token = respJson.optString("token"),
                    name = user?.optString("name") ?: "",
                    email = user?.optString("email") ?: "",
                    type = user?.optString("type") ?: "",
                    permissions = perms,
                    storeId = respJson.optInt("store_id", firstStore?.optInt("id", 0) ?: 0),
                    storeName = firstStore?.optString("name") ?: ""
                )
            } else {
                // The server's msg is shown as is; "Login failed" only when msg is absent.
                LoginResult(false, respJson.optString("msg", "Login failed"))
            }
        } catch (e: Exception) {
            // Covers timeouts, unreachable hosts and non-JSON bodies alike; an exception without a
            // message becomes "Network error".
            LoginResult(false, e.message ?: "Network error")
        }
    }

    /**
     * Requests at most 200 products for the store; no paging is done, so anything beyond what the
     * server returns for that limit is not fetched.
     */
    fun fetchProducts(token: String, storeId: Int): List<Product> {
        val result = mutableListOf<Product>()
        try {
            val url = URL(BASE_URL + "api/catalog/products.php?store_id=$storeId&limit=200")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                connectTimeout = 15000
                readTimeout = 15000
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val resp = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            conn.disconnect()

            val respJson = JSONObject(resp)
            // A reply without a products array, such as an auth error body, yields an empty list
            // indistinguishable from an empty catalog.
            val arr = respJson.optJSONArray("products") ?: return result
            for (i in 0 until arr.length()) {
                // Entries that are not JSON objects are skipped rather than failing the whole
                // list.
                val p = arr.optJSONObject(i) ?: continue
                result += Product(
                    id = p.optInt("id"),
                    name = p.optString("name"),
                    price = p.optDouble("price", 0.0),
                    categoryId = p.optInt("category_id", 0)
                )
            }
        } catch (_: Exception) {
            // ignore, return what was collected so far
        }
        return result
    }

    /**
     * Each pair is (product id, quantity). The order type is always walkin, and the server
     * computes the total returned in OrderResult.
     */
    fun createOrder(token: String, storeId: Int, items: List<Pair<Int, Int>>): OrderResult {
        return try {
            val url = URL(BASE_URL + "api/orders/create.php")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer $token")
                doOutput = true
                connectTimeout = 15000
                readTimeout = 15000
            }
            val itemsArr = JSONArray()
            // For example, listOf(12 to 2, 5 to 1) becomes
            // [{"product_id":12,"qty":2},{"product_id":5,"qty":1}]; order and duplicates are kept
            // as given.
            for ((pid, qty) in items) {
                itemsArr.put(JSONObject().put("product_id", pid).put("qty", qty))
            }
            val json = JSONObject().apply {
                put("store_id", storeId)
                put("order_type", "walkin")
                put("items", itemsArr)
            }
            OutputStreamWriter(conn.outputStream).use { it.write(json.toString()) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val resp = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            conn.disconnect()

            val respJson = JSONObject(resp)
            // Same rule as login: the body's status field decides success, and orderId and total
            // fall back to 0 when absent.
            if (respJson.optBoolean("status", false)) {
                OrderResult(
                    success = true,
                    message = "OK",
                    orderId = respJson.optInt("order_id", 0),
                    total = respJson.optDouble("total", 0.0)
                )
            } else {
                OrderResult(false, respJson.optString("msg", "Order failed"))
            }
        } catch (e: Exception) {
            OrderResult(false, e.message ?: "Network error")
        }
    }

    /**
     * Errors and missing arrays both give an empty or partial list, as in fetchProducts.
     */
    fun fetchCategories(token: String, storeId: Int): List<Category> {
        val result = mutableListOf<Category>()
        try {
            val url = URL(BASE_URL + "api/catalog/categories.php?store_id=$storeId")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                connectTimeout = 15000
                readTimeout = 15000
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val resp = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            conn.disconnect()

            val respJson = JSONObject(resp)
            val arr = respJson.optJSONArray("categories") ?: return result
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                result += Category(
                    id = c.optInt("id"),
                    name = c.optString("name")
                )
            }
        } catch (_: Exception) {
            // ignore
        }
        return result
    }

    /**
     * filters become extra query parameters after store_id.
     */
    fun fetchOrders(token: String, storeId: Int, filters: Map<String, String> = emptyMap()): List<Order> {
        val result = mutableListOf<Order>()
        try {
            val query = StringBuilder("store_id=$storeId")
            // Blank values are dropped and values are URL-encoded, but keys are appended raw. For
            // example, storeId 3 with mapOf("status" to "paid", "q" to "") gives
            // store_id=3&status=paid, and a value "a b" becomes a+b.
            filters.forEach { (k, v) -> if (v.isNotBlank()) query.append("&$k=${URLEncoder.encode(v, "UTF-8")}") }
            val url = URL(BASE_URL + "api/orders/list.php?$query")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                connectTimeout = 15000
                readTimeout = 15000
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val resp = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            conn.disconnect()

            val respJson = JSONObject(resp)
            // No orders array means an empty result, whether the store has no orders or the
            // request was rejected.
            val arr = respJson.optJSONArray("orders") ?: return result
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                result += Order(
                    id = o.optInt("id"),
                    status = o.optString("status"),
                    total = o.optDouble("total", 0.0),
                    source = o.optString("source_device"),
                    createdAt = o.optString("created_at")
                )
            }
        } catch (_: Exception) {
            // ignore
        }
        return result
    }

    /**
     * Returns null only when an exception occurs, such as a network failure or a non-JSON body. A
     * JSON error body without the expected objects still produces a Summary of zeros with an empty
     * latest list.
     */
    fun fetchSummary(token: String, storeId: Int): Summary? {
        return try {
            val url = URL(BASE_URL + "api/dashboard/summary.php?store_id=$storeId")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                setRequestProperty("Authorization", "Bearer $token")
                connectTimeout = 15000
                readTimeout = 15000
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val resp = BufferedReader(InputStreamReader(stream, Charsets.UTF_8)).use { it.readText() }
            conn.disconnect()

            val j = JSONObject(resp)
            val today = j.optJSONObject("today")
            val all = j.optJSONObject("all")
            val mobile = j.optJSONObject("mobile")
            val web = j.optJSONObject("web")
            // A missing latest array leaves the list empty, and non-object entries are skipped.
            val latestArr = j.optJSONArray("latest")
            val latest = mutableListOf<Order>()
            if (latestArr != null) {
                for (i in 0 until latestArr.length()) {
                    val o = latestArr.optJSONObject(i) ?: continue
                    latest += Order(
                        id = o.optInt("id"),
                        status = o.optString("status"),
                        total = o.optDouble("total", 0.0),
                        source = o.optString("source"),
                        createdAt = o.optString("created_at")
                    )
                }
            }
            // today, all, mobile and web are optional; each absent one contributes 0 and 0.0
            // instead of failing the whole summary.
            Summary(
                todayCount = today?.optInt("count", 0) ?: 0,
                todayTotal = today?.optDouble("total", 0.0) ?: 0.0,
                allCount = all?.optInt("count", 0) ?: 0,
                allTotal = all?.optDouble("total", 0.0) ?: 0.0,
                mobileCount = mobile?.optInt("count", 0) ?: 0,
                mobileTotal = mobile?.optDouble("total", 0.0) ?: 0.0,
                webCount = web?.optInt("count", 0) ?: 0,
                webTotal = web?.optDouble("total", 0.0) ?: 0.0,
                latest = latest
            )
        } catch (_: Exception) {
            null
        }
    }
}
