/*
 * Stand-in for a language model: the AI provider the AI Helper asks through the OpenAI chat
 * completions API (POST <base URL>/chat/completions, non-streaming). It builds each reply from the
 * request's last user message: when the question names a collection of the MongoDB server given
 * on the command line, the reply is a short sentence and a fenced db.<collection>.find(...) made
 * from words of the question ("total over 100", "status is shipped", "sorted by total
 * descending", "first 5"); otherwise it restates the question.
 *
 * Usage: AiProviderStub <port> <mongodb connection string>   (listens on 127.0.0.1; base URL
 * http://127.0.0.1:<port>/v1)
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bson.Document;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class AiProviderStub {

    private static final Pattern COMPARISON = Pattern.compile(
            "(\\w+)\\s+(over|above|greater than|more than|under|below|less than|is|equals|equal to)\\s+(\"[^\"]*\"|'[^']*'|[\\w.-]+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern SORT = Pattern.compile("(?:sorted|ordered) by (\\w+)(\\s+desc\\w*)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern LIMIT = Pattern.compile("\\b(?:first|top|limit)\\s+(\\d+)", Pattern.CASE_INSENSITIVE);

    private final HttpServer server;
    private final String mongoUri;

    public AiProviderStub(int port, String mongoUri) throws IOException {
        this.mongoUri = mongoUri;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: AiProviderStub <port> <mongodb connection string>");
            System.exit(2);
        }
        AiProviderStub stub = new AiProviderStub(Integer.parseInt(args[0]), args[1]);
        stub.start();
        System.out.println("AI provider stand-in at http://127.0.0.1:" + stub.getPort() + "/v1");
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !exchange.getRequestURI().getPath().endsWith("/chat/completions")) {
            send(exchange, 404, new Document("error", new Document("message", "Only POST /chat/completions is served")));
            return;
        }
        Document request = Document.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String question = "";
        for (Document message : request.getList("messages", Document.class, List.of())) {
            if ("user".equals(message.getString("role"))) question = String.valueOf(message.get("content"));
        }
        String answer = reply(question.strip());
        Document choice = new Document("index", 0)
                .append("message", new Document("role", "assistant").append("content", answer))
                .append("finish_reason", "stop");
        int promptTokens = question.split("\\s+").length;
        int answerTokens = answer.split("\\s+").length;
        send(exchange, 200, new Document("id", "chatcmpl-" + System.nanoTime())
                .append("object", "chat.completion")
                .append("created", System.currentTimeMillis() / 1000)
                .append("model", request.getString("model"))
                .append("choices", List.of(choice))
                .append("usage", new Document("prompt_tokens", promptTokens).append("completion_tokens", answerTokens)
                        .append("total_tokens", promptTokens + answerTokens)));
    }

    private static void send(HttpExchange exchange, int status, Document body) throws IOException {
        byte[] bytes = body.toJson().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String reply(String question) {
        String collection = namedCollection(question);
        if (collection == null) {
            return "You asked: \"" + question + "\". Name a collection of the connected server and I will write a query for it.";
        }
        StringBuilder query = new StringBuilder("db.").append(collection).append(".find(").append(filter(question)).append(")");
        Matcher sort = SORT.matcher(question);
        if (sort.find()) query.append(".sort({").append(sort.group(1)).append(": ").append(sort.group(2) != null ? -1 : 1).append("})");
        Matcher limit = LIMIT.matcher(question);
        if (limit.find()) query.append(".limit(").append(limit.group(1)).append(")");
        return "Here is a query on the " + collection + " collection for that:\n\n```javascript\n" + query + "\n```";
    }

    private static String filter(String question) {
        List<String> conditions = new ArrayList<>();
        Matcher m = COMPARISON.matcher(question);
        while (m.find()) {
            String operator = switch (m.group(2).toLowerCase(Locale.ROOT)) {
                case "over", "above", "greater than", "more than" -> "$gt";
                case "under", "below", "less than" -> "$lt";
                default -> null;
            };
            String value = literal(m.group(3));
            conditions.add(m.group(1) + ": " + (operator == null ? value : "{" + operator + ": " + value + "}"));
        }
        return "{" + String.join(", ", conditions) + "}";
    }

    private static String literal(String word) {
        if (word.startsWith("\"") || word.startsWith("'")) return "\"" + word.substring(1, word.length() - 1) + "\"";
        if (word.matches("-?\\d+(\\.\\d+)?") || word.equals("true") || word.equals("false")) return word;
        return "\"" + word + "\"";
    }

    /**
     * The first collection of the server whose name, or its singular, is a word of the question.
     */
    private String namedCollection(String question) {
        List<String> words = List.of(question.toLowerCase(Locale.ROOT).split("[^\\p{Alnum}_]+"));
        try (MongoClient client = MongoClients.create(mongoUri)) {
            for (String database : client.listDatabaseNames()) {
                if (List.of("admin", "local", "config").contains(database)) continue;
                for (String name : client.getDatabase(database).listCollectionNames()) {
                    String lower = name.toLowerCase(Locale.ROOT);
                    if (words.contains(lower) || (lower.endsWith("s") && words.contains(lower.substring(0, lower.length() - 1)))) {
                        return name;
                    }
                }
            }
        }
        return null;
    }
}
