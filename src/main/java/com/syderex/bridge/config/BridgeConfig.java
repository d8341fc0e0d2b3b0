/*
 * Loads chunkifybridge.yml from the given directory, writing a template first when the file is
 * absent, and turns it into a checked record. A small line parser flattens a one-level YAML subset
 * into dotted keys such as events.enabled. Typed readers then apply defaults for missing keys. The
 * loader enforces numeric ranges, transport rules and the control-plane URL, and requires the
 * named secret environment variable to hold at least 32 bytes. Every rejection is an IOException.
 * The record stores only the names of the secret variables; currentSecret and previousSecret read
 * the environment on each call.
 */
package com.syderex.bridge.config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * allowUnsignedRequests is read but not stored, because true is always rejected.
 */
public record BridgeConfig(
        int schema,
        String serverId,
        String bind,
        int port,
        String publicUrl,
        String controlPlaneUrl,
        String secretEnvironment,
        String previousSecretEnvironment,
        int requestClockSkewSeconds,
        int nonceTtlSeconds,
        int maxRequestBytes,
        int maxNestedContainerDepth,
        boolean eventsEnabled,
        int replayBuffer,
        List<String> allowedRemoteAddresses,
        boolean exposeStackTraces,
        boolean trustProxy
) {
    /**
     * One to 128 characters drawn from letters, digits, underscore, dot, colon and hyphen.
     */
    private static final Pattern SERVER_ID = Pattern.compile("[A-Za-z0-9_.:-]{1,128}");
    /**
     * The template's bind is the wildcard address, which validateTransport treats as non-private,
     * so its allowed address list and publicUrl are mandatory. Even this template fails load until
     * the secret variable is set.
     */
    private static final String TEMPLATE = """
        # SyderexBridge API v1 configuration. Restart the server after changing this file.
        schema: 1
        serverId: "srv_pending_host_provisioning"
        bind: "0.0.0.0"
        port: 25600
        publicUrl: "http://node1.gamepanel.example:25600"
        controlPlaneUrl: "https://gamepanel.example"
        secretFromEnvironment: "SYDEREX_BRIDGE_SECRET"
        previousSecretFromEnvironment: "SYDEREX_BRIDGE_PREVIOUS_SECRET"
        requestClockSkewSeconds: 30
        nonceTtlSeconds: 90
        maxRequestBytes: 2097152
        maxNestedContainerDepth: 4
        events:
          enabled: true
          replayBuffer: 1000
        security:
          allowUnsignedRequests: false
          allowedRemoteAddresses: "127.0.0.1,203.0.113.10"
          exposeStackTraces: false
          trustProxy: false
        """;

    /**
     * Keys missing from the file take the fallbacks given here, which can differ from the
     * template; for example, bind falls back to loopback. Keys that are never read are ignored.
     */
    public static BridgeConfig load(Path configDirectory) throws IOException {
        Files.createDirectories(configDirectory);
        Path file = configDirectory.resolve("chunkifybridge.yml");
        if (Files.notExists(file)) Files.writeString(file, TEMPLATE, StandardCharsets.UTF_8);
        Map<String, String> values = parse(file);

        int schema = integer(values, "schema", 1);
        // A missing schema key defaults to 1 and passes.
        if (schema != 1) throw new IOException("Unsupported SyderexBridge configuration schema: " + schema);
        String serverId = text(values, "serverId", "srv_example");
        if (!SERVER_ID.matcher(serverId).matches()) throw new IOException("serverId contains unsupported characters.");
        String bind = text(values, "bind", "127.0.0.1");
        int port = integer(values, "port", 25600);
        if (port < 1 || port > 65535) throw new IOException("port must be between 1 and 65535.");
        String publicUrl = text(values, "publicUrl", "");
        String controlPlaneUrl = text(values, "controlPlaneUrl", "https://gamepanel.example");
        String secretEnvironment = text(values, "secretFromEnvironment", "SYDEREX_BRIDGE_SECRET");
        String previousSecretEnvironment = text(values, "previousSecretFromEnvironment", "SYDEREX_BRIDGE_PREVIOUS_SECRET");
        validateEnvironmentName(secretEnvironment);
        validateEnvironmentName(previousSecretEnvironment);
        int skew = integer(values, "requestClockSkewSeconds", 30);
        int nonceTtl = integer(values, "nonceTtlSeconds", 90);
        int requestBytes = integer(values, "maxRequestBytes", 2_097_152);
        int containerDepth = integer(values, "maxNestedContainerDepth", 4);
        int replay = integer(values, "events.replayBuffer", 1000);
        boolean events = bool(values, "events.enabled", true);
        boolean allowUnsigned = bool(values, "security.allowUnsignedRequests", false);
        List<String> allowedRemoteAddresses = commaSeparated(values, "security.allowedRemoteAddresses");
        boolean expose = bool(values, "security.exposeStackTraces", false);
        boolean trustProxy = bool(values, "security.trustProxy", false);

        if (allowUnsigned) throw new IOException("Unsigned requests are forbidden by the SyderexBridge v1 security contract.");
        // For example, a skew of 45 or a nonce TTL of 60 fails. The skew must be within 1..30, and
        // the TTL has no upper limit.
        if (skew < 1 || skew > 30 || nonceTtl < 90) throw new IOException("Clock skew must be at most 30 seconds and nonce TTL at least 90 seconds.");
        if (requestBytes < 1024 || requestBytes > 2_097_152) throw new IOException("maxRequestBytes must be between 1024 and 2097152.");
        // The replay buffer has a minimum of 1000 but no maximum.
        if (containerDepth < 1 || containerDepth > 4 || replay < 1000) throw new IOException("Nested depth must be 1..4 and the event replay buffer at least 1000.");
        // These checks come after the ranges. A host-name bind is resolved here by
        // InetAddress.getByName.
        validateTransport(bind, publicUrl, allowedRemoteAddresses);
        validateControlPlane(controlPlaneUrl);
        requireSecret(secretEnvironment);

        return new BridgeConfig(
                schema, serverId, bind, port, publicUrl, controlPlaneUrl, secretEnvironment, previousSecretEnvironment,
                skew, nonceTtl, requestBytes, containerDepth, events, replay, allowedRemoteAddresses, expose, trustProxy
        );
    }

    public byte[] currentSecret() { return secret(secretEnvironment); }
    public byte[] previousSecret() {
        byte[] value = secret(previousSecretEnvironment);
        // Anything shorter than 32 bytes, including an unset variable, is treated as absent and
        // not as an error. load never checks the previous secret.
        return value.length >= 32 ? value : new byte[0];
    }

    /**
     * Each non-blank line needs a colon after at least one character. A top-level key with an
     * empty value opens a section, and indented key-value lines are stored as section.key. A
     * top-level key-value line closes the section. For example, "events:" followed by "  enabled:
     * true" stores events.enabled. Repeated keys overwrite earlier ones.
     */
    private static Map<String, String> parse(Path file) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        String section = "";
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int lineNumber = 0; lineNumber < lines.size(); lineNumber++) {
            String raw = stripComment(lines.get(lineNumber));
            if (raw.isBlank()) continue;
            // Counts whitespace of any kind, tabs included. Any amount above zero counts as
            // nested.
            int indent = raw.length() - raw.stripLeading().length();
            String line = raw.strip();
            int separator = line.indexOf(':');
            // Lines with no colon, such as YAML list items "- x", or lines starting with a colon
            // are rejected.
            if (separator < 1) throw new IOException("Invalid YAML at line " + (lineNumber + 1) + ".");
            String key = line.substring(0, separator).strip();
            String value = line.substring(separator + 1).strip();
            if (value.isEmpty()) {
                // An indented line with an empty value would open a second level of nesting.
                if (indent != 0) throw new IOException("Nested YAML sections deeper than one level are not supported.");
                section = key;
            } else {
                // An indented line with no open section is stored under its bare key.
                String fullKey = indent > 0 && !section.isEmpty() ? section + "." + key : key;
                result.put(fullKey, unquote(value));
                if (indent == 0) section = "";
            }
        }
        return result;
    }

    /**
     * Keeps a '#' that sits inside quotes. A quote preceded by a backslash does not toggle
     * quoting, and the other quote character inside a quoted run is ignored. For example, a: "x#y"
     * # note keeps a: "x#y" .
     */
    private static String stripComment(String line) {
        boolean quoted = false;
        char quote = 0;
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if ((character == '"' || character == '\'') && (index == 0 || line.charAt(index - 1) != '\\')) {
                if (!quoted) {
                    quoted = true;
                    quote = character;
                } else if (quote == character) {
                    quoted = false;
                }
            } else if (character == '#' && !quoted) {
                return line.substring(0, index);
            }
        }
        return line;
    }

    /**
     * Removes only one matching pair of outer quotes and does no escape processing.
     */
    private static String unquote(String value) {
        if (value.length() >= 2 && ((value.startsWith("\"") && value.endsWith("\"")) || (value.startsWith("'") && value.endsWith("'")))) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }

    private static String text(Map<String, String> values, String key, String fallback) {
        // Strips again because unquoting can expose spaces that sat inside the quotes.
        return values.getOrDefault(key, fallback).strip();
    }

    private static int integer(Map<String, String> values, String key, int fallback) throws IOException {
        try {
            // Quotes were already removed, so "25600" parses. Values beyond int range, such as
            // 3000000000, fail with the same message.
            return Integer.parseInt(values.getOrDefault(key, Integer.toString(fallback)));
        } catch (NumberFormatException exception) {
            throw new IOException(key + " must be an integer.", exception);
        }
    }

    private static boolean bool(Map<String, String> values, String key, boolean fallback) throws IOException {
        // Case-insensitive, so TRUE is accepted, but other words such as yes are rejected.
        String value = values.getOrDefault(key, Boolean.toString(fallback)).toLowerCase(Locale.ROOT);
        if (!value.equals("true") && !value.equals("false")) throw new IOException(key + " must be true or false.");
        return Boolean.parseBoolean(value);
    }

    private static List<String> commaSeparated(Map<String, String> values, String key) throws IOException {
        String value = text(values, key, "");
        if (value.isBlank()) return List.of();
        // Keeps the first-seen order and drops blank entries and duplicates.
        List<String> result = Arrays.stream(value.split(",")).map(String::strip).filter(item -> !item.isBlank()).distinct().toList();
        for (String address : result) {
            // Reject CIDR masks and scoped addresses; only single addresses are accepted.
            if (address.length() > 64 || address.contains("/") || address.contains("%")) throw new IOException("security.allowedRemoteAddresses must contain exact IP addresses.");
            // Host names are also accepted here if they resolve.
            try { InetAddress.getByName(address); } catch (Exception exception) { throw new IOException("Invalid allowed remote address: " + address, exception); }
        }
        return result;
    }

    private static void validateEnvironmentName(String value) throws IOException {
        // Must start with a letter or underscore and be at most 128 characters long.
        if (!value.matches("[A-Za-z_][A-Za-z0-9_]{0,127}")) throw new IOException("Invalid environment variable name in configuration.");
    }

    private static void validateTransport(String bind, String publicUrl, List<String> allowedRemoteAddresses) throws IOException {
        InetAddress address = InetAddress.getByName(bind);
        // Only loopback, site-local and link-local binds skip the checks below, so with those
        // binds publicUrl may be blank.
        boolean privateAddress = address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress();
        if (!privateAddress) {
            if (allowedRemoteAddresses.isEmpty()) {
                throw new IOException("A non-private bind requires at least one allowed remote IP address.");
            }
            try {
                URI uri = URI.create(publicUrl);
                // The IOException thrown here passes through the catch below, which converts only
                // URI.create syntax errors.
                if (publicUrl.isBlank() || uri.getHost() == null || (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme()))) {
                    throw new IOException("A non-private bind requires a valid HTTP(S) publicUrl.");
                }
            } catch (IllegalArgumentException exception) {
                throw new IOException("publicUrl is invalid.", exception);
            }
        }
    }

    private static void validateControlPlane(String value) throws IOException {
        try {
            URI uri = URI.create(value);
            // Requires an https scheme and a host, and rejects any user info or fragment.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getFragment() != null) {
                throw new IOException("controlPlaneUrl must be an HTTPS URL without credentials or fragments.");
            }
        } catch (IllegalArgumentException exception) {
            throw new IOException("controlPlaneUrl is invalid.", exception);
        }
    }

    private static void requireSecret(String environmentName) throws IOException {
        // Length is counted in UTF-8 bytes, so 32 ASCII characters pass, as do 11 three-byte
        // characters (33 bytes).
        if (secret(environmentName).length < 32) {
            throw new IOException("Environment variable " + environmentName + " must contain at least 32 UTF-8 bytes.");
        }
    }

    private static byte[] secret(String name) {
        String value = System.getenv(name);
        // An unset variable and an empty one both give an empty array.
        return value == null || value.isEmpty() ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }
}
