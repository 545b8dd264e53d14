package io.github.melviria.ttdev.util

import com.google.gson.Gson
import com.google.gson.JsonElement

import java.net.http.HttpResponse.BodyHandler
import java.net.http.HttpResponse.BodySubscriber
import java.net.http.HttpResponse.BodySubscribers
import java.net.http.HttpResponse.ResponseInfo
import java.util.function.Function

internal object JsonBodyHandler : BodyHandler<JsonElement> {

    /**
     * The body is always decoded as UTF-8, whatever the Content-Type header says, and the response
     * stream is closed once parsing ends.
     */
    override fun apply(responseInfo: ResponseInfo): BodySubscriber<JsonElement> =
        BodySubscribers.mapping(
            BodySubscribers.ofInputStream(),
            Function { stream ->
                stream.reader(Charsets.UTF_8).use { reader ->
                    this.gson.fromJson(reader, JsonElement::class.java)
                }
            }
        )

    private val gson = Gson();

}
