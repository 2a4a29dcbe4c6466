/*
 * Turns maps, lists and single Subscription objects into JSON text using a Jackson streaming
 * generator that writes into an in-memory StringWriter. Each public method opens a generator and
 * passes values to writeValue or writeObject. It wraps any IOException in a JsonException whose
 * message begins with a string decoded on first use. writeValue picks a JSON form from a class and
 * otherwise falls back to writeObject, which reflects over declared fields and calls writeValue
 * again, so nested beans recurse until a leaf type, a Device or Subscription reference, or null is
 * reached. Message and prefix texts come from a table filled in the static initializer and
 * unmasked lazily by decodeString.
 */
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
import java.util.List;
import java.util.Map;

/**
 * Holds only static members, so the serializer keeps no state beyond the string table and its
 * cache.
 */
public class JsonSerializer3 {

	public static String toJson(Map<String, Object> map) throws JsonException {
		boolean testFlag = JsonSettings.isDisabled();

		StringWriter sw = new StringWriter();

		JsonFactory jsonFactory = new JsonFactory();
		// Closing the generator at the end of this block pushes its buffered output into sw, which
		// is why the text is read only after the block.
		try (JsonGenerator jsonGen = jsonFactory.createGenerator(sw);) {
			// map.getClass() is the runtime class, so writeValue takes its Map branch, and each
			// value is dispatched on its own class; {"n": 5} becomes {"n":5} because the value's
			// class is Integer.
			writeValue(jsonGen, map.getClass(), map);
		} catch (java.io.IOException e) {
			// JsonGenerationException from writePrimitive is an IOException too, so it lands here;
			// the original message is appended to a decoded prefix and the exception is kept as
			// the cause.
			throw new JsonException(JsonSerializer3.decodeString(-29363, -12075)+e.getMessage(), e);
		}
		sw.flush();
		return sw.toString();
	}

	public static String mapToJson(Map<String, Subscription> subscriptions) throws JsonException {
		boolean testFlag = JsonSettings.isEnabled();

		StringWriter sw = new StringWriter();

		JsonFactory jsonFactory = new JsonFactory();
		try (JsonGenerator jsonGen = jsonFactory.createGenerator(sw);) {
			// Produces one JSON object keyed by the map keys, each Subscription expanded field by
			// field through writeObject rather than reduced to its id; an empty map gives {}.
			jsonGen.writeStartObject();
			for (Map.Entry<String, Subscription> s : subscriptions.entrySet()) {
				jsonGen.writeFieldName(s.getKey());
				writeObject(jsonGen, s.getValue());
				// When JsonSettings.isEnabled() returns false the loop stops after the first
				// entry, so at most one key/value pair is written.
				if (!testFlag) {
					break;
				}
			}
			jsonGen.writeEndObject();
		} catch (java.io.IOException e) {
			throw new JsonException(JsonSerializer3.decodeString(-29364, -4883)+e.getMessage(), e);
		}
		sw.flush();
		return sw.toString();
	}

	public static String listToJson(List<Subscription> list) throws JsonException {
		boolean testFlag = JsonSettings.isEnabled();

		StringWriter sw = new StringWriter();

		JsonFactory jsonFactory = new JsonFactory();
		try (JsonGenerator jsonGen = jsonFactory.createGenerator(sw);) {
			// Same shape as mapToJson but as an array; an empty list gives [].
			jsonGen.writeStartArray();
			for (Subscription s : list) {
				writeObject(jsonGen, s);
				// With the setting off only the first element is written.
				if (!testFlag) {
					break;
				}
			}
			jsonGen.writeEndArray();
		} catch (java.io.IOException e) {
			throw new JsonException(JsonSerializer3.decodeString(-29363, -12075)+e.getMessage(), e);
		}
		sw.flush();
		return sw.toString();
	}

	public static String subscriptionToJson(Subscription obj) throws JsonException {
		StringWriter sw = new StringWriter();

		boolean testFlag = JsonSettings.isEnabled();

		JsonFactory jsonFactory = new JsonFactory();
		try (JsonGenerator jsonGen = jsonFactory.createGenerator(sw);) {
			// obj must be non-null, because writeObject calls getClass on it before writing
			// anything else.
			writeObject(jsonGen, obj);
		} catch (java.io.IOException e) {
			throw new JsonException(JsonSerializer3.decodeString(-29363, -12075)+e.getMessage(), e);
		}
		sw.flush();
		return sw.toString();
	}

