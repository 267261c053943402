/*
 * Parses SNBT-style text into tag objects with a recursive-descent reader whose methods all share
 * one cursor, pos, over input. parse skips leading whitespace, then value looks at the next
 * character and hands off to compound, list, quoted, or token followed by primitive; each leaves
 * pos just past what it read. ws treats commas and // line comments as whitespace, so separators
 * are optional. The compound and list loops force one character of progress whenever an entry
 * consumed nothing, so malformed text cannot loop forever. A top-level result that is not a
 * compound becomes an empty compound.
 */
package com.evsania.detailedmap.server.compat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Minimal self-contained SNBT reader. It parses compounds, lists, typed number
 * arrays, numeric/string primitives and common number suffixes.
 */
public final class SnbtReader {
	private final String input;
	private int pos;

	private SnbtReader(String input) {
		this.input = input;
	}

	/**
	 * Parse a whole document expected to be a compound (the SNBT form of a block).
	 * Returns an empty compound when the text is blank or is not a compound.
	 */
	public static CompoundTag parse(String text) {
		SnbtReader reader = new SnbtReader(text);
		reader.ws();
		// Blank or comment-only text returns an empty compound without calling value.
		if (reader.pos >= reader.input.length()) {
			return new CompoundTag();
		}
		Tag parsed = reader.value();
		return parsed instanceof CompoundTag compound ? compound : new CompoundTag();
	}

	private boolean more() {
		return pos < input.length();
	}

	private void ws() {
		while (more()) {
			char c = input.charAt(pos);
			if (Character.isWhitespace(c) || c == ',') {
				pos++;
			} else if (c == '/' && pos + 1 < input.length() && input.charAt(pos + 1) == '/') {
				// The comment stops before the newline, which the next pass of the loop consumes
				// as whitespace.
				while (more() && input.charAt(pos) != '\n') {
					pos++;
				}
			} else {
				break;
			}
		}
	}

	private Tag value() {
		ws();
		// Running off the end yields an empty string tag instead of failing, so "{a:" gives key a
		// an empty-string value.
		if (!more()) {
			return StringTag.m_129297_("");
		}
		char c = input.charAt(pos);
		if (c == '{') {
			return compound();
		}
		if (c == '[') {
			return list();
		}
		if (c == '"' || c == '\'') {
			return StringTag.m_129297_(quoted());
		}
		return primitive(token());
	}

	private CompoundTag compound() {
		pos++; // '{'
		CompoundTag tag = new CompoundTag();
		ws();
		while (more() && input.charAt(pos) != '}') {
			int before = pos;
			// A bare key stops at ':' or '='; the separator check below accepts either, or none.
			String key = (input.charAt(pos) == '"' || input.charAt(pos) == '\'') ? quoted() : token();
			ws();
			if (more() && (input.charAt(pos) == ':' || input.charAt(pos) == '=')) {
				pos++;
			}
			Tag val = value();
			// An empty key, as in "{:1}", is still parsed but its value is dropped.
			if (!key.isEmpty()) {
				tag.m_128365_(key, val);
			}
			ws();
			// In "{]}" the token and value are both empty and pos does not move, so the stray ']'
			// is skipped here.
			if (pos == before) {
				pos++; // guarantee progress on unexpected input
			}
		}
		// This also runs when input ended without '}', moving pos past the end; more() then stays
		// false.
		pos++; // '}'
		return tag;
	}

