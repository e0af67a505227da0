/*
 * Serves three JSON POST endpoints on the loopback address from daemon threads: two translation
 * endpoints check the app key (v2 also checks an MD5 signature over key, target, timestamp, secret
 * and nonce) and rewrite text word by word from a five-language table. The image endpoint decodes
 * base64 images, runs them through the Tesseract helper and shapes the words as Cloud Vision text
 * annotations. A shared handler turns a wrong method or a bad body into 400 and an I/O failure
 * into 500, nesting the error under "error" on the vision path.
 */
package com.cylerex.stubs.server;

import com.cylerex.stubs.ocr.Tesseract;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the outside servers the SDK talks to, on 127.0.0.1:
 * the v2 translation server (POST v2/translate, Retrofit HiTranslator), the v1 translation server
 * (POST v1/translate, HttpURLConnection HiTranslator) and Google Cloud Vision's
 * POST v1/images:annotate (TEXT_DETECTION, done by tesseract).
 * Translation is word by word from a small dictionary; unknown words pass through.
 * Run on its own: java ... com.cylerex.stubs.server.StubServer [port [appKey appSecret]]
 */
public final class StubServer {

    public static final int DEFAULT_PORT = 8765;

    /** One row per word: en, zh, fr, de, es. */
    private static final String[] LANGS = {"en", "zh", "fr", "de", "es"};
    private static final String[] DICTIONARY = {
            "hello|你好|bonjour|hallo|hola", "world|世界|monde|welt|mundo", "good|好|bon|gut|bueno",
            "morning|早上|matin|morgen|mañana", "evening|晚上|soir|abend|tarde", "night|夜晚|nuit|nacht|noche",
            "friend|朋友|ami|freund|amigo", "thank|谢谢|merci|danke|gracias", "you|你|vous|sie|usted",
            "yes|是|oui|ja|sí", "no|不|non|nein|no", "please|请|s'il vous plaît|bitte|por favor",
            "water|水|eau|wasser|agua", "coffee|咖啡|café|kaffee|café", "tea|茶|thé|tee|té",
            "food|食物|nourriture|essen|comida", "menu|菜单|menu|speisekarte|menú", "exit|出口|sortie|ausgang|salida",
            "entrance|入口|entrée|eingang|entrada", "open|开|ouvert|offen|abierto",
            "closed|关闭|fermé|geschlossen|cerrado", "street|街道|rue|straße|calle",
            "station|车站|gare|bahnhof|estación", "train|火车|train|zug|tren", "bus|公共汽车|bus|bus|autobús",
            "airport|机场|aéroport|flughafen|aeropuerto", "hotel|酒店|hôtel|hotel|hotel",
            "room|房间|chambre|zimmer|habitación", "price|价格|prix|preis|precio", "book|书|livre|buch|libro",
            "cat|猫|chat|katze|gato", "dog|狗|chien|hund|perro", "house|房子|maison|haus|casa",
            "city|城市|ville|stadt|ciudad", "day|天|jour|tag|día", "today|今天|aujourd'hui|heute|hoy",
            "time|时间|temps|zeit|tiempo", "love|爱|amour|liebe|amor", "and|和|et|und|y",
            "welcome|欢迎|bienvenue|willkommen|bienvenido", "stop|停|arrêt|halt|alto",
            "danger|危险|danger|gefahr|peligro", "help|帮助|aide|hilfe|ayuda", "toilet|厕所|toilettes|toilette|baño",
            "shop|商店|magasin|geschäft|tienda", "milk|牛奶|lait|milch|leche", "bread|面包|pain|brot|pan",
            "apple|苹果|pomme|apfel|manzana", "big|大|grand|groß|grande", "small|小|petit|klein|pequeño",
    };
    private static final Pattern WORD = Pattern.compile("[\\p{L}\\p{M}]+(?:'[\\p{L}\\p{M}]+)*");

    private final HttpServer server;
    private final String appKey;
    private final String appSecret;
    private final Gson gson = new Gson();

