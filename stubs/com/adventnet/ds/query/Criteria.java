package com.adventnet.ds.query;

/**
 * Stand-in for the host framework's query criterion (not the real framework): column equals value.
 * The code only passes comparator 0 (EQUAL), so every criterion is read as equality.
 */
public class Criteria {

    private final Column column;
    private final Object value;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
    }

    public Column getColumn() {
        return column;
    }

    public Object getValue() {
        return value;
    }
}
