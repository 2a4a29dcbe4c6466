/*
 * Serializes subscription maps, subscription lists, single subscriptions and general maps into
 * JSON strings using a Jackson streaming generator over a StringWriter. Each public method opens a
 * generator and writes the outer structure. It then hands each value to writeFields, which
 * reflects over an object's declared fields up its class chain, or to writeValue, which picks a
 * JSON form from a class. writeValue and writeFields call each other, so nested beans, lists and
 * maps are written recursively. Referenced Device and Subscription objects become their id
 * strings. Error-message prefixes and field-type package prefixes come from decodeString, which
 * rebuilds them from a table unpacked once in the static initializer and caches each result.
 */
package com.soldanor.mpn.util;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.soldanor.exceptions.JsonException;
import com.soldanor.mpndb.beans.Device;
import com.soldanor.mpndb.beans.Subscription;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stateless apart from the static string table and cache, so every method is static and each call
 * builds its own generator and writer.
 */
public class MpnJsonWriter {

    /**
     * Produces JSON representation of a map of objects.
     *
     * @param objects the objects to be written to JSON
     * @return the JSON representation
     * @throws JsonException i/o error occurred while writing JSON string
     */
    public static String toJson(Map<String, Object> objects) throws JsonException {
        StringWriter jsonString = new StringWriter();
        try (JsonGenerator g = new JsonFactory().createGenerator(jsonString)) {
            // The map's own class is passed, so writeValue takes its Map branch; each entry value
            // is then dispatched on its runtime class. The map must not be null, because getClass
            // is called on it.
            writeValue(g, objects.getClass(), objects);
        } catch (IOException ioe) {
            // The IOException is wrapped with a prefix from table slot 3 followed by the original
            // message, and kept as the cause.
            throw new JsonException(decodeString(-2346, -8929) + ioe.getMessage(), ioe);
        }
        // Closing the generator at the end of the try block is what pushes its buffered output
        // into the StringWriter; flushing a StringWriter itself changes nothing.
        jsonString.flush();
        return jsonString.toString();
    }

