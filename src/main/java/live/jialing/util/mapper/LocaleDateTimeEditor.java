/*
 * Converts request text to a LocalDate, LocalTime or LocalDateTime with one formatter pattern, and
 * formats the value back to text. The target type chosen at construction decides the query that
 * the parse result goes through. When allowEmpty is set, blank text binds as null.
 */
package live.jialing.util.mapper;

import java.beans.PropertyEditorSupport;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.time.temporal.TemporalQuery;

import org.apache.commons.lang3.StringUtils;

/**
 * Binds LocalDateTime, LocalDate or LocalTime from text in one pattern, and formats it back.
 */
public class LocaleDateTimeEditor extends PropertyEditorSupport {

    private final DateTimeFormatter formatter;
    private final TemporalQuery<?> query;
    private final boolean allowEmpty;

    public LocaleDateTimeEditor(Class<?> type, String pattern, boolean allowEmpty) {
        this.formatter = DateTimeFormatter.ofPattern(pattern);
        // Any type other than LocalDate or LocalTime falls back to LocalDateTime.
        this.query = type == LocalDate.class ? LocalDate::from : type == LocalTime.class ? LocalTime::from : LocalDateTime::from;
        this.allowEmpty = allowEmpty;
    }

    @Override
    public void setAsText(String text) throws IllegalArgumentException {
        // Blank covers null, empty and whitespace-only text. Without allowEmpty, such text goes to
        // the parser and fails there.
        if (allowEmpty && StringUtils.isBlank(text)) {
            setValue(null);
            return;
        }
        try {
            setValue(formatter.parse(text, query));
        } catch (DateTimeException e) {
            // Property editors signal bad text with IllegalArgumentException, so the parse error
            // is wrapped in one and kept as the cause.
            throw new IllegalArgumentException("Could not parse date: " + e.getMessage(), e);
        }
    }

    @Override
    public String getAsText() {
        Object value = getValue();
        // A null value is shown as an empty string.
        return value == null ? "" : formatter.format((TemporalAccessor) value);
    }
}