	private Tag list() {
		pos++; // '['
		ws();
		// Typed numeric arrays: [B; ...], [I; ...], [L; ...]
		if (pos + 1 < input.length() && input.charAt(pos + 1) == ';' && "BIL".indexOf(Character.toUpperCase(input.charAt(pos))) >= 0) {
			char type = Character.toUpperCase(input.charAt(pos));
			pos += 2;
			List<Long> vals = new ArrayList<>();
			ws();
			while (more() && input.charAt(pos) != ']') {
				int before = pos;
				// One trailing b, l or s is stripped, so "[B;1b,2b]" parses; entries that still
				// fail are dropped, e.g. "[I;1,x,3]" gives [1,3].
				String tok = token().replaceAll("[bBlLsS]$", "");
				try {
					vals.add(Long.parseLong(tok));
				} catch (NumberFormatException ignored) {
					// skip malformed entry
				}
				ws();
				if (pos == before) {
					pos++;
				}
			}
			pos++; // ']'
			switch (type) {
				case 'B' -> {
					byte[] bytes = new byte[vals.size()];
					for (int idx = 0; idx < bytes.length; idx++) {
						// Narrowing keeps the low eight bits, so 300 becomes 44.
						bytes[idx] = vals.get(idx).byteValue();
					}
					return new ByteArrayTag(bytes);
				}
				case 'I' -> {
					int[] ints = new int[vals.size()];
					for (int idx = 0; idx < ints.length; idx++) {
						ints[idx] = vals.get(idx).intValue();
					}
					return new IntArrayTag(ints);
				}
				default -> {
					long[] longs = new long[vals.size()];
					for (int idx = 0; idx < longs.length; idx++) {
						longs[idx] = vals.get(idx);
					}
					return new LongArrayTag(longs);
				}
			}
		}
		ListTag tags = new ListTag();
		while (more() && input.charAt(pos) != ']') {
			int before = pos;
			Tag val = value();
			try {
				// An exception from add drops only that entry, not the list.
				tags.add(val);
			} catch (Exception ignored) {
				// skip entries the list rejects
			}
			ws();
			if (pos == before) {
				pos++;
			}
		}
		pos++; // ']'
		return tags;
	}

	private String quoted() {
		// The opening quote is remembered, so 'a"b' keeps its double quote; a backslash copies the
		// next character as is.
		char quote = input.charAt(pos++);
		StringBuilder sb = new StringBuilder();
		while (more()) {
			char c = input.charAt(pos++);
			if (c == '\\' && more()) {
				sb.append(input.charAt(pos++));
			} else if (c == quote) {
				break;
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private String token() {
		int start = pos;
		while (more()) {
			char c = input.charAt(pos);
			// Quotes do not end a token, so a'b stays one token.
			if (Character.isWhitespace(c) || c == ',' || c == ':' || c == '=' || c == '}' || c == ']' || c == '{' || c == '[') {
				break;
			}
			pos++;
		}
		return input.substring(start, pos);
	}

	private static Tag primitive(String text) {
		if (text.equals("true")) {
			return ByteTag.f_128257_;
		}
		if (text.equals("false")) {
			return ByteTag.f_128256_;
		}
		if (text.isEmpty()) {
			return StringTag.m_129297_("");
		}
		try {
			// "5b" gives byte 5 and "1.5f" gives a float; "abcb" fails Byte.parseByte("abc") and
			// becomes the string "abcb".
			char last = text.charAt(text.length() - 1);
			String num = text.substring(0, text.length() - 1);
			switch (last) {
				case 'b', 'B' -> {
					return ByteTag.m_128266_(Byte.parseByte(num));
				}
				case 's', 'S' -> {
					return ShortTag.m_129258_(Short.parseShort(num));
				}
				case 'l', 'L' -> {
					return LongTag.m_128882_(Long.parseLong(num));
				}
				case 'f', 'F' -> {
					return FloatTag.m_128566_(Float.parseFloat(num));
				}
				case 'd', 'D' -> {
					return DoubleTag.m_128500_(Double.parseDouble(num));
				}
				default -> {
					// no suffix; fall through to numeric inference
				}
			}
			// "1e3" gives a double, while "abe" fails to parse and is returned as a string.
			if (text.contains(".") || text.contains("e") || text.contains("E")) {
				return DoubleTag.m_128500_(Double.parseDouble(text));
			}
			long v = Long.parseLong(text);
			// "42" becomes an int tag, and "3000000000", being past the int range, becomes a long
			// tag.
			return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? IntTag.m_128679_((int) v) : LongTag.m_128882_(v);
		} catch (NumberFormatException e) {
			return StringTag.m_129297_(text);
		}
	}
}
