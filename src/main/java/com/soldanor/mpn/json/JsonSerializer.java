package com.soldanor.mpn.json;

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

public class JsonSerializer {

  /**
   * Convenience method to generate a JSON object from a Map representation
   * of the object properties. The map keys are field names, and the map 
   * values are field values. All field values and all of their fields, etc.,
   * should be generatable through the writeValue() method.
   * 
   * @param map a map representation of an object
   * @return a JSON representation of the map
   * @throws JsonException
   */
  public static String mapToJson(Map<String, Object> map) throws JsonException {
    StringWriter writer = new StringWriter();
    JsonFactory factory = new JsonFactory();
    try (JsonGenerator generator = factory.createGenerator(writer);) {
      writeValue(generator, map.getClass(), map);
    } catch (IOException e) {
      throw new JsonException(decodeString(-13232,14148) + e.getMessage(), e);
    }
    writer.flush();
    return writer.toString();
  }
  
  /**
   * Convenience method to convert Subscription objects to JSON.
   * 
   * @param subscriptions a map of subscription IDs to Subscription objects
   * @return a JSON expression of those Subscription objects organized by ID
   * @throws JsonException
   */
  public static String subscriptionMapToJson(Map<String,Subscription> subscriptions) throws JsonException {
    StringWriter writer = new StringWriter();
    JsonFactory factory = new JsonFactory();
    try (JsonGenerator generator = factory.createGenerator(writer);) {
      generator.writeStartObject();
      Iterator<Map.Entry<String,Subscription>> it = subscriptions.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String,Subscription> entry = it.next();
        generator.writeFieldName(entry.getKey());
        Subscription subscription = entry.getValue();
        writeBeanFields(generator, subscription);
      }
      generator.writeEndObject();
    } catch (IOException e) {
      throw new JsonException(decodeString(-13227,29439) + e.getMessage(), e);
    }
    writer.flush();
    return writer.toString();
  }
  
  public static String subscriptionListToJson(List<Subscription> subscriptions) throws JsonException {
    StringWriter writer = new StringWriter();
    JsonFactory factory = new JsonFactory();
    try (JsonGenerator generator = factory.createGenerator(writer);) {
      generator.writeStartArray();
      Iterator<Subscription> it = subscriptions.iterator();
      while (it.hasNext()) {
        Subscription subscription = it.next();
        writeBeanFields(generator, subscription);
      }
      generator.writeEndArray();
    } catch (IOException e) {
      throw new JsonException(decodeString(-13227,29439) + e.getMessage(), e);
    }
    writer.flush();
    return writer.toString();
  }

  /**
   * Convenience method to convert a Subscription object to JSON.
   * 
   * @param subscription
   * @return a JSON expression of this subscription
   * @throws JsonException
   */
  public static String subscriptionToJson(Subscription subscription) throws JsonException {
    StringWriter writer = new StringWriter();
    JsonFactory factory = new JsonFactory();
    try (JsonGenerator generator = factory.createGenerator(writer);) {
      writeBeanFields(generator, subscription);
    } catch (IOException e) {
      throw new JsonException(decodeString(-13227,29439) + e.getMessage(), e);
    }
    writer.flush();
    return writer.toString();
  }
  
  /**
   * Utility method to write bean fields. Only fields of a primitive type or
   * whose type belongs to one of the accepted packages are written; the
   * others are skipped.
   * 
   * @param generator
   * @param bean
   * @throws IOException
   * @throws JsonGenerationException
   */
  private static void writeBeanFields(JsonGenerator generator, Object bean) throws IOException, JsonGenerationException {
    generator.writeStartObject();
    Class<?> klass = bean.getClass();
    while (true) {
      Field[] fields = klass.getDeclaredFields();
      for (Field field : fields) {
        try {
          field.setAccessible(true);
          Class<?> fieldClass = field.getType();
          Package p = fieldClass.getPackage();
          if (fieldClass.isPrimitive()) {
            generator.writeFieldName(field.getName());
            writeValue(generator, fieldClass, field.get(bean));
          } else if (p != null) {
            String packageName = p.getName();
            if (packageName.startsWith(decodeString(-13231,-19238))) {
              generator.writeFieldName(field.getName());
              writeValue(generator, fieldClass, field.get(bean));
            } else if (packageName.startsWith(decodeString(-13225,-13182)) || packageName.startsWith(decodeString(-13226,9602))) {
              generator.writeFieldName(field.getName());
              writeValue(generator, fieldClass, field.get(bean));
            }
          }
        } catch (IllegalAccessException e) {
          generator.writeString(decodeString(-13230,11909));
        }
      }
      klass = klass.getSuperclass();
      if (klass == null) break;
    }
    generator.writeEndObject();
  }
  
  /**
   * Utility method to write a value. By default, assume it is neither a
   * Java primitive nor a bean object, but a bona fide fully qualified
   * class. If the value is an instance of a recognized wrapper object,
   * handle it as if it were a primitive. If the value is a list or map,
   * recursively call this method for each list/map element. Otherwise,
   * assume it is a bean object and recursively call writeBeanFields().
   * 
   * @param generator
   * @param klass
   * @param value
   * @throws IOException
   * @throws JsonGenerationException
   */
  private static void writeValue(JsonGenerator generator, Class<?> klass, Object value) throws IOException, JsonGenerationException {
    if (value == null) {
      generator.writeNull();
    } else if (klass.isPrimitive()) {
      writePrimitive(generator, klass, value);
    } else if (String.class.isAssignableFrom(klass)) {
      generator.writeString((String) value);
    } else if (BigInteger.class.isAssignableFrom(klass)) {
      generator.writeNumber((BigInteger) value);
    } else if (Long.class.isAssignableFrom(klass)) {
      generator.writeNumber(((Long) value).longValue());
    } else if (Integer.class.isAssignableFrom(klass)) {
      generator.writeNumber(((Integer) value).intValue());
    } else if (Short.class.isAssignableFrom(klass)) {
      generator.writeNumber(((Short) value).shortValue());
    } else if (BigDecimal.class.isAssignableFrom(klass)) {
      generator.writeNumber((BigDecimal) value);
    } else if (Double.class.isAssignableFrom(klass)) {
      generator.writeNumber(((Double) value).doubleValue());
    } else if (Float.class.isAssignableFrom(klass)) {
      generator.writeNumber(((Float) value).floatValue());
    } else if (Boolean.class.isAssignableFrom(klass)) {
      generator.writeBoolean((Boolean) value);
    } else if (Date.class.isAssignableFrom(klass)) {
      Date dvalue = (Date) value;
      generator.writeNumber(dvalue.getTime());
    } else if (Enum.class.isAssignableFrom(klass)) {
      generator.writeString(value.toString());
    } else if (Device.class.isAssignableFrom(klass)) {
      generator.writeString(((Device) value).getDeviceId());
    } else if (Subscription.class.isAssignableFrom(klass)) {
      generator.writeString(((Subscription) value).getSubscriptionId());
    } else if (List.class.isAssignableFrom(klass)) {
      generator.writeStartArray();
      for (Object v : (List<?>) value) {
        writeValue(generator, v == null ? null : v.getClass(), v);
      }
      generator.writeEndArray();
    } else if (Map.class.isAssignableFrom(klass)) {
      generator.writeStartObject();
      @SuppressWarnings({ "unchecked" })
      Map<Object, Object> map = (Map<Object, Object>) value;
      for (Object k : map.keySet()) {
        Object v = map.get(k);
        Class<?> vClass = v == null ? null : v.getClass();
        generator.writeFieldName(k.toString());
        writeValue(generator, vClass, v);
      }
      generator.writeEndObject();
    } else {
      writeBeanFields(generator, value);
    }
  }
  
  /**
   * Utility method to write a primitive data type. 
   * 
   * @param generator
   * @param klass
   * @param value
   * @throws IOException
   * @throws JsonGenerationException
   */
  private static void writePrimitive(JsonGenerator generator, Class<?> klass, Object value) throws IOException, JsonGenerationException {
    if (int.class.isAssignableFrom(klass)) {
      generator.writeNumber(((Integer) value).longValue());
    } else if (long.class.isAssignableFrom(klass)) {
      generator.writeNumber(((Long) value).longValue());
    } else if (boolean.class.isAssignableFrom(klass)) {
      generator.writeBoolean((Boolean) value);
    } else if (double.class.isAssignableFrom(klass)) {
      generator.writeNumber(((Double) value).doubleValue());
    } else if (float.class.isAssignableFrom(klass)) {
      generator.writeNumber(((Float) value).doubleValue());
    } else {
      throw new JsonGenerationException(decodeString(-13228,31720) + klass.getName(), generator);
    }
  }
  
  private static final String[] encodedStrings = {
    "8\u00c5Q\r\u00cc\u00f8\n\u00d9\u00cf2\u00fa\u00fe\u00f6`\u00f37\u000b0<\u00ed\u00ab0\u00e1D\u00bb\u008b|\u0014\u0018\u0093\u00040\u000631\u00b8\u00fe\u0081;\u0005\u00d8\u0017Z\u00b8\u00b6!0\u00f6\u00c9\u00e0\u0016\u00a3Fv",
    "8\u0085u\u0004\u00e7\u00b4D\u00acB\u0000Y)\u00ed%>\u00e4*!D\f\u009a\u00ec_\u00e5\u00c8\u00f7\u00b3\u0088\u00b90\u00fb\u00fd\u0003\u00ba\u000e;R\u00b41\u00da\u0003Q\u0012v",
    "8\"0V\u00b03\u00fd\u00c9\u00b6\u00c9\u00e6U8\u0007\u00f7}\u00db}&r\u00835\u00c3O\u0082\u00b2\u00adJ\u00b65\u00d66/JL&\u0017:",
    "8\u001b\u00a3\u0082:\u0015\u00b4\u00f2\u00fd\u0004Nv\u00f7xz\u001d\u0016$\u00bay\u00a6\u0013G\u0019\u00f2{\n\u00b3\u00cf<\u00eb\u0087M\u00ab\u0014\u00ae33\u0018,Nd\u00fd\u008e",
    "8\u0094\u00cc\u0010K\u008bC\n\u00af+\u008dh8\u00a5\u00f8\u00b7\u0014hy&\u0017ix\u009eib\u00988\u0018\u00b4r\u00e2\u0094g1>6/\u001c_bY",
    "8\u00bb\u00c2\u00f0]+C\u00e8\u00f2d\"N\u00ed{dV\u0014\u001f\r\u00a5\u00df\u00d2w#\f\u00d3}\u0001d\u0007\u0013&\u008fL\u00b2E4",
    "8d\u0000vdh\u00a4R\u0097\u0002L\u00d6ywy\u000eE;\u00fa]\u000b\u009bG4=\u00adlM\u00e4|]F\u008f\u001a\u0014zV"
  };
  
  private static final String[] decodedCache = new String[encodedStrings.length];
  
  private static String decodeString(int lookup, int seed) {
    int idx = (lookup ^ 0xFFFFCC54) & 0xFFFF;
    if (JsonSerializer.decodedCache[idx] == null) {
      String masked = JsonSerializer.encodedStrings[idx];
      char[] buf = masked.toCharArray();
      int base = (int) buf[0] & 0xFF;
      int mask = JsonSerializer.decodeInt(base);
      int value1 = (seed & 0xFF) - mask;
      value1 = (value1 < 0 ? 256 + value1 : value1);
      int value2 = ((seed & 0xFFFF) >>> 8) - mask;
      value2 = (value2 < 0 ? 256 + value2 : value2);
      for (int i = 0; i < buf.length; i++) {
        if (i%2==0) {
          buf[i] ^= value1;
          value1 = ((value1 << 5 | value1 >>> 3) ^ (int) buf[i]) & 0xFF;
        } else {
          buf[i] ^= value2;
          value2 = ((value2 << 5 | value2 >>> 3) ^ (int) buf[i]) & 0xFF;
        }
      }
      JsonSerializer.decodedCache[idx] = new String(buf).intern();
    }
    return JsonSerializer.decodedCache[idx];
  }

  private static int decodeInt(int n) {
    int base;
    switch (n) {
      case 0 : base = 149; break;
      case 1 : base = 143; break;
      case 2 : base = 230; break;
      case 3 : base = 57; break;
      case 4 : base = 208; break;
      case 5 : base = 69; break;
      case 6 : base = 18; break;
      case 7 : base = 46; break;
      case 8 : base = 220; break;
      case 9 : base = 181; break;
      case 10 : base = 80; break;
      case 11 : base = 28; break;
      case 12 : base = 37; break;
      case 13 : base = 171; break;
      case 14 : base = 126; break;
      case 15 : base = 58; break;
      case 16 : base = 72; break;
      case 17 : base = 120; break;
      case 18 : base = 224; break;
      case 19 : base = 92; break;
      case 20 : base = 147; break;
      case 21 : base = 132; break;
      case 22 : base = 33; break;
      case 23 : base = 77; break;
      case 24 : base = 99; break;
      case 25 : base = 42; break;
      case 26 : base = 246; break;
      case 27 : base = 45; break;
      case 28 : base = 150; break;
      case 29 : base = 134; break;
      case 30 : base = 115; break;
      case 31 : base = 48; break;
      case 32 : base = 79; break;
      case 33 : base = 139; break;
      case 34 : base = 173; break;
      case 35 : base = 60; break;
      case 36 : base = 198; break;
      case 37 : base = 253; break;
      case 38 : base = 162; break;
      case 39 : base = 12; break;
      case 40 : base = 31; break;
      case 41 : base = 106; break;
      case 42 : base = 67; break;
      case 43 : base = 124; break;
      case 44 : base = 71; break;
      case 45 : base = 188; break;
      case 46 : base = 232; break;
      case 47 : base = 83; break;
      case 48 : base = 251; break;
      case 49 : base = 151; break;
      case 50 : base = 40; break;
      case 51 : base = 41; break;
      case 52 : base = 136; break;
      case 53 : base = 102; break;
      case 54 : base = 111; break;
      case 55 : base = 207; break;
      case 56 : base = 184; break;
      case 57 : base = 237; break;
      case 58 : base = 187; break;
      case 59 : base = 218; break;
      case 60 : base = 252; break;
      case 61 : base = 85; break;
      case 62 : base = 22; break;
      case 63 : base = 119; break;
      case 64 : base = 219; break;
      case 65 : base = 47; break;
      case 66 : base = 157; break;
      case 67 : base = 19; break;
      case 68 : base = 49; break;
      case 69 : base = 180; break;
      case 70 : base = 160; break;
      case 71 : base = 103; break;
      case 72 : base = 203; break;
      case 73 : base = 239; break;
      case 74 : base = 17; break;
      case 75 : base = 5; break;
      case 76 : base = 93; break;
      case 77 : base = 56; break;
      case 78 : base = 125; break;
      case 79 : base = 156; break;
      case 80 : base = 206; break;
      case 81 : base = 189; break;
      case 82 : base = 121; break;
      case 83 : base = 25; break;
      case 84 : base = 59; break;
      case 85 : base = 183; break;
      case 86 : base = 90; break;
      case 87 : base = 116; break;
      case 88 : base = 84; break;
      case 89 : base = 167; break;
      case 90 : base = 91; break;
      case 91 : base = 23; break;
      case 92 : base = 39; break;
      case 93 : base = 202; break;
      case 94 : base = 43; break;
      case 95 : base = 244; break;
      case 96 : base = 177; break;
      case 97 : base = 174; break;
      case 98 : base = 131; break;
      case 99 : base = 243; break;
      case 100 : base = 185; break;
      case 101 : base = 6; break;
      case 102 : base = 152; break;
      case 103 : base = 107; break;
      case 104 : base = 142; break;
      case 105 : base = 101; break;
      case 106 : base = 96; break;
      case 107 : base = 144; break;
      case 108 : base = 16; break;
      case 109 : base = 190; break;
      case 110 : base = 75; break;
      case 111 : base = 13; break;
      case 112 : base = 155; break;
      case 113 : base = 100; break;
      case 114 : base = 236; break;
      case 115 : base = 20; break;
      case 116 : base = 8; break;
      case 117 : base = 216; break;
      case 118 : base = 105; break;
      case 119 : base = 135; break;
      case 120 : base = 168; break;
      case 121 : base = 254; break;
      case 122 : base = 4; break;
      case 123 : base = 201; break;
      case 124 : base = 113; break;
      case 125 : base = 0; break;
      case 126 : base = 194; break;
      case 127 : base = 165; break;
      case 128 : base = 98; break;
      case 129 : base = 255; break;
      case 130 : base = 97; break;
      case 131 : base = 123; break;
      case 132 : base = 1; break;
      case 133 : base = 82; break;
      case 134 : base = 210; break;
      case 135 : base = 169; break;
      case 136 : base = 62; break;
      case 137 : base = 170; break;
      case 138 : base = 229; break;
      case 139 : base = 178; break;
      case 140 : base = 15; break;
      case 141 : base = 209; break;
      case 142 : base = 138; break;
      case 143 : base = 10; break;
      case 144 : base = 159; break;
      case 145 : base = 88; break;
      case 146 : base = 27; break;
      case 147 : base = 61; break;
      case 148 : base = 211; break;
      case 149 : base = 172; break;
      case 150 : base = 21; break;
      case 151 : base = 193; break;
      case 152 : base = 11; break;
      case 153 : base = 38; break;
      case 154 : base = 86; break;
      case 155 : base = 26; break;
      case 156 : base = 9; break;
      case 157 : base = 109; break;
      case 158 : base = 238; break;
      case 159 : base = 154; break;
      case 160 : base = 240; break;
      case 161 : base = 78; break;
      case 162 : base = 24; break;
      case 163 : base = 51; break;
      case 164 : base = 182; break;
      case 165 : base = 29; break;
      case 166 : base = 192; break;
      case 167 : base = 140; break;
      case 168 : base = 133; break;
      case 169 : base = 122; break;
      case 170 : base = 227; break;
      case 171 : base = 249; break;
      case 172 : base = 235; break;
      case 173 : base = 81; break;
      case 174 : base = 221; break;
      case 175 : base = 205; break;
      case 176 : base = 234; break;
      case 177 : base = 175; break;
      case 178 : base = 3; break;
      case 179 : base = 129; break;
      case 180 : base = 214; break;
      case 181 : base = 222; break;
      case 182 : base = 118; break;
      case 183 : base = 104; break;
      case 184 : base = 108; break;
      case 185 : base = 217; break;
      case 186 : base = 76; break;
      case 187 : base = 130; break;
      case 188 : base = 197; break;
      case 189 : base = 228; break;
      case 190 : base = 225; break;
      case 191 : base = 63; break;
      case 192 : base = 250; break;
      case 193 : base = 176; break;
      case 194 : base = 248; break;
      case 195 : base = 7; break;
      case 196 : base = 128; break;
      case 197 : base = 204; break;
      case 198 : base = 145; break;
      case 199 : base = 112; break;
      case 200 : base = 14; break;
      case 201 : base = 196; break;
      case 202 : base = 53; break;
      case 203 : base = 179; break;
      case 204 : base = 95; break;
      case 205 : base = 199; break;
      case 206 : base = 213; break;
      case 207 : base = 164; break;
      case 208 : base = 73; break;
      case 209 : base = 195; break;
      case 210 : base = 186; break;
      case 211 : base = 54; break;
      case 212 : base = 74; break;
      case 213 : base = 215; break;
      case 214 : base = 117; break;
      case 215 : base = 35; break;
      case 216 : base = 247; break;
      case 217 : base = 231; break;
      case 218 : base = 226; break;
      case 219 : base = 110; break;
      case 220 : base = 55; break;
      case 221 : base = 212; break;
      case 222 : base = 158; break;
      case 223 : base = 32; break;
      case 224 : base = 89; break;
      case 225 : base = 137; break;
      case 226 : base = 127; break;
      case 227 : base = 44; break;
      case 228 : base = 114; break;
      case 229 : base = 200; break;
      case 230 : base = 34; break;
      case 231 : base = 52; break;
      case 232 : base = 191; break;
      case 233 : base = 94; break;
      case 234 : base = 2; break;
      case 235 : base = 166; break;
      case 236 : base = 161; break;
      case 237 : base = 87; break;
      case 238 : base = 241; break;
      case 239 : base = 153; break;
      case 240 : base = 146; break;
      case 241 : base = 65; break;
      case 242 : base = 30; break;
      case 243 : base = 163; break;
      case 244 : base = 50; break;
      case 245 : base = 223; break;
      case 246 : base = 245; break;
      case 247 : base = 70; break;
      case 248 : base = 64; break;
      case 249 : base = 242; break;
      case 250 : base = 68; break;
      case 251 : base = 66; break;
      case 252 : base = 141; break;
      case 253 : base = 233; break;
      case 254 : base = 36; break;
      default : base = 148;
    }
    return base;
  }
  
}
