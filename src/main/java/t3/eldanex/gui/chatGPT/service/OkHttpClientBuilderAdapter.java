package t3.eldanex.gui.chatGPT.service;

import dev.langchain4j.http.client.HttpClient;
import dev.langchain4j.http.client.HttpClientBuilder;

import java.time.Duration;

import okhttp3.OkHttpClient;

/**
 * Adapts an OkHttp builder to the langchain4j HttpClientBuilder contract. Timeouts are kept in two
 * places: the fields below, which the getters report, and the wrapped OkHttp builder, which
 * build() uses.
 */
public class OkHttpClientBuilderAdapter implements HttpClientBuilder {

    private final OkHttpClient.Builder okHttpBuilder;
    private Duration connectTimeoutValue = Duration.ofSeconds(10);
    private Duration readTimeoutValue = Duration.ofSeconds(60);

    public OkHttpClient.Builder getBuilder() {
        return okHttpBuilder;
    }

    /**
     * Writes the 10 s connect and 60 s read defaults into the given builder, replacing any
     * timeouts the caller set on it. Timeouts changed later through getBuilder() are not reflected
     * by connectTimeout() or readTimeout().
     */
    public OkHttpClientBuilderAdapter(OkHttpClient.Builder okHttpBuilder) {
        this.okHttpBuilder = okHttpBuilder;
        this.okHttpBuilder.connectTimeout(connectTimeoutValue);
        this.okHttpBuilder.readTimeout(readTimeoutValue);
    }
    @Override
    public Duration connectTimeout() {
        return connectTimeoutValue;
    }

    @Override
    public Duration readTimeout() {
        return readTimeoutValue;
    }

    /**
     * Sets the connect timeout on this {@link HttpClientBuilder}.
     *
     * @param timeout connection timeout
     * @return this {@link HttpClientBuilder} for fluent builder-style usage.
     */
    @Override
    public HttpClientBuilder connectTimeout(Duration timeout) {
        connectTimeoutValue = timeout;
        okHttpBuilder.connectTimeout(timeout);
        return this;
    }

    /**
     * Sets the read timeout on this {@link HttpClientBuilder}.
     *
     * @param timeout read timeout
     * @return this {@link HttpClientBuilder} for fluent builder-style usage.
     */
    @Override
    public HttpClientBuilder readTimeout(Duration timeout) {
        readTimeoutValue = timeout;
        okHttpBuilder.readTimeout(timeout);
        return this;
    }

    /**
     * Builds the {@link HttpClient}.
     *
     * @return the {@link HttpClient}
     */
    @Override
    public HttpClient build() {
        // Each call builds a new client from the shared builder, so timeouts set after one build
        // apply only to later builds.
        return new OkHttpClientAdapter(okHttpBuilder.build());
    }
}
