package com.zenvaria.fairy.ui.back;

import java.util.List;
import java.util.Locale;

public class ChannelInfo {
	/**
	 * Parallel lookup tables: the character at index i here is replaced by the character at index
	 * i in simplifiedChars, so both strings must keep the same length and order.
	 */
	private static final String traditionalChars = "衛視無線聞臺東華鳳亞國際電劇綜藝樂經濟體灣廣門龍風雲訊財術頻當興陽黃島陸紀錄兒";
	private static final String simplifiedChars = "卫视无线闻台东华凤亚国际电剧综艺乐经济体湾广门龙风云讯财术频当兴阳黄岛陆纪录儿";

    public final int channelId;
    public final int columnId;
    public final int number;
    public final String logoUrl;
    private final String[] aliases;

    ChannelInfo(com.zenvaria.dal.entity.ChannelInfo channel, int columnId) {
        this.channelId = channel.getId();
        this.columnId = columnId;
        this.number = channel.getSort();
        this.logoUrl = channel.getLogoUrl();
        // Aliases are normalized once here so lookups compare normalized forms only. A null name
        // becomes an empty alias, which can never match because empty queries are rejected and
        // isNameVariant needs a non-empty remainder.
        this.aliases = new String[]{
				normalizeName(channel.getCnName()),
				normalizeName(channel.getTwName()),
				normalizeName(channel.getEnName()),
		};
    }

    // Exact alias matches win over prefix variants.
    public static ChannelInfo findChannel(List<ChannelInfo> channels, String query) {
        String plainQuery = normalizeName(query);
        // The null check comes after normalizing, so a query that normalizes to nothing, such as "
        // " or "HD", returns null instead of matching.
        if (channels == null || plainQuery.isEmpty()) {
            return null;
        }
        for (ChannelInfo channel : channels) {
			for (String alias : channel.aliases) {
				if (plainQuery.equals(alias)) {
					return channel;
				}
			}
        }
        // This pass runs only when no channel had an exact alias. Both directions are tried, so
        // the query may be shorter or longer than the alias, and the first channel in list order
        // wins.
        for (ChannelInfo channel : channels) {
			for (String alias : channel.aliases) {
				if (isNameVariant(alias, plainQuery) || isNameVariant(plainQuery, alias)) {
					return channel;
				}
			}
        }
        return null;
    }

    // Lower-cases, drops separators and brackets, maps traditional to simplified characters
    // and strips a trailing "频道" and "hd".
    static String normalizeName(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder normalized = new StringBuilder(text.length());
        // A fixed locale keeps lower-casing independent of the device language.
        String lower = text.toLowerCase(Locale.US);
        for (int i = 0; i < lower.length(); i++) {
            char ch = lower.charAt(i);
			if (Character.isWhitespace(ch)
					|| ch == '-' || ch == '_' || ch == '·' || ch == '.'
					|| ch == '(' || ch == ')' || ch == 65288 || ch == 65289) {
				continue;
			}
			int tradIndex = traditionalChars.indexOf(ch);
			if (tradIndex >= 0) {
				normalized.append(simplifiedChars.charAt(tradIndex));
				continue;
			}
			normalized.append(ch);
        }
        String result = normalized.toString();
		// "频道" is stripped before "hd", so "abchd频道" loses both suffixes, while "abc频道hd" loses
		// only "hd". For example, "CCTV-1 HD" becomes "cctv1".
		if (result.endsWith("频道")) {
			result = result.substring(0, result.length() - 2);
		}
		if (result.endsWith("hd")) {
			result = result.substring(0, result.length() - 2);
		}
        return result;
    }

    // True when alias extends queryName by a non-digit suffix (a "+" after a trailing digit does not count).
    private static boolean isNameVariant(String alias, String queryName) {
		// A one-character query never matches by prefix. Examples: "cctv" does not match "cctv1"
		// because the next character is a digit, "cctv5" does not match "cctv5+", and "abc" does
		// match "abc+".
		if (queryName.length() < 2 || alias.length() <= queryName.length()) {
            return false;
        }
		if (!alias.startsWith(queryName)) {
            return false;
        }
		char next = alias.charAt(queryName.length());
		return !Character.isDigit(next) && (!Character.isDigit(queryName.charAt(queryName.length() - 1)) || next != '+');
    }
}
