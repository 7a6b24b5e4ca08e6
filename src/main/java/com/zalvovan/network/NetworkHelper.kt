/*
 * Collects headers, then on each execute builds a fresh HttpAsyncTask, copies the headers onto it
 * and wraps the caller's listener. A failed transport result passes through as it is. A converter
 * exception becomes a new failed result. Only a successful, readable body delivers the converted
 * value.
 */
package com.zalvovan.network

import com.zalvovan.Log
import com.zalvovan.Result
import org.json.JSONObject

/**
 * One request through HttpAsyncTask whose reply body is read by resultConverter. The listener
 * gets the transport's result and the converted body; when the request fails, or the body can't
 * be read, it gets a failed result and what the converter makes of an empty body. It is called
 * on the HTTP client's thread.
 */
class NetworkHelper<T>(
    private val url: String,
    private val method: String,
    private val resultConverter: (ByteArray) -> T
) {
    /**
     * Insertion-ordered, so headers reach the task in the order they were added; adding a key
     * again replaces its value.
     */
    private val headers = LinkedHashMap<String, String>()

    fun addHeader(key: String, value: String?) {
        headers[key] = value ?: ""
    }

    fun execute(listener: (Result, T) -> Unit) {
        // With no params, the overload taking a null JSONObject is used.
        execute(null, listener)
    }

    fun execute(params: JSONObject?, listener: (Result, T) -> Unit) {
        val task = HttpAsyncTask(url, method)
        headers.forEach { (key, value) -> task.addHeader(key, value) }
        val httpListener = HttpAsyncTask.HttpAsyncTaskListener { result, body ->
            if (!result.isSuccess) {
                listener(result, resultConverter(ByteArray(0)))
                return@HttpAsyncTaskListener
            }
            val converted = try {
                // A null body reads as empty, which CONVERTER_JSON_OBJECT turns into an empty
                // object.
                resultConverter((body ?: "").toByteArray(Charsets.UTF_8))
            } catch (e: Exception) {
                Log.e(TAG, "$url : unreadable response : $e")
                // The transport's own result is dropped here; the listener sees only this new
                // result, carrying the exception's message.
                listener(Result(196613, e.message ?: "unreadable response"), resultConverter(ByteArray(0)))
                return@HttpAsyncTaskListener
            }
            listener(result, converted)
        }
        task.execute(params, httpListener)
    }

    companion object {
        private const val TAG = "NetworkHelper"

        /** The body as a JSON object; an empty body is an empty object. */
        val CONVERTER_JSON_OBJECT: (ByteArray) -> JSONObject = { bytes ->
            val text = String(bytes, Charsets.UTF_8)
            if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }
}
