/*
 * execute has the compiled shape of a Kotlin suspend function: a trailing Continuation and an
 * Object result. onResponse and onError are suspend lambdas.
 */
package app.session;

import kotlin.Unit;

import java.util.Map;

import kotlin.coroutines.Continuation;

import kotlin.jvm.functions.Function2;

import org.json.JSONObject;

public interface RequestHandler {
    Object execute(
            Map<String, String> headers,
            Function2<? super JSONObject, ? super Continuation<? super Unit>, ? extends Object> onResponse,
            Function2<? super String, ? super Continuation<? super Unit>, ? extends Object> onError,
            Continuation<? super Unit> continuation);
}
