package com.garvezo.android.kit.dict;

import android.util.Base64;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds tuples by key, so putting an existing key replaces its tuple. JSON and iteration order
 * follow the HashMap, not insertion order.
 */
public class TupleDict implements Iterable<Tuple> {
    protected final Map<Integer, Tuple> tuples = new HashMap<>();

    /**
     * Instantiate a new TupleDict from a JSON string
     * @param json - The JSON string to deserialize to produce the TupleDict
     * @return a TupleDict that contains the tuples in the JSON string
     * @throws JSONException if the JSON string is not formatted correctly
     */
    public static TupleDict fromJson(String json) throws JSONException {
        TupleDict tupleDict = new TupleDict();

        // Expects an array of objects with key, type, length and value, such as
        // [{"key":1,"type":"uint","length":1,"value":5}].
        JSONArray root = new JSONArray(json);
        for (int i = 0; i < root.length(); i++) {
            JSONObject child = root.getJSONObject(i);
            int key = child.getInt("key");
            Type type = Tuple.typesByName.get(child.getString("type"));
            // Every entry needs a numeric length, even strings and bytes, because getInt throws
            // before the type is checked. An unknown length code gives null, and for uint or int
            // entries no tuple is added then.
            Length length = Tuple.lengthsByCode.get(child.getInt("length"));
            if (type == null) {
                throw new JSONException("Unknown tuple type: " + child.getString("type"));
            }

            switch (type) {
                case BYTES:
                    final byte[] bytes;
                    try {
                        // NO_WRAP matches the encoding tupleToJson writes.
                        bytes = Base64.decode(child.getString("value"), Base64.NO_WRAP);
                    } catch (IllegalArgumentException e) {
                        // Rethrown as JSONException so callers handle a single exception type.
                        throw new JSONException("Invalid base64 value for key " + key);
                    }
                    tupleDict.putBytes(key, bytes);
                    break;

                case STRING:
                    tupleDict.putString(key, child.getString("value"));
                    break;

                case UINT:
                    // The cast keeps only the low 8 or 16 bits, so 200 read as a one-byte uint is
                    // stored as -56 and toJson writes it back as -56.
                    if (length == Length.BYTE) tupleDict.putUnsignedByte(key, (byte)child.getInt("value"));
                    else if (length == Length.SHORT) tupleDict.putUnsignedShort(key, (short)child.getInt("value"));
                    else if (length == Length.WORD) tupleDict.putUnsignedInt(key, child.getInt("value"));
                    break;

                case INT:
                    // Out-of-range values wrap the same way; for example, 300 as a byte becomes
                    // 44.
                    if (length == Length.BYTE) tupleDict.putByte(key, (byte)child.getInt("value"));
                    else if (length == Length.SHORT) tupleDict.putShort(key, (short)child.getInt("value"));
                    else if (length == Length.WORD) tupleDict.putInt(key, child.getInt("value"));
                    break;
            }
        }

        return tupleDict;
    }

    /**
     * Creates a JSONObject from a Tuple
     * @param tuple the tuple to convert into a JSONObject
     * @return a JSONObject representation of a Tuple
     * @throws JSONException if the creation of the JSONObject fails
     */
    private static JSONObject tupleToJson(Tuple tuple) throws JSONException {
        JSONObject child = new JSONObject();

        child.put("key", tuple.key);
        child.put("type", tuple.type.typeName());
        // Writes byteLength because fromJson reads this same code back through lengthsByCode.
        child.put("length", tuple.length.byteLength);

        switch (tuple.type) {
            case BYTES:
                child.put("value", Base64.encodeToString((byte[])tuple.value, Base64.NO_WRAP));
                break;

            case STRING:
            case UINT:
            case INT:
                // The value is a Long for uint and int tuples and a String for strings.
                child.put("value", tuple.value);
                break;
        }

        return child;
    }

    /**
     * The size of the TupleDict
     * @return an integer count of how many tuples are in the TupleDict
     */
    public int size() {
        return tuples.size();
    }

    /**
     * Inserts a byte at a specific key
     * @param key the byte id to retrieve it from the TupleDict
     * @param value the value to store in the given key
     */
    public void putByte(int key, byte value) {
        addTuple(Tuple.ofInt(key, Type.INT, Length.BYTE, value));
    }

    /**
     * Inserts a int at a specific key
     * @param key the byte id to retrieve it from the TupleDict
     * @param value the value to store in the given key
     */
    public void putInt(int key, int value) {
        addTuple(Tuple.ofInt(key, Type.INT, Length.WORD, value));
    }

    /**
     * Inserts a String at a specific key
     * @param key the byte id to retrieve it from the TupleDict
     * @param value the value to store in the given key
     */
    public void putString(int key, String value) {
        addTuple(Tuple.ofObject(key, Type.STRING, Length.NONE, value));
    }

    /**
     * Inserts a short at a specific key
     * @param key the byte id to retrieve it from the TupleDict
     * @param value the value to store in the given key
     */
    public void putShort(int key, short value) {
        addTuple(Tuple.ofInt(key, Type.INT, Length.SHORT, value));
    }

    /**
     * Inserts an array of bytes at a specific key
     * @param key the byte id to retrieve it from the TupleDict
     * @param value the value to store in the given key
     */
    public void putBytes(int key, byte[] value) {
        addTuple(Tuple.ofObject(key, Type.BYTES, Length.NONE, value));
    }

    /**
     * Load the tuple into the map using the given key.
     */
    protected void addTuple(Tuple tuple) {
        // The size is checked before put, so the dict holds at most 256 tuples. The 257th add
        // throws, and so does replacing a key once 256 are present.
        if (tuples.size() > 255) {
            throw new TooManyTuplesException();
        }
        tuples.put(tuple.key, tuple);
    }

    /**
     * Checks if the given key has been used in the TupleDict
     * @param key the key to check
     * @return {@code true} only if the key exists
     */
    public boolean hasKey(int key) {
        return tuples.containsKey(key);
    }

    /**
     * Serialize the current object into a JSON string
     * @return the JSON string representation of the TupleDict, or null if serialization fails
     */
    public String toJson() {
        try {
            JSONArray jsonArray = new JSONArray();
            // The entry order follows the HashMap's iteration order.
            for (Tuple tuple : tuples.values()) jsonArray.put(tupleToJson(tuple));

            return jsonArray.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inserts an unsigned byte at a specific key
     * @param key the byte id to retrieve it from the TupleDict
     * @param value the value to store in the given key
     */
    public void putUnsignedByte(int key, byte value) {
        // The byte is sign-extended when stored, so (byte)0xFF is kept as -1; only the tuple's
        // type records that it is unsigned.
        addTuple(Tuple.ofInt(key, Type.UINT, Length.BYTE, value));
    }

    /**
     * Inserts an unsigned int at a specific key
     * @param key the byte id to retrieve it from the TupleDict
     * @param value the value to store in the given key
     */
    public void putUnsignedInt(int key, int value) {
        addTuple(Tuple.ofInt(key, Type.UINT, Length.WORD, value));
    }

    /**
     * Inserts an unsigned short at a specific key
     * @param key the byte id to retrieve it from the TupleDict
     * @param value the value to store in the given key
     */
    public void putUnsignedShort(int key, short value) {
        addTuple(Tuple.ofInt(key, Type.UINT, Length.SHORT, value));
    }

    @Override
    public Iterator<Tuple> iterator() {
        return tuples.values().iterator();
    }
}
