package app.util

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

import java.lang.reflect.Type

// Converts empty response bodies to null instead of passing them to the next converter.
class ResponseBodyConverterFactory : Converter.Factory() {
    override fun responseBodyConverter(
        type: Type,
        annotations: Array<Annotation>, retrofit: Retrofit,
    ): Converter<ResponseBody, *> {
        // Takes the converter after this one, so this factory must be registered before the one
        // that parses bodies.
        val delegate = retrofit.nextResponseBodyConverter<Any>(this, type, annotations)
        // Only a declared length of zero gives null. An unknown length (-1) still goes to the
        // delegate.
        return Converter<ResponseBody, Any?> { body -> if (body.contentLength() == 0L) null else delegate.convert(body) }
    }
}