	/**
	 * Writes obj as a JSON object, starting at its runtime class and walking superclasses until
	 * getSuperclass returns null, so a subclass's own fields come before inherited ones.
	 */
	private static void writeObject(JsonGenerator jsonGen, Object obj) throws java.io.IOException, JsonGenerationException {
		jsonGen.writeStartObject();

		boolean testFlag = JsonSettings.isEnabled();

		@SuppressWarnings("rawtypes")
		Class objClass = obj.getClass();
		do {

			Field[] fields = objClass.getDeclaredFields();
			for (Field f : fields) {				
				try {
					// Lets f.get read private fields; setAccessible itself does not throw
					// IllegalAccessException, so only f.get can reach the catch below.
					f.setAccessible(true);
					@SuppressWarnings("rawtypes")
					final Class fieldClass = f.getType();
					Package p = fieldClass.getPackage();
					// Array types and other classes with no Package are skipped while the flag is
					// set, unless the type is primitive.
					if (p==null && testFlag && !fieldClass.isPrimitive()) {
						continue;
					}
					String packageName = p == null ? "" : p.getName();
					// While the flag is set a field is written only if it is primitive or its
					// package name starts with one of three decoded prefixes; other fields are
					// left out, name included. With the flag cleared every field passes.
					if ( fieldClass.isPrimitive() || packageName.startsWith(JsonSerializer3.decodeString(-29361, -19221)) 
							|| packageName.startsWith(JsonSerializer3.decodeString(-29362, -2594)) 
							|| packageName.startsWith(JsonSerializer3.decodeString(-29367, 5425))
							|| !testFlag ) {
						jsonGen.writeFieldName(f.getName());
						// f.get returns primitives boxed, which writePrimitive casts back; the
						// declared field type, not the value's runtime type, steers writeValue
						// here.
						writeValue(jsonGen, fieldClass, f.get(obj));
					}
				} catch (IllegalAccessException iae) {
					// The field name has already been written when f.get fails, so this decoded
					// text becomes that field's value.
					jsonGen.writeString(JsonSerializer3.decodeString(-29368, 6846));
				}
				// With the flag cleared only the first declared field of each class level is
				// examined.
				if (!testFlag) {
					break;
				}
			}
			objClass = objClass.getSuperclass();
		}
		while (objClass!=null);

		jsonGen.writeEndObject();
	}

	/**
	 * Branches are tested in order and the first class match wins; anything not matched is treated
	 * as a bean and written by writeObject.
	 */
	private static void writeValue(JsonGenerator jsonGen, @SuppressWarnings("rawtypes") Class fieldClass, Object obj) throws java.io.IOException, com.fasterxml.jackson.core.JsonGenerationException {

		boolean testFlag = JsonSettings.isEnabled();

		// null is checked before fieldClass is used, which lets list and map entries pass a null
		// class for null elements.
		if (obj == null) {
			jsonGen.writeNull();
		} else if (fieldClass.isPrimitive()) {
			writePrimitive(jsonGen, fieldClass, obj);
		} else if (String.class.isAssignableFrom(fieldClass)) {
			String v = (String) obj;
			jsonGen.writeString(v);
		} else if (BigInteger.class.isAssignableFrom(fieldClass)) {
			BigInteger v = (BigInteger) obj;
			jsonGen.writeNumber(v);
		} else if (Long.class.isAssignableFrom(fieldClass)) {
			Long v = (Long) obj;
			jsonGen.writeNumber(v.longValue());
		} else if (Integer.class.isAssignableFrom(fieldClass)) {
			Integer v = (Integer) obj;
			jsonGen.writeNumber(v.intValue());
		} else if (Short.class.isAssignableFrom(fieldClass)) {
			Short v = (Short) obj;
			jsonGen.writeNumber(v.shortValue());
		} else if (BigDecimal.class.isAssignableFrom(fieldClass)) {
			BigDecimal v = (BigDecimal) obj;
			jsonGen.writeNumber(v);
		} else if (Double.class.isAssignableFrom(fieldClass)) {
			Double v = (Double) obj;
			jsonGen.writeNumber(v.doubleValue());
		} else if (Float.class.isAssignableFrom(fieldClass)) {
			Float v = (Float) obj;
			jsonGen.writeNumber(v.floatValue());
		} else if (Boolean.class.isAssignableFrom(fieldClass)) {
			Boolean v = (Boolean) obj;
			jsonGen.writeBoolean(v);
		} else if (Date.class.isAssignableFrom(fieldClass)) {
			Date v = (Date) obj;
			jsonGen.writeNumber(v.getTime());
		} else if (Enum.class.isAssignableFrom(fieldClass)) {
			jsonGen.writeString(obj.toString());
		} else if (Device.class.isAssignableFrom(fieldClass)) {
			Device v = (Device) obj;
			jsonGen.writeString(v.getDeviceId());
		} else if (Subscription.class.isAssignableFrom(fieldClass)) {
			Subscription v = (Subscription) obj;
			jsonGen.writeString(v.getSubscriptionId());
		} else if (List.class.isAssignableFrom(fieldClass)) {
			jsonGen.writeStartArray();
			for (Object o: (List<?>) obj) {
				// null elements are written as JSON null
				Class<?> oClass = o == null ? null : o.getClass();
				writeValue(jsonGen, oClass, o);
				if (!testFlag) {
					break;
				}
			}
			jsonGen.writeEndArray();
		} else if (Map.class.isAssignableFrom(fieldClass)) {
			jsonGen.writeStartObject();
			Map<?,?> map=(Map<?,?>) obj;
			for (Object key: map.keySet()) {
				Object o = map.get(key);
				// null values are written as JSON null
				Class<?> oClass = o == null ? null : o.getClass();
				jsonGen.writeFieldName(key.toString());
				writeValue(jsonGen, oClass, o);
				// As with lists, the setting being off limits the output to the first entry.
				if (!testFlag) {
					break;
				}
			}
			jsonGen.writeEndObject();
		} else {
			// Recurses into the bean; its fields go back through writeValue.
			writeObject(jsonGen, obj);
		}
	}

