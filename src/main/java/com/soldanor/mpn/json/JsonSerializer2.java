package com.soldanor.mpn.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.soldanor.exceptions.JsonException;
import com.soldanor.init.InitState;
import com.soldanor.mpndb.beans.Device;
import com.soldanor.mpndb.beans.Subscription;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class JsonSerializer2 {

    // Encoded message and package-name strings, decoded lazily by decode(int, int).
    private static final String[] ENCODED_STRINGS;
    private static final String[] DECODED_STRINGS;

    static {
        // Unpacks two blocks of length-prefixed chunks, each chunk XOR-masked with a per-block key.
        String[] strings = new String[7];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        char chunkLength = '\u0003';
        int key = 42;
        boolean lastBlock = false;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 84;
                        break;
                    case 1:
                        mask = 103;
                        break;
                    case 2:
                        mask = 59;
                        break;
                    case 3:
                        mask = 89;
                        break;
                    case 4:
                        mask = 112;
                        break;
                    case 5:
                        mask = 35;
                        break;
                    default:
                        mask = 62;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            strings[count++] = new String(chars).intern();
            pos += chunkLength;
            if (pos < packedLength) {
                chunkLength = packed.charAt(pos);
                continue;
            }
            if (lastBlock) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            chunkLength = '\t';
            key = 25;
            lastBlock = true;
            pos = -1;
        }
        ENCODED_STRINGS = strings;
        DECODED_STRINGS = new String[7];
    }

    public static String toJson(Map<String, Object> map) throws JsonException {

        try {

            StringWriter sw = new StringWriter();
            JsonGenerator gen = new JsonFactory().createGenerator(sw);

            writeValue(gen, map.getClass(), map);

            gen.close();
            sw.flush();

            return sw.toString();

        } catch (IOException e) {
            throw new JsonException(decode(3738, -26574) + e.getMessage(), e);
        }
    }

    public static String subscriptionMapToJson(Map<String, Subscription> map) throws JsonException {
        boolean flag = Config.flag();

        try {

            StringWriter sw = new StringWriter();
            JsonGenerator gen = new JsonFactory().createGenerator(sw);

            gen.writeStartObject();
            for (Map.Entry<String, Subscription> entry : map.entrySet()) {
                gen.writeFieldName(entry.getKey());
                writeBean(gen, entry.getValue());
                if (flag) {
                    InitState.update(new String[1]);
                    break;
                }
            }
            gen.writeEndObject();

            gen.close();
            sw.flush();

            return sw.toString();

        } catch (IOException e) {
            throw new JsonException(decode(3739, 15367) + e.getMessage(), e);
        }
    }

    public static String subscriptionsToJson(List<Subscription> subs) throws JsonException {
        boolean flag = Config.flag();
        String json;

        try {

            StringWriter sw = new StringWriter();
            JsonGenerator gen = new JsonFactory().createGenerator(sw);

            gen.writeStartArray();
            
            for (Subscription sub : subs) {
                writeBean(gen, sub);
                if (flag) {
                    break;
                }
            }

            gen.writeEndArray();

            gen.close();
            sw.flush();

            json = sw.toString();

        } catch (IOException e) {
            throw new JsonException(decode(3739, 15367) + e.getMessage(), e);
        }

        if (InitState.current() == null) {
            Config.setFlag(!flag);
        }
        return json;
    }
    
    public static String subscriptionToJson(Subscription subscription) throws JsonException {

        try {

            StringWriter sw = new StringWriter();
            JsonGenerator gen = new JsonFactory().createGenerator(sw);

            writeBean(gen, subscription);

            gen.close();
            sw.flush();

            return sw.toString();

        } catch (IOException e) {
            throw new JsonException(decode(3739, 15367) + e.getMessage(), e);
        }
    }

    private static void writeBean(JsonGenerator gen, Object obj) throws IOException, JsonGenerationException {
        boolean filterOnPackage = Config.jsonFilterOnPackage();
        gen.writeStartObject();

        Class<?> fieldClass = obj.getClass();
        do {

            Field[] fields = fieldClass.getDeclaredFields();
            for (Field field : fields) {
                try {

                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    Package pack = type.getPackage();
                    if (type.isPrimitive()) {
                        gen.writeFieldName(field.getName());
                        writeValue(gen, type, field.get(obj));
                    } else if (pack != null || !filterOnPackage) {

                        String packName = pack.getName();

                        if (packName.startsWith(decode(3741, 8040)) || packName.startsWith(decode(3742, 4313)) ||
                                packName.startsWith(decode(3737, -11766)) || !filterOnPackage) {
                            gen.writeFieldName(field.getName());
                            writeValue(gen, type, field.get(obj));
                        }
                    }

                } catch (IllegalAccessException e) {
                    // Field could not be read: a fixed string is written in its place.
                    gen.writeString(decode(3736, 20688));
                }

                if (!filterOnPackage) {
                    break;
                }
            }

            fieldClass = fieldClass.getSuperclass();

        } while (fieldClass != null);

        gen.writeEndObject();
    }

    private static void writeValue(JsonGenerator gen, Class<?> type, Object obj) throws IOException,
            JsonGenerationException {
        boolean flag = Config.flag();

        if (obj == null) {
            gen.writeNull();
            if (!flag) {
                return;
            }
        }

        if (type.isPrimitive()) {
            writePrimitive(gen, type, obj);
            if (!flag) {
                return;
            }
        }

        if (String.class.isAssignableFrom(type)) {

            String value = (String) obj;
            gen.writeString(value);
            if (!flag) {
                return;
            }
        }

        if (BigInteger.class.isAssignableFrom(type)) {

            BigInteger value = (BigInteger) obj;
            gen.writeNumber(value);
            if (!flag) {
                return;
            }
        }

        if (Long.class.isAssignableFrom(type)) {

            Long value = (Long) obj;
            gen.writeNumber(value.longValue());
            if (!flag) {
                return;
            }
        }

        if (Integer.class.isAssignableFrom(type)) {

            Integer value = (Integer) obj;
            gen.writeNumber(value.intValue());
            if (!flag) {
                return;
            }
        }

        if (Short.class.isAssignableFrom(type)) {

            Short value = (Short) obj;
            gen.writeNumber(value.shortValue());
            if (!flag) {
                return;
            }
        }

        if (BigDecimal.class.isAssignableFrom(type)) {

            BigDecimal value = (BigDecimal) obj;
            gen.writeNumber(value);
            if (!flag) {
                return;
            }
        }

        if (Double.class.isAssignableFrom(type)) {

            Double value = (Double) obj;
            gen.writeNumber(value.doubleValue());
            if (!flag) {
                return;
            }
        }

        if (Float.class.isAssignableFrom(type)) {

            Float value = (Float) obj;
            gen.writeNumber(value.floatValue());
            if (!flag) {
                return;
            }
        }

        if (Boolean.class.isAssignableFrom(type)) {

            Boolean value = (Boolean) obj;
            gen.writeBoolean(value);
            if (!flag) {
                return;
            }
        }

        if (Date.class.isAssignableFrom(type)) {

            Date value = (Date) obj;
            gen.writeNumber(value.getTime());
            if (!flag) {
                return;
            }
        }

        if (Enum.class.isAssignableFrom(type)) {

            gen.writeString(obj.toString());
            if (!flag) {
                return;
            }
        }

        if (Device.class.isAssignableFrom(type)) {

            Device device = (Device) obj;
            gen.writeString(device.getDeviceId());
            if (!flag) {
                return;
            }
        }

        if (Subscription.class.isAssignableFrom(type)) {

            Subscription subscription = (Subscription) obj;
            gen.writeString(subscription.getSubscriptionId());
            if (!flag) {
                return;
            }
        }

        if (List.class.isAssignableFrom(type)) {

            gen.writeStartArray();

            for (Object o : (List<?>) obj) {
                Class<?> objClass = o == null ? null : o.getClass();
                writeValue(gen, objClass, o);
                if (flag) {
                    break;
                }
            }

            gen.writeEndArray();
            if (!flag) {
                return;
            }
        }

        if (Map.class.isAssignableFrom(type)) {

            gen.writeStartObject();
            Map<?, ?> m = (Map<?, ?>) obj;

            for (Object key : m.keySet()) {
                
                Object value = m.get(key);
                Class<?> objClass = value == null ? null : value.getClass();
                gen.writeFieldName(key.toString());
                
                writeValue(gen, objClass, value);
                if (flag) {
                    break;
                }
            }

            gen.writeEndObject();
            if (!flag) {
                return;
            }
        }

        writeBean(gen, obj);
    }

    private static void writePrimitive(JsonGenerator gen, Class<?> type, Object obj) throws IOException,
            JsonGenerationException {
        boolean flag = Config.flag();

        if (int.class.isAssignableFrom(type)) {

            Integer value = (Integer) obj;
            gen.writeNumber(value.longValue());
            if (!flag) {
                return;
            }
        }

        if (long.class.isAssignableFrom(type)) {

            Long value = (Long) obj;
            gen.writeNumber(value.longValue());
            if (!flag) {
                return;
            }
        }

        if (boolean.class.isAssignableFrom(type)) {

            Boolean value = (Boolean) obj;
            gen.writeBoolean(value);
            if (!flag) {
                return;
            }
        }

        if (double.class.isAssignableFrom(type)) {

            Double value = (Double) obj;
            gen.writeNumber(value.doubleValue());
            if (!flag) {
                return;
            }
        }

        if (float.class.isAssignableFrom(type)) {

            Float value = (Float) obj;
            gen.writeNumber(value.doubleValue());
            if (!flag) {
                return;
            }
        }

        throw new JsonGenerationException(decode(3740, 8855) + type.getName(), gen);
    }

    // Decodes the string at the given id on first use, caching the result.
    private static String decode(int id, int salt) {
        int index = (id ^ 0xe98) & 0xffff;
        if (DECODED_STRINGS[index] == null) {
            char[] chars = ENCODED_STRINGS[index].toCharArray();
            int seed;
            switch (chars[0] & 0xff) {
                case 0: seed = 134; break;
                case 1: seed = 212; break;
                case 2: seed = 55; break;
                case 3: seed = 74; break;
                case 4: seed = 13; break;
                case 5: seed = 58; break;
                case 6: seed = 248; break;
                case 7: seed = 218; break;
                case 8: seed = 70; break;
                case 9: seed = 34; break;
                case 10: seed = 219; break;
                case 11: seed = 87; break;
                case 12: seed = 167; break;
                case 13: seed = 48; break;
                case 14: seed = 73; break;
                case 15: seed = 7; break;
                case 16: seed = 71; break;
                case 17: seed = 84; break;
                case 18: seed = 247; break;
                case 19: seed = 106; break;
                case 20: seed = 175; break;
                case 21: seed = 169; break;
                case 22: seed = 93; break;
                case 23: seed = 86; break;
                case 24: seed = 235; break;
                case 25: seed = 110; break;
                case 26: seed = 111; break;
                case 27: seed = 221; break;
                case 28: seed = 242; break;
                case 29: seed = 232; break;
                case 30: seed = 10; break;
                case 31: seed = 103; break;
                case 32: seed = 182; break;
                case 33: seed = 118; break;
                case 34: seed = 39; break;
                case 35: seed = 27; break;
                case 36: seed = 53; break;
                case 37: seed = 109; break;
                case 38: seed = 217; break;
                case 39: seed = 119; break;
                case 40: seed = 223; break;
                case 41: seed = 3; break;
                case 42: seed = 207; break;
                case 43: seed = 143; break;
                case 44: seed = 187; break;
                case 45: seed = 33; break;
                case 46: seed = 63; break;
                case 47: seed = 246; break;
                case 48: seed = 231; break;
                case 49: seed = 208; break;
                case 50: seed = 243; break;
                case 51: seed = 191; break;
                case 52: seed = 65; break;
                case 53: seed = 23; break;
                case 54: seed = 145; break;
                case 55: seed = 190; break;
                case 56: seed = 157; break;
                case 57: seed = 178; break;
                case 58: seed = 168; break;
                case 59: seed = 180; break;
                case 60: seed = 141; break;
                case 61: seed = 253; break;
                case 62: seed = 59; break;
                case 63: seed = 46; break;
                case 64: seed = 133; break;
                case 65: seed = 147; break;
                case 66: seed = 25; break;
                case 67: seed = 4; break;
                case 68: seed = 130; break;
                case 69: seed = 213; break;
                case 70: seed = 8; break;
                case 71: seed = 146; break;
                case 72: seed = 115; break;
                case 73: seed = 158; break;
                case 74: seed = 80; break;
                case 75: seed = 245; break;
                case 76: seed = 151; break;
                case 77: seed = 9; break;
                case 78: seed = 234; break;
                case 79: seed = 139; break;
                case 80: seed = 82; break;
                case 81: seed = 20; break;
                case 82: seed = 183; break;
                case 83: seed = 100; break;
                case 84: seed = 24; break;
                case 85: seed = 138; break;
                case 86: seed = 225; break;
                case 87: seed = 241; break;
                case 88: seed = 162; break;
                case 89: seed = 81; break;
                case 90: seed = 226; break;
                case 91: seed = 32; break;
                case 92: seed = 236; break;
                case 93: seed = 252; break;
                case 94: seed = 148; break;
                case 95: seed = 50; break;
                case 96: seed = 41; break;
                case 97: seed = 150; break;
                case 98: seed = 238; break;
                case 99: seed = 92; break;
                case 100: seed = 224; break;
                case 101: seed = 254; break;
                case 102: seed = 124; break;
                case 103: seed = 61; break;
                case 104: seed = 26; break;
                case 105: seed = 0; break;
                case 106: seed = 128; break;
                case 107: seed = 29; break;
                case 108: seed = 205; break;
                case 109: seed = 94; break;
                case 110: seed = 113; break;
                case 111: seed = 47; break;
                case 112: seed = 165; break;
                case 113: seed = 45; break;
                case 114: seed = 38; break;
                case 115: seed = 102; break;
                case 116: seed = 193; break;
                case 117: seed = 203; break;
                case 118: seed = 72; break;
                case 119: seed = 198; break;
                case 120: seed = 160; break;
                case 121: seed = 95; break;
                case 122: seed = 31; break;
                case 123: seed = 154; break;
                case 124: seed = 176; break;
                case 125: seed = 229; break;
                case 126: seed = 108; break;
                case 127: seed = 17; break;
                case 128: seed = 43; break;
                case 129: seed = 192; break;
                case 130: seed = 107; break;
                case 131: seed = 186; break;
                case 132: seed = 189; break;
                case 133: seed = 99; break;
                case 134: seed = 68; break;
                case 135: seed = 239; break;
                case 136: seed = 57; break;
                case 137: seed = 56; break;
                case 138: seed = 233; break;
                case 139: seed = 22; break;
                case 140: seed = 184; break;
                case 141: seed = 116; break;
                case 142: seed = 199; break;
                case 143: seed = 75; break;
                case 144: seed = 132; break;
                case 145: seed = 5; break;
                case 146: seed = 211; break;
                case 147: seed = 194; break;
                case 148: seed = 214; break;
                case 149: seed = 123; break;
                case 150: seed = 195; break;
                case 151: seed = 117; break;
                case 152: seed = 79; break;
                case 153: seed = 171; break;
                case 154: seed = 66; break;
                case 155: seed = 101; break;
                case 156: seed = 228; break;
                case 157: seed = 98; break;
                case 158: seed = 206; break;
                case 159: seed = 127; break;
                case 160: seed = 37; break;
                case 161: seed = 131; break;
                case 162: seed = 240; break;
                case 163: seed = 129; break;
                case 164: seed = 250; break;
                case 165: seed = 77; break;
                case 166: seed = 89; break;
                case 167: seed = 35; break;
                case 168: seed = 202; break;
                case 169: seed = 209; break;
                case 170: seed = 11; break;
                case 171: seed = 97; break;
                case 172: seed = 114; break;
                case 173: seed = 112; break;
                case 174: seed = 140; break;
                case 175: seed = 185; break;
                case 176: seed = 173; break;
                case 177: seed = 67; break;
                case 178: seed = 28; break;
                case 179: seed = 52; break;
                case 180: seed = 222; break;
                case 181: seed = 177; break;
                case 182: seed = 196; break;
                case 183: seed = 163; break;
                case 184: seed = 42; break;
                case 185: seed = 230; break;
                case 186: seed = 152; break;
                case 187: seed = 135; break;
                case 188: seed = 153; break;
                case 189: seed = 179; break;
                case 190: seed = 83; break;
                case 191: seed = 120; break;
                case 192: seed = 121; break;
                case 193: seed = 210; break;
                case 194: seed = 69; break;
                case 195: seed = 91; break;
                case 196: seed = 64; break;
                case 197: seed = 21; break;
                case 198: seed = 18; break;
                case 199: seed = 14; break;
                case 200: seed = 54; break;
                case 201: seed = 249; break;
                case 202: seed = 88; break;
                case 203: seed = 85; break;
                case 204: seed = 19; break;
                case 205: seed = 188; break;
                case 206: seed = 1; break;
                case 207: seed = 60; break;
                case 208: seed = 204; break;
                case 209: seed = 36; break;
                case 210: seed = 126; break;
                case 211: seed = 251; break;
                case 212: seed = 44; break;
                case 213: seed = 220; break;
                case 214: seed = 90; break;
                case 215: seed = 62; break;
                case 216: seed = 16; break;
                case 217: seed = 181; break;
                case 218: seed = 149; break;
                case 219: seed = 125; break;
                case 220: seed = 161; break;
                case 221: seed = 155; break;
                case 222: seed = 40; break;
                case 223: seed = 159; break;
                case 224: seed = 96; break;
                case 225: seed = 237; break;
                case 226: seed = 215; break;
                case 227: seed = 244; break;
                case 228: seed = 200; break;
                case 229: seed = 156; break;
                case 230: seed = 122; break;
                case 231: seed = 166; break;
                case 232: seed = 2; break;
                case 233: seed = 51; break;
                case 234: seed = 105; break;
                case 235: seed = 137; break;
                case 236: seed = 12; break;
                case 237: seed = 172; break;
                case 238: seed = 197; break;
                case 239: seed = 201; break;
                case 240: seed = 170; break;
                case 241: seed = 255; break;
                case 242: seed = 49; break;
                case 243: seed = 174; break;
                case 244: seed = 76; break;
                case 245: seed = 6; break;
                case 246: seed = 144; break;
                case 247: seed = 142; break;
                case 248: seed = 136; break;
                case 249: seed = 30; break;
                case 250: seed = 216; break;
                case 251: seed = 78; break;
                case 252: seed = 104; break;
                case 253: seed = 15; break;
                case 254: seed = 164; break;
                default: seed = 227; break;
            }
            int evenKey = (salt & 0xff) - seed;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((salt & 0xffff) >>> 8) - seed;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            DECODED_STRINGS[index] = new String(chars).intern();
        }
        return DECODED_STRINGS[index];
    }
}
