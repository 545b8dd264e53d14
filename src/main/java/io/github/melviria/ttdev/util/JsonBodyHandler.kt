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
     * The body is always decoded as UTF-8, whatever the Content-Type header says, and is parsed
     * once it has been received in full.
     */
    override fun apply(responseInfo: ResponseInfo): BodySubscriber<JsonElement> =
        BodySubscribers.mapping(
            BodySubscribers.ofString(Charsets.UTF_8),
            Function { body ->
                this.gson.fromJson(body, JsonElement::class.java)
            }
        )

    private val gson = Gson()

}