    /** Binds 127.0.0.1:port (0 = a free port); requests must carry appKey and be signed with appSecret. */
    public StubServer(int port, String appKey, String appSecret) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/v2/translate", handler(this::translateV2));
        server.createContext("/v1/translate", handler(this::translateV1));
        server.createContext("/v1/images:annotate", handler(this::annotate));
    }

    public StubServer start() {
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL to put in the `cylerex.server` setting. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String key = args.length > 2 ? args[1] : "YOUR_SERVER_KEY";
        String secret = args.length > 2 ? args[2] : "YOUR_SERVER_SECRET";
        StubServer stub = new StubServer(port, key, secret).start();
        System.out.println("stub server on " + stub.getBaseUrl() + " (app key " + key + ")");
    }

    private interface Endpoint {
        JsonObject answer(JsonObject request) throws IOException;
    }

    /** POST with a JSON body -> JSON answer; anything else or a malformed body -> HTTP 400, a failure -> 500. */
    private HttpHandler handler(Endpoint endpoint) {
        return exchange -> {
            int status = 200;
            JsonObject answer;
            try {
                if (!"POST".equals(exchange.getRequestMethod())) throw new IllegalArgumentException("POST only");
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                answer = endpoint.answer(gson.fromJson(body, JsonObject.class));
            } catch (RuntimeException | IOException e) {
                status = e instanceof IOException ? 500 : 400;
                answer = error(status, e.toString());
                if (exchange.getRequestURI().getPath().contains("images:annotate")) {
                    JsonObject google = new JsonObject();
                    answer.addProperty("status", status == 400 ? "INVALID_ARGUMENT" : "INTERNAL");
                    google.add("error", answer);
                    answer = google;
                }
            }
            byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    /** v2: {app_key, to, texts, from, timestamp, nonce, sig} -> {code, message, result: {texts}}. */
    private JsonObject translateV2(JsonObject request) {
        String key = string(request, "app_key");
        String to = string(request, "to");
        if (!appKey.equals(key)) return error(401, "invalid app_key");
        // The client signs key&to&timestamp&secret&nonce with lower-case hex MD5.
        String signed = key + "&" + to + "&" + request.get("timestamp").getAsLong() + "&" + appSecret
                + "&" + string(request, "nonce");
        if (!md5(signed).equals(string(request, "sig"))) return error(403, "invalid sig");
        JsonArray texts = new JsonArray();
        for (JsonElement text : request.getAsJsonArray("texts")) {
            texts.add(translate(text.getAsString(), string(request, "from"), to));
        }
        JsonObject result = new JsonObject();
        result.add("texts", texts);
        return success(result);
    }

    /** v1: {to, text, k, from?} -> {code, message, result: {text}}. */
    private JsonObject translateV1(JsonObject request) {
        if (!appKey.equals(string(request, "k"))) return error(401, "invalid key");
        JsonObject result = new JsonObject();
        result.addProperty("text", translate(string(request, "text"), string(request, "from"), string(request, "to")));
        return success(result);
    }

    /** Cloud Vision images:annotate: TEXT_DETECTION by tesseract, one response per request. */
    private JsonObject annotate(JsonObject batch) throws IOException {
        JsonArray responses = new JsonArray();
        for (JsonElement element : batch.getAsJsonArray("requests")) {
            JsonObject request = element.getAsJsonObject();
            JsonObject response = new JsonObject();
            boolean text = false;
            for (JsonElement feature : request.getAsJsonArray("features")) {
                // Any type ending in TEXT_DETECTION counts, so DOCUMENT_TEXT_DETECTION gets the
                // same answer as TEXT_DETECTION.
                text |= string(feature.getAsJsonObject(), "type").endsWith("TEXT_DETECTION");
            }
            String lang = "en";
            JsonObject context = request.getAsJsonObject("imageContext");
            if (context != null && context.has("languageHints") && context.getAsJsonArray("languageHints").size() > 0) {
                // Only the first language hint is used, and without hints English is read, whereas
                // Cloud Vision detects the language itself.
                lang = context.getAsJsonArray("languageHints").get(0).getAsString();
            }
            if (text) {
                byte[] image = Base64.getMimeDecoder().decode(string(request.getAsJsonObject("image"), "content"));
                try {
                    textDetection(Tesseract.run(out -> out.write(image), lang, 3), response);
                } catch (IOException e) {
                    response.add("error", error(13, "ocr failed: " + e.getMessage()));
                }
            }
            responses.add(response);
        }
        JsonObject answer = new JsonObject();
        answer.add("responses", responses);
        return answer;
    }

    /** textAnnotations (whole text first, then each word) and fullTextAnnotation.text; nothing when no words. */
    private static void textDetection(List<Tesseract.Word> words, JsonObject response) {
        if (words.isEmpty()) return;
        Map<String, List<String>> lines = new LinkedHashMap<>();
        JsonArray annotations = new JsonArray();
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
        for (Tesseract.Word w : words) {
            lines.computeIfAbsent(w.block + "/" + w.par + "/" + w.line, k -> new ArrayList<>()).add(w.text);
            annotations.add(annotation(w.text, w.left, w.top, w.left + w.width, w.top + w.height));
            left = Math.min(left, w.left);
            top = Math.min(top, w.top);
            right = Math.max(right, w.left + w.width);
            bottom = Math.max(bottom, w.top + w.height);
        }
        StringBuilder whole = new StringBuilder();
        for (List<String> line : lines.values()) whole.append(String.join(" ", line)).append('\n');
        JsonObject first = annotation(whole.toString(), left, top, right, bottom);
        // The locale is always "en", whatever was read, unlike Cloud Vision, which reports the
        // detected language.
        first.addProperty("locale", "en");
        JsonArray all = new JsonArray();
        all.add(first);
        all.addAll(annotations);
        // Here fullTextAnnotation holds only the text; Cloud Vision also fills its pages with
        // blocks, paragraphs, words and symbols.
        JsonObject full = new JsonObject();
        full.addProperty("text", whole.toString());
        response.add("textAnnotations", all);
        response.add("fullTextAnnotation", full);
    }

    private static JsonObject annotation(String description, int left, int top, int right, int bottom) {
        JsonArray vertices = new JsonArray();
        int[][] corners = {{left, top}, {right, top}, {right, bottom}, {left, bottom}};
        for (int[] corner : corners) {
            JsonObject vertex = new JsonObject();
            vertex.addProperty("x", corner[0]);
            vertex.addProperty("y", corner[1]);
            vertices.add(vertex);
        }
        JsonObject poly = new JsonObject();
        poly.add("vertices", vertices);
        JsonObject annotation = new JsonObject();
        annotation.addProperty("description", description);
        annotation.add("boundingPoly", poly);
        return annotation;
    }

    /** Word by word, case-insensitive; unknown words, languages and "auto" sources are handled as they come. */
    static String translate(String text, String from, String to) {
        if (text == null) return "";
        int source = column(from);
        int target = column(to);
        Matcher m = WORD.matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String word = m.group();
            String translated = word;
            for (String entry : DICTIONARY) {
                String[] row = entry.split("\\|");
                boolean hit = false;
                for (int c = 0; c < row.length && !hit; c++) {
                    hit = (source < 0 || source == c) && row[c].equalsIgnoreCase(word);
                }
                if (hit && target >= 0) {
                    translated = row[target];
                    if (word.length() > 1 && word.equals(word.toUpperCase(Locale.ROOT))) {
                        translated = translated.toUpperCase(Locale.ROOT);
                    } else if (Character.isUpperCase(word.charAt(0))) {
                        translated = Character.toUpperCase(translated.charAt(0)) + translated.substring(1);
                    }
                    break;
                }
            }
            m.appendReplacement(out, Matcher.quoteReplacement(translated));
        }
        m.appendTail(out);
        return out.toString();
    }

    private static int column(String language) {
        if (language == null) return -1;
        String iso = language.split("[-_]")[0].toLowerCase(Locale.ROOT);
        for (int i = 0; i < LANGS.length; i++) if (LANGS[i].equals(iso)) return i;
        return -1;
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object == null ? null : object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject success(JsonObject result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", 200);
        answer.addProperty("message", "success");
        answer.add("result", result);
        return answer;
    }

    private static JsonObject error(int code, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("message", message);
        return answer;
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
