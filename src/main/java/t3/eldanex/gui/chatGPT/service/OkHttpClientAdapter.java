/*
 * Bridges langchain4j's HttpClient interface to an OkHttpClient passed in. Each request is rebuilt
 * as an OkHttp Request and executed synchronously. The response is then either read whole into a
 * SuccessfulHttpResponse or streamed as server-sent events to langchain4j's parser and listener.
 */
package t3.eldanex.gui.chatGPT.service;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import dev.langchain4j.exception.HttpException;
import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpRequest;
import dev.langchain4j.http.client.SuccessfulHttpResponse;
import dev.langchain4j.http.client.sse.ServerSentEventListener;
import dev.langchain4j.http.client.sse.ServerSentEventParser;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Runs langchain4j's HTTP requests with OkHttp, so they use OkHttp's proxy and timeouts. A status
 * outside 2xx becomes an HttpException with the response body.
 */
public class OkHttpClientAdapter implements HttpClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final OkHttpClient client;

    public OkHttpClientAdapter(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public SuccessfulHttpResponse execute(HttpRequest request) throws HttpException {
        // try-with-resources closes the response, and with it the body stream, on every path.
        try (Response response = client.newCall(toOkHttp(request)).execute()) {
            // The body is read before the status check, so the HttpException carries the error
            // text the server sent.
            String body = response.body() == null ? "" : response.body().string();
            if (!response.isSuccessful()) throw new HttpException(response.code(), body);
            return SuccessfulHttpResponse.builder()
                    .statusCode(response.code())
                    .headers(response.headers().toMultimap())
                    .body(body)
                    .build();
        } catch (IOException e) {
            // I/O failures surface unchecked, since the interface method declares only
            // HttpException.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void execute(HttpRequest request, ServerSentEventParser parser, ServerSentEventListener listener) {
        try (Response response = client.newCall(toOkHttp(request)).execute()) {
            if (!response.isSuccessful()) {
                listener.onError(new HttpException(response.code(), response.body() == null ? "" : response.body().string()));
                return;
            }
            listener.onOpen(SuccessfulHttpResponse.builder()
                    .statusCode(response.code())
                    .headers(response.headers().toMultimap())
                    .build());
            // The parser reads the stream to its end and calls the listener per event; onClose
            // follows only a normal end, while any exception, including one thrown by the
            // listener, goes to onError instead.
            parser.parse(response.body().byteStream(), listener);
            listener.onClose();
        } catch (Exception e) {
            listener.onError(e);
        }
    }

    private static Request toOkHttp(HttpRequest request) {
        Request.Builder builder = new Request.Builder().url(request.url());
        for (Map.Entry<String, List<String>> header : request.headers().entrySet()) {
            for (String value : header.getValue()) builder.addHeader(header.getKey(), value);
        }
        // Every body is sent with a JSON media type, and a POST without a body gets an empty one
        // because OkHttp requires a body for POST.
        RequestBody body = request.body() == null ? null : RequestBody.create(request.body(), JSON);
        switch (request.method()) {
            case GET -> builder.get();
            case DELETE -> builder.delete(body);
            case POST -> builder.post(body == null ? RequestBody.create(new byte[0]) : body);
        }
        return builder.build();
    }
}
