// Stand-in for Minecraft 1.20.1's Component.
package net.minecraft.network.chat;

import com.google.gson.*;

public interface Component {
    String getString();

    static MutableComponent m_237113_(String text) { return new MutableComponent(text); } // literal

    final class Serializer {
        public static MutableComponent m_130701_(String json) { // fromJson: a string, or {"text", "extra"?: [...]}
            // Flattens text and extra into one plain literal; Minecraft keeps styles and reads
            // translate and other kinds, which throw here.
            JsonElement element = JsonParser.parseString(json);
            return element.isJsonNull() ? null : m_237113_(text(element));
        }

        public static String m_130703_(Component component) { // toJson
            JsonObject object = new JsonObject();
            object.addProperty("text", component.getString());
            return object.toString();
        }

        private static String text(JsonElement element) {
            if (element.isJsonPrimitive()) return element.getAsString();
            JsonObject object = element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
            if (!object.has("text")) throw new JsonParseException("Not a component: " + element);
            StringBuilder text = new StringBuilder(text(object.get("text")));
            if (object.has("extra")) for (JsonElement part : object.getAsJsonArray("extra")) text.append(text(part));
            return text.toString();
        }
    }
}