	/**
	 * f.get supplies wrapper objects, so each branch casts to the wrapper type. Only int, long,
	 * boolean, double and float are handled; byte, short and char reach the else branch.
	 */
	private static void writePrimitive(JsonGenerator jsonGen, @SuppressWarnings("rawtypes") Class fieldClass, Object obj) throws java.io.IOException, com.fasterxml.jackson.core.JsonGenerationException {

		boolean testFlag = JsonSettings.isDisabled();

		if (int.class.isAssignableFrom(fieldClass)) {
			Integer v = (Integer) obj;
			// An int is widened to long before writing, which gives the same digits; 7 is written
			// as 7.
			jsonGen.writeNumber(v.longValue());
		} else if (long.class.isAssignableFrom(fieldClass)) {
			Long v = (Long) obj;
			jsonGen.writeNumber(v.longValue());
		} else if (boolean.class.isAssignableFrom(fieldClass)) {
			Boolean v = (Boolean) obj;
			jsonGen.writeBoolean(v);
		} else if (double.class.isAssignableFrom(fieldClass)) {
			Double v = (Double) obj;
			jsonGen.writeNumber(v.doubleValue());
		} else if (float.class.isAssignableFrom(fieldClass)) {
			Float v = (Float) obj;
			// A float is widened to double, so 0.1f is written as 0.10000000149011612.
			jsonGen.writeNumber(v.doubleValue());
		} else {
			// The exception is an IOException, so the public methods wrap it in a JsonException.
			throw new JsonGenerationException(JsonSerializer3.decodeString(-29366, 29055)+fieldClass.getName(), jsonGen);
		}
	}

	/**
	 * These are the encoded strings
	 * NOTE These values are not meant to be humanly readable
	 */
	private static final String[] decodedStrings;

	/**
	 * This cache contains the deobfuscated strings
	 * NOTE Once decoded (getter method call) the value is held in this array. 
	 */
	private static final String[] decodeCache;

	static {
		// Unpacks the encoded strings: each part is preceded by its length
		// and unmasked with a rolling key before being stored
		final String[] strings = new String[7];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// Holds the length of the first part; each later length is read from the char that follows
		// the previous part.
		int partLength = '=';
		int position = -1;
		int xorKey = 48;
		boolean lastBlock = false;
		while (true) {
			position++;
			// The increment at the top of the loop steps past the length char, so each part is
			// read from the char after it.
			final char[] part = packed.substring(position, position + partLength).toCharArray();
			int i = 0;
			do {
				int k;
				switch (i % 7) {
					case 0 : k = 0x55; break;
					case 1 : k = 0x45; break;
					case 2 : k = 0x72; break;
					case 3 : k = 0x2D; break;
					case 4 : k = 0x6B; break;
					case 5 : k = 0x6F; break;
					default : k = 0x35; break;
				}
				// Each char is XORed with xorKey combined with one of seven constants chosen by i
				// % 7, so chars 0 and 7 use the same constant.
				part[i] = (char) (part[i] ^ (xorKey ^ k));
				i++;
			} while (i < part.length);
			// Parts are stored in the order met, and the array has room for seven.
			strings[count++] = new String(part).intern();
			// Moves position onto the char that holds the next part's length.
			position += partLength;
			if (position < packedLength) {
				partLength = packed.charAt(position);
			} else if (!lastBlock) {
				packed = "";
				packedLength = packed.length();
				partLength = '\u0011';
				position = -1;
				xorKey = 123;
				lastBlock = true;
			} else {
				break;
			}
		}
		decodedStrings = strings;
		// The cache has one slot per table entry, and a null slot means that entry has not been
		// decoded yet.
		decodeCache = new String[7];
	}
	
