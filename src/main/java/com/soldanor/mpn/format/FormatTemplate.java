package com.soldanor.mpn.format;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with field references, written ${name} or ${position}.
 */
public class FormatTemplate {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

    private final String text;
    private final List<Placeholder> placeholders = new ArrayList<>();

    public FormatTemplate(String text) {
        this.text = text;
        Matcher matcher = PLACEHOLDER.matcher(text);
        while (matcher.find()) {
            placeholders.add(new Placeholder(matcher.group(1), matcher.start(), matcher.end()));
        }
    }

    public List<Placeholder> getPlaceholders() {
        return placeholders;
    }

    /**
     * The text with each reference replaced by the replacement at its field's position among the
     * given fields; references with no replacement stay as written.
     */
    public CharSequence fill(List<String> fields, List<String> replacements) {
        StringBuilder filled = new StringBuilder();
        int last = 0;
        for (Placeholder placeholder : placeholders) {
            int position = placeholder.kind == Placeholder.Kind.FIELD_ORDINAL ? placeholder.index - 1
                    : fields.indexOf(placeholder.fieldName);
            String replacement = position >= 0 && position < replacements.size() ? replacements.get(position) : null;
            filled.append(text, last, placeholder.start);
            filled.append(replacement != null ? replacement : text.substring(placeholder.start, placeholder.end));
            last = placeholder.end;
        }
        return filled.append(text.substring(last));
    }
}
