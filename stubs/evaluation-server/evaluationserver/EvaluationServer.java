/*
 * Stand-in for the evaluation server that the app reaches at http://service.example (its real
 * server can't be had here). Plain Java with com.sun.net.httpserver, no dependency:
 *   POST /rest/evaluation  encrypted {"code","version"}: 409 for another API version, 404 for an
 *                          unknown code, else the encrypted evaluation with hc computed from its
 *                          password and school
 *   GET  /images/<name>    the PNG files that the evaluations name
 *   POST /rest/result      encrypted result: recorded (appended to results.jsonl in the results
 *                          folder, and printed) with 200; 400 when it can't be decrypted or parsed
 * Bodies are RSA(AES key) + "-----" + IV + ":::::" + AES/CBC data, as the app's Utils reads and
 * writes them; this side holds the private key (data/data_private.key).
 * Start: java stubs/evaluation-server/evaluationserver/EvaluationServer.java PORT DATA_FOLDER RESULTS_FOLDER [API_VERSION]
 */
package evaluationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EvaluationServer {
    private static final String KEY_SEPARATOR = "-----";
    private static final String DATA_SEPARATOR = ":::::";
    private static final int IV_SIZE = 16;

    private final HttpServer server;
    private final Path data;
    private final Path results;
    private final int apiVersion;
    private final RSAPrivateKey key;

    public EvaluationServer(int port, Path data, Path results, int apiVersion) throws Exception {
        this.data = data;
        this.results = results;
        this.apiVersion = apiVersion;
        String pem = Files.readString(data.resolve("data_private.key")).replaceAll("-----[A-Z ]+-----", "");
        key = (RSAPrivateKey) KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/evaluation", this::evaluation);
        server.createContext("/rest/result", this::result);
        server.createContext("/images/", this::image);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        EvaluationServer server = new EvaluationServer(Integer.parseInt(args[0]), Paths.get(args[1]),
                Paths.get(args[2]), args.length > 3 ? Integer.parseInt(args[3]) : 5);
        System.out.println("Evaluation server stand-in on 127.0.0.1:" + server.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void evaluation(HttpExchange exchange) throws IOException {
        Map<String, Object> request;
        try {
            request = (Map<String, Object>) Json.parse(new String(decrypt(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 400, "unreadable request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!String.valueOf(apiVersion).equals(String.valueOf(request.get("version")))) {
            send(exchange, 409, ("API version " + apiVersion + " expected").getBytes(StandardCharsets.UTF_8));
            return;
        }
        String code = String.valueOf(request.get("code"));
        Path file = data.resolve("evaluations").resolve(code + ".json");
        if (!code.matches("[A-Za-z0-9_-]+") || !Files.isRegularFile(file)) {
            send(exchange, 404, ("no evaluation " + code).getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            Map<String, Object> evaluation = (Map<String, Object>) Json.parse(Files.readString(file));
            String password = (String) evaluation.remove("password");
            evaluation.put("hc", hashedCode(password, (String) evaluation.get("school")));
            System.out.println("evaluation " + code + " sent");
            send(exchange, 200, encrypt(Json.write(evaluation).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    @SuppressWarnings("unchecked")
    private void result(HttpExchange exchange) throws IOException {
        String line;
        try {
            Map<String, Object> result = (Map<String, Object>) Json.parse(new String(decrypt(exchange.getRequestBody().readAllBytes()), StandardCharsets.UTF_8));
            for (String field : new String[]{"code", "std_id", "std_name", "lflag"})
                if (!result.containsKey(field))
                    throw new IllegalArgumentException("missing " + field);
            for (Object answer : (List<Object>) result.get("answers"))
                if (!((Map<String, Object>) answer).keySet().containsAll(List.of("qid", "given", "time")))
                    throw new IllegalArgumentException("incomplete answer " + Json.write(answer));
            line = Json.write(result);
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        Files.createDirectories(results);
        Files.writeString(results.resolve("results.jsonl"), line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        System.out.println("result " + line);
        send(exchange, 200, new byte[0]);
    }

    private void image(HttpExchange exchange) throws IOException {
        Path file = data.resolve("images").resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0)
            exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** The rule of the app's Utils.getSHA512Pass: SHA-512 of Base64(upper-cased school) + salt, then the password. */
    static String hashedCode(String password, String school) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        digest.update((Base64.getEncoder().encodeToString(school.toUpperCase().getBytes(StandardCharsets.UTF_8)) + "_/rede.dat")
                .getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(password.getBytes(StandardCharsets.UTF_8)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Reads a body that the app's Utils.encrypt wrote with the public key. */
    public byte[] decrypt(byte[] body) throws GeneralSecurityException {
        int rsaSize = key.getModulus().bitLength() / 8;
        int ivAt = rsaSize + KEY_SEPARATOR.length();
        int dataAt = ivAt + IV_SIZE + DATA_SEPARATOR.length();
        if (body.length <= dataAt
                || !KEY_SEPARATOR.equals(new String(body, rsaSize, KEY_SEPARATOR.length(), StandardCharsets.ISO_8859_1))
                || !DATA_SEPARATOR.equals(new String(body, ivAt + IV_SIZE, DATA_SEPARATOR.length(), StandardCharsets.ISO_8859_1)))
            throw new GeneralSecurityException("not an encrypted body");
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, key);
        byte[] aesKey = rsa.doFinal(body, 0, rsaSize);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(body, ivAt, IV_SIZE));
        return aes.doFinal(body, dataAt, body.length - dataAt);
    }

    /**
     * Writes a body that the app's Utils.decrypt reads with the public key. The app splits it at the
     * separators, so a new key and IV are drawn until that split gives back exactly these parts.
     */
    public byte[] encrypt(byte[] plain) throws GeneralSecurityException {
        while (true) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            SecretKey aesKey = generator.generateKey();
            byte[] iv = new byte[IV_SIZE];
            new SecureRandom().nextBytes(iv);
            Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
            byte[] encrypted = aes.doFinal(plain);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedKey = rsa.doFinal(aesKey.getEncoded());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.writeBytes(encryptedKey);
            out.writeBytes(KEY_SEPARATOR.getBytes(StandardCharsets.ISO_8859_1));
            out.writeBytes(iv);
            out.writeBytes(DATA_SEPARATOR.getBytes(StandardCharsets.ISO_8859_1));
            out.writeBytes(encrypted);
            String text = out.toString(StandardCharsets.ISO_8859_1);
            String[] parts = text.split(DATA_SEPARATOR, -1);
            String[] head = parts[0].split(KEY_SEPARATOR, -1);
            if (parts.length == 2 && head.length == 2 && head[0].length() == encryptedKey.length
                    && head[1].length() == IV_SIZE && parts[1].length() == encrypted.length)
                return out.toByteArray();
        }
    }

    /** Just enough JSON for the evaluations, requests and results: objects, arrays, strings, numbers, literals. */
    static final class Json {
        private final String text;
        private int at;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.space();
            if (json.at != text.length())
                throw new IllegalArgumentException("trailing text at " + json.at);
            return value;
        }

        private void space() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at)))
                at++;
        }

        private char next() {
            space();
            if (at >= text.length())
                throw new IllegalArgumentException("unexpected end");
            return text.charAt(at++);
        }

        private Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> object = new LinkedHashMap<>();
                space();
                if (text.startsWith("}", at)) {
                    at++;
                    return object;
                }
                do {
                    if (next() != '"')
                        throw new IllegalArgumentException("name expected at " + at);
                    String name = string();
                    if (next() != ':')
                        throw new IllegalArgumentException("':' expected at " + at);
                    object.put(name, value());
                    c = next();
                } while (c == ',');
                if (c != '}')
                    throw new IllegalArgumentException("'}' expected at " + at);
                return object;
            }
            if (c == '[') {
                List<Object> array = new ArrayList<>();
                space();
                if (text.startsWith("]", at)) {
                    at++;
                    return array;
                }
                do {
                    array.add(value());
                    c = next();
                } while (c == ',');
                if (c != ']')
                    throw new IllegalArgumentException("']' expected at " + at);
                return array;
            }
            if (c == '"')
                return string();
            at--;
            for (String literal : new String[]{"true", "false", "null"}) {
                if (text.startsWith(literal, at)) {
                    at += literal.length();
                    return literal.equals("null") ? null : Boolean.valueOf(literal);
                }
            }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0)
                at++;
            String number = text.substring(start, at);
            if (number.isEmpty())
                throw new IllegalArgumentException("value expected at " + start);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            while (true) {
                if (at >= text.length())
                    throw new IllegalArgumentException("unterminated string");
                char c = text.charAt(at++);
                if (c == '"')
                    return out.toString();
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                char e = text.charAt(at++);
                switch (e) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u': out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; break;
                    default: out.append(e);
                }
            }
        }

        @SuppressWarnings("unchecked")
        static String write(Object value) {
            if (value instanceof Map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet())
                    out.append(out.length() > 1 ? "," : "").append(write(entry.getKey())).append(':').append(write(entry.getValue()));
                return out.append('}').toString();
            }
            if (value instanceof List) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : (List<Object>) value)
                    out.append(out.length() > 1 ? "," : "").append(write(item));
                return out.append(']').toString();
            }
            if (value instanceof String) {
                StringBuilder out = new StringBuilder("\"");
                for (char c : ((String) value).toCharArray()) {
                    if (c == '"' || c == '\\')
                        out.append('\\').append(c);
                    else if (c < 0x20)
                        out.append(String.format("\\u%04x", (int) c));
                    else
                        out.append(c);
                }
                return out.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
