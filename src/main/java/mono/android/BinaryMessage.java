/*
 * Encodes and decodes one framed message with DataOutputStream and DataInputStream, so every
 * number is big-endian and every string is an int byte count followed by UTF-8 bytes. Write emits
 * name, target, id, kind byte, processing time and an argument count, then each argument as a
 * string key and a tagged value; read consumes the same fields in the same order, so both must
 * change together. A response copies the id of the message it answers, which is how a reply is
 * matched to its request.
 */
package mono.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One message of the wire protocol: a name, a target, an id and typed arguments. A frame is the
 * name, the target, the id, the kind (message, response or error response), the processing time
 * and the arguments, each a name and a tagged value; a value of a type without a tag goes as its
 * string.
 */
public class BinaryMessage {
	/**
	 * Kind is written as one byte and read back signed, which leaves these three values unchanged.
	 */
	static final int KIND_MESSAGE = 0, KIND_RESPONSE = 1, KIND_ERROR = 2;
	/**
	 * Each tag is the first byte of a value; readValue throws IOException on a byte not listed
	 * here, so a new tag needs a case on both sides.
	 */
	static final int T_NULL = 0, T_STRING = 1, T_INT = 2, T_LONG = 3, T_BOOLEAN = 4, T_FLOAT = 5,
		T_DOUBLE = 6, T_BYTES = 7, T_ARRAY = 8, T_MAP = 9;
	/**
	 * Shared counter behind nextId; the first id handed out is 1 and it only goes up within this
	 * process.
	 */
	static int nextId;

	String name;
	String target;
	int id;
	int kind;
	long processingTime;
	final Map<String, Object> arguments = new LinkedHashMap<String, Object>();

	public BinaryMessage(String name)
	{
		this(name, "Process");
	}

	public BinaryMessage(String name, String target)
	{
		this(name, target, nextId());
	}

	BinaryMessage(String name, String target, int id)
	{
		this.name = name;
		this.target = target;
		this.id = id;
	}

	/**
	 * Synchronized so that two threads building messages at once never get the same id.
	 */
	static synchronized int nextId()
	{
		return ++nextId;
	}

	public String getName() { return name; }
	public String getTarget() { return target; }
	public int getId() { return id; }
	public boolean isError() { return kind == KIND_ERROR; }
	public Map<String, Object> getArguments() { return arguments; }
	public long getProcessingTime() { return processingTime; }
	public void setProcessingTime(long time) { processingTime = time; }

	public boolean isMessage(String name)
	{
		return this.name.equals(name);
	}

	public Object getArgument(String name)
	{
		return arguments.get(name);
	}

	public BinaryMessage addArgument(String name, Object value)
	{
		arguments.put(name, value);
		return this;
	}

	/** A response keeps the name, target and id of the message it answers. */
	public BinaryMessage createResponse()
	{
		BinaryMessage response = new BinaryMessage(name, target, id);
		response.kind = KIND_RESPONSE;
		return response;
	}

	public BinaryMessage createErrorResponse()
	{
		BinaryMessage response = createResponse();
		response.kind = KIND_ERROR;
		return response;
	}

	public void Write(OutputStream stream) throws IOException
	{
		DataOutputStream out = new DataOutputStream(stream);
		writeString(out, name);
		writeString(out, target);
		out.writeInt(id);
		out.writeByte(kind);
		out.writeLong(processingTime);
		out.writeInt(arguments.size());
		for (Map.Entry<String, Object> arg : arguments.entrySet()) {
			writeString(out, arg.getKey());
			writeValue(out, arg.getValue());
		}
		// Flushing pushes the frame through any buffering beneath; the stream stays open so
		// further messages can follow on it.
		out.flush();
	}

	public static BinaryMessage read(InputStream stream) throws IOException
	{
		// DataInputStream reads only the bytes each field needs, so wrapping the stream anew per
		// call leaves the next frame untouched.
		DataInputStream in = new DataInputStream(stream);
		// Java evaluates arguments left to right, so the first string read is the name and the
		// second the target; the id 0 is replaced from the stream just after.
		BinaryMessage message = new BinaryMessage(readString(in), readString(in), 0);
		message.id = in.readInt();
		message.kind = in.readByte();
		message.processingTime = in.readLong();
		int count = in.readInt();
		// Key is read before value for the same left-to-right reason; a count of zero leaves the
		// arguments empty.
		for (int i = 0; i < count; i++)
			message.arguments.put(readString(in), readValue(in));
		return message;
	}