    /**
     * Serializes a map of subscriptions to a JSON object.
     *
     * @param subs the subscriptions to write
     * @return the string representing the JSON object
     * @throws JsonException i/o error occurred while writing JSON string
     */
    public static String subscriptionsToJson(Map<String, Subscription> subs) throws JsonException {
        StringWriter jsonString = new StringWriter();
        try (JsonGenerator g = new JsonFactory().createGenerator(jsonString)) {
            // Builds one JSON object whose member names are the map keys and whose member values
            // are the full field dumps of the subscriptions.
            g.writeStartObject();
            Iterator<Map.Entry<String, Subscription>> i = subs.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<String, Subscription> e = i.next();
                g.writeFieldName(e.getKey());
                // writeFields is called directly rather than writeValue, so a top-level
                // subscription is written in full, while a subscription referenced from inside a
                // field shrinks to its id. A null value here fails in writeFields, which calls
                // getClass on it.
                writeFields(g, e.getValue());
            }
            g.writeEndObject();
        } catch (IOException ioe) {
            // Uses table slot 1 as the message prefix, unlike the other public methods, which use
            // slot 3.
            throw new JsonException(decodeString(-2348, -27981) + ioe.getMessage(), ioe);
        }
        jsonString.flush();
        return jsonString.toString();
    }

    /**
     * Serializes a list of subscriptions to a JSON array.
     *
     * @param subs the subscriptions to write
     * @return the string representing the JSON array
     * @throws JsonException i/o error occurred while writing JSON string
     */
    public static String subscriptionListToJson(List<Subscription> subs) throws JsonException {
        StringWriter jsonString = new StringWriter();
        try (JsonGenerator g = new JsonFactory().createGenerator(jsonString)) {
            // Elements are written in list iteration order, each as a full field object; an empty
            // list yields an empty JSON array.
            g.writeStartArray();
            Iterator<Subscription> i = subs.iterator();
            while (i.hasNext()) {
                writeFields(g, i.next());
            }
            g.writeEndArray();
        } catch (IOException ioe) {
            throw new JsonException(decodeString(-2346, -8929) + ioe.getMessage(), ioe);
        }
        jsonString.flush();
        return jsonString.toString();
    }

    /**
     * Transforms a {@link Subscription} object to a JSON object.
     *
     * @param sub the subscription to write
     * @return the string representing the JSON object
     * @throws JsonException i/o error occurred while writing JSON string
     */
    public static String subscriptionToJson(Subscription sub) throws JsonException {
        StringWriter jsonString = new StringWriter();
        try (JsonGenerator g = new JsonFactory().createGenerator(jsonString)) {
            // Produces a bare JSON object with no wrapping array or key; sub must not be null.
            writeFields(g, sub);
        } catch (IOException ioe) {
            throw new JsonException(decodeString(-2346, -8929) + ioe.getMessage(), ioe);
        }
        jsonString.flush();
        return jsonString.toString();
    }

    /**
     * Writes obj as a JSON object with one member per qualifying field, starting at the runtime
     * class and walking through every superclass. Fields of a subclass therefore appear before
     * inherited ones. Static fields are included too, since no modifier check is made.
     */
    private static void writeFields(JsonGenerator g, Object obj) throws IOException, JsonGenerationException {
        g.writeStartObject();
        Class<?> cls = obj.getClass();
        do {
            for (Field f : cls.getDeclaredFields()) {
                try {
                    // Needed so private fields can be read by f.get below; without it, reading
                    // them raises IllegalAccessException.
                    f.setAccessible(true);
                    Class<?> fieldType = f.getType();
                    Package pkg = fieldType.getPackage();
                    // A field is written only if its declared type is primitive or lives in a
                    // package whose name starts with one of three table prefixes; all other fields
                    // are silently left out. Array types report no package, so array-typed fields
                    // are always skipped.
                    if (fieldType.isPrimitive() || pkg != null && (pkg.getName().startsWith(decodeString(-2352, 3327)) || pkg.getName().startsWith(decodeString(-2345, 30517))
                            || pkg.getName().startsWith(decodeString(-2347, 14435)))) {
                        g.writeFieldName(f.getName());
                        // The declared field type, not the value's runtime class, chooses the
                        // branch in writeValue, so a primitive field reaches writePrimitive with
                        // its boxed value.
                        writeValue(g, fieldType, f.get(obj));
                    }
                } catch (IllegalAccessException e) {
                    // Writes a string value from table slot 4 in place of the field's value.
                    g.writeString(decodeString(-2351, -20393));
                }
            }
            // Object declares no fields, so the walk ends after handling it, when getSuperclass
            // returns null.
            cls = cls.getSuperclass();
        } while (cls != null);

        g.writeEndObject();
    }

    /**
     * Chooses the JSON form from cls in a fixed order, and the first matching branch wins. Null is
     * tested before cls is touched, which lets list and map elements pass a null class for null
     * values. Anything unmatched falls back to writeFields as a nested object.
     */
    private static void writeValue(JsonGenerator g, Class<?> cls, Object obj) throws IOException, JsonGenerationException {
        if (obj == null) {
            g.writeNull();
            return;
        }
        // Only field types can be primitive here, because classes taken from runtime values are
        // never primitive.
        if (cls.isPrimitive()) {
            writePrimitive(g, cls, obj);
            return;
        }
        if (String.class.isAssignableFrom(cls)) {
            g.writeString((String) obj);
            return;
        }
        if (BigInteger.class.isAssignableFrom(cls)) {
            g.writeNumber((BigInteger) obj);
            return;
        }
        // Each wrapper branch unboxes and writes the matching Jackson number type, so a Long stays
        // a long and a Short stays a short in the output.
        if (Long.class.isAssignableFrom(cls)) {
            g.writeNumber(((Long) obj).longValue());
            return;
        }
        if (Integer.class.isAssignableFrom(cls)) {
            g.writeNumber(((Integer) obj).intValue());
            return;
        }
        if (Short.class.isAssignableFrom(cls)) {
            g.writeNumber(((Short) obj).shortValue());
            return;
        }
        if (BigDecimal.class.isAssignableFrom(cls)) {
            g.writeNumber((BigDecimal) obj);
            return;
        }
        if (Double.class.isAssignableFrom(cls)) {
            g.writeNumber(((Double) obj).doubleValue());
            return;
        }
        if (Float.class.isAssignableFrom(cls)) {
            g.writeNumber(((Float) obj).floatValue());
            return;
        }
        if (Boolean.class.isAssignableFrom(cls)) {
            g.writeBoolean(((Boolean) obj).booleanValue());
            return;
        }
        // A Date becomes its epoch time in milliseconds as a JSON number, not a formatted string.
        if (Date.class.isAssignableFrom(cls)) {
            g.writeNumber(((Date) obj).getTime());
            return;
        }
        // Enums are written through toString, so a constant that overrides toString is written
        // with that text rather than its declared name.
        if (Enum.class.isAssignableFrom(cls)) {
            g.writeString(obj.toString());
            return;
        }
        // A Device reference is cut down to its id string instead of a nested object. This check
        // must stay ahead of the writeFields fallback at the end.
        if (Device.class.isAssignableFrom(cls)) {
            g.writeString(((Device) obj).getDeviceId());
            return;
        }
        // Likewise, a nested Subscription is written only as its id, so objects that refer back to
        // subscriptions do not expand them again.
        if (Subscription.class.isAssignableFrom(cls)) {
            g.writeString(((Subscription) obj).getSubscriptionId());
            return;
        }
        if (List.class.isAssignableFrom(cls)) {
            List<?> list = (List<?>)obj;
            g.writeStartArray();
            for (Object o : list) {
                // Each element is dispatched on its own runtime class, so a mixed list writes each
                // item in its own form.
                writeValue(g, o == null ? null : o.getClass(), o);
            }
            g.writeEndArray();
            return;
        }
        if (Map.class.isAssignableFrom(cls)) {
            g.writeStartObject();
            Map<?,?> map = (Map<?,?>)obj;
            // Member names come from each key's toString, so non-string keys are accepted. Values
            // are fetched with get per key, in the map's key iteration order.
            for (Object k : map.keySet()) {
                Object v = map.get(k);
                Class<?> vc = v == null ? null : v.getClass();
                g.writeFieldName(k.toString());
                writeValue(g, vc, v);
            }
            g.writeEndObject();
            return;
        }
        // Reached for every other non-null type, including beans the field filter let through, and
        // recurses into their fields.
        writeFields(g, obj);
    }

    /**
     * Receives the boxed values that Field.get returns for primitive fields, which is why each
     * branch casts to the wrapper type before unboxing.
     */
    private static void writePrimitive(JsonGenerator g, Class<?> cls, Object obj) throws IOException, JsonGenerationException {
        if (int.class.isAssignableFrom(cls)) {
            // int values are widened to long before writing; the JSON text is the same either way.
            g.writeNumber(((Integer) obj).longValue());
            return;
        }
        if (long.class.isAssignableFrom(cls)) {
            g.writeNumber(((Long) obj).longValue());
            return;
        }
        if (boolean.class.isAssignableFrom(cls)) {
            g.writeBoolean(((Boolean) obj).booleanValue());
            return;
        }
        if (double.class.isAssignableFrom(cls)) {
            g.writeNumber(((Double) obj).doubleValue());
            return;
        }
        if (float.class.isAssignableFrom(cls)) {
            // float is widened to double here, while the Float wrapper branch in writeValue writes
            // a float, so the same number can print differently depending on whether the field is
            // primitive.
            g.writeNumber(((Float) obj).doubleValue());
            return;
        }
        // byte, short and char primitives have no branch and end here, which aborts the whole
        // serialization. The message is a slot 6 prefix plus the type name.
        throw new JsonGenerationException(decodeString(-2349, 6639) + cls.getName(), g);
    }

    // Decodes an entry of the encoded string table and caches the result
    private static String decodeString(int id, int key) {
        // XOR with -2347 and masking to 16 bits turn the id into a table index. For example, -2347
        // gives 0, -2348 gives 1, -2346 gives 3 and -2349 gives 6. Ids must map inside the 7-entry
        // table.
        int slot = (id ^ -2347) & '\uffff';
        // Each slot is decoded on its first request only; later calls return the stored interned
        // string.
        String cached = decodedCache[slot];
        if (cached == null) {
            char[] chars = encodedStrings[slot].toCharArray();
            int seed;
            // The low byte of the first stored char picks a seed from a fixed 256-way table. Byte
            // 255 is the only value left for the default branch.
            switch (chars[0] & 255) {
                case 0:
                    seed = 54;
                    break;
                case 1:
                    seed = 127;
                    break;
                case 2:
                    seed = 6;
                    break;
                case 3:
                    seed = 86;
                    break;
                case 4:
                    seed = 187;
                    break;
                case 5:
                    seed = 243;
                    break;
                case 6:
                    seed = 216;
                    break;
                case 7:
                    seed = 148;
                    break;
                case 8:
                    seed = 157;
                    break;
                case 9:
                    seed = 231;
                    break;
                case 10:
                    seed = 220;
                    break;
                case 11:
                    seed = 122;
                    break;
                case 12:
                    seed = 158;
                    break;
                case 13:
                    seed = 240;
                    break;
                case 14:
                    seed = 42;
                    break;
                case 15:
                    seed = 116;
                    break;
                case 16:
                    seed = 67;
                    break;
                case 17:
                    seed = 74;
                    break;
                case 18:
                    seed = 82;
                    break;
                case 19:
                    seed = 66;
                    break;
                case 20:
                    seed = 156;
                    break;
                case 21:
                    seed = 207;
                    break;
                case 22:
                    seed = 36;
                    break;
                case 23:
                    seed = 144;
                    break;
                case 24:
                    seed = 189;
                    break;
                case 25:
                    seed = 120;
                    break;
                case 26:
                    seed = 25;
                    break;
                case 27:
                    seed = 175;
                    break;
                case 28:
                    seed = 9;
                    break;
                case 29:
                    seed = 238;
                    break;
                case 30:
                    seed = 50;
                    break;
                case 31:
                    seed = 27;
                    break;
                case 32:
                    seed = 10;
                    break;
                case 33:
                    seed = 169;
                    break;
                case 34:
                    seed = 108;
                    break;
                case 35:
                    seed = 33;
                    break;
                case 36:
                    seed = 126;
                    break;
                case 37:
                    seed = 224;
                    break;
                case 38:
                    seed = 143;
                    break;
                case 39:
                    seed = 190;
                    break;
                case 40:
                    seed = 14;
                    break;
                case 41:
                    seed = 181;
                    break;
                case 42:
                    seed = 69;
                    break;
                case 43:
                    seed = 84;
                    break;
                case 44:
                    seed = 37;
                    break;
                case 45:
                    seed = 235;
                    break;
                case 46:
                    seed = 172;
                    break;
                case 47:
                    seed = 219;
                    break;
                case 48:
                    seed = 80;
                    break;
                case 49:
                    seed = 227;
                    break;
                case 50:
                    seed = 21;
                    break;
                case 51:
                    seed = 163;
                    break;
                case 52:
                    seed = 133;
                    break;
                case 53:
                    seed = 107;
                    break;
                case 54:
                    seed = 197;
                    break;
                case 55:
                    seed = 77;
                    break;
                case 56:
                    seed = 140;
                    break;
                case 57:
                    seed = 183;
                    break;
                case 58:
                    seed = 112;
                    break;
                case 59:
                    seed = 78;
                    break;
                case 60:
                    seed = 5;
                    break;
                case 61:
                    seed = 204;
                    break;
                case 62:
                    seed = 18;
                    break;
                case 63:
                    seed = 23;
                    break;
                case 64:
                    seed = 19;
                    break;
                case 65:
                    seed = 2;
                    break;
                case 66:
                    seed = 152;
                    break;
                case 67:
                    seed = 17;
                    break;
                case 68:
                    seed = 199;
                    break;
                case 69:
                    seed = 213;
                    break;
                case 70:
                    seed = 34;
                    break;
                case 71:
                    seed = 206;
                    break;
                case 72:
                    seed = 61;
                    break;
                case 73:
                    seed = 90;
                    break;
                case 74:
                    seed = 209;
                    break;
                case 75:
                    seed = 55;
                    break;
                case 76:
                    seed = 52;
                    break;
                case 77:
                    seed = 228;
                    break;
                case 78:
                    seed = 123;
                    break;
                case 79:
                    seed = 182;
                    break;
                case 80:
                    seed = 154;
                    break;
                case 81:
                    seed = 130;
                    break;
                case 82:
                    seed = 253;
                    break;
                case 83:
                    seed = 87;
                    break;
                case 84:
                    seed = 105;
                    break;
                case 85:
                    seed = 145;
                    break;
                case 86:
                    seed = 139;
                    break;
                case 87:
                    seed = 101;
                    break;
                case 88:
                    seed = 26;
                    break;
                case 89:
                    seed = 22;
                    break;
                case 90:
                    seed = 234;
                    break;
                case 91:
                    seed = 11;
                    break;
                case 92:
                    seed = 159;
                    break;
                case 93:
                    seed = 88;
                    break;
                case 94:
                    seed = 30;
                    break;
                case 95:
                    seed = 114;
                    break;
                case 96:
                    seed = 165;
                    break;
                case 97:
                    seed = 125;
                    break;
                case 98:
                    seed = 250;
                    break;
                case 99:
                    seed = 20;
                    break;
                case 100:
                    seed = 75;
                    break;
                case 101:
                    seed = 245;
                    break;
                case 102:
                    seed = 170;
                    break;
                case 103:
                    seed = 191;
                    break;
                case 104:
                    seed = 249;
                    break;
                case 105:
                    seed = 155;
                    break;
                case 106:
                    seed = 62;
                    break;
                case 107:
                    seed = 38;
                    break;
                case 108:
                    seed = 117;
                    break;
                case 109:
                    seed = 223;
                    break;
                case 110:
                    seed = 135;
                    break;
                case 111:
                    seed = 85;
                    break;
                case 112:
                    seed = 41;
                    break;
                case 113:
                    seed = 113;
                    break;
                case 114:
                    seed = 132;
                    break;
                case 115:
                    seed = 217;
                    break;
                case 116:
                    seed = 193;
                    break;
                case 117:
                    seed = 13;
                    break;
                case 118:
                    seed = 129;
                    break;
                case 119:
                    seed = 45;
                    break;
                case 120:
                    seed = 160;
                    break;
                case 121:
                    seed = 176;
                    break;
                case 122:
                    seed = 185;
                    break;
                case 123:
                    seed = 237;
                    break;
                case 124:
                    seed = 100;
                    break;
                case 125:
                    seed = 233;
                    break;
                case 126:
                    seed = 4;
                    break;
                case 127:
                    seed = 83;
                    break;
                case 128:
                    seed = 16;
                    break;
                case 129:
                    seed = 128;
                    break;
                case 130:
                    seed = 24;
                    break;
                case 131:
                    seed = 147;
                    break;
                case 132:
                    seed = 65;
                    break;
                case 133:
                    seed = 162;
                    break;
                case 134:
                    seed = 8;
                    break;
                case 135:
                    seed = 195;
                    break;
                case 136:
                    seed = 151;
                    break;
                case 137:
                    seed = 32;
                    break;
                case 138:
                    seed = 225;
                    break;
                case 139:
                    seed = 95;
                    break;
                case 140:
                    seed = 81;
                    break;
                case 141:
                    seed = 115;
                    break;
                case 142:
                    seed = 68;
                    break;
                case 143:
                    seed = 72;
                    break;
                case 144:
                    seed = 150;
                    break;
                case 145:
                    seed = 251;
                    break;
                case 146:
                    seed = 248;
                    break;
                case 147:
                    seed = 98;
                    break;
                case 148:
                    seed = 246;
                    break;
                case 149:
                    seed = 198;
                    break;
                case 150:
                    seed = 230;
                    break;
                case 151:
                    seed = 178;
                    break;
                case 152:
                    seed = 64;
                    break;
                case 153:
                    seed = 131;
                    break;
                case 154:
                    seed = 70;
                    break;
                case 155:
                    seed = 221;
                    break;
                case 156:
                    seed = 29;
                    break;
                case 157:
                    seed = 205;
                    break;
                case 158:
                    seed = 57;
                    break;
                case 159:
                    seed = 91;
                    break;
                case 160:
                    seed = 141;
                    break;
                case 161:
                    seed = 89;
                    break;
                case 162:
                    seed = 28;
                    break;
                case 163:
                    seed = 215;
                    break;
                case 164:
                    seed = 31;
                    break;
                case 165:
                    seed = 39;
                    break;
                case 166:
                    seed = 229;
                    break;
                case 167:
                    seed = 102;
                    break;
                case 168:
                    seed = 196;
                    break;
                case 169:
                    seed = 106;
                    break;
                case 170:
                    seed = 119;
                    break;
                case 171:
                    seed = 146;
                    break;
                case 172:
                    seed = 48;
                    break;
                case 173:
                    seed = 15;
                    break;
                case 174:
                    seed = 179;
                    break;
                case 175:
                    seed = 137;
                    break;
                case 176:
                    seed = 43;
                    break;
                case 177:
                    seed = 226;
                    break;
                case 178:
                    seed = 138;
                    break;
                case 179:
                    seed = 59;
                    break;
                case 180:
                    seed = 56;
                    break;
                case 181:
                    seed = 103;
                    break;
                case 182:
                    seed = 93;
                    break;
                case 183:
                    seed = 173;
                    break;
                case 184:
                    seed = 208;
                    break;
                case 185:
                    seed = 47;
                    break;
                case 186:
                    seed = 241;
                    break;
                case 187:
                    seed = 177;
                    break;
                case 188:
                    seed = 94;
                    break;
                case 189:
                    seed = 46;
                    break;
                case 190:
                    seed = 76;
                    break;
                case 191:
                    seed = 40;
                    break;
                case 192:
                    seed = 124;
                    break;
                case 193:
                    seed = 99;
                    break;
                case 194:
                    seed = 188;
                    break;
                case 195:
                    seed = 121;
                    break;
                case 196:
                    seed = 255;
                    break;
                case 197:
                    seed = 186;
                    break;
                case 198:
                    seed = 111;
                    break;
                case 199:
                    seed = 53;
                    break;
                case 200:
                    seed = 136;
                    break;
                case 201:
                    seed = 202;
                    break;
                case 202:
                    seed = 254;
                    break;
                case 203:
                    seed = 35;
                    break;
                case 204:
                    seed = 3;
                    break;
                case 205:
                    seed = 184;
                    break;
                case 206:
                    seed = 166;
                    break;
                case 207:
                    seed = 218;
                    break;
                case 208:
                    seed = 12;
                    break;
                case 209:
                    seed = 239;
                    break;
                case 210:
                    seed = 212;
                    break;
                case 211:
                    seed = 194;
                    break;
                case 212:
                    seed = 7;
                    break;
                case 213:
                    seed = 49;
                    break;
                case 214:
                    seed = 153;
                    break;
                case 215:
                    seed = 203;
                    break;
                case 216:
                    seed = 192;
                    break;
                case 217:
                    seed = 1;
                    break;
                case 218:
                    seed = 252;
                    break;
                case 219:
                    seed = 236;
                    break;
                case 220:
                    seed = 63;
                    break;
                case 221:
                    seed = 79;
                    break;
                case 222:
                    seed = 210;
                    break;
                case 223:
                    seed = 142;
                    break;
                case 224:
                    seed = 134;
                    break;
                case 225:
                    seed = 180;
                    break;
                case 226:
                    seed = 171;
                    break;
                case 227:
                    seed = 60;
                    break;
                case 228:
                    seed = 109;
                    break;
                case 229:
                    seed = 247;
                    break;
                case 230:
                    seed = 167;
                    break;
                case 231:
                    seed = 118;
                    break;
                case 232:
                    seed = 214;
                    break;
                case 233:
                    seed = 211;
                    break;
                case 234:
                    seed = 161;
                    break;
                case 235:
                    seed = 0;
                    break;
                case 236:
                    seed = 149;
                    break;
                case 237:
                    seed = 110;
                    break;
                case 238:
                    seed = 73;
                    break;
                case 239:
                    seed = 242;
                    break;
                case 240:
                    seed = 92;
                    break;
                case 241:
                    seed = 168;
                    break;
                case 242:
                    seed = 97;
                    break;
                case 243:
                    seed = 200;
                    break;
                case 244:
                    seed = 232;
                    break;
                case 245:
                    seed = 104;
                    break;
                case 246:
                    seed = 44;
                    break;
                case 247:
                    seed = 201;
                    break;
                case 248:
                    seed = 174;
                    break;
                case 249:
                    seed = 71;
                    break;
                case 250:
                    seed = 244;
                    break;
                case 251:
                    seed = 222;
                    break;
                case 252:
                    seed = 51;
                    break;
                case 253:
                    seed = 58;
                    break;
                case 254:
                    seed = 164;
                    break;
                default:
                    seed = 96;
            }

            int offset = seed;
            // The key's low byte minus the seed, wrapped into 0..255, starts the key for even
            // positions. For a key of 4660 (low byte 52, high byte 18) and a seed of 60, the
            // result is 52 - 60 = -8, which wraps to 248.
            int evenKey = (key & 255) - offset;
            if (evenKey < 0) {
                evenKey += 256;
            }

            // Masking to 16 bits before the unsigned shift keeps the sign bits of a negative key
            // out of this value, so it is exactly the key's second byte minus the seed, wrapped
            // the same way.
            int oddKey = ((key & '\uffff') >>> 8) - offset;
            if (oddKey < 0) {
                oddKey += 256;
            }

            // Even and odd positions use two separate running keys, so each char depends on every
            // earlier char of the same parity, and the chars must be processed in order from the
            // start.
            for(int pos = 0; pos < chars.length; ++pos) {
                if (pos % 2 == 0) {
                    chars[pos] ^= evenKey;
                    // Rotates the 8-bit key right by three, then mixes in the char just produced.
                    // A key of 1 rotates to 32 before the XOR, and the 255 mask on the next line
                    // drops bits shifted above the byte.
                    evenKey = (evenKey >>> 3 | evenKey << 5) ^ chars[pos];
                    evenKey &= 255;
                } else {
                    chars[pos] ^= oddKey;
                    oddKey = (oddKey >>> 3 | oddKey << 5) ^ chars[pos];
                    oddKey &= 255;
                }
            }

            // Interning makes repeated lookups of one slot return the identical String instance,
            // and the cached value is what every later call returns.
            decodedCache[slot] = (new String(chars)).intern();
        }

        return decodedCache[slot];
    }

    /**
     * Filled once by the static initializer, one encoded string per slot, and never changed
     * afterward.
     */
    private static final String[] encodedStrings;
    /**
     * Same length as encodedStrings. A null entry means that slot has not been decoded yet.
     */
    private static final String[] decodedCache;

    // Unpacks the encoded string table from two length-prefixed blobs
    static {
        // Splits two blobs into seven encoded strings. Each chunk after the first is preceded by
        // one char holding its length, while the first chunk's length and the XOR mask are fixed
        // per blob.
        String[] encoded = new String[7];
        int index = 0;
        String blob = "";
        int blobLength = blob.length();
        int chunkSize = 17;
        // Starting at -1 lets the increment at the top of the loop land on the first chunk. Later,
        // the same increment steps over the length char.
        int start = -1;
        int mask = 127;
        boolean secondBlob = false;

        while (true) {
            start++;
            // Reads exactly chunkSize chars; the chunk must fit inside the blob, otherwise
            // substring throws.
            char[] bytes = blob.substring(start, start + chunkSize).toCharArray();
            int i = 0;
            do {
                int key;
                // The key cycles through seven values by position within the chunk, restarting at
                // each chunk because i resets to 0.
                switch (i % 7) {
                    case 0:
                        key = 114;
                        break;
                    case 1:
                        key = 15;
                        break;
                    case 2:
                        key = 59;
                        break;
                    case 3:
                        key = 9;
                        break;
                    case 4:
                        key = 94;
                        break;
                    case 5:
                        key = 15;
                        break;
                    default:
                        key = 76;
                        break;
                }
                // Each char is XORed with the blob's mask combined with the position key. The mask
                // differs per blob, so identical bytes in the two blobs unpack differently.
                bytes[i] = (char) (bytes[i] ^ (mask ^ key));
                i++;
            } while (i < bytes.length);
            // Strings are stored in the order they are unpacked, so their position in the blob
            // fixes their slot and therefore the ids decodeString must use.
            encoded[index++] = (new String(bytes)).intern();

            // After this step, start points at the next chunk's length char, or at or past the end
            // of the blob.
            start += chunkSize;
            if (start < blobLength) {
                // The length char's numeric value becomes the next chunk size.
                chunkSize = blob.charAt(start);
                continue;
            }
            // Unpacking stops after the second blob is used up; the first blob running out instead
            // switches to the second.
            if (secondBlob) {
                break;
            }
            // The second blob restarts with its own initial chunk size of 9 and mask of 29, while
            // index keeps counting so its strings fill the slots after the first blob's.
            blob = "";
            blobLength = blob.length();
            chunkSize = 9;
            start = -1;
            mask = 29;
            secondBlob = true;
        }

        encodedStrings = encoded;
        // The cache starts empty, and decodeString fills it on demand.
        decodedCache = new String[7];
    }
}