	/**
	 * Returns the text for one table entry, decoding it on the first request and serving it from
	 * decodeCache afterwards.
	 */
	private static String decodeString(int offset, int delta) {
		// The low 16 bits of offset XOR the mask select the slot; the result must fall in 0..6, or
		// the array access throws ArrayIndexOutOfBoundsException.
		final int index = (offset ^ 0xFFFF8D4C) & 0xFFFF;
		if (JsonSerializer3.decodeCache[index] == null) {
			final char[] array = JsonSerializer3.decodedStrings[index].toCharArray();

			int b = 0;
			/* Pick the key byte from the first character of the string array */
			switch (array[0] & 0xFF) { // NOSONAR: mask
				case 0 : b = 0xDD; break;
				case 1 : b = 0x94; break;
				case 2 : b = 0xB3; break;
				case 3 : b = 0x03; break;
				case 4 : b = 0xC5; break;
				case 5 : b = 0x26; break;
				case 6 : b = 0xD7; break;
				case 7 : b = 0xA1; break;
				case 8 : b = 0x63; break;
				case 9 : b = 0xD0; break;
				case 10 : b = 0x4A; break;
				case 11 : b = 0x1C; break;
				case 12 : b = 0xE3; break;
				case 13 : b = 0x7D; break;
				case 14 : b = 0x72; break;
				case 15 : b = 0x51; break;
				case 16 : b = 0x1F; break;
				case 17 : b = 0x00; break;
				case 18 : b = 0xFC; break;
				case 19 : b = 0x2A; break;
				case 20 : b = 0xD2; break;
				case 21 : b = 0x2B; break;
				case 22 : b = 0x14; break;
				case 23 : b = 0x21; break;
				case 24 : b = 0xA3; break;
				case 25 : b = 0xD4; break;
				case 26 : b = 0x22; break;
				case 27 : b = 0x9D; break;
				case 28 : b = 0xD8; break;
				case 29 : b = 0x70; break;
				case 30 : b = 0x50; break;
				case 31 : b = 0x67; break;
				case 32 : b = 0xBA; break;
				case 33 : b = 0x76; break;
				case 34 : b = 0x8D; break;
				case 35 : b = 0x31; break;
				case 36 : b = 0xEA; break;
				case 37 : b = 0x54; break;
				case 38 : b = 0x6D; break;
				case 39 : b = 0xAA; break;
				case 40 : b = 0xCC; break;
				case 41 : b = 0x30; break;
				case 42 : b = 0x12; break;
				case 43 : b = 0x61; break;
				case 44 : b = 0x7F; break;
				case 45 : b = 0x79; break;
				case 46 : b = 0xEB; break;
				case 47 : b = 0x3F; break;
				case 48 : b = 0xDC; break;
				case 49 : b = 0x0F; break;
				case 50 : b = 0x75; break;
				case 51 : b = 0xEF; break;
				case 52 : b = 0xF5; break;
				case 53 : b = 0xAB; break;
				case 54 : b = 0xDF; break;
				case 55 : b = 0xA7; break;
				case 56 : b = 0xC1; break;
				case 57 : b = 0x3B; break;
				case 58 : b = 0x98; break;
				case 59 : b = 0xCF; break;
				case 60 : b = 0x4D; break;
				case 61 : b = 0x59; break;
				case 62 : b = 0xF1; break;
				case 63 : b = 0x7E; break;
				case 64 : b = 0x19; break;
				case 65 : b = 0x6B; break;
				case 66 : b = 0xE8; break;
				case 67 : b = 0x11; break;
				case 68 : b = 0x5D; break;
				case 69 : b = 0x5E; break;
				case 70 : b = 0x62; break;
				case 71 : b = 0xC8; break;
				case 72 : b = 0x07; break;
				case 73 : b = 0x10; break;
				case 74 : b = 0x2C; break;
				case 75 : b = 0xD5; break;
				case 76 : b = 0x71; break;
				case 77 : b = 0x0A; break;
				case 78 : b = 0x1D; break;
				case 79 : b = 0xE9; break;
				case 80 : b = 0xB4; break;
				case 81 : b = 0xBD; break;
				case 82 : b = 0x02; break;
				case 83 : b = 0x4F; break;
				case 84 : b = 0x86; break;
				case 85 : b = 0x2D; break;
				case 86 : b = 0x23; break;
				case 87 : b = 0x3E; break;
				case 88 : b = 0xAF; break;
				case 89 : b = 0x0B; break;
				case 90 : b = 0xF0; break;
				case 91 : b = 0x9A; break;
				case 92 : b = 0x82; break;
				case 93 : b = 0x92; break;
				case 94 : b = 0x3C; break;
				case 95 : b = 0xA8; break;
				case 96 : b = 0x38; break;
				case 97 : b = 0xB8; break;
				case 98 : b = 0xAE; break;
				case 99 : b = 0x7A; break;
				case 100 : b = 0xC9; break;
				case 101 : b = 0xFA; break;
				case 102 : b = 0xF8; break;
				case 103 : b = 0xD6; break;
				case 104 : b = 0x06; break;
				case 105 : b = 0x37; break;
				case 106 : b = 0x90; break;
				case 107 : b = 0x5F; break;
				case 108 : b = 0xEE; break;
				case 109 : b = 0x80; break;
				case 110 : b = 0x9B; break;
				case 111 : b = 0xBB; break;
				case 112 : b = 0xBE; break;
				case 113 : b = 0x9C; break;
				case 114 : b = 0x4E; break;
				case 115 : b = 0xE5; break;
				case 116 : b = 0x73; break;
				case 117 : b = 0x8E; break;
				case 118 : b = 0xC2; break;
				case 119 : b = 0x3D; break;
				case 120 : b = 0x32; break;
				case 121 : b = 0x39; break;
				case 122 : b = 0xCE; break;
				case 123 : b = 0x40; break;
				case 124 : b = 0x85; break;
				case 125 : b = 0xF9; break;
				case 126 : b = 0xC6; break;
				case 127 : b = 0x24; break;
				case 128 : b = 0x44; break;
				case 129 : b = 0x09; break;
				case 130 : b = 0x01; break;
				case 131 : b = 0x05; break;
				case 132 : b = 0xC7; break;
				case 133 : b = 0x0D; break;
				case 134 : b = 0x0C; break;
				case 135 : b = 0xA5; break;
				case 136 : b = 0x48; break;
				case 137 : b = 0x9E; break;
				case 138 : b = 0x49; break;
				case 139 : b = 0xC0; break;
				case 140 : b = 0x16; break;
				case 141 : b = 0xAC; break;
				case 142 : b = 0x20; break;
				case 143 : b = 0x5B; break;
				case 144 : b = 0x56; break;
				case 145 : b = 0xF7; break;
				case 146 : b = 0x55; break;
				case 147 : b = 0x1E; break;
				case 148 : b = 0x83; break;
				case 149 : b = 0x53; break;
				case 150 : b = 0x68; break;
				case 151 : b = 0x95; break;
				case 152 : b = 0x64; break;
				case 153 : b = 0x81; break;
				case 154 : b = 0xB2; break;
				case 155 : b = 0x6A; break;
				case 156 : b = 0x58; break;
				case 157 : b = 0x84; break;
				case 158 : b = 0x7B; break;
				case 159 : b = 0xAD; break;
				case 160 : b = 0xBF; break;
				case 161 : b = 0x18; break;
				case 162 : b = 0x78; break;
				case 163 : b = 0xCA; break;
				case 164 : b = 0x97; break;
				case 165 : b = 0x2E; break;
				case 166 : b = 0xFE; break;
				case 167 : b = 0x7C; break;
				case 168 : b = 0x5A; break;
				case 169 : b = 0x15; break;
				case 170 : b = 0x52; break;
				case 171 : b = 0xB6; break;
				case 172 : b = 0xB7; break;
				case 173 : b = 0x96; break;
				case 174 : b = 0x57; break;
				case 175 : b = 0x46; break;
				case 176 : b = 0xCD; break;
				case 177 : b = 0x8A; break;
				case 178 : b = 0xA0; break;
				case 179 : b = 0x89; break;
				case 180 : b = 0x35; break;
				case 181 : b = 0x8F; break;
				case 182 : b = 0x04; break;
				case 183 : b = 0xFD; break;
				case 184 : b = 0xFF; break;
				case 185 : b = 0x88; break;
				case 186 : b = 0x42; break;
				case 187 : b = 0x1A; break;
				case 188 : b = 0x08; break;
				case 189 : b = 0x25; break;
				case 190 : b = 0x91; break;
				case 191 : b = 0xD9; break;
				case 192 : b = 0xDB; break;
				case 193 : b = 0x77; break;
				case 194 : b = 0xED; break;
				case 195 : b = 0xD1; break;
				case 196 : b = 0xA9; break;
				case 197 : b = 0xDE; break;
				case 198 : b = 0x66; break;
				case 199 : b = 0x8B; break;
				case 200 : b = 0x3A; break;
				case 201 : b = 0x4B; break;
				case 202 : b = 0xF3; break;
				case 203 : b = 0xB1; break;
				case 204 : b = 0x43; break;
				case 205 : b = 0x2F; break;
				case 206 : b = 0x34; break;
				case 207 : b = 0x4C; break;
				case 208 : b = 0x69; break;
				case 209 : b = 0xC3; break;
				case 210 : b = 0xA2; break;
				case 211 : b = 0xE0; break;
				case 212 : b = 0x9F; break;
				case 213 : b = 0x8C; break;
				case 214 : b = 0x93; break;
				case 215 : b = 0xBC; break;
				case 216 : b = 0xA4; break;
				case 217 : b = 0x45; break;
				case 218 : b = 0x65; break;
				case 219 : b = 0x33; break;
				case 220 : b = 0x6C; break;
				case 221 : b = 0xE2; break;
				case 222 : b = 0xF6; break;
				case 223 : b = 0x5C; break;
				case 224 : b = 0xF4; break;
				case 225 : b = 0x27; break;
				case 226 : b = 0x74; break;
				case 227 : b = 0xDA; break;
				case 228 : b = 0x17; break;
				case 229 : b = 0xE4; break;
				case 230 : b = 0xE1; break;
				case 231 : b = 0xE7; break;
				case 232 : b = 0x6E; break;
				case 233 : b = 0x6F; break;
				case 234 : b = 0x87; break;
				case 235 : b = 0x0E; break;
				case 236 : b = 0x29; break;
				case 237 : b = 0xEC; break;
				case 238 : b = 0xE6; break;
				case 239 : b = 0x47; break;
				case 240 : b = 0xA6; break;
				case 241 : b = 0xFB; break;
				case 242 : b = 0x13; break;
				case 243 : b = 0xB5; break;
				case 244 : b = 0x28; break;
				case 245 : b = 0x60; break;
				case 246 : b = 0x99; break;
				case 247 : b = 0xF2; break;
				case 248 : b = 0x41; break;
				case 249 : b = 0x36; break;
				case 250 : b = 0xB0; break;
				case 251 : b = 0xCB; break;
				case 252 : b = 0x1B; break;
				case 253 : b = 0xD3; break;
				case 254 : b = 0xC4; break;
				case 255 : b = 0xB9; break;
				default: throw new AssertionError();
			}
			/* Initialize masks */

			int l = (delta & 0xFF) - b;
			// l is the low byte of delta minus b, wrapped into 0..255; a low byte of 0x10 with b
			// of 0x20 gives -16, then 240.
			l = l < 0 ? l + 256 : l;
			// h comes the same way from bits 8 to 15 of delta.
			int h = ((delta & 0xFFFF) >>> 8) - b;
			h = h < 0 ? h + 256 : h;
			// Even positions use l and odd positions use h, so two key streams interleave; the
			// first char, already used to pick b, is decoded too.
			for (int i = 0; i < array.length; i++) {
				if (i % 2 == 0) {
					array[i] = (char) (array[i] ^ l);
					// After each char the key is rotated right by three within a byte and XORed
					// with the decoded char, so each output depends on earlier chars of the same
					// parity; l of 0x01 becomes 0x20 before that XOR.
					l = ((l >>> 3|l << 5) ^ array[i]) & 0xFF;
				} else {
					array[i] = (char) (array[i] ^ h);
					h = ((h >>> 3|h << 5) ^ array[i]) & 0xFF;
				}
			}
			// The result is interned and cached, so later calls skip the decoding and return the
			// same instance.
			JsonSerializer3.decodeCache[index] = new String(array).intern();
		}
		return JsonSerializer3.decodeCache[index];
	}
}