	static void writeString(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		// For example "Process" goes as the int 7 and then its 7 bytes; the count is of bytes, not
		// characters, so non-ASCII text takes more.
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	static String readString(DataInputStream in) throws IOException
	{
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static void writeValue(DataOutputStream out, Object value) throws IOException
	{
		// A List goes out as an array, so it comes back from readValue as Object[], not as a List.
		if (value instanceof List)
			value = ((List<?>) value).toArray();
		if (value == null) {
			out.writeByte(T_NULL);
		} else if (value instanceof String) {
			out.writeByte(T_STRING);
			writeString(out, (String) value);
		} else if (value instanceof Integer) {
			out.writeByte(T_INT);
			out.writeInt((Integer) value);
		} else if (value instanceof Long) {
			out.writeByte(T_LONG);
			out.writeLong((Long) value);
		} else if (value instanceof Boolean) {
			out.writeByte(T_BOOLEAN);
			out.writeBoolean((Boolean) value);
		} else if (value instanceof Float) {
			out.writeByte(T_FLOAT);
			out.writeFloat((Float) value);
		} else if (value instanceof Double) {
			out.writeByte(T_DOUBLE);
			out.writeDouble((Double) value);
		} else if (value instanceof byte[]) {
			out.writeByte(T_BYTES);
			out.writeInt(((byte[]) value).length);
			out.write((byte[]) value);
		} else if (value instanceof Object[]) {
			out.writeByte(T_ARRAY);
			out.writeInt(((Object[]) value).length);
			for (Object item : (Object[]) value)
				writeValue(out, item);
		} else if (value instanceof Map) {
			out.writeByte(T_MAP);
			out.writeInt(((Map<?, ?>) value).size());
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				// Every map key must be a String, since this cast is applied to each one.
				writeString(out, (String) entry.getKey());
				writeValue(out, entry.getValue());
			}
		} else {
			// Any other type goes as its toString under T_STRING and so comes back as a String; a
			// Character 'x' returns as "x".
			out.writeByte(T_STRING);
			writeString(out, value.toString());
		}
	}

	static Object readValue(DataInputStream in) throws IOException
	{
		int type = in.readByte();
		switch (type) {
			case T_NULL: return null;
			case T_STRING: return readString(in);
			case T_INT: return in.readInt();
			case T_LONG: return in.readLong();
			case T_BOOLEAN: return in.readBoolean();
			case T_FLOAT: return in.readFloat();
			case T_DOUBLE: return in.readDouble();
			case T_BYTES:
				byte[] bytes = new byte[in.readInt()];
				in.readFully(bytes);
				return bytes;
			case T_ARRAY:
				Object[] items = new Object[in.readInt()];
				for (int i = 0; i < items.length; i++)
					items[i] = readValue(in);
				return items;
			case T_MAP:
				int count = in.readInt();
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				for (int i = 0; i < count; i++)
					map.put(readString(in), readValue(in));
				return map;
			default:
				throw new IOException("Unknown argument type: " + type);
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// For example a response to Render #5 on Process with one byte array argument prints as
		// "Response Process/Render #5 {Data=byte[12]}".
		sb.append(kind == KIND_ERROR ? "Error " : kind == KIND_RESPONSE ? "Response " : "").append(target)
			.append('/').append(name).append(" #").append(id).append(" {");
		String separator = "";
		for (Map.Entry<String, Object> arg : arguments.entrySet()) {
			sb.append(separator).append(arg.getKey()).append('=').append(valueToString(arg.getValue()));
			separator = ", ";
		}
		return sb.append('}').toString();
	}

	static String valueToString(Object value)
	{
		// Byte arrays show only their length, such as byte[1024], not their content.
		if (value instanceof byte[])
			return "byte[" + ((byte[]) value).length + "]";
		if (value instanceof Object[]) {
			List<String> items = new ArrayList<String>();
			for (Object item : (Object[]) value)
				items.add(valueToString(item));
			return items.toString();
		}
		if (value instanceof Map) {
			List<String> items = new ArrayList<String>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				items.add(entry.getKey() + "=" + valueToString(entry.getValue()));
			return "{" + String.join(", ", items) + "}";
		}
		return String.valueOf(value);
	}
}
